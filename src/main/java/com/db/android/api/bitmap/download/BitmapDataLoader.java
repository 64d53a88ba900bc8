/*
 * Turns a location string into the raw bytes it points at. Web addresses are fetched over HTTP,
 * while "file:" URIs and bare paths are read from disk. loadBytes picks the route by prefix and
 * hands off to downloadBitmap or readFile, and each of these holds the whole content in memory. A
 * failure ends as a null result and a log line, so no exception reaches the caller.
 */
package com.db.android.api.bitmap.download;

import android.util.Log;

import com.db.android.api.bitmap.core.DownloadProgress;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 图片流的加载，比如本地图片加载，或在线图片的下载
 * 
 */
public class BitmapDataLoader implements Downloader {

	private static final String TAG = BitmapDataLoader.class.getSimpleName();

	/**
	 * Size of the buffer wrapped around the HTTP response stream (8192 bytes).
	 */
	private static final int BUFFER_SIZE = 1024 * 8;

	@Override
	public final byte[] loadBytes(String url, DownloadProgress progress) {
		byte[] b = null;
		if (url != null) {
			if (url.trim().toLowerCase().startsWith("http")) {
				b = downloadBitmap(url, progress);
			} else if (url.trim().toLowerCase().startsWith("file:")) {
				try {
					File f = new File(new URI(url));
					if (f.exists() && f.canRead()) {
						b = readFile(f);
					}
				} catch (URISyntaxException e) {
					Log.e(TAG, "Error in read from file - " + url);
				}
			} else {
				// Anything without one of the two prefixes is treated as a plain file system path,
				// e.g. "/sdcard/a.png".
				File f = new File(url);
				if (f.exists() && f.canRead()) {
					b = readFile(f);
				}
			}
		}
		// Null when url is null, when the file is missing or unreadable, or when loading failed.
		return b;
	}

	private byte[] downloadBitmap(String url, DownloadProgress progress) {
		HttpURLConnection con = null;
		SkipInputStream fs = null;
		try {
			URL in = new URL(url);
			con = (HttpURLConnection) in.openConnection();
			// Both waits are capped at 8 seconds, so a stalled server ends in an IOException and a
			// null result instead of blocking.
			con.setConnectTimeout(8000);
			con.setReadTimeout(8000);

			fs = new SkipInputStream(this,new BufferedInputStream(con.getInputStream(), BUFFER_SIZE));

			ByteArrayOutputStream tmpFileOut = new ByteArrayOutputStream();
			int bytesRead = 0;
			byte[] buffer = new byte[256];

			while ((bytesRead = fs.read(buffer)) != -1) {
				tmpFileOut.write(buffer, 0, bytesRead);
			}
			// The finally block still runs after this return, so the connection is released and
			// the stream closed on success too.
			return tmpFileOut.toByteArray();
		} catch (final IOException e) {
			Log.e(TAG, "Error in downloadBitmap - " + url);
		} finally {
			if (con != null) {
				con.disconnect();
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	private static byte[] readFile(File f) {
		FileInputStream fis = null;
		byte[] b = null;
		try {
			fis = new FileInputStream(f);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte bs[] = new byte[1024];
			int n;
			while ((n = fis.read(bs)) != -1) {
				os.write(bs, 0, n);
			}
			// Assigned only after the whole file is read, so a read error leaves b null rather
			// than returning partial data.
			b = os.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "Error in read from file - " + f);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return b;
	}
}
