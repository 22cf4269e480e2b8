/*
 * Holds the SDK's ad configuration as one in-memory JSON object and refreshes it from the ad
 * server on a handler thread. start seeds that object from a bundled default settings file,
 * overlaid with values cached in two SharedPreferences stores: one for the main configuration slot
 * and one for the cross-promotion slot. Each completed select-ads request arrives in
 * onSelectAdsComplete, which picks out the two configuration slots and validates and parses their
 * payloads. It overlays them on a fresh copy of the defaults, or falls back to the cache per slot,
 * then persists them asynchronously and schedules the next fetch. The getters read typed values
 * from the current object with fixed defaults, while pause, resume and destroy gate further
 * fetches through flags and handler posts.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SelectAdsListener so that configuration slot results are delivered to
 * onSelectAdsComplete; start hands this instance to the fetch runnable.
 */
public class DefaultAdConfiguration implements AdConfiguration, SelectAdsListener{
    /**
     * 28800 seconds, returned as is by getUserAttributesSyncInterval and never read from the
     * server configuration.
     */
    private static final int USER_ATTRIBUTES_SYNC_INTERVAL_S = (8 * 60 * 60); //8 hrs

    private static final String LOG_TAG = DefaultAdConfiguration.class.getSimpleName();

    /**
     * Slot names matched exactly against each AdSlotResult.adSlotName; they are also the slot
     * labels passed to every failure report.
     */
    static final String CONFIG_AD_SLOT="ZAP_MAD_CONFIGURATION";
    static final String XPROMO_CONFIG_AD_SLOT="ZAP_MAD_XPROMO_CONFIGURATION";

    /**
     * Key used to parse out zap_mad launchMapping json
     */
    private static final String XPROMO_CONFIG_GAMES_KEY="launchMappings";

    /**
     * Names of the two preference stores; each holds the flat key/value pairs of accepted payloads
     * for its slot.
     */
    private static final String ADS_CONFIG_SHARED_PREFS="com.meldelix.sdk.mobileads.AdConfiguration";

    private static final String XPROMO_CONFIG_SHARED_PREFS="com.meldelix.sdk.mobileads.XPromoConfiguration";

    /**
     * Both services must be set before start, which logs an error and returns early if either is
     * null.
     */
    AdRemoteService mRemoteService;
    AdReportService mReportService;
    private Context mContext;
    /**
     * Start time of the current select-ads request in milliseconds; this class only reads it, and
     * each load or failure report subtracts it from the current time to give the elapsed duration.
     */
    final AtomicLong mSelectAdsStartTime = new AtomicLong();

    private SharedPreferences mPersistentConfig;
    private SharedPreferences mXPromoPersistentConfig;
    /**
     * Current merged configuration that every getter reads. After start it is never edited in
     * place: a refresh builds a new object and replaces this reference in one assignment.
     */
    private JSONObject mMemoryConfig = new JSONObject();
    /**
     * Raw text of the bundled default settings, kept so each refresh can reparse it into a fresh
     * base object.
     */
    private String mSettingsJsonString;

    // --- Private parts --------------
    private final HandlerThread mHandlerThread;
    /**
     * Bound to the looper of the thread given to the constructor; scheduled fetches, preference
     * writes, pause and resume all run as posts on it.
     */
    Handler mHandler;
    /**
     * Created once in start and reused for every scheduled fetch, which lets destroy remove a
     * pending fetch by identity.
     */
    DefaultAdConfiguration$SelectConfigAdSlotRunnable mSelectConfigRunnable;
    /**
     * Set by destroy and checked only at the top of onSelectAdsComplete, so a result arriving
     * afterwards neither updates the configuration nor schedules another fetch.
     */
    private boolean mDead = false;
    /**
     * Touched by the pause and resume runnables on the handler thread; resume clears mPendingFetch
     * and posts the fetch runnable when it was set.
     */
    boolean mPendingFetch;
    boolean mPaused;


    /**
     * start reads this thread's looper, so the thread should already be running by then.
     */
    public DefaultAdConfiguration(HandlerThread thread) {
        mHandlerThread = thread;
    }


