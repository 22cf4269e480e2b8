/*
 * Wraps a game configuration JSON object with its signature and reads typed settings from it on
 * every call. A flag is true only when its value, read as a string, is exactly "true", so a
 * missing key or any other text gives false. The int and long helpers fall back to
 * DefaultRuntimeValues when the key is absent, empty or not parseable.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.util.EconomyConstants.DefaultRuntimeValues;
import com.meldelix.sdk.economy.util.EconomyLog;

import org.json.JSONObject;

public class GameConfigData {
    private static final String LOG_TAG = GameConfigData.class.getSimpleName();

    private JSONObject mRawData;
    private String mGameConfigSignature;

    public GameConfigData(JSONObject rawData, String gameConfigSignature) {
        mGameConfigSignature = gameConfigSignature;
        mRawData = rawData;
    }

    /**
     * Reads the value as a string so both a JSON number and a numeric string parse, e.g. 50 or
     * "50" give 50, while 5.5 or "abc" logs and returns nDefault.
     */
    private int optInt(String key, int nDefault) {
        int nRet = nDefault;

        String szValue = mRawData.optString(key);

        // optString yields an empty string for a missing key, so absent keys go straight to the
        // default without a log entry.
        if (szValue != null && szValue.length() != 0) {
            try {
                nRet = Integer.parseInt(szValue);
            }
            catch (NumberFormatException e) {
                EconomyLog.e(LOG_TAG, "parse int failed");
            }
        }

        return nRet;
    }

    /**
     * Same rules as optInt but in long range, so values beyond int range still parse.
     */
    private long optLong(String key, long nDefault) {
        long nRet = nDefault;

        String szValue = mRawData.optString(key);

        if (szValue != null && szValue.length() != 0) {
            try {
                nRet = Long.parseLong(szValue);
            }
            catch (NumberFormatException e) {
                EconomyLog.e(LOG_TAG, "parse long failed");
            }
        }

        return nRet;
    }

    public boolean allowNegativeBalances() {
        // The comparison is case-sensitive: a JSON true reads as "true" and counts, but "True" or
        // "1" gives false.
        String szStr = mRawData.optString("allow_negative_balances", "false");
        return szStr.equals("true");
    }

    public boolean allowNegativeGoods() {
        String szStr = mRawData.optString("allow_negative_goods", "false");
        return szStr.equals("true");
    }

    public boolean batchVirtualTransactions() {
        String szStr = mRawData.optString("batch_virtual_transactions", "false");
        return szStr.equals("true");
    }

    public boolean duplicateCreateIap() {
        String szStr = mRawData.optString("duplicate_create_iap", "false");
        return szStr.equals("true");
    }

    public boolean duplicateHandleIap() {
        String szStr = mRawData.optString("duplicate_handle_iap", "false");
        return szStr.equals("true");
    }

    public int eventSenderInterval() {
        // Unlike the int settings below, this uses JSONObject.optInt directly, so a non-numeric
        // value falls back to the default without a log entry.
        return mRawData.optInt("event_send_interval", DefaultRuntimeValues.EVENT_SENDER_INTERVAL);
    }

    public String getGameConfigSignature() {
        return mGameConfigSignature;
    }

    /**
     * Returns the held object itself, so changes the caller makes alter what later getters read.
     */
    public JSONObject getRawData() {
        return mRawData;
    }

    public boolean getSkipChecksums() {
        String szStr = mRawData.optString("skip_checksums", "false");
        return (szStr.equals("true"));
    }

    public boolean getSuppressVirtualTransactions() {
        // virtual transactions are always suppressed, regardless of config
        return true;
    }

    public long getTransactionSenderInterval() {
        return optLong("transaction_sender_interval", DefaultRuntimeValues.TRANSACTION_SENDER_INTERVAL);
    }

    public int getVirtualTransactionsMaxBatchSize() {
        return optInt("virtual_transactions_max_batch_size", DefaultRuntimeValues.TRANSACTION_MAX_BATCH_SIZE);
    }

    public int getVirtualTransactionsQueueSendTrigger() {
        return optInt("virtual_transactions_queue_send_trigger", DefaultRuntimeValues.TRANSACTION_QUEUE_SEND_TRIGGER);
    }

    public boolean isInPlayTest() {
        String szStr = mRawData.optString("play_test_game", "false");
        return szStr.equals("true");
    }
}
