/*
 * Handles the reply to an apply-incentive call by taking the updated player record the server
 * returns, checking its signatures, and only then making it the local player state. Accepted data
 * has the pending local transactions applied on top before it is stored, and the player's zid is
 * adopted if the configuration has none yet. Rejected signatures and parse failures reach the
 * listener as errors, and request failures are split by HTTP status into incentive errors or
 * communication errors.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server response to an apply incentive request.
 */
class EconomyManager$13 implements RemoteRequestListener {
    final EconomyManager economyManager;
    final GenericRequestListener listener;

    EconomyManager$13(EconomyManager economyManager, GenericRequestListener listener) {
        this.economyManager = economyManager;
        this.listener = listener;
    }

    public void onSuccess(JSONObject responseData) {
        try {
            // Get the raw player data
            JSONObject playerJSON = responseData.getJSONObject("player");
            PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJSON);

            // A failed signature check leaves local storage untouched, so player data that does
            // not verify is not stored.
            if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                EconomyTrackHelper.logSignatureError("playerData");
                listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
            } else {
                // Apply the local transactions, then store the player data.
                EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
                LocalStorage.getInstance().setPlayerData(playerData);

                // Only fills a missing zid; an existing one is never overwritten by the value from
                // the server.
                if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                    EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                }

                listener.onSuccess();
            }
        } catch (JSONException e) {
            EconomyLog.e(EconomyManager.LOG_TAG, String.format("Error applying incentive: %s", e.getLocalizedMessage()),e);
            listener.onError(EconomyErrorCode.ParseError, "Could not apply the given incentive to the current user");
        }
    }

    public void onError(int errorCode, String errorString, JSONObject responseData) {
        EconomyErrorCode economyErrorCode = EconomyErrorCode.ServerCommunicationError;
        // Only statuses 428 and 422 map to ApplyIncentiveError; any other status, e.g. 500, ends
        // as ServerCommunicationError.
        if ((errorCode == 428) || (errorCode == 422)){
            economyErrorCode = EconomyErrorCode.ApplyIncentiveError;
        }
        listener.onError(economyErrorCode, errorString);
    }
}
