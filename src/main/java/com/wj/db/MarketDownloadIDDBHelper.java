/*
 * Opens downloaddone.db at schema version 1. The first time the database is created, it adds the
 * download_done table and a combined index on softid, download_id and package_name.
 */
package com.wj.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MarketDownloadIDDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "downloaddone.db";

    /**
     * MarketDownloadIDDBHelper
     * 
     * @param context
     *            context
     */
    public MarketDownloadIDDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every value column is declared char, including download_id. MarketDownloadIDDAO binds
        // download IDs as strings in its lookups and reads them back with getLong.
        db.execSQL("create table if not exists download_done "
        		+ "(_id integer PRIMARY KEY AUTOINCREMENT, softid char,download_id char, softname char,icon_url char,"
                + "version_name char,version_code char,package_name char)");
        db.execSQL("create index if not exists idowndone "
                + "on download_done(softid,download_id,package_name)");
    }

    /**
     * There are no upgrade steps, and the schema stays at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
