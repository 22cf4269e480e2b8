package biz.eatsleepplay.toonrunner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.meldelix.api.Track;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.net.request.RequestManager;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.looney.LooneyJNI;
import com.meldelix.looney.R;
import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.PurchaseInterface;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyConstants;
import com.meldelix.sdk.loc.localization.Localization;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.notifications.NotificationCenter;
import com.meldelix.sdk.patch.Patcher;
import com.meldelix.sdk.patch.util.PatcherUtil;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The game's activity: the program's start. It sets up each part of the SDK in the order the
 * parts need, then shows the game's screen.
 */
public class Game extends Activity implements EconomyListener, AdsDelegate {
    /**
     * Guards every LooneyJNI call; when the library failed to load, native calls are skipped and
     * the rest of the app still starts.
     */
    private static final String TAG = "Game";

    /** The folder, under the app's files, that patched assets are written to. */
    static final String PATCH_FOLDER = "patch";

    /** The patch host's TOC URL; the game patches its assets at start only when it is set. */
    public static String sPatchTocUrl = null;

    /**
     * The social API (DAPI) server's URL; the game signs in and tracks only when it is set, so
     * with no setting no DAPI host is reached.
     */
    public static String sDapiUrl = null;

    /** The game's app id on the social API. */
    static final String SOCIAL_APP_ID = "1";

    /** True once the native engine is loaded; every LooneyJNI call is guarded by it. */
    static boolean sNativeLoaded;
    /**
     * Replaced as a whole by PatchingUtils when a patch brings new strings, so readers always get
     * either the old instance or the new one.
     */
    static Localization sLocalization;
    /**
     * Set once in onCreate, for example "en_US"; PatchingUtils matches patched file names against
     * it.
     */
    static String sLocale;

    static {
        // Runs once per process, before any Game is created. UnsatisfiedLinkError is an Error, so
        // without the catch the class itself would fail to initialize.
        try {
            System.loadLibrary("looney");
            sNativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native engine not available: " + e.getMessage());
            sNativeLoaded = false;
        }
    }

    /**
     * Translates the localization keys of the game's widgets.
     */
    public static class LooneyLocalization {
        /**
         * Translates "pkg.key", or a bare key of the main package; before localization is up the
         * key is answered as missing.
         */
        public static String Translate(String key) {
            if (sLocalization == null) {
                return Localization.formatMissingString(key);
            }
            // The key is split at the first dot: "menu.title.sub" becomes package "menu" and key
            // "title.sub". A key with no dot, or one that starts with a dot, goes to the main
            // package whole.
            int dot = key.indexOf('.');
            return dot > 0 ? sLocalization.translate(key.substring(0, dot), key.substring(dot + 1))
                    : sLocalization.translate(Localization.PKG_MAIN, key);
        }
    }

    /** True when the locale's strings ship, patched or in the assets. */
    private boolean shipsLocale(String fileName) {
        try {
            // The patched copy is checked before the bundled list. A failed asset listing counts
            // as not shipped, so the caller falls back to en_US.
            return PatchingUtils.getPatchFile(fileName) != null
                    || Arrays.asList(getAssets().list("data/localeXML")).contains(fileName);
        } catch (IOException e) {
            return false;
        }
    }

