/*
 * Contract that fetches the whole content of a url as bytes.
 */
package com.db.android.api.bitmap.download;

import com.db.android.api.bitmap.core.DownloadProgress;

/**
 * 按地址加载数据
 */
public interface Downloader {

	byte[] loadBytes(String url, DownloadProgress progress);
}
