package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;

/**
 * Notified of the transaction history read from local storage.
 */
public interface TransactionHistoryListener {
    /**
     * Called when the request succeeded.
     */
    void onSuccess(List<TransactionRecord> transactionRecords);

    /**
     * Called when the request failed.
     *
     * @param errorCode The code of the error that occurred.
     * @param errorDescription The description of the error that occurred.
     */
    void onError(EconomyErrorCode errorCode, String errorDescription);
}
