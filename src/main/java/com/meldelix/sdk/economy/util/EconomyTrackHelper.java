/*
 * Counts economy SDK events and exceptions by sending them to the Track service. Each public
 * method maps one fixed outcome to a counter name, a kingdom, an optional phylum and class, a
 * count of 1 and a sample rate. All of them funnel into the six-argument logCount. That method
 * reads the shared EconomyConfiguration on every call and drops the count outside the NONE and
 * SMOKE test environments or when there is no token. Otherwise it builds a string map in which the
 * game id and game SKU id fill the first two free taxonomy levels, and forwards it as JSON to
 * EconomyTrack.logCount, except for GWF, OMGPOP or absent snids. The class keeps no state of its
 * own, so no call order is required.
 */
package com.meldelix.sdk.economy.util;

import android.content.Context;

import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.EconomyManager.TestEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Interface to the Track backend service for economy event and exception counters.
 */
public class EconomyTrackHelper {
    private static final String LOG_TAG = "EconomyTrackHelper";
    /**
     * Keys for the five taxonomy levels: the caller's values fill the first levels, and logCount
     * puts game id and game SKU id into the next two free ones.
     */
    private static final String KINGDOM = "kingdom";
    private static final String PHYLUM = "phylum";
    private static final String CLASS = "class";
    private static final String FAMILY = "family";
    private static final String GENUS = "genus";
    private static final String COUNTER = "counter";
    private static final String CLIENT_TIMESTAMP = "clientDeviceTs";
    private static final String OVERRIDE_SNID = "overrideSnid";
    private static final String CLIENT_ID = "clientId";
    private static final String VALUE = "value";
    private static final String SAMPLE_RATE = "sampleRate";
    /**
     * The two counter names; events record flow outcomes, and exceptions record error conditions
     * whose kingdom is the error name.
     */
    private static final String ECONOMY_EVENTS = "economyEvent";
    private static final String ECONOMY_EXCEPTIONS = "economyExceptions";

    /**
     * Takes a context but ignores it, so callers need not call this before any log method.
     */
    public static void initialize(Context context) {
        // Do nothing
    }

    /**
     * The fetch, startup, virtual transaction and reattempt counters pass a sample rate of 0.01.
     * The purchase, restore and screen counters use the five-argument overload, which sends a rate
     * of 1.
     */
    public static void logCatalogFetchInitiated() {
        logCount(ECONOMY_EVENTS, "fetchCatalog", "initiated", null, 1, 0.01);
    }


    public static void logCatalogFetchSuccess() {
        logCount(ECONOMY_EVENTS, "fetchCatalog", "success", null, 1, 0.01);

    }


    /**
     * A null reason leaves the class level empty, so logCount shifts game id into class and SKU id
     * into family instead of family and genus.
     */
    public static void logCatalogFetchFailure(String reason) {
        logCount(ECONOMY_EVENTS, "fetchCatalog", "failure", reason, 1, 0.01);

    }


