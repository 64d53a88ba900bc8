/*
 * Hands the saved file and the task's url, as given rather than encoded, to onDownloadSuccess once
 * posted through the client's handler.
 */
package com.db.android.api.http;

import java.io.File;

final class DownloadSuccessCallback implements Runnable {

	private HttpDownloadTask httpDownloadTask;
	private File file;

	DownloadSuccessCallback(HttpDownloadTask httpDownloadTask, File file) {
		this.httpDownloadTask = httpDownloadTask;
		this.file = file;
	}

	public final void run() {
		httpDownloadTask.callback.onDownloadSuccess(httpDownloadTask.url, file);
	}

}
