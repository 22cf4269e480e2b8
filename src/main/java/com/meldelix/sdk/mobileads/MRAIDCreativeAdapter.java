package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

/**
 * Creative adapter that renders MRAID content in a web view.
 */
class MRAIDCreativeAdapter extends BaseCreativeAdapter implements InterstitialAdContainerDelegate, ZAPVideoViewDelegate {

    /* package */ final static String LOG_TAG = MRAIDCreativeAdapter.class.getSimpleName();

    /**
     * The maximum duration for which a toast message is shown with the short
     * duration setting. Longer durations use the long duration setting.
     */
    private static final int MAX_SHORT_TOAST_DURATION = 2; // seconds

    /**
     * The placement type for this creative i.e. inline or interstitial.
     */
    final MRAIDWebView.PlacementType mPlacementType;

    /**
     * The MRAID content for this creative.
     */
    protected MRAIDContent mMRAIDContent;

    /**
     * The web view used to display content for an MRAID creative.
     */
    protected MRAIDWebView mWebView;

    /**
     * The container presenting the expanded content of a banner creative.
     */
    private AdContainer mExpandedAdContainer;

    /**
     * A {@link MutableContextWrapper} instance used for the Context of the
     * {@link #mWebView}. Doing this will allow us to change the Context of the
     * {@link #mWebView} after it has been created. This is needed for MRAID
     * expand which needs a different parent {@link Activity} than the
     * original {@link MRAIDWebView} was loaded with.
     */
    protected MutableContextWrapper mContext;

    /* package */final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;

    /**
     * When true, the container's close button stays hidden no matter what the delegate allows,
     * because the creative draws its own close control.
     */
    private boolean mUseCustomClose = false;

    /**
     * Need to access original parent from when web view is first loaded.
     * because changing parent based on accessing web view's parent is
     * not guaranteed to be the same between loads.
     */
    ViewGroup originalParentView;

    /**
     * Stores a reference to the default dimensions that the WebView was rendered
     * in on first load. Used when undoing resize changes.
     */
    BannerDimensions defaultDimensions;

    /**
     * Holder layout that the web view is moved into while it is resized.
     */
    RelativeLayout resizedBannerHolder;

    /**
     * Remembers whether the Banner is currently in an expanded state.
     */
    boolean mIsExpanded;

    /**
     * Remembers if this MRAID has already loaded, so load callbacks are
     * only forwarded once.
     */
    boolean mLoadComplete;

    /**
     * Stores whether a MRAID resize was shifted upwards so that it fits
     * within the bottom of the screen.
     */
    boolean bottomExpansion;

    /**
     * If the MRAID resize applied bottom expansion, the y-offset that was
     * used. Reused on later resizes instead of the requested y-offset.
     */
    int yBottomExpansionOffset;

    /**
     * The volume settings we record on ad load, and restore on ad close
     */
    private AdVolumeSettings mVolumeSettings;

    /**
     * The container presenting the video content of an MRAID creative.
     */
    private AdContainer mAdVideoContainer;

    /**
     * The video view used to display video an MRAID creative.
     */
    private AdsVideoView mVideoView;
    /**
     * Set by pauseViews() and cleared by resumeViews(). The pause and resume calls below run
     * whatever its current value is.
     */
    private boolean mIsPaused;
    private MRAIDDelegate.PlayVideoCallback mVideoCompleteCallback;

    /**
     * Same as the full constructor but with null content, which the base class receives unchanged.
     */
    MRAIDCreativeAdapter(final LineItem ad, final MRAIDWebView.PlacementType placementType,
                         final CreativeAdapterDelegate delegate, final AdReportService reportService) {
        this(ad, placementType, delegate, reportService, null);
    }

    MRAIDCreativeAdapter(final LineItem ad, final MRAIDWebView.PlacementType placementType,
                         final CreativeAdapterDelegate delegate, final AdReportService reportService, final AdContent content) {
        super(ad, delegate, reportService, content);

        this.mIsExpanded = false;
        this.mLoadComplete = false;
        this.mPlacementType = placementType;
        this.bottomExpansion = false;
        this.yBottomExpansionOffset = 0;
        this.mIsPaused = false;
        // Registers this adapter and keeps the id. InterstitialActivity and
        // InterstitialTranslucentDialog receive only this id and use it to find the adapter again.
        // destroyAd() unregisters it.
        this.mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
    }