    @Override
    public void destroy() {
        mDead = true;
        // This removes a fetch still waiting in the queue. mDead stops a fetch already in flight
        // from posting another. The handler exists only after a successful start.
        if (mHandler != null) {
            mHandler.removeCallbacks(mSelectConfigRunnable);
        }
    }


    @Override
    public void beginUpdatingConfig() {
        // The first fetch runs five seconds after this call; onSelectAdsComplete schedules later
        // fetches using the refresh interval.
        mHandler.postDelayed(mSelectConfigRunnable, 5 * 1000);
    }


    /**
     * Maps each setting to its top-level key in the configuration object. Keys containing dots,
     * such as the version key, are looked up as single literal names, not as nested paths.
     */
    enum ConfigKeys  {
        CONFIG_VERSION                  ("madConfiguration.version"), // String
        CONFIG_REFRESH_INTERVAL         ("madConfiguration.refreshInterval"), // int, seconds
        ZADE_SDK_VERSION                ("zadeSDKVersion"),
        INC_CREDIT_RETRY_INTERVAL       ("incentivizedCreditRetryInterval"),
        INC_CREDIT_RETRY_LIMIT          ("incentivizedCreditRetryLimit"),
        INC_POLLING_INTERVAL            ("incentivizedPollingInterval"),
        EVENT_RETRY_INTERVAL            ("eventRetryInterval"),

        EVENT_RETRY_LIMIT               ("eventRetryLimit"),
        CLIENT_STORAGE_EXPIRATION       ("clientSideStorageValueExpiration"),
        SELECT_ADS_OUTPUT_FORMAT        ("selectAdsOutputFormat"),
        SELECT_ADS_MAX_LINE_ITEMS       ("selectAdsMaxLineItems"),

        BANNER_ROTATION_INTERVAL        ("defaultBannerRotationInterval"),
        INCENTIVIZED_TIMEOUT            ("defaultIncentivizedTimeout"),
        INTERSTITIAL_TIMEOUT            ("defaultInterstitialTimeout"),
        INTERSTITIAL_CLOSE_DELAY        ("defaultInterstitialCloseDelay"),
        INTERSTITIAL_AD_FREQUENCY       ("interstitialAdFrequency"),


        BANNER_LOAD_DELAY               ("defaultBannerLoadDelay"),
        BANNER_TIMEOUT                  ("defaultBannerTimeout"),
        BANNER_EXPIRY                   ("defaultBannerExpiry"),
        REPORT_EVENTS                   ("shouldReportEvents"),

        PRESTITIAL_LOAD_INTERVAL        ("prestitialLoadInterval"),
        MAX_BANNER_LINE_ITEMS           ("maxBannerLineItems"),
        MAX_INTERSTITIAL_LINE_ITEMS     ("maxInterstitialLineItems"),
        MAX_CUSTOMCONTENT_LINE_ITEMS    ("maxCustomContentLineItems"),
        PROVIDER_TIMEOUT                ("providerTimeout"),
        PRECACHE_TTL                    ("precacheTTL"),
        REDIRECTOR_HOST                 ("redirectorHost"),
        DEVELOPMENT_MODE_ENABLED        ("developmentModeEnabled"),

        SHOULD_RETRY_LOAD               ("shouldRetryLoad"),
        /**
         * These three keys are read inside the nested object under shouldRetryLoad (see
         * getRetryLoadData), not at the top level.
         */
        SHOULD_RETRY_INTERSTITIAL_LOAD  ("interstitial"),
        SHOULD_RETRY_PRESTITIAL_LOAD    ("prestitial"),
        SHOULD_RETRY_REWARDED_LOAD      ("rewarded"),
        LOAD_TIMEOUT_SECONDS            ("loadTimeoutSeconds"),

        LOAD_RETRY_DURATION_SECONDS     ("loadRetryDurationSeconds"),
        LOAD_RETRY_BACKOFF_EXPONENT     ("loadRetryBackoffExponent"),

        /***
         * Minimum memory threshold provided by the server config.
         */
        MEMORY_THRESHOLD                ("memoryThreshold"),
        /***
         * Keyword to indicate whether the memory threshold override is enabled.
         * If "true", override the value else ignore it.
         */
        MEMORY_THRESHOLD_ENABLED        ("memoryThresholdEnabled"),

