/*
 * Opens the SQLite database that holds queued tracking URLs and creates its single dbcaches table,
 * keyed by cacheId, with the url, a timestamp and a retry count per row.
 */
package com.db.android.api.retry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class RetryDbHelper extends SQLiteOpenHelper {

    private RetryStore owner;

    private static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS dbcaches ("
            + "cacheId VARCHAR PRIMARY KEY, url VARCHAR, timestamp LONG, times INTEGER)";
    private static String DROP_TABLE_SQL = "DROP TABLE IF EXISTS dbcaches";

    public RetryDbHelper(RetryStore owner, Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }



    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }


    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                int newVersion) {
        // Any version change drops the table before recreating it, so every queued row is lost on
        // upgrade.
        db.execSQL(DROP_TABLE_SQL);
        db.execSQL(CREATE_TABLE_SQL);
    }
}
