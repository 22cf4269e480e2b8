package com.meldelix.sdk.economy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.listener.ApplyCouponListener;
import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.LocalTransactionSyncedListener;
import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.listener.ScreenPurchaseListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.localstorage.GameConfigData;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.TransactionRecord.Status;
import com.meldelix.sdk.economy.periodicTasks.PeriodicCounterSender;
import com.meldelix.sdk.economy.periodicTasks.PeriodicEventSender;
import com.meldelix.sdk.economy.periodicTasks.PeriodicSyncTask;
import com.meldelix.sdk.economy.periodicTasks.PeriodicTaskManager;
import com.meldelix.sdk.economy.periodicTasks.PeriodicTransactionSender;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.stores.StoreFront;
import com.meldelix.sdk.economy.stores.cn360.Cn360StoreFront;
import com.meldelix.sdk.economy.stores.google.GooglePlayStoreFront;
import com.meldelix.sdk.economy.stores.playtest.PlayTestStoreFront;
import com.meldelix.sdk.economy.util.AdditionalCurrencyGranter;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConfiguration.NetworkMode;
import com.meldelix.sdk.economy.util.EconomyConstants.DefaultRuntimeValues;
import com.meldelix.sdk.economy.util.EconomyLock;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyProperties;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.LocalTransactionUpdater;
import com.meldelix.sdk.economy.util.Profiler;
import com.meldelix.sdk.economy.util.Reason;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main singleton used to access the Economy and interface with its service calls.
 */
public class EconomyManager {
    
    /** Store Economy class name for use as the log tag */
    static final String LOG_TAG = EconomyManager.class.getSimpleName();
    
    /**
     * String constants used for the various profile identifiers for MobileEconomy startup
     */
    private static final String MANAGER_INIT = "EconomyManager.initialize";
    private static final String FETCH_PLAYER = "EconomyManager.fetchUserAcountData"; 
    private static final String FETCH_CURRENCIES_AND_GOODS = "EconomyManager.fetchCurrenciesAndGoods";
    private static final String FETCH_CATALOG = "EconomyManager.fetchCatalog";
    private static final String FETCH_CUSTOM_ATTRIBUTES = "EconomyManager.fetchCustomAttributes";
    private static final String STORE_CUSTOM_ATTRIBUTES = "EconomyManager.storeCustomAttributes";
    
    //Default instance
    private static EconomyManager mInstance = null;
    
    /* Application context used to interact with the system environment. */
    private Context mContext;
    
    //When the user data must be resync'd, this will be set to true.
    private volatile boolean mNeedToReSyncPlayerData = true;
    
    //Indicates we're fetching startup data.
    final AtomicBoolean mFetchingStartupData = new AtomicBoolean(false);
    
    /**
     * Economy main event listener
     */
    EconomyListener mPrimaryListener;
    
    /**
     * Interface controlling the store.
     */
    StoreFront mStoreFront;
    
    /**
     * Needed for profile creation utility
     */
    Profiler mProfiler = DefaultProfiler.getInstance();
    
    /**
     * Allow the server to delay the transaction poll
     */
    private PeriodicTransactionSender mPeriodicTransactionSender;
    
    private PeriodicEventSender mPeriodicEventSender;
    
    //Periodic sync of the player data with the server
    PeriodicSyncTask mPeriodicSyncTask;
    
    //Transaction identifiers already seen once, used for duplicate IAP handling
    private Set<String> mDuplicateSeenTransactions = new HashSet<String>();
    
    /**
     * Last seen catalog version - catalog will be refetched whenever this changes.
     */
    private String mLastSeenCatalogVersion = "";
    
    /**
     * Handles syncing local transactions from the server.
     */
    private LocalTransactionUpdater localTransactionUpdater = new LocalTransactionUpdater();
    
    /**
     * Development/playtest environment flag
     */
    private boolean playTestEnabled = false;
    
    boolean mAllowsOfflineAccountCreation = false;
    
    boolean mDidOfflineAccountCreation = false;
    
    private Map<String, Long> mInitialCurrencyGrants;
    
    private Map<String, Integer> mInitialGoodGrants;
    
    private List<String> mCurrencyCodes;
    
    boolean mLoadOfflineEarly;
    
    /** The player's real money transaction count from the server's startup data. */
    int realTransactionCount;
    

    /**
     * The store the game was installed from; it picks the store front.
     */
    public enum InstallationSource {
        AMAZON_APP_STORE, GOOGLE_PLAY_STORE, CN_360, APPLE_APP_STORE
    }
    
    /**
     * The server environment to use; NONE is production.
     */
    public enum TestEnvironment {
        NONE, SMOKE, SMOKE_HYBRID, STAGING, STAGING_HYBRID, STAGING_HTTP_DIRECT, DEVELOPMENT
    }
    
    
    /**
     * Private constructor.
     */
    private EconomyManager() {
    }

    
    /**
     * mNeedToReSyncPlayerData starts true and is cleared only in accountSynced, so every guarded
     * call throws AccountDataNotAvailableException until a startup or merge has synced the
     * account, and again after stop or onDestroy.
     */
    private void checkStartupHasFinished() {
        if (mNeedToReSyncPlayerData)
            throw new AccountDataNotAvailableException();
    }
    
    
    /**
     * Fetches the startup data (currencies and goods, profiles and cohorts) of the user from the server.
     */
    final void fetchStartupData(GenericRequestListener listener) {
        EconomyLog.i(LOG_TAG, "Fetch startup data");
        EconomyTrackHelper.LogStartupDataFetchInitiated();
        RemoteService.getInstance().fetchStartupData(new FetchStartupDataRemoteRequestListener(listener));
    }
    
    
    private JSONObject getIncentiveData(String processorSku, String variantCode, JSONObject xData) {
        JSONObject jsonObject = new JSONObject();
        
        try {
            jsonObject.put("processor_sku", processorSku);
            jsonObject.put("variant_code", variantCode);
            if (xData != null) {
                jsonObject.put("x_data", xData);
            }
        } catch (JSONException exception) {
            EconomyLog.e(LOG_TAG, "Unable to serialize incentive create request for " + processorSku, exception);
            throw new IllegalStateException("Could not create JSON object", exception);
        }
        
        return jsonObject;
    }
    
    
    /**
     * Returns the shared instance of the manager. Will auto-create a new manager if needed.
     * 
     * @return a the shared EconomyManager instance
     */
    public static EconomyManager getSharedManager() {
        // Double-checked creation: the unlocked null test skips the lock once the instance exists,
        // and the second test under managerLock stops two threads that both saw null from each
        // building a manager.
        if (mInstance == null) {
            managerLock.lock();
            
            try {
                if (mInstance == null) {
                    mInstance = new EconomyManager();
                }
            } finally {
                managerLock.unlock();
            }
        }
        
        return mInstance;
    }
    
    
    private JSONObject getTransactionData(String processorSku, String variantCode, Price unitPrice, Price localizedUnitPrice) {
        JSONObject jsonObject = new JSONObject();
        
        try {
            jsonObject.put("processor_sku", processorSku);
            jsonObject.put("variant_code", variantCode);
            jsonObject.put("unit_price_currency_code", unitPrice.getCurrencyCode());
            jsonObject.put("unit_price_amount", unitPrice.getPriceAsDouble());
            jsonObject.put("localized_unit_price_currency_code", localizedUnitPrice.getCurrencyCode());
            jsonObject.put("localized_unit_price_amount", localizedUnitPrice.getPriceAsDouble());
        } catch (JSONException exception) {
            EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + processorSku, exception);
            throw new IllegalStateException("Could not create JSON object", exception);
        }
        