    private void close() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    /**
     * Returns an expanded banner to its inline container by throwing the expanded web view away
     * and loading the content again. It needs mWebView, mExpandedAdContainer, mVolumeSettings and
     * mContainer to be non-null, so it must not run after destroyAd().
     */
    final void handleCloseExpanded() {

        /**
         * For banner ads, when "closing" an expanded state, we destroy the
         * webView and recreate it inside the original container.
         */
        final ViewGroup parent = (ViewGroup) mWebView.getParent();
        // Detach before destroy so the old parent never keeps a reference to a destroyed web view.
        if (parent != null) {
            parent.removeView(mWebView);
        }

        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;

        // Closing the container before clearing the field means a later onAdContainerDestroyed for
        // it no longer matches mExpandedAdContainer, so this method is not run a second time.
        mExpandedAdContainer.closeAd();
        mExpandedAdContainer = null;

        mIsExpanded = false;

        //Finally create necessary WebView and addView back
        mContext.setBaseContext(mContainer.getContext());

        // Restores the volume that was recorded when loadAd() ran.
        mVolumeSettings.restoreVolume();

        mWebView = new MRAIDWebView(mContext, new AdapterMRAIDDelegate(this));
        mWebView.setMRAIDInternalEnabled(this.supportsInternalFeatures());
        mWebView.setPlacementType(mPlacementType);

        // The same mMRAIDContent is reused, so the collapsed ad starts again from the content it
        // first loaded.
        mWebView.loadMRAIDContent(mMRAIDContent);

        mContainer.showAd(mWebView);
    }

    /**
     * Returns true only when an expanded banner had a video dialog open. In that case it closes
     * only the video and keeps the expanded state.
     */
    private boolean handleCloseVideoForExpandedBanner() {
        if (isExpandedBanner() && null != mAdVideoContainer) {
            mAdVideoContainer.closeAd();

            mWebView.setVisibility(View.VISIBLE);

            mAdVideoContainer = null;

            mDelegate.onAdCollapsed();

            return true;
        }

        return false;
    }

    /**
     * Like the expanded case, but for a resized banner, and without an onAdCollapsed callback.
     */
    private boolean handleCloseVideoForResizedUpBanner() {
        if (isResizedUpBanner() && null != mAdVideoContainer) {
            mAdVideoContainer.closeAd();

            mWebView.setVisibility(View.VISIBLE);

            mAdVideoContainer = null;

            return true;
        }

        return false;
    }

    /**
     * The completion callback fires at most once per video, because it is cleared after use.
     * mWebView must still exist here.
     */
    private void hideVideoView(final boolean success, final String error) {
        if (null != mContainer) {
            mContainer.hideOverlay(mVideoView);
        }

        mWebView.setVisibility(View.VISIBLE);

        mVideoView = null;

        if (null != mVideoCompleteCallback) {
            mVideoCompleteCallback.onComplete(success, error);
            mVideoCompleteCallback = null;
        }
    }

    private boolean isExpandedBanner() {
        // Checking if Expanded Container is null is the only thing needed as, in current code
        // this should only be set during banner expand case.
        return null != mExpandedAdContainer;
    }

    private boolean isResizedUpBanner() {
        return (mWebView.getViewState() == MRAIDWebView.ViewState.Resized);
    }

    /**
     * While expanded, hide events count only when they come from the expanded container. Otherwise
     * hiding the inline host would pause the expanded ad.
     */
    private void onAdHidden(final boolean isExpandedContainer) {
        if (!mIsExpanded || isExpandedContainer) {
            pauseViews();
        }
    }

    @SuppressLint("NewApi")
    private void pauseViews() {
        if (!mIsPaused) {
            mIsPaused = true;
        }

        if (null != mWebView) {
            mWebView.onPause();
        }

        if (null != mVideoView) {
            mVideoView.pause();
        }

        if (mDelegate != null) {
            mDelegate.pauseCloseDelayTimer();
        }
    }

