/*
 * Downloads a url into the file named by filePath and reports the result by posting
 * DownloadSuccessCallback or DownloadErrorCallback through the client's mHandler rather than
 * calling the callback directly. Both callbacks read the url and callback fields back from this
 * task.
 */
package com.db.android.api.http;

import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.utils.BitmapCommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpDownloadTask implements Runnable {

	final String url;

	private String filePath;

	private HttpClient client;

	final DownloadCallback callback;

	HttpDownloadTask(HttpClient client, String filePath, String url, DownloadCallback callback) {
		this.client = client;
		this.filePath = filePath;
		this.url = url;
		this.callback = callback;
	}

	public final void run() {
		URL downloadUrl;
		HttpURLConnection httpConnection;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		File file = null;
		// filePath must contain "/": "/sdcard/a/b.apk" splits into "/sdcard/a" and "b.apk";
		// without one, substring throws here, outside the try, and no callback is posted.
		String filePathName = filePath.substring(0, filePath.lastIndexOf("/"));
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		try {
			// Only the connection uses the encoded url; callbacks receive the string as given.
			downloadUrl = new URL(BitmapCommonUtils.urlEncode(url));
			httpConnection = (HttpURLConnection) downloadUrl.openConnection();
			httpConnection.setRequestProperty("accept", "*/*");
			httpConnection.setRequestProperty("connection", "Keep-Alive");
			httpConnection.setConnectTimeout(8000);
			httpConnection.setReadTimeout(8000);
			bis = new BufferedInputStream(httpConnection.getInputStream());
			File filePathUrl = new File(filePathName);
			if (!filePathUrl.exists()) {
				filePathUrl.mkdir();
			}
			file = new File(filePathUrl + File.separator + fileName);
			if (!file.exists()) {
				File isdirectory = file.getParentFile();
				if (!isdirectory.exists()) {
					isdirectory.mkdirs();
				}
				file.createNewFile();
			}
			// An existing file is overwritten from the start, not appended to.
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[8096];
			int len;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			client.mHandler.post(new DownloadSuccessCallback(this, file));
		} catch (Exception e) {
			// Any failure removes the partly written file so no truncated download is left behind.
			if (file != null) {
				file.delete();
			}
			client.mHandler.post(new DownloadErrorCallback(this, e));
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (bis != null)
					bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
