/*
 * Builds each kind of ad controller from one shared set of injected services and drives those
 * services through a common lifecycle. The create methods hand the same remote service, report
 * service, configuration and credit queue to every new controller, so all ads of an app share that
 * state. start, pause, resume, setAdsDelegate and destroy reach every core service in a fixed
 * order. The named entries in the ad service map are reached through modifyAdService. mPaused
 * makes pause and resume repeat-safe.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.MeldelixAdsManager.IncentivizedOptInValue;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentController;
import com.meldelix.sdk.mobileads.customcontent.CustomContentControllerParameters;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;

import java.util.HashMap;

public class DefaultAdFactory implements AdFactory {
    private final AdConfiguration mConfiguration;
    /**
     * Set by pause and cleared by resume only after every service has resumed, so isPaused still
     * returns true while resume is running.
     */
    private boolean mPaused;
    private final IncentivizedAdCache mIncentivizedAdCache;
    private final IncentivizedCreditQueue mIncentivizedCreditQueue;
    private final AdLocalStorage mLocalStorage;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final UserAttributesManager mUserAttributesManager;
    private final ClientConfigOptions mClientConfigOptions;
    private final AdStandInLoadService mStandInLoadService;
    /**
     * Either null or the factory's own non-empty copy of the map passed in, so later changes to
     * the caller's map are not seen here; looked up by the names fuse and standInAd.
     */
    private final HashMap<String, AdService> mAdServiceMap;
    private final String mAppId;
    /**
     * Not final because destroy sets it to null after joining the thread.
     */
    private HandlerThread mHandlerThread;

    /**
     * Plain holder that lets the package build a factory without a long constructor; the
     * constructor reads its fields once and does not keep the holder.
     */
    static class DefaultAdFactoryParameters {
        AdConfiguration mConfiguration;
        ClientConfigOptions mClientConfigOptions;
        IncentivizedAdCache mIncentivizedAdCache;
        IncentivizedCreditQueue mIncentivizedCreditQueue;
        AdLocalStorage mLocalStorage;
        AdRemoteService mRemoteService;
        AdReportService mReportService;
        UserAttributesManager mUserAttributesManager;
        AdStandInLoadService mStandInLoadService;
        HashMap<String, AdService> mAdServices;
        HandlerThread mHandlerThread;
    }

    
    DefaultAdFactory(DefaultAdFactoryParameters params, String appId) {
        mConfiguration = params.mConfiguration;
        mIncentivizedAdCache = params.mIncentivizedAdCache;
        mIncentivizedCreditQueue = params.mIncentivizedCreditQueue;
        mLocalStorage = params.mLocalStorage;
        mRemoteService = params.mRemoteService;
        mReportService = params.mReportService;
        mUserAttributesManager = params.mUserAttributesManager;
        mClientConfigOptions = params.mClientConfigOptions;
        mStandInLoadService = params.mStandInLoadService;
        // An empty map is treated like no map, so modifyAdService can rely on one null check to
        // skip all named-service work.
        if (params.mAdServices != null && !params.mAdServices.isEmpty()) {
            mAdServiceMap = new HashMap<String, AdService>();
            mAdServiceMap.putAll(params.mAdServices);
        }
        else {
            mAdServiceMap = null;
        }
        mAppId = appId;
        mHandlerThread = params.mHandlerThread;
    }


    // action: 1 = start, 2 = set delegate, 3 = pause, 4 = resume, 5 = destroy
    private void modifyAdService(Context context, AdsDelegate delegate, ClientConfigOptions options, String name, int action) {
        // A missing map, a null or unknown name, or an action outside 1 to 5 makes the call return
        // without doing anything, so callers need not check whether a named service was supplied.
        if (mAdServiceMap != null && !mAdServiceMap.isEmpty()
                && name != null && action <= 5
                && action >= 1
                && mAdServiceMap.containsKey(name)) {
            AdService service = mAdServiceMap.get(name);
            if (service != null) {
                switch (action) {
                case 1:
                    // With a null context nothing is started, but a following action-2 call, as
                    // startFuseRewardedAds makes, still sets the delegate.
                    if (context != null) {
                        service.start(context, delegate, options);
                    }
                    break;

                case 2:
                    // A null delegate leaves the current delegate unchanged.
                    if (delegate != null) {
                        service.setAdsDelegate(delegate);
                    }
                    break;

                case 3:
                    service.pause();
                    break;

                case 4:
                    service.resume();
                    break;

                case 5:
                    service.destroy();
                    break;

                default:
                    break;
                }
            }
        }
    }


    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        mRemoteService.addGlobalContextParameter(key, value);
    }


    @Override
    public void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener) {
        mRemoteService.completeActivity(context, credit, listener);
    }


    @Override
    public BannerView createBannerView(Activity activity, String slotName) {
        // The view is built first because the controller needs its ad container; initialize then
        // receives the same controller as both of its arguments.
        BannerView bannerView = new BannerView(activity);
        BannerControllerParameters params = new BannerControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.Banner;
        params.mAppId = mAppId;
        params.mAdContainer = bannerView.getAdContainer();
        BannerController controller = new BannerController(activity, params);
        bannerView.initialize(controller, controller);
        return bannerView;
    }


    @Override
    public IncentivizedAd createIncentivizedAd(Activity activity, String slotName) {
        // Incentivized ads are the only kind given the shared ad cache; the credit queue comes
        // through the getter, so an override of getIncentivizedCreditQueue changes what the
        // incentivized, interstitial, prestitial and rewarded controllers all receive.
        IncentivizedControllerParameters params = new IncentivizedControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.Incentivized;
        params.mAppId = mAppId;
        params.mIncentivizedAdCache = mIncentivizedAdCache;
        params.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
        return new IncentivizedController(activity, params);
    }


    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String slotName) {
        InterstitialControllerParameters params = new InterstitialControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.Interstitial;
        params.mAppId = mAppId;
        // Interstitial and rewarded controllers receive the factory's map itself, not a copy, so
        // they see the same named services that pause, resume and destroy reach.
        params.mAdServiceMap = mAdServiceMap;
        params.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
        return new InterstitialController(activity, params);
    }

    
    @Override
    public PrestitialAd createPrestitialAd(Activity activity, String slotName) {
        PrestitialControllerParameters params = new PrestitialControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.Prestitial;
        params.mAppId = mAppId;
        params.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
        return new PrestitialController(activity, params);
    }


    @Override
    public RewardedAd createRewardedAd(Activity activity, String slotName) {
        RewardedControllerParameters params = new RewardedControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.Rewarded;
        params.mAppId = mAppId;
        params.mAdServiceMap = mAdServiceMap;
        params.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
        return new RewardedController(activity, params);
    }

    
    @Override
    public XPromoChiclets createXPromoChiclets(Activity activity, String slotName) {
        // The three cross-promotion builders differ only in slot type and controller class; none
        // receives the credit queue or the ad service map.
        XPromoControllerParameters params = new XPromoControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.XPromoChiclet;
        params.mAppId = mAppId;
        return new XPromoChicletsController(activity, params);
    }


    @Override
    public XPromoNewsTab createXPromoNewsTab(Activity activity, String slotName) {
        XPromoControllerParameters params = new XPromoControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.XPromoNewsTab;
        params.mAppId = mAppId;
        return new XPromoNewsTabController(activity, params);
    }


    @Override
    public XPromoTicker createXPromoTicker(Activity activity, String slotName) {
        XPromoControllerParameters params = new XPromoControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.XPromoTicker;
        params.mAppId = mAppId;
        return new XPromoTickerController(activity, params);
    }


    @Override
    public void destroy() {
        // The shared thread stops first, so no report still running reaches the storage closed below.
        mHandlerThread.quit();
        try {
            mHandlerThread.join();
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag so callers still see it; teardown then goes on even
            // though join ended before the thread finished.
            Thread.currentThread().interrupt();
        }
        mConfiguration.destroy();
        mLocalStorage.destroy();
        mRemoteService.destroy();
        mReportService.destroy();
        if (mStandInLoadService != null) {
            mStandInLoadService.destroy();
        }
        mIncentivizedCreditQueue.destroy();
        mIncentivizedAdCache.destroy();
        mUserAttributesManager.destroy();
        // Named services are torn down last; a name absent from the map is skipped inside
        // modifyAdService.
        modifyAdService(null, null, null, "standInAd", 5);
        modifyAdService(null, null, null, "fuse", 5);
        // Drops the thread reference; a thread can be started only once, so starting again needs a
        // new factory.
        mHandlerThread = null;
    }


    @Override
    public AdConfiguration getConfiguration() {
        return mConfiguration;
    }


    @Override
    public IncentivizedAdCache getIncentivizedAdCache() {
        return mIncentivizedAdCache;
    }


    @Override
    public IncentivizedCreditQueue getIncentivizedCreditQueue() {
        return mIncentivizedCreditQueue;
    }


    @Override
    public IncentivizedOptInValue getIncentivizedOptIn() {
        // Reads the stored w2eOptIn flag; how that boolean, including a never-set one, maps to a
        // value is left to getByBoolValue.
        return IncentivizedOptInValue.getByBoolValue(mUserAttributesManager.getBoolean("w2eOptIn"));
    }


    @Override
    public boolean isPaused() {
        return mPaused;
    }


    @Override
    public void loadCustomContent(Activity activity, CustomContentDelegate delegate, String slotName){
        CustomContentControllerParameters params = new CustomContentControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = AdSlotType.CustomContent;
        params.mAppId = mAppId;
        params.delegate = delegate;
        // The controller is not kept by the factory and loading begins at once; the caller holds
        // no reference to it, only the delegate put in params.
        CustomContentController controller = new CustomContentController(activity, params);
        controller.loadCustomContent();
    }


    @Override
    public void pause() {
        // The flag makes a repeated pause a no-op, and it is set before the services pause so
        // isPaused is already true while they do.
        if (!mPaused) {
            mPaused = true;
            // User attributes pause first here and resume last in resume, so they stay paused for
            // as long as any other service is.
            mUserAttributesManager.pause();
            mConfiguration.pause();
            mLocalStorage.pause();
            mRemoteService.pause();
            mReportService.pause();
            if (mStandInLoadService != null) {
                mStandInLoadService.pause();
            }
            mIncentivizedCreditQueue.pause();
            mIncentivizedAdCache.pause();
            // Of the named services only fuse is paused; standInAd is not paused here.
            modifyAdService(null, null, null, "fuse", 3);
        }
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mRemoteService.removeAllGlobalContextParameters();
    }
    
    @Override
    public void removeGlobalContextParameter(String key) {
        mRemoteService.removeGlobalContextParameter(key);
    }

    @Override
    public void resume() {
        if (mPaused) {
            mConfiguration.resume();
            mLocalStorage.resume();
            mRemoteService.resume();
            mReportService.resume();
            if (mStandInLoadService != null) {
                mStandInLoadService.resume();
            }
            mIncentivizedCreditQueue.resume();
            mIncentivizedAdCache.resume();
            mUserAttributesManager.resume();
            modifyAdService(null, null, null, "fuse", 4);
            // Cleared only after every resume call, so an exception thrown by one service leaves
            // the factory marked paused and a later resume tries all of them again.
            mPaused = false;
        }
    }


    @Override
    public void setAdEngineUrlOverride(String urlOverride) {
        mRemoteService.setAdEngineUrlOverride(urlOverride);
    }


    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
        // The delegate, null included, is passed as is to each core service; only the named
        // services below ignore a null one.
        mConfiguration.setAdsDelegate(delegate);
        mLocalStorage.setAdsDelegate(delegate);
        mRemoteService.setAdsDelegate(delegate);
        mReportService.setAdsDelegate(delegate);
        if (mStandInLoadService != null) {
            mStandInLoadService.setAdsDelegate(delegate);
        }
        mIncentivizedCreditQueue.setAdsDelegate(delegate);
        mIncentivizedAdCache.setAdsDelegate(delegate);
        mUserAttributesManager.setAdsDelegate(delegate);
        modifyAdService(null, delegate, null, "standInAd", 2);
        modifyAdService(null, delegate, null, "fuse", 2);
    }


    @Override
    public void setIncentivizedOptIn(IncentivizedOptInValue value) {
        // Unset is never written, so choosing it keeps whatever value was stored before rather
        // than clearing it.
        if (value != IncentivizedOptInValue.IncentivizedOptInUnset) {
            mUserAttributesManager.set("w2eOptIn", value.getBoolValue());
        }
    }


    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // A second call to start throws IllegalThreadStateException here, so start runs once per
        // factory.
        mHandlerThread.start();
        mConfiguration.start(context, delegate, options);
        mLocalStorage.start(context, delegate, options);
        mIncentivizedCreditQueue.start(context, delegate, options);
        mRemoteService.start(context, delegate, options);
        mReportService.start(context, delegate, options);
        mIncentivizedAdCache.start(context, delegate, options);
        mUserAttributesManager.start(context, delegate, options);
        if (options != null && options.isStandInAdLoadEnabled()) {
            mStandInLoadService.start(context, delegate, options);
        }
        
        if (options == null || options.isFuseRewardedAdsEnabled()) {
            modifyAdService(context, delegate, options, "fuse", 1);
        }
        // Config updates and the initialized report run only after every service above has
        // started.
        mConfiguration.beginUpdatingConfig();
        mReportService.reportInitialized();
    }


    @Override
    public void startFuseRewardedAds(Context context, AdsDelegate delegate) {
        // Uses the options given at construction, not any passed to start; the action-2 call then
        // sets the delegate even when a null context skipped the start.
        modifyAdService(context, delegate, mClientConfigOptions, "fuse", 1);
        modifyAdService(context, delegate, null, "fuse", 2);
    }


    @Override
    public void startStandInAdLoad(Context context, AdsDelegate delegate) {
        if (mStandInLoadService != null) {
            mStandInLoadService.start(context, delegate, mClientConfigOptions);
        }
    }
}
