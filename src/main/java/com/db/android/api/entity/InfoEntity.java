/*
 * Holds one ad entry's settings and counters and moves them between three forms: a JSON object
 * read by parser, a database row read by setData, and ContentValues built by toContentValues for
 * writing back. Fields are public and are also reachable through plain getters and setters. The
 * display counters times and showTimes are linked by setShowTimes. parJSONArray is a static helper
 * that splits a JSON array string into a list of strings.
 */
package com.db.android.api.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.db.android.api.utils.BitmapCommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoEntity {

	/**
	 * Row id read back by setData; toContentValues does not write it.
	 */
	public int id;

	// 广告ID
	public String adId;

	/**
	 * 广告类型
	 */
	public int adType;

	/**
	 * 广告位置
	 */
	public int adPosition;

	/**
	 * 是否展示广告标签
	 */
	public int iscloseadtag;

	/**
	 * 每天展示次数
	 */
	public int dailyfreq;

	/**
	 * 所有的展示次数
	 */
	public int totalfreq;

	/**
	 * 点击次数
	 */
	public int clicktimes;

	/**
	 * 秒
	 */
	public int seconds;

	/**
	 * 秒
	 */
	public int afterSeconds;

	/**
	 * 广告媒体地址
	 */
	public String adMediaUrls;

	/**
	 * 链接地址
	 */
	public String onposeUrls;

	/**
	 * //点击地址
	 */
	public String clickUrls;

	/**
	 * //MD5
	 */
	public String md5s;

	/**
	 * KEY
	 */
	public String cipherkey;

	public String getAdId() {
		return adId;
	}

	public int getAdPosition() {
		return adPosition;
	}

	public int getAdType() {
		return adType;
	}

	public String getAdMediaUrls() {
		return adMediaUrls;
	}

	public int getAfterSeconds() {
		return afterSeconds;
	}

	public String getCipherkey() {
		return cipherkey;
	}

	public String getClickUrls() {
		return clickUrls;
	}

	public int getClicktimes() {
		return clicktimes;
	}

	public int getDailyfreq() {
		return dailyfreq;
	}

	public int getId() {
		return id;
	}

	public int getIsDownloading() {
		return isDownloading;
	}

	public int getIsSave() {
		return isSave;
	}

	public int getIscloseadtag() {
		return iscloseadtag;
	}

	public String getMd5s() {
		return md5s;
	}

	public String getOnposeUrls() {
		return onposeUrls;
	}

	public int getSeconds() {
		return seconds;
	}

	public int getTimes() {
		return times;
	}

	public int getTotalfreq() {
		return totalfreq;
	}

	/**
	 * type is separate from adType: parser never sets it, so it comes only from setType or
	 * setData.
	 */
	public int getType() {
		return type;
	}

	public String getClickparams() {
		return clickparams;
	}

	/**
	 * Fills fields from one JSON entry plus the key and position given by the caller. Missing keys
	 * do not throw: optString gives an empty string and optInt gives 0. adId, id, clicktimes,
	 * times, showTimes, type and the save and download flags are left untouched.
	 */
	public void parser(JSONObject json, String cipherkey, int position) {
		setAdMediaUrls(json.optString("admediaurls"));
		// The JSON key names differ from the field names here, e.g. "viewurls" fills onposeUrls.
		setOnposeUrls(json.optString("viewurls"));
		setClickUrls(json.optString("clickurls"));
		setMd5s(json.optString("md5s"));
		// adType is derived from the media URL string just set, so setAdMediaUrls must run first.
		int type = BitmapCommonUtils.classifyMedia(getAdMediaUrls());
		setAdType(type);
		setSeconds(json.optInt("seconds"));
		setAdPosition(position);
		// The "isshowad" value goes into iscloseadtag unchanged.
		setIscloseadtag(json.optInt("isshowad"));
		setDailyfreq(json.optInt("dailyfreq"));
		setTotalfreq(json.optInt("totalfreq"));
		setCipherkey(cipherkey);
		setAfterSeconds(json.optInt("afterseconds"));
		setOpendate(json.optString("opendate"));
		setClosedate(json.optString("closedate"));
		// Creation time is the current time in milliseconds, stored as a decimal string.
		setCtime(System.currentTimeMillis() + "");
		setClickparams(json.optString("clickparams"));

	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setAdPosition(int adPosition) {
		this.adPosition = adPosition;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public void setAdMediaUrls(String adMediaUrls) {
		this.adMediaUrls = adMediaUrls;
	}

	public void setAfterSeconds(int afterSeconds) {
		this.afterSeconds = afterSeconds;
	}

	public void setCipherkey(String cipherkey) {
		this.cipherkey = cipherkey;
	}

	public void setClickUrls(String clickUrls) {
		this.clickUrls = clickUrls;
	}

	public void setClicktimes(int clicktimes) {
		this.clicktimes = clicktimes;
	}

	public void setDailyfreq(int dailyfreq) {
		this.dailyfreq = dailyfreq;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsDownloading(int isDownloading) {
		this.isDownloading = isDownloading;
	}

	public void setIsSave(int isSave) {
		this.isSave = isSave;
	}

	public void setIscloseadtag(int iscloseadtag) {
		this.iscloseadtag = iscloseadtag;
	}

	public void setMd5s(String md5s) {
		this.md5s = md5s;
	}

	public void setOnposeUrls(String onposeUrls) {
		this.onposeUrls = onposeUrls;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public void setTotalfreq(int totalfreq) {
		this.totalfreq = totalfreq;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 是否保存
	 */
	public int isSave;

	/**
	 * 点击参数
	 */
	public String clickparams;

	public int isDownloading;

	/**
	 * 过期时间
	 */
	public String closedate;

	/**
	 * 开始日期
	 */
	public String opendate;

	/**
	 * 创建时间（毫秒）
	 */
	public String ctime;

	/**
	 * 展示次数。
	 */
	public int times;

	/**
	 * 类型
	 */
	public int type;

	/**
	 * 实际展示次数
	 */
	public int showTimes;

	public String getClosedate() {
		return closedate;
	}

	public String getCtime() {
		return ctime;
	}

	public int getShowTimes() {
		return showTimes;
	}

	public void setClickparams(String clickparams) {
		this.clickparams = clickparams;
	}

	public void setClosedate(String closedate) {
		this.closedate = closedate;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	/**
	 * Any positive value also adds one to times. For example, times 3 and setShowTimes(2) leave
	 * times 4 and showTimes 2. Zero or a negative value changes only showTimes. The increment
	 * happens on each call, so setting the same positive value twice counts twice.
	 */
	public void setShowTimes(int showTimes) {
		if (showTimes > 0) {
			times = getTimes() + 1;
		}
		this.showTimes = showTimes;
	}

	/**
	 * Looks up each column by name, so the column order in the query does not matter; the cursor
	 * must already be positioned on a row.
	 */
	public void setData(Cursor cur) {
		adId = cur.getString(cur.getColumnIndex("adId"));
		adMediaUrls = cur.getString(cur.getColumnIndex("adMediaUrls"));
		cipherkey = cur.getString(cur.getColumnIndex("cipherkey"));
		clickparams = cur.getString(cur.getColumnIndex("clickparams"));
		clickUrls = cur.getString(cur.getColumnIndex("clickUrls"));
		closedate = cur.getString(cur.getColumnIndex("closedate"));
		ctime = cur.getString(cur.getColumnIndex("ctime"));
		md5s = cur.getString(cur.getColumnIndex("md5s"));
		onposeUrls = cur.getString(cur.getColumnIndex("onposeUrls"));
		opendate = cur.getString(cur.getColumnIndex("opendate"));
		adPosition = cur.getInt(cur.getColumnIndex("adPosition"));
		adType = cur.getInt(cur.getColumnIndex("adType"));
		afterSeconds = cur.getInt(cur.getColumnIndex("afterSeconds"));
		clicktimes = cur.getInt(cur.getColumnIndex("clicktimes"));
		dailyfreq = cur.getInt(cur.getColumnIndex("dailyfreq"));
		id = cur.getInt(cur.getColumnIndex("id"));
		iscloseadtag = cur.getInt(cur.getColumnIndex("iscloseadtag"));
		isDownloading = cur.getInt(cur.getColumnIndex("isDownloading"));
		isSave = cur.getInt(cur.getColumnIndex("isSave"));
		seconds = cur.getInt(cur.getColumnIndex("seconds"));
		showTimes = cur.getInt(cur.getColumnIndex("showTimes"));
		times = cur.getInt(cur.getColumnIndex("times"));
		totalfreq = cur.getInt(cur.getColumnIndex("totalfreq"));
		type = cur.getInt(cur.getColumnIndex("type"));
	}

	/**
	 * Uses the same column names that setData reads, for every field except id, so a row written
	 * from these values reads back with the same data.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("isSave", isSave);
		values.put("showTimes", showTimes);
		values.put("dailyfreq", dailyfreq);
		values.put("closedate", closedate);
		values.put("clickparams", clickparams);
		values.put("type", type);
		values.put("isDownloading", isDownloading);
		values.put("ctime", ctime);
		values.put("md5s", md5s);
		values.put("totalfreq", totalfreq);
		values.put("clickUrls", clickUrls);
		values.put("afterSeconds", afterSeconds);
		values.put("clicktimes", clicktimes);
		values.put("times", times);
		values.put("seconds", seconds);
		values.put("cipherkey", cipherkey);
		values.put("adId", adId);
		values.put("adPosition", adPosition);
		values.put("opendate", opendate);
		values.put("iscloseadtag", iscloseadtag);
		values.put("adType", adType);
		values.put("adMediaUrls", adMediaUrls);
		values.put("onposeUrls", onposeUrls);
		return values;
	}

	public String getOpendate() {
		return opendate;
	}

	public void setOpendate(String opendate) {
		this.opendate = opendate;
	}

	/**
	 * Returns null for a null or empty string. If the text does not parse as a JSON array, the
	 * error is printed and an empty list comes back. Otherwise "[\"a\",\"b\"]" gives [a, b]. Each
	 * element must be a JSON string, because the cast throws ClassCastException for numbers,
	 * objects or null, and only JSONException is caught.
	 */
	public static List<String> parJSONArray(String jn) {
		if (TextUtils.isEmpty(jn)) {
			return null;
		}
		JSONArray ja = null;
		List<String> resultList = new ArrayList<String>();
		try {
			ja = new JSONArray(jn);
			if (ja.length() > 0) {
				for (int i = 0; i < ja.length(); i++) {
					resultList.add((String) ja.get(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultList;
	}
}
