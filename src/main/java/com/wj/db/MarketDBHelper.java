/*
 * Opens ignoreupdate.db at schema version 1. The first time the database is created, it adds the
 * ignore_update table and a combined index on soft_id and package_name.
 */
package com.wj.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MarketDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ignoreupdate.db";

    /**
     * MarketDBHelper
     * 
     * @param context
     *            context
     */
    public MarketDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because of "if not exists", running this against a database that already has the table
        // changes nothing. IgnoreUpdateDAO never reads the _id column.
        db.execSQL("create table  if not exists ignore_update "
        		+ "(_id integer PRIMARY KEY AUTOINCREMENT, icon_url char,file_name char,file_size bigint,"
                + "file_version char,file_version_code int,"
                + "package_name char,url char,soft_id char)");
        db.execSQL("create index if not exists ignoreupdate "
                + "on ignore_update(soft_id,package_name)");
    }

    /**
     * There are no upgrade steps, and the version passed to the superclass stays at 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