        /***
         * Keyword to indicate that the low memory enhancements need to be enabled.
         * If "true", low memory enhancements will be made otherwise it will not be.
         */
        MEMORY_FEATURE_ENABLED          ("memoryFeatureEnabled"),

        STANDIN_PAYLOAD                 ("standInPayload"),
        STANDIN_PAYLOAD_TYPE            ("standInPayloadType");


        private String key;

        private ConfigKeys(String key) {
            this.key = key;
        }

        /**
         * @return the JSON key for the setting.
         */
        public String getKey() {
            return key;
        }
    };


    @Override
    public void onSelectAdsComplete(String requestId,
                                    List<AdSlotResult> adSlotResults) {
        // Once destroyed, the result is dropped before any reporting, caching or rescheduling,
        // which ends the fetch cycle.
        if (mDead) {
            return;
        }

        AdSlotResult configSlotResult = null;
        AdSlotResult xPromoConfigSlotResult = null;

        // find the configuration result
        for (AdSlotResult adSlotResult : adSlotResults) {
            // Null entries are skipped; if a slot name appears more than once, the later entry
            // wins.
            if (adSlotResult != null) {
                if (CONFIG_AD_SLOT.equals(adSlotResult.adSlotName)) {
                    configSlotResult = adSlotResult;
                } else if (XPROMO_CONFIG_AD_SLOT.equals(adSlotResult.adSlotName)) {
                    xPromoConfigSlotResult=adSlotResult;
                }
            }
        }

        // Both handlers always run and each sends its own load or failure report before any
        // merging. A null return means that slot's payload was missing or rejected.
        final JSONObject mainConfigJSON = handleAdConfig(configSlotResult);
        final JSONObject xPromoConfigJSON= handleXPromoConfig(xPromoConfigSlotResult);

        // A fresh base is parsed from the bundled defaults each time, so keys from the previous
        // in-memory object do not carry over. The result is built aside and swapped into
        // mMemoryConfig only after both slots are merged.
        final JSONObject config = createJSONObjectFromConfigJson(mSettingsJsonString);

        // A JSONException here skips the swap and every later step in this block, but the next
        // fetch is still scheduled after the catch.
        try {
            // Server values overwrite defaults key by key and are then persisted; when the slot
            // failed, the cached payload for that slot is overlaid instead. A successful payload
            // is not combined with the cache, so keys that only an older payload had are absent
            // from memory after this refresh, although they remain in the preference store.
            if (mainConfigJSON != null) {
                Iterator<String> iter = mainConfigJSON.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    config.put(key, mainConfigJSON.get(key));
                }

                saveConfigPayload(mainConfigJSON, mPersistentConfig);

            } else {
                // use last cached config
                copyPersistentToMemoryConfig(mPersistentConfig, config);
            }

            // The cross-promotion payload is overlaid after the main one, so on a key present in
            // both, its value wins.
            if (xPromoConfigJSON != null) {
                Iterator<String> xPromoIter = xPromoConfigJSON.keys();
                while (xPromoIter.hasNext()) {
                    String xpromoKey = xPromoIter.next();
                    config.put(xpromoKey, xPromoConfigJSON.get(xpromoKey));
                }
                saveConfigPayload(xPromoConfigJSON, mXPromoPersistentConfig);
            } else {
                // use last cached config
                copyPersistentToMemoryConfig(mXPromoPersistentConfig, config);
            }

            // we've got our new config
            mMemoryConfig = config;
            if (AdLog.isEnabled()){
                AdLog.i(LOG_TAG, "Fetched client config data from server: " + getConfigVersion());
            }

            // Logs the built-in SDK version on every completed refresh, whether or not a new
            // payload arrived.
            Log.i("ZADE", "ZADE SDK version 4.9.0");

            //update threshold max
            long settingsMaxThreshold = MeldelixAdsManager.getMemoryThreshold();
            // A missing server value reads as 0, which leaves the local threshold in place. For
            // example, a local 200 with a server 300 gives 300, while a server 100 keeps 200.
            long serverThreshold = mMemoryConfig.optLong(ConfigKeys.MEMORY_THRESHOLD.getKey(), 0L);
            MeldelixAdsManager.setMemoryThreshold(Math.max(settingsMaxThreshold, serverThreshold));

            // The threshold override stays enabled only if both the local setting and the server allow it.
            boolean serverThresholdEnabled = (getMemoryThresholdEnabled() != null) ? Boolean.parseBoolean(getMemoryThresholdEnabled()) : false;
            // Example: local enabled with the server key missing gives false; only local true
            // together with a server value parsing as "true" (case-insensitive) keeps it on.
            MeldelixAdsManager.setMemoryThresholdEnabled(MeldelixAdsManager.isMemoryThresholdEnabled() && serverThresholdEnabled);

            // If we have serverside low memory graphic flag enabled then use that.
            MeldelixAdsManager.memoryFeatureEnabled = (getMemoryFeatureEnabled() != null) ? Boolean.parseBoolean(getMemoryFeatureEnabled()) : false;

            // The server's latest version is compared case-insensitively with the hard-coded
            // version logged above; only a differing, non-null value logs the update notice.
            String latestSdkVersion = getLatestZADEVersion();
            if (latestSdkVersion != null && !latestSdkVersion.equalsIgnoreCase("4.9.0")) {
                Log.i("ZADE", "New ZADE SDK available. Please update to version " + latestSdkVersion);
            }

            // Checked on every completed refresh, so DevelopmentModeController.start is called
            // again each time the flag is still true.
            if(isDevelopmentModeEnabled()) {
                DevelopmentModeController.start();
            }

        } catch (final JSONException e) {
            // totally unexpected
            AdLog.e(LOG_TAG, "JSONException updating config", e);
        }