    /** The density folder of the device's UI assets, as the TOC names them. */
    private String densityFolder() {
        // At 320 dpi and above the result is "xhdpi", from 240 it is "hdpi", and below that
        // "mdpi"; tvdpi (213) therefore gets "mdpi".
        int dpi = getResources().getDisplayMetrics().densityDpi;
        return dpi >= DisplayMetrics.DENSITY_XHIGH ? "xhdpi" : dpi >= DisplayMetrics.DENSITY_HIGH ? "hdpi" : "mdpi";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Core runtime: the stored sessions and the engine's HTTP transport.
        UserSessionManager.getInstance(getApplicationContext());
        RequestManager.initialize(getApplicationContext());
        // Content patcher, before localization so that patched files are read: a patch staged by
        // an earlier run is moved into place; PatchingUtils reads from the Patcher's folder (unless
        // pointed elsewhere already).
        Patcher.INSTANCE.init(this, new PatchingUtils(this));
        Patcher.INSTANCE.applyPatch();
        // A root set earlier is kept; otherwise it is the same folder the Patcher writes to, so
        // getPatchFile looks where the patches land.
        if (PatchingUtils.sPatchRoot == null) {
            PatchingUtils.sPatchRoot = LocalStorage.INSTANCE.getFileAccessManager().getFileObject(PATCH_FOLDER, PatcherUtil.getFileType());
        }
        // Locale.toString gives names like "fr_FR", so "fr_FR.xml" must exist, patched or bundled;
        // otherwise the strings are "en_US".
        sLocale = Locale.getDefault().toString();
        if (!shipsLocale(sLocale + ".xml")) {
            sLocale = "en_US";
        }
        sLocalization = new Localization(null);
        sLocalization.initLocaleXML(sLocale, getAssets());
        setContentView(R.layout.game);
        // The download runs after the screen is shown. A patch staged by an earlier run was
        // already applied above, even with no TOC URL.
        if (sPatchTocUrl != null) {
            Patcher.INSTANCE.setup(sPatchTocUrl, PATCH_FOLDER, PatcherUtil.getRoot(sPatchTocUrl), densityFolder());
            Patcher.INSTANCE.patch();
        }
        if (sNativeLoaded) {
            LooneyJNI.setAppLoadStartTime();
            LooneyJNI.setLocale(sLocale);
        }
        // getIntent covers a cold start from a notification; onNewIntent covers taps while the
        // activity is already running.
        openedFromNotification(getIntent());
        // The economy is initialized here, before startSocial, so that it exists when the sign-in
        // callback starts its session.
        startEconomy();
        startAds();
        startSocial();
    }

    // --- ads ---------------------------------------------------------------------------------

    static final String ADS_APP_ID = "looney";
    static final int ADS_CLIENT_ID = 1;
    /**
     * The ad server's URL; the game starts ads only when it is set, so with no setting no ad
     * server is reached.
     */
    static String sAdServerUrl;
    /**
     * Shared by every start, so options must be set before onCreate calls startAds.
     */
    static ClientConfigOptions sAdsOptions = new ClientConfigOptions();
    static MeldelixAdsManager sAdsManager;

    private void startAds() {
        if (sAdServerUrl == null) {
            Log.i(TAG, "No ad server set, not starting ads");
            return;
        }
        sAdsManager = MeldelixAdsManager.start(this, ADS_APP_ID, ADS_CLIENT_ID,
                AdEngineMethodCall.AdEnginePlugin.PRODUCTION, sAdServerUrl, sAdsOptions, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sAdsManager != null) {
            sAdsManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sAdsManager != null) {
            sAdsManager.resume();
        }
    }

    /**
     * An earned ad credit: completed with the ad server, then marked processed by the live ads
     * manager; when the game was destroyed meanwhile, the credit stays stored and is handed over
     * again at the next start.
     */
    @Override
    public void processCredit(final IncentivizedCredit credit) {
        // Read once into a local, because onDestroy can null the field while this credit is being
        // handled.
        final MeldelixAdsManager manager = sAdsManager;
        if (manager == null) {
            return;
        }
        manager.getAdFactory().completeActivity(this, credit, new CompleteActivityListener() {
            @Override
            public void onCompleteActivitySuccess(IncentivizedReward reward) {
                Log.i(TAG, "Ad reward " + reward.getType() + " " + reward.getValue());
                // A destroyed manager's credit queue has no handler left to take the credit.
                if (sAdsManager != null) {
                    sAdsManager.getAdFactory().getIncentivizedCreditQueue().onCreditProcessed(credit);
                }
            }

            @Override
            public void onCompleteActivityFailure(String errorCode) {
                // The credit stays queued and is handed over again.
                Log.w(TAG, "Ad credit not completed: " + errorCode);
            }
        });
    }

