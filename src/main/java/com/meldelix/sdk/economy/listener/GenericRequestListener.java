package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Notified when a request to the economy finishes, with success or an error.
 */
public interface GenericRequestListener {
    /**
     * Called when the request succeeded.
     */
    void onSuccess();

    /**
     * Called when the request failed.
     *
     * @param errorCode The code of the error that occurred.
     * @param errorDescription The description of the error that occurred.
     */
    void onError(EconomyErrorCode errorCode, String errorDescription);
}
