/*
 * Passes the task's url as given and the joined response body, null for an empty body, to
 * onSuccess.
 */
package com.db.android.api.http;

final class HttpsSuccessCallback implements Runnable {

	private HttpsGetTask httpsGetTask;

	private String jsonStr;

	HttpsSuccessCallback(HttpsGetTask httpsGetTask, String jsonStr) {
		this.httpsGetTask = httpsGetTask;
		this.jsonStr = jsonStr;
	}

	public final void run() {
		httpsGetTask.callback.onSuccess(httpsGetTask.url, jsonStr);
	}
}
