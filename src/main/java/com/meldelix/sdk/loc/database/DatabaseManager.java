/*
 * Keeps an SQLite handle and its file path so that getDatabase can reopen the file read-write once
 * the handle is closed.
 */
package com.meldelix.sdk.loc.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseManager
{
    private SQLiteDatabase _db;
    private String _dbPath;

    public DatabaseManager(SQLiteDatabase db)
    {
        _db = db;

        if (_db != null)
        {
            // With a null database the path stays null, so getDatabase can only ever return null.
            _dbPath = _db.getPath();
        }
    }

    public SQLiteDatabase getDatabase()
    {
        // Reopen from the remembered path if the database was closed
        if (_db == null || _db.isOpen() == false)
        {
            if (_dbPath != null)
                _db = SQLiteDatabase.openDatabase(_dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return _db;
    }
}
