package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Goods in goods.db, keyed by code. mDatabase must be open before any call.
 */
class GoodsDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = GoodsDataHome.class.getSimpleName();

    public GoodsDataHome(Context context) {
        mDatabaseHelper = new GoodsDataHome$GoodsDbHelper(context);
    }

    static String getCreateGoodsTableStatement() {
        StringBuilder createTable = new StringBuilder();
        createTable.append("CREATE TABLE ").append("goods").append("(");
        createTable.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        createTable.append("code").append(" TEXT, ");
        createTable.append("name").append(" TEXT, ");
        createTable.append("type").append(" TEXT, ");
        createTable.append("durable").append(" INTEGER, ");
        createTable.append("x_data").append(" TEXT");
        createTable.append(")");
        return createTable.toString();
    }

    /**
     * Inserts goods to the local database.
     */
    private void insertGood(Good good) {
        ContentValues values = ModelConversionHelper.getContentValues(good);
        mDatabase.insert("goods", null, values);
    }

    /**
     * Removes a good from the local database.
     */
    private void removeGood(Good good) {
        // Removes every row with this code.
        mDatabase.delete("goods", "code = ?", new String[]{good.getCode()});
    }

    private void updateGood(Good good) {
        ContentValues values = ModelConversionHelper.getContentValues(good);
        mDatabase.update("goods", values, "code = ?", new String[]{good.getCode()});
    }

    /**
     * Clear the local database of Goods.
     */
    public Boolean clearGoods() {
        mDatabase.beginTransaction();
        try {
            mDatabase.delete("goods", null, null);
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not clear the local goods database", e);
        } finally {
            mDatabase.endTransaction();
        }

        return false;
    }

    public List<Good> getGoods() {
        List<Good> goods = new ArrayList<Good>();
        Cursor cursor = mDatabase.query("goods", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                goods.add(ModelConversionHelper.getGood(cursor));
            }
        } finally {
            cursor.close();
        }
        return goods;
    }

    /*
     * Check if the list of goods retrieved from the local database match
     * the goods provided in the config call(s).
     *
     * Write the new config goods to the local db if not matched or
     * has not been written yet.
     *
     * Return true if successful, false if not.
     */
    public boolean setGoods(List<Good> remoteGoods, boolean isEconomyInfoSucessfulCall) {
        boolean success = true;
        mDatabase.beginTransaction();
        try {
            // Duplicate codes collapse here, and the last row read for a code wins.
            Map<String, Good> localGoods = new HashMap<String, Good>();

            List<Good> local = getGoods();
            for(Good good : local){
                localGoods.put(good.getCode(), good);
            }

            // if current player economy good info was pulled down successfully, clear the goods db
            // then add in each new good as is.
            if (isEconomyInfoSucessfulCall){
                // A full economy response replaces everything, so every stored code is deleted
                // before the remote goods are applied.
                for (Good good : localGoods.values()){
                    removeGood(good);
                }
               localGoods.clear();
            }

            for (Good remote : remoteGoods) {
                // Deleted goods are removed by code whether or not they are stored.
                if (remote.isDeleted()) {
                    EconomyLog.w(LOG_TAG, "GOODS REMOVE DELETED " + remote.getCode());
                    removeGood(remote);
                    localGoods.remove(remote.getCode());
                } else if (localGoods.get(remote.getCode()) == null) {
                    insertGood(remote);
                } else if (!remote.isExactMatch(localGoods.get(remote.getCode()))) {
                    updateGood(remote);
                    localGoods.remove(remote.getCode());
                }
            }
            // Any exception skips this call, so the whole sync, including the reset, rolls back.
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write goods to local database", e);
            success = false;
        } finally {
            mDatabase.endTransaction();
        }

        return success;
    }
}
