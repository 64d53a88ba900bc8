/*
 * Reports a non-200 HTTPS response as code 10001; unlike the HTTP variant, the message lacks the
 * "msg:" prefix.
 */
package com.db.android.api.http;

final class HttpsFailCallback implements Runnable {

	private HttpsGetTask httpsGetTask;

	HttpsFailCallback(HttpsGetTask httpsGetTask) {
		this.httpsGetTask = httpsGetTask;
	}

	public final void run() {
		httpsGetTask.callback.onFail(10001, "response code not 200");
	}
}
