/*
 * Holds process-wide SDK settings in static fields; appKey and secret are package-private, set by
 * AdSystem.init and read through the getters.
 */
package com.db.android.api;

/**
 * SDK配置：调试开关、渠道、缓存目录、应用key与secret
 */
public final class AdConfig {

	public static boolean isDebug = false;

	public static String channel = "";

	public static String videoCachePath = "";

	public static String imageCachePath = "";

	static String appKey = "";

	static String secret = "";

	public static String getAppKey() {
		return appKey;
	}

	public static String getSecret() {
		return secret;
	}
}
