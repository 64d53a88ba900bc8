/*
 * Reports an exception from an HttpsGetTask to its callback as code 10001 prefixed with "msg:"; a
 * null exception reports nothing.
 */
package com.db.android.api.http;

final class HttpsErrorCallback implements Runnable {

	private HttpsGetTask httpsGetTask;

	private Exception exception;

	HttpsErrorCallback(HttpsGetTask httpsGetTask, Exception exception) {
		this.httpsGetTask = httpsGetTask;
		this.exception = exception;
	}

	public final void run() {
		if (exception != null) {
			httpsGetTask.callback.onFail(10001, "msg:" + exception.getMessage());
		}
	}
}
