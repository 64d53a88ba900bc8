/*
 * Turns strings into URL-encoded text, MD5 hashes or hexadecimal CRC-64 keys; every method maps
 * null to an empty string instead of failing.
 */
package com.db.android.api.bitmap.core;

import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.Md5Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 缓存键与地址参数的编码；传入null时返回空串
 */
public final class CacheKeyUtils {

	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this raw-value fallback should not be reached.
			return value;
		}
	}

	public static String hash(String value) {
		if (value == null) {
			return "";
		}
		return Md5Util.md5(value);
	}

	public static String toKey(String value) {
		if (value == null) {
			return "";
		}
		return Long.toHexString(BitmapCommonUtils.crc64(BitmapCommonUtils.toUtf16Bytes(value)));
	}
}
