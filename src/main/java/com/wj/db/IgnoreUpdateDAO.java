/*
 * Stores and queries the ignored app updates in the ignore_update table of the SQLite database
 * that MarketDBHelper opens. getInstance creates one shared instance lazily. Each method then
 * takes that instance's own lock around its database work, so calls made through the same instance
 * run one at a time. Rows are added from IgnoreUpdateDTO fields, checked by package name or
 * soft_id, removed by soft_id, and read back all at once as new DTOs. closeDb closes the helper's
 * connection, and a later call reopens it through getReadableDatabase or getWritableDatabase.
 */
package com.wj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wj.market.entity.IgnoreUpdateDTO;

import java.util.ArrayList;

public class IgnoreUpdateDAO {

    /**
     * Shared instance that getInstance returns. The context of the first call builds it, and
     * contexts passed on later calls are ignored.
     */
    private static IgnoreUpdateDAO instance = null;
    
    /**
     * Set once in the constructor. Every method gets its database from this helper, so all
     * instances built from any context point at the same database file.
     */
    private MarketDBHelper dbHelper = null;

    /**
     * getInstance
     * 
     * @param context
     *            context
     * @return IgnoreUpdateDAO
     */
    public static IgnoreUpdateDAO getInstance(Context context) {
        // The instance is built only on the first call. The check itself holds no lock.
        if (instance == null) {
            instance = new IgnoreUpdateDAO(context);
        }
        return instance;
    }

    /**
     * IgnoreUpdateDAO
     * 
     * @param context
     *            context
     */
    public IgnoreUpdateDAO(Context context) {
        dbHelper = new MarketDBHelper(context);
    }

    /**
     * closeDb
     */
    public void closeDb() {
        dbHelper.close();
    }

    /**
     * addCompleteTask
     * 
     * @param info
     *            info
     */
    public void addCompleteTask(final IgnoreUpdateDTO info) {
        synchronized (this) {
            // There is no duplicate check, so adding the same soft_id twice stores two rows.
            // deleteIgnoreItem removes both, because it matches on soft_id.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String sql = "insert into ignore_update(icon_url,file_name,file_size,file_version,"
                    + "file_version_code,package_name,url,soft_id)"
                    + " values (?,?,?,?,?,?,?,?)";

            // The values are in the same order as the column list above. file_size is bound from
            // getFileSize and read back as a string by getAllIgnoreUpdateList.
            Object[] bindArgs = {info.getIconUrl(), info.getFileName(),
                    info.getFileSize(), info.getFileVersion(),
                    info.getFileVersionCode(), info.getPackageName(),
                    info.getUrl(), info.getSoftId() };
            db.execSQL(sql, bindArgs);
        }
    }

    /**
     * deleteIgnoreItem
     * 
     * @param softId
     *            softId
     */
    public void deleteIgnoreItem(final String softId) {
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Removes every row whose soft_id matches. A soft_id with no rows deletes nothing and
            // raises no error.
            db.delete("ignore_update", "soft_id=?", new String[]{softId });
        }
    }

    /**
     * hasIgnoreByPName
     * 
     * @param package_name
     *            package_name
     * @return boolean
     */
    public boolean hasIgnoreByPName(String package_name) {
        boolean hasIgnore = false;
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select file_name from ignore_update where package_name=?";
            // Only the existence of a row matters. The selected column is never read, so no match
            // simply leaves hasIgnore false.
            Cursor cursor = db.rawQuery(sql, new String[]{package_name });
            // The loop body runs at most once, since the first row sets the flag and breaks out.
            while (cursor.moveToNext()) {
                hasIgnore = true;
                break;
            }
            cursor.close();
        }
        return hasIgnore;
    }

    /**
     * hasIgnore
     * 
     * @param softId
     *            softId
     * @return boolean
     */
    public boolean hasIgnore(String softId) {
        boolean hasIgnore = false;
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select file_name from ignore_update where soft_id=?";
            // Same existence check as hasIgnoreByPName, but keyed on soft_id.
            Cursor cursor = db.rawQuery(sql, new String[]{softId });
            while (cursor.moveToNext()) {
                hasIgnore = true;
                break;
            }
            cursor.close();
        }
        return hasIgnore;
    }

    /**
     * getAllIgnoreUpdateList
     * @return ArrayList
     */
    public ArrayList<IgnoreUpdateDTO> getAllIgnoreUpdateList() {
        ArrayList<IgnoreUpdateDTO> dtoList = 
            new ArrayList<IgnoreUpdateDTO>();
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select icon_url,file_name,file_size,file_version,"
                    + "file_version_code,package_name,url,soft_id"
                    + " from ignore_update";
            // There is no order by clause, so the list comes back in whatever order SQLite returns
            // the rows.
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                IgnoreUpdateDTO info = new IgnoreUpdateDTO();
                info.setIconUrl(cursor.getString(0));
                info.setFileName(cursor.getString(1));
                info.setFileSize(cursor.getString(2));
                info.setFileVersion(cursor.getString(3));
                // Column indexes 0 to 7 follow the select list. file_version_code is read with
                // getInt and every other column as a string.
                info.setFileVersionCode(cursor.getInt(4));
                info.setPackageName(cursor.getString(5));
                info.setUrl(cursor.getString(6));
                info.setSoftId(cursor.getString(7));
                dtoList.add(info);
            }
            // An empty table gives an empty list, never null.
            cursor.close();
        }
        return dtoList;
    }
}
