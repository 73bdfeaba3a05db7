/*
 * Opens pushservice.db at schema version 1. The first time the database is created, it adds the
 * push_message table and an index on message_id and message_time.
 */
package com.wj.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pushservice.db";

    /**
     * PushDBHelper
     * 
     * @param context
     *            context
     */
    public PushDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // message_id leads the index, which matches the message_id=? lookups in PushDBDAO.
        db.execSQL("create table if not exists push_message "
        		+ "(_id integer PRIMARY KEY AUTOINCREMENT, message_id char,message_time bitint)");
        db.execSQL("create index if not exists imessage "
                + "on push_message(message_id,message_time)");
    }

    /**
     * There are no upgrade steps, and the schema stays at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
