package com.db.android.api.bitmap.core;

/**
 * 下载进度的类型
 */
public interface DownloadProgress {
}
