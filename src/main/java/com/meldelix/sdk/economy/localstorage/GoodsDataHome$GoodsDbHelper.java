/*
 * Opens and versions goods.db, which holds the goods table whose schema comes from GoodsDataHome.
 * The table is created on first use, and an upgrade from a version below 4 drops and recreates it,
 * discarding stored goods.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class GoodsDataHome$GoodsDbHelper extends SQLiteOpenHelper {
    public GoodsDataHome$GoodsDbHelper(Context context) {
        super(context, "goods.db", null, LocalStorageConstants.DATABASE_VERSION);
    }

    /**
     * Empty hook run after onCreate builds the table.
     */
    public void alterTablesOnCreation(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DataHome.createTable(db, "goods", GoodsDataHome.getCreateGoodsTableStatement());
        alterTablesOnCreation(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            DataHome.dropTable(db, "goods");
            DataHome.createTable(db, "goods", GoodsDataHome.getCreateGoodsTableStatement());
        }
    }
}
