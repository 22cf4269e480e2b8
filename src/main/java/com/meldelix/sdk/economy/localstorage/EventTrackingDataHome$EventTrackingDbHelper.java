/*
 * Opens and versions event.db, which holds the event_queue table of pending tracking events. First
 * creation and any upgrade from a version below 23 both create the table only when it is missing,
 * so rows already queued survive an upgrade.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class EventTrackingDataHome$EventTrackingDbHelper extends SQLiteOpenHelper {

    public EventTrackingDataHome$EventTrackingDbHelper(Context context) {
        super(context, "event.db", null, LocalStorageConstants.DATABASE_VERSION);
    }

    public void alterTablesOnCreation(SQLiteDatabase db) {
    }

    /**
     * Creates the table in the event db.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        DataHome.createTable(db, "event_queue", getCreateEventQueueTableStatement());

        alterTablesOnCreation(db);
    }


    /**
     * pk is assigned by SQLite; the data-home class finds rows by event_identifier, alone or
     * together with type and classification, never by pk.
     */
    private static String getCreateEventQueueTableStatement() {
        StringBuilder createTable = new StringBuilder();
        createTable.append("CREATE TABLE ").append("event_queue").append("(");
        createTable.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        createTable.append("event_identifier").append(" TEXT, ");
        createTable.append("event_type").append(" TEXT, ");
        createTable.append("event_classification").append(" TEXT, ");
        createTable.append("x_data").append(" TEXT");
        createTable.append(")");
        return createTable.toString();
    }

    /**
     * Upgrades older database tables to new structures.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Unlike the config and goods helpers, this upgrade never drops the table, so queued
        // events are kept.
        if (oldVersion < 23) {
            DataHome.createTable(db, "event_queue", getCreateEventQueueTableStatement());
        }
    }
}
