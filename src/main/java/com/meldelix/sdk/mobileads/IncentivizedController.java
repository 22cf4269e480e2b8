package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadLineItemCause;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView.PlacementType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;

/**
 * Concrete implementation of the IncentivizedAd interface
 */
class IncentivizedController extends BaseInterstitialController implements IncentivizedAd, IncentivizedAdCacheListener, SelectAdsListener {

    private static final String LOG_TAG = IncentivizedController.class.getSimpleName();

    // The incentivized ad cache this controller is registered with
    private final IncentivizedAdCache mIncentivizedAdCache;

    // The current queued ad AdSlotResult (null for none)
    private AdSlotResult              mQueuedAdResult;

    // The current queued creative adapter (null for none)
    private CreativeAdapter           mQueuedCreativeAdapter;

    // The current branded content for queued ad (null for none)
    private AdContent                 mBrandedContent;

    // The current queued creative type (null for none)
    private LineItem.AdCreativeType   mCreativeType;

    // The current AdValidation for the queued AdSlotResult and its creative adapter
    private AdValidation              mQueuedValidation = new AdValidation();

    // The user supplied IncentivizedAdDelegate (via setDelegate()) (null for none)
    private IncentivizedAdDelegate    mAdDelegate;

    // The user supplied FacebookDelegate (via setFacebookDelegate()), if any
    private FacebookDelegate          mFBDelegate = null;

    private Runnable mDisplayTimeoutRunnable = null;

    // These variables track state for when a serialized IncentivizedAdViewController is waiting
    // on a select ads response. Only ever one request at a time.
    private boolean mIsSerialized;
    private int mSerialCounter;
    private String mSerialRequestIdRaw;

    // Only ever one of these at a time during serialized request mode
    private AdSlotResult mSerialAdResult;
    private CreativeAdapter mSerialCreativeAdapter;

    private boolean mShouldDisplayPrompt;
    private boolean mIsDisplayingPrompt;
    private boolean mIsPromptLoaded;
    private CreativeAdapter mPromptCreativeAdapter;
    private AdValidation mSerialValidation = new AdValidation();

    private boolean mResetSerialState;

    public IncentivizedController(Activity parentActivity, IncentivizedControllerParameters parameters) {
        super(parentActivity, parameters);

        mIncentivizedAdCache = parameters.mIncentivizedAdCache;
        mIncentivizedAdCache.registerListener(getAdSlotName(), this);

        mQueuedValidation = new AdValidation();
        mSerialValidation = new AdValidation();
        resetSerialW2E();
    }

    // Called by the display timeout handler if the ad was never displayed
    final void onDisplayTimeout() {
        // Log an ad abandonment (in case the ad is still loading)
        if (mLoadState == Interstitial.LoadState.LOADING_AD && mCreativeAdapter != null  && mAdResult != null) {
            getReportService().reportFailedLoadLineItem(
                    mAdResult.ad, 
                    System.currentTimeMillis() - mLoadStartTime,
                    FailedLoadLineItemCause.AdAbandoned, 
                    "displayTimeout");
        }
        handleAdLoadFailure(FailedLoadAdCause.AdAbandoned, "onDisplayTimeout");
    }

