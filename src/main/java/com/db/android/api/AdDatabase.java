/*
 * Stores ad records in one SQLite table with a unique adId and returns the ads that may be shown
 * for a position. A single instance, bound to the application context, serves all callers, and
 * every public method is synchronized on it. The private query turns rows into InfoEntity objects
 * in ascending id order. queryAds then filters them by start date, close date and show count.
 */
package com.db.android.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.db.android.api.entity.InfoEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 本地保存的广告，按位置取出可展示的广告
 */
public final class AdDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "dbads";
	private static final String TABLE_NAME = "ads";
	private static final int DB_VERSION = 1;

	/**
	 * adId is declared UNIQUE, so the table holds at most one row per ad.
	 */
	private static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, adId VARCHAR UNIQUE, adType INTEGER, adPosition INTEGER, "
			+ "iscloseadtag INTEGER, dailyfreq INTEGER, totalfreq INTEGER, clicktimes INTEGER, seconds INTEGER, "
			+ "afterSeconds INTEGER, adMediaUrls VARCHAR, onposeUrls VARCHAR, clickUrls VARCHAR, md5s VARCHAR, "
			+ "cipherkey VARCHAR, isSave INTEGER, clickparams VARCHAR, isDownloading INTEGER, closedate VARCHAR, "
			+ "opendate VARCHAR, ctime VARCHAR, times INTEGER, type INTEGER, showTimes INTEGER)";

	private static AdDatabase instance;

	private AdDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized AdDatabase getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context rather than the caller's, so the long-lived singleton
			// does not hold on to a shorter-lived context.
			instance = new AdDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored ad instead of migrating it; the table is rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public synchronized InfoEntity getAd(String adId) {
		List<InfoEntity> list = query("adId = ?", new String[] { adId });
		return list.isEmpty() ? null : list.get(0);
	}

	// 同一adId只保存一条，已存在时更新
	public synchronized void saveAd(InfoEntity info) {
		SQLiteDatabase db = getWritableDatabase();
		// update returns the number of rows changed, and 0 means no row has this adId, so the
		// record is inserted instead; an unconditional insert would run into the UNIQUE adId.
		if (db.update(TABLE_NAME, info.toContentValues(), "adId = ?", new String[] { info.getAdId() }) == 0) {
			db.insert(TABLE_NAME, null, info.toContentValues());
		}
	}

	public synchronized void deleteAd(InfoEntity info) {
		deleteAd(info.getAdId());
	}

	public synchronized void deleteAd(String adId) {
		getWritableDatabase().delete(TABLE_NAME, "adId = ?", new String[] { adId });
	}

	public synchronized void clearAll() {
		getWritableDatabase().delete(TABLE_NAME, null, null);
	}

	public synchronized InfoEntity getAdByPosition(int position) {
		List<InfoEntity> list = queryAds(position);
		// Takes the first eligible ad, which is the oldest by id, or returns null when none passes
		// the filters in queryAds.
		return list.isEmpty() ? null : list.get(0);
	}

	// 可展示：今天在开始与过期日期之间（空日期不限），且展示次数未达到总次数（总次数大于0时）
	public synchronized List<InfoEntity> queryAds(int position) {
		// Dates are compared as strings; this works because a zero-padded year-month-day string
		// sorts in the same order as the dates it names.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		List<InfoEntity> list = new ArrayList<InfoEntity>();
		for (InfoEntity info : query("adPosition = ?", new String[] { "" + position })) {
			// Skips an ad that has not started yet, that is, when today sorts before opendate; on
			// opendate itself the ad is shown.
			if (!TextUtils.isEmpty(info.getOpendate()) && today.compareTo(info.getOpendate()) < 0) {
				continue;
			}
			// Skips an ad only when today sorts after closedate, so the close day itself still
			// counts.
			if (!TextUtils.isEmpty(info.getClosedate()) && today.compareTo(info.getClosedate()) > 0) {
				continue;
			}
			// A totalfreq of 0 or less means no limit; with totalfreq 3, an ad with times 3 is
			// dropped and one with times 2 is kept.
			if (info.getTotalfreq() > 0 && info.getTimes() >= info.getTotalfreq()) {
				continue;
			}
			list.add(info);
		}
		return list;
	}

	private List<InfoEntity> query(String selection, String[] args) {
		List<InfoEntity> list = new ArrayList<InfoEntity>();
		// Ordering by id ASC puts the earliest saved row first, which is the row getAd and
		// getAdByPosition return.
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, null, selection, args, null, null, "id ASC");
		while (cursor.moveToNext()) {
			InfoEntity info = new InfoEntity();
			info.setData(cursor);
			list.add(info);
		}
		cursor.close();
		return list;
	}
}
