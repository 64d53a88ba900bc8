/*
 * Performs a plain GET on the url and reports through the client's mHandler: the body on 200, a
 * fail callback on any other status, an error callback on an exception.
 */
package com.db.android.api.http;

import android.os.Build;

import com.db.android.api.callback.DownloadCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description http get请求任务
 */
final class HttpGetTask implements Runnable {

	final String url;

	final DownloadCallback callback;

	private HttpClient client;

	HttpGetTask(HttpClient client, String url, DownloadCallback callback) {
		this.client = client;
		this.url = url;
		this.callback = callback;

	}
	public final void run() {
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			// The url is not passed through urlEncode here, unlike the download and HTTPS tasks.
			URL url_ = new URL(url);
			conn = (HttpURLConnection) url_.openConnection();
			/**
			 * @Description Android 4.4以下请求头设置Connection:close,不复用连接
			 */
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				conn.setRequestProperty("Connection", "close");
			}
			conn.setRequestProperty("accept", "*/*");
			// Timeouts are in milliseconds, 16 seconds each, twice the download task's.
			conn.setConnectTimeout(16000);
			conn.setReadTimeout(16000);
			conn.setRequestMethod("GET");
			int statusCode = conn.getResponseCode();
			// Only 200 counts as success; 201 or 204 also take the fail path.
			if (HttpURLConnection.HTTP_OK == statusCode) {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String readData = null;
				String str = "";
				// readLine strips line breaks, so "a\nb" becomes "ab"; an empty body leaves
				// readData null.
				while ((str = reader.readLine()) != null) {
					if (readData != null) {
						readData += str;
					} else {
						readData = str;
					}
				}
				client.mHandler.post(new HttpSuccessCallback(this, readData));
			} else {
				client.mHandler.post(new HttpFailCallback(this));
			}
		} catch (Exception e) {
			client.mHandler.post(new HttpErrorCallback(this,e));
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
