/*
 * The adapter builds an AdsVideoView in loadAd and reports the line item as loaded when the view
 * says the video loaded. showAd puts the view in the container and starts playback, while
 * visibility changes start and pause it. The view's callbacks drive the rest: completion credits
 * and unlocks closing, quartile and stop reports go to the report service, and a redirect request
 * becomes a click.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

/**
 * Plays a VIDEO creative (its payload is the video's URL) full screen. Loading the video loads the
 * ad; playing it to the end credits an incentivized ad and allows closing; quartiles and stops are
 * reported; the redirect button clicks through.
 */
class VideoCreativeAdapter extends BaseCreativeAdapter implements ZAPVideoViewDelegate {

    private AdsVideoView mVideoView;
    /**
     * Makes sure the delegate hears onLoadedAd only once, even if the view reports a load again.
     */
    private boolean mLoaded;

    VideoCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(ad, delegate, reportService);
    }

    /** {@inheritDoc} */
    @Override
    public void loadAd(Activity activity) {
        // Localized button text, falling back to the English label when it is missing or empty.
        String clickThroughMessage = mAd.getWatchToEarnLocalizedValue("Visit Site");
        if (TextUtils.isEmpty(clickThroughMessage)) {
            clickThroughMessage = "Visit Site";
        }
        // The payload is parsed as the video URI; the outcome of loading comes back through
        // onVideoDidLoad or onVideoFailedToLoad.
        mVideoView = new AdsVideoView(activity, this, Uri.parse(mContent.getPayload()),
                mContent.getVideoProgressType(), mAd.isClickThroughEnabled(), clickThroughMessage);
    }

    /** {@inheritDoc} */
    @Override
    public void showAd(AdContainer container) {
        mContainer = container;
        mContainer.showAd(mVideoView);
        onCloseAllowedChanged();
        mVideoView.start();
    }

    /** {@inheritDoc} */
    @Override
    public void onAdVisible() {
        // Needs a container as well, so becoming visible before showAd does not start playback.
        if (mVideoView != null && mContainer != null) {
            mVideoView.start();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAdHidden() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void doExplicitClick() {
        doClick();
    }

    /** {@inheritDoc} */
    @Override
    public void destroyAd() {
        // Stops playback, detaches the view and drops it, so later onAdVisible or onAdHidden calls
        // find null and do nothing.
        if (mVideoView != null) {
            mVideoView.stop();
            ViewGroup parent = (ViewGroup) mVideoView.getParent();
            if (parent != null) {
                parent.removeView(mVideoView);
            }
            mVideoView = null;
        }
        super.destroyAd();
    }

    /** {@inheritDoc} */
    @Override
    public AdValidation validateAd() {
        AdValidation result = super.validateAd();
        // The URL is checked only when the base validation passed, so an earlier error message is
        // kept.
        if (result.isValid() && !URLUtil.isValidUrl(mContent.getPayload())) {
            result.errorMessage = "VIDEO payload is not a valid URL";
        }
        return result;
    }

    @Override
    public void onRedirectRequested(ZAPVideoView videoView) {
        // When the line item closes on click-through, playback is stopped before the click is
        // handled.
        if (mAd.shouldCloseOnClickthrough()) {
            videoView.stop();
        }
        doClick();
    }

    @Override
    public void onVideoDidComplete(ZAPVideoView videoView) {
        if (mDelegate != null) {
            // Only incentivized ads are credited, but any ad may be closed once its video ends.
            if (mAd.isIncentivized()) {
                mDelegate.onIncentivizedAdCredit();
            }
            mDelegate.setCloseAllowed();
        }
    }

    @Override
    public void onVideoDidLoad(ZAPVideoView videoView) {
        if (!mLoaded && mDelegate != null) {
            mLoaded = true;
            mDelegate.onLoadedAd(this);
        }
    }

    @Override
    public void onVideoFailedToLoad(ZAPVideoView videoView) {
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, "Failed to load the video");
        }
    }

    @Override
    public void videoReportQuartile(int quartile) {
        mReportService.reportQuartile(mAd, quartile);
    }

    @Override
    public void videoReportStop(long elapsedSeconds, long remainingSeconds) {
        mReportService.reportStop(mAd, elapsedSeconds, remainingSeconds);
    }
}
