/*
 * Processes the server's answer to a checkpoint revert. On success it reads the player's track
 * from the response and stores it locally. It then re-tags the transactions incurred after the
 * given checkpoint with that track, tells the caller, and commits those transactions. On failure
 * the code field of the error body decides the outcome: INVALID_TRACK_CHECKPOINT wipes all local
 * data and reports InvalidRevertCheckpointError, and anything else is a ServerCommunicationError.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server response to a checkpoint revert request.
 */
class EconomyManager$11 implements RemoteRequestListener {
    final EconomyManager economyManager;
    final GenericRequestListener listener;
    /**
     * Checkpoint the revert targeted; it selects which incurred transactions get the new track and
     * which are committed afterwards.
     */
    final int currentCheckpoint;

    EconomyManager$11(EconomyManager economyManager, GenericRequestListener listener, int currentCheckpoint) {
        this.economyManager = economyManager;
        this.listener = listener;
        this.currentCheckpoint = currentCheckpoint;
    }

    public void onSuccess(JSONObject responseData) {
        try {
            // If the server didn't supply the player, treat it as an error.
            if (responseData.has("player") == false){
                listener.onError(EconomyErrorCode.ParseError, "No player data in response");
            }
            else {
                JSONObject playerJson = responseData.getJSONObject("player");

                int serverTrack = playerJson.getInt("track");
                LocalStorage.getInstance().setTrack(serverTrack);
                // The in-memory queue and the stored copy are both re-tagged so that they agree on
                // the track; updating only one would leave them tagged differently.
                EconomyTransactionManager.getInstance().updateIncurredTransactionsTrack(serverTrack, currentCheckpoint);
                LocalStorage.getInstance().updateIncurredTransactionsTrack(serverTrack, currentCheckpoint);

                // After revert, call the listener onSuccess event.
                listener.onSuccess();

                // Then kick off commits for the transactions incurred after the checkpoint.
                // Just call it with success, and let it dispatch events.
                EconomyTransactionManager.getInstance().commitIncurredTransactions(currentCheckpoint, true);
            }
        } catch (JSONException e) {
            // A malformed player object, such as a missing or non-integer track, surfaces as an
            // unchecked exception instead of a listener error.
            throw new RuntimeException(e);
        }
    }

    public void onError(int errorCode, String errorString, JSONObject jsonObject) {
        if (listener != null) {
            String errorReason = null;
            if (jsonObject != null){
                errorReason = jsonObject.optString("code", "");
            }

            if (EqualsUtils.areEqual(errorReason, "INVALID_TRACK_CHECKPOINT")){
                economyManager.clearAllData();
                listener.onError(EconomyErrorCode.InvalidRevertCheckpointError, errorString);
            } else {
                listener.onError(EconomyErrorCode.ServerCommunicationError, errorString);
            }
        }
    }
}
