/*
 * Maps app soft IDs to download IDs, together with name, icon, version and package name, in the
 * download_done table of downloaddone.db. insertDownloadId works as an upsert: it looks the soft
 * ID up first, then either updates the stored download ID or inserts a new row. Lookups go by soft
 * ID, download ID or package name. When nothing is found, they return -1, the string "-1" or an
 * empty MarketDownloadIDBean instead of null. Query failures are logged and swallowed. No method
 * here synchronizes, so callers that share the instance across threads get no ordering from it.
 */
package com.wj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MarketDownloadIDDAO {

    /**
     * Created lazily by getInstance from the context of the first call.
     */
    private static MarketDownloadIDDAO instance = null;
    
    /**
     * Built in the constructor and used by every query. closeDb closes its connection.
     */
    private MarketDownloadIDDBHelper dbHelper = null;

    /**
     * getInstance
     * 
     * @param context
     *            context
     * @return MarketDownloadIDDAO
     */
    public static MarketDownloadIDDAO getInstance(Context context) {
        if (instance == null) {
            instance = new MarketDownloadIDDAO(context);
        }
        return instance;
    }

    /**
     * MarketDownloadIDDAO
     * 
     * @param context
     *            context
     */
    public MarketDownloadIDDAO(Context context) {
        dbHelper = new MarketDownloadIDDBHelper(context);
    }

    /**
     * closeDb
     */
    public void closeDb() {
        dbHelper.close();
    }

    /**
     * insertDownloadId
     * 
     * @param softId
     * @param downloadId 
     * @param softName
     * @param icon_url
     * @param versionName
     * @param versionCode
     * @param packageName
     */
    public void insertDownloadId(final String softId, 
            long downloadId,
            final String softName,
            final String icon_url, 
            final String versionName, 
            final String versionCode, 
            final String packageName) {
        // getDownloadIdBySoftId returns -1 when no row exists, so a value above 0 means the soft
        // ID is already stored. A stored download ID of 0 also fails this test, so a second row is
        // inserted.
        if (getDownloadIdBySoftId(softId) > 0) {
            // Only download_id changes on this path. The name, icon, version and package values
            // passed in are not written.
            modifyDownloadIdBySoftId(softId, downloadId);
        } else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String sql = "insert into download_done(softid,download_id,softname,icon_url,"
            		+ "version_name,version_code,package_name)"
                    + " values (?,?,?,?,?,?,?)";

            // The values are in the same order as the column list. The long downloadId goes into a
            // column declared char.
            Object[] bindArgs = {softId, downloadId, 
            		softName, icon_url, versionName, versionCode, packageName };
            db.execSQL(sql, bindArgs);
        }
    }

    /**
     * deleteDownloadId
     * 
     * @param softId
     * @param downloadId 
     */
    public void deleteDownloadId(final String softId, long downloadId) {
    	// A null or empty softId falls back to deleting by download ID, which is turned into a
    	// string. For example, softId "" and downloadId 42 deletes the rows whose download_id is
    	// "42".
    	if (softId != null && !softId.equals("")) {
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        db.delete("download_done", "softid=?", new String[]{softId });
    	} else {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete("download_done", "download_id=?", new String[]{downloadId + "" });
    	}
    }

    /**
     * modifyDownloadIdBySoftId
     * 
     * @param softId
     * @param downloadId
     */
    public void modifyDownloadIdBySoftId(final String softId, long downloadId) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "update download_done set download_id=? where softid=?";
            // The values are bound in placeholder order: first the new download_id, then the
            // softid to match.
            Object[] bindArgs = {downloadId, softId };
            db.execSQL(sql, bindArgs);
    }

    /**
     * getDownloadIdBySoftId
     * 
     * @param softId
     * 
     * @return long
     */
    public long getDownloadIdBySoftId(final String softId) {
        Long tmpRes = null;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select download_id from download_done where softid=?";
            Cursor cursor = null;
            try {
	            cursor = db.rawQuery(sql, new String[]{softId });
	            // If several rows share the soft ID, the loop keeps the last row's download ID.
	            while (cursor.moveToNext()) {
	                tmpRes = cursor.getLong(0);
	            }
            } catch (Exception e) {
                Log.e(MarketDownloadIDDAO.class.getName(), "getDownloadIdBySoftId Error:" + e);
            } finally {
            	if (cursor != null) {
            		cursor.close();
            	}
            }
        // Returns -1 both when no row matched and when the query threw.
        return tmpRes != null ? tmpRes.longValue() : -1;
    }

    /**
     * getSoftIdByDownloadId
     * 
     * @param downloadid
     * 
     * @return String
     */
    public String getSoftIdByDownloadId(long downloadid) {
        String tmpRes = null;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select softid from download_done where download_id=?";
            Cursor cursor = null;
            try {
	            // The download ID is bound as its decimal string, for example 42 becomes "42".
	            cursor = db.rawQuery(sql, new String[]{downloadid + "" });
	            while (cursor.moveToNext()) {
	                tmpRes = cursor.getString(0);
	            }
            } catch (Exception e) {
                Log.e(MarketDownloadIDDAO.class.getName(), "getDownloadIdBySoftId Error:" + e);
            } finally {
            	if (cursor != null) {
            		cursor.close();
            	}
            }
        // Callers must compare the result with the string "-1", not with null, to detect a missing
        // row or a failed query.
        if (tmpRes == null) {
        	tmpRes = "-1";
        }
        return tmpRes;
    }
    
    /**
     * getDownloadIDBeanByDownloadId
     * 
     * @param downloadid
     * 
     * @return MarketDownloadIDBean
     */
    public MarketDownloadIDBean getDownloadIDBeanByDownloadId(long downloadid) {
    	// The bean is created before the query, so callers always get a non-null bean. When
    	// nothing matches, its fields keep their defaults.
    	MarketDownloadIDBean bean = new MarketDownloadIDBean();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select softid,softname,icon_url,version_name,"
        		+ "version_code,package_name"
        		+ " from download_done where download_id=?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{downloadid + "" });
            // With several matches, each row overwrites the fields, so the last row wins.
            while (cursor.moveToNext()) {
            	bean.setSoftId(cursor.getString(0));
            	bean.setSoftName(cursor.getString(1));
            	bean.setIcon_url(cursor.getString(2));
            	bean.setVersionName(cursor.getString(3));
            	bean.setVersionCode(cursor.getString(4));
            	bean.setPackageName(cursor.getString(5));
            	// The download ID is copied from the argument, not read from the cursor.
            	bean.setDownloadId(downloadid);
            }
        } catch (Exception e) {
            Log.e(MarketDownloadIDDAO.class.getName(), "getDownloadIDBeanByDownloadId Error:" + e);
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        return bean;
    }
    
    /**
     * getDownloadIDBeanByDownloadPackageName
     * 
     * @param pName
     * 
     * @return MarketDownloadIDBean
     */
    public MarketDownloadIDBean getDownloadIDBeanByDownloadPackageName(
            String pName) {
        MarketDownloadIDBean bean = new MarketDownloadIDBean();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select softid,softname,icon_url,version_name,"
                + "version_code,download_id"
                + " from download_done where package_name=?";
        Cursor cursor = null;
        try {
            // Concatenating with "" turns a null pName into the string "null", so a null argument
            // searches for that literal package name.
            cursor = db.rawQuery(sql, new String[]{pName + "" });
            while (cursor.moveToNext()) {
            	bean.setSoftId(cursor.getString(0));
            	bean.setSoftName(cursor.getString(1));
            	bean.setIcon_url(cursor.getString(2));
            	bean.setVersionName(cursor.getString(3));
            	bean.setVersionCode(cursor.getString(4));
            	// Column 5 is download_id in this select list, and it is read as a long.
            	bean.setDownloadId(cursor.getLong(5));
            	bean.setPackageName(pName);
            }
        } catch (Exception e) {
            Log.e(MarketDownloadIDDAO.class.getName(), "getDownloadIDBeanByDownloadId Error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bean;
    }
}
