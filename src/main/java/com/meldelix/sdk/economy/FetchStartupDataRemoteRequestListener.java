/*
 * Turns the JSON response of the startup data request into local state and forwards the outcome to
 * a GenericRequestListener. A successful response is accepted only after the player data and game
 * config pass their signature checks. The game config, currencies, player data, zid, goods,
 * catalog, messages, counters and server time are then stored in that order, and currencies, goods
 * and catalog are skipped when the online catalog is disabled. Server errors, parse failures and
 * success reach the listener on new threads, but signature failures reach it on the calling
 * thread. Both callbacks clear the manager's fetching-startup flag and pass any catalog_version in
 * the response to the manager.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.GameConfigData;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote request listener for fetching initial startup data.
 */
public class FetchStartupDataRemoteRequestListener implements RemoteRequestListener {

    private static final String LOG_TAG = FetchStartupDataRemoteRequestListener.class.getSimpleName();
    /**
     * Receives every outcome. The signature-failure paths call it without a null check, while the
     * success notification is skipped when it is null.
     */
    GenericRequestListener listener;

    FetchStartupDataRemoteRequestListener(GenericRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(final int statusCode, final String statusMessage, JSONObject response) {
        EconomyLog.e(LOG_TAG, "Fetch Startup failure: " + statusMessage);
        EconomyTrackHelper.LogStartupDataFetchFailure(Integer.toString(statusCode));

        // Cleared before the listener thread is started, so the listener observes the request as
        // finished.
        EconomyManager.getSharedManager().setFetchingStartupData(false);

        //Notify the listener on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FetchStartupDataRemoteRequestListener.this.listener.onError(EconomyErrorCode.ServerCommunicationError, statusMessage);
            }
        }).start();

        // The error body may be absent. When it is present, optString does not throw on a missing
        // key, so handleCatalogVersion is called even without a catalog_version field.
        if (response != null) {
            String catalogVersion = response.optString("catalog_version");
            EconomyManager.getSharedManager().handleCatalogVersion(catalogVersion);
        }
    }

    @Override
    public void onSuccess(JSONObject result) {
        EconomyLog.i(LOG_TAG, "Fetch startup data success");
        EconomyTrackHelper.logStartupSuccess();
        try {
            boolean canUseOnlineCatalog = EconomyConfiguration.sharedConfiguration().canUseOnlineCatalog();
            // getJSONObject throws JSONException when the key is missing or is not an object,
            // which lands in the catch below and is reported as ParseError.
            JSONObject playerNode = result.getJSONObject("player");
            PlayerData dataFromServer = LocalStorage.getInstance().parsePlayerData(playerNode);

            // Both signature checks run before any of the stores below, and a failure returns
            // early; the finally block still clears the fetching flag.
            boolean playerSigned = LocalStorage.getInstance().checkPlayerDataSignatures(dataFromServer);

            if (!playerSigned) {
                listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                return;
            }

            GameConfigData parsedGameConfig = LocalStorage.getInstance().parseGameConfigData(result);
            // A game config that parses to null is reported with the same signature error message
            // as a failed check.
            if (parsedGameConfig != null) {
                if (!LocalStorage.getInstance().CheckGameConfigDataSignature(parsedGameConfig)) {
                    listener.onError(EconomyErrorCode.ServerCommunicationError,
                            "could not verify data signature");
                    return;
                } else {
                    EconomyConfiguration.sharedConfiguration().setGameConfig(parsedGameConfig);
                }
            }else{
                listener.onError(EconomyErrorCode.ServerCommunicationError,
                        "could not verify data signature");
                return;
            }
            // Runs only after the verified game config has been stored in the shared
            // configuration.
            EconomyManager.getSharedManager().setPlayTestStore();
            EconomyManager.getSharedManager().overrideDefaultRuntimeValues();

            //If we are not using the online catalog we dont update any of the following
            if (canUseOnlineCatalog) {
                JSONObject currenciesNode = result.getJSONObject("virtual_currency_config");
                List<Currency> currencies = LocalStorage.getInstance().parseCurrency(currenciesNode);
                LocalStorage.getInstance().setCurrencyConfig(currencies);
            } else {
                EconomyLog.i(LOG_TAG, "syncCurrenciesFromJson skipped because of online catalog is disabled ");
            }

            // With no pending local transactions, the server player data goes through
            // applyLocalTransactions and is stored. Otherwise only the server zid is kept, so
            // pending local changes are not overwritten.
            if (!EconomyTransactionManager.getInstance().hasTransactions()) {
                EconomyTransactionManager.getInstance()
                        .applyLocalTransactions(dataFromServer);
                LocalStorage.getInstance().setPlayerData(dataFromServer);
            } else {
                EconomyLog.i(LOG_TAG, "Skipping set player data because of outstanding transactions.");
                //We would atleast store the server zid if we cant overwrite player data becasue of local store
                LocalStorage.getInstance().setServerZid(dataFromServer.getZid());
            }

            // Taken from the server data whether or not the player data was stored.
            EconomyManager.getSharedManager().realTransactionCount = dataFromServer.getRealTransactionCount();

            //Store the server zid if no zid is configured yet
            if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                EconomyConfiguration.sharedConfiguration().setZid(dataFromServer.getZid());
            }

            //If we are not using the online catalog we dont update any of the following
            if(canUseOnlineCatalog){
                LocalStorage.getInstance().updateGoods(result);
            }else{
                EconomyLog.i(LOG_TAG, "syncGoodsFromJson skipped because of online catalog is disabled ");
            }

            //If we are not using the online catalog we dont update any of the following
            if (canUseOnlineCatalog) {
                LocalStorage.getInstance().updateCatalog(result);
            } else {
                EconomyLog.i(LOG_TAG, "syncCatalog skipped because of online catalog is disabled ");
            }

            //Update player messages
            LocalStorage.getInstance().updatePlayerMessages(playerNode);

            //Get the last counter data
            LocalStorage.getInstance().loadCountersIfPresent();
            LocalStorage.getInstance().syncServerTime(result);
            //Notify the Listener
            if (this.listener != null) {
                EconomyManager.getSharedManager().setFetchingStartupData(false);
                // Records a successful run at the current time for the periodic sync task.
                EconomyManager.getSharedManager().getPeriodicSyncTask().updateLastRun(true, new Date());

                //Notify the listener on a separate thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EconomyTrackHelper.LogStartupDataFetchSuccess();
                        listener.onSuccess();
                    }
                }).start();
            }

            if (result != null) {
                String catalogVersion = result.optString("catalog_version");
                EconomyManager.getSharedManager().handleCatalogVersion(catalogVersion);
            }
        } catch (final JSONException e) {
            EconomyTrackHelper.logParseError("startup");
            EconomyLog.e(LOG_TAG, "Could not parse startup json properly", e);
            EconomyManager.getSharedManager().setFetchingStartupData(false);

            //Notify the listener on a separate thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
            }).start();
        } finally {
            // Runs on every exit from onSuccess, including the early returns and the exception
            // path.
            EconomyManager.getSharedManager().setFetchingStartupData(false);
        }
    }

}
