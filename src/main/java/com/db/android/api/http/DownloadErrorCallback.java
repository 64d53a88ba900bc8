/*
 * Reports a failed download to the task's callback as code 10001.
 */
package com.db.android.api.http;

final class DownloadErrorCallback implements Runnable {

	private HttpDownloadTask httpDownloadTask;
	private Exception exception;

	DownloadErrorCallback(HttpDownloadTask httpDownloadTask, Exception exception) {
		this.httpDownloadTask = httpDownloadTask;
		this.exception = exception;
	}

	public final void run() {
		// A null exception reports nothing; a null message yields "msg:null".
		if (exception != null) {
			httpDownloadTask.callback.onFail(10001, "msg:" + exception.getMessage());
		}
	}
}
