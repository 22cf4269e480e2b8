/*
 * Runs the incentivized ad cache's refresh logic on a background looper, deciding when to ask the
 * remote service for new ads per slot. Messages come from the cache (refresh requests, dismissals)
 * and from pause and resume. Each refresh walks the cache's result map, skips slots being shown or
 * already awaiting a response, records one shared request id for the chosen slots and makes a
 * single selectAds call with the cache as listener. Automatic refresh reposts itself every
 * interval while not paused, whereas manual refresh is rate-limited by the same interval. The
 * pause state is only read and written inside handleMessage, so it changes on the looper thread.
 */
package com.meldelix.sdk.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class DefaultIncentivizedAdCache$CacheHandler extends Handler {
    /**
     * Weak, so queued or delayed messages do not keep the cache alive; once it is collected, every
     * message is dropped and the automatic chain ends.
     */
    private final WeakReference<DefaultIncentivizedAdCache> mCache;
    private final long mRefreshInterval;
    private long mNextRefreshAvailable;

    private boolean mPaused;

    private boolean mPendingPollAll;

    static final int DO_AUTO_REFRESH = 1;
    static final int INCENTIVIZED_AD_DISMISSED = 2;
    static final int DO_MANUAL_REFRESH = 3;
    static final int PAUSE_MESSAGE = 4;
    static final int RESUME_MESSAGE = 5;

    /**
     * Constructor.
     * @param looper          The Looper to use for this handler's message queue.
     * @param cache           The instance of the IncentivizedAdCache
     * @param refreshInterval The minimum polling interval in seconds for automatic refresh of the
     *                        ad slot(s).
     */
    DefaultIncentivizedAdCache$CacheHandler(Looper looper, DefaultIncentivizedAdCache cache,
        int refreshInterval) {
      super(looper);
      mCache = new WeakReference<>(cache);
      // Seconds become milliseconds in long arithmetic; for example 30 gives 30000 ms, and 0 turns
      // off automatic rescheduling.
      mRefreshInterval = refreshInterval * 1000L;
      // Zero lets the first manual refresh through at once.
      mNextRefreshAvailable = 0;
    }

    private void pollAdSlots(DefaultIncentivizedAdCache adCache, long now) {
      List<String> slotNames = new ArrayList<>();
      // One id covers the whole batch; the cache later accepts a result only if it matches the id
      // stored for its slot.
      String requestId = DefaultIncentivizedAdCache.createIncentivizedImpressionId();
      for (Map.Entry<String, AdSlotResult> entry : adCache.mIncentivizedAdResults.entrySet()) {
        String slotName = entry.getKey();
        if (adCache.mDisplayedSlots.contains(slotName)
            || adCache.mRequestIds.containsKey(slotName)) {
          if (AdLog.isEnabled()) {
            AdLog.w(DefaultIncentivizedAdCache.LOG_TAG,
                "Already displaying or loading incentivized ad; "
                    + "blocking attempt to select a new one for slot " + slotName);
          }
          continue;
        }

        AdSlotResult incentivizedAdResult = entry.getValue();
        // A slot is requested if it has no result yet (the sentinel), currently holds an ad, or
        // its next availability check time has passed; for example no ad with
        // nextAvailabilityCheckTs 5000 and now 4000 is skipped until a later poll.
        if (DefaultIncentivizedAdCache.SENTINEL_VALUE == incentivizedAdResult
            || incentivizedAdResult.ad != null
            || now >= incentivizedAdResult.nextAvailabilityCheckTs) {
          // Storing the id before the call marks the slot as loading, so overlapping polls skip it
          // until the response or a display clears it.
          adCache.mRequestIds.put(slotName, requestId);
          slotNames.add(slotName);
        }
      }

      if (slotNames.size() > 0) {
        adCache.mRemoteService.selectAds(slotNames, requestId, null, 1, adCache);
      }
    }

    @Override
    public void handleMessage(Message msg) {
      DefaultIncentivizedAdCache adCache = mCache.get();
      long now = System.currentTimeMillis();
      if (adCache == null) {
        if (AdLog.isEnabled()) {
          AdLog.e(DefaultIncentivizedAdCache.LOG_TAG, "CacheHandler's weak reference to "
              + "DefaultIncentivizedAdCache was nulled out. Ceasing to call selectAds for "
              + "incentivized ads on interval.");
        }
        return;
      }
      switch (msg.what) {
        case DO_MANUAL_REFRESH:
          if (AdLog.isEnabled()) {
            AdLog.i(DefaultIncentivizedAdCache.LOG_TAG,
                "Manually starting refresh of incentivized ad slots.");
          }
          // With a 30 s interval, a manual refresh at 1000 ms sets the next allowed time to 31000,
          // so one at 20000 is dropped rather than deferred and one at 31000 goes through.
          if (now < mNextRefreshAvailable) {
            if (AdLog.isEnabled()) {
              AdLog.d(DefaultIncentivizedAdCache.LOG_TAG,
                  "Skipping Manual refresh, next refresh is not available yet");
            }
            break;
          }
          mNextRefreshAvailable = mRefreshInterval + now;
          pollAdSlots(adCache, now);
          break;
        case DO_AUTO_REFRESH:
          // While paused, the chain of delayed messages stops here; the pending flag lets resume
          // restart it.
          if (mPaused) {
            if (AdLog.isEnabled()) {
              AdLog.i(DefaultIncentivizedAdCache.LOG_TAG,
                  "Not handling automatic refresh of incentivized ad slots, "
                  + "service is paused");
            }
            mPendingPollAll = true;
            break;
          }
          if (AdLog.isEnabled()) {
            AdLog.i(DefaultIncentivizedAdCache.LOG_TAG,
                "Automatically starting refresh of incentivized ad slots.");
          }

          pollAdSlots(adCache, now);
          // With a zero interval the slots are polled once and not again automatically.
          if (mRefreshInterval > 0) {
            sendEmptyMessageDelayed(DO_AUTO_REFRESH, mRefreshInterval);
          }
          break;
        case INCENTIVIZED_AD_DISMISSED:
          String slotName = (String) msg.obj;
          // The dismissed slot is requested at once, without the interval or pause checks, and its
          // new id replaces any earlier one, so a late response to the old request is ignored.
          if (!TextUtils.isEmpty(slotName)) {
            String requestId = DefaultIncentivizedAdCache.createIncentivizedImpressionId();
            adCache.mRequestIds.put(slotName, requestId);
            adCache.mRemoteService.selectAds(Arrays.asList(slotName), requestId, null, 1, adCache);
          }
          break;
        case PAUSE_MESSAGE:
          // stop automatic refresh.
          mPaused = true;
          break;
        case RESUME_MESSAGE:
          mPaused = false;
          // Resume restarts refresh only if an automatic refresh was skipped while paused;
          // otherwise a still-queued delayed message carries the chain on.
          if (mPendingPollAll) {
            mPendingPollAll = false; // cancel all previous pending PollALL
            sendEmptyMessage(DO_AUTO_REFRESH); // start/resume automatic refresh of ad slots
            if (AdLog.isEnabled()) {
              AdLog.i(DefaultIncentivizedAdCache.LOG_TAG,
                  "Resuming automatic refresh of incentivized ad slots, "
                  + "service is resumed");
            }
          }
          break;
        default:
          if (AdLog.isEnabled()) {
            AdLog.w(DefaultIncentivizedAdCache.LOG_TAG,
                "CacheHandler does not know how to handle message " + msg.what);
          }
          break;
      }
    }

    public void pause() {
      // Posted rather than set directly so the flag changes on the handler's thread, in queue
      // order with refresh messages.
      sendEmptyMessage(PAUSE_MESSAGE);
    }

    public void resume() {
      sendEmptyMessage(RESUME_MESSAGE);
    }
}
