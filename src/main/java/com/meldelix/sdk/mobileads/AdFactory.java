/*
 * Declares the entry point that hands out the ad configuration, credit queue and incentivized
 * cache, builds each kind of ad view or ad object for an activity and slot name, and holds shared
 * settings: global targeting parameters, incentivized opt-in, pause state and the delegate.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

public interface AdFactory extends AdService {

    public AdConfiguration getConfiguration();

    public IncentivizedAdCache getIncentivizedAdCache();

    public MeldelixAdsManager.IncentivizedOptInValue getIncentivizedOptIn();

    public IncentivizedCreditQueue getIncentivizedCreditQueue();

    public void setAdsDelegate(AdsDelegate adsDelegate);

    public BannerView createBannerView(Activity activity, String adSlotName);

    public IncentivizedAd createIncentivizedAd(Activity activity, String adSlotName);

    public InterstitialAd createInterstitialAd(Activity activity, String adSlotName);

    public PrestitialAd createPrestitialAd(Activity activity, String adSlotName);

    public XPromoTicker createXPromoTicker(Activity activity, String adSlotName);

    public XPromoNewsTab createXPromoNewsTab(Activity activity, String adSlotName);

    public XPromoChiclets createXPromoChiclets(Activity activity, String adSlotName);

    public RewardedAd createRewardedAd(Activity activity, String adSlotName);

    public void loadCustomContent(Activity activity, CustomContentDelegate customContentDelegate,
            String adSlotName);

    /**
     * These three edit the global context parameters, keyed by string with AdTargetingValue
     * values.
     */
    public void removeGlobalContextParameter(String contextParameterKey);

    public void removeAllGlobalContextParameters();

    public void addGlobalContextParameter(String contextParameterKey, AdTargetingValue contextParameterValue);

    /**
     * pause and resume change the paused state that isPaused reports; their effect on ad loading
     * is left to the implementation.
     */
    public void pause();

    public void resume();

    public boolean isPaused();

    public void setIncentivizedOptIn(MeldelixAdsManager.IncentivizedOptInValue optInValue);

    public void setAdEngineUrlOverride(final String url);

    /* Starts loading Fuse rewarded ads. */
    public void startFuseRewardedAds(Context activityContext, AdsDelegate adsDelegate);

    public void startStandInAdLoad(Context context, AdsDelegate adsDelegate);

    /**
     * Takes an incentivized credit and a listener that receives the outcome of completing the
     * activity.
     */
    public void completeActivity(Context context,
                                 IncentivizedCredit incentivizedCredit,
                                 CompleteActivityListener listener);
}
