/*
 * Shows an MRAID interstitial ad in its own Activity and reports its lifecycle events.
 * launchActivity packs the content and report settings into Intent extras, but parks the
 * launcher's delegate in a static id-keyed map because objects cannot travel in an Intent.
 * onCreate takes the delegate back out of that map, builds a padded layout with a spinner and a
 * hidden close button, then starts the web view load along with two delayed runnables: a load
 * timeout and a close-button delay. Web view callbacks are routed through an anonymous delegate
 * into this activity's package-private methods. Closing calls finish, and onStop or onDestroy then
 * tell the delegate and report a dismissed or failed event exactly once.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEventFactory;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.resource.ZAPImage;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an instanced MRAID advertisement in a real Activity
 */
public class MRAIDActivity extends Activity {

    /**
     * Applied as a raw layout margin on every side of the container, and only for the translucent,
     * non-fullscreen variant.
     */
    private static final int DEFAULT_MARGIN = 20;
    /**
     * Alpha on the 0..255 scale for the black backdrop of the translucent variant, so 102 gives
     * about 40% opacity.
     */
    private static final int DEFAULT_ALPHA = 102;
    /**
     * A delay of zero makes the close button eligible right after onCreate. This value also
     * replaces any negative delay.
     */
    private static final int DEFAULT_CLOSE_DELAY = 0;
	/**
	 * Load timeout in seconds, used when the extra is absent and also when the supplied value is
	 * zero or negative.
	 */
	private static final int DEFAULT_LOAD_TIMEOUT = 12;

    /**
     * Package-visible so that MRAIDReportParameters can log under the same tag.
     */
    static final String LOG_TAG = MRAIDActivity.class.getSimpleName();
    /**
     * Source of delegate ids. getAndIncrement hands concurrent launches distinct ids starting at
     * 0, so -1 can serve as the "no id" value in onCreate.
     */
    private static final AtomicInteger sNextDelegateId = new AtomicInteger();
    /**
     * Maps ids to waiting delegates. launchActivity adds an entry and onCreate removes it.
     * SparseArray is not thread-safe, so every access synchronizes on the map.
     */
    private static final SparseArray<MRAIDActivityDelegate> sDelegates = new SparseArray<MRAIDActivityDelegate>();

    // Delegate that actually implements calls
    private MRAIDActivityDelegate mDelegate = null;

    /**
     * Parent of the progress bar, the close button, the web view once loaded, and any custom view.
     */
    private RelativeLayout mContainerLayout;
    private View mProgressBar;
    private View mCloseButton;
    /**
     * When true, every openURL call closes the ad, whether or not the URL actually opened.
     */
    private boolean mCloseOnClickThru = false;
    /**
     * Set by the web content. When true, the built-in close button stays hidden, but the back
     * button still closes once the delay has elapsed.
     */
    private boolean mUseCustomClose = false;

    private MRAIDWebView mWebView;
    /**
     * Set once the close-delay runnable fires. It gates the back button and decides whether
     * useCustomClose may change the button's visibility.
     */
    private boolean mCloseDelayComplete = false;
    /**
     * Set after the first loadComplete call, whatever its outcome, so later calls such as the
     * timeout firing after a successful load are ignored.
     */
    private boolean mLoadComplete = false;
    /**
     * Chooses between the failure and dismissal paths in notifyDelegateAdFinished.
     */
    private boolean mFailed = false;
    /**
     * Guards the once-only delegate notification, because both onStop and onDestroy, and sometimes
     * close, can call notifyDelegateAdFinished.
     */
    private boolean mNotifiedDelegateAdFinished = false;

    private FrameLayout mPaddingLayout;
    /**
     * At most one custom view at a time. While it is non-null, the web view is hidden.
     */
    private View mCustomView;
    /**
     * Set by playVideo only when the video view was shown. hideView calls it once and clears it.
     */
    MRAIDDelegate.PlayVideoCallback mVideoCallback;

    private boolean mReportImpressionEvents = false;
    private MRAIDReportParameters mReportParameters = null;
    /**
     * Makes sure only the first successful click-through is reported.
     */
    private boolean mReportedClick = false;
    /**
     * Makes sure only the first credit produces a client-complete event.
     */
    private boolean mReportedCredit = false;
    /**
     * Reset in onCreate. The failure duration is measured from this time.
     */
    private long mStartTime = System.currentTimeMillis();
    /**
     * Set when the load succeeds. The dismissal duration is measured from this time.
     */
    private long mDisplayTime = System.currentTimeMillis();

