package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent.DisplayState;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.RestartState;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Base class for XPromo ad slot controllers.
 *
 */
abstract class BaseXPromoController extends BaseAdSlotController implements SelectAdsListener {
	/**
	 * Logging tag
	 */
	private static final String LOG_TAG = BaseXPromoController.class.getSimpleName();

	/**
	 * State machine for managing ad requests.
	 */
	protected static enum LoadState {

		/**
		 * Moves IDLE to LOADING_AD in loadAd, then to AD_READY or FAILED. reset() returns it to
		 * IDLE.
		 */
		IDLE, /* Nothing happened */
		LOADING_AD, /* Someone requested data */
		AD_READY, /* An ad is ready to be shown */
		FAILED /* Something bad happened */

	}

	/** Keeps track of the state of this controller */
	private LoadState mLoadState = LoadState.IDLE;

	/** Request ID used for ad requests */
	private String mRequestId = null;

	/** The reason why the load failed */
	private FailedLoadAdCause mFailedLoadCause = null;

	/** The current result from selectAds */
	private AdSlotResult mAdResult = null;

	public BaseXPromoController(Activity activity, BaseXPromoControllerParameters parameters) {
		super(activity, parameters);
	}

	/**
	 * Clears any data held by this controller
	 */
	public void destroy() {
		// Clearing the request id here makes any selectAds response that arrives later be ignored.
		reset();
	}

	/**
	 * @return the AdSlotResult for this ad. Might be null, though!
	 */
	protected AdSlotResult getAdResult() {
		if ((mAdResult == null) && (AdLog.isEnabled())) {
			AdLog.e(LOG_TAG, "XPromo ad has not been retrieved");
		}
		return mAdResult;
	}

	/**
	 * The state of the controller
	 */
	protected LoadState getLoadState() {
		return mLoadState;
	}

	protected String getRequestId() {
		return mRequestId;
	}

	/**
	 * Report a failure to load and notify the delegate. The cause is the
	 * real failure cause (e.g., ad unfulfilled). The errorMessage is the most
	 * recent error, if any.
	 * 
	 * @param cause
	 * @param errorMessage
	 */
	protected void handleAdFailure(FailedLoadAdCause cause, String errorMessage) {

		// Only a load in progress can fail. A second failure, or one after AD_READY, is ignored,
		// so a load is reported failed at most once.
		if (mLoadState == LoadState.LOADING_AD) {

			// A null cause is recorded as AdAbandoned.
			mFailedLoadCause = cause != null ? cause : FailedLoadAdCause.AdAbandoned;
			mLoadState = LoadState.FAILED;

			// Report failure to load. AdResult might be null.
			getReportService().reportFailedLoadAd(getAdSlotName(), mAdResult, getAdSlotType(), false,
					(System.currentTimeMillis() - mLoadStartTime), mFailedLoadCause, errorMessage, 1,
					DisplayState.Idle, RestartState.Never);

			notifyDelegateFailedToLoadAd();

		}

	}

	/**
	 * Notify the delegate that the ad failed to load.
	 */
	abstract void notifyDelegateFailedToLoadAd();

	/**
	 * Notify the delegate that the ad loaded correctly.
	 */
	abstract void notifyDelegateLoadedAd();

	/**
	 * Requests a single ad for this slot and reports the load
	 */
	protected void loadAd() {

		mLoadState = LoadState.LOADING_AD;
		mLoadStartTime = System.currentTimeMillis();
		// The id is kept across reloads until reset(), so onSelectAdsComplete can match responses
		// to it.
		if (mRequestId == null) {
			mRequestId = UUID.randomUUID().toString();
		}
		
		// The load is reported before selectAds, so it is logged even if the callback comes back
		// synchronously.
		getReportService().reportLoadAd(this.getAdSlotName(), this.getAdSlotType(), mRequestId, false);
		getRemoteService().selectAds(Collections.singletonList(this.getAdSlotName()), mRequestId,
				getLocalTargetingParameters(), 1, this);

	}

	@Override
	public void onSelectAdsComplete(String requestId, List<AdSlotResult> results) {

		// Responses for another request, or any response after reset has cleared the id, are
		// dropped.
		if ((mRequestId != null) && mRequestId.equals(requestId)) {

			// The result is cleared first so a previous result never survives a new response.
			mAdResult = null;

			// results must be non-null. Only one slot was requested, so only the first entry is
			// used.
			if (results.size() > 0) {
				mAdResult = results.get(0);
			}

			// The order matters: a server unfulfilled bitmask counts as Unfulfilled even when ads
			// are present.
			if (mAdResult == null) {

				handleAdFailure(FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");

			} else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {

				handleAdFailure(FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);

			} else if (mAdResult.ads.size() == 0) {

				handleAdFailure(FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);

			} else {

				// The validated ad is mAdResult.ad, not an element of mAdResult.ads.
				AdValidation validation = this.validateAdModel(mAdResult.ad);

				if (!validation.isValid()) {
					handleAdFailure(FailedLoadAdCause.LoadLineItemFailed, validation.errorMessage);

				} else {
					
					// For example, a load started at t=1000 ms and completed at t=1250 ms is
					// reported with a load time of 250.
					mLoadState = LoadState.AD_READY;
					getReportService().reportLoadedAd(mAdResult.ad, false, false, System.currentTimeMillis() - mLoadStartTime, 0, 1,
						DisplayState.Idle, RestartState.Never);
					notifyDelegateLoadedAd();

				}

			}

		}

	}

	/**
	 * Maps load state to a cause: IDLE gives NoAd, LOADING_AD gives AdAbandoned, FAILED gives
	 * Unfulfilled or LoadFailed, and AD_READY gives DisplayFailed.
	 */
	public void reportUnfulfilled() {

		FailedAdCause cause;

		if (mLoadState == LoadState.IDLE) {

			cause = FailedAdCause.NoAd;

		} else if (mLoadState == LoadState.LOADING_AD) {

			cause = FailedAdCause.AdAbandoned;

		} else if (mLoadState == LoadState.FAILED) {

			if (mFailedLoadCause == FailedLoadAdCause.Unfulfilled) {
				cause = FailedAdCause.Unfulfilled;
			} else {
				cause = FailedAdCause.LoadFailed;
			}

		} else {

			cause = FailedAdCause.DisplayFailed;

		}

		// Only a server-unfulfilled failure goes to reportUnfulfilled, together with the result's
		// mask. Every other cause is reported as unavailable.
		if (cause == FailedAdCause.Unfulfilled) {

			String serverUnfulfilledReason = getUnfulfilledMask(mAdResult);
			getReportService().reportUnfulfilled(getAdSlotName(),
					getImpressionId(getAdResult(), getRequestId()), serverUnfulfilledReason);

		} else {

			getReportService().reportUnavailable(getAdSlotName(),
					getImpressionId(getAdResult(), getRequestId()), mAdResult, cause);

		}

	}

	/**
	 * Clears internal data.
	 */
	protected void reset() {
		// After this, loadAd creates a fresh request id and stale responses no longer match.
		mLoadState = LoadState.IDLE;

		mAdResult = null;

		mRequestId = null;
		mFailedLoadCause = null;
	}

}
