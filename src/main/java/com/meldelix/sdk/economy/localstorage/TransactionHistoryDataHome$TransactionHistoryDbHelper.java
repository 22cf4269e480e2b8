/*
 * Creates and migrates the SQLite database history.db, which holds transaction records, purchases,
 * adjustment records and a purchase queue. A fresh install builds the four base tables and then
 * runs the same column and table additions that an upgrade runs, in the same order, so both paths
 * end with one schema. An upgrade runs every step whose threshold is above the old version, in
 * rising order. TransactionHistoryDataHome supplies the CREATE and ALTER statements.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class TransactionHistoryDataHome$TransactionHistoryDbHelper extends SQLiteOpenHelper {
    public TransactionHistoryDataHome$TransactionHistoryDbHelper(Context context) {
        // The version passed here decides whether onCreate or onUpgrade runs when the database is
        // opened.
        super(context, "history.db", null, LocalStorageConstants.DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        DataHome.createTable(db, "transaction_records", TransactionHistoryDataHome.getCreateTransactionRecordsTableStatement());
        DataHome.createTable(db, "purchases", TransactionHistoryDataHome.getCreatePurchasesTableStatement());
        DataHome.createTable(db, "adjustment_records", TransactionHistoryDataHome.getCreateAdjustmentRecordsTableStatement());
        DataHome.createTable(db, "purchase_queue", TransactionHistoryDataHome.getCreatePurchaseQueueTableStatement());
        // The alterations must come after the CREATE statements, because they add columns to
        // tables that have to exist first, purchase_queue among them.
        alterTablesOnCreation(db);
    }

    /**
     * Repeats the upgrade steps from the version-6 block onward, in the same order. Each upgrade
     * step must also be listed here, or fresh installs and upgraded installs end up with different
     * schemas.
     */
    public void alterTablesOnCreation(SQLiteDatabase db) {
        db.execSQL(TransactionHistoryDataHome.getAlterPurchasesTableStatement16());
        TransactionHistoryDataHome.execAlterPurchasesTableStatement17(db);
        TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement17(db);
        TransactionHistoryDataHome.execAlterPurchasesTableStatement23(db);
        TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement24(db);
        TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement30(db);
        TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement31(db);
        TransactionHistoryDataHome.execAlterDistinctVirtualTransactionsTableStatement32(db);
        TransactionHistoryDataHome.execAlterPurchaseQueueTableStatement34(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These are separate ifs, not else-ifs, so an old version runs every later step too. For
        // example, oldVersion 15 skips the below-15 block and runs the 16, 19, 20, 21 and 23
        // blocks. Below version 4, the three original tables are dropped and rebuilt, and their
        // rows are lost.
        if (oldVersion < 4) {
            DataHome.dropTable(db, "transaction_records");
            DataHome.dropTable(db, "purchases");
            DataHome.dropTable(db, "adjustment_records");
            DataHome.createTable(db, "transaction_records", TransactionHistoryDataHome.getCreateTransactionRecordsTableStatement());
            DataHome.createTable(db, "purchases", TransactionHistoryDataHome.getCreatePurchasesTableStatement());
            DataHome.createTable(db, "adjustment_records", TransactionHistoryDataHome.getCreateAdjustmentRecordsTableStatement());
        }
        if (oldVersion < 6) {
            // purchase_queue is created here, before the 20 and 23 blocks add columns to it.
            DataHome.createTable(db, "purchase_queue", TransactionHistoryDataHome.getCreatePurchaseQueueTableStatement());
            db.execSQL(TransactionHistoryDataHome.getAlterPurchasesTableStatement16());
        }
        if (oldVersion < 8) {
            TransactionHistoryDataHome.execAlterPurchasesTableStatement17(db);
            TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement17(db);
        }
        if (oldVersion < 12) {
            // Changes no schema and only sets a static flag, which needsReceiptUpdate exposes to
            // other code.
            TransactionHistoryDataHome.setNeedsReceiptUpdate(true);
        }
        if (oldVersion < 15) {
            TransactionHistoryDataHome.execAlterPurchasesTableStatement23(db);
        }
        if (oldVersion < 16) {
            TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement24(db);
        }
        if (oldVersion < 19) {
            TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement30(db);
        }
        if (oldVersion < 20) {
            TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement31(db);
        }
        if (oldVersion < 21) {
            TransactionHistoryDataHome.execAlterDistinctVirtualTransactionsTableStatement32(db);
        }
        if (oldVersion < 23) {
            TransactionHistoryDataHome.execAlterPurchaseQueueTableStatement34(db);
        }
    }
}
