/*
 * Handles the reply to a coupon code request. A successful reply carries the updated player
 * record, which is signature-checked, layered with pending local transactions and stored. It also
 * carries a virtual transaction describing what the coupon granted, which is rebuilt as a finished
 * TransactionRecord with its currency and good adjustments and handed to the listener. Errors are
 * split by the server's error_reason into already-used and invalid coupon codes. On success after
 * verification, and on any failure that returned a body, the catalog_version in the response is
 * passed to handleCatalogVersion.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.ApplyCouponListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server response to an apply coupon code request.
 */
class EconomyManager$14 implements RemoteRequestListener {
    final EconomyManager economyManager;
    final ApplyCouponListener listener;

    EconomyManager$14(EconomyManager economyManager, ApplyCouponListener listener) {
        this.economyManager = economyManager;
        this.listener = listener;
    }

    public void onSuccess(JSONObject responseData) {
        try {
            // Get the raw player data
            JSONObject playerJSON = responseData.getJSONObject("player");
            PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJSON);

            // If the signatures do not verify, nothing is stored, no transaction record is built
            // and the catalog version is not checked.
            if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                EconomyTrackHelper.logSignatureError("playerData");
                listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
            } else {
                // Apply the local transactions, then store the player data.
                EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
                LocalStorage.getInstance().setPlayerData(playerData);

                if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                    EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                }

                // getJSONObject throws when "virtual_transaction" is absent, so the null check
                // never skips; a missing key ends in the error reported below.
                JSONObject virtualTransactionJsonData = responseData.getJSONObject("virtual_transaction");
                if (virtualTransactionJsonData != null) {
                    String virtualTransactionIdentifier = virtualTransactionJsonData.getString("transaction_identifier");
                    // occurred_at must parse as an ISO 8601 timestamp; it becomes the record's
                    // finish date.
                    Date dateFinished = DateUtils.dateFromISO8601(virtualTransactionJsonData.getString("occurred_at"));
                    String name = virtualTransactionJsonData.getString("reason");
                    // The three adjustment arrays are read with optJSONArray, so an absent one is
                    // passed as null instead of failing the parse.
                    List<AccountAdjustmentRecord> accountAdjustmentRecordList =
                            Item.parseAdjustments(virtualTransactionJsonData.optJSONArray("virtual_currency_adjustments"),
                                    virtualTransactionJsonData.optJSONArray("good_adjustments"),
                                    virtualTransactionJsonData.optJSONArray("good_adjustment_expiries"));

                    // The record is built as already FINISHED, with its identifier, date and
                    // reason taken from the response; the remaining constructor arguments are
                    // filled with null, -1 and false.
                    TransactionRecord transactionRecord = new TransactionRecord(
                            virtualTransactionIdentifier,
                            dateFinished,
                            TransactionRecord.Status.FINISHED,
                            null, name, -1, -1, null, null, false,
                            null);
                    transactionRecord.setAdjustments(accountAdjustmentRecordList);

                    // The listener hears of success after the player data has been stored and
                    // before the catalog version is handled.
                    listener.onSuccess(transactionRecord);
                }

                if (responseData != null) {
                    String catalogVersion = responseData.optString("catalog_version");
                    economyManager.handleCatalogVersion(catalogVersion);
                }
            }
        } catch (JSONException e) {
            // Any missing required key or bad value, in the player record or in the transaction,
            // ends here; if the failure is in the transaction part, the player data has already
            // been stored by then.
            listener.onError(EconomyErrorCode.ServerCommunicationError, "could not parse server response");
        }
    }

    public void onError(int errorCode, String errorString, JSONObject jsonObject) {
        if (listener != null) {
            String errorReason = null;
            if (jsonObject != null){
                errorReason = jsonObject.optString("error_reason", "");
            }

            // Only these two reasons count as an already-used code; any other reason, an empty one
            // from a body without error_reason, or null when there is no body, is reported as an
            // invalid code.
            if (EqualsUtils.areEqual(errorReason, "COUPON_CODE_USED_BY_PLAYER") ||
                    EqualsUtils.areEqual(errorReason, "COUPON_CODE_USED_UP")) {
                listener.onError(EconomyErrorCode.AlreadyUsedCouponCodeError, errorString);
            } else {
                listener.onError(EconomyErrorCode.InvalidCouponCodeError, errorString);
            }
        }

        // Runs even when the listener is null, so the catalog version is still handled on every
        // failed request that returned a body.
        if (jsonObject != null) {
            String catalogVersion = jsonObject.optString("catalog_version");
            economyManager.handleCatalogVersion(catalogVersion);
        }
    }
}
