package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.service.ApiCall;

/**
 * The game's entry to the ads SDK: builds and starts the ad factory and its services, pauses,
 * resumes and destroys them with the game, and holds the memory threshold settings the ad slots
 * read.
 */
public class MeldelixAdsManager {

    private final DefaultAdFactory mAdFactory;

    /**
     * Private, so only start creates a manager, and every manager holds a started factory.
     */
    private MeldelixAdsManager(DefaultAdFactory adFactory) {
        mAdFactory = adFactory;
    }

    /**
     * Builds the ads services over one shared worker thread (started by the factory), wires them
     * and starts them.
     *
     * @param serverUrl the ad server (auth and ad engine); set before any call is made
     * @param pluginName the ad engine plugin, such as AdEngineMethodCall.AdEnginePlugin.PRODUCTION
     */
    public static MeldelixAdsManager start(Context context, String appId, int clientId, String pluginName,
            String serverUrl, ClientConfigOptions options, AdsDelegate delegate) {
        // Set before anything is built, because the services read the URL and the plugin when they
        // make calls.
        ApiCall.setDefaultURL(serverUrl);
        AdEngineMethodCall.setPluginName(pluginName);

        // One thread is shared by the configuration, report service and attributes manager. It is
        // not started here, so nothing runs on it until the factory starts it.
        HandlerThread thread = new HandlerThread("MeldelixAdsThread");
        DefaultAdConfiguration configuration = new DefaultAdConfiguration(thread);
        // The configuration and the remote service need each other, so the remote service takes
        // the configuration here and the configuration gets the remote service through a setter
        // below.
        DefaultAdRemoteService remoteService = new DefaultAdRemoteService(
                ZapAnonymousAuthorization.getSharedInstance(appId), configuration, clientId, null);
        DefaultAdLocalStorage localStorage = new DefaultAdLocalStorage();
        DefaultAdReportService reportService = new DefaultAdReportService(remoteService, localStorage, configuration, thread);
        // These setters close the cycles. The report service needs the remote service and
        // configuration at construction, so they can only be given it afterwards.
        configuration.setRemoteService(remoteService);
        configuration.setReportService(reportService);
        remoteService.setReportService(reportService);

        DefaultAdFactory.DefaultAdFactoryParameters params = new DefaultAdFactory.DefaultAdFactoryParameters();
        params.mConfiguration = configuration;
        params.mClientConfigOptions = options;
        params.mRemoteService = remoteService;
        params.mLocalStorage = localStorage;
        params.mReportService = reportService;
        // The credit queue is built first because the ad cache takes it as a parameter.
        params.mIncentivizedCreditQueue = new DefaultIncentivizedCreditQueue(reportService, configuration);
        params.mIncentivizedAdCache = new DefaultIncentivizedAdCache(remoteService, params.mIncentivizedCreditQueue, configuration);
        params.mUserAttributesManager = new DefaultUserAttributesManager(remoteService, thread, configuration);
        params.mStandInLoadService = new DefaultAdStandInLoadService(configuration);
        params.mHandlerThread = thread;

        // The factory is built only after every parameter is set.
        MeldelixAdsManager manager = new MeldelixAdsManager(new DefaultAdFactory(params, appId));
        manager.mAdFactory.start(context, delegate, options);
        // Reported after start, so the services are running when the session start is sent.
        reportService.reportMobileSessionStart();
        return manager;
    }

    /**
     * @return the factory of the ad slots and the services' settings
     */
    public AdFactory getAdFactory() {
        return mAdFactory;
    }

    public void pause() {
        mAdFactory.pause();
    }

    public void resume() {
        mAdFactory.resume();
    }

    public void destroy() {
        mAdFactory.destroy();
    }

    /**
     * Set from the server config: whether the ad slots check and report memory use.
     */
    public static boolean memoryFeatureEnabled = false;

    /** Free memory, in MB above the low-memory mark, that an ad needs to load or show. */
    private static long sMemoryThreshold = 0;
    /**
     * Separate from the threshold: setMemoryThreshold alone does not change this switch, which
     * starts false.
     */
    private static boolean sMemoryThresholdEnabled = false;

    /**
     * In MB above the low-memory mark. The default of 0 means no extra margin.
     */
    public static long getMemoryThreshold() {
        return sMemoryThreshold;
    }

    public static void setMemoryThreshold(long memoryThreshold) {
        sMemoryThreshold = memoryThreshold;
    }

    public static boolean isMemoryThresholdEnabled() {
        return sMemoryThresholdEnabled;
    }

    public static void setMemoryThresholdEnabled(boolean enabled) {
        sMemoryThresholdEnabled = enabled;
    }

    /**
     * Incentivized opt-in state, backed by a nullable Boolean.
     */
    @Deprecated
    public enum IncentivizedOptInValue {
        IncentivizedOptIn (true),
        IncentivizedOptOut (false),
        IncentivizedOptInUnset (null);

        private Boolean mBoolValue;

        IncentivizedOptInValue(Boolean boolVal) {
            mBoolValue = boolVal;
        }

        /**
         * Maps null to Unset, true to OptIn, and any other non-null value to OptOut. This is the
         * inverse of getBoolValue.
         */
        static IncentivizedOptInValue getByBoolValue(Boolean val) {
            // Worked example: Boolean.FALSE gives OptOut, whose getBoolValue is false, and null
            // gives Unset, whose getBoolValue is null. Each value maps back to itself.
            if (val == null) {
                return IncentivizedOptInUnset;
            } else if (val.equals(true)) {
                return IncentivizedOptIn;
            } else {
                return IncentivizedOptOut;
            }
        }

        /**
         * Can return null, for IncentivizedOptInUnset.
         */
        public Boolean getBoolValue() {
            return mBoolValue;
        }

    }

    /**
     * Constant keys for targeting values. The dotted prefixes group them by kind, such as
     * alternateUserId and alternateUserToken, and callers must use the exact strings.
     */
    interface TargetingParameters {
        // Individual targeting parameters
        String GwfId = "alternateUserId.gwfId";
        String GwfToken = "alternateUserToken.gwfToken";
        String ZLiveId = "alternateUserId.zLiveId";
        /**
         * Spelled zliveToken with a lower-case l, unlike zLiveId in ZLiveId. The exact text is the
         * key.
         */
        String ZLiveToken = "alternateUserToken.zliveToken";
        String PlayerId = "alternateUserId.playerId";
        String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        String FacebookId = "alternateUserId.facebookId";
        String FacebookToken = "alternateUserToken.facebookToken";
        /**
         * Uses its own "user." prefix rather than alternateUserId or alternateUserToken.
         */
        String UserAuthInfo = "user.authInfo";

        // Serialized targeting parameters
        String Serialized = "serialized";

        // Other targeting parameters
        String TargetingRewardEnabled = "appClient.rewardEnabled";
        /**
         * Shares the "appClient." prefix with TargetingRewardEnabled.
         */
        String TargetingOptionalFeatures = "appClient.optionalFeatures";

    }
}
