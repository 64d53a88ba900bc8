/*
 * Reports a non-200 HTTP response from an HttpGetTask as code 10001 with a fixed message.
 */
package com.db.android.api.http;

final class HttpFailCallback implements Runnable {

	private HttpGetTask httpGetTask;

	HttpFailCallback(HttpGetTask httpGetTask) {
		this.httpGetTask = httpGetTask;
	}

	public final void run() {
		httpGetTask.callback.onFail(10001, "msg:response code not 200");
	}
}