        return jsonObject;
    }
    
    
    /**
     * Returns whether or not data exists
     * 
     * @return true if data exists
     */
    final boolean hasData() {
        return LocalStorage.getInstance().getInMemoryCache().hasData();
    }
    
    /**
     * Merges player data.
     * 
     * @param listener
     */
    private void mergePlayerData(GenericRequestListener listener) {
        EconomyLog.i(LOG_TAG, "Merge player data");
        RemoteService.getInstance().mergePlayerData(new FetchStartupDataRemoteRequestListener(listener));
    }
    
    private void runMerge(StartupListener listener) {
        // stop marked the remote service stopped; it has to be restarted before the merge request
        // can go out.
        RemoteService.getInstance().setRemoteServiceStopped(false);
        mergePlayerData(new FetchStartupDataListener(false, mAllowsOfflineAccountCreation, mLoadOfflineEarly, true, listener));
    }
    
    private void runStartup(Snid snid, String zid, String snuid, String token, long interval, long fullSyncInterval, int checkpoint, StartupListener listener) {
        EconomyTrackHelper.logStartupInitiated();
        
        // getAndSet makes the check and the claim one atomic step, so two overlapping startup
        // calls cannot both start LocalStorage; the second only logs a warning and its listener is
        // never called.
        if (getSharedManager().mFetchingStartupData.getAndSet(true)) {
            EconomyLog.w(LOG_TAG, "Already fetching startup data!");
        } else {
            LocalStorage.getInstance().startup(new EconomyManager$19(this, token, zid, snid, snuid, checkpoint, interval, fullSyncInterval, listener));
        }
    }
    
    
    private void screenPurchase(Item item, final ScreenPurchaseListener listener) {
        checkStartupHasFinished();
        
        if (item.getSku() == null)
            throw new IllegalArgumentException("Item does not contain sku");
        if (item.getPrice() == null)
            throw new IllegalArgumentException("Item does not contain realPrice");
        if (item.getLocalizedPrice() == null)
            throw new IllegalArgumentException("Item does not contain localizedRealPrice");
        
        EconomyTrackHelper.LogScreenInitiated();
        
        JSONObject requestJson = getTransactionData(item.getSku(), item.getVariantCode(), item.getPrice(), item.getLocalizedPrice());
        RemoteService.getInstance().screenIAPPurchase(requestJson, new EconomyManager$17(this, listener));
    }
    
    
    void accountSynced(boolean offlineAccountCreated) {
        mDidOfflineAccountCreation = offlineAccountCreated;
        // Only the first sync after a start or stop launches the periodic tasks and the
        // transaction manager; later syncs just flush queued transactions.
        if (mNeedToReSyncPlayerData) {
            mNeedToReSyncPlayerData = false;
            PeriodicTaskManager.getInstance().startTasks();
            EconomyTransactionManager.getInstance().start();
        }
        
        // This runs on every sync, so anything queued while offline is pushed as soon as the
        // account is synced again.
        EconomyTransactionManager.getInstance().sendTransactionsToServer();
    }
    
    
    public boolean acknowledgePlayerMessage(final String messageId) {
        checkStartupHasFinished();
        
        final boolean returnValue = LocalStorage.getInstance().getInMemoryCache().acknowledgePlayerMessage(messageId);
        // The in-memory cache is updated at once and the return value comes from it; the stored
        // copy is updated on a background thread, so a crash right after can leave it
        // unacknowledged there.
        new EconomyManager$10(this, messageId).start();
        
        return returnValue;
    }
    
    
    /**
     * Allows the client to specify a set of initial grants that will be granted
     * to the user the first time they start up offline.
     * @param currencyCodes A list of currency codes that the client can grant
     * @param initialCurrencyGrants A map of currency codes and amounts that will be granted
     * to the user the first time they start up offline
     * @param initialGoodGrants A map of good codes and quantities that will be granted
     * to the user the first time they start up offline
     */
    public void allowOfflineAccountCreation(List<String> currencyCodes, Map<String, Long> initialCurrencyGrants, Map<String, Integer> initialGoodGrants) {
        allowOfflineAccountCreation(currencyCodes, initialCurrencyGrants, initialGoodGrants, false);
    }
    
    
    /**
     * Allows the client to specify a set of initial grants that will be granted
     * to the user the first time they start up offline.
     * @param currencyCodes A list of currency codes that the client can grant
     * @param initialCurrencyGrants A map of currency codes and amounts that will be granted
     * to the user the first time they start up offline
     * @param initialGoodGrants A map of good codes and quantities that will be granted
     * to the user the first time they start up offline
     * @param loadOfflineCacheFirst Should the cache be loaded before starting up with the server
     */
    public void allowOfflineAccountCreation(List<String> currencyCodes, Map<String, Long> initialCurrencyGrants, Map<String, Integer> initialGoodGrants, boolean loadOfflineCacheFirst) {
        // These settings are used only by later startups and merges, when their listeners are
        // built; a startup already running keeps the values it began with.
        mAllowsOfflineAccountCreation = true;
        mInitialCurrencyGrants = initialCurrencyGrants;
        mInitialGoodGrants = initialGoodGrants;
        mCurrencyCodes = currencyCodes;
        mLoadOfflineEarly = loadOfflineCacheFirst;
    }
    
    
    /**
     * Applies a coupon code against the user's account.
     * 
     * @param couponCode
     */
    public void applyCoupon(String couponCode, final ApplyCouponListener listener) {
        checkStartupHasFinished();
        
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("transaction_identifier", UUID.randomUUID().toString());
            jsonObject.put("occurred_at", DateUtils.currentDateStringInISO8601());
            jsonObject.put("coupon_code", couponCode);
        } catch (JSONException exception) {
            // This should never happen.
            throw new RuntimeException(exception);
        }
        
        RemoteService.getInstance().createVirtualTransaction(jsonObject, new EconomyManager$14(this, listener));
    }
    
    
    /**
     * Applies the incentive corresponding to the given item.
     *
     * @param item The item corresponding to the incentive
     * @param xData Optional data to be stored with the incentive
     * @param listener the callback invoked on success or failure
     */
    
    public void applyIncentive(Item item, final JSONObject xData, final GenericRequestListener listener) {
        checkStartupHasFinished();
        
        if (item == null || item.getSku() == null)
            throw new IllegalArgumentException("Item is null or does not contain sku");
        
        JSONObject requestJson = getIncentiveData(item.getSku(), item.getVariantCode(), xData);
        
        RemoteService.getInstance().applyIncentive(requestJson, new EconomyManager$13(this, listener));
        
    }
    
    
    /**
     * Begin a new gameplay/transaction session
     * 
     * @return The transaction on which to perform various transaction actions.
     */
    public EconomyTransaction beginTransaction(String type) {
        checkStartupHasFinished();
        
        // Each state-changing call takes a fresh checkpoint number, so its transaction can later
        // be committed or discarded by checkpoint.
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(type, checkpoint, LocalStorage.getInstance().getTrack());
    }
    
    
    /**
     * Begin a new gameplay/transaction session for gifting
     * 
     * @return The transaction on which to perform various gifting transaction actions.
     */
    @Deprecated
    public EconomyTransaction beginTransferTransaction(String type, Snid otherUserSnid, long otherUserId) {
        return beginTransferTransaction(type, otherUserSnid, Long.toString(otherUserId));
    }
    
    
    /**
     * Begin a new gameplay/transaction session for gifting
     * 
     * @return The transaction on which to perform various gifting transaction actions.
     */
    public EconomyTransaction beginTransferTransaction(String type, Snid otherUserSnid, String otherUserId) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(type, checkpoint, LocalStorage.getInstance().getTrack(), otherUserSnid, otherUserId);
    }
    
    
    /**
     * Begin a new gameplay/transaction session for gifting.
     * 
     * @return The identifier of the new transaction.
     */
    @Deprecated
    public String beginTransferVirtualTransaction(String type, Snid otherUserSnid, long otherUserId) {
        return beginTransferVirtualTransaction(type, otherUserSnid, Long.toString(otherUserId));
    }
    
    
    /**
     * Begin a new gameplay/transaction session for gifting.
     * 
     * @return The identifier of the new transaction.
     */
    public String beginTransferVirtualTransaction(String type, Snid otherUserSnid, String otherUserId) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(type, checkpoint, LocalStorage.getInstance().getTrack(), otherUserSnid, otherUserId).getTransactionIdentifier();
    }
    
    
    /**
     * Begin a new gameplay/transaction session
     * 
     * @param type
     *            The optional type of action to begin.
     * @return The identifier of the new transaction.
     */
    public String beginVirtualTransaction(String type) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(type, checkpoint, LocalStorage.getInstance().getTrack()).getTransactionIdentifier();
    }
    
    
    public boolean beginVirtualTransaction(String details, String type) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(details, type, checkpoint, LocalStorage.getInstance().getTrack());
    }
    
    
    /**
     * Check that there is enough money to transact for a given amount of Item.
     * 
     * @param item A non-global Item for which to check for sufficient funds within the user's
     *            wallet.
     * @param amount The quantity of the Item specified.
     * @return True if the user has the specified Item and amount within their account.
     */
    public boolean checkBalance(Item item, int amount) {
        return checkBalance(item, null, amount);
    }
    
    
    public boolean checkBalance(Item item, String rewardCurrencyCode, int amount) {
        checkStartupHasFinished();
        
        return EconomyTransactionManager.getInstance().checkBalance(item, rewardCurrencyCode, amount);
    }
    
    
    public boolean checkBalance(String item) {
        return EconomyTransactionManager.getInstance().checkBalance(item);
    }
    
    
    /**
     * Clears the entire cached player and catalog data from the device. This is an advanced action
     * that should generally not be done except for in the most unusual of circumstances.
     */
    public void clearAllData() {
        EconomyLog.w(LOG_TAG, "clearMobileEconomyCache called");
        EconomyTrackHelper.logClearData();
        // stop comes before the wipe so no periodic task or request writes data back while it is
        // cleared.
        stop();
        LocalStorage.getInstance().wipeAll();
        RemoteService.getInstance().wipeAll();
        EconomyTransactionManager.getInstance().clear();
    }
    
    
    /**
     * Notify the SDK that it should clean up and not hold onto anything -- including any references
     * to the Context, etc.
     */
    public void close() {
        EconomyLog.i(LOG_TAG, "Close Economy Manager");
        stop();
        
        // Unlike onDestroy, close leaves mFetchingStartupData as it is, so a startup fetch that
        // was running can still block the next startup.
        mContext = null;
        mPrimaryListener = null;
        
        LocalStorage.getInstance().onDestroy();
        RemoteService.getInstance().onDestroy();
    }
    
    /**
     * Commits the incurred transactions up to the current checkpoint.
     */
    public void commitIncurredTransactions() {
        // Commits everything up to the latest checkpoint handed out, including transactions begun
        // just before this call.
        int checkPointToCommit = EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();
        EconomyTransactionManager.getInstance().commitIncurredTransactions(checkPointToCommit, true);
    }
    
    /**
     * Call this simply to mark a given transaction as committed.
     * 
     * @param transactionIdentifer Unique ID (UUID) supplied by the transaction in beginTransaction().
     */
    public void commitTransaction(String transactionIdentifer) {
        EconomyTransactionManager.getInstance().commitTransaction(transactionIdentifer);
    }
    
    
    public void disableLogging() {
        EconomyLog.disableLogging();
    }

    
    public void disableOnlineCatalog(){
        EconomyConfiguration.sharedConfiguration().setUseOnlineCatalog(false);
    }
    
    
    /**
     * Disables all of the timers. 
     */
    public void disableTimers() {
        PeriodicTaskManager.getInstance().disableTasks();
    }
    
    
    public void disallowOfflineAccountCreation() {
        mAllowsOfflineAccountCreation = false;
        mLoadOfflineEarly = false;
        mInitialCurrencyGrants = null;
        mInitialGoodGrants = null;
        mCurrencyCodes = null;
    }
    
    
    /**
     * Throw away all non server acknowledged transaction starting from (and inlcuding) a given checkpoint and
     * completely resync the client with the server state.  This is only to be used when the client state
     * is causing errors and losing the transactions does not cause the user major problems
     * @param checkpoint the first checkpoint to remove
     * @param listener called when the resync is finished or if an error occurs
     */
    public void discardLocalTransactions( int checkpoint, final StartupListener listener) {
        // A negative current checkpoint means startup was done without a checkpoint, so
        // checkpoint-based discard is not available and the call returns quietly.
        if ( EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint() < 0 ){
            EconomyLog.w(LOG_TAG, "Multi-device offline synchronization not enabled, need to startup with checkpoint");
            return;
        }
        // A negative checkpoint is ignored; the listener is not called.
        if ( checkpoint < 0 ){
            return;
        }
        
        checkStartupHasFinished();

        // Identity and intervals are read before clearAllData, because stop and wipeAll reset the
        // state they come from.
        Snid snid = this.getSnid();
        String zid = this.getZid();
        String snuid = this.getSnuid();
        String token = this.getPlayerId();
        
        // mPeriodicSyncTask exists only after initialize; a call before that fails here.
        long interval = this.mPeriodicSyncTask.getInterval();
        long fullSyncInterval = this.mPeriodicSyncTask.getFullSyncInterval();

        this.clearAllData();
        
        // Startup runs again from the given checkpoint, so transactions from it on that the server
        // did not acknowledge are dropped and the state is rebuilt from the server.
        this.runStartup(snid, zid, snuid, token, interval, fullSyncInterval, checkpoint, listener);        
    }
    
    
    /**
     * Reverts any that haven't been synced and then commits all incurred transactions.
     * Useful when reverting and then checking for server errors.
     */
    public void  discardServerTransactionsAndCommitIncurred(final GenericRequestListener listener) {
                
        // Same multi-device checkpoint requirement as discardLocalTransactions; without it the
        // listener is never called.
        if ( EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint() < 0 ){
            EconomyLog.w(LOG_TAG, "Multi-device offline synchronization not enabled, need to startup with checkpoint");
            return;
        }
        
        checkStartupHasFinished();
        
        // The checkpoint is read before the async revert, so transactions begun while the request
        // is in flight are not committed by its success handler.
        final int checkpoint = EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();
        
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("track", LocalStorage.getInstance().getTrack());
            // The server reverts from the last synced checkpoint, which is different from the
            // current checkpoint used locally for the commit.
            jsonObject.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
        } catch (JSONException exception) {
            // This should never happen.
            throw new RuntimeException(exception);
        }
        
        RemoteService.getInstance().revertTransactions(jsonObject, new EconomyManager$11(this, listener, checkpoint));
    }
    
    
    boolean doOfflineStartup() {
        EconomyLog.i(LOG_TAG, "doOfflineStartup initiated");
        
        List<Currency> currencies = new ArrayList<Currency>();
        // Offline currencies get placeholder names built from their list position, for example
        // index 0 gives "currency-0"; mCurrencyCodes must be set by allowOfflineAccountCreation or
        // this throws.
        for ( int i = 0; i < mCurrencyCodes.size(); i++) {
            currencies.add(new Currency(mCurrencyCodes.get(i), "currency-" +  i, "currency-" + i));
        }
        LocalStorage.getInstance().setCurrencies(currencies);
        
        EconomyLog.i(LOG_TAG, "Granting initial amounts");
        // The initial grants replace balances and inventory outright instead of adding to them.
        LocalStorage.getInstance().setBalances(mInitialCurrencyGrants);            
        LocalStorage.getInstance().setInventory(mInitialGoodGrants);
        
        LocalStorage.getInstance().loadOfflineCatalog();

        EconomyLog.i(LOG_TAG, "Startup early response for cache available");
        
        return true;
        
    }
    
    
    /**
     * Enables logging for the Economy.
     */
    public void enableLogging() {
        EconomyLog.enableLogging();
    }

    
    /**
     * Allows the sdk to use an online catalog
     */
    public void enableOnlineCatalog(){
        EconomyConfiguration.sharedConfiguration().setUseOnlineCatalog(true);
    }
    

    /**
     * Allows the play test store to be used
     */
    public void enablePlayTest(){
        playTestEnabled = true;
    }

    /**
     * Indicate that this session is the correct session to be syncing local transactions to the server
     */
    public void enableSyncLocalTransactions(){
        EconomyConfiguration.sharedConfiguration().setSyncLocalTransactions(true);
    }
    
    
    public String exchangeVirtual(Item item, int delta) {
        return exchangeVirtual(item, delta, null);
    }
    
    
    public String exchangeVirtual(Item item, int delta, Reason reason) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().exchangeVirtual(item, delta, checkpoint, LocalStorage.getInstance().getTrack(), reason);
    }
    
    
    public void fetchAllCustomAttributes(CustomAttributesListener listener) {
        fetchCustomAttributes(null, listener);
    }
    
    
    /**
     * Fetches the user's catalog of goods from the server.
     * 
     * @param listener
     */
    public void fetchCatalog(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_CATALOG);
        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CATALOG, "checkStartupHasFinished() has finished");
        mProfiler.checkpoint(FETCH_CATALOG, "checkCatalogMode() has finished");
        
        EconomyTrackHelper.logCatalogFetchInitiated();
        
        RemoteService.getInstance().fetchItemCatalog(new EconomyManager$3(this, listener));
    }
    
    
    /**
     * Gets all of the goods in a user's account and their corresponding names and icon url.
     * 
     * @param listener if not null, it will be called either with failure or data set. This could be
     *            null if an this is being called internally to the library.
     */
    public void fetchCurrenciesAndGoods(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_CURRENCIES_AND_GOODS);
        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkStartupHasFinished() has finished");
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkCatalogMode() has finished");
        
        EconomyTrackHelper.logCurrenciesAndGoodsFetchInitiated();
        
        RemoteService.getInstance().fetchCurrenciesAndGoods(new EconomyManager$4(this, listener));
    }
    
    
    public void fetchCustomAttributes(String blobKey, final CustomAttributesListener listener) {
        JSONObject requestJson = new JSONObject();
        try {
            // Without a blob key the request is empty, so fetchAllCustomAttributes asks for every
            // blob.
            if (blobKey != null) {
                requestJson.put("blobKey", blobKey);
            }
        } catch (JSONException je) {
            EconomyLog.e(LOG_TAG, "Problem building JSON params for attribute request");
        }
        
        RemoteService.getInstance().fetchAllCustomAttributes(requestJson, new EconomyManager$15(this, listener));
    }
    
    
    /**
     * Fetches the user's account data from the server.
     *
     * @param listener the callback invoked on success or failure
     */
    public void fetchPlayerDetails(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_PLAYER);
        EconomyTrackHelper.logPlayerDetailsFetchInitiated();
        
        RemoteService.getInstance().fetchUserAccountData(new EconomyManager$5(this, listener));
    }
    
    
    /**
     * Fetch the history of real money transactions
     * 
     * @param listener The callback invoked with the result
     */
    public void fetchRealMoneyPurchaseHistory(final RealMoneyPurchaseHistoryListener listener) {
        checkStartupHasFinished();
        
        // The history request runs on a new thread so the caller's thread is not blocked by the network
        // call.
        new Thread(new EconomyManager$9(this, listener)).start();
    }
    
    
    /**
     * Marks the real money purchase as finished and finishes it at the store.
     * With duplicate IAP handling enabled, the first call for a transaction is only recorded.
     * 
     * @param realPurchase The purchase to finish
     */
    public void finishPurchase(RealMoneyPurchase realPurchase) {
        // With duplicate IAP handling on, the first call for a transaction id is only recorded and
        // returns; only a second call with the same id marks it finished and finishes it at the
        // store.
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().duplicateHandleIap()) {
            String txnId = realPurchase.getTransactionIdentifier();
            // Ids are never removed from this set, so from then on every later call for that id
            // finishes the purchase.
            if (!mDuplicateSeenTransactions.contains(txnId)) {
                mDuplicateSeenTransactions.add(txnId);
                return;
            }
        }
        
        // In duplicate mode the startup check comes after the id is recorded, so a first call made
        // before startup is recorded and does not throw.
        checkStartupHasFinished();
        
        LocalStorage.getInstance().updateTransactionStatus(realPurchase.getTransactionIdentifier(), Status.FINISHED);
        mStoreFront.finishPurchase(realPurchase);
    }
    
    
    /**
     * Helper method instead of retrieving the purchase based on TxnId. The SDK will handle the
     * retrieval and log errors.
     * 
     * @param txnIdentifier The transaction identifier of the item to finish purchasing.
     */
    public void finishPurchase(String txnIdentifier) {
        TransactionRecord record = LocalStorage.getInstance().getTransactionRecord(txnIdentifier);
        // getTransactionRecord is used without a null check, so an unknown id fails here instead
        // of reaching the error log below.
        if (record.isRealPurchase()) {
            RealMoneyPurchase realPurchase = (RealMoneyPurchase) record.getPurchase();
            finishPurchase(realPurchase);
        } else {
            Log.e(LOG_TAG, "Could not finishPurchase, since the transactionId does not correspond to a RealMoneyPurchase");
        }
    }
    
    
    public int getActivityRequestCode() {
        // 0 is returned when no store front exists.
        return mStoreFront == null ? 0 : mStoreFront.getActivityRequestCode();
    }
    
    
    public List<PlayerMessage> getAllPlayerMessages() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getAllPlayerMessages();
    }
    
    
    public String getApplicationVersion() {
        return EconomyConfiguration.sharedConfiguration().getGameVersion();
    }
    
    
    /**
     * Gets the catalog with all of the goods available that can be purchased
     * 
     * @return the catalog of goods
     */
    public Catalog getCatalog() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getCatalog();
    }
    
    
    public String getClientReceiptKey() {
        return EconomyConfiguration.sharedConfiguration().getClientReceiptKey();
    }
    
    
    public List<Cohort> getCohorts() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getCohorts();
    }
    
    
    public List<Currency> getCurrencies() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getCurrencies();
    }
    
    
    public Currency getCurrency(String currencyCode) {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode);
    }
    
    
    public int getCurrentCheckpoint() {
        return EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();
    }
    
    
    public String getEconomyVersion() {
        return EconomyProperties.getEconomyProperties().getPropertyValue("buildVersion");
    }
    
    
    public Map<String, Integer> getFullInventory() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getInventory();
    }
    
    
    public int getGameId() {
        return EconomyConfiguration.sharedConfiguration().getGameId();
    }
    
    
    /**
     * Returns the catalog purchase skuId associated to the given game
     */
    public int getGameSkuId() {
        return EconomyConfiguration.sharedConfiguration().getGameSkuId();
    }
    
    
    public Good getGoodByCode(final String goodCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGood(goodCode);
    }
    
    
    public List<Good> getGoods() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getGoods();
    }
    
    
    public List<Good> getGoods(String type) {
        checkStartupHasFinished();
        
        List<Good> results = new ArrayList<Good>();
        
        if (type != null) {
            for (Good good : LocalStorage.getInstance().getInMemoryCache().getGoods()) {
                // A null type gives an empty list instead of all goods, and the comparison is
                // exact and case-sensitive.
                if (type.equals(good.getType()))
                        results.add(good);
            }
        }
        
        return results;
    }
    
    
    /**
     * Gets the expiration time for the inventory with the given good code.
     *
     * @param goodCode
     * @return A date representing when the inventory will expire
     */
    public Date getInventoryExpiry(String goodCode) {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getInventoryExpiries(goodCode);
    }
    
    
    public int getLastSyncedCheckpoint() {
        return EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint();
    }
    
    
    /**
     * Gets a list of all real transactions that the player has made.
     * @param cb
     */
    public void getLocalRealTransactionHistory(final TransactionHistoryListener cb) {
        checkStartupHasFinished();
        
        new Thread(new EconomyManager$8(this, cb)).start();
    }
    
    
    /**
     * Gets a list of all virtual transactions that the player has made.
     * @param cb
     */
    public void getLocalVirtualTransactionHistory(final TransactionHistoryListener cb) {
        checkStartupHasFinished();
        
        new Thread(new EconomyManager$7(this, cb)).start();
    }
    
    
    PeriodicSyncTask getPeriodicSyncTask() {
        return mPeriodicSyncTask;
    }

    
    public String getPlayerId() {
        return EconomyConfiguration.sharedConfiguration().getPlayerId();
    }

    
    public PlayerMessage getPlayerMessage(String messageId) {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessage(messageId);
    }
    
    
    public List<PlayerMessage> getPlayerMessages(boolean includeAcknowledgedMessages) {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(includeAcknowledgedMessages);
    }
    
    /**
     * Returns the price of an item in it's currency
     * @param price
     * @param currencyCode
     * @return
     */
    public String getPriceInStoreLocale(double price, String currencyCode) {
        // NumberFormat uses the device's default locale; only the currency symbol and digits come
        // from the currency code.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        java.util.Currency currency;
        try {
            currency = java.util.Currency.getInstance(currencyCode);
        } catch (IllegalArgumentException | NullPointerException e) {
            currency = null;
        }
        
        EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: GOT CURRENCY");
    
        String formattedPrice;
        
        // If we don't have a valid currency, format the result ourselves
        if (currency == null) {
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: NULL CURRENCY");
            EconomyLog.e(LOG_TAG,  Double.toString(price));
            EconomyLog.e(LOG_TAG, currencyCode);
            formattedPrice = Double.toString(price) + " " + currencyCode;
        } else {
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: NOT NULL CURRENCY");
            
            format.setCurrency(currency);
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: AFTER FORMATTER");
            
            String test  = format.format(price);
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: RESULT STRING: " + test);
            
            formattedPrice = format.format(price);
        }
        
        return formattedPrice;
    }
    
    
    /**
     * Returns the price in the active store
     * @param price
     * @return
     */
    public String getPriceInStoreLocale(Price price) {
        // A display price from the store wins over local formatting, so the store's own localized
        // string is shown when there is one.
        if (price.getDisplayPrice() != null) {
            return price.getDisplayPrice();
        } else {
            return getPriceInStoreLocale(price.getPriceAsDouble(), price.getCurrencyCode());
        }
    }
    
    
    EconomyListener getPrimaryListener() {
        return mPrimaryListener;
    }
    
    
    public String getPushNotificationContactToken() {
        return EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
    }
    
    
    public int getQuantityInInventory(String goodCode) {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getGoodQuantity(goodCode);
    }
    
    
    /**
     * Returns the server "corrected" time.
     * 
     * @return
     */
    public Date getServerTime() {
        // Device time plus the offset stored from the server; a device clock 2000 ms behind, with
        // an offset of +2000, gives server time.
        long correctedServerTime = System.currentTimeMillis() + LocalStorage.getInstance().getServerTimeOffset();
        return new Date(correctedServerTime);
    }
    
   
    public String getServerZid() {
        return LocalStorage.getInstance().getServerZid();
    }
    
    
    public Snid getSnid() {
        return EconomyConfiguration.sharedConfiguration().getSnid();
    }
    
    
    public String getSnuid() {
        return EconomyConfiguration.sharedConfiguration().getSnuid();
    }
    
    
    public String getStat(String key) {
        return LocalStorage.getInstance().getStat(key);
    }
    
    
    public Map<String, String> getStats() {
        return LocalStorage.getInstance().getInMemoryCache().getStats();
    }
    
    
    StoreFront getStoreFront() {
        return mStoreFront;
    }
    
    
    public long getVirtualBalance(String currencyCode) {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getBalance(currencyCode);
    }
    
    
    public long getVirtualBalanceFromRealSpend(String currencyCode) {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getBalanceFromRealSpend(currencyCode);
    }
    
    
    public Map<String, Long> getVirtualBalances() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getBalances();
    }
    
    
    /**
     * Gets the currency balances that have been granted to the user via spending real money.
     * 
     * @return A Map whose keys are currency codes and value is the amount for that currency code that has been granted to the user via spending real money.
     */
    public Map<String, Long> getVirtualBalancesFromRealSpend() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().getBalancesFromRealSpend();
    }
    
    
    public String getZid() {
        return EconomyConfiguration.sharedConfiguration().getZid();
    }
    
    
    String getmLastSeenCatalogVersion() {
        return mLastSeenCatalogVersion;
    }
    
    
    public void grantGood(String itemCode, String goodCode, int amount) {
        EconomyTransactionManager.getInstance().grantGood(itemCode, goodCode, amount);
    }
    
    
    public void grantGoodForDuration(String itemCode, String goodCode, long duration) {
        EconomyTransactionManager.getInstance().grantGoodForDuration(itemCode, goodCode, duration);
    }
    
    
    public void grantVirtualCurrency(String name, String key, long amount) {
        EconomyTransactionManager.getInstance().grantVirtualCurrency(name, key, amount);
    }
    
    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // With no store front the result is not handled here and false is returned.
        return mStoreFront == null ? false : mStoreFront.handleActivityResult(requestCode, resultCode, intent);
    }
    
    
    public void handleCatalogVersion(String catalogVersionId) {
        
        // The first version seen, or one set to null or "", is stored without a refetch; only a
        // later, different version starts a refetch.
        if ( this.mLastSeenCatalogVersion == null || this.mLastSeenCatalogVersion.equals("") ) {
            EconomyLog.i(LOG_TAG, "Initial catalog version: " + catalogVersionId);
            mLastSeenCatalogVersion = catalogVersionId;
        } else if ( !this.mLastSeenCatalogVersion.equals(catalogVersionId)) {
            // The new version is stored even when the refetch is skipped, so a refetch put off by
            // a pending resync does not happen later for that same version.
            mLastSeenCatalogVersion = catalogVersionId;

            
            // While a resync is pending, fetchCatalog would throw from
            // checkStartupHasFinished, so no refetch is started.
            if (mNeedToReSyncPlayerData) {
                EconomyLog.i(LOG_TAG, "New catalog version: " + catalogVersionId + ", not updating because need resync.");
            } else {
                EconomyLog.i(LOG_TAG, "New catalog version: " + catalogVersionId + ", updating catalog");
                // Runs on its own thread, so whoever reported the version does not wait for the
                // network call.
                new Thread(new EconomyManager$20(this)).start();
            }
        }
    }
    
    
    /**
     * Checks to see if the "initialize" method of this manager has been called.
     * 
     * @return Whether or not initialize has been called yet.
     */
    public boolean hasInitialized() {
        return mContext != null;
    }
    
    
    public boolean hasStarted() {
        // Both the sync flag and the cached data are needed; data kept from an earlier session
        // does not count until a sync clears the flag.
        return !mNeedToReSyncPlayerData && this.hasData();
    }
    
    
    public boolean hasUnacknowledgedPlayerMessages() {
        checkStartupHasFinished();
        
        return LocalStorage.getInstance().getInMemoryCache().hasUnacknowledgedPlayerMessages();
    }
    
    
    /**
     * Increment and save the counter with the current client time - then try to send it up to the server.
     * This is only for the v2 counters
     */
    public void incrementCounter(String key, int delta ) {
        EconomyLog.i(LOG_TAG, "counter :: Increment counter " + key + " with val " + delta);
        Date now = new Date(); 
        Counter count = new Counter(key, delta, now);
        EconomyLog.i(LOG_TAG, "counter :: Date is " + now.toString());
        // Counters are only put in the in-memory cache here; they are sent by the periodic counter
        // task.
        LocalStorage.getInstance().getInMemoryCache().addCounter(count);
        
    }
    
    
    /**
     * Increment and save the counter with the given date - then try to send it up to the server.
     * This is only for the v2 counters
     */
    public void incrementCounter(String key, int delta, Date date ) {
        Counter count = new Counter(key, delta, date);
        EconomyLog.i(LOG_TAG, "counter :: Increment counter " + key + " with val " + delta);
        EconomyLog.i(LOG_TAG, "counter :: Date is " + date.toString());
        LocalStorage.getInstance().getInMemoryCache().addCounter(count);
    }
    
    
    /**
     * Marks the given transaction as incurred.
     * 
     * @param transactionId The identifier of the transaction.
     */
    public void incurTransaction(String transactionId) {
        EconomyTransactionManager.getInstance().incurTransaction(transactionId);
    }
    
    
    public void initialize (Context context, EconomyListener listener, String version, int gameId, int gameSku, InstallationSource source, String receiptKey) {
        EconomyLog.i(LOG_TAG,"Initializing the Economy Manager - AAAAAAAA");
        
        mProfiler.startProfile(MANAGER_INIT);
                
        // A second initialize throws, because the periodic tasks and store front would otherwise
        // be created and added twice; onDestroy clears mContext so initialize can be called again.
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        } else if (mContext != null) {
            throw new IllegalStateException("Cannot initialize mobile economy manager more than once.");
        }

        // Only the application context is kept, so no Activity is held beyond its life.
        mContext = context.getApplicationContext();
        mPrimaryListener = new EconomyManager$MobileEconomyListenerProxy(this, listener);
        
        try {
            // Get the app info, making sure that we request the GET_META_DATA flag
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // Access the metadata about the app
            String key = info.metaData.getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
            if (key != null) {
                EconomyLog.i(LOG_TAG, "Google Play Public Key is " + key);
                EconomyConfiguration.sharedConfiguration().setGooglePlayBase64EncodedPublicKey(key);
            }
        } catch (PackageManager.NameNotFoundException nnfe)
        {
            EconomyLog.w(LOG_TAG, "Failed to load meta-data, NameNotFound: " + nnfe.getMessage());
        } catch (NullPointerException npe) {
            EconomyLog.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + npe.getMessage());
        }
        
        EconomyConfiguration.sharedConfiguration().initialize(version, gameId, gameSku, source, receiptKey);

        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyConfiguration.initialize");
        
        // Amazon and unknown sources leave mStoreFront null; methods that use it without a check,
        // such as purchase and restoreNonConsumablePurchases, then throw, while
        // handleActivityResult and getActivityRequestCode return defaults.
        switch (EconomyConfiguration.sharedConfiguration().getInstallationSource()) {
        case AMAZON_APP_STORE:
            mStoreFront = null;
            break;
        case GOOGLE_PLAY_STORE:
            mStoreFront = new GooglePlayStoreFront();
            break;
        case CN_360:
            mStoreFront = new Cn360StoreFront();
            break;
        case APPLE_APP_STORE:
            throw new RuntimeException("Apple is not supported on Android");
        default:
            break;
        }
        
        if (mStoreFront != null) {
            mStoreFront.initialize(mContext, mPrimaryListener);
        }
        EconomyLog.i(LOG_TAG, "counter :: Initialize economy manager!!");
        // The sync task is kept in a field because discardLocalTransactions and syncData read its
        // intervals.
        mPeriodicTransactionSender = new PeriodicTransactionSender();
        PeriodicTaskManager.getInstance().addTask(mPeriodicTransactionSender);

        mPeriodicEventSender = new PeriodicEventSender();
        PeriodicTaskManager.getInstance().addTask(mPeriodicEventSender);
        
        mPeriodicSyncTask = new PeriodicSyncTask();
        PeriodicTaskManager.getInstance().addTask(mPeriodicSyncTask);
        
        PeriodicCounterSender counterTask = new PeriodicCounterSender();
        PeriodicTaskManager.getInstance().addTask(counterTask);
        
        // RemoteService is initialized before LocalStorage, matching the order in which startup
        // uses them.
        RemoteService.getInstance().initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished RemoteService.initialize");

        LocalStorage.getInstance().initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished LocalStorage.initialize");
        
        EconomyTrackHelper.initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyTrackHelper.initialize");

        mProfiler.stopProfileAndPrint(MANAGER_INIT, true);
        
    }
    
    
    /**
     * Returns true if the webservice is in airplane mode.
     * In airplane mode, no requests will be made in the background
     * to the back end.  Call setAirplaneMode to pause or resume all web service calls
     * Same as isInAirplaneMode.
     */
    public boolean isAirplaneMode() {
        return RemoteService.getInstance().isAirplaneMode();
    }
    
    
    /**
     * Returns true if webservice is in airplane mode
     */
    public boolean isInAirplaneMode() {
        return RemoteService.getInstance().isAirplaneMode();
    }
    
    
    public boolean isInPlayTest(){
         // Both the local enable call and the game config flag must be true.
         return playTestEnabled && (EconomyConfiguration.sharedConfiguration().getGameConfig().isInPlayTest());
    }
    
    
    public void merge(Snid snid, String snuid, String otherZid, final String token, final StartupListener listener) {
        // The merge first stops the timers and marks data for resync, so no sync runs against the
        // old identity while the other account is set.
        stop();
        EconomyConfiguration.sharedConfiguration().setOtherSnidZidPlayerIdAndToken(snid, snuid, otherZid, token);
        runMerge(listener);
    }

    
    /**
     * Destroys the EconomyManager.
     */
    public void onDestroy() {
        if (mStoreFront != null){
            mStoreFront.onDestroy();
        }
        PeriodicTaskManager.getInstance().stopTasks();
        // The tasks are dropped with the manager, so the next initialize registers its own.
        PeriodicTaskManager.getInstance().destroy();
        mContext = null;
        // The startup flag is cleared here so a later startup is not refused as already running.
        mFetchingStartupData.set(false);
        mNeedToReSyncPlayerData = true;
        LocalStorage.getInstance().onDestroy();
        EconomyConfiguration.sharedConfiguration().onDestroy();
        RemoteService.getInstance().onDestroy();
    }
    
    
    /**
     * Call this method to override the default transaction sender times and built in intervals
     * with the values from the game config.
     */
    public void overrideDefaultRuntimeValues() {
        GameConfigData gameConfig = EconomyConfiguration.sharedConfiguration().getGameConfig();
        
        // Each value is overridden only when the game config differs from the built-in default
        // (60000 ms, batch 20, trigger 5, 60000 ms), so the defaults here must match those in the
        // sender classes.
        if ( gameConfig.getTransactionSenderInterval() != DefaultRuntimeValues.TRANSACTION_SENDER_INTERVAL){
            mPeriodicTransactionSender.resetInterval(gameConfig.getTransactionSenderInterval());
        }
        
        if ( gameConfig.getVirtualTransactionsMaxBatchSize() != DefaultRuntimeValues.TRANSACTION_MAX_BATCH_SIZE){
            EconomyTransactionManager.getInstance().OverrideTransactionMaxBatchSize(gameConfig.getVirtualTransactionsMaxBatchSize()); 
        }
        
        if ( gameConfig.getVirtualTransactionsQueueSendTrigger() != DefaultRuntimeValues.TRANSACTION_QUEUE_SEND_TRIGGER){
            EconomyTransactionManager.getInstance().OverrideTransactionQueueSendTrigger(gameConfig.getVirtualTransactionsQueueSendTrigger());
        }
        
        if ( gameConfig.eventSenderInterval() != DefaultRuntimeValues.EVENT_SENDER_INTERVAL){
            mPeriodicEventSender.resetInterval(gameConfig.eventSenderInterval());
        }
        
    }
    
    
    public void prepareIncentive(Item item, JSONObject xData, final GenericRequestListener listener) {
        checkStartupHasFinished();
        
        if (item == null || item.getSku() == null)
            throw new IllegalArgumentException("Item is null or does not contain sku");
        
        JSONObject requestJson = getIncentiveData(item.getSku(), item.getVariantCode(), xData);
        
        RemoteService.getInstance().prepareIncentive(requestJson, new EconomyManager$12(this, listener));
        
    }
    
    
    /**
     * Purchase an real money item. The store will show if successful.
     * 
     * @param item The non-null item to acquire through the in-app purcahse system of the store on
     *            which this SDK has been installed (e.g., Google Play).
     * @param launchIntentForResultActivity Non-null, activity instance for launching intents and
     *            getting back results.
     * @param developerPayloadMap Map of Strings. used when the IAP is completed.
     */
    public void purchase(final Item item, final Activity launchIntentForResultActivity, final Map<String, String> developerPayloadMap) {
        
        checkStartupHasFinished();
        
        if (item == null || item.getSku() == null)
            throw new IllegalArgumentException("Item is null or does not contain sku");
        
        
        EconomyTrackHelper.logRealMoneyPurchaseInitiated();
        
        
                
        //Add an event for this activity to track
        PurchaseTrackingEvent purchaseTrackingEvent = new PurchaseTrackingEvent(null, PurchaseTrackingEvent.PurchaseEventName.SCREEN_ON, null, (String)null , item, 1, null);
        final String purchaseTrackingId = purchaseTrackingEvent.getPurchaseId();
        EconomyEventManager.getInstance().addToEventQueue(purchaseTrackingEvent);
        
        // Real-money purchases go through server screening first: a rejection ends in
        // onPurchaseError, while an accepted or failed screening goes on to the store.
        screenPurchase(item, new EconomyManager$6(this, purchaseTrackingId, item, launchIntentForResultActivity, developerPayloadMap));
    }
    
    
    /**
     * Purchase an real money item by including an additional currency grant. Success is determined by the store.
     * 
     * @param item The non-null item to acquire through the in-app purchase system of the store on
     *            which this SDK has been installed (e.g., Google Play).
     * @param launchIntentForResultActivity The non-null activity instance for launching intents and getting back results.
     * @param developerPayloadMap A map of Strings that will be used after the IAP has been completed to further describe the underlying transaction.
     * @param additionalCurrencyGrant The non-null map of currency codes and amounts that will be granted to the user when the purchase completes.
     */
    public void purchase(Item item, Activity launchIntentForResultActivity, Map<String, String> developerPayloadMap, Map<String, Long> additionalCurrencyGrant) {
        if (additionalCurrencyGrant == null)
            throw new IllegalArgumentException("additionalCurrencyGrant cannot be null");
        
        // The extra grant goes into the developer payload before the purchase starts, so a null
        // payload map is passed straight to prepareAdjustment.
        AdditionalCurrencyGranter.prepareAdjustment(developerPayloadMap, additionalCurrencyGrant);
        
        purchase(item, launchIntentForResultActivity, developerPayloadMap);
    }
    
    
    public String purchaseVirtual(Item item, String name, int delta) {
        return purchaseVirtual(item, name, delta, null);
    }
    
    
    public String purchaseVirtual(Item item, String name, int delta, Reason reason) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().purchaseVirtual(item, name, delta, checkpoint, LocalStorage.getInstance().getTrack(), reason);
    }
    
    
    public String purchaseVirtualGift(Item item, String name, int delta, Snid snid, String snuid) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().purchaseVirtualGift(item, name, delta, checkpoint, LocalStorage.getInstance().getTrack(), snid, snuid);
    }
    
    
    public void reduceVirtualCurrency(String itemCode, String currencyCode, long amount) {
        EconomyTransactionManager.getInstance().reduceVirtualCurrency(itemCode, currencyCode, amount);
    }
    
    
    /**
     * Call this method to resume all of the timers. 
     */
    public void reenableTimers() {
        PeriodicTaskManager.getInstance().reenableTasks();
        
    }
    
    
    /**
     * Registers a listener for finding out when local transactions have been fetched from the server
     * @param listener
     */
    public void registerLocalTransactionSyncedListener( LocalTransactionSyncedListener listener) {
        localTransactionUpdater.setSyncedListener(listener);
    }
    
    
    public void removeGood(String transactionType, String goodCode, int quantity) {
        EconomyTransactionManager.getInstance().removeGood(transactionType, goodCode, quantity);
    }
    
    
    /**
     * Query the vendor API to find what non-consumable (durable) goods the current
     * user has purchased as IAP's. This can be useful when restoring, or checking
     * that the current information is in sync (e.g. on game startup)
     */
    public void restoreNonConsumablePurchases() {
        checkStartupHasFinished();
        mStoreFront.restoreNonConsumablePurchases();
    }
    
    
    public void retryStartup(final GenericRequestListener listener) {
        // Retry runs only when offline creation is allowed, one was actually done, and the server
        // has not yet given a zid; in every other case the call returns without touching the
        // listener.
        if (!mAllowsOfflineAccountCreation || getServerZid() != null || !mDidOfflineAccountCreation)
            return;

        // The same atomic guard as in runStartup, so a retry cannot overlap a startup fetch that
        // is still running.
        if (mFetchingStartupData.getAndSet(true)) {
            EconomyLog.w(LOG_TAG, "Already fetching startup data!");
        } else {
            EconomyLog.i(LOG_TAG, "Retry startup");

            fetchStartupData(new EconomyManager$18(this, listener));
        }
    }
    
    
    public String rewardVirtual(Item item, int delta) {
        return rewardVirtual(item, delta, null);
    }
    
    
    public String rewardVirtual(Item item, int delta, Reason reason) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().rewardVirtual(item, delta, checkpoint, LocalStorage.getInstance().getTrack(), reason);
    }
    
    
    /**
     * Set this SDK to be in airplane mode. In airplane mode, no requests will be made to the back
     * end.
     * 
     * @param airplaneMode True for enabling airplane mode, false for disabling it.
     */
    public void setAirplaneMode(boolean airplaneMode) {
        EconomyLog.w(LOG_TAG, "Changing to airplane mode enabled = " + airplaneMode);
        RemoteService.getInstance().setAirplaneMode(airplaneMode);
    }
    
    
    /**
     * Sets the currency balances, the good inventory and the timed good inventory in a single transaction.
     * Currencies missing from the balances are set to 0.
     *
     * @param balances Currency codes and balances
     * @param perishableInventory Good codes and quantities
     * @param durableInventory Good codes and durations
     * @param isMigration Whether this is a migration rather than a sync
     */
    public void setBalancesAndInventory(Map<String, Long> balances, Map<String, Integer> perishableInventory, Map<String, Integer> durableInventory, boolean isMigration) {
        checkStartupHasFinished();
        
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        // The type "__migration" or "__sync" tells the server which kind of overwrite this is; the
        // whole set is sent as one normal committed transaction.
        EconomyTransaction transaction = EconomyTransactionManager.getInstance().beginTransaction(isMigration ? "__migration" : "__sync", checkpoint, LocalStorage.getInstance().getTrack());
        
        //Pad out the balances with 0 if currencies don't exist
        List<Currency> currencies = getCurrencies();
        for (Currency currency : currencies) {
            // Currencies the caller leaves out are set to 0 in the caller's own map, which must
            // therefore be changeable; a null balances map throws here.
            if (!balances.containsKey(currency.getCode())) {
                balances.put(currency.getCode(), 0L);
            }
        }
        
        //Now we add the balances into this transaction which will be comitted and sent to the server as a regular transaction.
        for (Map.Entry<String, Long> entry : balances.entrySet()) {
            transaction.grantVirtualCurrency(entry.getKey(), entry.getValue());
        }
        
        if (perishableInventory != null) {
            for (Map.Entry<String, Integer> entry : perishableInventory.entrySet()) {
                transaction.grantGood(entry.getKey(), entry.getValue());
            }
        }
        
        if (durableInventory != null) {
            for (Map.Entry<String, Integer> entry : durableInventory.entrySet()) {
                transaction.grantGoodForDuration(entry.getKey(), entry.getValue());
            }
        }
        
        transaction.commitTransaction();
    }
    
    
    public void setClientTime(String time) {
        EconomyConfiguration.sharedConfiguration().setClientTime(time);
    }
    
    
    /**
     * Should NOT be called directly.
     * @param isFetchingStartupData
     */
    void setFetchingStartupData(boolean isFetchingStartupData) {
        mFetchingStartupData.set(isFetchingStartupData);
    }
    
    
    /**
     * Should NOT be called directly.
     * Used for overriding the catalog version to force a refillCatalog.
     * @param version
     */
    void setLastSeenCatalogVersion(String version) {
        this.mLastSeenCatalogVersion = version;
    }  
    
    
    public void setOverrideApiUrl(String url) {
        EconomyConfiguration.sharedConfiguration().setOverrideApiUrl(url);
    }
    
    
    /**
     * Sets the mStoreFront field to a PlayTestStoreFront instance only if isInPlayTest() returns true.
     */
    public void setPlayTestStore(){
        // A play-test store replaces the current one only when play test is enabled locally and in
        // the game config; the old store front is not destroyed.
        if(this.isInPlayTest()){
            mStoreFront = new PlayTestStoreFront();
            mStoreFront.initialize(mContext, mPrimaryListener);
        }
    }
    
    
    public void setPushNotificationContactToken(String token) {
        EconomyConfiguration.sharedConfiguration().setPushNotificationContactToken(token);
    }
    
    
    /**
     * Sets the clientId to be used when track logging
     * @param clientId
     */
    public void setTrackClientId(int clientId) {
        EconomyConfiguration.sharedConfiguration().setTrackClientId(clientId);
    }
    
    
    /**
     * Sets the snid to be used when track logging
     * @param snid
     */
    public void setTrackSnid(Snid snid) {
        EconomyConfiguration.sharedConfiguration().setTrackSnid(snid);
    }
    
    
    /**
     * Set the delay or interval (in milliseconds) that the transactions
     * are sent to the server.
     * 
     * The default is every 60000 milliseconds
     * 
     * @param milliseconds
     */
    public void setTransactionSenderDelay(long milliseconds) {
        mPeriodicTransactionSender.resetInterval(milliseconds);
    }
    
    
    public void setUseCurrentClientTime(boolean useCurrentClientTime) {
        EconomyConfiguration.sharedConfiguration().setUseCurrentClientTime(useCurrentClientTime);
    }
    
    
    public void setUseDeveloperMode(boolean useDeveloperMode) {
        EconomyConfiguration.sharedConfiguration().setUseDeveloperMode(useDeveloperMode);
    }
    
    
    public void setUseTestEnvironment(TestEnvironment testEnvironment) {
        EconomyConfiguration.sharedConfiguration().setUseTestEnvironment(testEnvironment);
       
        if (testEnvironment == TestEnvironment.STAGING_HTTP_DIRECT) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://api.staging.economy.example/v2/");
            EconomyConfiguration.sharedConfiguration().setNetworkMode(NetworkMode.HTTP);
        } else if (testEnvironment == TestEnvironment.DEVELOPMENT) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://api.meco.10.0.2.2.xip.io/v2/");           
            EconomyConfiguration.sharedConfiguration().setNetworkMode(NetworkMode.HTTP);
        }
        
        // The remote service is initialized again only if it already has a context, so the new URL
        // and network mode take effect now; before initialize they are picked up by initialize
        // itself.
        if (mContext != null)
            RemoteService.getInstance().initialize(mContext);
    }
    
    
    /**
     * Do various checks to see if this item should be purchaseable
     * such as if the player already owns the Durable Good and is not allowed to purchase more
     * @param item
     * @return
     */
    public boolean shouldOfferForPurchase(Item item) {
        // The null check comes first; its message names the sku, but item.getSku() is not checked.
        if (item == null)
            throw new IllegalArgumentException("Item is null or does not contain sku");
        
        //First check just for the presence of adjustments
        boolean shouldOffer = item.getGoodAdjustments().size() == 0;
        // Offer this item unless every good in it is a durable good already in inventory
        for (AccountAdjustmentRecord adjustment: item.getGoodAdjustments()) {
            Good gg = getGoodByCode(adjustment.getCode());
            // getGoodByCode and getQuantityInInventory both check startup, so this throws before
            // sync unless the item has no adjustments.
            if (gg == null || !gg.isDurable() || getQuantityInInventory(gg.getCode()) == 0 ) {
                return true;
            }            
        }
        return shouldOffer;
    }
    
    
    public String spendVirtual(Item item, int delta) {
        return spendVirtual(item, delta, null);
    }
    
    
    public String spendVirtual(Item item, int delta, Reason reason) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().spendVirtual(item, delta, checkpoint, LocalStorage.getInstance().getTrack(), reason);
    }
    
    
    /**
     * Initializes the game and user for the corresponding device.
     * It calls an asynchronous startup on the server and when that finishes,
     * the {@link StartupListener} is notified.
     *
     * @param snid
     * @param snuid
     * @param zid
     * @param token
     * @param playerId
     */
    public void startup(Snid snid, String snuid, String zid, String token, String playerId, double tickPeriod, double syncPeriod, StartupListener listener) {
        EconomyConfiguration.sharedConfiguration().setSnuidAndToken(snid, snuid, zid, token, playerId);        
        // The zid is passed as null, while playerId goes in the token position; the zid and token
        // only reach EconomyConfiguration, and -1 means startup without a checkpoint.
        runStartup(snid, null, snuid, playerId, (long)tickPeriod, (long)syncPeriod, -1, listener);
    }
    
    
    public void startup(Snid snid, String snuid, String zid, String token, String playerId, double tickPeriod, double syncPeriod, int checkpoint, StartupListener listener) {
        EconomyConfiguration.sharedConfiguration().setSnuidAndToken(snid, snuid, zid, token, playerId);        
        runStartup(snid, null, snuid, playerId, (long)tickPeriod, (long)syncPeriod, checkpoint, listener);
    }
    
    
    /**
     * Stops all of the timers and allows everything to be restarted later via startup.
     */
    public void stop(){
        EconomyLog.i(LOG_TAG, "Stop Economy Manager");
        PeriodicTaskManager.getInstance().stopTasks();
        // The remote service is stopped and data is marked for resync, so guarded calls throw
        // until the next startup syncs.
        RemoteService.getInstance().setRemoteServiceStopped(true);
        mNeedToReSyncPlayerData = true;
    }
    

    public void storeCustomAttribute(String blobKey, String attributeKey, String attributeValue, CustomAttributesListener listener) {
        Map<String, String> attributes = new HashMap<String, String>();
        
        // A null attribute key is stored as "default", the same fallback used for a null blob key.
        String blobKeyCleaned2 = (attributeKey == null)?"default":attributeKey;
        attributes.put(blobKeyCleaned2, attributeValue);
        
        storeCustomAttributes(blobKey, attributes, listener);
    }
    
    
    public void storeCustomAttributes(String blobKey, Map<String, String> attributes, final CustomAttributesListener listener) {
        final Map<String, JSONObject> json = new HashMap<String, JSONObject>();
        
        String blobKeyCleaned = (blobKey == null)?"default":blobKey;
        // The attributes are nested under one blob key, giving a body like {"default": {"key":
        // "value"}}.
        json.put(blobKeyCleaned, new JSONObject(attributes));
        
        RemoteService.getInstance().storeCustomAttributes( new JSONObject(json), new EconomyManager$16(this, listener));
        
        
    }
    
    
    /**
     * Do data fetches to the server, depending on how long it has been since the last 
     * sync.
     * @param task
     */
    public void syncData(final PeriodicSyncTask task, Date userDataLastFetched, Date balanceInvLastFetched) {
        long syncStart = System.currentTimeMillis();
        // wait for any transactions to go up
        while(EconomyTransactionManager.getInstance().isSendingTransactionToServer()) {
            EconomyLog.i(LOG_TAG,"Waiting for transactions to send to server");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                EconomyLog.e(LOG_TAG, "Failed to wait for transactions to send to server.");
                return;
            }   
            if (System.currentTimeMillis() - syncStart > 300000) {
                EconomyLog.e(LOG_TAG, "Timed out waiting for transactions to send to server.");
                return;
            }
        }
        
        final Date now = new Date();
        
        // is it time to do a full fetch
        if ( (now.getTime() - balanceInvLastFetched.getTime()) >= task.getFullSyncInterval() ) {
            EconomyLog.i(LOG_TAG, "Sync full data");
            // pause transactions and run startup
            EconomyTransactionManager.getInstance().pauseSendingTransactions();
            fetchStartupData(new EconomyManager$1(this)); 
        } else if ( (now.getTime() - userDataLastFetched.getTime()) >= task.getInterval() ) {
            EconomyLog.i(LOG_TAG, "Sync player data");
            // pause transactions and run player details fetch
            EconomyTransactionManager.getInstance().pauseSendingTransactions();
            fetchPlayerDetails(new EconomyManager$2(this, task, now));
        } else {
            EconomyLog.i(LOG_TAG, "Skip sync economy.  Not necessary.");
        }
    }
    
    
    /**
     * If this instance is the correct session to be syncing local transactions, get the latest transactions and 
     * store those to the local cache
     */
    void syncLocalTransactions(){
        if (EconomyConfiguration.sharedConfiguration().isSyncLocalTransactions()){
            EconomyLog.d(LOG_TAG, "Syncing transactions from the server to the client");
            localTransactionUpdater.update(realTransactionCount);
        }
    }
    
    
    public void tearDown() {
        EconomyLog.w(LOG_TAG, "Tearing down Economy Manager");
        // Data is wiped before close, while LocalStorage and RemoteService have not yet been
        // destroyed.
        this.clearAllData();
        this.close();
    }
    
    
    public void transferGood(String itemCode, String goodCode, int amount) {
        EconomyTransactionManager.getInstance().transferGood(itemCode, goodCode, amount);
    }
    
    
    public void transferVirtualCurrency(String name, String key, long amount) {
        EconomyTransactionManager.getInstance().transferVirtualCurrency(name, key, amount);
    }
    
    
    
    /**
     * Declared last, but as a static initializer it runs when the class loads, before any call to
     * getSharedManager can take it.
     */
    private static final Lock managerLock = EconomyLock.getLock();

}
