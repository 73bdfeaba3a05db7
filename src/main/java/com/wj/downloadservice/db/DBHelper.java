/*
 * Creates the SQLite file that stores download state, holding three tables: per-thread progress
 * rows, paused downloads, and finished downloads. All three tables and their indexes are created
 * with "if not exists" when the database is first built. Schema version 1 is passed to the base
 * helper, and the upgrade hook leaves existing data as it is.
 */
package com.wj.downloadservice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "download.db";

	public DBHelper(Context context) {
		// The version is fixed at 1, so onUpgrade runs only once this number is raised.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// 下载进度表
		db.execSQL("create table  if not exists download_info(_id integer " + "PRIMARY KEY AUTOINCREMENT, thread_id integer, "
				+ "start_pos bigint, end_pos bigint, compelete_size bigint," + "total_size bigint,file_version char,file_version_code int,url char,file_name char,package_name char,icon_url char,soft_id char)");
		// This index covers (url, thread_id), the columns the DAO filters on when it reads or
		// updates a download's thread rows.
		db.execSQL("create index if not exists idownload on download_info(url,thread_id)");

		// 暂停文件下载
		db.execSQL("create table  if not exists pause_download_info(_id integer " + "PRIMARY KEY AUTOINCREMENT, package_name char,url char,soft_id char)");
		db.execSQL("create index if not exists ipdownload on pause_download_info(url,package_name,soft_id)");

		// 下载完成表
		db.execSQL("create table  if not exists end_download_info(_id integer " + "PRIMARY KEY AUTOINCREMENT, icon_url char,file_name char,file_path char,"
				+ "file_size bigint,file_version char,file_version_code int,package_name char,url char,done_time bigint,soft_id char)");
		db.execSQL("create index if not exists iedownload on end_download_info(url,package_name,done_time,soft_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
