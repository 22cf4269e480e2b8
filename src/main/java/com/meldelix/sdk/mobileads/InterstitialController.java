/*
 * Runs the load and show lifecycle of one interstitial ad slot. precache or loadAd asks the remote
 * service for line items, and onSelectAdsComplete takes the first slot result and walks its line
 * items through loadNextCreative. Each candidate is validated and turned into a CreativeAdapter,
 * whose onLoadedAd or onFailedToLoadAd callback either finishes the load or falls through to the
 * next candidate. When candidates run out, it retries with backoff or reports failure. show
 * applies a random frequency cap and lets client-targeted line items take over. Load, retry,
 * creative, display and close-delay timers are runnables on the shared handler, each removed
 * through its own cancel method.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.DisplayState;
import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.LoadState;
import com.meldelix.sdk.mobileads.ImageCreativeAdapter.PlacementType;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdContent.ContentClass;
import com.meldelix.sdk.mobileads.model.AdEvent.DiscardCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadLineItemCause;
import com.meldelix.sdk.mobileads.model.AdEvent.MemoryState;
import com.meldelix.sdk.mobileads.model.AdEvent.RestartState;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.LineItem.AdCreativeType;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Work internal to the application layer regarding interstitial ad displays will be controlled here
 */
class InterstitialController extends BaseInterstitialController implements InterstitialAd, SelectAdsListener {
    /**
     * Log tag identifier
     */
    static final String LOG_TAG = InterstitialController.class.getSimpleName();

    /**
     * Message handed to handleAdLoadFailure when the overall load deadline in mLoadTimeoutRunnable
     * fires.
     */
    private static final String LOAD_TIMEOUT_MESSAGE = "timeout";

    /**
     * Posted by waitAndRetryLoad after the backoff wait and removed by cancelRetryLoadWaitDelay,
     * which both reset and the load timeout call.
     */
    private final Runnable mRetryLoadRunnable;

    /**
     * Overall load deadline, armed by startLoadTimeout only when retrying is allowed. When it
     * fires it destroys the current adapter, stops the creative timer and any pending retry, then
     * fails the load with the Timeout cause; onLoadedAd from the current adapter and reset remove
     * it.
     */
    private final Runnable mLoadTimeoutRunnable;

    /**
     * Random source for the percentage draw in shouldShowAd; one instance is reused for every
     * draw.
     */
    private final Random mRandom;

    /**
     * We are going to consume the next ad in this state when we aren't
     * intending to display an ad.
     */
    private boolean mPretendToShowAd;

    /**
     * Receives slot-named callbacks. Every notify method checks it for null, and destroy clears it
     * unless destruction is deferred.
     */
    private InterstitialAdDelegate mAdDelegate;

    /**
     * Runnable that calls setCloseAllowed when the close delay ends; cancelCloseDelay removes it
     * from the handler and nulls it.
     */
    private Runnable mCloseDelayRunnable = null;

    /**
     * Read by creatives through isCloseAllowed, set by setCloseAllowed and cleared again by reset.
     */
    private boolean mCloseAllowed = false;

    /**
     * Close delay in seconds for the chosen line item, taken from the line item or from the
     * configuration default when the line item gives a negative value; zero or less lets
     * startCloseDelay allow closing at once.
     */
    private int mCloseDelaySec = 0;

    /**
     * Milliseconds of close delay left at the last pause; resumeCloseDelayTimer consumes and
     * zeroes it. Example: a 5 s delay paused 1200 ms after starting leaves 3800.
     */
    private long mRemainingCloseDelay = 0;

    /**
     * Wall-clock start of the current close delay; resumeCloseDelayTimer backdates it so that a
     * later pause still measures against the full delay.
     */
    private long mCloseDelayStartTime = 0;

    private Runnable mDisplayTimeoutRunnable = null;

    private Runnable mCreativeLoadTimeoutRunnable = null;

    /**
     * Passed only to rich adapters built for line items with internal features access; destroy
     * clears it unless destruction is deferred.
     */
    private FacebookDelegate mFBDelegate  = null;

    /**
     * Retry rounds since the last accepted select result; it is the exponent of the backoff in
     * getRetryWaitDurationMS and is zeroed in onSelectAdsComplete.
     */
    private int mRetryCount = 0;

