/*
 * Keeps transaction history in SQLite. Each transaction record can have one purchase row and any
 * number of adjustment rows, linked by the record's guid. A queue of pending item purchases is
 * keyed by id, and a separate table stores transaction identifiers already seen. Most writes hold
 * one static lock and wrap their statements in a SQLite transaction; they log any exception and
 * return false instead of throwing. Reads take the lock only around each query and walk the cursor
 * after releasing it. Static helpers supply the CREATE and ALTER statements that the nested open
 * helper runs on creation and upgrade.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLock;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.json.JSONObject;

class TransactionHistoryDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = TransactionHistoryDataHome.class.getSimpleName();
    /**
     * One lock serves every instance of this class. insertPurchase and insertAdjustmentRecord lock
     * it again while addTransactionRecord already holds it, so the lock has to allow re-entry by
     * the same thread.
     */
    private static final Lock databaseLock = EconomyLock.getLock();
    /**
     * Set when an upgrade starts from a version below 12, and changed only through
     * setNeedsReceiptUpdate. The flag lives only in memory, so it is lost when the process ends.
     */
    private static boolean mNeedsReceiptUpdate;

    static {
        mNeedsReceiptUpdate = false;
    }

    public TransactionHistoryDataHome(Context context) {
        this.mDatabaseHelper = new TransactionHistoryDataHome$TransactionHistoryDbHelper(context);
    }

    /**
     * Base schema for transaction_records. The ALTER helpers add economy_digest, receiver_snid,
     * transfer, receiver_zid_string, integer_checkpoint, track and is_real later, on fresh
     * installs as well.
     */
    static String getCreateTransactionRecordsTableStatement() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ").append("transaction_records").append("(");
        query.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("guid").append(" TEXT, ");
        query.append("date").append(" TEXT, ");
        query.append("status").append(" TEXT, ");
        query.append("reason").append(" TEXT, ");
        query.append("checkpoint").append(" TEXT");
        query.append(")");
        return query.toString();
    }

    static void execAlterTransactionRecordsTableStatement17(SQLiteDatabase db) {
        // Adds economy_digest, the column that updateTransactionEconomyDigest overwrites.
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ").append("economy_digest").append(" VARCHAR(64)").toString());
    }

    static void execAlterTransactionRecordsTableStatement24(SQLiteDatabase db) {
        // integer_checkpoint and track are the columns that the incurred-transaction updates
        // filter on and set.
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ").append("integer_checkpoint").append(" INTEGER").toString());
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ").append("track").append(" INTEGER").toString());
    }

    /**
     * Base schema for purchases; variant_code, x_data and tracking_identifier are added later by
     * the ALTER helpers.
     */
    static String getCreatePurchasesTableStatement() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ").append("purchases").append("(");
        query.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("transaction_guid").append(" TEXT, ");
        query.append("item_identifier").append(" TEXT, ");
        query.append("item_name").append(" TEXT, ");
        query.append("item_descripiton").append(" TEXT, ");
        query.append("quantity").append(" INTEGER, ");
        query.append("timestamp").append(" TEXT, ");
        query.append("item_user_meta_data").append(" TEXT, ");
        query.append("is_restore").append(" INTEGER, ");
        query.append("item_sku").append(" TEXT, ");
        query.append("item_real_price").append(" TEXT, ");
        query.append("item_localized_real_price").append(" TEXT, ");
        query.append("receipt_data").append(" TEXT, ");
        query.append("receipt_signature").append(" TEXT, ");
        query.append("developer_payload").append(" TEXT, ");
        query.append("notification_id").append(" TEXT, ");
        query.append("purchase_state").append(" TEXT, ");
        query.append("receipt_user").append(" TEXT, ");
        query.append("virtual_price").append(" TEXT");
        query.append(")");
        return query.toString();
    }

    /**
     * Returns the statement without running it, so callers pass it to execSQL themselves.
     */
    static String getAlterPurchasesTableStatement16() {
        return new StringBuilder().append("ALTER TABLE ").append("purchases").append(" ADD COLUMN ").append("variant_code").append(" TEXT").toString();
    }

    static void execAlterPurchasesTableStatement17(SQLiteDatabase db) {
        // Both columns, receiver_snid and transfer, are added to transaction_records, not to
        // purchases.
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ").append("receiver_snid").append(" INTEGER").toString());
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ").append("transfer").append(" INTEGER").toString());
    }

    static void execAlterPurchasesTableStatement23(SQLiteDatabase db) {
        // Adds receiver_zid_string to transaction_records.
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ").append("receiver_zid_string").append(" TEXT").toString());
    }

    static void execAlterTransactionRecordsTableStatement30(SQLiteDatabase db) {
        // DEFAULT 0 makes rows that existed before this column count as virtual for
        // getAllVirtualTransactionRecords.
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ").append("is_real").append(" INTEGER DEFAULT 0").toString());
    }

    static void execAlterTransactionRecordsTableStatement31(SQLiteDatabase db) {
        // Alters both purchase_queue and purchases, so both tables must already exist. The upgrade
        // path creates purchase_queue in an earlier block.
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("purchase_queue").append(" ADD COLUMN ").append("additional_properties").append(" TEXT").toString());
        db.execSQL(new StringBuilder().append("ALTER TABLE ").append("purchases").append(" ADD COLUMN ").append("x_data").append(" TEXT").toString());
    }

    static String getCreateAdjustmentRecordsTableStatement() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ").append("adjustment_records").append("(");
        query.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("transaction_guid").append(" TEXT, ");
        query.append("type").append(" TEXT, ");
        query.append("identifier").append(" TEXT, ");
        query.append("amount").append(" NUMERIC");
        query.append(")");
        return query.toString();
    }

    /**
     * Base schema for the purchase queue. additional_properties and tracking_id are added later.
     */
    static String getCreatePurchaseQueueTableStatement() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ").append("purchase_queue").append("(");
        query.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("id").append(" TEXT, ");
        query.append("sku").append(" TEXT, ");
        // variant_code is declared with no type, which SQLite accepts.
        query.append("variant_code");
        query.append(")");
        return query.toString();
    }

    /**
     * Only execAlterDistinctVirtualTransactionsTableStatement32 uses this, so the table exists
     * only once that step has run.
     */
    private static String getCreateDistinctVirtualTransactionsTableStatement() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ").append("distinct_virtual_transactions").append("(");
        query.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("transaction_identifier").append(" TEXT");
        query.append(")");
        return query.toString();
    }

    static void execAlterDistinctVirtualTransactionsTableStatement32(SQLiteDatabase db) {
        createTable(db, "distinct_virtual_transactions", getCreateDistinctVirtualTransactionsTableStatement());
    }

    static void execAlterPurchaseQueueTableStatement34(SQLiteDatabase db) {
        // Each ALTER has its own try, so a failure on the first column does not stop the second.
        // These are the only ALTER statements in this class whose SQLiteException is swallowed.
        try {
            db.execSQL(new StringBuilder().append("ALTER TABLE ").append("purchase_queue").append(" ADD COLUMN ").append("tracking_id").append(" TEXT").toString());
        } catch (SQLiteException e) {
            // Ignored, e.g. when the column is already there.
        }
        try {
            db.execSQL(new StringBuilder().append("ALTER TABLE ").append("purchases").append(" ADD COLUMN ").append("tracking_identifier").append(" TEXT").toString());
        } catch (SQLiteException e2) {
            // Ignored, e.g. when the column is already there.
        }
    }

    public static boolean needsReceiptUpdate() {
        return mNeedsReceiptUpdate;
    }

    static void setNeedsReceiptUpdate(boolean needsReceiptUpdate) {
        mNeedsReceiptUpdate = needsReceiptUpdate;
    }

    /**
     * Inserts the record, then its purchase if it has one, then each adjustment keyed by the
     * record's transaction identifier, all in one SQLite transaction. If any step throws,
     * setTransactionSuccessful is skipped, endTransaction rolls everything back, and false is
     * returned.
     */
    public boolean addTransactionRecord(TransactionRecord transactionRecord) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = true;
            try {
                ContentValues transactionValues = ModelConversionHelper.getContentValues(transactionRecord);
                mDatabase.insert("transaction_records", null, transactionValues);
                Purchase purchase = transactionRecord.getPurchase();
                if (purchase != null) {
                    insertPurchase(purchase);
                }
                for (AccountAdjustmentRecord adjustment : transactionRecord.getAdjustmentRecords()) {
                    insertAdjustmentRecord(adjustment, transactionRecord.getTransactionIdentifier());
                }
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                // Every exception is caught, so the caller only sees the boolean; the exception
                // itself is logged.
                returnValue = false;
                EconomyLog.e(LOG_TAG, "Could not insert transaction record into local db", e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Removes the record and its linked purchase and adjustment rows by the same guid, in one
     * transaction.
     */
    public boolean deleteTransactionRecord(String guid) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = false;
            try {
                String[] args = new String[]{guid};
                int number = mDatabase.delete("transaction_records", "guid = ?", args);
                mDatabase.delete("purchases", "transaction_guid = ?", args);
                mDatabase.delete("adjustment_records", "transaction_guid = ?", args);
                mDatabase.setTransactionSuccessful();
                // Returns true only when a transaction_records row was deleted. Child rows are
                // removed even when no record matched, and an exception leaves the result false.
                if (number > 0) {
                    returnValue = true;
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not delete transaction record from local db", e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Stores the enum's name() string.
     */
    public boolean updateTransactionStatus(String guid, TransactionRecord.Status status) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = true;
            try {
                ContentValues values = new ContentValues();
                values.put("status", status.name());
                mDatabase.update("transaction_records", values, "guid = ?", new String[]{guid});
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                returnValue = false;
                EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            } finally {
                mDatabase.endTransaction();
            }
            // True whenever nothing throws, even if no row has that guid, since the update count
            // is not read.
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Overwrites economy_digest for the matching guid. Returns true unless an exception is thrown,
     * whether or not a row matched.
     */
    public boolean updateTransactionEconomyDigest(String guid, String digest) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = true;
            try {
                ContentValues values = new ContentValues();
                values.put("economy_digest", digest);
                mDatabase.update("transaction_records", values, "guid = ?", new String[]{guid});
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                returnValue = false;
                EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Sets track on INCURRED rows whose integer_checkpoint is at most checkpoint.
     */
    public boolean updateIncurredTransactionsTrack(int track, int checkpoint) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = true;
            try {
                ContentValues values = new ContentValues();
                values.put("track", Integer.valueOf(track));
                // The checkpoint is bound as text but compared numerically, because the column has
                // INTEGER affinity. With checkpoint 7, rows at 3 and 7 change and a row at 8 does
                // not. Rows with a NULL integer_checkpoint never match.
                mDatabase.update("transaction_records", values, "status = ? AND integer_checkpoint <= ?", new String[]{TransactionRecord.Status.INCURRED.name(), String.valueOf(checkpoint)});
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                returnValue = false;
                EconomyLog.e(LOG_TAG, "Could not update transaction record track in local db", e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Selects the same rows as updateIncurredTransactionsTrack but moves them from INCURRED to
     * PENDING. Once moved, they no longer match the track update, so the order of the two calls
     * matters.
     */
    public boolean updateIncurredTransactionsStatus(int checkpoint) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = true;
            try {
                ContentValues values = new ContentValues();
                values.put("status", TransactionRecord.Status.PENDING.name());
                mDatabase.update("transaction_records", values, "status = ? AND integer_checkpoint <= ?", new String[]{TransactionRecord.Status.INCURRED.name(), String.valueOf(checkpoint)});
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                returnValue = false;
                EconomyLog.e(LOG_TAG, "Could not update transaction record track in local db", e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Reads max(integer_checkpoint) over every row of transaction_records, whatever its status.
     */
    public int getHighestIncurredCheckpoint() {
        int highestCheckpoint = 0;
        Cursor cursor = null;
        try {
            // The subquery is repeated on each returned row, so only the first row is read. An
            // empty table returns no row, and the method then returns 0.
            String[] columns = new String[]{String.format("(SELECT max(%s) FROM %s) AS max", new Object[]{"integer_checkpoint", "transaction_records"})};
            databaseLock.lock();
            try {
                cursor = mDatabase.query("transaction_records", columns, null, null, null, null, "integer_checkpoint");
            } finally {
                databaseLock.unlock();
            }
            if (cursor != null && cursor.moveToFirst()) {
                highestCheckpoint = cursor.getInt(cursor.getColumnIndex("max"));
            }
            return highestCheckpoint;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns false only when distinct_virtual_transactions already holds this identifier. No
     * matching row, or any exception during the lookup, leaves the default true.
     */
    public boolean isTransactionIdentifierDistinct(String transactionIdentifier) {
        boolean returnValue = true;
        Cursor cursor = null;
        try {
            String[] args = new String[]{transactionIdentifier};
            databaseLock.lock();
            try {
                cursor = mDatabase.query("distinct_virtual_transactions", null, "transaction_identifier = ?", args, null, null, null);
            } finally {
                databaseLock.unlock();
            }
            if (cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("transaction_identifier"));
                returnValue = value == null;
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Error checking if transaction identifier is distinct.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }

    /**
     * Inserts without checking for an existing row. Duplicates are avoided only if callers check
     * isTransactionIdentifierDistinct first.
     */
    public boolean insertDistinctTransactionIdentifier(String transactionIdentifier) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = true;
            try {
                ContentValues values = new ContentValues();
                values.put("transaction_identifier", transactionIdentifier);
                mDatabase.insert("distinct_virtual_transactions", null, values);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                returnValue = false;
                EconomyLog.e(LOG_TAG, "Could not insert transaction identifier item into distinct virtual transactions table." + e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Adds one adjustment under the given transaction id without checking that a
     * transaction_records row with that guid exists.
     */
    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustmentRecord, String transactionId) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = true;
            try {
                insertAdjustmentRecord(adjustmentRecord, transactionId);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                returnValue = false;
                EconomyLog.e(LOG_TAG, "Could not insert adjustment record into local db", e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * is_real defaults to 0, so records never marked as real are returned here.
     */
    public List<TransactionRecord> getAllVirtualTransactionRecords() {
        return getTransactionRecords("is_real = 0", null);
    }

    public List<TransactionRecord> getAllRealTransactionRecords() {
        return getTransactionRecords("is_real = 1", null);
    }

    public List<TransactionRecord> getAllTransactionRecords() {
        return getTransactionRecords(null, null);
    }

    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status status) {
        // Matches the stored name() string of the status.
        return getTransactionRecords("status = ?", new String[]{status.name()});
    }

    /**
     * Returns null when no record has the guid. Each query takes the lock on its own, so the
     * record, its purchase and its adjustments are not read as one snapshot.
     */
    public TransactionRecord getTransactionRecord(String transactionRecordIdentifier) {
        Cursor adjustmentResults = null;
        String[] args = new String[]{transactionRecordIdentifier};
        Cursor cursor;
        databaseLock.lock();
        try {
            cursor = mDatabase.query("transaction_records", null, "guid = ?", args, null, null, null);
        } finally {
            databaseLock.unlock();
        }
        Cursor purchaseResults = null;
        TransactionRecord transactionRecord = null;
        try {
            if (cursor.moveToNext()) {
                transactionRecord = ModelConversionHelper.getTransactionRecord(cursor);
                databaseLock.lock();
                try {
                    purchaseResults = mDatabase.query("purchases", null, "transaction_guid = ?", new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                } finally {
                    databaseLock.unlock();
                }
                if (purchaseResults.moveToFirst()) {
                    // Only the first purchase row returned is attached.
                    transactionRecord.setPurchase(ModelConversionHelper.getPurchase(purchaseResults));
                }
                databaseLock.lock();
                try {
                    adjustmentResults = mDatabase.query("adjustment_records", null, "transaction_guid = ?", new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                } finally {
                    databaseLock.unlock();
                }
                // Every adjustment row with this guid is attached, in the order the query returns
                // them.
                while (adjustmentResults.moveToNext()) {
                    transactionRecord.addAdjustment(ModelConversionHelper.getAdjustmentRecord(adjustmentResults));
                }
            }
        } finally {
            if (purchaseResults != null) {
                purchaseResults.close();
            }
            if (adjustmentResults != null) {
                adjustmentResults.close();
            }
            // cursor cannot be null here, because the query either returned a cursor or threw
            // before the try began.
            cursor.close();
        }
        return transactionRecord;
    }

    /**
     * additional_properties is stored as JSON text, or null. id is not unique: repeated calls with
     * one id add more rows, and the lookups below read the first row returned.
     */
    public boolean addItemPurchaseToQueueTable(String sku, String variantCode, String id, JSONObject additionalProperties, String trackingIdentifier) {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            boolean returnValue = true;
            try {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("sku", sku);
                values.put("variant_code", variantCode);
                values.put("additional_properties", additionalProperties != null ? additionalProperties.toString() : null);
                values.put("tracking_id", trackingIdentifier);
                mDatabase.insert("purchase_queue", null, values);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                returnValue = false;
                EconomyLog.e(LOG_TAG, "Could not insert purchased item into queue. Real purchase will possibly be ambiguous as variant code won't be retrieved", e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Deletes every queue row with that id. Returns true only if at least one row was removed.
     */
    public boolean deleteItemPurchaseFromQueueTable(String id) {
        boolean returnValue = false;
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            try {
                String[] args = new String[]{id};
                int number = mDatabase.delete("purchase_queue", "id = ?", args);
                mDatabase.setTransactionSuccessful();
                if (number > 0) {
                    returnValue = true;
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not delete item purchase info from local db", e);
            } finally {
                mDatabase.endTransaction();
            }
            return returnValue;
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Returns variant_code from the first matching row. Returns null when no row matches, the
     * column is null or the lookup throws.
     */
    public String getItemVariantCodeFromQueueTable(String id) {
        Cursor cursor = null;
        try {
            String[] args = new String[]{id};
            databaseLock.lock();
            try {
                cursor = mDatabase.query("purchase_queue", null, "id = ?", args, null, null, null);
            } finally {
                databaseLock.unlock();
            }
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("variant_code"));
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's variant code from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * True when a queue row has this id.
     */
    public boolean hasItemPurchaseInQueueTable(String id) {
        Cursor cursor = null;
        databaseLock.lock();
        try {
            cursor = mDatabase.query("purchase_queue", null, "id = ?", new String[]{id}, null, null, null);
            // Unlike the other queue reads, this one keeps the lock held through moveToFirst until
            // finally closes the cursor. An exception gives false.
            return cursor.moveToFirst();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not look up purchased item in local db", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            databaseLock.unlock();
        }
    }

    /**
     * Returns null when no row matches, when tracking_id is null (as in rows queued before that
     * column existed), or when the lookup throws.
     */
    public String getEventTrackingIdentifierFromQueueTable(String id) {
        Cursor cursor = null;
        try {
            String[] args = new String[]{id};
            databaseLock.lock();
            try {
                cursor = mDatabase.query("purchase_queue", null, "id = ?", args, null, null, null);
            } finally {
                databaseLock.unlock();
            }
            if (cursor.moveToFirst()) {
                String trackingId = cursor.getString(cursor.getColumnIndex("tracking_id"));
                if (trackingId != null) {
                    return trackingId;
                }
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's tracking Id from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public JSONObject getAdditionalPropertiesFromQueueTable(String id) {
        Cursor cursor = null;
        try {
            String[] args = new String[]{id};
            databaseLock.lock();
            try {
                cursor = mDatabase.query("purchase_queue", null, "id = ?", args, null, null, null);
            } finally {
                databaseLock.unlock();
            }
            if (cursor.moveToFirst()) {
                // The stored text is parsed back into a JSONObject. Malformed JSON throws
                // JSONException, which is caught, logged and turned into null, the same as a
                // missing row.
                String purchasedItemAdditionalProperties = cursor.getString(cursor.getColumnIndex("additional_properties"));
                if (purchasedItemAdditionalProperties != null) {
                    return new JSONObject(purchasedItemAdditionalProperties);
                }
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's additional properties from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * First marks as real each transaction whose purchase row converts to a RealMoneyPurchase,
     * then deletes the FINISHED records among all real ones. The steps are separate locked calls,
     * not one SQLite transaction. Only transaction_records rows are removed; their purchase and
     * adjustment rows stay.
     */
    public void removeAllFinishedVirtualTransactions() {
        // A set, so a transaction with several purchase rows is updated only once.
        Set<String> idsToMakeVirtual = new HashSet<>();
        Cursor cursor = null;
        try {
            databaseLock.lock();
            try {
                cursor = mDatabase.query("purchases", null, null, null, null, null, null);
            } finally {
                databaseLock.unlock();
            }
            while (cursor.moveToNext()) {
                Purchase purchase = ModelConversionHelper.getPurchase(cursor);
                if (purchase instanceof RealMoneyPurchase) {
                    idsToMakeVirtual.add(purchase.getTransactionIdentifier());
                }
            }
            for (String id : idsToMakeVirtual) {
                ContentValues values = new ContentValues();
                // Boolean true is bound as 1, which is the value the delete below matches with
                // is_real = 1.
                values.put("is_real", Boolean.valueOf(true));
                databaseLock.lock();
                try {
                    mDatabase.update("transaction_records", values, "guid = ?", new String[]{id});
                } finally {
                    databaseLock.unlock();
                }
            }
            databaseLock.lock();
            try {
                mDatabase.delete("transaction_records", "is_real = 1 and status = ?", new String[]{TransactionRecord.Status.FINISHED.name()});
            } finally {
                databaseLock.unlock();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears the four history tables in one transaction and leaves purchase_queue untouched. On
     * error everything rolls back, and the failure is only logged.
     */
    public void wipe() {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            try {
                mDatabase.delete("transaction_records", null, null);
                mDatabase.delete("purchases", null, null);
                mDatabase.delete("adjustment_records", null, null);
                mDatabase.delete("distinct_virtual_transactions", null, null);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
            } finally {
                mDatabase.endTransaction();
            }
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Returns records newest first by the text column date. Each query takes the lock separately,
     * so the list is not read as one snapshot.
     */
    private List<TransactionRecord> getTransactionRecords(String whereClause, String[] whereArgs) {
        Cursor purchaseResults = null;
        List<TransactionRecord> transactionRecords = new ArrayList<>();
        Cursor cursor;
        databaseLock.lock();
        try {
            cursor = mDatabase.query("transaction_records", null, whereClause, whereArgs, null, null, "date DESC");
        } finally {
            databaseLock.unlock();
        }
        Cursor adjustmentResults = null;
        try {
            while (cursor.moveToNext()) {
                TransactionRecord transactionRecord = ModelConversionHelper.getTransactionRecord(cursor);
                // The previous record's cursors are closed before new ones are opened. The last
                // pair is closed in finally.
                if (purchaseResults != null) {
                    purchaseResults.close();
                }
                databaseLock.lock();
                try {
                    purchaseResults = mDatabase.query("purchases", null, "transaction_guid = ?", new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                } finally {
                    databaseLock.unlock();
                }
                if (purchaseResults.moveToFirst()) {
                    // Only the first purchase row returned is attached to each record.
                    transactionRecord.setPurchase(ModelConversionHelper.getPurchase(purchaseResults));
                }
                if (adjustmentResults != null) {
                    adjustmentResults.close();
                }
                databaseLock.lock();
                try {
                    adjustmentResults = mDatabase.query("adjustment_records", null, "transaction_guid = ?", new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                } finally {
                    databaseLock.unlock();
                }
                while (adjustmentResults.moveToNext()) {
                    transactionRecord.addAdjustment(ModelConversionHelper.getAdjustmentRecord(adjustmentResults));
                }
                transactionRecords.add(transactionRecord);
            }
        } finally {
            if (purchaseResults != null) {
                purchaseResults.close();
            }
            if (adjustmentResults != null) {
                adjustmentResults.close();
            }
            cursor.close();
        }
        return transactionRecords;
    }

    /**
     * Called inside addTransactionRecord's transaction while the lock is already held, so this
     * nested lock call relies on the lock allowing re-entry.
     */
    private void insertPurchase(Purchase purchase) {
        ContentValues purchaseValues = ModelConversionHelper.getContentValues(purchase);
        databaseLock.lock();
        try {
            mDatabase.insert("purchases", null, purchaseValues);
        } finally {
            databaseLock.unlock();
        }
    }

    private void insertAdjustmentRecord(AccountAdjustmentRecord adjustmentRecord, String transactionIdentifier) {
        // Adjustments are keyed by the transaction identifier passed in, which
        // addTransactionRecord takes from the owning record.
        ContentValues adjustmentValues = ModelConversionHelper.getContentValues(adjustmentRecord, transactionIdentifier);
        databaseLock.lock();
        try {
            mDatabase.insert("adjustment_records", null, adjustmentValues);
        } finally {
            databaseLock.unlock();
        }
    }
}
