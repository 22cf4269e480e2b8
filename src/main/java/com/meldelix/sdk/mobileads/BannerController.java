/*
 * Drives one banner slot: it asks the remote service for line items, loads one creative at a time
 * through a CreativeAdapter with fallback to the next line item, and swaps it into the ad
 * container when the slot is ready to rotate. Two pairs of fields separate the ad being loaded
 * (mQueuedAdResult, mQueuedCreativeAdapter) from the ad on screen (mAdResult, mCreativeAdapter),
 * and presentAd moves the first pair into the second. Load progress is tracked in mLoadState and
 * visibility in mDisplayState. Container visibility callbacks call rotate, which either presents a
 * ready ad or starts a load, and startRotation schedules the next rotate on the handler. Adapter
 * callbacks are acted on only when they come from the queued or current adapter, and select-ads
 * results only when they match the current request id.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.LineItem.AdCreativeType;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class BannerController extends BaseAdSlotController implements BannerAd, BannerAdContainerDelegate, CreativeAdapterDelegate, SelectAdsListener
{
	private static final String LOG_TAG = BannerController.class.getSimpleName();

	/**
	 * Flow labels passed to memoryThreshold; they pick the precache or show branch there and
	 * prefix the memory-check message.
	 */
	private String PRECACHE = "PRECACHE";
	private String SHOW = "SHOW";

	private final AdContainer mAdContainer;
	private BannerAdDelegate mAdDelegate;

	// Used during fulfilled or failed selectAds.
	protected AdSlotResult mQueuedAdResult;
	protected CreativeAdapter mQueuedCreativeAdapter;

	// Used while presenting a successfully loaded ad.
	protected AdSlotResult mAdResult;
	protected CreativeAdapter mCreativeAdapter;

	/**
	 * Moves from IDLE to LOADING_AD in loadAd, then to AD_READY in handleAdLoad or
	 * FAILED_TO_LOAD_AD in handleAdLoadFailure; presentAd sets it back to IDLE.
	 */
	protected Banner.LoadState mLoadState = Banner.LoadState.IDLE;
	/**
	 * HIDDEN while the container is hidden, READY_TO_ROTATE while an attempt waits for an ad,
	 * DISPLAYED_AD after presentAd, ROTATION_FAILED after handleAdFailure.
	 */
	protected BannerDisplayState mDisplayState = BannerDisplayState.HIDDEN;

	/**
	 * Cause reported when loadNextCreative runs out of line items; onSelectAdsComplete seeds it
	 * with Unfulfilled and each rejected line item overwrites it with LoadLineItemFailed.
	 */
	private AdEvent.FailedLoadAdCause mFailedLoadAdCause;
	private long mAttemptStartTime;
	/**
	 * Counts rotation attempts; reports send mAttemptCount - 1, so the first attempt is reported
	 * as 0.
	 */
	private int mAttemptCount;
	/**
	 * Timestamps of the last hide and show, with 0 meaning it has not happened yet; the visible
	 * and hidden durations in the reports are taken as differences between them.
	 */
	private long mLastHiddenTime = 0;
	private long mLastVisibleTime = 0;
	private int mVisibleCount = 0;
	private boolean mIsRotating = false;
	private long mRotationStartTime = 0;
	/**
	 * Interval in seconds that startRotation last computed; onLoadedAd compares a fresh value
	 * against it to detect a change.
	 */
	private int mRotationInterval = 0;
	/**
	 * Displays since rotation began; rotate stops once it reaches the line item's rotation cap,
	 * where a cap of 0 means no limit.
	 */
	private int mRenderCount = 0;
	/**
	 * Displays since the container last became visible; onAdContainerHidden resets it to 0.
	 */
	private int mRenderCountSinceRotationEnabled = 0;
	/**
	 * Id of the current select-ads request; onSelectAdsComplete drops any result whose id differs,
	 * and destroy clears it so late results are dropped as well.
	 */
	protected String mRequestId = null;

	private FacebookDelegate mFBDelegate = null;

	/**
	 * True when the load began while no attempt was waiting, as with precache or a hidden
	 * container.
	 */
	private boolean mIsPrecache = false;
	/**
	 * The pending rotate callback; stopRotation removes it from the handler, and every place that
	 * schedules one calls stopRotation first.
	 */
	private Runnable mRotationDelayRunnable = null;
	private long mCreativeLoadStartTime;

	/**
	 * Checked first in rotate, startRotation and onAdContainerVisible, so a rotation callback that
	 * fires after destroy does nothing.
	 */
	private volatile boolean mDestroyed = false;

	/**
	 * The pending creative load timeout; cancelled by cancelCreativeLoadTimeout when the queued
	 * adapter reports success or failure.
	 */
	private Runnable mCreativeLoadTimeoutRunnable = null;

	/**
	 * Starts idle and hidden; nothing loads until precache is called or the container becomes
	 * visible.
	 */
	public BannerController(Activity activityContext, BannerControllerParameters bannerControllerParameters)
	{
		super(activityContext, bannerControllerParameters);
		mAttemptCount = 0;
		mDisplayState = BannerDisplayState.HIDDEN;
		mLoadState = Banner.LoadState.IDLE;

		mAdContainer = bannerControllerParameters.mAdContainer;

		AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
	}

	/**
	 * Returns seconds, taking the first positive value of: the third-party adapter's own interval
	 * (in milliseconds, divided by 1000), the line item's interval, and the configured default;
	 * e.g. 30000 from the adapter gives 30. Returns 0 when no ad is current.
	 */
	private int getBannerRotationInterval()
	{
		int rotationInterval = 0;

		if (mAdResult != null && mAdResult.ad != null)
		{
			// Use the third-party adapter's own rotation interval when the line item asks for it.
			Class<?> thirdPartyBannerAdapterClass = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubBannerCreativeAdapter");
			if (mAdResult.ad.getUseThirdPartyRefreshRate() && mCreativeAdapter != null && thirdPartyBannerAdapterClass != null && mCreativeAdapter.getClass().isAssignableFrom(thirdPartyBannerAdapterClass))
			{
				Integer iRotationInterval = (Integer) new ReflectionMethod(thirdPartyBannerAdapterClass, "getRotationInterval").invokeObject(mCreativeAdapter);
				rotationInterval = (int) (iRotationInterval / 1000L);
			}
			if (rotationInterval <= 0)
			{
				rotationInterval = mAdResult.ad.getRotationInterval();
				if (rotationInterval <= 0)
				{
					rotationInterval = getConfiguration().getDefaultBannerRotationInterval();
				}
			}
		}
		return rotationInterval;
	}

	/**
	 * Starts a new select-ads request under a fresh request id; the answer arrives in
	 * onSelectAdsComplete.
	 */
	private void loadAd()
	{
		AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());

		mLoadState = Banner.LoadState.LOADING_AD;
		mRequestId = UUID.randomUUID().toString();
		mLoadStartTime = System.currentTimeMillis();

		// A load started by rotate during a waiting attempt is not a precache; any other load is.
		mIsPrecache = (mDisplayState != BannerDisplayState.READY_TO_ROTATE);

		getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache);

		// Load the needed information about the ad from the server.
		getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId, getLocalTargetingParameters(), getConfiguration().getMaxBannerLineItems(), this);
	}

	/**
	 * Arms the timeout before starting the load, so a load that never calls back still moves on
	 * through onCreativeLoadTimeout.
	 */
	private void loadAdCreative()
	{
		startCreativeLoadTimeout();
		mCreativeLoadStartTime = System.currentTimeMillis();
		mQueuedCreativeAdapter.loadAd(getActivityContext());
	}

	/**
	 * Tries line items in order, skipping any already attempted, so each call after a timeout or
	 * failure resumes with the next one. A line item is used only if it validates, an adapter can
	 * be created for it, and that adapter validates. The first that passes becomes the queued
	 * adapter and starts loading; if none pass, the load fails with the last recorded cause.
	 */
	private void loadNextCreative()
	{
		if (mQueuedAdResult == null)
		{
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mQueuedAdResult was null");
			return;
		}
		else if (mQueuedAdResult.ads == null || mQueuedAdResult.ads.size() == 0)
		{
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mQueuedAdResult.errorMessage);
			return;
		}

		boolean loadCreative = false;
		for (LineItem ad : mQueuedAdResult.ads)
		{
			if (ad.hasAttemptedLoad())
			{
				continue;
			}
			// Marked before any check so a rejected line item is not tried again on the next call.
			ad.onAttemptedLoad();

			getReportService().reportLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime,
					mCreativesAttempted);
			mCreativesAttempted++;
			AdValidation adValidation = validateAdModel(ad);

			if (!adValidation.isValid())
			{
				mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
				getReportService().reportFailedLoadLineItem(ad,
						System.currentTimeMillis() - mLoadStartTime,
						AdEvent.FailedLoadLineItemCause.InvalidLineItem, adValidation.errorMessage);

				continue;
			}

			CreativeAdapter creativeAdapter = createCreativeAdapter(ad);
			if (creativeAdapter == null)
			{
				mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
				getReportService().reportFailedLoadLineItem(ad,
						System.currentTimeMillis() - mLoadStartTime,
						AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");

				continue;
			}
			adValidation = creativeAdapter.validateAd();

			if (!adValidation.isValid())
			{
				if (creativeAdapter != null)
					creativeAdapter.destroyAd();

				mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
				getReportService().reportFailedLoadLineItem(ad,
						System.currentTimeMillis() - mLoadStartTime,
						AdEvent.FailedLoadLineItemCause.InvalidContent, adValidation.errorMessage);
				continue;
			}

			// Destroys the adapter from the previous attempt before the new one replaces it.
			if (mQueuedCreativeAdapter != null)
			{
				mQueuedCreativeAdapter.destroyAd();
				mQueuedCreativeAdapter = null;
			}
			mQueuedCreativeAdapter = creativeAdapter;
			mQueuedAdResult.ad = ad;
			loadCreative = true;
			break;
		}

		if (loadCreative)
		{
			loadAdCreative();
		}
		else
		{
			handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
		}
	}

	/**
	 * Returns true when memory is insufficient, and in that case has already routed the failure: a
	 * precache fails the load and a show fails the display attempt. The stats are reported on
	 * every call, but the check can fail only while the memory feature is enabled.
	 */
	@SuppressWarnings("unchecked")
	private boolean memoryThreshold(String flow)
	{
		AdLog.m(LOG_TAG, (flow == PRECACHE) ? "precaching " + getAdSlotName() : "showing " + getAdSlotName(), getActivityContext());

		HashMap<String, Object> bundle = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), flow + " " + getAdSlotName());

		getReportService().reportMemoryStats(getAdSlotName(), null, (flow == PRECACHE) ? AdEvent.MemoryState.BeforePrecache
				: AdEvent.MemoryState.BeforeShow, (Long) bundle.get("USED_PSS"),
				(Long) bundle.get("AVAILABLE_PSS"), MeldelixAdsManager.getMemoryThreshold(),
				(Long) bundle.get("THRESHOLD_PSS"), (Long) bundle.get("TOTAL_DEVICE_MEM"),
				(String) bundle.get("MESSAGE"));

		boolean memoryInsufficient = false;
		if (MeldelixAdsManager.memoryFeatureEnabled)
		{
			if (!(Boolean) bundle.get("IS_WITHIN_MEMORY_THRESHOLD"))
			{
				memoryInsufficient = true;
				if (flow == PRECACHE)
				{
					handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold,
							(String) bundle.get("MESSAGE"));
				}
				else
				{
					handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold,
							(String) bundle.get("MESSAGE"), false);
				}
				if (mAdDelegate != null)
				{
					mAdDelegate.onFailedMemoryThreshold(flow, getAdSlotName());
				}
			}

		}
		return memoryInsufficient;
	}

	/**
	 * The adapter captured when the timer was armed is compared with the queued one, so a timer
	 * left over from an earlier attempt is ignored.
	 */
	final void onCreativeLoadTimeout(CreativeAdapter creativeAdapter)
	{
		if (creativeAdapter == mQueuedCreativeAdapter)
		{
			if (AdLog.isEnabled())
			{
				AdLog.i(LOG_TAG, "Creative load timed out.");
			}

			getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad,
					System.currentTimeMillis() - mLoadStartTime,
					AdEvent.FailedLoadLineItemCause.LoadContentTimeout, "onCreativeLoadTimeout");
			loadNextCreative();
		}
		else
		{
			// do nothing, if adapters don't match.
		}
	}

	/**
	 * Runs only while an attempt is waiting, so an ad that precache made ready stays queued until
	 * rotate opens an attempt. It shows the queued adapter and destroys the old one; when the same
	 * line item was reused, it tells the current adapter instead.
	 */
	private void presentAd()
	{
		if (mDisplayState != BannerDisplayState.READY_TO_ROTATE)
		{
			return;
		}

		// Read before any state changes: a null queued adapter means onSelectAdsComplete chose to
		// reuse the ad on screen.
		boolean queuedAdDisplayed = (mQueuedCreativeAdapter != null);

		if (MeldelixAdsManager.memoryFeatureEnabled && memoryThreshold(SHOW))
		{
			return;
		}

		// A current creative that is not safe to rotate blocks the swap; the attempt fails and
		// handleAdFailure reschedules rotation.
		if (mCreativeAdapter != null && !mCreativeAdapter.isSafeToRotate())
		{
			handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "creativeAdapter is not isSafeToRotate",
					false);
			return;
		}

		mDisplayState = BannerDisplayState.DISPLAYED_AD;
		mLoadState = Banner.LoadState.IDLE;
		mAdResult = mQueuedAdResult;
		mQueuedAdResult = null;

		getReportService().reportDisplayedAd(mAdResult.ad, System.currentTimeMillis() - mAttemptStartTime,
				System.currentTimeMillis() - mLoadCompleteTime, mAttemptCount - 1);
		mRenderCount++;
		mRenderCountSinceRotationEnabled++;

		if (queuedAdDisplayed)
		{
			mQueuedCreativeAdapter.showAd(mAdContainer);

			if (mCreativeAdapter != null)
			{
				mCreativeAdapter.destroyAd();
			}

			mCreativeAdapter = mQueuedCreativeAdapter;
			mQueuedCreativeAdapter = null;
		}
		else
		{
			mCreativeAdapter.onReusedAd(mAdResult.ad);
		}

		// A reused ThirdParty banner reports its impression from onLoadedAd() once the provider has loaded.
		if (queuedAdDisplayed || mAdResult.ad.getAdCreativeType() != AdCreativeType.ThirdParty)
		{
			getReportService().reportImpression(mAdResult.ad);
			if (mAdDelegate != null)
			{
				mAdDelegate.onDisplayedAd(getAdSlotName());
			}
		}

		AdLog.m(LOG_TAG, "displaying " + getAdSlotName() + " ", getActivityContext());

		// Schedules the next rotate using the interval of the ad just made current.
		startRotation();
		if (MeldelixAdsManager.memoryFeatureEnabled)
		{
			HashMap<String, Object> bundle = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());

			getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterShow,
					(Long) bundle.get("USED_PSS"),
					(Long) bundle.get("AVAILABLE_PSS"), MeldelixAdsManager.getMemoryThreshold(),
					(Long) bundle.get("THRESHOLD_PSS"), (Long) bundle.get("TOTAL_DEVICE_MEM"),
					(String) bundle.get("MESSAGE"));
		}
	}

	/**
	 * Runs on each rotation tick and when the container becomes visible. Unless the cap is
	 * reached, a visible slot opens a new attempt. An ad that is already ready is then presented,
	 * an idle or failed slot starts a load, and a load in progress is left to present itself from
	 * handleAdLoad. E.g. with a cap of 3, the rotate after the third display stops rotation.
	 */
	final void rotate()
	{
		if (mDestroyed)
		{
			return;
		}
		if (mAdResult != null && mAdResult.ad.getRotationCap() != 0 && mRenderCount >= mAdResult.ad.getRotationCap())
		{
			if (AdLog.isEnabled())
			{
				AdLog.d(LOG_TAG, "Not rotating anymore, reached rotation cap of " + mRenderCount);
			}

			long visibleDuration = (mLastVisibleTime == 0 ? 0 : System.currentTimeMillis()
					- mLastVisibleTime);
			getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult,
					RotationStoppedCause.RotationCap.getJsonValue(),
					mRenderCountSinceRotationEnabled, visibleDuration);
			stopRotation();
		}
		else
		{
			if (mDisplayState != BannerDisplayState.HIDDEN)
			{
				++mAttemptCount;
				mAttemptStartTime = System.currentTimeMillis();
				mDisplayState = BannerDisplayState.READY_TO_ROTATE;
				// Time since load start is only meaningful once a load has begun; an idle slot
				// reports 0.
				long durationFromLoadStart = (mLoadState != Banner.LoadState.IDLE) ? System.currentTimeMillis()
						- mLoadStartTime : 0;
				getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(),
						mLoadState.getJsonValue(), durationFromLoadStart, mAttemptCount - 1, null);
			}

			if (mLoadState != Banner.LoadState.LOADING_AD)
			{
				if (mLoadState == Banner.LoadState.AD_READY)
				{
					presentAd();
				}
				else
				{
					loadAd();
				}
			}
		}
	}

	/**
	 * Schedules rotate after the current ad's interval, replacing any pending callback. With no
	 * current ad or a zero interval, a failed load schedules a retry after the configured default
	 * interval; otherwise rotation ends and the stop is reported.
	 */
	private void startRotation()
	{
		if (mDestroyed)
		{
			return;
		}

		// The render count restarts at 1 only when rotation begins, not on each reschedule.
		if (!mIsRotating)
		{
			mIsRotating = true;
			mRenderCount = 1;
		}

		int rotationInterval = getBannerRotationInterval();
		mRotationInterval = rotationInterval;

		if (mAdResult == null || mAdResult.ad == null || rotationInterval <= 0)
		{
			if (mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD)
			{
				// Retry after the default rotation interval.
				stopRotation();
				mRotationDelayRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						rotate();
					}
				};

				getHandler().postDelayed(mRotationDelayRunnable,
						getConfiguration().getDefaultBannerRotationInterval() * 1000L);
			}
			else
			{
				long visibleDuration = (mLastVisibleTime == 0 ? 0 : System.currentTimeMillis()
						- mLastVisibleTime);
				getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult,
						RotationStoppedCause.RotationIntervalZero.getJsonValue(),
						mRenderCountSinceRotationEnabled, visibleDuration);
			}
			return;
		}

		stopRotation();

		mRotationStartTime = System.currentTimeMillis();
		mRotationDelayRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				rotate();
			}
		};
		// E.g. an interval of 30 s gives a delay of 30000 ms.
		getHandler().postDelayed(mRotationDelayRunnable, rotationInterval * 1000L);
	}

	/**
	 * Returns whether a rotate callback was pending; onAdContainerHidden reports a stopped
	 * rotation only in that case.
	 */
	private boolean stopRotation()
	{
		if (mRotationDelayRunnable != null)
		{
			getHandler().removeCallbacks(mRotationDelayRunnable);
			mRotationDelayRunnable = null;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Called when the queued adapter reports either outcome, so the timeout cannot fire as well.
	 */
	void cancelCreativeLoadTimeout()
	{
		if (mCreativeLoadTimeoutRunnable != null)
		{
			if (AdLog.isEnabled())
			{
				AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
			}
			getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
			mCreativeLoadTimeoutRunnable = null;
		}
	}

	/**
	 * Maps the line item's creative type to an adapter and returns null for types or providers it
	 * cannot handle; loadNextCreative reports that null as unsupported content.
	 */
	CreativeAdapter createCreativeAdapter(LineItem adModel)
	{
		CreativeAdapter adapter = null;
		switch (adModel.getAdCreativeType())
		{
		case Image:
			adapter = new ImageCreativeAdapter(adModel, ImageCreativeAdapter.PlacementType.Banner, this,
					getReportService());
			break;
		case Rich:
			// Line items with internal features access get the variant that also receives the
			// stored delegate.
			adapter = (adModel.hasInternalFeaturesAccess() == true) ? new MRAIDInternalCreativeAdapter(adModel,
					MRAIDWebView.PlacementType.Inline, this, mFBDelegate, getReportService()) : new MRAIDCreativeAdapter(
					adModel, MRAIDWebView.PlacementType.Inline, this, getReportService());
			break;
		case ThirdParty:
		{
			String providerId = adModel.getProviderId();

			// Only MoPub adapters are created here; anything else falls through to the default case.
			if (providerId != null && providerId.equals("mopub"))
			{
				Class<?> factory = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory");
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("CreativeAdapterFactoryAppID", mAppId);
				parameters.put("CreativeAdapterFactoryAd", adModel);
				parameters.put("CreativeAdapterFactoryDelegate", this);
				parameters.put("CreativeAdapterFactoryReportService", getReportService());
				parameters.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
				parameters.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
				// The factory method is static, hence the null target; a result that is not a
				// CreativeAdapter falls through to the default case and yields null.
				Object creativeAdapter = new ReflectionMethod(factory, "instantiate",
						CreativeAdapterType.class, Map.class).invokeObject(null,
						CreativeAdapterType.CreativeBannerAdapter, parameters);
				if (creativeAdapter instanceof CreativeAdapter)
				{
					adapter = (CreativeAdapter) creativeAdapter;
					break;
				}
			}
		}
		default:
			AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + adModel.getAdCreativeType()
					+ ", " + adModel.getProviderId() + "]");
			adapter = null;
			break;
		}
		return adapter;
	}

	/**
	 * Reports a ready but unshown ad as discarded before clearing the fields it reads, then
	 * cancels both timers and destroys the queued and current adapters. After this, adapter
	 * callbacks match neither adapter field and select-ads results fail the request id check.
	 */
	@Override
	public void destroy()
	{
		if (mLoadState == Banner.LoadState.AD_READY && mQueuedAdResult != null)
		{
			getReportService().reportDiscardedAd(mQueuedAdResult.ad,
					System.currentTimeMillis() - mLoadCompleteTime, AdEvent.DiscardCause.Destroyed);
		}

		mDestroyed = true;

		mLoadState = Banner.LoadState.IDLE;
		mDisplayState = BannerDisplayState.HIDDEN;

		cancelCreativeLoadTimeout();
		stopRotation();

		// Destroy queued creative adapter instance.
		if (mQueuedCreativeAdapter != null)
		{
			mQueuedCreativeAdapter.destroyAd();
			mQueuedCreativeAdapter = null;
		}

		// Destroy currently displayed ad.
		if (mCreativeAdapter != null)
		{
			mCreativeAdapter.destroyAd();
			mCreativeAdapter = null;
		}

		mAdResult = null;
		mFBDelegate = null;

		mQueuedAdResult = null;
		mRequestId = null;
		mLoadCompleteTime = 0;
	}

	@Override
	public void disableWebViewInteraction()
	{
		// Do nothing.
	}

	@Override
	public void doExplicitClick()
	{
		if (mCreativeAdapter != null)
		{
			mCreativeAdapter.doExplicitClick();
		}
	}

	/**
	 * Full volume, 1, when no delegate is set.
	 */
	@Override
	public float getVolumeForAd()
	{
		return (mAdDelegate == null) ? 1f : mAdDelegate
				.getVolumeForExpandedBannerAd(getAdSlotName());
	}

	/**
	 * Only a waiting attempt changes state: it becomes ROTATION_FAILED, is reported, and rotation
	 * restarts unless the caller has already stopped it. Unfulfilled attempts are reported as
	 * unfulfilled and notify the delegate; other causes are reported as unavailable. A memory
	 * failure notifies the delegate first, whatever the state.
	 */
	void handleAdFailure(AdEvent.FailedAdCause failedAdCause, String errorMessage,
			boolean isRotationAlreadyStopped)
	{
		if (failedAdCause == AdEvent.FailedAdCause.MemoryThreshold)
		{
			if (mAdDelegate != null)
			{
				mAdDelegate.onFailedAd(getAdSlotName());
			}
		}
		if (mDisplayState == BannerDisplayState.READY_TO_ROTATE)
		{
			mDisplayState = BannerDisplayState.ROTATION_FAILED;

			getReportService().reportFailedAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(),
					System.currentTimeMillis() - mAttemptStartTime, mAttemptCount - 1,
					failedAdCause, errorMessage, 0L);
			if (!isRotationAlreadyStopped)
			{
				startRotation();
			}

			String impressionId = getImpressionId(mQueuedAdResult, mRequestId);
			if (failedAdCause == AdEvent.FailedAdCause.Unfulfilled)
			{

				getReportService().reportUnfulfilled(getAdSlotName(), impressionId,
						getUnfulfilledMask(mQueuedAdResult));
				if (mAdDelegate != null)
				{
					mAdDelegate.onFailedAd(getAdSlotName());
				}
			}
			else
			{
				getReportService().reportUnavailable(getAdSlotName(), impressionId,
						mQueuedAdResult, failedAdCause);
			}
		}
	}

	/**
	 * Ignored unless a load is in progress, so a load callback arriving after a failure or destroy
	 * changes nothing. adReused is true when the line item on screen was chosen again and no
	 * creative was loaded.
	 */
	void handleAdLoad(boolean adReused)
	{
		if (mLoadState == Banner.LoadState.LOADING_AD)
		{
			mLoadState = Banner.LoadState.AD_READY;

			getReportService().reportLoadedAd(mQueuedAdResult.ad, mIsPrecache, adReused,
					System.currentTimeMillis() - mLoadStartTime,
					System.currentTimeMillis() - mCreativeLoadStartTime, mCreativesAttempted,
					mDisplayState.getEventState(), AdEvent.RestartState.Never);

			if (mAdDelegate != null)
			{
				mAdDelegate.onLoadedAd(getAdSlotName());
			}

			presentAd();
		}
	}

	/**
	 * Runs three independent steps: a memory failure is reported and fails the attempt; a load in
	 * progress becomes FAILED_TO_LOAD_AD; a waiting attempt fails with the matching display cause.
	 * Unfulfilled and AdAbandoned keep their cause and every other cause maps to LoadFailed. A
	 * memory failure has already moved a waiting attempt to ROTATION_FAILED, so the third step
	 * does not repeat it.
	 */
	void handleAdLoadFailure(AdEvent.FailedLoadAdCause failedLoadAdCause, String errorMessage)
	{
		if (failedLoadAdCause == AdEvent.FailedLoadAdCause.MemoryThreshold)
		{
			getReportService().reportFailedLoadAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(),
					mIsPrecache, System.currentTimeMillis() - mLoadStartTime, failedLoadAdCause,
					errorMessage, mCreativesAttempted, mDisplayState.getEventState(),
					AdEvent.RestartState.Never);

			handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, errorMessage, false);
		}

		if (mLoadState == Banner.LoadState.LOADING_AD)
		{
			mLoadState = Banner.LoadState.FAILED_TO_LOAD_AD;

			getReportService().reportFailedLoadAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(),
					mIsPrecache, System.currentTimeMillis() - mLoadStartTime, failedLoadAdCause,
					errorMessage, mCreativesAttempted, mDisplayState.getEventState(),
					AdEvent.RestartState.Never);
		}

		if (mDisplayState == BannerDisplayState.READY_TO_ROTATE)
		{
			AdEvent.FailedAdCause adCause = AdEvent.FailedAdCause.LoadFailed;
			if (failedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled)
			{
				adCause = AdEvent.FailedAdCause.Unfulfilled;
			}
			else if (failedLoadAdCause == AdEvent.FailedLoadAdCause.AdAbandoned)
			{
				adCause = AdEvent.FailedAdCause.AdAbandoned;
			}
			handleAdFailure(adCause, errorMessage, false);
		}
	}

	@Override
	public void handleSerialW2EProceed()
	{
		// Do nothing.
	}

	@Override
	public boolean isCloseAllowed()
	{
		return true;
	}

	/**
	 * Reschedules rotation with a full interval from now.
	 */
	@Override
	public void onAdCollapsed()
	{
		startRotation();
	}

	/**
	 * An attempt still waiting is abandoned with rotation marked as stopped, since stopRotation
	 * runs right after. hiddenDuration is the time from the last show to this hide.
	 */
	@Override
	public void onAdContainerHidden(AdContainer adContainer)
	{
		if (mCreativeAdapter != null)
		{
			mCreativeAdapter.onAdHidden();
		}

		mLastHiddenTime = System.currentTimeMillis();

		if (mDisplayState == BannerDisplayState.READY_TO_ROTATE)
		{
			handleAdFailure(AdEvent.FailedAdCause.AdAbandoned,
					"adContainer hidden while loading the next ad", true);
		}

		boolean willStopRotation = stopRotation();

		long hiddenDuration = 0;
		if (mLastVisibleTime != 0)
		{
			hiddenDuration = mLastHiddenTime - mLastVisibleTime;

		}
		if (willStopRotation)
		{

			getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult,
					RotationStoppedCause.Disabled.getJsonValue(),
					mRenderCountSinceRotationEnabled, hiddenDuration);

		}
		if (mDisplayState != BannerDisplayState.HIDDEN)
		{
			getReportService().reportDisableRotation(getAdSlotName(), mRequestId, mAdResult,
					mRenderCountSinceRotationEnabled, hiddenDuration);
		}
		mRenderCountSinceRotationEnabled = 0;
		mDisplayState = BannerDisplayState.HIDDEN;
	}

	/**
	 * Cancels any pending tick, then opens an attempt at once through rotate. visibleDuration is
	 * the time from the last hide to this show, or 0 on the first show.
	 */
	@Override
	public void onAdContainerVisible(AdContainer adContainer)
	{
		if (mDestroyed)
		{
			return;
		}

		mLastVisibleTime = System.currentTimeMillis();
		stopRotation();

		if (mCreativeAdapter != null)
		{
			mCreativeAdapter.onAdVisible();
		}

		mDisplayState = BannerDisplayState.READY_TO_ROTATE;

		rotate();
		long visibleDuration = 0;

		if (mLastHiddenTime != 0)
		{
			visibleDuration = mLastVisibleTime - mLastHiddenTime;
		}
		mVisibleCount++;
		getReportService().reportEnableRotation(getAdSlotName(), mVisibleCount, visibleDuration);
	}

	/**
	 * Cancels the pending tick without scheduling another.
	 */
	@Override
	public void onAdResized()
	{
		stopRotation();
	}

	@Override
	public void onClickedAd(CreativeAdapter creativeAdapter)
	{
		if (mAdDelegate != null)
		{
			mAdDelegate.onClickedAd(getAdSlotName());
		}
	}

	@Override
	public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter)
	{
		// Do nothing.
	}

	@Override
	public void onDirectAdClosed(CreativeAdapter creativeAdapter)
	{
		// Do nothing.
	}

	@Override
	public void onDisplayedDirectAd(CreativeAdapter creativeAdapter)
	{
		// Do nothing.
	}

	@Override
	public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter)
	{
		// not supported
	}

	/**
	 * A failure from the on-screen third-party adapter while visible is reported as unfulfilled. A
	 * failure from the queued adapter cancels its timeout, reports the line item and falls back to
	 * the next one. Callbacks from any other adapter are ignored.
	 */
	@Override
	public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String message)
	{
		if (mCreativeAdapter == creativeAdapter
				&& mAdResult.ad.getAdCreativeType() == AdCreativeType.ThirdParty
				&& mDisplayState != BannerDisplayState.HIDDEN)
		{
			AdEvent.UnfulfilledBitmask unfulfilledBitmask = new AdEvent.UnfulfilledBitmask();
			// Cause code for a provider ad that failed to display.
			unfulfilledBitmask.addCauseCode(29);

			getReportService().reportUnfulfilled(getAdSlotName(),
					getImpressionId(mAdResult, mRequestId), unfulfilledBitmask.getBitmask());
			if (mAdDelegate != null)
			{
				mAdDelegate.onFailedAd(getAdSlotName());
			}
			return;
		}
		else if (mQueuedCreativeAdapter == creativeAdapter)
		{
			cancelCreativeLoadTimeout();

			if (mQueuedAdResult != null && mQueuedAdResult.ad != null
					&& mQueuedAdResult.ad.getAdCreativeType() == AdCreativeType.ThirdParty)
			{
				// A provider failure leaves mFailedLoadAdCause as it was.
				mProviderFailed = true;
				getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad,
						System.currentTimeMillis() - mLoadStartTime,
						AdEvent.FailedLoadLineItemCause.ProviderFailed, message);
			}
			else
			{
				mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
				getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId, null,
						System.currentTimeMillis() - mLoadStartTime,
						AdEvent.FailedLoadLineItemCause.LoadContentFailed, message);
			}
			loadNextCreative();
		}
		else
		{
			// Ignore callback, if adapters don't match
		}
	}

	@Override
	public void onIncentivizedAdCredit()
	{
		// not supported
	}

	/**
	 * For the on-screen third-party adapter, this is where its impression is counted, and the
	 * pending tick is re-timed if the adapter now reports a different interval. For the queued
	 * adapter, the load completes.
	 */
	@Override
	public void onLoadedAd(CreativeAdapter creativeAdapter)
	{
		if (mCreativeAdapter == creativeAdapter
				&& mAdResult.ad.getAdCreativeType() == AdCreativeType.ThirdParty
				&& mDisplayState != BannerDisplayState.HIDDEN)
		{
			getReportService().reportImpression(mAdResult.ad);
			if (mAdDelegate != null)
			{
				mAdDelegate.onDisplayedAd(getAdSlotName());
			}

			// Re-time the pending rotation when the current ad's rotation interval changed.
			int rotationInterval = getBannerRotationInterval();
			if (mIsRotating && rotationInterval != mRotationInterval)
			{
				mRotationInterval = rotationInterval;
				// E.g. a new interval of 30 s with 12000 ms already elapsed reposts with 18000 ms
				// left; with 35000 ms elapsed it runs at once.
				long currentRotationInterval = System.currentTimeMillis() - mRotationStartTime;

				getHandler().removeCallbacks(mRotationDelayRunnable);

				if (currentRotationInterval >= rotationInterval * 1000L)
				{
					getHandler().post(mRotationDelayRunnable);
				}
				else
				{
					getHandler().postDelayed(mRotationDelayRunnable,
							mRotationInterval * 1000L - currentRotationInterval);
				}
			}
		}
		else if (mQueuedCreativeAdapter == creativeAdapter)
		{
			cancelCreativeLoadTimeout();
			mLoadCompleteTime = System.currentTimeMillis();
			handleAdLoad(false);
		}
		else
		{
			// Ignore callback, if adapters don't match
		}
	}

	/**
	 * Only the first result is used, since one slot was requested. A server unfulfilled bitmask
	 * fails the load. If the chosen line item equals the one on screen and its adapter can be
	 * reused, the load completes without loading a creative; otherwise the line items are tried in
	 * turn.
	 */
	@Override
	public void onSelectAdsComplete(String requestId, List<AdSlotResult> adResults)
	{
		if (mRequestId == null || !mRequestId.equals(requestId))
		{
			return;
		}

		// Clears the per-request counters and flags before the new result is evaluated.
		mQueuedAdResult = null;
		mCreativesAttempted = 0;
		mProviderFailed = false;
		mClientTargetingFailed = false;

		if (adResults.size() > 0)
		{
			mQueuedAdResult = adResults.get(0);
		}

		if (mQueuedAdResult == null)
		{
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "No select ads result.");
			return;
		}
		else if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask))
		{
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mQueuedAdResult.errorMessage);
			return;
		}

		mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;

		if ((mQueuedAdResult.ad != null) && (mAdResult != null) && (mAdResult.ad != null)
				&& (mCreativeAdapter != null) && mQueuedAdResult.ad.equals(mAdResult.ad)
				&& mCreativeAdapter.isSafeToReuse())
		{
			boolean isAdAlreadyDisplayed = true;
			handleAdLoad(isAdAlreadyDisplayed);
		}
		else
		{
			loadNextCreative();
		}
	}

	@Override
	public void onViewHidden()
	{
		// Do nothing.
	}

	@Override
	public void onViewShown()
	{
		// Do nothing.
	}

	@Override
	public void pauseCloseDelayTimer()
	{
		// Do nothing.
	}

	/**
	 * Does nothing while a load is running or an ad is ready.
	 */
	@Override
	public void precache()
	{
		if (mLoadState == Banner.LoadState.LOADING_AD || mLoadState == Banner.LoadState.AD_READY)
		{
			return;
		}

		if (MeldelixAdsManager.memoryFeatureEnabled && memoryThreshold(PRECACHE))
		{
			return;
		}
		else
		{
			loadAd();
			if (MeldelixAdsManager.memoryFeatureEnabled)
			{
				HashMap<String, Object> bundle = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());

				getReportService().reportMemoryStats(getAdSlotName(), null,
						AdEvent.MemoryState.AfterPrecache, (Long) bundle.get("USED_PSS"),
						(Long) bundle.get("AVAILABLE_PSS"), MeldelixAdsManager.getMemoryThreshold(),
						(Long) bundle.get("THRESHOLD_PSS"), (Long) bundle.get("TOTAL_DEVICE_MEM"),
						(String) bundle.get("MESSAGE"));
			}
		}
	}

	@Override
	public void restartCloseDelay()
	{
		// Do nothing.
	}

	@Override
	public void resumeCloseDelayTimer()
	{
		// Do nothing.
	}

	@Override
	public void setCloseAllowed()
	{
		// Do nothing.
	}

	@Override
	public void setDelegate(BannerAdDelegate adDelegate)
	{
		mAdDelegate = adDelegate;
	}

	@Override
	public void setFacebookDelegate(FacebookDelegate fbDelegate)
	{
		mFBDelegate = fbDelegate;
	}

	/**
	 * A negative line-item timeout means use the configured one. A timeout of 0, or a line item
	 * that is the result's lastAd, starts no timer. E.g. 10 gives 10000 ms.
	 */
	void startCreativeLoadTimeout()
	{
		int providerTimeout = mQueuedAdResult.ad.getProviderTimeout();
		if (providerTimeout < 0)
		{
			providerTimeout = getConfiguration().getProviderTimeout();
		}

		if (providerTimeout > 0 && mQueuedAdResult.ad != mQueuedAdResult.lastAd)
		{
			if (AdLog.isEnabled())
			{
				AdLog.i(LOG_TAG, "Starting Creative load time out.");
			}
			// Captured so onCreativeLoadTimeout can tell whether this adapter is still the queued
			// one.
			final CreativeAdapter timedAdapter = mQueuedCreativeAdapter;
			mCreativeLoadTimeoutRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					onCreativeLoadTimeout(timedAdapter);
				}
			};
			getHandler().postDelayed(mCreativeLoadTimeoutRunnable, 1000L * providerTimeout);
		}
		else
		{
			if (AdLog.isEnabled())
			{
				AdLog.i(LOG_TAG, "Not Starting Creative load time out");
			}
		}
	}

	/**
	 * The load states of a banner slot's ad.
	 */
	interface Banner {
		enum LoadState {
			IDLE, LOADING_AD, AD_READY, FAILED_TO_LOAD_AD;

			/**
			 * @return the state's name as reported in events
			 */
			public String getJsonValue() {
				// E.g. LOADING_AD gives loading_ad; the US locale keeps the lowercasing
				// independent of the device language.
				return name().toLowerCase(java.util.Locale.US);
			}
		}
	}

	/**
	 * Why a banner stopped rotating its creatives.
	 */
	enum RotationStoppedCause {
		/**
		 * RotationCap is reported from rotate, RotationIntervalZero from startRotation, Disabled
		 * from onAdContainerHidden.
		 */
		RotationCap, RotationIntervalZero, Disabled;

		/**
		 * @return the cause's name as reported in events
		 */
		public String getJsonValue() {
			return name().toLowerCase(java.util.Locale.US);
		}
	}
}