    public InterstitialController(Activity activity, InterstitialControllerParameters parameters) {
        super(activity, parameters);
        // Both runnables are built once here and reused, so removeCallbacks can find them by
        // identity.
        mLoadTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                AdLog.i(LOG_TAG, "Failed to load a creative on time");
                if (mCreativeAdapter != null) {
                    mCreativeAdapter.destroyAd();
                    mCreativeAdapter = null;
                }
                cancelCreativeLoadTimeout();
                cancelRetryLoadWaitDelay();
                handleAdLoadFailure(FailedLoadAdCause.Timeout, LOAD_TIMEOUT_MESSAGE);
            }
        };
        mRetryLoadRunnable = new Runnable() {
            @Override
            public void run() {
                retryLoad();
            }
        };
        mRandom = new Random();
        // The frequency decision is made up front so that the first precache or show already knows
        // whether this slot will pretend.
        mPretendToShowAd = !shouldShowAd();
    }


    /**
     * Both the configuration hook and the flag on the current select result must allow retrying;
     * mAdResult is read without a null check, so callers must have a result.
     */
    private boolean canRetryLoad() {
        return canRetryLoadForConfiguration(getConfiguration()) && mAdResult.shouldRetryLoad;
    }

    private void cancelLoadTimeout() {
        getHandler().removeCallbacks(mLoadTimeoutRunnable);
    }

    final void cancelRetryLoadWaitDelay() {
        getHandler().removeCallbacks(mRetryLoadRunnable);
    }

    /**
     * A positive timeout on the select result overrides the configuration value. Example: result 0
     * and configuration 30 give 30000 ms.
     */
    private long getLoadTimeoutMS() {
        long loadTimeoutSeconds = mAdResult.loadTimeoutSeconds;
        if (loadTimeoutSeconds <= 0) {
            loadTimeoutSeconds = getConfiguration().getLoadTimeoutSeconds();
        }
        return 1000L * loadTimeoutSeconds;
    }

    /**
     * The wait is base seconds times exponent to the power retryCount, with positive values on the
     * select result overriding configuration. The product is truncated to whole seconds before
     * scaling to milliseconds. Example: base 2, exponent 1.5, retryCount 2 gives 2 × 2.25 = 4.5,
     * truncated to 4, so 4000 ms.
     */
    private long getRetryWaitDurationMS(int retryCount) {
        AdConfiguration adConfiguration = getConfiguration();

        long retryWaitTimeoutSeconds = adConfiguration.getLoadRetryDurationSeconds();
        float retryBackoffDuration = adConfiguration.getLoadRetryBackoffExponent();

        long overrideRetryTimeout = mAdResult.loadRetryDurationSeconds;
        float overrideRetryBackoffDuration = mAdResult.loadRetryBackoffExponent;
        if(overrideRetryTimeout > 0) {
            retryWaitTimeoutSeconds = overrideRetryTimeout;
        }
        if(overrideRetryBackoffDuration > 0) {
            retryBackoffDuration = overrideRetryBackoffDuration;
        }
        return 1000L * (long) (retryWaitTimeoutSeconds * Math.pow(retryBackoffDuration, retryCount));
    }

    /**
     * Determines whether the current ad has remained in ready state too long
     *
     * @return Whether the current ad has remained in ready state too long
     */
    private boolean isPrecacheExpired() {
        // Expiry needs a selected line item and the AD_READY state. The TTL comes from the line
        // item, or from configuration when that is zero or less, and elapsed whole seconds must
        // strictly exceed it. With a TTL of 60, 60999 ms is not expired and 61000 ms is.
        boolean precacheExpired = false;

        if ((mAdResult != null) && (mAdResult.ad != null)) {
            int precacheTTL = mAdResult.ad.getPrecacheTTL();
            if (precacheTTL <= 0) {
                precacheTTL = getConfiguration().getPrecacheTTL();
            }
            long timeElapsed = System.currentTimeMillis() - mLoadCompleteTime;
            precacheExpired = (mLoadState == Interstitial.LoadState.AD_READY) && ((timeElapsed / 1000) > precacheTTL);
        }

        return precacheExpired;
    }

    /**
     * Attempt to start loading the next creative of a currently selected ad for the ad slot
     */
    private void loadNextCreative() {
        if (mAdResult == null) {
            handleAdLoadFailure(FailedLoadAdCause.NoSelectAdsResult,
                                "mAdResult was null");
        } else if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
            handleAdLoadFailure(FailedLoadAdCause.InvalidSelectAdsResult,
                                mAdResult.errorMessage);
        } else {
            // Candidates are tried in list order, and the first one that passes every check is
            // installed. Each rejected candidate is marked as attempted and gets a failure report,
            // except one that fails client targeting, which only sets mClientTargetingFailed.
            boolean needCreativeAdapter = false;
            for (LineItem adCandidate : mAdResult.ads) {

                // client targeted creatives are only considered once a display has started
                if ((getDisplayState() == DisplayState.IDLE) && adCandidate.hasClientTargeting()) {
                    continue;
                }

                // A candidate is marked before validation, so a failing one is not revisited until
                // retryLoad clears the marks.
                if (adCandidate.hasAttemptedLoad()) {
                    continue;
                }
                adCandidate.onAttemptedLoad();


                if (!isClientTargetingValid(adCandidate)) {
                    mClientTargetingFailed = true;
                    continue;
                }

                // The load is reported before the counter is increased, so the first candidate in
                // a load reports index 0.
                getReportService().reportLoadLineItem(adCandidate, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
                ++mCreativesAttempted;

                AdValidation adValidation = validateAdModel(adCandidate);
                if (!adValidation.isValid()) {
                    // Remembering the cause makes the final failure report LoadLineItemFailed
                    // instead of the Unfulfilled default set in onSelectAdsComplete.
                    mFailedLoadAdCause = FailedLoadAdCause.LoadLineItemFailed;
                    getReportService().reportFailedLoadLineItem(adCandidate,
                                                                System.currentTimeMillis() - mLoadStartTime,
                                                                FailedLoadLineItemCause.InvalidLineItem,
                                                                adValidation.errorMessage);
                    continue;
                }

                CreativeAdapter candidateAdapter = createCreativeAdapter(adCandidate);
                if (candidateAdapter == null) {
                    mFailedLoadAdCause = FailedLoadAdCause.LoadLineItemFailed;
                    getReportService().reportFailedLoadLineItem(adCandidate,
                                                                System.currentTimeMillis() - mLoadStartTime,
                                                                FailedLoadLineItemCause.ContentUnsupported,
                                                                "could not create adapter");
                    continue;
                }

                AdValidation creativeValidation = candidateAdapter.validateAd();
                if (!creativeValidation.isValid()) {
                    // The adapter was already created here, so it is destroyed before moving on so
                    // that it does not outlive its rejected candidate.
                    if (candidateAdapter != null) {
                        candidateAdapter.destroyAd();
                    }
                    mFailedLoadAdCause = FailedLoadAdCause.LoadLineItemFailed;
                    getReportService().reportFailedLoadLineItem(adCandidate,
                                                                System.currentTimeMillis() - mLoadStartTime,
                                                                FailedLoadLineItemCause.InvalidContent,
                                                                creativeValidation.errorMessage);
                    continue;
                }

                // A negative close delay on the line item means none was given, while 0 stays and
                // means closing is allowed immediately.
                mCloseDelaySec = adCandidate.getInterstitialCloseDelay();
                if (mCloseDelaySec < 0) {
                    mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
                }

                needCreativeAdapter = true;

                // make sure to destroy existing adapters before installing new ones
                if (mCreativeAdapter != null) {
                    mCreativeAdapter.destroyAd();
                    mCreativeAdapter = null;
                }
                mCreativeAdapter = candidateAdapter;
                // mAdResult.ad now names the loading line item; the timeouts, the failure reports
                // and the client-targeting takeover all read it.
                mAdResult.ad = adCandidate;
                break;
            }

            if (needCreativeAdapter) {
                loadAdCreative();
            } else {
                // Retrying is only scheduled while no display is running. Otherwise the load fails
                // with the most specific cause recorded in this walk.
                if(canRetryLoad() && mDisplayState == DisplayState.IDLE) {
                    waitAndRetryLoad();
                } else {
                    handleAdLoadFailure(mFailedLoadAdCause,
                            "No more creatives to fallback to");
                }
            }
        }
    }


    /**
     * Informs the fallback mechanism that a creative which hasn't transitioned to a loaded state has timed out
     */
    final void onCreativeLoadTimeout() {
        // A timer that fires after the load has left LOADING_AD is ignored. Otherwise the line
        // item is reported as timed out and the walk moves to the next candidate; the overall load
        // deadline keeps running.
        if (getLoadState() == LoadState.LOADING_AD) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Creative load timed out.");
            }

            long duration = System.currentTimeMillis() - mLoadStartTime;
            getReportService().reportFailedLoadLineItem(
                    mAdResult.ad,
                    duration,
                    FailedLoadLineItemCause.LoadContentTimeout,
                    "onCreativeLoadTimeout");

            loadNextCreative();
        }
    }

    /**
     * The line item is reported as abandoned only if one was still mid-load, but the load is
     * failed with AdAbandoned in every case.
     */
    final void onDisplayTimeout() {
        AdLog.d(LOG_TAG, "onDisplayTimeout");

        if (mLoadState == LoadState.LOADING_AD && mCreativeAdapter != null && mAdResult != null) {
            long duration = System.currentTimeMillis() - mLoadStartTime;
            getReportService().reportFailedLoadLineItem(mAdResult.ad, duration, FailedLoadLineItemCause.AdAbandoned, "displayTimeout");

        }
        handleAdLoadFailure(FailedLoadAdCause.AdAbandoned, "onDisplayTimeout");
    }

    /**
     * Clearing every attempted mark lets the whole list be walked again, and the higher count
     * lengthens the next backoff. mAdResult.ads is read directly; this runs only from the retry
     * runnable, which is posted only from loadNextCreative after ads was found non-empty.
     */
    final void retryLoad() {
        mRetryCount = mRetryCount + 1;
        AdLog.i(LOG_TAG, "Retrying to load line items.  Retry count=" + mRetryCount);
        for (LineItem adCandidate : mAdResult.ads) {
            adCandidate.resetAttemptedLoad();
        }
        loadNextCreative();
    }

    /**
     * Starts a timer that fails the ad load if no creative has transitioned to a loaded state in
     * the timeout duration
     */
    private void startLoadTimeout() {
        // calculate the duration that we're going to allow for loading line items
        long loadTimeoutMS = getLoadTimeoutMS();
        // The deadline covers every candidate and every retry of this load, not a single creative.
        getHandler().postDelayed(mLoadTimeoutRunnable, loadTimeoutMS);
        AdLog.i(LOG_TAG, "Started load timeout for " + loadTimeoutMS + "ms");
    }

    /**
     * Start loading client targeted creatives (if available) and launch them
     *
     * @return True if an ad is now loading for display false if no such ad is available
     */
    private boolean tryLoadingClientTargetedCreative() {
        boolean started = false;

        if (mAdResult != null && mAdResult.ads != null && mAdResult.ads.size() != 0) {

            CreativeAdapter creativeAdapter = null;

            // Only client-targeted candidates qualify. Checks run in the same order as in
            // loadNextCreative, but failures here do not change mFailedLoadAdCause.
            for (LineItem adCandidate : mAdResult.ads) {

                // Stopping at the line item being loaded means only client-targeted candidates
                // placed earlier in the list can preempt it.
                if ((getLoadState() == LoadState.LOADING_AD) && (adCandidate == mAdResult.ad)) {
                    break;
                }

                if (!adCandidate.hasClientTargeting()) {
                    continue;
                }

                if (adCandidate.hasAttemptedLoad()) {
                    continue;
                }
                adCandidate.onAttemptedLoad();

                if (!isClientTargetingValid(adCandidate)) {
                    mClientTargetingFailed = true;
                    continue;
                }

                getReportService().reportLoadLineItem(adCandidate, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
                ++mCreativesAttempted;

                AdValidation adValidation = validateAdModel(adCandidate);
                if (!adValidation.isValid()) {
                    getReportService().reportFailedLoadLineItem(adCandidate,
                                                                System.currentTimeMillis() - mLoadStartTime,
                                                                FailedLoadLineItemCause.InvalidLineItem,
                                                                adValidation.errorMessage);
                    continue;
                }

                creativeAdapter = createCreativeAdapter(adCandidate);
                if (creativeAdapter == null) {
                    getReportService().reportFailedLoadLineItem(adCandidate,
                                                                System.currentTimeMillis() - mLoadStartTime,
                                                                FailedLoadLineItemCause.ContentUnsupported,
                                                                "could not create adapter");
                    continue;
                }

                AdValidation creativeValidation = creativeAdapter.validateAd();
                if (!creativeValidation.isValid()) {
                    if (creativeAdapter != null) {
                        creativeAdapter.destroyAd();
                    }
                    getReportService().reportFailedLoadLineItem(adCandidate,
                                                                System.currentTimeMillis() - mLoadStartTime,
                                                                FailedLoadLineItemCause.InvalidContent,
                                                                creativeValidation.errorMessage);
                    continue;
                }

                // If a creative is still being loaded, report it as abandoned
                if (getLoadState() == LoadState.LOADING_AD && adCandidate != mAdResult.ad) {
                    getReportService().reportFailedLoadLineItem(
                            mAdResult.ad,
                            System.currentTimeMillis() - mLoadStartTime,
                            FailedLoadLineItemCause.AdAbandoned,
                            "abandoned for client targeting");
                }

                // The attempted mark of the displaced line item is cleared so that a later
                // loadNextCreative walk can try it again.
                if (mAdResult.ad != null) {
                    mAdResult.ad.resetAttemptedLoad();
                }
                // The restart report carries the time spent on the previous load (0 when idle).
                // The start time is then reset, so later durations measure from this takeover.
                long elapsedTime = getLoadState() == LoadState.IDLE
                                 ? 0
                                 : System.currentTimeMillis() - mLoadStartTime;
                mLoadStartTime = System.currentTimeMillis();
                getReportService().reportRestartLoadAd(adCandidate,
                                                       getAdSlotName(),
                                                       getAdSlotType(),
                                                       mLoadState.getJsonValue(),
                                                       elapsedTime);

                // Any state other than LOADING_AD, for example AD_READY, is recorded as a restart
                // of a completed load.
                mRestartState = mLoadState == LoadState.LOADING_AD
                              ? RestartState.Loading
                              : RestartState.Complete;

                mCloseDelaySec = adCandidate.getInterstitialCloseDelay();
                if (mCloseDelaySec < 0) {
                    mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
                }
                started = true;

                // make sure to destroy existing adapters before installing new ones
                if (mCreativeAdapter != null) {
                    mCreativeAdapter.destroyAd();
                    mCreativeAdapter = null;
                }
                mCreativeAdapter = creativeAdapter;
                mAdResult.ad = adCandidate;
                // The state is set before loadAdCreative, so a later call stops at this candidate
                // in its first check.
                mLoadState = LoadState.LOADING_AD;
                loadAdCreative();
                break;
            }

        }
        return started;
    }

    private void waitAndRetryLoad() {

        // The wait uses the current count before retryLoad increases it, so the first retry waits
        // the plain base duration (exponent 0).
        long retryTimeoutMS = getRetryWaitDurationMS(mRetryCount);
        getHandler().postDelayed(mRetryLoadRunnable, retryTimeoutMS);
        AdLog.i(LOG_TAG, "Started retry load timeout for " + retryTimeoutMS + "ms");
    }

    /**
     * Hook for subclasses that read a different retry switch from the configuration.
     */
    protected boolean canRetryLoadForConfiguration(AdConfiguration config) {
        return config.shouldRetryInterstitialLoad();
    }

    @Override
    void cancelCloseDelay() {
        if (mCloseDelayRunnable != null) {
            getHandler().removeCallbacks(mCloseDelayRunnable);
            mCloseDelayRunnable = null;
        }
    }

    /**
     * Cancels a pending creative load timeout
     */
    @Override
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
            }
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    @Override
    void cancelDisplayTimeout() {
        AdLog.d(LOG_TAG, "cancelDisplayTimeout");

        // Removing the runnable by identity and then nulling it makes repeated cancels harmless.
        if (mDisplayTimeoutRunnable != null) {
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    /**
     * Create a creative adapter depending on the given ad.
     *
     * @param adCandidate The lineitem to use to create the creative adapter
     * @return A creative adapter if one could be created; null if creation failed
     */
    CreativeAdapter createCreativeAdapter(LineItem adCandidate) {
        // The adapter is chosen by creative type. Rich line items get the internal-features
        // adapter only when they have that access. Third-party line items go through a factory
        // picked by provider id. Any other type, an unknown or null provider id, or a factory
        // result that is not a CreativeAdapter yields null, which callers report as
        // ContentUnsupported.
        CreativeAdapter creativeAdapter = null;

        switch (adCandidate.getAdCreativeType()) {
            case Image:
                creativeAdapter = new ImageCreativeAdapter(adCandidate, PlacementType.Interstitial, this, getReportService());
                break;

            case Rich:
                if (adCandidate.hasInternalFeaturesAccess()) {
                    creativeAdapter = new MRAIDInternalCreativeAdapter(adCandidate, MRAIDWebView.PlacementType.Interstitial, this, mFBDelegate, getReportService());
                } else {
                    creativeAdapter = new MRAIDCreativeAdapter(adCandidate, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
                }
                break;

            case ThirdParty:
                String providerId = adCandidate.getProviderId();
                if (providerId != null) {
                    if (providerId.equals("mopub")) {
                        // The factory is looked up by class name at runtime and its static
                        // instantiate method is called with a null receiver. Its inputs go in a
                        // map with fixed string keys, which must match what the factory reads.
                        Class<?> mopub = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory");

                        Map<String,Object> replacements = new HashMap<String,Object>();
                        replacements.put("CreativeAdapterFactoryAppID", mAppId);
                        replacements.put("CreativeAdapterFactoryAd", adCandidate);
                        replacements.put("CreativeAdapterFactoryDelegate", this);
                        replacements.put("CreativeAdapterFactoryReportService", getReportService());
                        replacements.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                        replacements.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());

                        ReflectionMethod moPubCreativeAdapterFactory =
                            new ReflectionMethod(mopub, "instantiate", CreativeAdapterType.class, Map.class);
                        Object obj = moPubCreativeAdapterFactory.invokeObject(null, CreativeAdapterType.CreativeInterstitialAdapter, replacements);
                        if (obj instanceof CreativeAdapter) {
                            creativeAdapter = (CreativeAdapter)obj;
                        }
                    } else if (providerId.equals("fuse")) {
                        Class<?> fuseFactory = ReflectionClass.load("com.meldelix.fuseintegration.FuseCreativeAdapterFactory");
                        Map<String,Object> replacements = new HashMap<String,Object>();
                        replacements.put("CreativeAdapterFactoryAppID", mAppId);
                        replacements.put("CreativeAdapterFactoryAd", adCandidate);
                        replacements.put("CreativeAdapterFactoryDelegate", this);
                        replacements.put("CreativeAdapterFactoryReportService", getReportService());
                        replacements.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                        replacements.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
                        // This second factory also receives the ad service map, which the other
                        // provider's map omits.
                        replacements.put("CreativeAdapterFactoryAdServiceMap", getAdServiceMap());

                        ReflectionMethod fuseCreativeAdapterFactory =
                            new ReflectionMethod(fuseFactory, "instantiate", CreativeAdapterType.class, Map.class);
                        Object obj = fuseCreativeAdapterFactory.invokeObject(null, CreativeAdapterType.CreativeInterstitialAdapter, replacements);
                        if (obj instanceof CreativeAdapter) {
                            creativeAdapter = (CreativeAdapter)obj;
                        }
                    }
                }
                break;

            case Video:
                creativeAdapter = new VideoCreativeAdapter(adCandidate, this, getReportService());
                break;

            default:
                break;
        }

        if (creativeAdapter == null) {
            AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + adCandidate.getAdCreativeType() + ", " + adCandidate.getProviderId() + "]");
        }

        return creativeAdapter;
    }

    @Override
    public void destroy() {
        super.destroy();
        // When destruction is deferred the delegates are kept, so callbacks still reach the app
        // until destruction completes.
        if (!mDestroyDeferred) {
            mAdDelegate = null;
            mFBDelegate = null;
        }
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public float getVolumeForAd() {
        // Without a delegate, full volume is assumed.
        float volume = 1.0f;
        if (mAdDelegate != null) {
            volume = mAdDelegate.getVolumeForAd(getAdSlotName());
        }
        return volume;
    }

    @Override
    public boolean isCloseAllowed() {
        return mCloseAllowed;
    }

    @Override
    public boolean isLoaded() {
        return getLoadState() == LoadState.AD_READY;
    }

    @Override
    protected void loadAd() {
        // Only an idle slot sends a request. mRequestId goes with it so that onSelectAdsComplete
        // can match the reply, and the configured maximum caps how many line items come back for
        // the single slot.
        if (LoadState.IDLE == getLoadState()) {
            super.loadAd();
            getRemoteService().selectAds(Collections.singletonList(getAdSlotName()),
                                         mRequestId,
                                         getLocalTargetingParameters(),
                                         getConfiguration().getMaxInterstitialLineItems(),
                                         this);
        }
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            // Reports whether reward credit was granted along with the dismissal.
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(String error) {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedMemoryThreshold(getAdSlotName(), error);
        }
    }

    @Override
    void notifyDelegateFailedToDisplayAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onSkippedAd(getAdSlotName());
        }
    }

    @Override
    public String offerImageUrl() {
        String imageUrl = null;

        if (mAdResult != null) {
            LineItem ad = mAdResult.ad;
            // A URL is offered only while the ad is loaded. It is the payload of the first
            // branded-asset content with a non-empty payload; otherwise the result is null.
            if ((ad != null) && isLoaded()) {
                for (AdContent content : ad.getAdContents()) {
                    if ((content != null) && (content.getContentClass() == ContentClass.BRANDED_ASSET)) {
                        String payload = content.getPayload();
                        if (!TextUtils.isEmpty(payload)) {
                            imageUrl = payload;
                            break;
                        }
                    }
                }
            }
        }
        return imageUrl;
    }

    @Override
    public void onAdCollapsed() {
        // Collapsing has no effect on interstitials
    }

    @Override
    public void onAdResized() {
        // Resizing has no effect on interstitials
    }

    @Override
    public void onClickedAd(CreativeAdapter origin) {
        // The delegate hears about the click only when the line item's slot type is Interstitial,
        // while the base class handles every click. mAdResult.ad is read without a null check.
        if (mAdResult.ad.getAdSlotType().equals(AdSlotType.Interstitial) && (mAdDelegate != null)) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
        super.onClickedAd(origin);
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter origin, String error) {
        // Failures from any adapter other than the installed one, such as a replaced adapter, are
        // ignored.
        if (mCreativeAdapter == origin) {
            cancelCreativeLoadTimeout();

            // Third-party failures set mProviderFailed and are reported against the line item.
            // Other failures are reported by slot and request id with no line item and mark the
            // cause as LoadLineItemFailed.
            if ((mAdResult != null) && (mAdResult.ad != null)
                    && (mAdResult.ad.getAdCreativeType() == AdCreativeType.ThirdParty)) {
                mProviderFailed = true;
                getReportService().reportFailedLoadLineItem(
                                        mAdResult.ad,
                                        System.currentTimeMillis() - mLoadStartTime,
                                        FailedLoadLineItemCause.ProviderFailed,
                                        error);
            } else {
                mFailedLoadAdCause = FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(
                                        getAdSlotName(),
                                        mRequestId,
                                        null,
                                        System.currentTimeMillis() - mLoadStartTime,
                                        FailedLoadLineItemCause.LoadContentFailed,
                                        error);
            }

            loadNextCreative();
        }
    }

    @Override
    public void onLoadedAd(CreativeAdapter origin) {
        // A load from a stale adapter neither cancels the deadline nor reaches the base class.
        if (mCreativeAdapter == origin) {
            cancelLoadTimeout();
            super.onLoadedAd(origin);
        }
    }

    @Override
    public void onPauseActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityPause();
        }
    }

    @Override
    public void onResumeActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityResume();
        }
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> results) {
        // Replies carrying another request id are dropped. The results list is read without a null
        // check.
        if ((mRequestId != null) && mRequestId.equals(requestId)) {
            mAdResult = null;

            if (results.size() > 0) {
                // Only the first result is used for an interstitial
                mAdResult = results.get(0);
            }

            if (mAdResult == null) {
                handleAdLoadFailure(FailedLoadAdCause.NoSelectAdsResult,
                                    "mAdResult was null");
            } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                handleAdLoadFailure(FailedLoadAdCause.Unfulfilled,
                                    mAdResult.errorMessage);
            } else {
                // An accepted result restarts the backoff at exponent 0. The overall deadline is
                // armed only when retrying is allowed, so without retries no load timeout is set
                // here.
                mRetryCount = 0;
                if (canRetryLoad()) {
                    startLoadTimeout();
                }
                mFailedLoadAdCause = FailedLoadAdCause.Unfulfilled;
                loadNextCreative();
            }
        }
    }

    /**
     * The remaining time is computed from the last start. Example: a 5 s delay paused 1200 ms
     * after starting keeps 3800 ms for resumeCloseDelayTimer.
     */
    @Override
    public void pauseCloseDelayTimer() {
        long elapsedCloseDelay = System.currentTimeMillis() - mCloseDelayStartTime;
        mRemainingCloseDelay = (1000L * mCloseDelaySec) - elapsedCloseDelay;
        cancelCloseDelay();
    }

    @Override
    public void precache() {
        // A failed slot is reset and loads again. An expired precache is reported as discarded,
        // forced to IDLE and reset, then loads again. Any other non-idle state returns without
        // doing anything.
        if (getLoadState() == LoadState.FAILED) {
            reset(false);
        } else if (isPrecacheExpired()) {
            long duration = System.currentTimeMillis() - mLoadCompleteTime;
            getReportService().reportDiscardedAd(mAdResult.ad, duration, DiscardCause.PrecacheExpired);
            mLoadState = LoadState.IDLE;
            reset(true);
        } else if (getLoadState() != LoadState.IDLE) {
            return;
        }

        // In skip mode the delegate hears about a load at once, yet a real load still follows
        // below.
        if (mPretendToShowAd) {
            notifyDelegateLoadedAd();
        }

        // With the memory feature on, stats are reported before loading. If threshold checking is
        // enabled and the device is over the threshold, the load fails with MemoryThreshold and no
        // request is sent.
        if (MeldelixAdsManager.memoryFeatureEnabled == true) {
            AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
            HashMap<String,Object> memoryReport = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());
            getReportService().reportMemoryStats(
                    getAdSlotName(),
                    null,
                    MemoryState.BeforePrecache,
                    (Long)memoryReport.get("USED_PSS"),
                    (Long)memoryReport.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long)memoryReport.get("THRESHOLD_PSS"),
                    (Long)memoryReport.get("TOTAL_DEVICE_MEM"),
                    (String)memoryReport.get("MESSAGE"));

            if ( MeldelixAdsManager.isMemoryThresholdEnabled()
            && !((Boolean)memoryReport.get("IS_WITHIN_MEMORY_THRESHOLD")) ) {
                handleAdLoadFailure(FailedLoadAdCause.MemoryThreshold, (String)memoryReport.get("MESSAGE"));
                return;
            }
        }

        loadAd();
        // The second sample is taken right after the request is sent, not after the creative has
        // loaded.
        if (MeldelixAdsManager.memoryFeatureEnabled == true) {
            HashMap<String,Object> memoryReport = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
            getReportService().reportMemoryStats(
                    getAdSlotName(),
                    null,
                    MemoryState.AfterPrecache,
                    (Long)memoryReport.get("USED_PSS"),
                    (Long)memoryReport.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long)memoryReport.get("THRESHOLD_PSS"),
                    (Long)memoryReport.get("TOTAL_DEVICE_MEM"),
                    (String)memoryReport.get("MESSAGE"));
        }
    }

    @Override
    protected void reset(boolean keepLoadedAd) {
        // Pending handler work is cancelled before the base reset so that an old retry or deadline
        // cannot act on the new state. The frequency decision is then drawn again.
        cancelRetryLoadWaitDelay();
        cancelLoadTimeout();
        super.reset(keepLoadedAd);
        mPretendToShowAd = !shouldShowAd();
        mCloseAllowed = false;

    }

    @Override
    public void restartCloseDelay() {
        cancelCloseDelay();
        startCloseDelay();
    }

    @Override
    public void resumeCloseDelayTimer() {
        // Nothing is rescheduled when no time remains. The start time is backdated by the part
        // already used. Example: delay 5 s with 3800 ms remaining sets the start to now minus 1200
        // ms.
        if (mRemainingCloseDelay > 0) {
            mCloseDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    setCloseAllowed();
                }
            };
            getHandler().postDelayed(mCloseDelayRunnable, mRemainingCloseDelay);
            mCloseDelayStartTime = System.currentTimeMillis() - ((1000L * mCloseDelaySec) - mRemainingCloseDelay);
        }
        mRemainingCloseDelay = 0;
    }

    @Override
    public void setCloseAllowed() {
        mCloseAllowed = true;
        // The adapter is told so that it can reflect the change, for example by enabling its close
        // control.
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCloseAllowedChanged();
        }
    }

    @Override
    public void setDelegate(InterstitialAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate fbDelegate) {
        mFBDelegate = fbDelegate;
    }

    /**
     * The frequency is read as a percentage. A value of 0 or less makes every call false, so every
     * show is skipped, and 100 or more skips the draw. nextInt(100) + 1 ranges from 1 to 100.
     */
    protected boolean shouldShowAd() {
        boolean shouldShow = false;

        int frequency = getConfiguration().getDefaultInterstitialAdFrequency();
        if (frequency > 0) {
            // If we passed our check here, we can show, but at different frequencies, so for
            // instance if we're showing interstitial ads 40% of the time, then the check
            // below will only return true 4 times out of every 10 instances
            //
            // This ensures that we'll be able to serve ads at various frequencies
            shouldShow = (frequency >= 100) ? true : (mRandom.nextInt(100) + 1 <= frequency);
        }
        return shouldShow;
    }

    @Override
    public void show() {
        show(false);
    }

    @Override
    public void show(boolean precachedOnly) {
        // Calls made while a display is already running are ignored.
        if (getDisplayState() == DisplayState.IDLE) {
            if (mPretendToShowAd) {
                getReportService().reportSkippedAd(getAdSlotName(), getAdSlotType());
                notifyDelegateSkippedAd();
                // only "show" the frequency cap version of the ad for *one* instance
                // so that *another* interstitial ad can be cued up
                mPretendToShowAd = shouldShowAd() ? false : true;
            } else {
                // An expired precache is discarded and reset before the show, so the base show
                // finds an idle slot.
                if (isPrecacheExpired()) {
                    long duration = System.currentTimeMillis() - mLoadCompleteTime;
                    getReportService().reportDiscardedAd(mAdResult.ad, duration, DiscardCause.PrecacheExpired);
                    mLoadState = LoadState.IDLE;
                    reset(true);
                }
                // If a client targeted creative took over, the precached-only flag is dropped so
                // the show may load.
                super.show(!tryLoadingClientTargetedCreative() ? precachedOnly : false);
            }
        }
    }

    @Override
    protected void startCloseDelay() {
        // With a delay of zero or less, closing is allowed right away and the new runnable is
        // never posted.
        mCloseDelayRunnable = new Runnable() {
            @Override
            public void run() {
                setCloseAllowed();
            }
        };
        if (mCloseDelaySec > 0) {
            getHandler().postDelayed(mCloseDelayRunnable, 1000L * mCloseDelaySec);
            mCloseDelayStartTime = System.currentTimeMillis();
        } else {
            setCloseAllowed();
        }
    }

    /**
     * Starts a timer which triggers an asset fallover when a creative fails
     * to transition to a loaded state within the duration specified
     */
    @Override
    void startCreativeLoadTimeout() {
        // see if the line item specified a provider timeout
        int timeoutSec = mAdResult.ad.getProviderTimeout();
        // A negative timeout on the line item means none was given, and the configuration timeout
        // is used instead.
        if (timeoutSec < 0) {
            // nothing found. grab the default timeout
            timeoutSec = getConfiguration().getProviderTimeout();
        }

        // No timer starts when the timeout is zero or less, or when the current line item is the
        // same object as mAdResult.lastAd.
        if (timeoutSec > 0 && (mAdResult.ad != mAdResult.lastAd)) {

            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Starting Creative load time out.");
            }

            mCreativeLoadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onCreativeLoadTimeout();
                }
            };
            getHandler().postDelayed(mCreativeLoadTimeoutRunnable, 1000L * timeoutSec);
        } else if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Not Starting Creative load time out");
        }
    }

    @Override
    void startDisplayTimeout() {
        // The deadline comes only from the configured interstitial timeout; when it fires,
        // onDisplayTimeout fails the load as abandoned.
        long timeoutMS = 1000L * getConfiguration().getDefaultInterstitialTimeoutSeconds();
        AdLog.d(LOG_TAG, "startDisplayTimeout: " + timeoutMS);

        mDisplayTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onDisplayTimeout();
            }
        };
        getHandler().postDelayed(mDisplayTimeoutRunnable, timeoutMS);
    }

}