    public static void logCurrenciesAndGoodsFetchSuccess() {
        logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "success", null, 1, 0.01);

    }


    public static void logCurrenciesAndGoodsFetchFailure(String reason) {
        logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "failure", reason, 1, 0.01);

    }


    public static void logCurrenciesAndGoodsFetchInitiated() {
        logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "initiated", null, 1, 0.01);

    }


    public static void logStartupSuccess() {
        logCount(ECONOMY_EVENTS, "startup", "success", null, 1, 0.01);

    }


    public static void logStartupFailure(String reason) {
        logCount(ECONOMY_EVENTS, "startup", "failure", reason, 1, 0.01);

    }


    public static void logStartupInitiated() {
        logCount(ECONOMY_EVENTS, "startup", "initiated", null, 1, 0.01);

    }


    public static void logStartupNewUser() {
        logCount(ECONOMY_EVENTS, "startup", "newUser", null, 1, 0.01);
    }


    public static void logStartupExistingUser() {
        logCount(ECONOMY_EVENTS, "startup", "existingUser", null, 1, 0.01);

    }


    public static void logStartupDifferentUser() {
        logCount(ECONOMY_EVENTS, "startup", "differentUser", null, 1, 0.01);

    }


    /**
     * No sample rate is given here, so the five-argument overload sends it with a rate of 1.
     */
    public static void logPurchaseRestoreInitiated() {
        logCount(ECONOMY_EVENTS, "restorePurchases", "initiated", null, 1);

    }


    public static void logPurchaseRestoreCompleted() {
        logCount(ECONOMY_EVENTS, "restorePurchases", "completed", null, 1);

    }


    public static void logPurchaseRestoreFailure(String reason) {
        logCount(ECONOMY_EVENTS, "restorePurchases", "failure", reason, 1);

    }


    public static void logRealMoneyPurchaseFinished() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "finished", null, 1);

    }


    public static void LogRealMoneyPurchaseCallPaymentProcessor() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "callPaymentProcessor", null, 1);

    }


    public static void LogRealMoneyPurchaseSuccessPendingGrant() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "successPendingGrant", null, 1);
    }


    public static void logRealMoneyPurchaseRetryHandle() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "retryHandle", null, 1);

    }


    public static void logRealMoneyPurchaseReceiptRejected() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "receiptRejected", null, 1);

    }


    public static void logRealMoneyPurchaseHandle() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "handle", null, 1);

    }


    public static void logRealMoneyPurchaseScreenRejected() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "screenRejected", null, 1);

    }


    public static void logRealMoneyPurchaseCancelled() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "cancelled", null, 1);

    }


    public static void logRealMoneyPurchaseInitiated() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "initiated", null, 1);

    }


    public static void logRealMoneyPurchaseFailure(String reason) {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "failure", reason, 1);

    }


    public static void logRealMoneyPurchaseSuccess() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "success", null, 1);

    }


    public static void LogScreenInitiated() {
        logCount(ECONOMY_EVENTS, "screen", "initiated", null, 1);

    }


    public static void LogScreenSuccess() {
        logCount(ECONOMY_EVENTS, "screen", "success", null, 1);

    }


    public static void LogScreenFailure(String reason) {
        logCount(ECONOMY_EVENTS, "screen", "failure", reason, 1);

    }


    public static void logRealMoneyPurchaseClosed() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "closed", null, 1);

    }


    public static void logRealMoneyPurchaseClosursWarning() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "closureWarning", null, 1);

    }


    public static void logRealMoneyPurchaseFailureClosed() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "failureClosed", null, 1);

    }


    public static void logRealMoneyPurchaseWarning() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "warning", null, 1);

    }


    public static void LogStartupDataFetchFailure(String reason) {
        logCount(ECONOMY_EVENTS, "fetchStartupData", "failure", reason, 1, 0.01);

    }


    public static void LogStartupDataFetchSuccess() {
        logCount(ECONOMY_EVENTS, "fetchStartupData", "success", null, 1, 0.01);

    }


    public static void LogStartupDataFetchInitiated() {
        logCount(ECONOMY_EVENTS, "fetchStartupData", "initiated", null, 1, 0.01);

    }


    public static void logPlayerDetailsFetchFailure(String reason) {
        logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "failure", reason, 1, 0.01);

    }


    public static void logPlayerDetailsFetchInitiated() {
        logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "initiated", null, 1, 0.01);

    }


    public static void logPlayerDetailsFetchSuccess() {
        logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "success", null, 1, 0.01);

    }


    /**
     * Shares the "failure" phylum with insufficient funds; only the fixed class value "tooLarge"
     * tells the two apart.
     */
    public static void logVirtualTransactionTooLarge() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "failure", "tooLarge", 1, 0.01);

    }


    public static void logVirtualTransactionSuccess() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "success", null, 1, 0.01);

    }


    public static void logVirtualTransactionWarning() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "warning", null, 1, 0.01);

    }


    public static void logVirtualTransactionRejected() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "rejected", null, 1, 0.01);

    }


    public static void logVirtualTransactionInsufficientFunds() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "failure", "insufficientFunds", 1, 0.01);

    }


    /**
     * Turns the transaction type into a capitalised class value, for example SPEND becomes
     * "Spend". A null type makes the enum switch throw NullPointerException before anything is
     * logged.
     */
    public static void logVirtualTransactionInitiated(VirtualTransactionType type) {
        String reason;
        switch (type) {
            case PURCHASE:
                reason = "Purchase";
                break;
            case GIFT:
                reason = "Gift";
                break;
            case SPEND:
                reason = "Spend";
                break;
            case REWARD:
                reason = "Reward";
                break;
            case EXCHANGE:
                reason = "Exchange";
                break;
            // GENERAL has no case of its own and reaches "General" through this default, as would
            // any constant added to the enum later.
            default:
                reason = "General";
                break;
        }

        logCount(ECONOMY_EVENTS, "virtualTransaction", "initiated", reason, 1, 0.01);

    }


    /**
     * Exception counters pass a null phylum, so the game id and SKU id land in phylum and class.
     */
    public static void logManagerNotStarted() {
        logCount(ECONOMY_EXCEPTIONS, "managerNotStarted", null, null, 1);

    }

    /**
     * The DAPI URL becomes the phylum. A null URL gives the same shape as an exception with no
     * detail, with game ids in phylum and class.
     */
    public static void logSignatureError(String dapiUrl) {
        logCount(ECONOMY_EXCEPTIONS, "signatureError", dapiUrl, null, 1);

    }


    public static void logParseError(String dapiUrl) {
        logCount(ECONOMY_EXCEPTIONS, "parseError", dapiUrl, null, 1);

    }


    public static void logSyncTimeout() {
        logCount(ECONOMY_EXCEPTIONS, "syncTimeout", null, null, 1);

    }


    public static void logAfterVirtualTransactionAdjustmentNeeded() {
        logCount(ECONOMY_EXCEPTIONS, "virtualTransactionAdjustment", null, null, 1);

    }


    public static void logOutOfSyncError() {
        logCount(ECONOMY_EXCEPTIONS, "outOfSyncError", null, null, 1);

    }


    public static void logDatabaseInitializationError() {
        logCount(ECONOMY_EXCEPTIONS, "databaseInitializationError", null, null, 1);

    }


    public static void logClearData() {
        logCount(ECONOMY_EXCEPTIONS, "clearData", null, null, 1);

    }


    public static void logReattemptPurchasesFailure(String reason) {
        logCount(ECONOMY_EVENTS, "reattemptPurchases", "failure", reason, 1, 0.01);

    }

    /**
     * Sends with a sample rate of 1, meaning every occurrence is counted.
     */
    private static void logCount(String counter, String recursiveKingdom, String recursivePhylum,
                                 String recursiveClass, int count) {
        logCount(counter, recursiveKingdom, recursivePhylum, recursiveClass, count, 1);
    }

    /**
     * Fills the taxonomy from left to right and stops at the first null, so a non-null class after
     * a null phylum is ignored.
     */
    private static void logCount(String counter, String recursiveKingdom, String recursivePhylum,
                                 String recursiveClass, int count, double sampleRate) {

        // Only production (NONE) and SMOKE sessions report; any other test environment logs a
        // message and returns without sending.
        if (EconomyConfiguration.sharedConfiguration()
                .getTestEnvironment() != TestEnvironment.NONE && EconomyConfiguration.sharedConfiguration()
                .getTestEnvironment() != TestEnvironment.SMOKE) {
            EconomyLog.i(LOG_TAG, "Track not enabled for Staging DAPI or Development");
        } else if (EconomyConfiguration.sharedConfiguration().getToken() == null) {
            EconomyLog.i(LOG_TAG, "Track call cannot be made without token");
        } else {
            int gameId = EconomyConfiguration.sharedConfiguration().getGameId();
            int gameSkuId = EconomyConfiguration.sharedConfiguration().getGameSkuId();
            // The client id is the constant 3 on every call, not read from configuration.
            String clientId = String.valueOf(3);
            Snid customSnid = EconomyConfiguration.sharedConfiguration().getSnid();
            Map<String, String> trackProperties = new HashMap<String, String>();
            // The timestamp is the device clock in milliseconds, taken when the map is built
            // rather than when the service receives it.
            String currentTimestamp = String.valueOf(System.currentTimeMillis());
            String counts = String.valueOf(count);

            // Every value is stored as a string, so the count 1 and rate 0.01 travel as "1" and
            // "0.01".
            trackProperties.put(VALUE, counts);
            trackProperties.put(SAMPLE_RATE, String.valueOf(sampleRate));
            trackProperties.put(KINGDOM, recursiveKingdom);

            // Example: logStartupNewUser with game id 12 and SKU id 34 gives kingdom startup,
            // phylum newUser, class 12 and family 34, through the middle branch.
            if (recursivePhylum == null) {
                trackProperties.put(PHYLUM, String.valueOf(gameId));
                trackProperties.put(CLASS, String.valueOf(gameSkuId));
            } else if (recursiveClass == null) {
                trackProperties.put(PHYLUM, recursivePhylum);
                trackProperties.put(CLASS, String.valueOf(gameId));
                trackProperties.put(FAMILY, String.valueOf(gameSkuId));
            } else {
                trackProperties.put(PHYLUM, recursivePhylum);
                trackProperties.put(CLASS, recursiveClass);
                trackProperties.put(FAMILY, String.valueOf(gameId));
                trackProperties.put(GENUS, String.valueOf(gameSkuId));
            }

            trackProperties.put(COUNTER, counter);
            trackProperties.put(CLIENT_TIMESTAMP, currentTimestamp);
            //overrideSnid is by default set to 22, if the customSnid is present then use it.
            trackProperties.put(OVERRIDE_SNID, customSnid == null ? String.valueOf(Snid.GWF.getId()) : customSnid.toString());
            trackProperties.put(CLIENT_ID, clientId);
            // The full map, including the token-free ids and timestamp, is written to the debug
            // log before the snid check, so skipped calls still show up there.
            EconomyLog.d("TrackHelper Dictionary: ", trackProperties.toString());
            // The snid is read again here rather than reusing customSnid. A null, GWF or OMGPOP
            // snid stops the send after the map has already been built.
            if (EconomyConfiguration.sharedConfiguration().getSnid() == Snid.GWF || EconomyConfiguration.sharedConfiguration().getSnid() == Snid.OMGPOP ||
                    EconomyConfiguration.sharedConfiguration().getSnid() == null) {

                EconomyLog.i(LOG_TAG, "Track call cannot be for gwf or omgpop session");
            } else {
                // The counter name is passed separately and also inside the JSON under the
                // "counter" key.
                EconomyTrack.logCount(counter, new JSONObject(trackProperties));
            }
        }
    }

    /**
     * The kinds of virtual transaction that are counted.
     */
    public enum VirtualTransactionType {
        PURCHASE, GIFT, SPEND, REWARD, EXCHANGE, GENERAL
    }
}
