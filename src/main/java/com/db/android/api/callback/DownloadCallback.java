/*
 * Callback base with empty methods, so a subclass overrides only the outcomes it needs.
 */
package com.db.android.api.callback;

import java.io.File;

public class DownloadCallback {

	public void onSuccess(String url, String content) {

	}

	public void onFail(int code, String error) {

	}
	

	public void onDownloadSuccess(String url,File file) {
		
	}
}