    /**
     * Only one video is kept at a time: any earlier view is removed and stopped before a new one
     * is made. getAdContents().get(0) needs a non-empty list. An empty list throws before anything
     * changes.
     */
    final void playVideo(final String URL, final MRAIDDelegate.PlayVideoCallback callback) {
        if (null != mVideoView) {
            if (null != mContainer) {
                mContainer.hideOverlay(mVideoView);
            }

            mVideoView.stop();
        }

        AdContent firstContent = mAd.getAdContents().get(0);

        AdContent.ProgressType type = AdContent.ProgressType.TIMER;

        boolean allowClickThrough = mAd.isClickThroughEnabled();

        if (firstContent != null) {
            type = firstContent.getVideoProgressType();
        }

        String incentString = mAd.getWatchToEarnLocalizedValue("Visit Site");

        // Falls back to the literal label when the localized value is null or empty.
        if (TextUtils.isEmpty(incentString)) incentString = "Visit Site";

        mVideoView = new AdsVideoView(mWebView.getContext(), this,
                Uri.parse(URL), type, allowClickThrough, incentString);

        mVideoCompleteCallback = callback;

        // Resized and expanded banners are outside mContainer, so their video goes in a separate
        // dialog rather than an overlay.
        if (isResizedUpBanner() || isExpandedBanner()) {
            presentVideoViewWithinAdVideoContainer();
        } else {
            // Otherwise the VideoView is presented as an overlay on the main container
            if (null != mContainer) {
                mContainer.showAdOverlayCentred(mVideoView);
            }
        }

        // The web view is hidden only after the video is shown. hideVideoView() and the close
        // handlers make it visible again.
        mWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a translucent dialog as the video's container. Its container events return here
     * through the delegate id, so onAdContainerCreated must skip adopting it.
     */
    private void presentVideoViewWithinAdVideoContainer() {
        final Dialog containerDialog = new InterstitialTranslucentDialog(mContext, mInterstitialContainerDelegateId.getId());

        mAdVideoContainer = (AdContainer) containerDialog;

        mAdVideoContainer.showAdOverlayCentred(mVideoView);

        containerDialog.show();

        mDelegate.onAdResized();
    }

    @SuppressLint("NewApi")
    private void resumeViews() {
        if (mIsPaused) {
            mIsPaused = false;
        }

        if (null != mWebView) {
            mWebView.onResume();
        }

        if (null != mVideoView) {
            mVideoView.start();
        }

        if (mDelegate != null) {
            mDelegate.resumeCloseDelayTimer();
        }
    }

    /**
     * Reports the full screen size in dp to the creative. For example, 1080x1920 px at density 3.0
     * gives 360x640 dp.
     */
    final void sendExpandSizeChange(final MRAIDWebView expandedWebView) {
        expandedWebView.getContext().getResources();

        final DisplayMetrics metric = expandedWebView.getContext()
                .getResources().getDisplayMetrics();

        final float scaledHeight = (metric.heightPixels / metric.density); // in dp
        final float scaledWidth = (metric.widthPixels / metric.density); // in dp

        final MRAIDBridge bridge = expandedWebView.getBridge();

        final String sizeChangeJsonStr = bridge.createJsonForSizechange(scaledWidth,
                                                                        scaledHeight).toString();

        bridge.sendChangeEvent(sizeChangeJsonStr);
    }

    /**
     * Applies the change at once, so a close button already on screen follows the creative's
     * setting.
     */
    final void setUseCustomClose(boolean useCustomClose) {
        mUseCustomClose = useCustomClose;
        updateCloseButton();
    }

    private void updateCloseButton() {
        if (null != mContainer) {
            if (mUseCustomClose || (mDelegate != null && !mDelegate.isCloseAllowed())) {
                mContainer.hideCloseButton();
            } else {
                mContainer.showCloseButton();
            }
        }
    }

    /**
     * While expanded the call is ignored completely, and the delegate id stays registered. It does
     * not run later by itself.
     */
    @Override
    public void destroyAd() {
        if (mIsExpanded) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Ignoring request to destroyAd() because we are expanded");
            }
        }
        else {
            super.destroyAd();
            if (mWebView != null) {
                final ViewGroup parent = (ViewGroup) mWebView.getParent();
                if (parent != null) {
                    parent.removeView(mWebView);
                }

                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }

            if (null != mVideoView) {
                mVideoView.stop();
                mVideoView = null;
            }

            mExpandedAdContainer = null;
            mContainer = null;
            // After this, the id no longer resolves, so an interstitial started with it cannot
            // find this adapter.
            InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
        }
    }

    @Override
    public void doExplicitClick() {
        openWithUrl(mAd.getRedirectURL(), false);
    }

    protected FacebookDelegate getFacebookDelegate() {
        return null;
    }

    /**
     * Inline ads only collapse from the expanded state, and a close while not expanded does
     * nothing. Interstitials ask the delegate to close the whole ad.
     */
    protected void handleClose() {
        if (mPlacementType == MRAIDWebView.PlacementType.Inline) {
            if (mIsExpanded) {
                handleCloseExpanded();
            }
        } else {
            close();
        }
    }

    @Override
    public boolean isAdTranslucent() {
        // Any opacity below 1.0 counts as translucent. Exactly 1.0 or above does not.
        boolean translucent = false;
        if (mAd.getFirstAdContent().getOpacity() < 1.0f)
            translucent = true;
        return translucent;
    }

    @Override
    public boolean isSafeToRotate() {
        return !mIsExpanded;
    }

    /**
     * Must run before showAd and the container callbacks, because mContext and mVolumeSettings are
     * first set here.
     */
    @Override
    public void loadAd(final Activity context) {
        this.mContext = new MutableContextWrapper(context);

        mVolumeSettings = new AdVolumeSettings(context);

        mWebView = new MRAIDWebView(mContext, new AdapterMRAIDDelegate(this));
        mWebView.setMRAIDInternalEnabled(this.supportsInternalFeatures());
        mWebView.setPlacementType(mPlacementType);

        float opacity = mAd.getFirstAdContent().getOpacity();

        // Only partial opacity turns on a transparent background. An opacity of 1.0 or more keeps
        // the default.
        if (opacity < 1.0f) {
            mWebView.enableTransparentBackground(opacity);
        }

        mMRAIDContent = MRAIDContent.createFromAdContent(mContent, mContext);

        mWebView.loadMRAIDContent(mMRAIDContent);
    }

    /**
     * mDelegate must be non-null here. Close-button visibility is applied to every container,
     * including the video dialogs that are not adopted.
     */
    @Override
    public void onAdContainerCreated(final AdContainer adContainer) {

        mVolumeSettings.setDesiredVolume(mDelegate.getVolumeForAd());

        // If the AdContainer created maps to either of the two exception cases, then for those
        // cases we should not do the standard flow.
        boolean isandledelsewhere = false;
        // A resized or expanded banner means this container is the video dialog, not a new
        // expanded container.
        if (isResizedUpBanner() || isExpandedBanner()) {
            isandledelsewhere = true;
        }

        if (!isandledelsewhere) {
            mExpandedAdContainer = adContainer;
            // The web view's context moves to the expanded activity before the web view is added
            // there.
            mContext.setBaseContext(mExpandedAdContainer.getContext());
            mExpandedAdContainer.showAd(mWebView);
        }

        if (!mUseCustomClose) {
            adContainer.showCloseButton();
        } else {
            adContainer.hideCloseButton();
        }
    }

    @Override
    public void onAdContainerDestroyed(final AdContainer adContainer) {
        /**
         * Only destroy the ad if this is the "expanded" container.
         * Otherwise ignore the event
         */
        if (mExpandedAdContainer == adContainer) {
            handleCloseExpanded();
        }
    }

    @Override
    public void onAdContainerHidden(final AdContainer adContainer) {
        if (mExpandedAdContainer == adContainer) {
            this.onAdHidden(true);
        }
    }

    @Override
    public void onAdContainerVisible(final AdContainer adContainer) {
        if (mExpandedAdContainer == adContainer) {
            this.onAdVisible();
        }
    }


    @Override
    public void onAdHidden() {
        this.onAdHidden(false);
    }

    @Override
    public void onAdVisible() {
        this.resumeViews();
    }

    @Override
    public void onCloseAllowedChanged() {
        updateCloseButton();
    }

    @Override
    public void onRedirectRequested(final ZAPVideoView videoView) {
        // Closing on clickthrough ends the video and any expanded container before the URL opens.
        if (mAd.shouldCloseOnClickthrough()) {
            videoView.stop();
            if (mExpandedAdContainer != null && mIsExpanded) {
                mExpandedAdContainer.closeAd();
            }
        }

        if (mDelegate != null) {
            String redirectUrl = mAd.getRedirectURL();
            // A click is reported only when the delegate reports that the URL was opened.
            // onClickedAd fires either way.
            if (redirectUrl != null && mDelegate.openURL(redirectUrl)) {
                mReportService.reportClick(mAd, redirectUrl);
            }

            mDelegate.onClickedAd(this);
        }
    }

    @Override
    public void onUserRequestedClose(AdContainer adContainer) {
        // Order matters. A video over a resized banner is closed first, then a video over an
        // expanded banner. Only when neither exists does the expanded state itself collapse.
        if (!handleCloseVideoForResizedUpBanner()) {
            if (!handleCloseVideoForExpandedBanner()) {
                handleCloseExpanded();
            }
        }
    }

    @Override
    public void onVideoDidComplete(final ZAPVideoView view) {
        if (view == mVideoView) {
            hideVideoView(true, null);
            // Closing is allowed only after a full playback. Failure just hides the video.
            mDelegate.setCloseAllowed();
        }
    }

    @Override
    public void onVideoDidLoad(final ZAPVideoView view) {
        if (mDelegate != null) {
            mDelegate.restartCloseDelay();
        }
    }

    @Override
    public void onVideoFailedToLoad(final ZAPVideoView view) {
        if (view == mVideoView) {
            hideVideoView(false, "Error, failed to load the video");
        }
    }

    /**
     * Unlike onRedirectRequested, the click is reported whether or not openURL succeeded, as long
     * as shouldReportClick is true.
     */
    protected void openWithUrl(final String url, final boolean shouldReportClick) {
        if (mDelegate != null) {
            // Attempt to open the URL
            mDelegate.openURL(url);

            // If an expanded container exists and we've been expanded, then attempt to close it.
            if (mExpandedAdContainer != null && mIsExpanded && mAd.shouldCloseOnClickthrough()) {
                mExpandedAdContainer.closeAd();
            }

            // Report
            if (shouldReportClick) {
                mReportService.reportClick(mAd, url);
            }

            // Delegate callback
            mDelegate.onClickedAd(this);
        }
    }

    // CreativeAdapter requestClose override
    @Override
    public void requestClose() {
        this.handleClose();
    }

    @Override
    public void showAd(final AdContainer adContainer) {
        this.mContainer = adContainer;

        // Rebased onto the new container's activity so the web view's context matches its host.
        mContext.setBaseContext(mContainer.getContext());

        updateCloseButton();
        mContainer.showAd(mWebView);

        // A video that started before this container existed is shown on it as an overlay again.
        if (null != mVideoView) {
            mContainer.showAdOverlayCentred(mVideoView);
        }
    }

    @Override
    public void showToast(final String text, final int duration_seconds) {
        // Zero or negative durations show nothing. 1 to 2 seconds use the short length, and 3 or
        // more use the long one.
        if (duration_seconds > 0) {
            final int length = duration_seconds > MAX_SHORT_TOAST_DURATION ?
                    Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

            final Toast toast = Toast.makeText(mWebView.getContext(), text, length);

            // A text toast has its own view only below target SDK 30; the text is centred there.
            if (toast.getView() != null) {
                final TextView view = (TextView) toast.getView()
                        .findViewById(android.R.id.message);
                view.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            toast.show();
        }
    }

    protected boolean supportsInternalFeatures() {
        // By default we don't support any internal features. Subclasses may override
        // this to enable them.
        return false;
    }

    @Override
    public void videoReportQuartile(final int quartile) {
        mReportService.reportQuartile(mAd, quartile);
    }

    @Override
    public void videoReportStop(final long elapsedSeconds, final long remainingSeconds) {
        mReportService.reportStop(mAd, elapsedSeconds, remainingSeconds);
    }
}
