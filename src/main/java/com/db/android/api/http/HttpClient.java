/*
 * Runs each request or download as a task on a cached thread pool, so calls don't wait for one
 * another. get picks HttpsGetTask or HttpGetTask by whether the url starts with a lowercase https.
 * Each task is given this client, whose mHandler and trustManager are package-visible.
 */
package com.db.android.api.http;

import android.os.Handler;
import android.os.Looper;

import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.https.SystemTrustManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在线程池中执行http(s)请求与下载，结果回到主线程
 */
public final class HttpClient {

	final Handler mHandler = new Handler(Looper.getMainLooper());

	final SystemTrustManager trustManager = new SystemTrustManager();

	private final ExecutorService executor = Executors.newCachedThreadPool();

	public void get(String url, DownloadCallback callback) {
		if (url.startsWith("https")) {
			executor.execute(new HttpsGetTask(this, url, callback));
		} else {
			executor.execute(new HttpGetTask(this, url, callback));
		}
	}

	public void download(String url, String filePath, DownloadCallback callback) {
		executor.execute(new HttpDownloadTask(this, filePath, url, callback));
	}
}
