package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

import java.util.Map;

/**
 * Notified of the custom attributes fetched or stored, by blob key.
 */
public interface CustomAttributesListener {
    /**
     * Called when the request succeeded.
     */
    void onSuccess(Map<String, Map<String, String>> attributes);

    /**
     * Called when the request failed.
     *
     * @param errorCode The code of the error that occurred.
     * @param errorDescription The description of the error that occurred.
     */
    void onError(EconomyErrorCode errorCode, String errorDescription);
}
