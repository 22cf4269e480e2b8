/*
 * Backfills local storage with real money purchases held on the server. update compares how many
 * real transaction records are stored with a limit, and only when fewer are stored does it ask
 * EconomyManager for the purchase history through a nested listener. That listener turns each
 * purchase not yet stored into a TransactionRecord, saves it, and reports the newly saved records
 * to the optional synced listener.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.LocalTransactionSyncedListener;
import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.ArrayList;
import java.util.List;

public class LocalTransactionUpdater {

    private static final String ECONOMY_LOG_TAG = "LOCAL_TRANSACTION_UPDATER";
    private static final String TRANSACTION_RECORD_REASON = "Syncing server transaction to device.";

    /**
     * May be null, in which case the sync still runs but nobody is told the result.
     */
    private LocalTransactionSyncedListener syncedListener;

    public LocalTransactionUpdater() {

    }

    public LocalTransactionUpdater(LocalTransactionSyncedListener listener) {
        this.syncedListener = listener;
    }

    public void setSyncedListener(LocalTransactionSyncedListener syncedListener) {
        this.syncedListener = syncedListener;
    }

    /**
     * The limit is the number of records the caller expects; a stored count equal to or above it
     * skips the network fetch entirely.
     */
    public void update(int limit) {
        int maxTransactions = LocalStorage.getInstance().getAllRealTransactionRecords().size();

        if (maxTransactions >= limit) {
            EconomyLog.i(ECONOMY_LOG_TAG, "No update needed. The client has all transactions in storage.");
        } else {
            // The current listener is captured now, so a later setSyncedListener does not affect a
            // fetch already in flight.
            LocalTransactionUpdaterRealMoneyPurchaseHistoryListener listener = new LocalTransactionUpdaterRealMoneyPurchaseHistoryListener(this.syncedListener);
            EconomyManager.getSharedManager().fetchRealMoneyPurchaseHistory(listener);
        }

    }

    public static class LocalTransactionUpdaterRealMoneyPurchaseHistoryListener implements RealMoneyPurchaseHistoryListener {

        private LocalTransactionSyncedListener gameCallback;
        private TransactionRecordAdapter transactionRecordAdapter = new TransactionRecordAdapter();

        public LocalTransactionUpdaterRealMoneyPurchaseHistoryListener(LocalTransactionSyncedListener callback) {
            this.gameCallback = callback;
        }

        /**
         * Errors are logged and passed on unchanged; nothing is written to storage.
         */
        @Override
        public void onError(EconomyErrorCode error, String message) {
            EconomyLog.w("LOCAL_TRANSACTION_UPDATER", "Error occurred when fetching real money purchase history. code=" + error.getErrorCode() + ",message=" + message);

            if (this.gameCallback != null) {
                this.gameCallback.onError(error, message);
            }
        }

        @Override
        public void onSuccess(List<RealMoneyPurchase> purchases) {

            List<TransactionRecord> transactionRecords = new ArrayList<>();
            // Each purchase is looked up by its transaction identifier, so one already stored or
            // repeated in the list is added only once.
            for (RealMoneyPurchase i : purchases) {
                String transactionIdentifier = i.getTransactionIdentifier();

                if (LocalStorage.getInstance().getTransactionRecord(transactionIdentifier) != null) {
                    EconomyLog.d("LOCAL_TRANSACTION_UPDATER", "Real money purchase already in storage. id=" + transactionIdentifier);
                    continue;
                }

                // A fresh context per purchase gives every synced record the same fixed reason
                // text.
                TransactionRecordAdapter.Context context = new TransactionRecordAdapter.Context();
                context.setReasonForRecord(TRANSACTION_RECORD_REASON);

                TransactionRecord record = transactionRecordAdapter.create(i, context);
                // A failed store skips that purchase and leaves it out of the reported list, while
                // the loop carries on with the rest.
                if (!LocalStorage.getInstance().addTransactionRecord(record)) {
                    EconomyLog.w("LOCAL_TRANSACTION_UPDATER", "Unable to sync transaction to storage. id=" + transactionIdentifier);
                    continue;
                }

                transactionRecords.add(record);
            }

            // When every purchase was already stored or failed to store, no success callback fires
            // at all, so callers cannot tell that case from a still-running fetch.
            if (!transactionRecords.isEmpty() && this.gameCallback != null) {
                this.gameCallback.onSuccess(transactionRecords);
            }
        }
    }
}