    /**
     * Stores the delegate under a fresh id and returns that id. Only the id goes into the Intent,
     * and onCreate looks the delegate up by it.
     */
    protected static int addDelegate(MRAIDActivityDelegate lDelegate) {
        int lCurrentId = sNextDelegateId.getAndIncrement();
        synchronized (sDelegates) {
            sDelegates.put(lCurrentId, lDelegate);
        }
        return lCurrentId;
    }

    /**
     * The button starts GONE and is pinned to the top right. onCloseDelayComplete or
     * useCustomClose make it visible later.
     */
    private View createCloseButton(RelativeLayout parent) {
        ImageButton lCloseButton = new ImageButton(this);
        lCloseButton.setBackgroundDrawable(createCloseButtonDrawable());
        lCloseButton.setVisibility(View.GONE);
        lCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        parent.addView(lCloseButton, lLayoutParams);
        return lCloseButton;
    }

    /**
     * StateListDrawable picks the first matching state, so pressed shows the "on" bitmap, focused
     * shows "off", and the WILD_CARD entry, added last, is the fallback for every other state.
     */
    private Drawable createCloseButtonDrawable() {
        BitmapDrawable lOnState = ZAPImage.getCloseButtonOnDrawable(this);
        BitmapDrawable lOffState = ZAPImage.getCloseButtonOffDrawable(this);

        StateListDrawable lStates = new StateListDrawable();
        lStates.addState(new int[] { android.R.attr.state_pressed }, lOnState);
        lStates.addState(new int[] { android.R.attr.state_focused }, lOffState);
        lStates.addState(StateSet.WILD_CARD, lOffState);
        return lStates;
    }

    /**
     * The spinner is centered and stays until a successful loadComplete removes it from the
     * container.
     */
    private View createProgressBar(RelativeLayout parent) {
        ProgressBar lProgressBar = new ProgressBar(this);
		lProgressBar.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(lProgressBar, lLayoutParams);
		return lProgressBar;
	}