    @Override
    void cancelDisplayTimeout() {
        if (mDisplayTimeoutRunnable != null) {
            // The runnable is removed and cleared so a later timeout cannot fire for an ad that
            // has already displayed.
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    /**
     * Resets every serial field except the counter, which is set again whenever serial mode
     * starts.
     */
    private void resetSerialW2E() {
        mIsSerialized = false;
        mResetSerialState = false;
        mSerialRequestIdRaw = null;
        mIsDisplayingPrompt = false;
        mShouldDisplayPrompt = false;
        mIsPromptLoaded = false;
        mSerialAdResult = null;
        mSerialCreativeAdapter = null;
        mPromptCreativeAdapter = null;
    }

    @Override
    void cancelCreativeLoadTimeout() {
        // no creative load timeout needed. NOP
    }

    // Returns the first branded asset content of the line item, or null
    private AdContent selectBrandedContent(LineItem lineItem) {
        if (lineItem != null) {
            // Only the first branded asset is used; null is returned when there is none or the
            // line item is null.
            for (AdContent adContent : lineItem.getAdContents()) {
                if (adContent.getContentClass() == AdContent.ContentClass.BRANDED_ASSET) {
                    return adContent;
                }
            }
        }
        return null;
    }

    CreativeAdapter createCreativeAdapter(LineItem lineItem) {
        CreativeAdapter creativeAdapter = null;

        // Creative types other than Rich and Video get no adapter, and callers treat null as
        // invalid.
        switch (lineItem.getAdCreativeType()) {
            case Rich:
                // Only line items with internal features access get the adapter that takes the
                // Facebook delegate.
                if (lineItem.hasInternalFeaturesAccess()) {
                    creativeAdapter = new MRAIDInternalCreativeAdapter(lineItem, PlacementType.Interstitial, this, mFBDelegate, getReportService());
                } else {
                    creativeAdapter = new MRAIDCreativeAdapter(lineItem, PlacementType.Interstitial, this, getReportService());
                }
                break;
            case Video:
                creativeAdapter = new VideoCreativeAdapter(lineItem, this, getReportService());
                break;
            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented yet for " + lineItem.getAdCreativeType());
                break;
        }

        return creativeAdapter;
    }

    @Override
    public void destroy() {
        mIncentivizedAdCache.removeListener(this);
        mAdDelegate = null;
        mFBDelegate = null;

        // The queued adapter is destroyed here because it is not yet owned by the base controller.
        if (mQueuedCreativeAdapter != null) {
            mQueuedCreativeAdapter.destroyAd();
            mQueuedCreativeAdapter = null;
        }
        super.destroy();
    }

    @Override
    protected String getAndUpdateRequestId() {
        String requestId = null;
        if (!mIsSerialized) {
            requestId = super.getAndUpdateRequestId();
        } else {
            // In serial mode the id is built from the stored base and counter instead of a fresh
            // one, e.g. base "abc" with counter 3 gives "abc-3"; it is also stored in mRequestId
            // so onSelectAdsComplete can match the response.
            requestId = mSerialRequestIdRaw + '-' + mSerialCounter;
            mRequestId = requestId;
        }
        return requestId;
    }

    @Override
    public String getOfferImageURL() {
        String offerUrl = null;

        if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getPayload())) {
            offerUrl = mBrandedContent.getPayload();
        }

        return offerUrl;
    }