        // check again after the refresh interval
        mHandler.postDelayed(mSelectConfigRunnable, 1000L * getConfigRefreshInterval());
    }

    /**
     * Handles the logic for parsing the main config
     * @param configSlotResult AdSlotResult
     * @return JSONObject
     */
    private JSONObject handleAdConfig(AdSlotResult configSlotResult){
        // Returns the parsed payload, or null on any failure. The checks run in order and the
        // first failure is reported with its own cause: no result, a non-empty unfulfilled
        // bitmask, no line item, failed validation, or unparseable JSON. Each path sends exactly
        // one report carrying the elapsed time since mSelectAdsStartTime.
        JSONObject newConfigJson=null;

        if (configSlotResult == null) {
            mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, configSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.NoSelectAdsResult, "no select ads result");
        } else if (!TextUtils.isEmpty(configSlotResult.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, configSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.Unfulfilled, "config was unfulfilled");

        } else if (configSlotResult.ad == null) {
            mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, configSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, "select ads result was invalid");
        } else {
            AdValidation validation;
            validation = validateConfigSlot(configSlotResult.ad);

            if (!validation.isValid()) {
                mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, configSlotResult,
                        System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.LoadLineItemFailed, validation.errorMessage);
            } else {
                // Validation has already confirmed that the first content exists and has a
                // non-empty payload before it is read here.
                String configJsonString = configSlotResult.ad.getFirstAdContent().getPayload();
                try {
                    newConfigJson = new JSONObject(configJsonString);
                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, newConfigJson.toString());
                    }
                    // A load is reported only after the payload parses; a malformed payload
                    // produces a failure report instead.
                    mReportService.reportLoadedConfig(configSlotResult.ad, System.currentTimeMillis() - mSelectAdsStartTime.get());
                } catch (final JSONException e) {
                    if(AdLog.isEnabled())
                        AdLog.e(LOG_TAG, "Failed to process config from server: " + configSlotResult.ad.getFirstAdContent().getPayload(), e);
                    mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, configSlotResult,
                            System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.LoadLineItemFailed, e.getMessage());
                }
            }
        }

        return newConfigJson;
    }

    /**
     * Handles the logic to parse XPromo.
     * @param xPromoSlotResult AdSlotResult
     * @return JSONObject
     */
    private JSONObject handleXPromoConfig(AdSlotResult xPromoSlotResult){
        // Mirrors handleAdConfig step for step for the cross-promotion slot; only the slot name
        // passed to the reports differs.
        JSONObject newConfigJson=null;

        if (xPromoSlotResult == null) {
            mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, xPromoSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.NoSelectAdsResult, "no select ads result");
        } else if (!TextUtils.isEmpty(xPromoSlotResult.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, xPromoSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.Unfulfilled, "config was unfulfilled");

        } else if (xPromoSlotResult.ad == null) {
            mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, xPromoSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, "select ads result was invalid");
        } else {
            AdValidation validation;
            validation = validateConfigSlot(xPromoSlotResult.ad);

            if (!validation.isValid()) {
                mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, xPromoSlotResult,
                        System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.LoadLineItemFailed, validation.errorMessage);
            } else {
                String configJsonString = xPromoSlotResult.ad.getFirstAdContent().getPayload();
                try {
                    newConfigJson = new JSONObject(configJsonString);
                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, newConfigJson.toString());
                    }
                    mReportService.reportLoadedConfig(xPromoSlotResult.ad, System.currentTimeMillis() - mSelectAdsStartTime.get());
                } catch (final JSONException e) {
                    if(AdLog.isEnabled())
                        AdLog.e(LOG_TAG, "Failed to process config from server: " + xPromoSlotResult.ad.getFirstAdContent().getPayload(), e);
                    mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, xPromoSlotResult,
                            System.currentTimeMillis() - mSelectAdsStartTime.get(), AdEvent.FailedLoadAdCause.LoadLineItemFailed, e.getMessage());
                }
            }
        }

        return newConfigJson;
    }

    @Override
    public boolean shouldReportEvents() {
        // Defaults to true, so events are reported until a configuration explicitly turns them
        // off.
        return mMemoryConfig.optBoolean(ConfigKeys.REPORT_EVENTS.getKey(), true);
    }

    int getConfigRefreshInterval() {
        // Seconds between fetches, which onSelectAdsComplete multiplies by 1000 for the delay.
        // With the key missing the result is 0, so the next fetch is posted with no delay; a value
        // of 300 gives 300000 ms.
        return mMemoryConfig.optInt(ConfigKeys.CONFIG_REFRESH_INTERVAL.getKey(), 0);
    }

    @Override
    public String getConfigVersion() {
        // optString returns non-string values as text, so a numeric version comes back in string
        // form; only a missing key gives the placeholder.
        return mMemoryConfig.optString(ConfigKeys.CONFIG_VERSION.getKey(), "<unknown>");
    }

    @Override
    public String getLatestZADEVersion() {
        // Null when the server sends no version, which skips the update notice in
        // onSelectAdsComplete.
        return mMemoryConfig.optString(ConfigKeys.ZADE_SDK_VERSION.getKey(), null);
    }

    @Override
    public int getClientSideStorageValueExpiration() {
        return mMemoryConfig.optInt(ConfigKeys.CLIENT_STORAGE_EXPIRATION.getKey(), 0);
    }

    @Override
    public int getDefaultInterstitialTimeoutSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_TIMEOUT.getKey(), 0);
    }

    @Override
    public int getSelectAdsMaxLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_MAX_LINE_ITEMS.getKey(), 0);
    }


    @Override
    public long getEventRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.EVENT_RETRY_INTERVAL.getKey(), 0);
    }

    @Override
    public int getEventRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.EVENT_RETRY_LIMIT.getKey(), 0);
    }

    @Override
    public int  getPrecacheTTL() {
        // Unlike most getters here, the fallback is non-zero: 3600 when unset.
        return mMemoryConfig.optInt(ConfigKeys.PRECACHE_TTL.getKey(), 3600);
    }

    @Override
    public int getMaxBannerLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_BANNER_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getMaxInterstitialLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_INTERSTITIAL_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getMaxCustomContentLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_CUSTOMCONTENT_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public long getDefaultBannerLoadDelaySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_LOAD_DELAY.getKey(), 0);
    }

    @Override
    public long getDefaultBannerExpirySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_EXPIRY.getKey(), 0);
    }

    @Override
    public long getDefaultBannerTimeoutSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_TIMEOUT.getKey(), 0);
    }

    @Override
    public long getLoadTimeoutSeconds() {
        // Falls back to 60 when unset; the retry duration below falls back to 1.
        return mMemoryConfig.optLong(ConfigKeys.LOAD_TIMEOUT_SECONDS.getKey(), 60L);
    }

    @Override
    public long getLoadRetryDurationSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.LOAD_RETRY_DURATION_SECONDS.getKey(), 1L);
    }

    @Override
    public float getLoadRetryBackoffExponent() {
        // Read as a double and narrowed to float; 2.0 when unset.
        return (float) mMemoryConfig.optDouble(ConfigKeys.LOAD_RETRY_BACKOFF_EXPONENT.getKey(), 2.0);
    }

    public String getMemoryThreshold() {
        // These three return the raw value as text, or null when absent, and callers parse it;
        // onSelectAdsComplete reads the threshold numerically with optLong instead.
        return mMemoryConfig.optString(ConfigKeys.MEMORY_THRESHOLD.getKey(), null);
    };

    public String getMemoryThresholdEnabled() {
        return mMemoryConfig.optString(ConfigKeys.MEMORY_THRESHOLD_ENABLED.getKey(), null);
    };

    public String getMemoryFeatureEnabled() {
        return mMemoryConfig.optString(ConfigKeys.MEMORY_FEATURE_ENABLED.getKey(), null);
    };

    @Override
    public int getDefaultInterstitialCloseDelaySeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_CLOSE_DELAY.getKey(), 0);
    }

    @Override
    public int getDefaultInterstitialAdFrequency() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_AD_FREQUENCY.getKey(), 0);
    }

    @Override
    public int getDefaultIncentivizedPollingInterval() {
        return mMemoryConfig.optInt(ConfigKeys.INC_POLLING_INTERVAL.getKey(), 0);
    }

    @Override
    public int getProviderTimeout() {
        return mMemoryConfig.optInt(ConfigKeys.PROVIDER_TIMEOUT.getKey(), 0);
    }

    @Override
    public String getRedirectorHost() {
        // Null when unset, as with the other string getters that pass a null fallback.
        return mMemoryConfig.optString(ConfigKeys.REDIRECTOR_HOST.getKey(), null);
    }

    @Override
    public boolean isDevelopmentModeEnabled() {
        return mMemoryConfig.optBoolean(ConfigKeys.DEVELOPMENT_MODE_ENABLED.getKey(), false);
    }

    @Override
    public String getSelectAdsOutputFormat() {
        return mMemoryConfig.optString(ConfigKeys.SELECT_ADS_OUTPUT_FORMAT.getKey(), null);
    }

    @Override
    public int getDefaultIncentivizedTimeoutSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INCENTIVIZED_TIMEOUT.getKey(), 0);
    }

    @Override
    public long getIncentivizedCreditRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.INC_CREDIT_RETRY_INTERVAL.getKey(), 0);
    }

    @Override
    public int getIncentivizedCreditRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_RETRY_LIMIT.getKey(), 0);
    }

    @Override
    public int getDefaultBannerRotationInterval() {
        return mMemoryConfig.optInt(ConfigKeys.BANNER_ROTATION_INTERVAL.getKey(), 0);
    }

    @Override
    public int getDefaultPrestitialLoadIntervalSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.PRESTITIAL_LOAD_INTERVAL.getKey(), 0);
    }

    /**
     *
     * @return JSON object from JSON String
     */
    private JSONObject createJSONObjectFromConfigJson(String json) {

        JSONObject newConfig = null;
        try {
            // Parse failures are logged and swallowed; the caller always receives a non-null
            // object, which is empty if the text could not be parsed.
            newConfig = new JSONObject(json);
        } catch (JSONException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to parse config JSON", e);

            }
        }

        if (newConfig == null) {
            // in the end if we can't parse anything, seed new config with empty object
            newConfig = new JSONObject();
        }
        return newConfig;
    }

    private AdValidation validateConfigSlot(LineItem config) {
        AdValidation validation = new AdValidation();

        // Checks run in order and stop at the first failure, recording only that message; when
        // every check passes, errorMessage is not assigned.
        if (config.getAdSlotType() != LineItem.AdSlotType.Configuration) {
            validation.errorMessage = "wrong ad slot type";

        } else if (config.getAdCreativeType() != LineItem.AdCreativeType.Configuration) {
            validation.errorMessage = "wrong creative type";

        } else if (config.getFirstAdContent() == null ||
                TextUtils.isEmpty(config.getFirstAdContent().getPayload())) {
            validation.errorMessage = "content payload is empty";

        }

        return validation;
    }

    /**
     * stores payload to shared preferences
     * @param payload JSONObject payload object
     */
    private void saveConfigPayload(final JSONObject payload, final SharedPreferences preferences) {
        // The lock covers only the post. The write itself runs later on the handler thread, so
        // this method returns before the preferences change, and a null store skips saving.
        synchronized(this) {
            if(preferences != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Locks the same preference object as copyPersistentToMemoryConfig, so a
                        // cache copy and this write never run at the same time on one store.
                        synchronized(preferences) {
                            Editor editor = preferences.edit();
                            JSONObject content = payload;

                            Iterator<String> iterator = content.keys();
                            while(iterator.hasNext()) {
                                String key = iterator.next();
                                // Only scalar types are written. Nested objects, arrays and JSON
                                // nulls match no branch and are not stored, so they are not
                                // available from the cache when a later fetch fails.
                                Object value = content.opt(key);

                                if(value instanceof String) {
                                    editor.putString(key, (String) value);
                                } else if(value instanceof Boolean) {
                                    editor.putBoolean(key, ((Boolean) value).booleanValue());
                                } else if(value instanceof Integer) {
                                    editor.putInt(key, ((Integer) value).intValue());
                                } else if(value instanceof Long) {
                                    editor.putLong(key, ((Long) value).longValue());
                                } else if(value instanceof Float) {
                                    editor.putFloat(key, ((Float) value).floatValue());
                                } else if(value instanceof Double) {
                                    // SharedPreferences has no double type, so doubles are stored
                                    // as floats; for example 0.1 is cached as 0.10000000149011612
                                    // once read back as a double.
                                    editor.putFloat(key, (float)((Double) value).doubleValue());
                                }
                            }

                            // apply writes to disk in the background; keys already in the store
                            // but absent from this payload are left in place, since nothing clears
                            // the store first.
                            editor.apply();
                        }
                    }

                });
            }
        }
    }

    /**
     * copy persistent to memory
     */
    private void copyPersistentToMemoryConfig(SharedPreferences configShredPreferences,JSONObject config) {

        // A null store is skipped, leaving config unchanged; otherwise each cached pair overwrites
        // the same key in config.
        if(configShredPreferences != null) {
            synchronized(configShredPreferences) {
                Map<String, Object> contentMap = (Map<String, Object>)configShredPreferences.getAll();
                for(Entry<String, Object> entry : contentMap.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    try {
                        // put rejects non-finite numbers such as a cached NaN float; such a key is
                        // logged and skipped, and the remaining entries are still copied.
                        config.put(key, value);
                    } catch(JSONException e) {
                        if (AdLog.isEnabled()) {
                            AdLog.e(LOG_TAG, String.format("Failed to store memory config %s=%s", key, value));
                        }
                    }
                }
            }
        }

    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // Both services are checked first; returning here leaves the handler, the preference
        // stores and the fetch runnable all unset.
        if (mRemoteService == null) {
            AdLog.e(LOG_TAG, "Cannot start: RemoteService has not been set!");
            return;
        } else if (mReportService == null) {
            AdLog.e(LOG_TAG, "Cannot start: ReportService has not been set!");
            return;
        }
        mContext = context;
        // The handler and runnable created here are used by beginUpdatingConfig, pause and
        // resume, so those may only be called after a successful start.
        mHandler = new Handler(mHandlerThread.getLooper());
        mContext = context;
        // Sources are merged in order of precedence: bundled defaults first, then the main slot
        // cache, then the cross-promotion cache, so a later source wins on shared keys.
        mSettingsJsonString = ZMobileAdUtils.readRawTextFile(context, AdResource.raw.default_settings.id(context));
        final JSONObject config = createJSONObjectFromConfigJson(mSettingsJsonString);
        mPersistentConfig = context.getSharedPreferences(ADS_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
        copyPersistentToMemoryConfig(mPersistentConfig,config);

        mXPromoPersistentConfig= context.getSharedPreferences(XPROMO_CONFIG_SHARED_PREFS,Context.MODE_PRIVATE);
        copyPersistentToMemoryConfig(mXPromoPersistentConfig,config);

        mMemoryConfig=config;
        mSelectConfigRunnable = new DefaultAdConfiguration$SelectConfigAdSlotRunnable(this);
    }

    @Override
    public void setRemoteService(AdRemoteService remoteService) {
        mRemoteService = remoteService;
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public void pause() {
        // Posted rather than set directly, so the flag changes on the handler thread in order with
        // any work already queued there.
        mHandler.post(new PauseRunnable(this));
    }

    @Override
    public void resume() {
        mHandler.post(new ResumeRunnable(this));
    }


    @Override
    public int getUserAttributesSyncInterval() {
        return USER_ATTRIBUTES_SYNC_INTERVAL_S;
    }

    @Override
    public List<Long> getXPromoInstalledGames() {
        JSONObject jsonObject;
        List<Long> installableGames=new ArrayList<Long>();
        try {
            // The mappings value is taken as text and reparsed: optString turns a nested object
            // into its JSON text, and a missing key gives an empty object. A parse failure is
            // logged and yields an empty list, and each call returns a new list.
            jsonObject= new JSONObject(mMemoryConfig.optString(XPROMO_CONFIG_GAMES_KEY,"{}"));
            installableGames.addAll(ConfigHelper.getInstalledXPromoGames(mContext,jsonObject));
        } catch (JSONException e) {
            AdLog.e(LOG_TAG,"Unable to create JSON from stored XPromo Games",e);
        }
        return installableGames;
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {}

    @Override
    public String getStandInPayload() {
        return mMemoryConfig.optString(ConfigKeys.STANDIN_PAYLOAD.getKey(), null);
    }

    @Override
    public String getStandInPayloadType() {
        return mMemoryConfig.optString(ConfigKeys.STANDIN_PAYLOAD_TYPE.getKey(), null);
    }

    private JSONObject getRetryLoadData() {
        // A missing or non-object shouldRetryLoad value becomes an empty object, so every retry
        // flag below then reads false.
        JSONObject retryLoadConfigs = mMemoryConfig.optJSONObject(ConfigKeys.SHOULD_RETRY_LOAD.getKey());
        return ((retryLoadConfigs != null) ? retryLoadConfigs : new JSONObject());
    }

    @Override
    public boolean shouldRetryInterstitialLoad() {
        return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_INTERSTITIAL_LOAD.getKey(), false);
    }

    @Override
    public boolean shouldRetryRewardedLoad() {
        return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_REWARDED_LOAD.getKey(), false);
    }

    @Override
    public boolean shouldRetryPrestitialLoad() {
        return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_PRESTITIAL_LOAD.getKey(), false);
    }

    /**
     * Pauses a DefaultAdConfiguration on its handler thread: a config fetch due while paused waits.
     */
    static class PauseRunnable implements Runnable {
        private final DefaultAdConfiguration mConfig;

        PauseRunnable(DefaultAdConfiguration config) {
            mConfig = config;
        }

        @Override
        public void run() {
            // Only sets the flag; a fetch already posted to the handler is not removed here.
            mConfig.mPaused = true;
        }
    }

    /**
     * Resumes a DefaultAdConfiguration on its handler thread, running a config fetch that came due
     * while it was paused.
     */
    static class ResumeRunnable implements Runnable {
        private final DefaultAdConfiguration mConfig;

        ResumeRunnable(DefaultAdConfiguration config) {
            mConfig = config;
        }

        @Override
        public void run() {
            mConfig.mPaused = false;
            // The pending flag is cleared before reposting, so each resume queues at most one
            // fetch, which runs after any tasks already in the handler's queue.
            if (mConfig.mPendingFetch) {
                mConfig.mPendingFetch = false;
                mConfig.mHandler.post(mConfig.mSelectConfigRunnable);
            }
        }
    }
}
