/*
 * Creates and versions the notifications.db file that NotificationDatabase opens: a new file gets
 * the table from CREATE_DATABASE, and an older version is dropped and rebuilt. Raising
 * DATABASE_VERSION therefore discards every queued notification on the next open.
 */
package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.core.util.Log;

class NotificationDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 2;

    public NotificationDatabaseHelper(Context context) {
        
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(NotificationDatabase.CREATE_DATABASE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.v("NotificationDatabase", "Upgrading notifications database from version "
                + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Dropping first is needed because onCreate's CREATE TABLE fails when the table already
        // exists.
        db.execSQL("DROP TABLE IF EXISTS notifications");
        onCreate(db);
    }
}
