/*
 * Builds the local SQLite schema for the ads store and rebuilds it when the schema version
 * changes. onCreate and onUpgrade both call createDatabaseTables, which describes three tables as
 * arrays of field definitions and passes each array to createTable. createTable turns each array
 * into a CREATE TABLE IF NOT EXISTS statement. onUpgrade first drops every table named in
 * ZMobileAdsDatabase$DbTables.ALL_TABLE_NAMES, so any version change discards the rows stored in
 * those tables.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

/** A helper class for ZMobileAdsDatabase that handles creating the database when required. */
class ZMobileAdsDatabase$DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Database helper class.
     *
     * @param context Connection context.
     */
    public ZMobileAdsDatabase$DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares 114 with the version stored in the file: a new file gets
        // onCreate, and an older one gets onUpgrade, which wipes the listed tables.
        super(context, "mobileads.sqlite", null, 114);
    }

    private void createDatabaseTables(SQLiteDatabase db) {
        if (AdLog.isEnabled()) {
            AdLog.v(ZMobileAdsDatabase.LOG_TAG, "Creating database mobileads.sqlite");
        }

        // Declares no primary key, and notificationCount is the only column that may be NULL.
        createTable(db, "incentivized_credit", new ZMobileAdsDatabase$DatabaseHelper$FieldDef[] {
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("adSlotName", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL"),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("w2eRewardClaim", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL"),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("w2eRewardClaimSignature", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL"),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("w2eProviderPayload", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL"),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("w2eProviderPayloadSignature", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL"),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("notificationCount", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.INTEGER),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("impressionId", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL")
        });

        // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so inserts that omit _id get
        // one assigned. The pending and attempts columns start at 0 when not supplied.
        createTable( db, "events", new ZMobileAdsDatabase$DatabaseHelper$FieldDef[]{
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("_id", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.INTEGER, "NOT NULL",
                    "PRIMARY KEY"),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("customFields", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL"),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("pending", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.BOOLEAN, "NOT NULL",
                    "DEFAULT 0"),
            new ZMobileAdsDatabase$DatabaseHelper$FieldDef("attempts", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.INTEGER, "NOT NULL",
                    "DEFAULT 0")
        });

        // Because name is the primary key, a second row with the same name is rejected on a plain
        // insert. expiry_date has no NOT NULL, so it may be left empty.
        createTable( db, "client_storage_service", new ZMobileAdsDatabase$DatabaseHelper$FieldDef[]{
                new ZMobileAdsDatabase$DatabaseHelper$FieldDef("name", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL",
                        "PRIMARY KEY"),
                new ZMobileAdsDatabase$DatabaseHelper$FieldDef("value", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.TEXT, "NOT NULL"),
                new ZMobileAdsDatabase$DatabaseHelper$FieldDef("expiry_date", ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.NUMERIC)
        });

        if (AdLog.isEnabled()) {
            AdLog.v(ZMobileAdsDatabase.LOG_TAG, "Created database mobileads.sqlite");
        }
    }

    /**
     * Each definition becomes name, type and its params. For example, ("pending", BOOLEAN, "NOT
     * NULL", "DEFAULT 0") yields "pending TINYINT(1) NOT NULL DEFAULT 0". Table and field names go
     * into the SQL as given.
     */
    private static void createTable(SQLiteDatabase db, String tableName, ZMobileAdsDatabase$DatabaseHelper$FieldDef[] fieldDefs) {
        StringBuilder sb = new StringBuilder();
        for (ZMobileAdsDatabase$DatabaseHelper$FieldDef fieldDef : fieldDefs) {
            // Puts a comma before every column definition except the first.
            if (sb.length() != 0) {
                sb.append(",");
            }

            // type
            String field = fieldDef.fieldName;
            String type;
            // BOOLEAN is written as TINYINT(1), and every other FieldType is written as its
            // constant name, such as TEXT or NUMERIC.
            if (ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType.BOOLEAN == fieldDef.fieldType) {
                type = "TINYINT(1)";
            } else {
                type = fieldDef.fieldType.name();
            }

            // postfix put variables like NOT NULL on each field
            StringBuilder fieldPostfix = new StringBuilder();
            // Each param gets a leading space. A field with no params, such as notificationCount,
            // ends up as just "notificationCount INTEGER".
            for (String fnDef : fieldDef.fieldParams) {
                fieldPostfix.append(" " + fnDef);
            }
            sb.append(field + " " + type + fieldPostfix.toString());
        }
        // Because of IF NOT EXISTS, an existing table is left as it is, including its old columns.
        String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + sb.toString() + ");";
        db.execSQL(createTableSql);
        if (AdLog.isEnabled()) {
            AdLog.v(ZMobileAdsDatabase.LOG_TAG, "Created table " + tableName);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabaseTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (AdLog.isEnabled()) {
            AdLog.i(ZMobileAdsDatabase.LOG_TAG, "Upgrading ZMobileAds database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
        }

        for (String table : ZMobileAdsDatabase$DbTables.ALL_TABLE_NAMES) {
            // The table name is passed through DatabaseUtils.sqlEscapeString, which puts it in the
            // statement as a single-quoted literal.
            db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s; ", DatabaseUtils.sqlEscapeString(table)));
        }

        // Any table not listed in ALL_TABLE_NAMES survives the drop loop, and IF NOT EXISTS then
        // leaves it unchanged.
        createDatabaseTables(db);
    }
}
