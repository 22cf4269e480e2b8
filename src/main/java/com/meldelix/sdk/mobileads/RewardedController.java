/*
 * Loads and shows a rewarded ad on top of the shared interstitial flow. It builds the creative
 * adapter for the ad's type, passes events to an optional delegate and reports offer outcomes. The
 * app is expected to precache and then check isAvailable, read reward and offerImageUrl, and call
 * didOfferAd or didNotOfferAd before showing. Precaching loads only from the IDLE state; from
 * FAILED it just resets.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView.PlacementType;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardedController extends InterstitialController implements RewardedAd, SelectAdsListener {
  private static final String LOG_TAG = RewardedController.class.getSimpleName();
  private RewardedAdDelegate mAdDelegate;

  public RewardedController(Activity activity, RewardedControllerParameters parameters) {
    super(activity, parameters);
  }

  @Override
  protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
    return configuration.shouldRetryRewardedLoad();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.meldelix.sdk.mobileads.InterstitialController#createCreativeAdapter(com.meldelix.sdk.mobileads.model.LineItem)
   */
  @Override
  CreativeAdapter createCreativeAdapter(LineItem ad) {
    CreativeAdapter adapter;
    // Rich ads with internal feature access get the internal MRAID adapter; all others get the
    // plain one.
    switch (ad.getAdCreativeType()) {
      case Image:
        adapter = new ImageCreativeAdapter(ad, ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
        break;
      case Rich:
        if (ad.hasInternalFeaturesAccess()) {
          adapter = new MRAIDInternalCreativeAdapter(ad, PlacementType.Interstitial, this, null, getReportService());
        } else {
          adapter = new MRAIDCreativeAdapter(ad, PlacementType.Interstitial, this, getReportService());
        }
        break;
      case Video:
        adapter = new VideoCreativeAdapter(ad, this, getReportService());
        break;
      case ThirdParty:
        String providerId = ad.getProviderId();
        // Only the provider id "fuse" is built, through a factory class loaded by reflection with
        // its inputs passed in a string-keyed map.
        if (providerId != null && providerId.equals("fuse")) {
          Class klass = ReflectionClass.load("com.meldelix.fuseintegration.FuseCreativeAdapterFactory");
          Object adapterObject;
          Map<String,Object> mapParams = new HashMap<String,Object>();
          mapParams.put("CreativeAdapterFactoryAppID", mAppId);
          mapParams.put("CreativeAdapterFactoryAd", ad);
          mapParams.put("CreativeAdapterFactoryDelegate", this);
          mapParams.put("CreativeAdapterFactoryReportService", getReportService());
          mapParams.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
          mapParams.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
          mapParams.put("CreativeAdapterFactoryAdServiceMap", getAdServiceMap());

          ReflectionMethod method = new ReflectionMethod(klass, "instantiate", CreativeAdapterType.class, Map.class);
          // The static method is called on a null target; a result that is not a CreativeAdapter
          // does not reach break.
          adapterObject = method.invokeObject(null, CreativeAdapterType.CreativeInterstitialAdapter, mapParams);

          if (adapterObject instanceof CreativeAdapter) {
            adapter = (CreativeAdapter)adapterObject;
            break;
          }
        }
      // Unknown types, other third-party providers and a factory result that is not a
      // CreativeAdapter all fall through to here, log, and return null.
      default:
        AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
        adapter = null;
        break;
    }
    return adapter;
  }

  @Override
  public void destroy() {
    super.destroy();
    if (!mDestroyDeferred) {
      mAdDelegate = null;
    }
  }

  @Override
  public void didNotOfferAd() {
    // Nothing is reported once the ad has been displayed.
    if (getDisplayState() != Interstitial.DisplayState.DISPLAYED_AD) {

      String impressionId = getImpressionId(mAdResult, getRequestId());
      // No ad result is reported as NoAd, a non-empty server bitmask as unfulfilled, and any other
      // result as LoadFailed.
      if (mAdResult == null) {
        getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
      } else if(!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)){
          getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
      } else {
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
      }
    }
  }

  @Override
  public void didOfferAd() {
    if (mAdResult != null) {
      // The prompt is reported only when a result exists, so calling this before a load reports
      // nothing.
      getReportService().reportPrompted(mAdResult.ad);
    }
  }

  @Override
  public boolean isAvailable() {
    boolean available = false;
    // Only AD_READY counts; an ad that is still loading is not available.
    if (getLoadState() == Interstitial.LoadState.AD_READY) {
      available = true;
    }
    return available;
  }

  @Override
  void notifyDelegateDismissedAd() {
    if (mAdDelegate != null) {
      mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
    }
  }

  @Override
  void notifyDelegateDisplayedAd() {
    if (mAdDelegate != null) {
      mAdDelegate.onDisplayedAd(getAdSlotName());
    }
  }

  void notifyDelegateExpiredAd() {
    if (mAdDelegate != null) {
      mAdDelegate.onExpiredAd(getAdSlotName());
    }
  }

  @Override
  void notifyDelegateFailedMemoryThreshold(String message) {
    if (mAdDelegate != null) {
      mAdDelegate.onFailedMemoryThreshold(message, getAdSlotName());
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
  public String offerImageUrl() {
    String url = null;

    LineItem ad = null;
    if (mAdResult != null) {
      ad = mAdResult.ad;
    }

    // Returns null unless an ad is ready; otherwise the payload of the first branded-asset content
    // whose payload is not empty.
    if (ad != null && this.isAvailable()) {
      List<AdContent> content = ad.getAdContents();
      for (AdContent adContent : content) {
        if (adContent != null && adContent.getContentClass() == AdContent.ContentClass.BRANDED_ASSET && !TextUtils.isEmpty(adContent.getPayload())) {
          url = adContent.getPayload();
          break;
        }
      }
    }

    return url;
  }

  @Override
  public void onClickedAd(CreativeAdapter adapter) {
    if (mAdDelegate != null) {
      // Unlike the prestitial controller, the click is not passed on to the base class here.
      mAdDelegate.onClickedAd(getAdSlotName());
    }
  }

  @Override
  public void precache() {
    //Reset the interstitial if it is in a failed state
    if (getLoadState() == Interstitial.LoadState.FAILED) {
      // This call only resets the controller; loading waits for a later precache call.
      reset(false);
    } else if (getLoadState() == Interstitial.LoadState.IDLE) {
      if (MeldelixAdsManager.memoryFeatureEnabled) {
        AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
        HashMap<String, Object> meminfo = (HashMap<String, Object>)MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());
        this.getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforePrecache,
            (Long)meminfo.get("USED_PSS"), (Long)meminfo.get("AVAILABLE_PSS"),
            MeldelixAdsManager.getMemoryThreshold(), (Long)meminfo.get("THRESHOLD_PSS"),
            (Long)meminfo.get("TOTAL_DEVICE_MEM"), (String)meminfo.get("MESSAGE"));

        // When the threshold check is enabled and memory is over it, the load fails with the
        // memory message and loadAd is never reached.
        if (MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean)meminfo.get("IS_WITHIN_MEMORY_THRESHOLD")) {
          handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, (String)meminfo.get("MESSAGE"));
          return;
        }
      }
      loadAd();
      if (MeldelixAdsManager.memoryFeatureEnabled) {
        HashMap<String, Object> meminfo = (HashMap<String, Object>)MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
        this.getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterPrecache,
            (Long)meminfo.get("USED_PSS"), (Long)meminfo.get("AVAILABLE_PSS"),
            MeldelixAdsManager.getMemoryThreshold(), (Long)meminfo.get("THRESHOLD_PSS"),
            (Long)meminfo.get("TOTAL_DEVICE_MEM"), (String)meminfo.get("MESSAGE"));
      }
    }
  }

  @Override
  public IncentivizedReward reward() {
    // Null when no result or ad is loaded.
    IncentivizedReward reward = null;

    LineItem ad = null;
    if (mAdResult != null) {
      ad = mAdResult.ad;
    }

    if (ad != null) {
      reward = ad.getIncentivizedReward();
    }

    return reward;
  }

  public void setDelegate(RewardedAdDelegate delegate) {
    mAdDelegate = delegate;
  }

  @Override
  protected boolean shouldShowAd() {
    // Rewarded ads never veto display at this level.
    return true;
  }
}
