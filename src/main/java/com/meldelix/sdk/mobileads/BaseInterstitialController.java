/*
 * Drives one full-screen ad slot through two linked state machines and reports timing and outcome
 * events at each step. The load state runs idle, loading, ready or failed, and the display state
 * runs idle, waiting, opening container or displayed. A call to show either uses an ad already
 * loaded, starts a load behind a spinner, or fails at once. Once the creative adapter reports a
 * load, the ad is shown by the adapter itself, in a translucent dialog, or in a separate activity
 * that calls back through the container delegate methods. Completion, failure and container
 * destruction all lead to adCompleted and reset, which clears per-ad state and runs any destroy
 * deferred while the ad was on screen. Subclasses supply the delegate notifications and the
 * display, creative-load and close-delay timers.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEvent.DiscardCause;
import com.meldelix.sdk.mobileads.model.AdEvent.DisplayState;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadLineItemCause;
import com.meldelix.sdk.mobileads.model.AdEvent.MemoryState;
import com.meldelix.sdk.mobileads.model.AdEvent.RestartState;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.LineItem.AdCreativeType;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * Creative adapters and ad containers both call back into this class, and most callbacks first
 * check that they come from the current adapter or container, so calls from an earlier one are
 * ignored.
 */
abstract class BaseInterstitialController extends BaseAdSlotController implements CreativeAdapterDelegate,
        InterstitialAdContainerDelegate {
    private static final String LOG_TAG = BaseInterstitialController.class.getSimpleName();

    /**
     * Operation labels passed to notifyDelegateFailedMemoryThreshold to tell a memory failure
     * during loading from one during showing.
     */
    private String PRECACHE = "PRECACHE";
    private String SHOW = "SHOW";

    /**
     * The load and display states move independently: a load can run with nothing waiting to show
     * (precache), and a show can wait on a load still in progress.
     */
    protected Interstitial.LoadState mLoadState = Interstitial.LoadState.IDLE;
    protected Interstitial.DisplayState mDisplayState = Interstitial.DisplayState.IDLE;
    /**
     * Reported with load events; every full reset returns it to Never.
     */
    protected AdEvent.RestartState mRestartState = AdEvent.RestartState.Never;
    /**
     * Set the first time adCompleted runs, so onAdCompleted fires once per ad and a container that
     * is created afterwards is closed right away.
     */
    protected boolean mAdCompleted = false;
    protected AdEvent.FailedLoadAdCause mFailedLoadAdCause = null;

    /**
     * The ad chosen for this slot, read by most reports; a full reset clears it along with the
     * request id and the container.
     */
    protected AdSlotResult mAdResult = null;
    /**
     * Created lazily by getAndUpdateRequestId and kept until a full reset, so the load and show
     * events of one cycle carry the same id.
     */
    protected String mRequestId = null;
    protected CreativeAdapter mCreativeAdapter = null;

    /**
     * Set by destroy while the display state is not idle; reset then performs the destroy once the
     * slot has gone idle.
     */
    protected boolean mDestroyDeferred = false;

    // time logged when creative loading started
    private long mLoadCreativeStartTime = 0;

    // time logged when attempted to play an ad
    private long mAttemptStartTime = 0;

    // time logged when the container is opened (response for actual display attempt)
    private long mOpenContainerTime = 0;

    // time logged when the ad appeared or became visible again
    private long mDisplayStartTime = 0;
    /**
     * Zero means the container has not been seen visible, or hidden, since the last reset; these
     * values gate the backgrounded and resumed reports.
     */
    private long mLastContainerVisibleTime = 0;
    private long mLastContainerHiddenTime = 0;

    /**
     * Kept so that a later hide or a reset can remove the delayed report before it runs.
     */
    private Runnable mReportBackgroundedAdRunnable = null;

    protected IncentivizedCreditQueue mIncentivizedCreditQueue;

    /**
     * True when the current load started with no show waiting; reported with each load event.
     */
    private boolean mIsPrecache = false;

    // decide whether we should report impression at all or not (this does not refer to incentivized credit/reward)
    private boolean mReportedImpression = false;

    // keep track if we've credited the user the incentivized reward or not
    // CreativeAdapterDelegate can return onIncentivizedAdCredit() multiple times
    protected boolean mRewardCreditGranted = false;

    // delegate id used by InterstitialAdContainerDelegateProvider
    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;

    // Holds the dialog shown to the user when this is an Incentivized ad,
    // and it's not yet eligible for credit yet.
    private AlertDialog mConfirmDismissDialog = null;
    /**
     * Spinner shown while a show waits on a load; it is removed when the load finishes or on
     * reset.
     */
    private ProgressDialog mProgressDialog;
    private AdContainer mAdContainer = null;

    /**
     * Volume applied while the ad is presented and restored at the start of every reset.
     */
    private final AdVolumeSettings mVolumeSettings;

    public BaseInterstitialController(Activity activity, BaseInterstitialControllerParameters parameters) {
        super(activity, parameters);

        // Registers this controller with the delegate provider; destroy unregisters it under the
        // same id.
        mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
        mIncentivizedCreditQueue = parameters.mIncentivizedCreditQueue;
        mVolumeSettings = new AdVolumeSettings(activity);

        AdLog.m(LOG_TAG, "contructor called " + getAdSlotName() + " ", getActivityContext());
    }

    /**
     * Removes the delayed backgrounded report if one is posted and forgets it; it also works when
     * nothing is pending.
     */
    private void cancelPendingReportBackgrounded() {
        if (mReportBackgroundedAdRunnable != null) {
            getHandler().removeCallbacks(mReportBackgroundedAdRunnable);
        }
        mReportBackgroundedAdRunnable = null;
    }

    /**
     * Any exception from dismiss is logged, and the field is cleared either way, so a second call
     * does nothing.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception ex) {
                AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", ex);
            }
            mProgressDialog = null;
        }
    }

    private void presentContainer() {
        // Guarded by OPENING_CONTAINER, so a second call while the container is opening does
        // nothing.
        if (mDisplayState != Interstitial.DisplayState.OPENING_CONTAINER) {
            mDisplayState = Interstitial.DisplayState.OPENING_CONTAINER;
            mOpenContainerTime = System.currentTimeMillis();

            mVolumeSettings.setDesiredVolume(getVolumeForAd());

            if (mAdResult.ad.isIncentivized()) {
                getReportService().reportActivityStarted(mAdResult.ad);
            }

            // Time from the show attempt to presentation: a show at 10000 ms whose load finishes
            // at 12500 ms gives 2500.
            long ccLoadTime = System.currentTimeMillis() - mAttemptStartTime;
            getReportService().reportShowLineItem(getAd(mAdResult), ccLoadTime);

            // Three paths: a direct ad shows itself, a translucent ad goes into a dialog, and any
            // other ad gets its own activity.
            if (isDirect()) {
                // direct ads display themselves without a container
                mCreativeAdapter.showDirectAd();
            } else {
                if (mCreativeAdapter != null && mCreativeAdapter.isAdTranslucent()) {
                    InterstitialTranslucentDialog adDialog = new InterstitialTranslucentDialog(getActivityContext(),
                            mInterstitialContainerDelegateId.getId());
                    adDialog.show();
                } else {
                    Intent intent = new Intent(getActivityContext(), InterstitialActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extra carries the id this controller was registered under, which links
                    // the new activity back to it.
                    intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
                    getActivityContext().startActivity(intent);
                }
            }
        }
    }

    private void presentLoadingDialog() {
        // Indeterminate, non-cancelable spinner that does not dim the screen behind it; the user
        // cannot back out of it, so only a finished load or a reset removes it.
        mProgressDialog = new ProgressDialog(getActivityContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Store the network name and network creative id for an ad impression for fullscreen ads.
     */
    private void setAdImpressionDetails() {
        // Network name and creative id stay null unless the current adapter is an instance of an
        // integration adapter class loaded by name; if that class cannot be loaded, the null check
        // skips the reflection calls.
        String networkName = null;
        String networkCreativeId = null;

        Class<?> interstitialCreativeAdapter =
                ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubInterstitialCreativeAdapter");
        if (interstitialCreativeAdapter != null
                && interstitialCreativeAdapter.isAssignableFrom(mCreativeAdapter.getClass())) {
            ReflectionMethod getNetworkName =
                    new ReflectionMethod(interstitialCreativeAdapter, "getNetwork");
            networkName = (String) getNetworkName.invokeObject(mCreativeAdapter);

            ReflectionMethod getNetworkCreativeId =
                    new ReflectionMethod(interstitialCreativeAdapter, "getNetworkCreativeId");
            networkCreativeId = (String) getNetworkCreativeId.invokeObject(mCreativeAdapter);
        }

        // Each appearance overwrites the stored details of the last fullscreen impression.
        DefaultAdLocalStorage.setLastFullscreenAdImpressionDetails(getActivityContext(), new AdImpressionDetails(
                mAdResult.ad, networkName, networkCreativeId));
    }

    /**
     * Ends the current display attempt; completion, failures, closed direct ads and destroyed
     * containers all lead here.
     */
    protected void adCompleted() {
        AdLog.m(LOG_TAG, "completed " + getAdSlotName() + " ", getActivityContext());

        // Both states idle means a reset has already run, and returning avoids a second reset and
        // a duplicate dismissal report.
        if (mDisplayState == Interstitial.DisplayState.IDLE
                && mLoadState == Interstitial.LoadState.IDLE) {
            // already completed.
            return;
        }

        if (!mAdCompleted) {
            onAdCompleted();
        }

        mAdCompleted = true;

        // With a container, it is closed and then reset runs. If a non-direct ad is still opening
        // with no container yet, reset waits: onAdContainerCreated sees mAdCompleted, closes the
        // new container and resets.
        if (mAdContainer != null) {
            mAdContainer.closeAd();
        } else if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER
                && !isDirect()) {
            // waiting for container to callback
            return;
        }

        reset();
    }

    void adDidAppear() {
        AdLog.m(LOG_TAG, "adDidAppear: slot=" + getAdSlotName() + " ", getActivityContext());

        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> memoryInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(),
                    "After showing " + getAdSlotName());
            getReportService().reportMemoryStats(
                getAdSlotName(),
                null,
                AdEvent.MemoryState.AfterShow,
                (Long) memoryInfo.get("USED_PSS"),
                (Long) memoryInfo.get("AVAILABLE_PSS"),
                MeldelixAdsManager.getMemoryThreshold(),
                (Long) memoryInfo.get("THRESHOLD_PSS"),
                (Long) memoryInfo.get("TOTAL_DEVICE_MEM"),
                (String) memoryInfo.get("MESSAGE"));
        }

        // The ad is on screen, so the display and creative-load timeouts are cancelled.
        mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();

        // Either starts the close delay, or tells the adapter at once that closing is allowed.
        if (!isCloseAllowed()) {
            startCloseDelay();
        } else {
            mCreativeAdapter.onCloseAllowedChanged();
        }

        // The start time used for the dismissed, backgrounded and incentivized-dialog durations.
        mDisplayStartTime = System.currentTimeMillis();

        // store the network details of this fullscreen impression
        setAdImpressionDetails();

        // report the displayed ad and impression only once
        if (!mReportedImpression) {
            // Shared with handleAdFailure, so a slot reports either one impression or one failure.
            // For example, with the attempt at 1000 ms, the container opened at 3000 and the ad
            // appearing at 3400, the durations are 2400 and 400.
            mReportedImpression = true;
            getReportService().reportDisplayedAd(mAdResult.ad,
                    System.currentTimeMillis() - mAttemptStartTime,
                    System.currentTimeMillis() - mOpenContainerTime,
                    0);
            getReportService().reportImpression(mAdResult.ad);
        }

        notifyDelegateDisplayedAd();
    }

    /**
     * Empty by default; reset calls it along with the other timer cancels, and startCloseDelay is
     * its counterpart.
     */
    void cancelCloseDelay() {
    }

    abstract void cancelCreativeLoadTimeout();

    abstract void cancelDisplayTimeout();

    public void destroy() {
        // While anything is displayed or pending display, the destroy is only flagged and reset
        // completes it later.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            // destroy once the ad is no longer displayed
            mDestroyDeferred = true;
        } else {
            if (mLoadState == Interstitial.LoadState.AD_READY) {
                // Reports the discarded ready ad with its age: loaded at 5000 ms and destroyed at
                // 65000 ms gives 60000.
                getReportService().reportDiscardedAd(mAdResult.ad,
                        System.currentTimeMillis() - mLoadCompleteTime,
                        AdEvent.DiscardCause.Destroyed);
            }
            reset(true);
            InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
        }
    }

    public AdContainer getAdContainer() {
        return mAdContainer;
    }

    /**
     * Returns the existing id if one is set, so calls from loadAd and show in the same cycle do
     * not replace it.
     */
    protected String getAndUpdateRequestId() {
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    long getAttemptStartTime() {
        return mAttemptStartTime;
    }

    long getDisplayStartTime() {
        return mDisplayStartTime;
    }

    Interstitial.DisplayState getDisplayState() {
        return mDisplayState;
    }

    Interstitial.LoadState getLoadState() {
        return mLoadState;
    }

    protected void handleAdFailure(AdEvent.FailedAdCause cause, final String message) {
        // Once the ad has appeared, or a failure has already been reported, later failures skip
        // the reports and the notification and only complete the ad.
        if (!mReportedImpression) {
            // was never on screen.
            mReportedImpression = true;
            // Stays 0 when the container was never opened, so a failure before presentation
            // reports no container time.
            long containerOpenElapsedTime = 0L;
            // if we actually tried to open the container (going fullscreen) then mOpenContainerTime will have a value
            if (mOpenContainerTime != 0) {
                containerOpenElapsedTime = System.currentTimeMillis() - mOpenContainerTime;
            }

            getReportService().reportFailedAd(getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    System.currentTimeMillis() - mAttemptStartTime,
                    0,
                    cause,
                    message,
                    containerOpenElapsedTime);

            final String impressionId = getImpressionId(mAdResult, mRequestId);
            // An unfulfilled cause gets an unfulfilled report with the slot's mask; every other
            // cause gets an unavailable report.
            if (cause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
            } else {
                getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, cause);
            }

            // A memory failure here is tagged SHOW; any other cause is a plain display failure.
            if (cause == AdEvent.FailedAdCause.MemoryThreshold) {
                notifyDelegateFailedMemoryThreshold(SHOW);
            } else {
                notifyDelegateFailedToDisplayAd();
            }
        }
        // Always runs, ending the attempt and resetting the slot even when nothing was reported.
        adCompleted();
    }

    /**
     * @param failedLoadCause the cause of the load failure.
     * @param message the message from the CreativeAdapter.
     */
    protected void handleAdLoadFailure(AdEvent.FailedLoadAdCause failedLoadCause, final String message) {
        // The memory-threshold path reports and notifies with PRECACHE but leaves the load and
        // display states untouched.
        if (failedLoadCause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            getReportService().reportFailedLoadAd(getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    mIsPrecache,
                    System.currentTimeMillis() - mLoadStartTime,
                    failedLoadCause,
                    message,
                    mCreativesAttempted,
                    mDisplayState.getEventState(),
                    mRestartState);

            notifyDelegateFailedMemoryThreshold(PRECACHE);
        } else {
            // Only a load in progress moves to FAILED, so a repeated failure skips the report and
            // the notification.
            if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                mLoadState = Interstitial.LoadState.FAILED;
                mFailedLoadAdCause = failedLoadCause;

                getReportService().reportFailedLoadAd(getAdSlotName(),
                        mAdResult,
                        getAdSlotType(),
                        mIsPrecache,
                        System.currentTimeMillis() - mLoadStartTime,
                        failedLoadCause,
                        message,
                        mCreativesAttempted,
                        mDisplayState.getEventState(),
                        mRestartState);

                notifyDelegateFailedToLoadAd();
            }

            // A show that is waiting or opening turns into a display failure: Unfulfilled and
            // AdAbandoned keep their meaning, and every other load cause maps to LoadFailed.
            if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD
                    || mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
                AdEvent.FailedAdCause cause = AdEvent.FailedAdCause.LoadFailed;

                if (failedLoadCause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                    cause = AdEvent.FailedAdCause.Unfulfilled;
                } else if (failedLoadCause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                    cause = AdEvent.FailedAdCause.AdAbandoned;
                }

                handleAdFailure(cause, message);
            }
        }
    }

    /**
     * Shown when an incentivized ad is closed before credit: asks the user to confirm instead of
     * closing at once.
     */
    protected void handleIncentivizedCloseBeforeCredit() {
        // nothing to confirm once the container is gone
        if (getAdContainer() != null) {
            // dismiss any confirmation dialog still showing
            if (mConfirmDismissDialog != null) {
              mConfirmDismissDialog.dismiss();
              mConfirmDismissDialog = null;
            }

            // whole seconds the ad has been displayed so far
            final long currentDisplayTime = (System.currentTimeMillis() - getDisplayStartTime()) / 1000L;

            // Both listeners capture the same whole-second time, so 12900 ms on screen reports 12.
            // The first listener reports false and closes the container; the second only dismisses
            // the dialog and reports true.
            mConfirmDismissDialog = BaseCreativeAdapter.getConfirmDismissDialog(
                    getAdContainer().getContext(),
                    mAdResult.ad,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getReportService().reportActivityCancelDialog(mAdResult.ad, currentDisplayTime, false);
                            if (mAdContainer != null) {
                                mAdContainer.closeAd();
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getReportService().reportActivityCancelDialog(mAdResult.ad, currentDisplayTime, true);
                        }
                    });

            mConfirmDismissDialog.show();
            // Once the dialog is shown, the adapter is told the ad is hidden.
            mCreativeAdapter.onAdHidden();
        }
    }

    @Override
    public void handleSerialW2EProceed() {
        // NO-OP for interstitials
    }

    /**
     * Whether the current creative adapter displays a direct ad.
     */
    protected final boolean isDirect() {
        return mCreativeAdapter != null ? mCreativeAdapter.isDirect() : false;
    }

    /**
     * Starts a load cycle and reports it. It counts as a precache only when no show is waiting;
     * when called from show the display state is already WAITING_FOR_AD, so it is reported as not
     * a precache.
     */
    void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());
        mLoadState = Interstitial.LoadState.LOADING_AD;
        mLoadStartTime = System.currentTimeMillis();
        mIsPrecache = mDisplayState == Interstitial.DisplayState.IDLE;
        getAndUpdateRequestId();
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache);
    }

    void loadAdCreative() {
        // The start time here measures the creative load alone, apart from the whole load measured
        // from mLoadStartTime. The timeout starts before the adapter load, so a failure reported
        // during loadAd can cancel it.
        mLoadCreativeStartTime = System.currentTimeMillis();
        startCreativeLoadTimeout();
        mCreativeAdapter.loadAd(getActivityContext());
    }

    abstract void notifyDelegateDismissedAd();

    abstract void notifyDelegateDisplayedAd();

    /**
     * @param operation If operation is "PRECACHE", this was during the precache operation, otherwise instead the
     * operation is "SHOW".
     */
    abstract void notifyDelegateFailedMemoryThreshold(String operation);

    abstract void notifyDelegateFailedToDisplayAd();

    abstract void notifyDelegateFailedToLoadAd();

    abstract void notifyDelegateLoadedAd();

    abstract void notifyDelegateSkippedAd();

    protected void onAdCompleted() {
    }

    @Override
    public void onAdContainerCreated(AdContainer adContainer) {
        // A container that arrives when no ad is ready, for example after a failed load or a
        // reset, is closed at once.
        if (mLoadState != Interstitial.LoadState.AD_READY) {
            adContainer.closeAd();
        } else {
            mAdContainer = adContainer;
            // If the ad completed while the container was opening, the container is closed and the
            // deferred reset runs here; otherwise the ad is shown in it and counted as appeared.
            if (mAdCompleted) {
                mAdContainer.closeAd();
                reset();
            } else {
                mCreativeAdapter.showAd(mAdContainer);
                adDidAppear();
            }
        }
    }

    @Override
    public void onAdContainerDestroyed(AdContainer adContainer) {
        // Only the current container completes the ad; a destroyed stale container is ignored.
        if (mAdContainer == adContainer) {
            adCompleted();
        }
    }

    @Override
    public void onAdContainerHidden(AdContainer adContainer) {
        // Example: displayed at 1000 ms and hidden at 6000 gives a display time of 5000, and a
        // resume time of 5000 only in DISPLAYED_AD, otherwise 0.
        if (mAdContainer == adContainer) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.onAdHidden();
            }
            mLastContainerHiddenTime = System.currentTimeMillis();

            // Gated on a prior visible time, so a hide before the container was ever seen visible
            // posts nothing.
            if (mLastContainerVisibleTime != 0) {
                final long displayTime = mLastContainerHiddenTime - mDisplayStartTime;
                final long resumeTime = mDisplayState == Interstitial.DisplayState.DISPLAYED_AD
                        ? displayTime : 0;
                final AdEvent.DisplayState state = mDisplayState.getEventState();

                cancelPendingReportBackgrounded();
                // The runnable captures the values at hide time and runs 10 seconds later, unless
                // a later hide replaces it or a reset removes it. It skips the report if the ad
                // result has been cleared by then.
                mReportBackgroundedAdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mAdResult != null) {
                            getReportService().reportBackgroundedAd(
                                mAdResult.ad,
                                state,
                                0L,
                                displayTime,
                                resumeTime
                            );
                        }
                    }
                };
                getHandler().postDelayed(mReportBackgroundedAdRunnable, 10 * 1000);
            }
        }
    }

    @Override
    public void onAdContainerVisible(AdContainer adContainer) {
        if (mAdContainer == adContainer) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.onAdVisible();
            }
            mLastContainerVisibleTime = System.currentTimeMillis();

            // Restarts the display clock, so the next hide measures from this resume and not from
            // the first appearance.
            if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
                mDisplayStartTime = System.currentTimeMillis();
            }

            // Reported only after an earlier hide, with the time spent hidden: hidden at 6000 ms
            // and visible at 9000 gives 3000.
            if (mLastContainerHiddenTime != 0) {
                getReportService().reportResumedAd(mAdResult.ad,
                        mDisplayState.getEventState(),
                        mLastContainerVisibleTime - mLastContainerHiddenTime,
                        false);
            }
        }
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        // Closes the container on click-through only when the ad asks for it; the click itself is
        // not reported here.
        if (mAdResult.ad.shouldCloseOnClickthrough()) {
            if (mAdContainer != null) {
                mAdContainer.closeAd();
            }
        }
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
        // An incentivized ad that has not been credited yet gets the confirmation dialog instead
        // of closing.
        if (!mRewardCreditGranted && mAdResult.ad.isIncentivized()) {
            handleIncentivizedCloseBeforeCredit();
        } else {
            if (mAdContainer != null) {
                mAdContainer.closeAd();
            }
        }
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
        // Only the current adapter's close completes the ad.
        if (mCreativeAdapter == creativeAdapter) {
            adCompleted();
        }
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
        // Only the current adapter's display counts as an appearance.
        if (mCreativeAdapter == creativeAdapter) {
            adDidAppear();
        }
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
        // A failed direct display from the current adapter becomes a DisplayFailed failure.
        if (mCreativeAdapter == creativeAdapter) {
            handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd");
        }
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String message) {
        if (mCreativeAdapter == creativeAdapter) {
            // The creative-load timeout is cancelled first, because the load has ended.
            cancelCreativeLoadTimeout();
            if (mAdResult != null && mAdResult.ad != null
                    && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
                // A third-party creative is reported as a provider failure and sets
                // mProviderFailed, and the load-failure handling below gets the stored cause
                // unchanged.
                mProviderFailed = true;
                getReportService().reportFailedLoadLineItem(mAdResult.ad,
                        System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.ProviderFailed,
                        message);
            } else {
                // Any other creative is recorded as a line-item load failure, and that cause is
                // passed on.
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(getAdSlotName(),
                        mRequestId,
                        null,
                        System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.LoadContentFailed,
                        message);
            }
            handleAdLoadFailure(mFailedLoadAdCause, message);
        }
    }

    @Override
    public void onIncentivizedAdCredit() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onIncentivizedAdCredit");
        }
        // Credit is granted once per ad because the adapter may call this repeatedly; the flag is
        // cleared on reset.
        if (!mRewardCreditGranted) {
            mRewardCreditGranted = true;
    
            LineItem ad = mAdResult != null ? mAdResult.ad : null;
    
            if (ad != null) {
                IncentivizedReward incentive = ad.getIncentivizedReward();
                // Only a reward with worth is reported, added to the credit queue when one is set,
                // and announced with a toast.
                if (incentive != null && incentive.hasWorth()) {
                    getReportService().reportActivityClientComplete(ad);
    
                    if (mIncentivizedCreditQueue != null) {
                        mIncentivizedCreditQueue.addCredit(ad.getIncentivizedCredit());
                    }
    
                    mCreativeAdapter.showToast(ad.getIncentivizedCongratsMsg(), ad.getToastDuration());
                }
            }
        }
    }

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter == creativeAdapter) {
            // Reports two durations: with the load started at 1000 ms, the creative at 1400 and
            // the ad loaded at 2000, these are 1000 and 600.
            mLoadState = Interstitial.LoadState.AD_READY;
            mLoadCompleteTime = System.currentTimeMillis();

            getReportService().reportLoadedAd(mAdResult.ad,
                    mIsPrecache,
                    false,
                    System.currentTimeMillis() - mLoadStartTime,
                    System.currentTimeMillis() - mLoadCreativeStartTime,
                    mCreativesAttempted,
                    mDisplayState.getEventState(),
                    mRestartState);

            notifyDelegateLoadedAd();

            // If a show is waiting on this load, the spinner is replaced by the ad.
            if (getDisplayState() == Interstitial.DisplayState.WAITING_FOR_AD) {
                dismissProgressDialog();
                presentContainer();
            }
        }
    }

    @Override
    public void onUserRequestedClose(AdContainer adContainer) {
        // Ignored until closing is allowed. When an adapter exists it handles the close itself;
        // otherwise the ad completes directly.
        if (mAdContainer == adContainer && isCloseAllowed()) {
            if (mCreativeAdapter != null) {
                // let the CreativeAdapter handle the close itself
                mCreativeAdapter.requestClose();
            } else {
                adCompleted();
            }
        }
    }

    void reset() {
        reset(false);
    }

    /**
     * Restores the volume first, then reports a dismissal only if the ad was displayed, using the
     * time since mDisplayStartTime, which a resume moves forward.
     */
    void reset(boolean notifyDelegates) {
        mVolumeSettings.restoreVolume();

        if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
            getReportService().reportDismissedAd(mAdResult.ad, System.currentTimeMillis() - mDisplayStartTime);

            notifyDelegateDismissedAd();
        }

        // The adapter is destroyed on every reset, whichever path follows.
        if (mCreativeAdapter != null) {
            mCreativeAdapter.destroyAd();
            mCreativeAdapter = null;
        }

        // The full clear runs only when asked or when something was displayed; a reset(false)
        // while idle keeps the ad result and the load state.
        if (notifyDelegates || mDisplayState != Interstitial.DisplayState.IDLE) {
            mDisplayState = Interstitial.DisplayState.IDLE;
            mLoadState = Interstitial.LoadState.IDLE;
            mRestartState = AdEvent.RestartState.Never;

            // The flag is cleared before destroy runs so that destroy takes its idle path and
            // calls reset(true), which finishes the clearing; hence the return.
            if (mDestroyDeferred) {
                mDestroyDeferred = false;
                destroy();
                return;
            }

            mAdResult = null;
            mRequestId = null;
            mAdContainer = null;

            mReportedImpression = false;
            mAdCompleted = false;
            mFailedLoadAdCause = null;
            mCreativesAttempted = 0;
            mLoadCompleteTime = 0;
            mLastContainerHiddenTime = 0;
            mLastContainerVisibleTime = 0;
            mOpenContainerTime = 0;
            mProviderFailed = false;
            mClientTargetingFailed = false;

            dismissProgressDialog();

            // ensure all timers are canceled.
            cancelDisplayTimeout();
            cancelCreativeLoadTimeout();
            cancelCloseDelay();

            cancelPendingReportBackgrounded();
        }

        // The confirmation dialog and the reward flag are cleared on every reset, including one
        // that leaves the slot idle.
        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        mRewardCreditGranted = false;
    }

    /**
     * Entry point for showing: returns at once unless the display state is idle, then either fails
     * immediately, presents a ready ad, or waits on a load behind a spinner.
     */
    void show(boolean precachedOnly) {
        AdLog.d(LOG_TAG, "show: precachedOnly=" + precachedOnly + ", displayState=" + mDisplayState);
        if (mDisplayState != Interstitial.DisplayState.IDLE) {
            AdLog.d(LOG_TAG, "  ==> display state is not IDLE, bailing!");
            return;
        }

        // A failed earlier load is cleared so that this show can start a new one.
        if (mLoadState == Interstitial.LoadState.FAILED && !precachedOnly) {
            AdLog.d(LOG_TAG, "show: loadState == FAILED and not precachedOnly, calling reset(true)");
            reset(true);
        }

        mDisplayState = Interstitial.DisplayState.WAITING_FOR_AD;
        mAttemptStartTime = System.currentTimeMillis();
        getAndUpdateRequestId();

        // Example: a load started at 2000 ms and a show at 5000 gives a wait of 3000; it is 0 when
        // nothing was loading.
        final long precachedWaitTime = mLoadState == Interstitial.LoadState.IDLE ? 0L
            : System.currentTimeMillis() - mLoadStartTime;
        // Uses the ad's impression id when an ad is known, otherwise the request id.
        String impressionId = mAdResult != null && mAdResult.ad != null
            ? mAdResult.ad.getImpressionId()
            : mRequestId;

        getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(),
            precachedWaitTime, 0, impressionId);

        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> memoryInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(),
                    "Showing " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(),
                null,
                AdEvent.MemoryState.BeforeShow,
                (Long) memoryInfo.get("USED_PSS"),
                (Long) memoryInfo.get("AVAILABLE_PSS"),
                MeldelixAdsManager.getMemoryThreshold(),
                (Long) memoryInfo.get("THRESHOLD_PSS"),
                (Long) memoryInfo.get("TOTAL_DEVICE_MEM"),
                (String) memoryInfo.get("MESSAGE"));

            // When the threshold check is on and memory is over it, the show fails with
            // MemoryThreshold before any load.
            if (MeldelixAdsManager.isMemoryThresholdEnabled()
                    && !(Boolean) memoryInfo.get("IS_WITHIN_MEMORY_THRESHOLD")) {
                handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold,
                    (String) memoryInfo.get("MESSAGE"));
                return;
            }
        }

        // if precache only and no valid ad cached, we should just skip.
        if (precachedOnly) {
            // Still loading: the display goes back to idle while the load keeps running, and the
            // attempt is reported as abandoned.
            if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                mDisplayState = Interstitial.DisplayState.IDLE;

                getReportService().reportFailedAd(getAdSlotName(), mAdResult, getAdSlotType(),
                        System.currentTimeMillis() - mAttemptStartTime,
                        0, AdEvent.FailedAdCause.AdAbandoned,
                        "game called i12.show with precachedOnly and we were still loading.",
                        0L);

                getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult,
                    AdEvent.FailedAdCause.AdAbandoned);

                notifyDelegateFailedToDisplayAd();

                return;
            } else if (mLoadState == Interstitial.LoadState.IDLE) {
                handleAdFailure(AdEvent.FailedAdCause.NoAd,
                        "game called i12.show with precachedOnly flag without ever trying to precache");
                return;
            } else if (mLoadState == Interstitial.LoadState.FAILED) {
                handleAdFailure(mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled
                        ? AdEvent.FailedAdCause.Unfulfilled
                        : AdEvent.FailedAdCause.LoadFailed,
                        "game called i12.show with precachedOnly flag but precache failed");
                return;
            }
        }

        // Starts the display timeout for this attempt.
        loadAd();
        startDisplayTimeout();

        // A ready ad is presented at once; a load in progress shows the spinner until onLoadedAd
        // presents the ad.
        if (mLoadState == Interstitial.LoadState.AD_READY) {
            presentContainer();
        } else if (mLoadState == Interstitial.LoadState.LOADING_AD) {
            presentLoadingDialog();
        }
    }

    /**
     * Empty by default; adDidAppear calls it when closing is not yet allowed.
     */
    void startCloseDelay() {
    }

    abstract void startCreativeLoadTimeout();

    abstract void startDisplayTimeout();

    /**
     * The states of an interstitial slot: loading its ad, and showing it.
     */
    interface Interstitial {
        enum DisplayState {
            IDLE, WAITING_FOR_AD, OPENING_CONTAINER, DISPLAYED_AD;

            public AdEvent.DisplayState getEventState() {
                // Maps each display state to the value used in events, with DISPLAYED_AD as the
                // fallback.
                return this == IDLE ? AdEvent.DisplayState.Idle :
                    this == WAITING_FOR_AD ? AdEvent.DisplayState.Waiting :
                    this == OPENING_CONTAINER ? AdEvent.DisplayState.Opening :
                    AdEvent.DisplayState.Displayed;
            }
        }

        /**
         * The load states of the slot's ad.
         */
        enum LoadState {
            IDLE, LOADING_AD, AD_READY, FAILED;

            /**
             * @return the state's name as reported in events
             */
            public String getJsonValue() {
                // Locale.US keeps the lowercasing independent of the device language: LOADING_AD
                // becomes "loading_ad".
                return name().toLowerCase(java.util.Locale.US);
            }
        }
    }
}