    @Override
    public String getOfferSubText() {
        String subText = null;

        if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getOfferSubText())) {
            subText = mBrandedContent.getOfferSubText();
        }

        return subText;
    }

    @Override
    public String getOfferText() {
        String offerText = null;

        if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getOfferText())) {
            offerText = mBrandedContent.getOfferText();
        }

        return offerText;
    }

    /**
     * From IncentivizedAd
     */
    @Override
    public IncentivizedReward getReward() {
        IncentivizedReward reward = null;

        if (isAvailable()) {
            reward = mQueuedAdResult.ad.getIncentivizedReward();
        }

        return reward;
    }

    @Override
    public float getVolumeForAd() {
        // Full volume is used when no delegate is set.
        float volume = 1.0f;
        if(mAdDelegate != null) {
            volume = mAdDelegate.getVolumeForAd(getAdSlotName());
        }
        return volume;
    }

    // Called when a user on a serial w2e ad clicks "proceed."
    @Override
    public void handleSerialW2EProceed() {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Serial w2e Handling proceed, and loading serial ad creative adapter");
        }

        // The prompt flag is cleared before loadAd() so the serial ad, not the prompt, is moved
        // into place and loaded.
        mShouldDisplayPrompt = false;
        // Each serial ad must earn its own reward credit.
        mRewardCreditGranted = false;
        getReportService().reportAttemptAd(
            getAdSlotName(),
            getAdSlotType(),
            Interstitial.LoadState.IDLE.getJsonValue(),
            0L,
            0,
            getImpressionId(mSerialAdResult, null));
        // The timeout starts before loading so a serial ad that never loads still ends the
        // attempt.
        startDisplayTimeout();
        loadAd();
    }

    /**
     * From IncentivizedAd
     */
    @Override
    public boolean isAvailable() {
        return ((mQueuedAdResult != null)
                && (mQueuedAdResult.ad != null)
                && (mQueuedCreativeAdapter != null)
                && (mQueuedValidation.isValid()));
    }

    @Override
    public boolean isCloseAllowed() {
        // We always allow close
        return true;
    }

    /**
     * From IncentivizedAd
     */
    @Override
    public boolean isOfferWall() {
        return ((isAvailable()) && (mCreativeType == LineItem.AdCreativeType.OfferWall))
               ? true : false;
    }

    // Rich content is supported on API levels 9 and 10, and from 14 on
    boolean isRichContentSupported(int apiLevel) {
        // For example, levels 9, 10 and 14 return true, while 8, 11 and 13 return false.
        return apiLevel > 8 && (apiLevel < 11 || apiLevel >= 14);
    }

    /**
     * Moves the queued (or serial) ad into place and loads its creative
     */
    @Override
    protected void loadAd() {
        Interstitial.LoadState loadState = getLoadState();
        // A serialized controller may reload while not idle, since serial ads and prompts are
        // loaded over an ad that is already showing.
        if (loadState == Interstitial.LoadState.IDLE || mIsSerialized) {
            super.loadAd();
            boolean valid = false;
            if (mIsSerialized) {
                // While a prompt is pending, mAdResult and mCreativeAdapter keep the current ad;
                // the serial ad is swapped in only after the user proceeds.
                if (!mShouldDisplayPrompt) {
                    mAdResult = mSerialAdResult;
                    mCreativeAdapter = mSerialCreativeAdapter;
                }

                valid = (mCreativeAdapter != null && mAdResult != null && mSerialValidation.isValid());

                // A prompt load is not reported as a line item load; only the serial ad itself is.
                if (valid && !mShouldDisplayPrompt) {
                    getReportService().reportLoadLineItem(mAdResult.ad, 0L, 0L);
                }
            } else {
                mAdResult = mQueuedAdResult;
                mCreativeAdapter = mQueuedCreativeAdapter;

                // The queued ad is consumed here, so isAvailable() is false until the cache
                // supplies a new one.
                mQueuedAdResult = null;
                mQueuedCreativeAdapter = null;

                valid = (mAdResult != null && mCreativeAdapter != null);
                if (valid) {
                    getReportService().reportLoadLineItem(mAdResult.ad, 0L, 0L);
                    // Serial mode is decided only by the first non-serial ad loaded; later serial
                    // ads do not change it.
                    mIsSerialized = mAdResult.ad.isSerializable();
                    if (mIsSerialized) {
                        mSerialRequestIdRaw = mAdResult.requestId;
                        // A stored request id ending in "-1" loses that suffix so serial ids
                        // continue as "<base>-2", "<base>-3"; e.g. "abc-1" becomes "abc" and the
                        // first serial request is "abc-2".
                        if (mSerialRequestIdRaw != null && mSerialRequestIdRaw.endsWith("-1")) {
                            mSerialRequestIdRaw = mSerialRequestIdRaw.substring(0, mSerialRequestIdRaw.length() - 2);
                        }

                        // The first loaded ad counts as request 1, so serial numbering starts at
                        // 2.
                        mSerialCounter = 2;
                    }
                }
            }

            String serializedVal = mIsSerialized ? "true" : "false";
            // The serialized flag is sent as targeting on every later request, including the
            // serial select ads calls.
            addTargetingParameter("serialized", new AdTargetingValue(serializedVal));

            if (valid) {
                loadAdCreative();
            } else {
                // No valid ad so load failed
                handleAdFailure(FailedAdCause.LoadFailed, "tried to load an incentivzied ad when we didn't have one");
            }
        }
    }

    @Override
    void loadAdCreative() {
        // When a prompt is pending, only the prompt adapter is loaded; loadAd() guards its
        // non-null state through mSerialValidation.
        if (mShouldDisplayPrompt) {
            mPromptCreativeAdapter.loadAd(getActivityContext());
        } else {
            super.loadAdCreative();
        }
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
        mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(String operation) {}

    @Override
    void notifyDelegateFailedToDisplayAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
        mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
    }

    @Override
    void notifyDelegateLoadedAd() {
        // no-op
    }

    @Override
    void notifyDelegateSkippedAd() {
        // no-op
    }

    /**
     * From IncentivizedAd
     * 
     * Called to log reporting on the serverside when an offer was not shown to a user.
     */
    @Override
    public void offerNotShown() {
        // The impression id is computed before the null check and passed on only when a queued ad
        // exists.
        final String impressionId = getImpressionId(mQueuedAdResult, null);
        if(mQueuedAdResult == null) {
            getReportService().reportUnavailable(
                getAdSlotName(),
                null,
                null,
                AdEvent.FailedAdCause.NoAd);
        } else if(!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
            getReportService().reportUnfulfilled(
                getAdSlotName(),
                impressionId,
                getUnfulfilledMask(mAdResult));
        } else {
            getReportService().reportUnavailable(
                getAdSlotName(),
                impressionId,
                mAdResult,
                AdEvent.FailedAdCause.LoadFailed);
        }
    }

    /**
     * From IncentivizedAd
     * 
     * Called by the application to log reporting on the serverside for an prompt being displayed.
     * 
     */
    @Override
    public void offerShown() {
        if (mQueuedAdResult != null) {
            getReportService().reportPrompted(mQueuedAdResult.ad);
        }
    }

    /**
     * From IncentivizedAdCacheListener
     */
    @Override
    public void onAdChanged(AdSlotResult adResult) {
        // The previous queued adapter is destroyed because only one queued ad is kept.
        mQueuedAdResult = adResult;

        if (mQueuedCreativeAdapter != null) {
            mQueuedCreativeAdapter.destroyAd();
            mQueuedCreativeAdapter = null;
        }

        // Validation runs in steps, model first and then the adapter; a failure at any step leaves
        // isAvailable() false.
        mQueuedValidation = validateAdModel(mQueuedAdResult.ad);
        if (mQueuedValidation.isValid()) {
            mQueuedCreativeAdapter = createCreativeAdapter(mQueuedAdResult.ad);
            if (mQueuedCreativeAdapter != null) {
                mQueuedValidation = mQueuedCreativeAdapter.validateAd();
            }

            if (mQueuedValidation.isValid()) {
                mBrandedContent = selectBrandedContent(mQueuedAdResult.ad);
                // Branded content and creative type are only updated when the new ad passes
                // validation, so an invalid ad can leave the earlier values in place; the getters
                // still return null because they check isAvailable().
                mCreativeType = adResult.ad.getAdCreativeType();
            }
        }

        if (mAdDelegate != null) {
            mAdDelegate.onAdUpdated(getAdSlotName());
        }
    }

    @Override
    public void onAdCollapsed() {
        // no-op
    }

    @Override
    protected void onAdCompleted() {
        // If we're displaying the ad, then our create time is good
        if (getDisplayState() == Interstitial.DisplayState.DISPLAYED_AD) {
            getReportService().reportActivityStopTime(
                    mAdResult.ad,
                    (System.currentTimeMillis() - getDisplayStartTime()) / 1000);
        } else { // our create time was wasted
            // Capture dropoff that is a result of the player never even starting
            if (getDisplayState() != Interstitial.DisplayState.IDLE) {
                getReportService().reportActivityDropoffTime(
                        getAdSlotName(), mAdResult,
                        (System.currentTimeMillis() - getAttemptStartTime())/1000);
            }
        }
    }

    @Override
    public void onAdResized() {
        // no-op
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
        super.onClickedAd(creativeAdapter);
    }

    /**
     * Handles a close request from a creative adapter.
     * 
     * When not serialized, the close is passed on. When serialized:
     * 
     * mIsSerialized = serial W2E mode, set when the first loaded ad is serializable
     * mSerialCounter = the counter appended to the request id of each subsequent serial request
     * mShouldDisplayPrompt = whether a serial prompt is ready to be shown on close
     * mIsDisplayingPrompt = true only when we are displaying a user prompt
     * mResetSerialState = true when the serial state should be cleared on the next reset()
     * mIsPromptLoaded = true when the serial ad prompt creative adapter has loaded
     * mSerialAdResult = the AdSlotResult of the current serial request
     * mSerialCreativeAdapter = the creative adapter for mSerialAdResult
     * mPromptCreativeAdapter = the prompt creative adapter for mSerialAdResult
     */
    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {

        if (!mIsSerialized) {
            super.onCreativeAdapterRequestClose(creativeAdapter);
            return;
        }

        // Closing a displayed prompt without proceeding discards the serial chain;
        // mResetSerialState makes the next reset() clear it.
        if (mIsDisplayingPrompt) {
            getReportService().reportDiscardedPrompt(
                    mSerialAdResult.ad);

            // The user closed the prompt without choosing, so clear out the serial request state
            // so that a new serial request is made next time
            mResetSerialState = true;
            super.onCreativeAdapterRequestClose(creativeAdapter);
        } else if (!mShouldDisplayPrompt) {
            serialOfferNotShown();
            mResetSerialState = true;
            super.onCreativeAdapterRequestClose(creativeAdapter);
        }
        else if(!mIsPromptLoaded) {
            // The prompt wasn't even loaded yet, so don't display it and just return control to the user
            final String impressionId = getImpressionId(mSerialAdResult, null);
            getReportService().reportUnavailable(
                getAdSlotName(),
                impressionId,
                mAdResult,
                AdEvent.FailedAdCause.AdAbandoned);
            // A prompt that never finished loading is abandoned and the serial state is cleared on
            // the next reset().
            mResetSerialState = true;
            super.onCreativeAdapterRequestClose(creativeAdapter);
        } else {
            // Cleared first so a later loadAd() and loadAdCreative() handle the serial ad rather
            // than the prompt.
            mShouldDisplayPrompt = false;

            // Logic from onAdCompleted()
            if (getDisplayState() == Interstitial.DisplayState.DISPLAYED_AD) {
                getReportService().reportActivityStopTime(
                        mAdResult.ad,
                        (System.currentTimeMillis() - getDisplayStartTime()) / 1000);
            } else {
                if (getDisplayState() != Interstitial.DisplayState.IDLE) {
                    getReportService().reportActivityDropoffTime(
                            getAdSlotName(), mAdResult,
                            (System.currentTimeMillis() - getAttemptStartTime())/1000);
                }
            }

            if (mPromptCreativeAdapter != null && mSerialValidation.isValid()) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "serial w2e displaying prompt immediately.");
                }

                // The prompt takes over the ad container, so the display state stays displayed and
                // the close is not passed to the base class.
                mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
                mIsDisplayingPrompt = true;
                mPromptCreativeAdapter.showAd(getAdContainer());

                if (mSerialAdResult != null) {
                    getReportService().reportPrompted(mSerialAdResult.ad);
                }
            } else {
                offerNotShown();
                super.onCreativeAdapterRequestClose(creativeAdapter);
            }
        }
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String error) {
        // A failed prompt load only cancels the prompt; the ad currently shown is not failed.
        if (creativeAdapter == mPromptCreativeAdapter) {
            mShouldDisplayPrompt = false;

            getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
        } else {
            super.onFailedToLoadAd(creativeAdapter, error);
        }
    }

    // A loaded serial ad is shown immediately; while serialized, the next serial ad is requested
    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        // A loaded prompt is only marked ready here; it is shown later, when the current ad asks
        // to close.
        if (creativeAdapter == mPromptCreativeAdapter) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Serial w2e prompt loaded");
            }
            mIsPromptLoaded = true;
        } else {
            if (creativeAdapter == mSerialCreativeAdapter) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Serial w2e ad loaded. displaying immediately.");
                }

                // A serial ad is shown as soon as it loads, so the display timeout started on
                // proceed is cancelled first.
                cancelDisplayTimeout();
                mIsDisplayingPrompt = false;

                mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
                mCreativeAdapter.showAd(getAdContainer());
            }

            // Poll for the next serial ad while under the rotation cap
            if (mIsSerialized && mSerialCounter <= mAdResult.ad.getRotationCap()) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "A non-prompt ad just loaded. Making serial w2e select ads request.");
                }

                // The counter is bumped before getAndUpdateRequestId() so the new request id
                // carries the new number.
                mSerialCounter++;
                getRemoteService().selectAds(
                    Collections.singletonList(getAdSlotName()),
                    getAndUpdateRequestId(),
                    getLocalTargetingParameters(),
                    1,
                    this);
            }
            super.onLoadedAd(creativeAdapter);
        }
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adResults) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Serial w2e select ads response received");
        }

        if (!mIsSerialized) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Ignoring select ads response because we aren't in serial w2e mode.");
            }
        } else if (mRequestId != null && mRequestId.equals(requestId)) {
            // An empty response is reported as a failed prompt against the current ad, since there
            // is no serial ad.
            if (adResults == null || adResults.size() == 0) {
                getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mAdResult.ad);
            } else {
                mSerialAdResult = adResults.get(0);

                if (mSerialAdResult == null) {
                    mSerialValidation.errorMessage = "mSerialAdResult is null";
                } else {
                    mSerialValidation = validateAdModel(mSerialAdResult.ad);
                }

                if (!mSerialValidation.isValid()) {
                    getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
                    if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, "Serial serial line item validation.");
                    }
                } else {
                    mSerialCreativeAdapter = createCreativeAdapter(mSerialAdResult.ad);
                    if (mSerialCreativeAdapter == null) {
                        mSerialValidation.errorMessage = "serialCreativeAdapter is null";
                    } else {
                        mSerialValidation = mSerialCreativeAdapter.validateAd();
                    }

                    boolean serialValid = mSerialValidation.isValid();
                    if (!serialValid) {
                        getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);

                        if (AdLog.isEnabled()) {
                            AdLog.d(LOG_TAG, "Serial w2e ad model failed creative adapter validation.");
                        }
                    } else {
                        AdContent promptContent = null;
                        List<AdContent> adContents = mSerialAdResult.ad.getAdContents();

                        // If several prompt contents exist, the last one wins.
                        for (AdContent content : adContents) {
                            AdContent.ContentClass cls = content.getContentClass();
                            if (AdContent.ContentClass.PROMPT.equals(cls)) {
                                promptContent = content;
                            }
                        }

                        if (promptContent != null) {
                            mPromptCreativeAdapter = new MRAIDCreativeAdapter(
                                    mSerialAdResult.ad,
                                    PlacementType.Interstitial,
                                    this,
                                    getReportService(),
                                    promptContent);
                            if (mPromptCreativeAdapter == null) {
                                mSerialValidation.errorMessage = "serialAdResult is null";
                            } else {
                                mSerialValidation = mPromptCreativeAdapter.validateAd();
                            }
                        } else {
                            mSerialValidation.errorMessage = "Could not find prompt content";
                        }

                        if (!mSerialValidation.isValid()) {
                            getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
                            if (AdLog.isEnabled()) {
                                AdLog.d(LOG_TAG, "Prompt creative adapter failed validation");
                            }
                        } else {
                            // mIsPromptLoaded is cleared so a close before the prompt loads is
                            // treated as abandoned.
                            mShouldDisplayPrompt = true;
                            mIsPromptLoaded = false;
                            loadAd();
                        }
                    }
                }
            }
        } else {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Ignoring select ads response because it is too late.");
            }
        }
    }

    /**
     * onUserRequestedClose
     * 
     * A close before the reward credit is granted is handled as an incentivized close before credit.
     * 
     */
    @Override
    public void onUserRequestedClose(AdContainer adContainer) {
        if (getAdContainer() == adContainer) {
            // Closing before credit is handled by the incentivized close path rather than a plain
            // close.
            if (!mRewardCreditGranted) {
                handleIncentivizedCloseBeforeCredit();
            } else {
                super.onUserRequestedClose(adContainer);
            }
        }
    }

    @Override
    public void pauseCloseDelayTimer() {
        // no close delay timer on incentivized ads
    }

    @Override
    public void reset() {
        super.reset();

        mRewardCreditGranted = false;

        // Serial state survives a reset unless a discarded or abandoned prompt, or the end of a
        // serial chain, asked for it to be cleared.
        if (mResetSerialState) {
            resetSerialW2E();
        }
    }

    @Override
    public void restartCloseDelay() {
        // no close delay timer on incentivized ads
    }

    @Override
    public void resumeCloseDelayTimer() {
        // no close delay timer on incentivized ads
    }

    protected void serialOfferNotShown() {
        final String impressionId = getImpressionId(mSerialAdResult, null);
        if (mSerialAdResult == null) {
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.NoAd);
        } else if (!TextUtils.isEmpty(mSerialAdResult.serverUnfulfilledBitmask)) {
            getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
        } else {
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
        }
    }

    @Override
    public void setCloseAllowed() {
        // no close video state on incentivized ads
    }

    @Override
    public void setDelegate(IncentivizedAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate facebookDelegate) {
        mFBDelegate = facebookDelegate;
    }

    /**
     * From IncentivizedAd
     * 
     * Called by the user of the SDK application to display the ad
     */
    @Override
    public void show() {
        if (getDisplayState() == Interstitial.DisplayState.IDLE) {
            // The cache is told about the display attempt whether or not an ad is available.
            mIncentivizedAdCache.onDisplayedIncentivizedAd(getAdSlotName());

            if (isAvailable()) {
                super.show(false);
            } else {
                getReportService().reportAttemptAd(
                    getAdSlotName(),
                    getAdSlotType(),
                    mLoadState.getJsonValue(),
                    0L,
                    0,
                    getImpressionId(mAdResult, null));
                // With no usable queued ad, the queued result is moved into mAdResult only so the
                // failure can be reported with its cause.
                mAdResult = mQueuedAdResult;

                mQueuedAdResult = null;
                mQueuedCreativeAdapter = null;

                // The failure cause is chosen by priority: no ad, then server unfulfilled, then
                // invalid ad.
                if (mAdResult == null) {
                    handleAdFailure(FailedAdCause.NoAd, "call show with no ad");
                } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                    handleAdFailure(FailedAdCause.Unfulfilled, "call show when unfulfilled");
                } else {
                    handleAdFailure(FailedAdCause.LoadFailed, "call show with invalid ad");
                }
            }
        }
    }

    @Override
    void startCreativeLoadTimeout() {
        // no creative load timeout needed. NOP
    }

    @Override
    void startDisplayTimeout() {
        // We start the display timeout timer as soon as we begin the incentivzed ad and
        // give up if the ad is not displayed within the configured timeout

        mDisplayTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                AdLog.e(LOG_TAG, "Display timeout!");
                onDisplayTimeout();
            }
        };
        // The timeout is configured in seconds; e.g. a value of 30 posts the runnable after 30000
        // ms.
        getHandler().postDelayed(mDisplayTimeoutRunnable, getConfiguration().getDefaultIncentivizedTimeoutSeconds() * 1000L);
    }
}
