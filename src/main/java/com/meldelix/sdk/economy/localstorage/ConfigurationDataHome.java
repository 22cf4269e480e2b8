/*
 * Stores the configured currency list in config_currencies, keyed by each currency's position in
 * the list (its ordinal). Reads come back sorted by ordinal. A write either rebuilds the whole
 * table or rewrites only the positions that changed, all inside one transaction. openDatabase must
 * be called before any method here, because each one works through mDatabase, which DataHome
 * leaves null until then.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

class ConfigurationDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = ConfigurationDataHome.class.getSimpleName();

    public ConfigurationDataHome(Context context) {
        // The helper only describes config.db; no connection exists until openDatabase asks it for
        // a writable database.
        mDatabaseHelper = new ConfigurationDataHome$ConfigurationDbHelper(context);
    }

    /**
     * Package-visible so the helper's onCreate and onUpgrade build the same schema; pk is filled
     * by SQLite, while ordinal holds the list index this class writes.
     */
    static String getCreateCurrenciesTableStatement() {
        StringBuilder createTable = new StringBuilder();
        createTable.append("CREATE TABLE ").append("config_currencies").append("(");
        createTable.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        createTable.append("ordinal").append(" INTEGER, ");
        createTable.append("identifier").append(" TEXT, ");
        createTable.append("singular_name").append(" TEXT, ");
        createTable.append("plural_name").append(" TEXT");
        createTable.append(")");
        return createTable.toString();
    }

    private void insertCurrency(Currency currency, int ordinal) {
        ContentValues values = ModelConversionHelper.getContentValues(currency, ordinal);
        mDatabase.insert("config_currencies", null, values);
    }

    private void updateCurrency(Currency currency, int ordinal) {
        ContentValues values = ModelConversionHelper.getContentValues(currency, ordinal);
        // Matches the row by ordinal rather than pk, so the currency at position i overwrites
        // whatever was stored at position i; if no row has that ordinal, nothing changes.
        mDatabase.update("config_currencies", values, "ordinal = ?", new String[]{ordinal + ""});
    }

    public List<Currency> getCurrencies() {
        // The 10 is only the starting capacity; the list grows to hold every row.
        List<Currency> currencies = new ArrayList<Currency>(10);
        Cursor cursor = mDatabase.query("config_currencies", null, null, null, null, null, "ordinal ASC");
        try {
            while (cursor.moveToNext()) {
                currencies.add(ModelConversionHelper.getCurrency(cursor));
            }
        } finally {
            cursor.close();
        }
        return currencies;
    }

    public boolean setCurrencies(List<Currency> currencies) {
        boolean ret = true; //assume success
        mDatabase.beginTransaction();
        try {
            // Runs inside the open transaction, so an exception while reading is caught below and
            // also makes the method return false.
            List<Currency> storedCurrencies = getCurrencies();
            if (storedCurrencies.size() != currencies.size()) {
                // a different count replaces all stored currencies
                mDatabase.delete("config_currencies", null, null);
                // New rows take their list index as ordinal, e.g. two currencies become ordinals 0
                // and 1; an empty list leaves the table empty.
                for (int i = 0; i < currencies.size(); i++) {
                    insertCurrency(currencies.get(i), i);
                }
            } else {
                // Same count: compares position by position, e.g. stored [A, B, C] against new [A,
                // X, C] rewrites only the row with ordinal 1.
                for (int i = 0; i < currencies.size(); i++) {
                    Currency storedCurr = storedCurrencies.get(i);
                    Currency newCurr = currencies.get(i);
                    if (!storedCurr.isExactMatch(newCurr)) {
                        updateCurrency(newCurr, i);
                    }
                }
            }
            // Reached only if nothing threw; otherwise endTransaction rolls back every delete,
            // insert and update above, leaving the previous list in place.
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write currencies to local database", e);
            ret = false;
        } finally {
            mDatabase.endTransaction();
        }

        return ret;
    }

}
