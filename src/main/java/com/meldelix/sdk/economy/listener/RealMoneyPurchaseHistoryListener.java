package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.List;

/**
 * Notified of the real money purchase history fetched from the server.
 */
public interface RealMoneyPurchaseHistoryListener {
    /**
     * Called when the request succeeded.
     */
    void onSuccess(List<RealMoneyPurchase> purchases);

    /**
     * Called when the request failed.
     *
     * @param errorCode The code of the error that occurred.
     * @param errorDescription The description of the error that occurred.
     */
    void onError(EconomyErrorCode errorCode, String errorDescription);
}
