/*
 * Keeps, for each registered incentivized ad slot, the latest ad selection result and tells
 * per-slot listeners when it changes. start builds the result map, listener map and a background
 * handler thread, and must run before the other calls that touch them; registerAdSlots then seeds
 * the slots and triggers the first refresh. Refreshes run on the handler, which sends selectAds
 * requests with this object as listener, and onSelectAdsComplete stores results whose request id
 * still matches. Display and dismissal callbacks move a slot between being shown and being
 * re-requested, sharing mRequestIds and mDisplayedSlots with the handler.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Process;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains a list of selected Ads for every ad slot name.
 * <p/>
 * Client of this class should pause and resume this manager by calling {@link #pause()} and
 * {@link #resume()} when their lifecycle events are aligned.
 */
class DefaultIncentivizedAdCache implements IncentivizedAdCache, SelectAdsListener {

  static final String LOG_TAG = DefaultIncentivizedAdCache.class.getSimpleName();
  /**
   * Marks a slot that is registered or was just displayed but holds no usable result; it is
   * compared by identity and registerListener never hands it to a listener.
   */
  static final AdSlotResult SENTINEL_VALUE = new AdSlotResult();

  private Map<String, Set<IncentivizedAdCacheListener>> mIncentivizedCacheListeners;
  /**
   * Iterated on the handler thread while the callbacks put into it, hence a concurrent map.
   */
  ConcurrentHashMap<String, AdSlotResult> mIncentivizedAdResults;
  private HandlerThread mCacheHandlerThread;
  private DefaultIncentivizedAdCache$CacheHandler mCacheHandler;

  AdRemoteService mRemoteService;
  /**
   * Slot name to the id of the request in flight for it; a slot present here counts as loading and
   * polls skip it.
   */
  final Map<String, String> mRequestIds;

  /**
   * Slots currently on screen; polls skip them until dismissal removes them.
   */
  List<String> mDisplayedSlots;

  private final AdConfiguration mAdConfiguration;

  private boolean mAdSlotsRegistered;

  private boolean mAutoRefresh;

  DefaultIncentivizedAdCache(AdRemoteService remoteService, IncentivizedCreditQueue creditQueue,
      AdConfiguration adConfiguration) {
    mRemoteService = remoteService;
    mAdConfiguration = adConfiguration;
    mAdSlotsRegistered = false;
    mDisplayedSlots = Collections.synchronizedList(new ArrayList<String>());
    mRequestIds = Collections.synchronizedMap(new HashMap<String, String>());
  }

  static String createIncentivizedImpressionId() {
    // A random UUID with a fixed suffix, giving a fresh id on every call.
    return UUID.randomUUID().toString() + "-1";
  }

  private boolean hasIncentivizedAdResult(String slotName) {
    // False both for unknown slots and for slots holding the sentinel.
    return mIncentivizedAdResults.get(slotName) != null
        && mIncentivizedAdResults.get(slotName) != SENTINEL_VALUE;
  }

  private void notifyListenersOfAdChange(String adSlotName, AdSlotResult adSlotResult) {
    Set<IncentivizedAdCacheListener> listeners = mIncentivizedCacheListeners.get(adSlotName);

    if (listeners != null) {
      for (IncentivizedAdCacheListener listener : listeners) {
        listener.onAdChanged(adSlotResult);
      }
    }
  }

  /**
   * Stops the handler thread and clears all cached results, listeners and displayed slots.
   */
  @Override
  public void destroy() {
    // Cleared before the early return so the remote service is released even if start never ran.
    mRemoteService = null;
    // The results, listeners and handler are created in start, so before start or after an
    // earlier destroy there is nothing more to clear.
    if (mIncentivizedAdResults == null) {
      return;
    }
    mIncentivizedAdResults.clear();
    mIncentivizedAdResults = null;
    mIncentivizedCacheListeners.clear();
    mIncentivizedCacheListeners = null;
    // Quitting the looper and removing the handler's messages discard queued refreshes, including
    // a delayed automatic one.
    mCacheHandlerThread.quit();
    mCacheHandlerThread = null;
    mCacheHandler.removeCallbacksAndMessages(null);
    mCacheHandler = null;
    mDisplayedSlots.clear();
    mDisplayedSlots = null;
  }

  @Override
  public void onDismissedIncentivizedAd(String adSlotName) {
    // Leaving the displayed list lets later polls consider the slot again; the handler then
    // requests a replacement for it.
    mDisplayedSlots.remove(adSlotName);
    mCacheHandler.obtainMessage(DefaultIncentivizedAdCache$CacheHandler.INCENTIVIZED_AD_DISMISSED,
        adSlotName).sendToTarget();
  }

