/*
 * Turns the server's reply to a prepare-incentive call into success or failure for the caller.
 * Success needs the prepared flag to be true, and a missing flag counts as false. Every failure,
 * whether from that flag or from the request itself, is reported as PrepareIncentiveError.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;

import org.json.JSONObject;

/**
 * Handles the server response to a prepare incentive request.
 */
class EconomyManager$12 implements RemoteRequestListener {
    final EconomyManager economyManager;
    final GenericRequestListener listener;

    EconomyManager$12(EconomyManager economyManager, GenericRequestListener listener) {
        this.economyManager = economyManager;
        this.listener = listener;
    }

    public void onSuccess(JSONObject responseData) {
        if (responseData.optBoolean("prepared", false)) {
            listener.onSuccess();
        } else {
            listener.onError(EconomyErrorCode.PrepareIncentiveError, "Could not prepare the given incentive to the current user");
        }
    }

    public void onError(int errorCode, String errorString, JSONObject responseData) {
        listener.onError(EconomyErrorCode.PrepareIncentiveError, errorString);
    }
}
