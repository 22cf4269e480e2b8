/*
 * Relays the server's decision on whether a purchase screen should reject, recording success or
 * failure through EconomyTrackHelper before notifying the listener. A missing reject flag counts
 * as false. Request failures log the numeric status as text, e.g. 503 becomes "503", and reach the
 * listener as ServerCommunicationError.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.ScreenPurchaseListener;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import org.json.JSONObject;

/**
 * Handles the server response to a should-show-screen request.
 */
class EconomyManager$17 implements RemoteRequestListener {
    final EconomyManager economyManager;
    final ScreenPurchaseListener screenPurchaseListener;

    EconomyManager$17(EconomyManager economyManager, ScreenPurchaseListener screenPurchaseListener) {
        this.economyManager = economyManager;
        this.screenPurchaseListener = screenPurchaseListener;
    }

    public void onSuccess(JSONObject responseData) {
        boolean shouldReject = responseData.optBoolean("reject", false);

        EconomyTrackHelper.LogScreenSuccess();

        screenPurchaseListener.onSuccess(shouldReject);
    }

    public void onError(int errorCode, String errorString, JSONObject jsonObject) {
        // Convert the int to a string.
        String errorCodeAsString = Integer.toString(errorCode);
        EconomyTrackHelper.LogScreenFailure(errorCodeAsString);

        screenPurchaseListener.onError(EconomyErrorCode.ServerCommunicationError, errorString);
    }
}
