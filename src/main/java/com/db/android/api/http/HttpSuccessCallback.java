/*
 * Passes the task's url and the concatenated response body, which may be null for an empty body,
 * to onSuccess.
 */
package com.db.android.api.http;

final class HttpSuccessCallback implements Runnable {

	private HttpGetTask httpGetTask;

	private String jsonStr;

	HttpSuccessCallback(HttpGetTask httpGetTask, String jsonStr) {
		this.httpGetTask = httpGetTask;
		this.jsonStr = jsonStr;
	}

	public final void run() {
		httpGetTask.callback.onSuccess(httpGetTask.url, jsonStr);
	}

}
