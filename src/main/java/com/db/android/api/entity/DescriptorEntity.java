/*
 * Record that ties a URL tracking code to a generated cache key, a creation time and a counter,
 * and flattens them into ContentValues for storage.
 */
package com.db.android.api.entity;

import android.content.ContentValues;

import com.db.android.api.bitmap.core.CacheKeyUtils;
import com.db.android.api.utils.BitmapCommonUtils;

public class DescriptorEntity {

	private String URLTrackingCode;

	private String cacheId;

	private long timestamp;

	private int times;

	public DescriptorEntity() {

	}

	/**
	 * The timestamp is set to now before cacheId is built, because the key is made from the
	 * tracking code, that timestamp and a random number.
	 */
	public DescriptorEntity(String urlTrackingCode) {
		this.URLTrackingCode = urlTrackingCode;
		this.timestamp = System.currentTimeMillis();
		this.times = 0;
		this.cacheId = CacheKeyUtils.toKey(URLTrackingCode
				+ String.valueOf(timestamp) + BitmapCommonUtils.randomNumber());
	}

	public String getCacheId() {
		return cacheId;
	}

	public int getTimes() {
		return times;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Integer division drops the milliseconds, e.g. 1700 ms gives 1.
	 */
	public long getTimestampInSeconds() {
		return timestamp / 1000;
	}

	public String getURLTrackingCode() {
		return URLTrackingCode;
	}

	/**
	 * The tracking code and timestamp stay the same, so only the fresh random number makes the new
	 * key differ from the old one.
	 */
	public void resetCacheId() {
		this.cacheId = CacheKeyUtils.toKey(URLTrackingCode
				+ String.valueOf(timestamp) + BitmapCommonUtils.randomNumber());
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setURLTrackingCode(String urlTrackingCode) {
		URLTrackingCode = urlTrackingCode;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("cacheId", cacheId);
		values.put("url", URLTrackingCode);
		// Stored in milliseconds, not the seconds value from getTimestampInSeconds.
		values.put("timestamp", timestamp);
		values.put("times", times);
		return values;
	}

}
