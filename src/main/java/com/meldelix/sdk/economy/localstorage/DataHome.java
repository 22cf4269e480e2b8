/*
 * Base for the local stores. Each subclass supplies an SQLiteOpenHelper in its constructor.
 * openDatabase then gets a writable connection into mDatabase, and the subclass methods use it
 * until closeDatabase releases it. The two static helpers check sqlite_master and create a table
 * only when it is absent, or drop it only when it is present, so repeated onCreate or onUpgrade
 * runs do not fail on tables that exist or are missing.
 */
package com.meldelix.sdk.economy.localstorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DataHome {
    /**
     * Set by each subclass constructor; openDatabase assumes it is non-null.
     */
    protected SQLiteOpenHelper mDatabaseHelper = null;
    /**
     * Null means closed; isOpen reports exactly this.
     */
    protected SQLiteDatabase mDatabase = null;

    /**
     * Creates a table in the given database if the
     * table does not already exist.
     */
    public static void createTable(SQLiteDatabase db, String tableName, String createTableStatement) {
        final String dbTables = "sqlite_master";
        final String[] tableColumn = {"name"};
        final StringBuilder tableNameClause;
        tableNameClause = new StringBuilder().append("type='table' AND name='").append(tableName).append("'");
        Cursor cursor = null;

        try {
            cursor = db.query(dbTables, tableColumn, tableNameClause.toString(), null, null, null, null);

            // No sqlite_master row of type table with this name means the table does not exist
            // yet.
            if (cursor.getCount() == 0) {
                db.execSQL(createTableStatement);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Drops a table in the given database if the
     * table exists. Called when a database upgrade creates
     * a schema change.
     */
    public static void dropTable(SQLiteDatabase db, String tableName) {
        final String dbTables = "sqlite_master";
        final String tableCol[] = {"name"};
        final StringBuilder tableNameClause;
        tableNameClause = new StringBuilder().append("type='table' AND name='").append(tableName).append("'");
        Cursor cursor = null;

        try {
            cursor = db.query(dbTables, tableCol, tableNameClause.toString(), null, null, null, null);

            if (cursor.getCount() > 0) {
                db.execSQL("DROP TABLE " + tableName);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            // Cleared so isOpen turns false and a later openDatabase can reopen through the same
            // helper.
            mDatabase = null;
        }

        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
    }

    public boolean isOpen() {
        return (mDatabase != null);
    }

    public void openDatabase() {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }
}
