/*
 * Persists tracking URLs whose delivery failed so they can be retried later, in one SQLite table
 * reached through a single shared instance. store is the entry point: a success deletes the
 * matching row. A failure inserts a new row, bumps the retry count of an existing one, or deletes
 * it once it has reached the retry or age limit. Rows are matched on cacheId and url together,
 * every operation opens and closes its own helper, and store is synchronized on the instance.
 */
package com.db.android.api.retry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.db.android.api.entity.DescriptorEntity;
import com.db.android.api.utils.BitmapCommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * a holder to load/store all un-fired events to a cache.
 */
public class RetryStore {

    /** 数据库基本信息 */
    private static final String DB_NAME = "dbmonitor";
    private static final String TABLE_NAME = "dbcaches";
    private static final int DB_VERSION = 1;

    /** 缓存的最大事件个数 */
    private static final int MAX_ROWS = 120;

    /** 缓存最大时间常量 */
    private static final int EXPIRE_SECONDS = 7 * 3600;

    /** 满足丢弃条件次数 */
    private static final int MAX_TIMES = 10;

    private static RetryStore instance = null;
    private Context mContext;

    private RetryStore(Context context) {
        mContext = context;
    }

    /**
     * 插入一条记录，缓存已满时先删除最早的记录
     */
    private void insert(DescriptorEntity entry) {
        try {
            if (isFull()) {
                removeOldest();
            }
            RetryDbHelper dbHelper = new RetryDbHelper(RetryStore.this,
                mContext, DB_NAME, null, DB_VERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Increments the passed entity's count before writing, so the caller's object also
            // carries the new value.
            entry.setTimes(entry.getTimes() + 1);
            db.insert(TABLE_NAME, null, entry.toContentValues());
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从数据库查询出最早的记录删除掉
     */
    private void removeOldest() {
        RetryDbHelper dbHelper = new RetryDbHelper(RetryStore.this, mContext,
            DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Nothing is deleted when the table is empty.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME
                + " ORDER BY timestamp ASC LIMIT 1", null);
        if (cursor.moveToNext()) {
            db.execSQL("DELETE FROM " + TABLE_NAME
                    + " WHERE cacheId = ? AND url = ?", new String[] {
                    cursor.getString(cursor.getColumnIndex("cacheId")) + "",
                    cursor.getString(cursor.getColumnIndex("url")), });
        }
        cursor.close();
        dbHelper.close();
    }

    private boolean isFull() {
        // size returns 0 when its query throws, so a read failure reports the cache as not full.
        return size() >= MAX_ROWS;
    }

    private void update(DescriptorEntity entry) {
        RetryDbHelper dbHelper = new RetryDbHelper(RetryStore.this, mContext,
            DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        entry.setTimes(entry.getTimes() + 1);
        // Writes the entity's values over the row matching both cacheId and url.
        db.update(TABLE_NAME, entry.toContentValues(),
            "cacheId = ? AND url = ?", new String[] { entry.getCacheId() + "",
                    entry.getURLTrackingCode() });
        dbHelper.close();
    }

    private void delete(DescriptorEntity entry) {
        RetryDbHelper dbHelper = new RetryDbHelper(RetryStore.this, mContext,
            DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, "cacheId = ? AND url = ?", new String[] {
                entry.getCacheId() + "", entry.getURLTrackingCode() });
        dbHelper.close();
    }

    private boolean exists(DescriptorEntity entry) {
        boolean res = false;
        RetryDbHelper dbHelper = new RetryDbHelper(RetryStore.this, mContext,
            DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME
                + " WHERE cacheId = ? and url = ?", new String[] {
                entry.getCacheId() + "", entry.getURLTrackingCode() });
        if (cursor.moveToNext()) {
            res = true;
        }
        cursor.close();
        dbHelper.close();
        return res;
    }

    /**
     * Both values are in seconds, and a row exactly 25200 seconds old is not yet expired.
     */
    private static boolean isExpired(DescriptorEntity entry) {
        long timestamp = entry.getTimestampInSeconds();
        long current = BitmapCommonUtils.currentTimeSeconds();
        return current - timestamp > EXPIRE_SECONDS;
    }

    /**
     * 根据条件判断是否可以丢弃
     */
    private boolean isDiscardable(DescriptorEntity entry) {
        // Either condition is enough: a row with 3 attempts but a timestamp 25201 seconds old is
        // deleted.
        return entry.getTimes() >= MAX_TIMES || RetryStore.isExpired(entry);
    }

    public static RetryStore getInstance(Context context) {
        synchronized (RetryStore.class) {
            if (instance == null) {
                // Only the first caller's context is used, reduced to its application context, and
                // later contexts are ignored.
                instance = new RetryStore(context.getApplicationContext());
            }
        }
        return instance;
    }

    private int size() {
        int ret = 0;
        try {
            RetryDbHelper dbHelper = new RetryDbHelper(RetryStore.this,
                mContext, DB_NAME, null, DB_VERSION);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME,
                null);
            cursor.moveToFirst();
            ret = cursor.getInt(0);
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 存储失败重发的事件
     */
    public final synchronized void store(DescriptorEntity entry,
                                         boolean successful) {

        try {
            // On success an absent row needs no action, so a first-time report that succeeds
            // touches the table only for the lookup.
            if (successful) {
                if (this.exists(entry)) {
                    delete(entry);
                }

            } else {
                if (this.exists(entry)) {
                    if (isDiscardable(entry)) {
                        delete(entry);
                    } else {
                        update(entry);
                    }
                } else {
                    insert(entry);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 加载未上报的URL对象
     */
    public final List<DescriptorEntity> loadAll() {
        List<DescriptorEntity> list = new ArrayList<DescriptorEntity>();
        try {
            RetryDbHelper dbHelper = new RetryDbHelper(RetryStore.this,
                mContext, DB_NAME, null, DB_VERSION);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[] { "cacheId",
                    "url", "timestamp", "times" }, null, null, null, null, null);
            // An empty table yields an empty list, while any exception yields null;
            // RetryScheduler.retryAll checks for both.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DescriptorEntity entry = new DescriptorEntity();
                    entry.setCacheId(cursor.getString(cursor
                        .getColumnIndex("cacheId")));
                    entry.setURLTrackingCode(cursor.getString(cursor
                        .getColumnIndex("url")));
                    entry.setTimestamp(cursor.getLong(cursor
                        .getColumnIndex("timestamp")));
                    entry.setTimes(cursor.getShort(cursor
                        .getColumnIndex("times")));
                    list.add(entry);

                }
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            list = null;
        }
        return list;
    }
}