    @Override
    public void sessionStartFailure(String errorCode, String request) {
        Log.w(TAG, "Ads session failed: " + errorCode);
    }

    @Override
    public void sessionStartSuccessful(String impressionId, String request) {
        Log.i(TAG, "Ads session started");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openedFromNotification(intent);
    }

    /** A tap on a local notification opens the game: its user data goes to the engine. */
    private void openedFromNotification(Intent intent) {
        String userData = intent.getStringExtra(NotificationCenter.USER_DATA);
        // Without the native engine the tap is dropped. The user data must be a decimal int, or
        // parseInt throws NumberFormatException.
        if (userData != null && sNativeLoaded) {
            LooneyJNI.handleLocalNotificationClick(Integer.parseInt(userData));
        }
    }

    /**
     * Push, once a session of snid is stored: the push manager is initialized for it, the device
     * registers with the push transport, and each registration id it gets is sent to the server.
     * The social connect's zid callback calls it.
     */
    void startPush(SNID snid) {
        PushNotificationManager.INSTANCE.init(this, snid);
        PushNotificationManager.INSTANCE.registerForPushNotifications(getString(R.string.push_sender_id), false, new PushResponseListener<String>() {
            public void onSuccess(String registrationId) {
                PushNotificationManager.INSTANCE.registerToken(registrationId, false, null);
            }

            public void onError(String message) {
                Log.w(TAG, "Push registration failed: " + message);
            }
        });
    }

    /** The economy's periodic tick and full sync, in milliseconds. */
    private static final long ECONOMY_TICK_MS = EconomyConstants.DefaultRuntimeValues.PERIODIC_SYNC_INTERVAL_MS;
    private static final long ECONOMY_SYNC_MS = EconomyConstants.DefaultRuntimeValues.FULL_SYNC_INTERVAL_MS;

    // Economy: initialized at start with its settings, destroyed with the activity; this activity
    // is its listener and hands it the store's activity results.

    private void startEconomy() {
        // Stored "api_url" and "installation_source" override the resource values. A stored source
        // that names no InstallationSource constant makes valueOf throw.
        SharedPreferences settings = getSharedPreferences("economy", MODE_PRIVATE);
        EconomyManager economy = EconomyManager.getSharedManager();
        economy.setOverrideApiUrl(settings.getString("api_url", getString(R.string.economy_api_url)));
        economy.initialize(this, this, getString(R.string.economy_game_version),
                getResources().getInteger(R.integer.economy_game_id), getResources().getInteger(R.integer.economy_game_sku),
                EconomyManager.InstallationSource.valueOf(settings.getString("installation_source", getString(R.string.economy_installation_source))),
                getString(R.string.economy_receipt_key));
    }

