/*
 * Starts the SDK. init(key, secret) stores the credentials in AdConfig and asks AdNetwork to set
 * up. Only on its success callback does it run the static init, which creates image and video
 * folders under the app cache dir, sets up Axis and memory info, and then raises the flags.
 * getParams collects the common request parameters from AdNetwork and encodes them as one string.
 */
package com.db.android.api;

import android.content.Context;

import com.db.android.api.bitmap.core.ParamsEncoder;
import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.ui.factory.Axis;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.SystemInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK入口：保存key与secret，向服务器注册设备后完成初始化
 */
public final class AdSystem {

	public static boolean isInit = false;

	public static boolean isLoadLib = false;

	private static AdSystem instance;

	private static Context mContext;

	/**
	 * getInstance must run before init(key, secret) or getParams, because it sets the mContext
	 * that both of them use.
	 */
	public static synchronized AdSystem getInstance(Context context) {
		if (instance == null) {
			instance = new AdSystem();
			mContext = context.getApplicationContext();
		}
		return instance;
	}

	public void init(String appKey, String appSecret) {
		AdConfig.appKey = appKey;
		AdConfig.secret = appSecret;
		AdNetwork.getInstance(mContext).initNetwork(mContext, new DownloadCallback() {
			@Override
			public void onSuccess(String url, String content) {
				AdSystem.init(mContext);
			}
		});
	}

	public static void init(Context context) {
		mContext = context.getApplicationContext();
		String cachePath = context.getCacheDir().getPath();
		AdConfig.imageCachePath = cachePath + "/image";
		AdConfig.videoCachePath = cachePath + "/video";
		BitmapCommonUtils.createDirectory(AdConfig.imageCachePath);
		BitmapCommonUtils.createDirectory(AdConfig.videoCachePath);
		Axis.init(context);
		SystemInfo.loadMemInfo();
		isLoadLib = true;
		// isInit becomes true only after the cache directories and helpers above are ready.
		isInit = true;
	}

	public static String getParams() {
		Map<String, String> params = new HashMap<String, String>();
		AdNetwork.getInstance(mContext).addCommonParams(params);
		return ParamsEncoder.mapToString(params);
	}
}
