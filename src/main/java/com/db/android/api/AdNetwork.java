/*
 * Process-wide singleton that talks to the ad server through one HttpClient. initNetwork and
 * recordLog build a parameter map, encode it with ParamsEncoder and pass it to request, which
 * sends it as a query string and turns into onFail a reply whose JSON code is not 0, or that is
 * not JSON at all. downloadMedia fetches the first media url of an ad, and reportUrls passes each
 * tracking url to RetryScheduler.
 */
package com.db.android.api;

import android.content.Context;

import com.db.android.api.bitmap.core.DeviceIdentifiers;
import com.db.android.api.bitmap.core.ParamsEncoder;
import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.http.HttpClient;
import com.db.android.api.retry.RetryScheduler;
import com.db.android.api.url.ApiUrls;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.SystemInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 与广告服务器的通信：公共参数、请求、媒体下载、上报
 */
public final class AdNetwork {

	private static AdNetwork instance;

	private Context mContext;

	private HttpClient client = new HttpClient();

	private AdNetwork(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the application context, so the singleton holds no Activity; the context passed on
	 * later calls is ignored.
	 */
	public static synchronized AdNetwork getInstance(Context context) {
		if (instance == null) {
			instance = new AdNetwork(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Writes device and app fields into the caller's map in place, replacing any value already
	 * stored under the same keys.
	 */
	public void addCommonParams(Map<String, String> params) {
		params.put("packagename", mContext.getPackageName());
		params.put("channel", BitmapCommonUtils.getUmengChannel(mContext));
		params.put("deviceid", DeviceIdentifiers.getAppDeviceId(mContext));
		params.put("mac", DeviceIdentifiers.getMacAddress(mContext));
		params.put("devicename", DeviceIdentifiers.getDeviceName());
		params.put("brand", SystemInfo.getBrand());
		params.put("cpu", SystemInfo.getCpuModel());
		params.put("mem", SystemInfo.memTotal);
		params.put("storage", SystemInfo.getTotalStorage(mContext));
		params.put("nettype", SystemInfo.getNetworkType(mContext));
	}

	// 服务器返回的code不为0时按失败处理
	public void request(String url, Map<String, String> params, final DownloadCallback callback) {
		client.get(url + "?" + BitmapCommonUtils.buildQueryString(params), new DownloadCallback() {
			@Override
			public void onSuccess(String url, String content) {
				int code = 0;
				String msg = null;
				try {
					JSONObject answer = new JSONObject(content);
					// optInt gives 0 when code is missing, so a JSON object without it counts as
					// success; {"code":3,"msg":"x"} ends as onFail(3, "x").
					code = answer.optInt("code");
					msg = answer.optString("msg");
				} catch (Exception e) {
					e.printStackTrace();
					// A body that is not a JSON object, such as a plain "ok", lands here and
					// becomes code 10001.
					code = 10001;
					msg = "msg:" + e.getMessage();
				}
				if (code != 0) {
					callback.onFail(code, msg);
				} else {
					callback.onSuccess(url, content);
				}
			}

			@Override
			public void onFail(int code, String error) {
				callback.onFail(code, error);
			}
		});
	}

	public void downloadMedia(Context context, String path, InfoEntity info) {
		List<String> urls = InfoEntity.parJSONArray(info.getAdMediaUrls());
		// Only the first url is downloaded, and an empty list downloads nothing.
		if (!BitmapCommonUtils.isListEmpty(urls)) {
			client.download(urls.get(0), path, new DownloadCallback());
		}
	}

	public void reportUrls(String jsonArray) {
		List<String> urls = InfoEntity.parJSONArray(jsonArray);
		if (!BitmapCommonUtils.isListEmpty(urls)) {
			for (String url : urls) {
				RetryScheduler.report(mContext, url);
			}
		}
	}

	public void recordLog(Context context, String msg, int level) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("msg", msg);
		params.put("level", "" + level);
		request(ApiUrls.activityInfoUrl, ParamsEncoder.encode(params), new DownloadCallback());
	}

	public void initNetwork(Context context, DownloadCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		addCommonParams(params);
		request(ApiUrls.deviceRegisterUrl, ParamsEncoder.encode(params), callback);
	}
}
