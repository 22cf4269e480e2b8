package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Notified of the result of applying a coupon code.
 */
public interface ApplyCouponListener {
    /**
     * Called when the request succeeded.
     */
    void onSuccess(TransactionRecord transactionRecord);

    /**
     * Called when the request failed.
     *
     * @param errorCode The code of the error that occurred.
     * @param errorDescription The description of the error that occurred.
     */
    void onError(EconomyErrorCode errorCode, String errorDescription);
}