	/**
	 * Creates an activity according to parameters. The activity can be full screen
	 * or translucent.
	 *
	 * @param aActivity Activity used to start the ad activity
	 * @param aURL If html is not specified, url is source for content.
	 * @param aHTML If specified, html is content.
	 * @param aBaseURL If html is specified, baseURL applies to it.
	 * @param aLoadTimeoutSeconds If content not loaded or failed in this time,
	 *        close.  If <=0, set to a default time.
	 * @param aCloseDelaySeconds Close button will be displayed after this many seconds.
	 *        If negative, set to 0.
	 * @param aCloseOnClickThru If true, close on click thru
	 * @param aSupportsInternalEvents If true, web content supports internal events.
	 * @param aFullscreen If true, use a fullscreen activity, otherwise use a translucent
	 *        activity.
	 * @param aReportParameters Report parameters
	 * @param aReportImpressionEvents If true, report impression events
	 * @param aDelegate Delegate to notify of events
	 */
	@SuppressWarnings("deprecation")
	public static boolean launchActivity(Activity aActivity,
										 String aURL,
										 String aHTML,
										 String aBaseURL,
										 int aLoadTimeoutSeconds,
										 int aCloseDelaySeconds,
										 boolean aCloseOnClickThru,
										 boolean aSupportsInternalEvents,
										 boolean aFullscreen,
										 MRAIDReportParameters aReportParameters,
                                         boolean aReportImpressionEvents,
										 MRAIDActivityDelegate aDelegate) {

        // The method returns false and starts nothing when both URL and HTML are empty, or when
        // the delegate or report parameters are null. It returns true as soon as startActivity is
        // called, before the activity has run.
        boolean lSuccess = false;
        if ((!TextUtils.isEmpty(aURL) || !TextUtils.isEmpty(aHTML)) && aDelegate != null &&
                aReportParameters != null) {

            // Add delegate to static set and get its id
            int lDelegateId = MRAIDActivity.addDelegate(aDelegate);

            // JSON objects and the token are turned into strings because Intent extras cannot hold
            // them. onCreate rebuilds them with the string constructor of MRAIDReportParameters.
            // Null values stay null.
            JSONObject lToken = null;
            if (aReportParameters.token != null) {
                lToken = aReportParameters.token.getToken();
            }
            String lContextParameters = aReportParameters.contextParameters != null ? aReportParameters.contextParameters.toString() : null;
            String lEventParameters = aReportParameters.eventParameters != null ? aReportParameters.eventParameters.toString() : null;
            String lTokenString = lToken != null ? lToken.toString() : null;
            // Fullscreen uses this class. Otherwise the translucent activity class is started.
            Class lActivityClass = aFullscreen ? MRAIDActivity.class : MRAIDActivityTranslucent.class;

            Intent lActivityIntent = new Intent(aActivity, lActivityClass);
            lActivityIntent.putExtra(MRAIDActivityBundle.URL, aURL);
            lActivityIntent.putExtra(MRAIDActivityBundle.HTML, aHTML);
            lActivityIntent.putExtra(MRAIDActivityBundle.BaseUrl, aBaseURL);
            // Timeout and delay are passed through raw. Non-positive and negative values are
            // normalized in onCreate.
            lActivityIntent.putExtra(MRAIDActivityBundle.LoadTimeoutSeconds, aLoadTimeoutSeconds);
            lActivityIntent.putExtra(MRAIDActivityBundle.CloseDelaySeconds, aCloseDelaySeconds);
            lActivityIntent.putExtra(MRAIDActivityBundle.CloseOnClickThru, aCloseOnClickThru);
            lActivityIntent.putExtra(MRAIDActivityBundle.Fullscreen, aFullscreen);
            lActivityIntent.putExtra(MRAIDActivityBundle.SupportsInternal, aSupportsInternalEvents);
            lActivityIntent.putExtra(MRAIDActivityBundle.ReportEventParameters, lEventParameters);
            lActivityIntent.putExtra(MRAIDActivityBundle.ReportClientId, aReportParameters.clientId);
            lActivityIntent.putExtra(MRAIDActivityBundle.ReportContextParameters, lContextParameters);
            lActivityIntent.putExtra(MRAIDActivityBundle.ReportToken, lTokenString);
            lActivityIntent.putExtra(MRAIDActivityBundle.ReportImpressionEvents, aReportImpressionEvents);
            lActivityIntent.putExtra(MRAIDActivityBundle.DelegateId, lDelegateId);

            aActivity.startActivity(lActivityIntent);

            lSuccess = true;
        }

        return lSuccess;
	}

    /**
     * Hardware acceleration as a window flag needs API level 11 or higher.
     */
    private boolean supportHardwareAcclerationAndTransparency() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /*
    == Methods called by the MRAID web view delegate
     */

    void close() {
        // finish runs only once, even if close is called again by the back button, the web view
        // and click-through.
        if (!isFinishing()) {
            finish();
        }

        // Without a window, the delegate is told here instead of waiting for onStop or onDestroy.
        // The once-only flag in notifyDelegateAdFinished stops a second notification.
        if (getWindow() == null) {
            // Activity already torn down, so notify here.
            notifyDelegateAdFinished();
        }
    }

    /**
     * Every credit is forwarded to the delegate, but only the first one reports a client-complete
     * event.
     */
    void credit(String aIdentifier, String aEventName) {
        mDelegate.credit(aIdentifier, aEventName);
        if (!mReportedCredit) {
            mReportedCredit = true;
            report(AdEventFactory.activityClientComplete(getEventParameters()));
        }
    }

    /**
     * Returns null when the report parameters are absent or the event JSON failed to parse.
     */
    JSONObject getEventParameters() {
        return mReportParameters != null ? mReportParameters.eventParameters : null;
    }

    /**
     * Only the current custom view is removed. Any other view, or any call after finishing starts,
     * is ignored. The web view is shown again and the pending video callback gets the outcome
     * once.
     */
    void hideView(View aView, final boolean aComplete, final String aErrorMessage) {
        if (!isFinishing() && aView == mCustomView) {
            mCustomView = null;
            mContainerLayout.removeView(aView);
            mWebView.setVisibility(View.VISIBLE);
            if (mVideoCallback != null) {
                mVideoCallback.onComplete(aComplete, aErrorMessage);
                mVideoCallback = null;
            }
        }
    }