    /** The economy starts up for the signed-in player, online when its server answers. */
    private void startEconomySession(String zid) {
        // This is reached only from the anonymous sign-in's callback, which is what stores this
        // session.
        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession(SNID.Anonymous);
        EconomyManager.getSharedManager().startup(Economy.Snid.ANONYMOUS, session.mUserId, zid, session.mToken, zid,
                ECONOMY_TICK_MS, ECONOMY_SYNC_MS, new StartupListener() {
                    public void onSuccess() {
                        Log.i(TAG, "Economy started");
                    }

                    public void onError(EconomyErrorCode errorCode, String error) {
                        Log.w(TAG, "Economy startup failed: " + errorCode + " " + error);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The economy gets the first look at a result; only results it does not claim go to the
        // activity and to MiSocial.
        if (!EconomyManager.getSharedManager().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            MiSocial.authorizeCallback(this, requestCode, resultCode, data);
        }
    }

    // Social: MiSocial is initialized at start and the player signed in anonymously through the
    // DAPI setting; the zid starts tracking. MiSocial hears the activity's results, start and stop.

    private void startSocial() {
        // Initialized even when no DAPI server is set, because onStart, onStop and
        // onActivityResult call MiSocial in every case.
        MiSocial.initialize(getApplicationContext(), SOCIAL_APP_ID);
        if (sDapiUrl == null) {
            Log.i(TAG, "No social API server set, not signing in");
            return;
        }
        // The override is set before connecting, so that the sign-in goes to this host.
        DAPIRequest.setUrlOverride(sDapiUrl);
        MiSocial.connectToSN(this, SNID.Anonymous, SOCIAL_APP_ID, new SocialResponseListener<String>() {
            public void onRequestComplete(String zid) {
                // Tracking, push and the economy session all start only after a successful
                // sign-in, and all use the anonymous network.
                Track.getSharedInstance(getApplicationContext(), zid, SNID.Anonymous).logVisit(null);
                startPush(SNID.Anonymous);
                startEconomySession(zid);
            }

            public void onError(int code, String message) {
                Log.w(TAG, "Anonymous sign-in failed: " + code + " " + message);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        MiSocial.onStart(this);
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop, the reverse of onStart's order.
        MiSocial.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (sAdsManager != null) {
            sAdsManager.destroy();
            // Nulled so that ad callbacks arriving after destruction find no manager and leave
            // their credit queued.
            sAdsManager = null;
        }
        EconomyManager.getSharedManager().onDestroy();
        super.onDestroy();
    }

    public void onSync(boolean success) {
        Log.i(TAG, "Economy synced, full: " + success);
    }

    public void onSyncFailed(EconomyErrorCode errorCode, String error) {
        Log.w(TAG, "Economy sync failed: " + errorCode + " " + error);
    }

    public void onTransactionFinished(TransactionRecord txnRecord) {
        Log.i(TAG, "Transaction finished: " + txnRecord);
    }

    public void onTransactionWarning(TransactionRecord txnRecord) {
        Log.w(TAG, "Transaction warning: " + txnRecord);
    }

    public void onTransactionFailed(TransactionRecord txnRecord, EconomyErrorCode errorCode, String error) {
        Log.w(TAG, "Transaction failed: " + errorCode + " " + error);
    }

    public void onPurchaseFinished(RealMoneyPurchase rmp) {
        Log.i(TAG, "Purchase finished: " + rmp.getItemSku());
    }

    public void onPurchaseWarning(String productId, Map<String, String> metadata) {
        Log.w(TAG, "Purchase warning: " + productId);
    }

    /** The server has granted the purchase into the player's balances, so it can be finished. */
    public boolean handlePurchase(RealMoneyPurchase rmp, String iapProductId, Map<String, String> metadata) {
        // Always true: every purchase is accepted here, with no check of its own.
        return true;
    }

    public void onPurchaseSuccessPendingGrant(String iapProductId, Map<String, String> metadata) {
        Log.i(TAG, "Purchase paid, grant pending: " + iapProductId);
    }

    public void onPurchaseError(String iapProductId, EconomyErrorCode errorCode, String error) {
        Log.w(TAG, "Purchase failed: " + iapProductId + " " + errorCode + " " + error);
    }

    public void onPurchaseCancel(String iapProductId, Map<String, String> metadata) {
        Log.i(TAG, "Purchase cancelled: " + iapProductId);
    }

    public void onPurchasePendingApproval(String iapProductId) {
        Log.i(TAG, "Purchase pending approval: " + iapProductId);
    }

    public void onRestoreNonConsumablePurchasesInitiated() {
        Log.i(TAG, "Restore started");
    }

    public void onRestoreNonConsumablePurchasesError(EconomyErrorCode iapResponseCode, String message) {
        Log.w(TAG, "Restore failed: " + iapResponseCode + " " + message);
    }

    public void onRestoreNonConsumablePurchase(RealMoneyPurchase rmp) {
        Log.i(TAG, "Restored: " + rmp.getItemSku());
    }

    public void onRestoreNonConsumablePurchasesCompleted(List<PurchaseInterface> purchases) {
        Log.i(TAG, "Restore done: " + purchases.size());
    }
}
