/*
 * Keeps a player's local economy state in an SQLite database: currency balances, real-spend
 * balances (stored as suffixed rows in the same balances table), goods quantities, goods expiry
 * dates, cohorts and name/value stats. Each read method queries one whole table into a map or
 * list. The set methods for balances, cohorts, inventory and expiries take a full incoming
 * snapshot. Each one reads the local rows first, then inserts, updates or deletes inside one
 * transaction. processAccountAdjustment and processTransactionRecord apply single adjustments, as
 * deltas or, for sync records, as absolute values. The nested helper class creates the five tables
 * and upgrades them by stored schema version.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserAccountDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = UserAccountDataHome.class.getSimpleName();

    // Real-spend balances share the balances table, keyed by the currency identifier plus this suffix
    private static final String REAL_SPEND = "__RealSpend";

    /**
     * Only the helper is set here; every method below uses mDatabase, which this constructor does
     * not assign.
     */
    public UserAccountDataHome(Context ctx) {
        mDatabaseHelper = new UserAccountDbHelper(ctx);
    }

    /**
     * Adds a signed delta to the plain or real-spend balance row and writes the sum; for example a
     * stored 50 with amount -20 writes 30. Returns false when the write throws, and endTransaction
     * then rolls that write back.
     */
    private boolean adjustBalance(String currencyIdentifier, long amount, boolean fromRealSpend) {
        long balance;
        if (fromRealSpend) {
            balance = getBalanceFromRealSpend(currencyIdentifier);
        } else {
            balance = getBalance(currencyIdentifier);
        }

        // The read and the write are not in one transaction, so the sum is computed from the
        // balance seen before beginTransaction. A missing row reads as 0, and a new row is then
        // inserted with the sum.
        balance += amount;

        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("amount", balance);

            // The same suffix rule as getBalanceFromRealSpend, so the row read above is the row
            // written here.
            String key = fromRealSpend ? currencyIdentifier + REAL_SPEND : currencyIdentifier;
            if (mDatabase.update("account_balances", values,
                    "currency_identifier = ?", new String[] { key }) == 0) {
                values.put("currency_identifier", key);
                mDatabase.insert("account_balances", null, values);
            }

            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update balance in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Updates only: a good with no expiry row is left without one and the method still returns
     * true. Callers reach it only for goods found in their expiry snapshot. When a caller already
     * holds a transaction, the one opened here nests inside it.
     */
    private boolean adjustGoodExpiry(String goodIdentifier, Date newExpiry) {
        boolean success = true;

        mDatabase.beginTransaction();
        // The date is stored as ISO 8601 text, the same form getInventoryExpiries parses back.
        String dateString = DateUtils.dateToISO8601(newExpiry);
        try {
            ContentValues values = new ContentValues();
            values.put("expiry", dateString);

            mDatabase.update("account_inventory_expiries", values,
                    "good_identifier = ?", new String[] { goodIdentifier });
            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            success = false;
            EconomyLog.e(LOG_TAG, "Could not update inventory expiries in local db", e);
        } finally {
            mDatabase.endTransaction();
        }

        return success;
    }

    /**
     * Works like adjustBalance for goods: the signed quantity is added to the stored one, so 3
     * stored plus -1 writes 2. The sum is held in a long but read through getGoodQuantity as an
     * int.
     */
    private boolean adjustGoodQuantity(String goodIdentifier, int quantity) {
        boolean success = true;

        // A good with no row reads as quantity 0, and a row is then inserted with the sum.
        long itemQuantity = getGoodQuantity(goodIdentifier);
        itemQuantity += quantity;

        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("quantity", itemQuantity);

            if (mDatabase.update("account_inventory", values,
                    "good_identifier = ?", new String[] { goodIdentifier }) == 0) {
                values.put("good_identifier", goodIdentifier);
                mDatabase.insert("account_inventory", null, values);
            }
            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            success = false;
            EconomyLog.e(LOG_TAG, "Could not update inventory in local db", e);
        } finally {
            mDatabase.endTransaction();
        }

        return success;
    }

    /**
     * Opens no transaction; setCohorts calls it inside its own.
     */
    private void deleteCohort(String code) {
        mDatabase.delete("account_cohorts", "code = ?", new String[] { code });
    }

    /**
     * Opens no transaction; setInventoryExpiries calls it inside its own to drop expiries that the
     * incoming map no longer has.
     */
    private void deleteInventoryExpiry(String goodIdentifier) {
        mDatabase.delete("account_inventory_expiries",
                "good_identifier = ?", new String[] { goodIdentifier });
    }

    /**
     * Reads only the first row that matches the exact key, so real-spend rows never match a plain
     * identifier; with no row the result is 0.
     */
    private long getBalance(String currencyIdentifier) {
        long amount = 0;

        Cursor c = null;
        c = mDatabase.query("account_balances", null, "currency_identifier = ?",
                new String[] { currencyIdentifier }, null, null, null);
        try {
            if(c.moveToFirst()) {
                amount = c.getLong(c.getColumnIndex("amount"));
            }
        } finally {
            c.close();
        }

        return amount;
    }

    /**
     * The caller passes the bare identifier and the suffix is added here, so "Gold" reads the row
     * keyed "Gold__RealSpend"; with no row the result is 0.
     */
    private long getBalanceFromRealSpend(String currencyIdentifier) {
        long amount = 0;

        Cursor c = null;
        c = mDatabase.query("account_balances", null, "currency_identifier = ?",
                new String[] { currencyIdentifier + REAL_SPEND }, null, null, null);
        try {
            if(c.moveToFirst()) {
                amount = c.getLong(c.getColumnIndex("amount"));
            }
        } finally {
            c.close();
        }

        return amount;
    }

    /**
     * currency_identifier is not declared unique, so uniqueness per key rests on the
     * insert-only-when-update-hit-nothing pattern used by the writers.
     */
    static String getCreateBalancesTableStatement() {
        return "CREATE TABLE "
                +"account_balances"
                +"("
                +"pk INTEGER PRIMARY KEY AUTOINCREMENT, "
                +"currency_identifier TEXT, "
                +"amount NUMERIC"
                +")";
    }

    /**
     * This table has no primary key; setCohorts matches rows by code alone.
     */
    static String getCreateCohortsTableStatement() {
        return "CREATE TABLE "
                +"account_cohorts"
                +"("
                +"code TEXT, "
                +"name TEXT"
                +")";
    }

    static String getCreateInventoryExpiriesTableStatement() {
        return "CREATE TABLE "
                +"account_inventory_expiries"
                +"("
                +"pk INTEGER PRIMARY KEY AUTOINCREMENT, "
                +"good_identifier TEXT, "
                +"expiry TEXT"
                +")";
    }

    static String getCreateInventoryTableStatement() {
        return "CREATE TABLE "
                +"account_inventory"
                +"("
                +"pk INTEGER PRIMARY KEY AUTOINCREMENT, "
                +"good_identifier TEXT, "
                +"quantity NUMERIC"
                +")";
    }

    /**
     * name is not declared unique or as a key.
     */
    static String getCreateStatsStatement() {
        return "CREATE TABLE "
                +"stats"
                +"("
                +"name TEXT, "
                +"value TEXT"
                +")";
    }

    /**
     * Returns 0 when the good has no row, which adjustGoodQuantity relies on to start a new good
     * from its delta.
     */
    private int getGoodQuantity(String goodIdentifier) {
        int quantity = 0;

        Cursor c = null;
        c = mDatabase.query("account_inventory", null, "good_identifier = ?",
                new String[] { goodIdentifier }, null, null, null);
        try {
            if(c.moveToFirst()) {
                quantity = c.getInt(c.getColumnIndex("quantity"));
            }
        } finally {
            c.close();
        }

        return quantity;
    }

    /**
     * This overload opens no transaction of its own. It relies on the caller's transaction, as in
     * processTransactionRecord, and it inserts a row when none exists yet.
     */
    private boolean setBalance(String currencyIdentifier, long amount) {
        boolean success = true;

        try {
            ContentValues values = new ContentValues();
            values.put("amount", amount);

            if (mDatabase.update("account_balances", values,
                    "currency_identifier = ?", new String[] { currencyIdentifier }) == 0) {
                values.put("currency_identifier", currencyIdentifier);
                mDatabase.insert("account_balances", null, values);
            }
        } catch(Exception e) {
            success = false;
            EconomyLog.e(LOG_TAG, "Could not update balance in local db", e);
        }

        return success;
    }

    /**
     * Unlike the two-argument overload, this one opens its own transaction and only updates: with
     * no matching row nothing is inserted and it still returns true. setBalances and
     * setBalancesFromRealSpend call it only for identifiers already in their local snapshot.
     */
    private boolean setBalance(String currencyIdentifier, long amount, boolean fromRealSpend) {
        boolean success = true;

        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("amount", amount);

            mDatabase.update("account_balances", values,
                    "currency_identifier = ?", new String[] {
                        fromRealSpend ? currencyIdentifier + REAL_SPEND : currencyIdentifier
                    });
            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update balance in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return success;
    }

    /**
     * Update only, in its own transaction; a good with no row stays absent and the method still
     * returns true.
     */
    private boolean setGoodQuantity(String goodIdentifier, int quantity) {
        boolean success = true;

        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("quantity", quantity);

            mDatabase.update("account_inventory", values,
                    "good_identifier = ?", new String[] { goodIdentifier });
            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            success = false;
            EconomyLog.e(LOG_TAG, "Could not update inventory in local db", e);
        } finally {
            mDatabase.endTransaction();
        }

        return success;
    }

    /**
     * Opens no transaction and runs inside processTransactionRecord's. newItem chooses insert over
     * update, so the caller must already know from its snapshot whether a row exists; passing true
     * for an existing good adds a second row.
     */
    private boolean setGoodQuantity(String goodIdentifier, int quantity, boolean newItem) {
        boolean success = true;
        try {
            if (newItem) {
                ContentValues values = new ContentValues();
                values.put("good_identifier", goodIdentifier);
                values.put("quantity", quantity);
                
                mDatabase.insert("account_inventory", null, values);
            } else {
                ContentValues values = new ContentValues();
                values.put("quantity", quantity);
                
                mDatabase.update("account_inventory", values,
                        "good_identifier = ?", new String[] { goodIdentifier });
            }
        } catch(Exception e) {
            success = false;
            EconomyLog.e(LOG_TAG, "Could not update inventory in local db", e);
        }

        return success;
    }

    /**
     * setCohorts calls this only when the stored name differs from the incoming one; its
     * transaction nests inside setCohorts'.
     */
    private boolean updateCohortName(String code, String name) {
        boolean success = true;

        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);

            mDatabase.update("account_cohorts", values, "code = ?",
                    new String[] { code });
            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            success = false;
            EconomyLog.e(LOG_TAG, "Could not update cohort name in local db", e);
        } finally {
            mDatabase.endTransaction();
        }

        return success;
    }

    /**
     * Rows whose key ends with the real-spend suffix are skipped, so only plain currency balances
     * are returned.
     */
    public Map<String, Long> getBalances() {
        Map<String, Long> balances = new HashMap<String, Long>(10);

        Cursor c = null;
        c = mDatabase.query("account_balances", null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String currencyIdentifier = c.getString(c.getColumnIndex("currency_identifier"));
                long balance = c.getLong(c.getColumnIndex("amount"));
                if (!currencyIdentifier.endsWith(REAL_SPEND)) {
                    balances.put(currencyIdentifier, balance);
                }
            }
        } finally {
            c.close();
        }

        return balances;
    }

    /**
     * Returns only suffixed rows, with the suffix stripped from each key: "Gold__RealSpend"
     * becomes "Gold". String.replace removes every occurrence, not just the trailing one.
     */
    public Map<String, Long> getBalancesFromRealSpend() {
        Map<String, Long> balances = new HashMap<String, Long>(10);

        Cursor c = null;
        c = mDatabase.query("account_balances", null, null, null, null, null, null);
        try {
            while(c.moveToNext()) {
                String currencyIdentifier = c.getString(c.getColumnIndex("currency_identifier"));
                long balance = c.getLong(c.getColumnIndex("amount"));
                if (currencyIdentifier.endsWith(REAL_SPEND)) {
                    balances.put(currencyIdentifier.replace(REAL_SPEND, ""), balance);
                }
            }
        } finally {
            c.close();
        }

        return balances;
    }

    /**
     * Rows come back in query order, one Cohort per row, with no merging by code.
     */
    public List<Cohort> getCohorts() {
        List<Cohort> cohorts = new ArrayList<Cohort>();

        Cursor c = null;
        c = mDatabase.query("account_cohorts", null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                cohorts.add(new Cohort(c.getString(c.getColumnIndex("code")), c.getString(c.getColumnIndex("name"))));
            }
        } finally {
            c.close();
        }

        return cohorts;
    }

    /**
     * If two rows share a good_identifier, the one read later overwrites the earlier in the map.
     */
    public Map<String, Integer> getInventory() {
        Map<String, Integer> goods = new HashMap<String, Integer>();

        Cursor c = null;
        c = mDatabase.query("account_inventory", null, null, null, null, null, null);
        try {
            while(c.moveToNext()) {
                String itemId = c.getString(c.getColumnIndex("good_identifier"));
                int quantity = c.getInt(c.getColumnIndex("quantity"));
                goods.put(itemId, quantity);
            }
        } finally {
            c.close();
        }

        return goods;
    }

    /**
     * Each stored ISO 8601 text is parsed back to a Date through DateUtils.
     */
    public Map<String, Date> getInventoryExpiries() {
        Map<String, Date> itemExpiries = new HashMap<String, Date>();

        Cursor c = null;
        c = mDatabase.query("account_inventory_expiries", null, null, null, null, null, null);
        try {
            while(c.moveToNext()) {
                String itemId = c.getString(c.getColumnIndex("good_identifier"));
                String expiry = c.getString(c.getColumnIndex("expiry"));
                itemExpiries.put(itemId, DateUtils.dateFromISO8601(expiry));
            }
        } finally {
            c.close();
        }

        return itemExpiries;
    }

    public Map<String, String> getStats() {
        Map<String, String> stats = new HashMap<String, String>();

        Cursor c = null;
        // The do/while runs only after moveToFirst succeeds, so an empty table yields an empty
        // map.
        c = mDatabase.rawQuery("SELECT * FROM stats", null);
        try {
            if (c.moveToFirst()) {
                do {
                    stats.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("value")));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return stats;
    }

    /**
     * A currency adjustment always changes the plain balance, never the real-spend one. A goods
     * adjustment has its amount cast to int before the delta is added; an amount outside int range
     * wraps.
     */
    public boolean processAccountAdjustment(AccountAdjustmentRecord adjustment) {
        boolean success = true;

        if (adjustment.isCurrencyAdjustment()) {
            success = adjustBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus(), false);
        } else {
            success = adjustGoodQuantity(adjustment.getCode(), (int) adjustment.getAmountPlusOrMinus());
        }

        return success;
    }

    // When fromSyncRequest is set the adjustment amounts are absolute values, otherwise they are deltas
    public boolean processTransactionRecord(TransactionRecord record, boolean fromSyncRequest) {
        // Runs every adjustment in one outer transaction. It has no catch, so an exception from
        // the database propagates to the caller after endTransaction rolls the whole record back.
        boolean success = true;

        try {
            mDatabase.beginTransaction();
            
            // The snapshots are taken once, inside the transaction, before any adjustment is
            // written. Every existence check and every delta below works from these maps, not from
            // rows written earlier in the loop.
            Map<String, Long> balances = getBalances();
            Map<String, Integer> inventory = getInventory();
            Map<String, Date> inventoryExpiries = getInventoryExpiries();

            for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
                if (fromSyncRequest) {
                    if (adjustment.isCurrencyAdjustment()) {
                        // In sync mode a currency amount is written as the new absolute balance.
                        // setBalance(String, long) inserts a row for a currency with none, and it
                        // runs inside the outer transaction without opening its own.
                        success = success && setBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus());
                    } else {
                        // An adjustment with a positive duration sets only an expiry and leaves
                        // the quantity untouched. The expiry is the record date in milliseconds
                        // plus the duration: a record at 1,000,000 ms with duration 60,000 expires
                        // at 1,060,000 ms.
                        if (adjustment.getDuration() > 0) {
                            if (inventoryExpiries.get(adjustment.getCode()) == null) {
                                ContentValues values = new ContentValues();
                                values.put("good_identifier", adjustment.getCode());
                                values.put("expiry", DateUtils.dateToISO8601(new Date(adjustment.getDuration() + record.getDate().getTime())));
                                mDatabase.insert("account_inventory_expiries", null, values);
                            } else {
                                final long expirationDate = adjustment.getDuration() + record.getDate().getTime();
                                adjustGoodExpiry(adjustment.getCode(), new Date(expirationDate));
                            }
                        } else {
                            // In sync mode the quantity is absolute; the good is inserted when the
                            // snapshot lacks it and otherwise overwritten.
                            if (inventory.get(adjustment.getCode()) == null) {
                                ContentValues values = new ContentValues();
                                values.put("good_identifier", adjustment.getCode());
                                values.put("quantity", (int) adjustment.getAmountPlusOrMinus());
                               
                                mDatabase.insert("account_inventory", null, values);
                            } else {
                                // This call opens a transaction that nests inside the outer one,
                                // and its result does not feed success.
                                setGoodQuantity(adjustment.getCode(), (int) adjustment.getAmountPlusOrMinus());
                            }
                        }
                    }
                } else {
                    // Delta mode adds each amount to the snapshot value, so a snapshot balance of
                    // 100 with amount -30 writes 70.
                    if (adjustment.isCurrencyAdjustment()) {
                        if (balances.get(adjustment.getCode()) != null) {
                            long balanceToAdjust = balances.get(adjustment.getCode());
                            success = success && setBalance(adjustment.getCode(), balanceToAdjust + adjustment.getAmountPlusOrMinus());
                        } else {
                            // No snapshot row exists for this code, so setBalance inserts the
                            // delta as the starting balance.
                            success = success && setBalance(adjustment.getCode(), adjustment.getAmountPlusOrMinus());
                        }
                    } else {
                        // The same delta rule holds for goods: a snapshot quantity of 4 and an
                        // amount of -1 write 3. A good missing from the snapshot is inserted with
                        // the amount as its quantity.
                        if (inventory.get(adjustment.getCode()) != null) {
                            int goodAmount = inventory.get(adjustment.getCode());
                            success = success && setGoodQuantity(adjustment.getCode(), (int) adjustment.getAmountPlusOrMinus() + goodAmount,false);
                        } else {
                            success = success && setGoodQuantity(adjustment.getCode(), (int) adjustment.getAmountPlusOrMinus(),true);
                        }
                    }
                }
            }

            // success tracks only the currency writes and the delta-mode goods writes. Once it is
            // false, && skips the later calls, and the outer transaction is not marked successful,
            // so endTransaction rolls back every write in this record.
            if (success) {
                mDatabase.setTransactionSuccessful();
            }
        } finally {
            mDatabase.endTransaction();
        }

        return success;
    }

    /**
     * Reconciles plain balances against an incoming map. Currencies only stored locally are kept,
     * not deleted or zeroed.
     */
    public boolean setBalances(Map<String, Long> balances) {
        mDatabase.beginTransaction();

        try {
            Map<String, Long> localBalances = getBalances();

            for (String currencyIdentifier : balances.keySet()) {
                if (localBalances.get(currencyIdentifier) != null) {
                    // Only changed values are written: local Gold 10 and incoming Gold 10 skips
                    // the update, while incoming 12 rewrites it. The call nests its own
                    // transaction in this one.
                    if (localBalances.get(currencyIdentifier).longValue() != balances.get(currencyIdentifier).longValue()) {
                        setBalance(currencyIdentifier, balances.get(currencyIdentifier), false);
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("currency_identifier", currencyIdentifier);
                    values.put("amount", balances.get(currencyIdentifier));
                    mDatabase.insert("account_balances", null, values);
                }
            }

            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not sync balances with local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Same reconciliation for real-spend balances. Keys arrive bare; the suffix is added on insert
     * here and by setBalance when fromRealSpend is true.
     */
    public boolean setBalancesFromRealSpend(Map<String, Long> balances) {
        mDatabase.beginTransaction();

        try {
            Map<String, Long> localBalances = getBalancesFromRealSpend();

            for (String currencyIdentifier : balances.keySet()) {
                if (localBalances.get(currencyIdentifier) != null) {
                    if (localBalances.get(currencyIdentifier).longValue() != balances.get(currencyIdentifier).longValue()) {
                        setBalance(currencyIdentifier, balances.get(currencyIdentifier), true);
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("currency_identifier", currencyIdentifier + REAL_SPEND);
                    values.put("amount", balances.get(currencyIdentifier));
                    mDatabase.insert("account_balances", null, values);
                }
            }

            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not sync balances with local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Makes the stored cohorts match the incoming list: new codes are inserted, renamed codes are
     * updated, and codes absent from the list are deleted.
     */
    public boolean setCohorts(List<Cohort> cohorts) {
        mDatabase.beginTransaction();
        try {
            List<Cohort> localCohorts = getCohorts();
            Map<String, Cohort> cohortsToUpdate = new HashMap<String, Cohort>();

            // The local cohorts are indexed by code so that each incoming code can be matched
            // once.
            for (Cohort cohort : localCohorts) {
                cohortsToUpdate.put(cohort.getCode(), cohort);
            }

            for (Cohort cohort : cohorts) {
                String code = cohort.getCode();
                if (cohortsToUpdate.get(code) == null) {
                    ContentValues values = new ContentValues();
                    values.put("code", code);
                    values.put("name", cohort.getName());
                    mDatabase.insert("account_cohorts", null, values);
                } else {
                    // Only a differing name is written.
                    if (!cohortsToUpdate.get(code).getName().equals(cohort.getName())) {
                        updateCohortName(code, cohort.getName());
                    }
                    // Removing the matched code leaves only local-only cohorts in the map. For
                    // example, local {A, B} and incoming {B, C} insert C, check B's name and
                    // delete A.
                    cohortsToUpdate.remove(code);
                }

            }

            // Local cohorts no longer present in the given list are removed
            for (String code : cohortsToUpdate.keySet()) {
                deleteCohort(code);
            }

            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not sync cohorts with local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Mirrors the incoming goods map: new goods are inserted and known goods are overwritten.
     */
    public boolean setInventory(Map<String, Integer> goods) {
        mDatabase.beginTransaction();

        try {
            Map<String, Integer> localInventory = getInventory();

            for (String goodIdentifier : goods.keySet()) {
                if (localInventory.get(goodIdentifier) == null) {
                    ContentValues values = new ContentValues();
                    values.put("good_identifier", goodIdentifier);
                    values.put("quantity", goods.get(goodIdentifier));
                    mDatabase.insert("account_inventory", null, values);
                } else {
                    setGoodQuantity(goodIdentifier, goods.get(goodIdentifier));
                    // Matched goods are removed so that the later loop sees only goods the
                    // incoming map lacks.
                    localInventory.remove(goodIdentifier);
                }
            }

            // Local-only goods are kept with quantity 0 rather than deleted. For example, local
            // {sword: 2} and incoming {shield: 1} leave sword at 0 and insert shield at 1.
            for (String goodIdentifier : localInventory.keySet()) {
                setGoodQuantity(goodIdentifier, 0);
            }

            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not sync inventory with local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Works like setInventory, except that an expiry missing from the incoming map is deleted, not
     * zeroed.
     */
    public boolean setInventoryExpiries(Map<String, Date> itemExpiries) {
        mDatabase.beginTransaction();

        try {
            Map<String, Date> localItemExpiries = getInventoryExpiries();

            for (String goodIdentifier : itemExpiries.keySet()) {
                if (localItemExpiries.get(goodIdentifier) == null) {
                    ContentValues values = new ContentValues();
                    values.put("good_identifier", goodIdentifier);
                    values.put("expiry", DateUtils.dateToISO8601(itemExpiries.get(goodIdentifier)));
                    mDatabase.insert("account_inventory_expiries", null, values);
                } else {
                    adjustGoodExpiry(goodIdentifier, itemExpiries.get(goodIdentifier));
                    localItemExpiries.remove(goodIdentifier);
                }
            }

            for (String goodIdentifier : localItemExpiries.keySet()) {
                deleteInventoryExpiry(goodIdentifier);
            }

            mDatabase.setTransactionSuccessful();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not sync inventory expiries with local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Each entry is written in its own transaction. A failure returns false at once, leaving the
     * entries written before it committed and the remaining ones unwritten. Stored stats are never
     * removed here.
     */
    public boolean setStats(Map<String, String> stats) {
        for (String name : stats.keySet()) {
            mDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("value", stats.get(name));
                // SQLiteDatabase.replace performs an INSERT OR REPLACE of the name/value row.
                mDatabase.replace("stats", null, values);

                mDatabase.setTransactionSuccessful();
            } catch(Exception e) {
                EconomyLog.e(LOG_TAG, "Could not sync player stats with local database", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }
        }

        return true;
    }

    /**
     * Opens the "account.db" file and builds or migrates the five tables whose schemas come from
     * the static statement methods above.
     */
    static class UserAccountDbHelper extends SQLiteOpenHelper {
        public UserAccountDbHelper(Context context) {
            super(context, "account.db", null, LocalStorageConstants.DATABASE_VERSION);
        }

        /**
         * Empty hook; onCreate calls it once, after all five tables exist.
         */
        public void alterTablesOnCreation(SQLiteDatabase db) {}

        /**
         * A fresh database gets every table at once, so none of the onUpgrade steps apply to it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            DataHome.createTable(db, "account_balances", UserAccountDataHome.getCreateBalancesTableStatement());
            DataHome.createTable(db, "account_inventory", UserAccountDataHome.getCreateInventoryTableStatement());
            DataHome.createTable(db, "account_cohorts", UserAccountDataHome.getCreateCohortsTableStatement());
            DataHome.createTable(db, "account_inventory_expiries", UserAccountDataHome.getCreateInventoryExpiriesTableStatement());
            DataHome.createTable(db, "stats", UserAccountDataHome.getCreateStatsStatement());

            alterTablesOnCreation(db);
        }

        /**
         * The steps are cumulative and keyed on the old version. From version 3, the four tables
         * are dropped, balances and inventory are recreated, and cohorts, expiries and stats
         * follow from the later checks. From version 15, only expiries and stats are created. Data
         * in the dropped tables is lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The expiries table is not dropped in this step; the version 17 check below creates
            // it.
            if (oldVersion < 4) {
                DataHome.dropTable(db, "account_balances");
                DataHome.dropTable(db, "account_inventory");
                DataHome.dropTable(db, "account_cohorts");
                DataHome.dropTable(db, "stats");

                DataHome.createTable(db, "account_balances", UserAccountDataHome.getCreateBalancesTableStatement());
                DataHome.createTable(db, "account_inventory", UserAccountDataHome.getCreateInventoryTableStatement());
            }

            if (oldVersion < 12) {
                DataHome.createTable(db, "account_cohorts", UserAccountDataHome.getCreateCohortsTableStatement());
            }

            if (oldVersion < 17) {
                DataHome.createTable(db, "account_inventory_expiries", UserAccountDataHome.getCreateInventoryExpiriesTableStatement());
            }

            if (oldVersion < 24) {
                DataHome.createTable(db, "stats", UserAccountDataHome.getCreateStatsStatement());
            }
        }
    }
}