    /**
     * Only the first call acts, and only while the activity is not finishing. For example, if
     * onLoaded arrives at 3 s, the 12 s timeout later calls loadComplete(false) and does nothing.
     */
    void loadComplete(boolean aSuccess) {
        if (!mLoadComplete && !isFinishing()) {
            if (aSuccess) {
                mDisplayTime = System.currentTimeMillis();
                if (mReportImpressionEvents) {
                    report(AdEventFactory.impression(getEventParameters()));
                }
                // The displayed-ad duration is the load time. For example, a start at 1000 ms and
                // display at 3500 ms report 2500.
                report(AdEventFactory.displayedAd(getEventParameters(), mDisplayTime - mStartTime, 0));

                // Remove progress bar and show mWebView
                mContainerLayout.removeView(mProgressBar);

                // The web view is added only now, so the spinner is the only thing visible during
                // loading. The close button is then raised so the full-size web view does not
                // cover it.
                RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mContainerLayout.addView(mWebView, lLayoutParams);
                mCloseButton.bringToFront();

                // A custom view shown before the load finished was hidden by showView, so it is
                // revealed here.
                if (mCustomView != null) {
                    mCustomView.setVisibility(View.VISIBLE);
                }

                mDelegate.onDisplayed();

            } else {
                // Load failed.  Finish activity.
                mFailed = true;
                // mFailed is set before close so that the final notification takes the failure
                // path.
                close();
            }
        }

        // This is set outside the guard, so a load result arriving while finishing still blocks
        // later calls.
        mLoadComplete = true;
    }

    /**
     * Tells the delegate onFailedToDisplay or onDismissed at most once, then reports a failed
     * event timed from start or a dismissed event timed from display. For example, display at 3000
     * ms and dismissal at 10000 ms give 7000.
     */
    void notifyDelegateAdFinished() {
        if (!mNotifiedDelegateAdFinished) {
            // If no mDelegate, probably because of failure due to the
            // mDelegate being gone, don't call delegate.
            if (mDelegate != null) {
                if (mFailed) {
                    mDelegate.onFailedToDisplay();
                } else {
                    mDelegate.onDismissed();
                }
            }

            // Report
            AdEvent lEvent;
            if (!mFailed) {
                long lDuration = System.currentTimeMillis() - mDisplayTime;
                lEvent = AdEventFactory.dismissedAd(getEventParameters(), lDuration);
            } else {
                long lDuration = System.currentTimeMillis() - mStartTime;
                lEvent = AdEventFactory.failedAd(getEventParameters(), lDuration, 0,
                                                 AdEvent.FailedAdCause.DisplayFailed, "MRAIDActivity failed to dispaly ad");
            }
            report(lEvent);
        }
        // This is set even when the guard skipped the body, which keeps the method idempotent.
        mNotifiedDelegateAdFinished = true;
    }

    /*
    == Events from activity
     */

    @Override
    public void onBackPressed() {
        // Back is ignored until the close delay has elapsed, whether or not custom close is in
        // use.
        if (mCloseDelayComplete) {
            close();
        }
    }

