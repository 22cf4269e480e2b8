/*
 * Loads and shows a prestitial ad on top of the shared interstitial load and display flow, and
 * passes each event to an optional delegate keyed by the slot name. Showing an ad records the
 * earliest time the same slot may load again, in a map shared by every instance. precache checks
 * that time and skips the load until it has passed. When the memory feature is on, it also reports
 * memory use before and after loading, and can fail the load first.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PrestitialController extends InterstitialController implements PrestitialAd, SelectAdsListener {
  private static final String LOG_TAG = PrestitialController.class.getSimpleName();
  PrestitialAdDelegate mAdDelegate;
  /**
   * Static and synchronized, so every controller sees one throttle table keyed by slot name; an
   * entry exists only after an ad for that slot has been displayed.
   */
  private static Map<String, Date> mNextAllowedLoad = Collections.synchronizedMap(new HashMap<String, Date>());

  public PrestitialController(Activity activity, PrestitialControllerParameters parameters) {
    super(activity, parameters);
  }

  @Override
  protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
    return configuration.shouldRetryPrestitialLoad();
  }

  @Override
  public void destroy() {
    super.destroy();
    // The delegate is cleared only when destruction was not deferred, so a deferred destroy still
    // lets late callbacks reach it.
    if (!mDestroyDeferred) {
      mAdDelegate = null;
    }
  }

  @Override
  public float getVolumeForAd() {
    // Full volume is the default when no delegate is set.
    float volumeForAd = 1f;
    if (mAdDelegate != null) {
      volumeForAd = mAdDelegate.getVolumeForAd(getAdSlotName());
    }

    return volumeForAd;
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

    // A non-positive interval on the ad falls back to the configured default; e.g. 0 on the ad and
    // a default of 60 makes the next load allowed 60 000 ms from now.
    int interval = mAdResult.ad.getPrestitialLoadInterval();
    if (interval <= 0) {
      interval = this.getConfiguration().getDefaultPrestitialLoadIntervalSeconds();
    }
    // The 1000L multiplier makes the product a long, so large second counts do not overflow int
    // arithmetic.
    mNextAllowedLoad.put(this.getAdSlotName(), (new Date(System.currentTimeMillis() + interval * 1000L)));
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
  void notifyDelegateSkippedAd() {
    if (mAdDelegate != null) {
      mAdDelegate.onSkippedAd(getAdSlotName());
    }
  }

  /**
   * Fired only from precache, when the throttle time for this slot has not yet passed.
   */
  void notifyDelegateSkippedLoad() {
    if (mAdDelegate != null) {
      mAdDelegate.onSkippedAdLoad(getAdSlotName());
    }
  }

  @Override
  public void onClickedAd(CreativeAdapter adapter) {
    if (mAdDelegate != null) {
      // The delegate hears the click before the base class handles it.
      mAdDelegate.onClickedAd(getAdSlotName());
    }
    super.onClickedAd(adapter);
  }

  @Override
  public void precache() {
    Date now = new Date();
    // Read before the memory checks so the throttle decision uses the value stored at entry.
    Date nextLoadTime = mNextAllowedLoad.get(this.getAdSlotName());

    if (MeldelixAdsManager.memoryFeatureEnabled) {
      AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
      HashMap<String, Object> meminfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());
      this.getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforePrecache,
          (Long)meminfo.get("USED_PSS"), (Long)meminfo.get("AVAILABLE_PSS"),
          MeldelixAdsManager.getMemoryThreshold(), (Long)meminfo.get("THRESHOLD_PSS"),
          (Long)meminfo.get("TOTAL_DEVICE_MEM"), (String)meminfo.get("MESSAGE"));

      // Fails the load and returns before the throttle check, so a memory failure is reported even
      // when the load would also have been skipped.
      if (MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean)meminfo.get("IS_WITHIN_MEMORY_THRESHOLD")) {
        handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, (String)meminfo.get("MESSAGE"));
        return;
      }
    }

    // Strictly after: an ad displayed at T with a 60 s interval makes a precache at T+30 s skip
    // and notify the delegate, while one at T+61 s loads.
    if (nextLoadTime == null || now.after(nextLoadTime)) {
      super.precache();
      // Memory use is sampled again after the base load starts, so the two reports bracket the
      // load.
      if (MeldelixAdsManager.memoryFeatureEnabled) {
        HashMap<String, Object> meminfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
        this.getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterPrecache,
            (Long)meminfo.get("USED_PSS"), (Long)meminfo.get("AVAILABLE_PSS"),
            MeldelixAdsManager.getMemoryThreshold(), (Long)meminfo.get("THRESHOLD_PSS"),
            (Long)meminfo.get("TOTAL_DEVICE_MEM"), (String)meminfo.get("MESSAGE"));
      }
    } else {
      AdLog.i(LOG_TAG, "Prestitial load skipped.");
      notifyDelegateSkippedLoad();
    }
  }

  @Override
  void reset() {

    // An ad that is still loading while waiting to be displayed puts the display state back to idle
    if(mLoadState == Interstitial.LoadState.LOADING_AD && mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD) {
      mDisplayState = Interstitial.DisplayState.IDLE;
      // The completed flag is cleared together with the display state, before the base reset runs.
      mAdCompleted = false;
    }
    super.reset();

  }

  public void setDelegate(PrestitialAdDelegate delegate) {
    mAdDelegate = delegate;
  }

  @Override
  protected boolean shouldShowAd() {
    // Prestitials never veto display at this level.
    return true;
  }

  @Override
  public void showIfAvailable() {
    // Only the IDLE load state counts as nothing to show; loading, ready and other states all go
    // to show(true).
    if (mLoadState == Interstitial.LoadState.IDLE) {
      if (AdLog.isEnabled()) {
        AdLog.i(LOG_TAG, "An attempt to show an ad was made, but no ad was loading or loaded");
      }
      notifyDelegateSkippedAd();
    } else {
      show(true);
    }
  }

  @Override
  protected AdValidation validateAdModel(LineItem adModel) {
    if (adModel != null && LineItem.AdSlotType.Interstitial.equals(adModel.getAdSlotType())) {
      // Changes the model in place, so later code sees the Prestitial slot type; null and other
      // slot types go to the base validation as they are.
      adModel.setAdSlotType(LineItem.AdSlotType.Prestitial);
    }
    return super.validateAdModel(adModel);
  }
}
