package com.db.android.api.callback;

import java.io.File;

public class DownloadCallback {

	public void onSuccess(String adposition, String content) {

	}

	public void onFail(int code, String error) {

	}
	

	public void onDownloadSuccess(String url,File file) {
		
	}
}