    /**
     * Runs on the UI thread from the posted runnable. With custom close, only the flag changes and
     * the button stays hidden.
     */
    void onCloseDelayComplete() {
        mCloseDelayComplete = true;

        if (!mUseCustomClose) {
            mCloseButton.setVisibility(View.VISIBLE);
            mCloseButton.bringToFront();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field initializer ran when the object was built, so the start time is taken again
        // here for the load-time measurement.
        mStartTime = System.currentTimeMillis();
        // The hardware volume keys control media volume while the ad is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle lExtras = getIntent().getExtras();
        // With no extras, there are no report parameters or delegate, so the failure path finishes
        // the activity and report does nothing.
        if (lExtras == null) {
            loadComplete(false);
        } else {
            String lURL = lExtras.getString(MRAIDActivityBundle.URL);
            String lHTML = lExtras.getString(MRAIDActivityBundle.HTML);
            String lBaseUrl = lExtras.getString(MRAIDActivityBundle.BaseUrl);
            // The defaults apply only when a key is missing. Values that are present are
            // range-checked further down.
            int lTimeoutSeconds = lExtras.getInt(MRAIDActivityBundle.LoadTimeoutSeconds, DEFAULT_LOAD_TIMEOUT);
            int lCloseDelaySeconds = lExtras.getInt(MRAIDActivityBundle.CloseDelaySeconds, DEFAULT_CLOSE_DELAY);

            boolean lSupportsInternalEvents = lExtras.getBoolean(MRAIDActivityBundle.SupportsInternal, false);
            boolean lFullScreen = lExtras.getBoolean(MRAIDActivityBundle.Fullscreen, false);
            String lEventParameters = lExtras.getString(MRAIDActivityBundle.ReportEventParameters);
            // A missing client id reads as 0.
            int lClientId = lExtras.getInt(MRAIDActivityBundle.ReportClientId);
            String lContextParameters = lExtras.getString(MRAIDActivityBundle.ReportContextParameters);
            String lToken = lExtras.getString(MRAIDActivityBundle.ReportToken);
            boolean lReportImpressionEvents = lExtras.getBoolean(MRAIDActivityBundle.ReportImpressionEvents, false);

            mReportParameters = new MRAIDReportParameters(lToken, lContextParameters, lEventParameters, lClientId);
            mReportImpressionEvents = lReportImpressionEvents;
            // -1 marks a missing id, so the map lookup is skipped.
            int lDelegateId = lExtras.getInt(MRAIDActivityBundle.DelegateId, -1);
            mCloseOnClickThru = lExtras.getBoolean(MRAIDActivityBundle.CloseOnClickThru, false);

            // Get and delete happen under the lock, so each id is consumed once. A second onCreate
            // with the same extras finds no delegate and takes the failure path.
            if (lDelegateId >= 0) {
                synchronized(sDelegates) {
                    mDelegate = sDelegates.get(lDelegateId);
                    sDelegates.delete(lDelegateId);
                }
            }

            // The ad fails immediately when there is no content at all or the delegate could not
            // be found.
            if ((TextUtils.isEmpty(lURL) && TextUtils.isEmpty(lHTML)) || mDelegate == null) {
                loadComplete(false);

            } else {
                // Enable layout window manager flag for hardware acceleration and
                // translucency for Honeycomb SDK version and greater
                if (supportHardwareAcclerationAndTransparency()) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }

                // Create a padded layout for the entire ad.
                mPaddingLayout = new FrameLayout(this);
                // Fullscreen gets an opaque black backdrop. The translucent variant gets 40% black
                // so the underlying screen shows through.
                if (lFullScreen) {
                    mPaddingLayout.setBackgroundColor(Color.BLACK);
                } else {
                    mPaddingLayout.setBackgroundColor(Color.argb(DEFAULT_ALPHA, 0, 0, 0));
                }
                mContainerLayout = new RelativeLayout(this);
                mContainerLayout.setBackgroundColor(Color.TRANSPARENT);

                FrameLayout.LayoutParams lPaddingLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
                // Margins only for the translucent variant, leaving a band of the dimmed backdrop
                // around the ad.
                if (!lFullScreen) {
                    lPaddingLayoutParams.setMargins(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN);
                }
                mPaddingLayout.addView(mContainerLayout, lPaddingLayoutParams);

                // The progress bar is added before the close button, so the button is drawn on
                // top. The web view is added later in loadComplete.
                mProgressBar = createProgressBar(mContainerLayout);
                mCloseButton = createCloseButton(mContainerLayout);

                {
                    FrameLayout.LayoutParams lLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    setContentView(mPaddingLayout, lLayoutParams);
                }

                // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds pass to windows
                // behind it.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

                // For example, a timeout of -5 becomes 12 seconds, and a close delay of -3 becomes
                // 0.
                if (lTimeoutSeconds <= 0) {
                    lTimeoutSeconds = DEFAULT_LOAD_TIMEOUT;
                }
                if (lCloseDelaySeconds < 0) {
                    lCloseDelaySeconds = DEFAULT_CLOSE_DELAY;
                }

                // Create web view
                mWebView = new MRAIDWebView(this, new MRAIDBaseDelegate() {

                    @Override
                    public void close(MRAIDWebView aWebView) {
                        MRAIDActivity.this.close();
                    }

                    @Override
                    public void collapse(MRAIDWebView aWebView) {
                        // Collapse and expand only log, and expand tells the content it failed by
                        // returning false.
                        Log.e("MRAID","Collapse");
                    }

                    @Override
                    public void credit(MRAIDWebView aWebView, String aIdentifier, String aEventName) {
                        MRAIDActivity.this.credit(aIdentifier, aEventName);
                    }

                    @Override
                    public boolean expand(MRAIDWebView aWebView) {
                        Log.e("MRAID","Expand");

                        // Not supported
                        return false;
                    }

                    @Override
                    public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView aWebView) {
                        // The false flag is passed for every request from this activity.
                        return new MRAIDSupportedFeatures(MRAIDActivity.this, false);
                    }

                    @Override
                    public void hideView(MRAIDWebView aWebView, View aView) {
                        MRAIDActivity.this.hideView(aView, true, null);
                    }

                    @Override
                    public void onFailedToLoad(MRAIDWebView aWebView) {
                        MRAIDActivity.this.loadComplete(false);
                    }

                    @Override
                    public void onLoaded(MRAIDWebView aWebView) {
                        MRAIDActivity.this.loadComplete(true);
                    }

                    @Override
                    public void openMRAID(MRAIDWebView aWebView, String aMRAIDURL) {
                    }

                    @Override
                    public void openURL(MRAIDWebView aWebView, String aURL) {
                        MRAIDActivity.this.openURL(aURL);
                    }

                    @Override
                    public boolean playVideo(MRAIDWebView aWebView, String aURLString, MRAIDDelegate.PlayVideoCallback aCallback) {
                        // Video completion and load failure both go through hideView, which
                        // restores the web view and reports the outcome to the MRAID callback.
                        // Redirects, quartiles and stop reports are ignored.
                        ZAPVideoView lVideoView = new ZAPVideoView(MRAIDActivity.this, new ZAPVideoViewDelegate() {

                            @Override
                            public void onRedirectRequested(ZAPVideoView aVideoView) {
                                // Not supported through MRAID content
                            }

                            @Override
                            public void onVideoDidComplete(ZAPVideoView aZAPVideoView) {
                                MRAIDActivity.this.hideView(aZAPVideoView, true, null);
                            }

                            @Override
                            public void onVideoDidLoad(ZAPVideoView aZAPVideoView) {
                            }

                            @Override
                            public void onVideoFailedToLoad(ZAPVideoView aZAPVideoView) {
                                MRAIDActivity.this.hideView(aZAPVideoView, false, "Video failed to load");
                            }

                            @Override
                            public void videoReportQuartile(int aQuartile) {
                            }

                            @Override
                            public void videoReportStop(long aElapsedSeconds, long aRemainingSeconds) {
                            }

                        }, Uri.parse(aURLString));

                        // The callback is kept only if the view was shown. If another custom view
                        // is already up, false is returned and the callback is dropped.
                        boolean lSuccess = MRAIDActivity.this.showView(lVideoView);
                        if (lSuccess) {
                            MRAIDActivity.this.mVideoCallback = aCallback;
                        }

                        return lSuccess;
                    }

                    @Override
                    public void report(MRAIDWebView aWebView, String aEventName, JSONObject aParameters) {
                        MRAIDActivity.this.report(aEventName, aParameters);
                    }

                    @Override
                    public boolean resize(MRAIDWebView aWebView, JSONObject aJSONObject, MRAIDBridge aBridge) {
                        // Not supported
                        return false;
                    }

                    @Override
                    public boolean showFacebookRequestDialog(Map<String, String> aParameters, MRAIDDelegate.FacebookRequestDialogCallback aCallback) {
                        // Not supported
                        return false;
                    }

                    @Override
                    public boolean showView(MRAIDWebView aWebView, View aView) {
                        return MRAIDActivity.this.showView(aView);
                    }

                    @Override
                    public void useCustomClose(MRAIDWebView aWebView, boolean aBool) {
                        MRAIDActivity.this.useCustomClose(aBool);
                    }
                });

				// The placement type and internal-event flag are set before content loading
				// starts.
				mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
				mWebView.setMRAIDInternalEnabled(lSupportsInternalEvents);
				mWebView.loadMRAIDContent(new MRAIDContent(lURL, lBaseUrl, lHTML, this));

				// Set transparency for translucent activity
				if (!lFullScreen) {
					// Only the translucent variant makes the web view background transparent, so
					// the dimmed backdrop shows behind the ad content.
					mWebView.enableTransparentBackground();
				}

                // The timeout is always posted. If the load already succeeded, loadComplete
                // ignores it; otherwise it fails the ad. For example, 12 seconds posts at 12000
                // ms.
                mContainerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MRAIDActivity.this.loadComplete(false);
                    }
                }, lTimeoutSeconds * 1000);

                // Posted on the container layout, so it runs on the UI thread after the delay. A
                // delay of 0 still runs after onCreate returns.
                mContainerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This fires once, after the normalized close delay.
                        MRAIDActivity.this.onCloseDelayComplete();
                    }
                }, lCloseDelaySeconds * 1000);
            }
        }
    }

    /**
     * The views and web view are released, and any playing video is stopped. The delegate is
     * notified only when the activity is really finishing, so a configuration-driven destroy stays
     * silent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mContainerLayout != null) {
            mContainerLayout.removeAllViews();
        }
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        if (mCustomView instanceof ZAPVideoView) {
            ((ZAPVideoView) mCustomView).stop();
            mCustomView = null;
        }
        if (isFinishing()) {
            // Usually a no-op, because onStop of a finishing activity has already notified.
            notifyDelegateAdFinished();
        }
    }

    /**
     * Pauses the web view's media and any custom video while the activity is in the background.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();

        // Make WebView pause media content
        mWebView.onPause();

        if (mCustomView instanceof ZAPVideoView) {
            ((ZAPVideoView)mCustomView).pause();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // Make WebView resume media content
        mWebView.onResume();

        // The video restarts only after the load has completed, because before that the custom
        // view is still hidden.
        if (mLoadComplete && mCustomView instanceof ZAPVideoView) {
            ((ZAPVideoView)mCustomView).start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Notifies as soon as a finishing activity leaves the screen, instead of waiting for
        // onDestroy.
        if (isFinishing()) {
            notifyDelegateAdFinished();
        }
    }

    /*
    == MRAIDBaseDelegate calls
     */

    void openURL(String aURLString) {
        // The delegate is told and a click is reported only when URLRedirect.open returns true,
        // and the click is reported only for the first such URL. Close-on-click-thru applies even
        // if the URL did not open.
        if (!isFinishing()) {
            URLRedirect lRedirect = new URLRedirect(aURLString);
            if (lRedirect.open(this)) {
                mDelegate.onWillOpenExternalURL();

                // Report outside click event
                if (!mReportedClick) {
                    mReportedClick = true;
                    report(AdEventFactory.click(getEventParameters(), aURLString));
                }
            }

            if (mCloseOnClickThru) {
                close();
            }
        }
    }

    /**
     * Sends the event asynchronously with the stored client id, token and context parameters. A
     * failed result is only logged. Nothing is sent when the report parameters are null.
     */
    void report(AdEvent aEvent) {
        if (mReportParameters != null) {
            ReportCall lCall = new ReportCall(this, aEvent, mReportParameters.clientId);
            lCall.setToken(mReportParameters.token);
            lCall.copyContextParameters(mReportParameters.contextParameters);
            lCall.execute(new CompletionBlock<ReportResult>() {
                @Override
                public void onComplete(ReportResult aResult) {
                    if (!aResult.isSuccess()) {
                        Log.e(LOG_TAG, "Error (" + aResult.getErrorMessage() + ") sending events: " + aResult.getEvents());
                    }
                }
            });
        }
    }

    /**
     * Builds one event object by copying the stored event parameters first and the web content's
     * parameters second.
     */
    void report(final String aEventName, JSONObject aParameters) {
        if (mReportParameters != null) {
            JSONObjectBuilder lBuilder = new JSONObjectBuilder();
            lBuilder.copyFrom(mReportParameters.eventParameters);
            lBuilder.copyFrom(aParameters);
            report(new AdEvent(aEventName, lBuilder.getJSONObject()));
        }
    }

    /**
     * Returns false when finishing or when a custom view is already shown. A view added before the
     * load completes stays GONE until loadComplete reveals it. The close button is raised above
     * the new view.
     */
    boolean showView(View aView) {
        boolean lSuccess = false;
        if (!isFinishing() && mCustomView == null) {
            mCustomView = aView;
            if (!mLoadComplete) {
                aView.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mContainerLayout.addView(mCustomView, lLayoutParams);
            mCloseButton.bringToFront();

            // Hide web view while the custom view is shown
            mWebView.setVisibility(View.GONE);

            lSuccess = true;
        }

        return lSuccess;
    }

    /**
     * Before the close delay elapses, only the flag is stored and onCloseDelayComplete reads it
     * later. After the delay, the button is hidden or shown at once.
     */
    void useCustomClose(boolean aBool) {
        mUseCustomClose = aBool;
        if (mCloseDelayComplete) {
            if (mUseCustomClose) {
                mCloseButton.setVisibility(View.GONE);
            } else {
                mCloseButton.setVisibility(View.VISIBLE);
                mCloseButton.bringToFront();
            }
        }
    }

    /**
     * Extra keys written by launchActivity and read back by onCreate. Both sides must use these
     * same constants.
     */
    interface MRAIDActivityBundle {
    	String URL = "com.meldelix.sdk.mobileads.mraid.URL";
    	String HTML = "com.meldelix.sdk.mobileads.mraid.HTML";
    	String BaseUrl = "com.meldelix.sdk.mobileads.mraid.BaseUrl";
    	String LoadTimeoutSeconds = "com.meldelix.sdk.mobileads.mraid.LoadTimeoutSeconds";
    	String CloseDelaySeconds = "com.meldelix.sdk.mobileads.mraid.CloseDelaySeconds";
    	String CloseOnClickThru = "com.meldelix.sdk.mobileads.mraid.CloseOnClickThru";

    	String Fullscreen = "com.meldelix.sdk.mobileads.mraid.Fullscreen";
    	String SupportsInternal = "com.meldelix.sdk.mobileads.mraid.SupportsInternal";
    	String ReportEventParameters = "com.meldelix.sdk.mobileads.mraid.ReportEventParameters";
    	String ReportClientId = "com.meldelix.sdk.mobileads.mraid.ReportClientId";
    	String ReportContextParameters = "com.meldelix.sdk.mobileads.mraid.ReportContextParameters";
    	String ReportToken = "com.meldelix.sdk.mobileads.mraid.ReportToken";
    	String ReportImpressionEvents = "com.meldelix.sdk.mobileads.mraid.ReportImpressionEvents";
    	String DelegateId = "com.meldelix.sdk.mobileads.mraid.DelegateId";
    }

    /**
     * Callbacks from the activity to its launcher
     */
    public interface MRAIDActivityDelegate {
    	/**
    	 * Called for every credit from the web content, not only the first.
    	 */
    	void credit(String aIdentifier, String aCreditEvent);
    	/**
    	 * The activity calls onDismissed or onFailedToDisplay, at most once and never both.
    	 */
    	void onDismissed();
    	/**
    	 * Called after a successful load, once the web view has replaced the spinner.
    	 */
    	void onDisplayed();
    	void onFailedToDisplay();
    	/**
    	 * Called only when URLRedirect reported that the URL was opened.
    	 */
    	void onWillOpenExternalURL();
    }

    /**
     * Report settings copied into every event sent by this activity. The object form is used by
     * launchers, and the string form is rebuilt in onCreate from Intent extras.
     */
    public static class MRAIDReportParameters {
    	final ApiToken token;
    	final JSONObject contextParameters;
    	final JSONObject eventParameters;
    	final int clientId;

    	public MRAIDReportParameters(ApiToken aToken, JSONObject aContextParameters, JSONObject aEventParameters, int aClientId) {
    		token = aToken;
    		contextParameters = aContextParameters;
    		eventParameters = aEventParameters;
    		clientId = aClientId;
    	}

    	/**
    	 * Rebuilds the parameters from Intent strings. JSON that fails to parse is logged and its
    	 * field is left null, so events are then sent without those parameters.
    	 */
    	public MRAIDReportParameters(String aToken, String aContextParameters, String aEventParameters, int aClientId) {
    		ApiToken lToken = ApiToken.createTokenFromJSON(aToken);
    		JSONObject lContextParameters = null;
    		if (aContextParameters != null) {
    			try {
    				lContextParameters = new JSONObject(aContextParameters);
    			} catch (JSONException e) {
    				Log.e(MRAIDActivity.LOG_TAG, "Unexpected error parsing contextParameters JSON: " + aContextParameters);
    			}
    		}
    		JSONObject lEventParameters = null;
    		if (aEventParameters != null) {
    			try {
    				lEventParameters = new JSONObject(aEventParameters);
    			} catch (JSONException e) {
    				Log.e(MRAIDActivity.LOG_TAG, "Unexpected error parsing eventParameters JSON: " + aEventParameters);
    			}
    		}

    		token = lToken;
    		contextParameters = lContextParameters;
    		eventParameters = lEventParameters;
    		clientId = aClientId;
    	}
    }
}