  @Override
  public void onDisplayedIncentivizedAd(String adSlotName) {
    // The sentinel replaces the shown ad, and dropping the request id means a response to an
    // earlier request for this slot is ignored.
    mIncentivizedAdResults.put(adSlotName, SENTINEL_VALUE);
    mDisplayedSlots.add(adSlotName);
    mRequestIds.remove(adSlotName);
  }

  @Override
  public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
    for (AdSlotResult result : adSlotResults) {
      String slotName = result.adSlotName;
      if (slotName == null || result.requestId == null) {
        continue;
      }
      // Results are stored only for the request currently pending on their slot, so an answer to a
      // request superseded by a dismissal refresh is discarded; a stored result clears the pending
      // id.
      if (result.requestId.equals(mRequestIds.get(slotName))) {
        mRequestIds.remove(slotName);
        mIncentivizedAdResults.put(result.adSlotName, result);
      }
    }

    // Listeners hear about every returned result, stored or not, and only after all storing is
    // done.
    for (AdSlotResult result : adSlotResults) {
      notifyListenersOfAdChange(result.adSlotName, result);
    }

  }

  @Override
  public void pause() {
    mCacheHandler.pause();
  }

  @Override
  public void refreshIncentivizedAdSlots() {
    // Manual refresh applies only when automatic refresh is off, and the handler still rate-limits
    // it.
    if (!mAutoRefresh) {
      mCacheHandler.sendEmptyMessage(DefaultIncentivizedAdCache$CacheHandler.DO_MANUAL_REFRESH);
    }
  }

  @Override
  public void registerAdSlots(List<String> incentivizedSlotNames, boolean autoRefresh) {
    // Only the first registration counts; later slot lists and autoRefresh values are ignored.
    if (mAdSlotsRegistered) {
      if (AdLog.isEnabled()) {
        AdLog.i(LOG_TAG,
            String.format("Skipping subsequent call to registerAdSlots, autoRefresh parameter is %s",
            String.valueOf(autoRefresh)));
      }
      return;
    } else {
      mAdSlotsRegistered = true;
    }

    for (String slotName : incentivizedSlotNames) {
      // Existing entries are kept, so a result already present is not reset to the sentinel.
      if (!mIncentivizedAdResults.containsKey(slotName)) {
        mIncentivizedAdResults.put(slotName, SENTINEL_VALUE);
      }
    }

    mAutoRefresh = autoRefresh;
    // Auto mode starts the self-repeating poll; manual mode does one rate-limited poll right away.
    if (mAutoRefresh) {
      mCacheHandler.sendEmptyMessage(DefaultIncentivizedAdCache$CacheHandler.DO_AUTO_REFRESH);
    } else {
      mCacheHandler.sendEmptyMessage(DefaultIncentivizedAdCache$CacheHandler.DO_MANUAL_REFRESH);
    }
  }

  @Override
  public void registerListener(String incentivizedSlotName, IncentivizedAdCacheListener listener) {
    Set<IncentivizedAdCacheListener> listeners =
        mIncentivizedCacheListeners.get(incentivizedSlotName);
    if (listeners == null) {
      listeners = new HashSet<>();
      mIncentivizedCacheListeners.put(incentivizedSlotName, listeners);
    }

    listeners.add(listener);
    // A listener registered after a result arrived gets it immediately, and the set keeps a
    // listener at most once per slot.
    if (hasIncentivizedAdResult(incentivizedSlotName)) {
      listener.onAdChanged(mIncentivizedAdResults.get(incentivizedSlotName));
    }
  }

  @Override
  public void removeListener(IncentivizedAdCacheListener incentivizedAdCacheListener) {
    // Removes the listener from every slot it was registered for.
    for (Set<IncentivizedAdCacheListener> listeners : mIncentivizedCacheListeners.values()) {
      listeners.remove(incentivizedAdCacheListener);
    }
  }

  @Override
  public void resume() {
    mCacheHandler.resume();
  }

  @Override
  public void setAdsDelegate(AdsDelegate delegate) { }

  /**
   * Starts the service by creating the cache state and its background handler thread.
   * @param options  Options for the start call
   * @param context  Context for the start call
   * @param delegate Delegate for call backs
   */
  @Override
  public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
    // Each start makes fresh maps; registration, listener and callback methods depend on these
    // existing.
    mIncentivizedAdResults = new ConcurrentHashMap<>();
    mIncentivizedCacheListeners = new HashMap<>();
    mCacheHandlerThread = new HandlerThread("AdsIncentivizedCacheHandlerThread",
        Process.THREAD_PRIORITY_BACKGROUND);
    mCacheHandlerThread.start();
    // The configured polling interval is in seconds, and the handler runs on this thread's looper.
    mCacheHandler = new DefaultIncentivizedAdCache$CacheHandler(mCacheHandlerThread.getLooper(), this,
        mAdConfiguration.getDefaultIncentivizedPollingInterval());
  }
}
