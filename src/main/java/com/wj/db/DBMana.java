/*
 * Stores download-queue entries in the appDownLoad SQLite table and converts rows to and from
 * Queue objects. Each data method opens a database handle through the shared DBOpenHelper and runs
 * one statement. On success it closes the handle; it catches exceptions and reports failure as -1,
 * false, null or an empty map. Rows are found either by the autoincrement _id or by app_id. The
 * readers rebuild each Queue with a save path on external storage built from name and version. The
 * private fields are scratch storage that every call overwrites, so they carry no meaning from one
 * call to the next.
 */
package com.wj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DBMana {
	/**
	 * Scratch copies of one row's columns, set by whichever method ran last; every method assigns
	 * them before reading them.
	 */
	private int intID = -1;
	private String strAppID = "";
	private String strPname = "";
	private String strName = "";
	private String strDurl = "";
	private String strIcourl = "";
	private String strVer = "";
	private int intState = -1;
	private float fltDsize = 0;
	private float fltsize = 0;
	private String strVerCode = "";
	/**
	 * Created once per DBMana; each method asks it for a readable or writable handle and closes
	 * that handle on the success path.
	 */
	private DBOpenHelper openHelper;

	public DBMana(Context context) {
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * Returns rows whose state equals State, keyed by _id. Only states 0, 1, 2 and 11 build a
	 * Queue; for any other value the rows are read but the map stays empty. The Queue's own state
	 * is not set here, and under 11 the downloaded size is not copied. On an exception the error
	 * is logged and the rows mapped so far are returned.
	 */
	public Map<Integer, Queue> getData(int State) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Map<Integer, Queue> data = new HashMap<Integer, Queue>();
		try {
			Cursor cursor = db.rawQuery(
					"select * from appDownLoad where state =?",
					new String[] { String.valueOf(State) });

			while (cursor.moveToNext()) {
				intID = cursor.getInt(cursor.getColumnIndex("_id"));
				strAppID = cursor.getString(cursor.getColumnIndex("app_id"));
				strPname = cursor.getString(cursor.getColumnIndex("pname"));
				strName = cursor.getString(cursor.getColumnIndex("name"));
				strDurl = cursor.getString(cursor.getColumnIndex("durl"));
				strIcourl = cursor.getString(cursor.getColumnIndex("iurl"));
				strVer = cursor.getString(cursor.getColumnIndex("version"));
				strVerCode = cursor.getString(cursor.getColumnIndex("vercode"));
				fltDsize = cursor.getFloat(cursor.getColumnIndex("dsize"));
				fltsize = cursor.getFloat(cursor.getColumnIndex("size"));

				switch (State) {
				case 0:
					Queue tmpQue = new Queue();
					tmpQue.setId(intID);

					tmpQue.setAppId(strAppID);
					tmpQue.setName(strName);
					tmpQue.setVersion(strVer);
					tmpQue.setUrl(strDurl);
					tmpQue.setIcoUrl(strIcourl);
					// size and dsize are stored as REAL and read as float, then truncated. For
					// example, 1048576.0 becomes 1048576L. Float holds whole numbers exactly only
					// up to 16777216, so larger byte counts may come back rounded.
					tmpQue.setFileLength((long) fltsize);
					tmpQue.setDownSize((int) fltDsize);
					tmpQue.setVcode(strVerCode);
					// The path is the external storage root, then /5577_dl/, then name followed by
					// version. For example, name Foo and version 1.2 give
					// <root>/5577_dl/Foo1.2.apk. Two rows with equal name and version map to one
					// file.
					tmpQue.setSavePath( Environment
							.getExternalStorageDirectory().getPath()
							+ "/5577_dl/" + tmpQue.getName() + tmpQue.getVersion()
							+ ".apk");
					data.put(intID, tmpQue);

					break;
				case 1:
					Queue tmpQue1 = new Queue();
					tmpQue1.setId(intID);
					tmpQue1.setAppId(strAppID);
					tmpQue1.setName(strName);
					tmpQue1.setVersion(strVer);
					tmpQue1.setUrl(strDurl);
					tmpQue1.setIcoUrl(strIcourl);
					tmpQue1.setFileLength((long) fltsize);
					tmpQue1.setDownSize((int) fltDsize);
					tmpQue1.setVcode(strVerCode);
					tmpQue1.setSavePath( Environment
							.getExternalStorageDirectory().getPath()
							+ "/5577_dl/" + tmpQue1.getName() + tmpQue1.getVersion()
							+ ".apk");
					data.put(intID, tmpQue1);
					break;
				case 2:

					Queue tmpQue2 = new Queue();
					tmpQue2.setId(intID);

					tmpQue2.setAppId(strAppID);
					tmpQue2.setName(strName);
					tmpQue2.setVersion(strVer);
					tmpQue2.setUrl(strDurl);
					tmpQue2.setIcoUrl(strIcourl);
					tmpQue2.setFileLength((long) fltsize);
					tmpQue2.setDownSize((int) fltDsize);
					tmpQue2.setVcode(strVerCode);
					tmpQue2.setSavePath( Environment
							.getExternalStorageDirectory().getPath()
							+ "/5577_dl/" + tmpQue2.getName() + tmpQue2.getVersion()
							+ ".apk");
					data.put(intID, tmpQue2);
					break;
				case 11:
					Queue tmpQue3 = new Queue();
					tmpQue3.setId(intID);
					tmpQue3.setAppId(strAppID);
					tmpQue3.setName(strName);
					tmpQue3.setVersion(strVer);
					tmpQue3.setUrl(strDurl);
					tmpQue3.setIcoUrl(strIcourl);
					tmpQue3.setIcoUrl(strIcourl);
					tmpQue3.setFileLength((long) fltsize);
					tmpQue3.setVcode(strVerCode);
					tmpQue3.setSavePath( Environment
							.getExternalStorageDirectory().getPath()
							+ "/5577_dl/" + tmpQue3.getName() + tmpQue3.getVersion()
							+ ".apk");
					data.put(intID, tmpQue3);
					break;

				}

			}
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		} catch (Exception dd) {
			Log.d("db", dd.toString());
		}

		return data;

	}

	/**
	 * Returns every row whose state is not -1, keyed by app_id, so when two rows share an app_id
	 * the one read later replaces the earlier one. Unlike getData(int), it copies the state into
	 * each Queue.
	 */
	public Map<String, Queue> getAllData() {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Map<String, Queue> data = new HashMap<String, Queue>();
		try {
			Cursor cursor = db.rawQuery(
					"select * from appDownLoad where state <> ?",
					new String[] { "-1" });

			while (cursor.moveToNext()) {
				intID = cursor.getInt(cursor.getColumnIndex("_id"));
				strAppID = cursor.getString(cursor.getColumnIndex("app_id"));
				strPname = cursor.getString(cursor.getColumnIndex("pname"));
				strName = cursor.getString(cursor.getColumnIndex("name"));
				strDurl = cursor.getString(cursor.getColumnIndex("durl"));
				strIcourl = cursor.getString(cursor.getColumnIndex("iurl"));
				strVer = cursor.getString(cursor.getColumnIndex("version"));
				strVerCode = cursor.getString(cursor.getColumnIndex("vercode"));
				intState = cursor.getInt(cursor.getColumnIndex("state"));
				fltDsize = cursor.getFloat(cursor.getColumnIndex("dsize"));
				fltsize = cursor.getFloat(cursor.getColumnIndex("size"));

				Queue tmpQue = new Queue();
				tmpQue.setId(intID);

				tmpQue.setAppId(strAppID);
				tmpQue.setName(strName);
				tmpQue.setVersion(strVer);
				tmpQue.setUrl(strDurl);
				tmpQue.setIcoUrl(strIcourl);
				tmpQue.setFileLength((long) fltsize);
				tmpQue.setDownSize((int) fltDsize);
				tmpQue.setVcode(strVerCode);
				tmpQue.setSavePath( Environment.getExternalStorageDirectory()
						.getPath()
						+ "/5577_dl/"
						+ tmpQue.getName()
						+ tmpQue.getVersion() + ".apk");
				tmpQue.setState(intState);
				data.put(strAppID, tmpQue);

			}
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		} catch (Exception dd) {
			Log.d("db", dd.toString());
		}

		return data;

	}

	/**
	 * 获取记录的 _id，失败时返回 -1
	 */
	public int getID(Queue Que) {

		// Takes the first row with this app_id. When none matches, moveToFirst returns false,
		// reading the column throws, and the catch yields -1.
		strAppID = Que.getAppId();

		SQLiteDatabase db = openHelper.getReadableDatabase();
		int intID;
		try {
			Cursor cursor = db.rawQuery(
					"select _id from appDownLoad where app_id=?",
					new String[] { strAppID });

			cursor.moveToFirst();

			intID = cursor.getInt(cursor.getColumnIndex("_id"));

			if (cursor != null) {
				cursor.close();
			}

			db.close();
			return intID;
		} catch (Exception dd) {
			return -1;
		}

	}

	/**
	 * 获取各类型队列的数量
	 */
	public int getCountForState(int intState) {
		// Stays -1 only when the query throws; a state with no rows gives 0, because count always
		// returns one row.
		int intCount = -1;
		this.intState = intState;

		SQLiteDatabase db = openHelper.getReadableDatabase();

		try {
			// SQLite table names are case-insensitive, so appdownload reaches the same table as
			// appDownLoad.
			Cursor cursor = db.rawQuery(
					"select count(_id) from appdownload where state =?",
					new String[] { String.valueOf(intState) });

			cursor.moveToFirst();

			// The column is looked up by the text count(_id), the name SQLite gives an aggregate
			// column that has no alias.
			intCount = cursor.getInt(cursor.getColumnIndex("count(_id)"));

			cursor.close();
			db.close();
		} catch (Exception dd) {
			return intCount;
		}
		return intCount;

	}

	/**
	 * Inserts a new row. The autoincrement key assigns _id, so AddQue's id is not used and pname
	 * is left NULL; getID can look up the new id afterwards.
	 */
	public void Add(Queue AddQue) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		strName = AddQue.getName();
		strAppID = AddQue.getAppId();
		strVer = AddQue.getVersion();
		intState = AddQue.getState();
		fltDsize = AddQue.getDownSize();
		fltsize = AddQue.getFileLength();
		strDurl = AddQue.getUrl();
		strIcourl = AddQue.getIcoUrl();
		strVerCode = AddQue.getVcode();

		try {
			db.beginTransaction();
			db.execSQL(
					"insert into appDownLoad(name,app_id,version,vercode,state,dsize,size,durl,iurl) values(?,?,?,?,?,?,?,?,?)",
					new Object[] { strName, strAppID, strVer, strVerCode,
							intState, fltDsize, fltsize, strDurl, strIcourl });
			// Marking success before endTransaction is what commits the insert; without it
			// endTransaction rolls the insert back.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception dd) {
			System.out.print(dd);
		}

	}
	
	/**
	 * Matches by app_id rather than _id, so every row with that app_id receives the same values;
	 * the download and icon URLs keep their stored values.
	 */
	public void update(Queue upQue) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		strAppID = upQue.getAppId();
		intID = upQue.getId();
		strName = upQue.getName();
		strVer = upQue.getVersion();
		intState = upQue.getState();
		fltDsize = upQue.getDownSize();
		fltsize = upQue.getFileLength();
		strVerCode = upQue.getVcode();

		try {
			db.beginTransaction();
			db.execSQL(
					"update appDownLoad set name=?,version=?,vercode=?,state=?,dsize=?,size=? where app_id=?",
					new Object[] { strName, strVer, strVerCode, intState, fltDsize,fltsize, strAppID });
			db.setTransactionSuccessful(); 
			db.endTransaction();
			db.close();
		} catch (Exception dd) {
			System.out.print(dd);
		}

	}

	/**
	 * Writes only the downloaded size, for all rows with the Queue's app_id, leaving the other
	 * columns as they are.
	 */
	public void updateDsize(Queue upQue) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		strAppID = upQue.getAppId();
		fltDsize = upQue.getDownSize();

		try {
			db.beginTransaction();
			db.execSQL("update appDownLoad set dsize=? where app_id=? ",
					new Object[] { fltDsize, strAppID });
			db.setTransactionSuccessful(); 
			db.endTransaction();
			db.close();
		} catch (Exception dd) {
			System.out.print(dd);
		}

	}

	/**
	 * Changes the state of the row whose _id equals the Queue's id, so the Queue needs an id read
	 * from the table, for example through getID or a getData result.
	 */
	public void updateState(Queue upQue) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			intID = upQue.getId();
			intState = upQue.getState();

			db.execSQL("update appDownLoad set state=? where _id=? ",
					new Object[] { intState, intID });
			db.setTransactionSuccessful(); 
			db.endTransaction();
			db.close();
		} catch (Exception dd) {
			System.out.print(dd);
		}

	}

	/**
	 * Like updateState but keyed by app_id, so it works for a Queue whose id was never filled in
	 * and reaches every row of that app.
	 */
	public void updateStateWithAppid(Queue upQue) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			strAppID = upQue.getAppId();
			intState = upQue.getState();

			db.execSQL("update appDownLoad set state=? where app_id=? ",
					new Object[] { intState, strAppID });
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

		} catch (Exception dd) {
			System.out.print(dd);
		}

	}

	/**
	 * Moves every row in state StateA to StateB in one statement; for example, (1, 0) turns all
	 * state-1 rows into state 0. Equal arguments leave every row unchanged.
	 */
	public void updateStateAtoB(int StateA, int StateB) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			db.execSQL("update appDownLoad set state=? where state=? ",
					new Object[] { StateB, StateA });
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

		} catch (Exception dd) {
			System.out.print(dd);
		}

	}

	/**
	 * Returns true whenever the statement runs, even if no row had that _id; it returns false only
	 * when opening or executing throws.
	 */
	public boolean delete(int ID) {
		try {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.execSQL("delete from appDownLoad where _id=?",
					new Object[] { ID });
			db.close();

			return true;
		} catch (Exception dd) {
			return false;
		}

	}

	/**
	 * Deletes only rows whose app_id and version both match, leaving other versions of the same
	 * app in place.
	 */
	public boolean delete(Queue que) {
		try {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.execSQL("delete from appDownLoad where app_id=? and version =?",
					new Object[] { que.getAppId(), que.getVersion() });
			db.close();

			return true;
		} catch (Exception dd) {
			return false;
		}

	}

	/**
	 * Removes every row with this app_id, whatever its version.
	 */
	public boolean delete(String AppID) {
		try {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.execSQL("delete from appDownLoad where app_id=?",
					new Object[] { AppID });
			db.close();

			return true;
		} catch (Exception dd) {
			return false;
		}

	}

	public int getState(Queue Que) {
		// This local shadows the field. It stays -1 when no row matches or the query throws; with
		// several rows for the app_id, the first row's state is returned.
		int intState = -1;
		strAppID = Que.getAppId();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(
					"select state from appDownLoad where app_id=?",
					new String[] { strAppID });
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				intState = cursor.getInt(cursor.getColumnIndex("state"));
			}

			if (cursor != null) {
				cursor.close();
			}

			db.close();
		} catch (Exception dd) {
		}

		return intState;

	}

	/**
	 * Returns the first row with this app_id as a Queue, or null when none matches or an error
	 * occurs. It is the only reader here that also copies pname.
	 */
	public Queue getData(String appid) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Queue data = null;
		try {
			Cursor cursor = db.rawQuery(
					"select * from appDownLoad where app_id =?",
					new String[] { String.valueOf(appid) });

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				intID = cursor.getInt(cursor.getColumnIndex("_id"));
				strAppID = cursor.getString(cursor.getColumnIndex("app_id"));
				strPname = cursor.getString(cursor.getColumnIndex("pname"));
				strName = cursor.getString(cursor.getColumnIndex("name"));
				strDurl = cursor.getString(cursor.getColumnIndex("durl"));
				strIcourl = cursor.getString(cursor.getColumnIndex("iurl"));
				strVer = cursor.getString(cursor.getColumnIndex("version"));
				intState = cursor.getInt(cursor.getColumnIndex("state"));
				fltDsize = cursor.getFloat(cursor.getColumnIndex("dsize"));
				fltsize = cursor.getFloat(cursor.getColumnIndex("size"));
				strVerCode = cursor.getString(cursor.getColumnIndex("vercode"));
				Queue tmpQue = new Queue();
				tmpQue.setId(intID);

				tmpQue.setAppId(strAppID);
				tmpQue.setName(strName);
				tmpQue.setVersion(strVer);
				tmpQue.setUrl(strDurl);
				tmpQue.setIcoUrl(strIcourl);
				tmpQue.setFileLength((long) fltsize);
				tmpQue.setDownSize((int) fltDsize);
				tmpQue.setpname(strPname);
				tmpQue.setState(intState);
				tmpQue.setVcode(strVerCode);
				
				tmpQue.setSavePath( Environment.getExternalStorageDirectory()
						.getPath()
						+ "/5577_dl/"
						+ tmpQue.getName()
						+ tmpQue.getVersion() + ".apk");
				data = tmpQue;
			}

			if (cursor != null) {
				cursor.close();
			}
			db.close();

		} catch (Exception dd) {

		}

		return data;

	}

}
