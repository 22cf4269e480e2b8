/*
 * Opens and versions the SQLite file config.db that holds the config_currencies table, whose
 * column layout comes from ConfigurationDataHome so both stay in step.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ConfigurationDataHome$ConfigurationDbHelper extends SQLiteOpenHelper {
    public ConfigurationDataHome$ConfigurationDbHelper(Context context) {
        super(context, "config.db", null, LocalStorageConstants.DATABASE_VERSION);
    }

    /**
     * Hook run right after onCreate builds the table; it is empty here, so it changes nothing
     * unless a subclass overrides it.
     */
    public void alterTablesOnCreation(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DataHome.createTable(db, "config_currencies", ConfigurationDataHome.getCreateCurrenciesTableStatement());

        alterTablesOnCreation(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from version 4 or later keep the table and its rows; older ones rebuild it
        // empty.
        if (oldVersion < 4) {
            DataHome.dropTable(db, "config_currencies");
            DataHome.createTable(db, "config_currencies", ConfigurationDataHome.getCreateCurrenciesTableStatement());
        }
    }
}
