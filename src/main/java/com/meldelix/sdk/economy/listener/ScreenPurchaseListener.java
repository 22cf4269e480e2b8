package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Notified of the server's answer to a purchase screening request.
 */
public interface ScreenPurchaseListener {
    /**
     * Called when the request succeeded.
     */
    void onSuccess(boolean rejected);

    /**
     * Called when the request failed.
     *
     * @param errorCode The code of the error that occurred.
     * @param errorDescription The description of the error that occurred.
     */
    void onError(EconomyErrorCode errorCode, String errorDescription);
}
