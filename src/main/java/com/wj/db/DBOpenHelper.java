/*
 * Creates and upgrades the 5577.db database that holds the appDownLoad table, and runs raw queries
 * for callers. Android calls onCreate the first time the file is opened and onUpgrade when
 * DATABASE_VERSION rises.
 */
package com.wj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "5577.db";
	private static final int DATABASE_VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE [appDownLoad] ([_id] integer PRIMARY KEY autoincrement ,[app_id] text,[pname] text,[name] text,[durl] text,[iurl] text,[version] text,[vercode] text,[state] integer,[dsize] real,[size] real)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table together with every stored entry. SQLite identifiers are
		// case-insensitive, so AppDownLoad names the appDownLoad table.
		db.execSQL("DROP TABLE IF EXISTS AppDownLoad");
		onCreate(db);
		Log.d("debug", "onUpgrade");

	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor query(String sql, String[] args) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery(sql, args);
	}

}
