/*
 * Reports an exception from an HttpGetTask to its callback as code 10001 with the message; a null
 * exception reports nothing.
 */
package com.db.android.api.http;

final class HttpErrorCallback implements Runnable {

	private HttpGetTask httpTask;

	private Exception exception;

	HttpErrorCallback(HttpGetTask httpTask, Exception exception) {
		this.httpTask = httpTask;
		this.exception = exception;
	}

	public final void run() {
		if (exception != null) {
			httpTask.callback.onFail(10001, "msg:" + exception.getMessage());
		}

	}
}
