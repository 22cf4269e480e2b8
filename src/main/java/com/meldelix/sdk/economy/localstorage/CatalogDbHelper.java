/*
 * Opens the catalog.db database at DB_VERSION and keeps its schema current. On a fresh install it
 * creates the four catalog tables, then applies every column addition. On upgrade it applies only
 * the additions missing from the stored version. Table statements and ALTER steps come from
 * CatalogDataHome, and table creation and dropping go through DataHome.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class CatalogDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so a new column
     * needs both a guarded block in onUpgrade and a call in alterTablesOnCreation.
     */
    static final int DB_VERSION = 24;

    public CatalogDbHelper(Context context) {
        super(context, "catalog.db", null, DB_VERSION);
    }

    /**
     * Runs every ALTER step a fresh database would otherwise have received through upgrades, so
     * new and upgraded installs end with the same columns.
     */
    public void alterTablesOnCreation(SQLiteDatabase database) {
        CatalogDataHome.execAlterItemsTableStatement14(database);
        CatalogDataHome.execAlterItemsTableStatement16(database);
        CatalogDataHome.execAlterItemsTableStatement18(database);
        CatalogDataHome.execAlterItemsTableStatement19(database);
        CatalogDataHome.execAlterItemsTableStatement22(database);
        CatalogDataHome.execAlterExperimentsTableStatement26(database);
        CatalogDataHome.execAlterItemsTableStatement29(database);
        CatalogDataHome.execAlterItemsTableStatement33(database);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DataHome.createTable(db, "catalog_categories", CatalogDataHome.getCreateCategoriesTableStatement());
        DataHome.createTable(db, "catalog_campaigns", CatalogDataHome.getCreateCampaignsTableStatement());
        DataHome.createTable(db, "catalog_items", CatalogDataHome.getCreateItemsTableStatement());
        DataHome.createTable(db, "catalog_experiments", CatalogDataHome.getCreateExperimentsTableStatement());

        // Must follow all four creates, since step 26 alters catalog_experiments.
        alterTablesOnCreation(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each check is a separate if, not else-if, so every later block whose bound exceeds
        // oldVersion also runs, in order. For example, oldVersion 12 runs the blocks for 13, 17,
        // 18 and 22. This first block drops the three tables, so their rows are lost.
        if (oldVersion < 4) {
            // drop older tables
            DataHome.dropTable(db, "catalog_categories");
            DataHome.dropTable(db, "catalog_campaigns");
            DataHome.dropTable(db, "catalog_items");

            // create tables
            DataHome.createTable(db,
                    "catalog_categories",
                    CatalogDataHome.getCreateCategoriesTableStatement());
            DataHome.createTable(db,
                    "catalog_campaigns",
                    CatalogDataHome.getCreateCampaignsTableStatement());
            DataHome.createTable(db,
                    "catalog_items",
                    CatalogDataHome.getCreateItemsTableStatement());
        }

        if (oldVersion < 5) {
            // add new column
            CatalogDataHome.execAlterItemsTableStatement14(db);
        }

        if (oldVersion < 6) {
            // add new columns
            CatalogDataHome.execAlterItemsTableStatement16(db);
        }

        if (oldVersion < 9) {
            // add new columns
            CatalogDataHome.execAlterItemsTableStatement18(db);
        }

        if (oldVersion < 12) {
            // add new columns
            CatalogDataHome.execAlterItemsTableStatement19(db);
        }

        // Creates catalog_experiments before the block for 17 adds its columns.
        if (oldVersion < 13) {
            // create tables
            DataHome.createTable(db, "catalog_experiments",
                    CatalogDataHome.getCreateExperimentsTableStatement());

            // add new columns to existing table
            CatalogDataHome.execAlterItemsTableStatement22(db);
        }

        if (oldVersion < 17) {
            CatalogDataHome.execAlterExperimentsTableStatement26(db);
        }

        if (oldVersion < 18) {
            CatalogDataHome.execAlterItemsTableStatement29(db);
        }

        // Step 33 catches SQLiteException, so an existing column does not fail the upgrade.
        if (oldVersion < 22) {
            CatalogDataHome.execAlterItemsTableStatement33(db);
        }
    }

}
