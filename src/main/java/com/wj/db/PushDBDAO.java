/*
 * Records push message IDs with their times in the push_message table of pushservice.db, reached
 * through PushDBHelper. Callers can check whether a message ID is already stored, fetch the latest
 * message, list all messages in time order, or delete one by ID. getInstance shares one lazily
 * created instance. Each method holds that instance's lock while it works with the database.
 */
package com.wj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wj.market.entity.PushDBDTO;

import java.util.ArrayList;

public class PushDBDAO {

    /**
     * Built on the first getInstance call from that call's context. The null check holds no lock.
     */
    private static PushDBDAO instance = null;
    
    /**
     * Created in the constructor. closeDb closes the connection it holds.
     */
    private PushDBHelper dbHelper = null;

    /**
     * getInstance
     * 
     * @param context
     *            context
     * @return PushDBDAO
     */
    public static PushDBDAO getInstance(Context context) {
        if (instance == null) {
            instance = new PushDBDAO(context);
        }
        return instance;
    }

    /**
     * PushDBDAO
     * 
     * @param context
     *            context
     */
    public PushDBDAO(Context context) {
        dbHelper = new PushDBHelper(context);
    }

    /**
     * closeDb
     */
    public void closeDb() {
        dbHelper.close();
    }

    /**
     * addPushMessage
     * 
     * @param info
     *            info
     */
    public void addPushMessage(final PushDBDTO info) {
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String sql = "insert into push_message(message_id,message_time)"
                    + " values (?,?)";

            // Both values are bound in column order. There is no duplicate check, so the same
            // message ID can be stored more than once.
            Object[] bindArgs = {info.getMessageId(),info.getMessageTime()};
            db.execSQL(sql, bindArgs);
        }
    }

    /**
     * deleteIgnoreItem
     * 
     * @param messageId
     *            messageId
     */
    public void deleteIgnoreItem(final String messageId) {
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Deletes every row with this message ID. An unknown ID deletes nothing.
            db.delete("push_message", "message_id=?", new String[]{messageId });
        }
    }

    /**
     * hasMessage
     * 
     * @param messageId
     *            messageId
     * @return boolean
     */
    public boolean hasMessage(String messageId) {
        boolean hasIgnore = false;
        // A null or empty ID returns false without opening the database.
        if (messageId == null || messageId.equals("")) {
        	return hasIgnore;
        }
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select message_time from push_message where message_id=?";
            Cursor cursor = db.rawQuery(sql, new String[]{messageId });
            // Only existence matters. The first row sets the flag and ends the loop.
            while (cursor.moveToNext()) {
                hasIgnore = true;
                break;
            }
            cursor.close();
        }
        return hasIgnore;
    }

    /**
     * getLastMessage
     * @return PushDBDTO
     */
    public PushDBDTO getLastMessage() {
    	PushDBDTO dto = new PushDBDTO();
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Descending order with limit 1 yields the row with the largest message_time. An empty
            // table gives an empty DTO, never null.
            String sql = "select message_id,message_time"
                    + " from push_message order by message_time desc limit 1";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                dto.setMessageId(cursor.getString(0));
                dto.setMessageTime(cursor.getString(1));
            }
            cursor.close();
        }
        return dto;
    }

    /**
     * getAllIgnoreUpdateList
     * @return ArrayList
     */
    public ArrayList<PushDBDTO> getAllIgnoreUpdateList() {
        ArrayList<PushDBDTO> dtoList = 
            new ArrayList<PushDBDTO>();
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The oldest message_time comes first. An empty table gives an empty list.
            String sql = "select message_id,message_time"
                    + " from push_message order by message_time asc";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                PushDBDTO info = new PushDBDTO();
                info.setMessageId(cursor.getString(0));
                info.setMessageTime(cursor.getString(1));
                dtoList.add(info);
            }
            cursor.close();
        }
        return dtoList;
    }
}
