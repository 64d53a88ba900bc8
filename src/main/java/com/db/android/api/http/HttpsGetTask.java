/*
 * Performs an HTTPS GET with certificates checked by the client's trustManager and reports through
 * the client's mHandler: the joined body on 200, HttpsFailCallback on another status,
 * HttpsErrorCallback on any exception. In finally the reader is closed and then the connection is
 * disconnected.
 */
package com.db.android.api.http;

import android.os.Build;

import com.db.android.api.bitmap.core.Logger;
import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.utils.BitmapCommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * @Description https get请求任务
 */
final class HttpsGetTask implements Runnable {

	final String url;

	final DownloadCallback callback;

	private HttpClient client;

	HttpsGetTask(HttpClient client, String url, DownloadCallback callback) {
		this.client = client;
		this.url = url;
		this.callback = callback;

	}

	public final void run() {
		HttpsURLConnection conn = null;
		BufferedReader reader = null;
		try {
			/**
			 * @Description 使用客户端提供的TrustManager初始化SSLContext
			 */
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// A new TLS context is built on each run, so the socket factory reflects the client's
			// trustManager as it is when this task runs.
			sslcontext.init(null, new TrustManager[] { client.trustManager }, null);

			// Unlike HttpGetTask, the url is encoded before use, while callbacks still receive the
			// string as given.
			URL url_ = new URL(BitmapCommonUtils.urlEncode(url));
			conn = (HttpsURLConnection) url_.openConnection();
			/**
			 * @Description Android 4.4以下请求头设置Connection:close,不复用连接
			 */
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				conn.setRequestProperty("Connection", "close");
			}
			// Set before connect() below so the handshake uses the client's trustManager.
			conn.setSSLSocketFactory(sslcontext.getSocketFactory());
			conn.setRequestProperty("accept", "*/*");
			conn.setConnectTimeout(16000);
			conn.setReadTimeout(16000);
			Logger.debug("get url:" + url);
			conn.setRequestMethod("GET");
			conn.connect();
			int statusCode = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_OK == statusCode) {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String readData = null;
				String str = "";
				// Lines are joined without separators; an empty body leaves readData null and
				// passes null to onSuccess.
				while ((str = reader.readLine()) != null) {
					if (readData != null) {
						readData += str;
					} else {
						readData = str;
					}
				}
				client.mHandler.post(new HttpsSuccessCallback(this, readData));
			} else {
				client.mHandler.post(new HttpsFailCallback(this));
			}
		} catch (Exception e) {
			client.mHandler.post(new HttpsErrorCallback(this, e));
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
