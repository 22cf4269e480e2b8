/*
 * WebView subclass that hosts an MRAID ad. It applies restrictive web settings, installs its own
 * clients and refuses replacements, loads MRAIDContent asynchronously and drives the MRAID
 * handshake through MRAIDBridge. A load runs from loadMRAIDContent to content.load on an executor,
 * then onLoadedMRAIDContent loads the HTML; on page finish onPageFinished sends the initial state
 * and the ready event, and onStart reports onLoaded once. The three handshake flags are true when
 * idle and false while a load is pending, and clearView resets them to idle. Viewability is
 * recomputed on attach, visibility, focus and pause changes, and it is sent to the bridge only
 * when it changes.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDDefaultCache;

import java.util.concurrent.Executor;

import org.json.JSONObject;

@SuppressLint({"ViewConstructor", "NewApi"})
public class MRAIDWebView extends WebView
{
    // Each constant precomputes its change-event JSON; for example, Inline gives {"placementType":
    // "inline"}.
    static public enum PlacementType
    {
        Inline("inline"),
        Interstitial("interstitial");

        private final String mJsonValue;

        PlacementType(String action)
        {
            this.mJsonValue = "{\"placementType\": \"" + action + "\"}";
        }

        public String getJson()
        {
            return this.mJsonValue;
        }
    }

    // For example, Expanded gives {"state": "expanded"}.
    static public enum ViewState
    {
        Loading("loading"),
        Default("default"),
        Expanded("expanded"),
        Resized("resized"),
        Hidden("hidden");

        private final String mJsonValue;

        ViewState(String action)
        {
            this.mJsonValue = "{\"state\": \"" + action + "\"}";
        }

        public String getJson()
        {
            return this.mJsonValue;
        }
    }

    // The boolean is written unquoted, so Visible gives {"viewable": true}.
    static public enum Viewable
    {
        Visible(true),
        Invisible(false);

        private String mJsonValue;

        Viewable(boolean visible)
        {
            this.mJsonValue = "{\"viewable\": " + Boolean.toString(visible) + "}";
        }

        public String getJson()
        {
            return this.mJsonValue;
        }
    }

    static public final String MRAID_VERSION = "1.0"; 

    static private final String LOG_TAG = MRAIDWebView.class.getSimpleName();

    public JSONObject orientationProperties;

    private final MRAIDWebViewClient mClient = new MRAIDWebViewClient();
    private final MRAIDWebChromeClient mChromeClient = new MRAIDWebChromeClient(this);
    private final MRAIDBridge mBridge = new MRAIDBridge(this);

    private final MRAIDDelegate mDelegate;
    private final MRAIDCache mCache;
    // The three flags are true when idle. onLoadedMRAIDContent sets all three to false, and the
    // handshake sets them back to true.
    private boolean mIsPageLoadComplete = true;
    private boolean mIsStartComplete = true;
    private boolean mOnStartWasCalled = true;
    private LineItem mLineItem = null;
    private MRAIDContent mContent = null;
    // Last content whose asynchronous load completed; it is replayed once a clear finishes.
    // Written from the completion callback.
    MRAIDContent mLoadedContent = null;
    private Viewable mViewableState = Viewable.Invisible;
    private ViewState mViewState = ViewState.Loading;
    private PlacementType mPlacementType = PlacementType.Interstitial;
    // Set by clearView until about:blank finishes; while it is set, completed loads are only
    // recorded and not displayed.
    boolean mIsClearing = false;
    private boolean mIsPaused = false;
    // Needed by updateViewableState because viewability requires the view to be attached.
    private boolean mAttachedToWindow = false;

    private boolean mTransparentBackground = false;

    public MRAIDWebView(Context context, MRAIDDelegate delegate)
    {
        this(context, delegate, new MRAIDDefaultCache());
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public MRAIDWebView(Context context, MRAIDDelegate delegate, MRAIDCache cache)
    {
        super(context);
        
        // Rejected at construction because the shown code calls the delegate without any null
        // checks.
        if (delegate == null)
        {
            throw new NullPointerException("delegate == null");
        }

        mDelegate = delegate;
        mCache = cache;

        // Calls super because this class's own setters refuse replacement and only log.
        super.setWebChromeClient(mChromeClient);
        super.setWebViewClient(mClient);

        // Opaque black background by default.
        setBackgroundColor(Color.BLACK);

        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= 16)
        {
            // Prevent access to local files.
            getSettings().setAllowFileAccess(false);
        }

        if (Build.VERSION.SDK_INT >= 11)
        {
            // Prevent access to content providers.
            getSettings().setAllowContentAccess(false);
        }

        if (Build.VERSION.SDK_INT >= 16)
        {
            // Prevent file URLs from accessing other files and origins.
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= 19 && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            // Enable remote web contents debugging on Kitkat for debuggable builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (supportsMediaPlaybackRequiresUserGesture())
        {
            // Lets ad media autoplay without a tap on API 17 and later.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    // Combined with supportsLayerType in onPageFinished, so a software layer is used only on API
    // 11 through 15.
    private boolean requiresSofwareLayerForTransparency()
    {
        // Transparent backgrounds use software rendering below API level 16.
        return (Build.VERSION.SDK_INT < 16);
    }

    private boolean supportsLayerType()
    {
        return Build.VERSION.SDK_INT >= 11;
    }

    private boolean supportsMediaPlaybackRequiresUserGesture()
    {
        return android.os.Build.VERSION.SDK_INT >= 17;
    }

    private boolean supportsPause()
    {
        return android.os.Build.VERSION.SDK_INT >= 11;
    }

    @Override
    public void clearView()
    {
        // The bridge is marked not ready so the blank page receives no MRAID messages. The flags
        // return to idle so no stale onLoaded or failure is reported. mContent is cleared so
        // loadMRAIDContent accepts even the same content object again. mIsClearing is set before
        // loadUrl so that the blank page's finish is recognized.
        mBridge.setReady(false);
        mContent = null;
        mIsPageLoadComplete = true;
        mIsStartComplete = true;
        mOnStartWasCalled = true;
        mChromeClient.onHideCustomView();
        mIsClearing = true;
        this.loadUrl("about:blank");
        destroyDrawingCache();
        clearCache(false);
        clearHistory();
    }

    @Override
    public void destroy()
    {
        // Clears first so any custom view is hidden through the delegate before the WebView is
        // destroyed.
        clearView();
        super.destroy();
    }

    public void enableTransparentBackground()
    {
        mTransparentBackground = true;

        // Remove any background color so one can see through MRAIDWebView to the views below if necessary.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void enableTransparentBackground(float alpha)
    {
        mTransparentBackground = true;

        // Remove any background color so one can see through MRAIDWebView to the views below if necessary.
        setBackgroundColor(Color.argb((int)(alpha * 255.0f), 0, 0, 0));
    }

    public MRAIDBridge getBridge()
    {
        return mBridge;
    }

    MRAIDCache getCache()
    {
        return mCache;
    }

    MRAIDDelegate getDelegate()
    {
        return mDelegate;
    }

    public LineItem getLineItem()
    {
        return mLineItem;
    }

    public PlacementType getPlacementType()
    {
        return mPlacementType;
    }

    public ViewState getViewState()
    {
        return mViewState;
    }

    public Viewable getViewableState()
    {
        return mViewableState;
    }

    public boolean isJavascriptLoggingEnabled()
    {
        return mChromeClient.isJavascriptLoggingEnabled();
    }

    public boolean isMRAIDExtensionEnabled()
    {
        return mBridge.isExtensionEnabled();
    }

    public boolean isMRAIDInternalEnabled()
    {
        return mBridge.isInternalEnabled();
    }

    boolean isPageLoadComplete()
    {
        return mIsPageLoadComplete;
    }

    public boolean isTransparent()
    {
        return mTransparentBackground;
    }

    public void loadMRAIDContent(MRAIDContent content)
    {
        // Load on the shared service thread pool.
        loadMRAIDContent(ServiceThreadPoolExecutor.getSharedThreadPool(), content);
    }

    public void loadMRAIDContent(Executor executor, MRAIDContent content)
    {
        // Passing the same object again does nothing; after clearView, mContent is null, so
        // loading can be repeated.
        if (content != mContent)
        {
            mContent = content;

            content.load(executor, new CompletionBlock<MRAIDContent>()
            {
                @Override
                public void onComplete(MRAIDContent result)
                {
                    // While clearing, the content is loaded once the blank page has finished.
                    if (!mIsClearing)
                    {
                        onLoadedMRAIDContent(result);
                    }

                    // Recorded even when the content has been superseded; onLoadedMRAIDContent
                    // checks identity before using it.
                    mLoadedContent = result;
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        updateViewableState();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation can change sizes, so expanded properties, max
        // size and screen size are sent again.
        mBridge.sendExpandedProperties(this.getContext());
        mBridge.setMaxSize(this.getContext());
        mBridge.setScreenSize(this.getContext());
    }
    
    public void onCustomViewHidden()
    {
        mChromeClient.onHideCustomView();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        updateViewableState();
    }

    void onFailedToStart()
    {
        // A failure is reported only while a load is pending. The flags are then set to idle, so a
        // second error for the same load triggers no further callback.
        if (!mIsPageLoadComplete || !mIsStartComplete)
        {
            mDelegate.onFailedToLoad(this);
        }

        mIsPageLoadComplete = true;
        mIsStartComplete = true;
    }

    protected void onLoadedMRAIDContent(MRAIDContent content)
    {
        // Results for content that has been replaced or cleared in the meantime are ignored.
        if (mContent == content)
        {
            // The state is set directly without a change event, because the bridge may not be
            // ready yet.
            mViewState = ViewState.Loading;
            // Stop playback if the web view is reloaded.
            mChromeClient.onHideCustomView();
            mBridge.setExtensionEnabled(content.isUsingMRAIDExtensions());
            mIsPageLoadComplete = false;
            mIsStartComplete = false;
            mOnStartWasCalled = false;

            if (content.getData() != null)
            {
                // The content URL serves as the base URL, so relative references in the HTML
                // resolve against it.
                loadDataWithBaseURL(content.getURL(), content.getData(), content.getMimeType(), content.getEncoding(), null);
            }
            else
            {
                // clearView nulls mContent, so when about:blank finishes, replaying mLoadedContent
                // fails the identity check and does not loop.
                this.clearView();
                mDelegate.onFailedToLoad(this);
            }
        }
    }

    void onPageFinished(String url)
    {
        if (mTransparentBackground && supportsLayerType() && requiresSofwareLayerForTransparency())
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // This finish belongs to the about:blank page loaded by clearView.
        if (mIsClearing)
        {
            mIsClearing = false;

            // Clearing has finished, so load the last content that completed loading.
            if (mLoadedContent != null)
            {
                // This loads only if the stored content is still mContent, meaning
                // loadMRAIDContent was called after the clear.
                onLoadedMRAIDContent(mLoadedContent);
            }
        }
        else
        {
            // The handshake runs once per load; later page finishes skip it and go only to the
            // start check.
            if (!mIsPageLoadComplete)
            {
                mIsPageLoadComplete = true;
                mBridge.setReady(true);
                mBridge.sendExpandedProperties(this.getContext());
                mBridge.setMaxSize(this.getContext());
                mBridge.setScreenSize(this.getContext());
                // The current position is the screen origin with the full screen size, converted
                // to dips and passed as strings.
                String x = "0.0";
                String y = "0.0";
                String width = Float.toString(Dips.pixelsToFloatDips(mBridge.getScreenSize(this.getContext()).get(0), this.getContext()));
                String height = Float.toString(Dips.pixelsToFloatDips(mBridge.getScreenSize(this.getContext()).get(1), this.getContext()));
                mBridge.setCurrentPosition(x, y, width, height);
                // The order matters: state, viewable, placement and features are sent before
                // fireReadyEvent, so the ad has the full state when it gets the ready event.
                setViewState(ViewState.Default);
                mBridge.sendChangeEvent(mViewableState.getJson());
                mBridge.sendChangeEvent(mPlacementType.getJson());
                // Report the device's supported features to the web view.
                MRAIDSupportedFeatures supportedFeatures = mDelegate.getSupportedFeatures(this);
                mBridge.sendChangeEvent(supportedFeatures.getJson());
                mBridge.sendCommand("fireReadyEvent");
            }
    
            // Without extensions the load completes right away. With extensions, onLoaded waits
            // for onStart, and an onStart that arrived before the page finished is remembered
            // through mOnStartWasCalled.
            if (!isMRAIDExtensionEnabled() || mOnStartWasCalled)
            {
                onStart();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause()
    {
        // The guard makes repeated calls harmless; the WebView's own onPause runs only on API 11
        // and later.
        if (!mIsPaused)
        {
            mIsPaused = true;
            updateViewableState();

            if (this.supportsPause())
            {
                super.onPause();
            }

            mChromeClient.onPause();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume()
    {
        if (mIsPaused)
        {
            mIsPaused = false;
            updateViewableState();

            if (this.supportsPause())
            {
                super.onResume();
            }

            mChromeClient.onResume();
        }
    }

    void onStart()
    {
        // The delegate is told only after the page has finished and only once per load. Setting
        // mOnStartWasCalled records an early call, so onPageFinished can complete it later.
        if (mIsPageLoadComplete && !mIsStartComplete)
        {
            mDelegate.onLoaded(this);
            mIsStartComplete = true;
        }

        mOnStartWasCalled = true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        updateViewableState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        updateViewableState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        updateViewableState();
    }

    public void setIsJavascriptLoggingEnabled(boolean isEnabled)
    {
        mChromeClient.setJavascriptLoggingEnabled(isEnabled);
    }

    public void setLineItem(LineItem lineItem)
    {
        mLineItem = lineItem;
    }

    public void setMRAIDInternalEnabled(boolean isEnabled)
    {
        mBridge.setInternalEnabled(isEnabled);
    }

    public void setPlacementType(PlacementType placementType)
    {
        mPlacementType = placementType;
    }

    protected void setViewState(ViewState viewState)
    {
        mViewState = viewState;
        mBridge.sendChangeEvent(mViewState.getJson());
    }

    protected void setViewableState(Viewable viewableState)
    {
        mViewableState = viewableState;
        mBridge.sendChangeEvent(mViewableState.getJson());
    }

    @Override
    @SuppressWarnings("unused")
    public void setWebChromeClient(WebChromeClient client)
    {
        // A replacement is logged and ignored, because the MRAID handshake depends on the built-in
        // clients.
        Log.e(LOG_TAG, "Replacing MRAIDWebChromeClient is not supported");
    }

    @Override
    @SuppressWarnings("unused")
    public void setWebViewClient(WebViewClient client)
    {
        Log.e(LOG_TAG, "Replacing MRAIDWebViewClient is not supported");
    }

    protected void updateViewableState()
    {
        Viewable viewableState = Viewable.Invisible;

        // The view is visible only if all five conditions hold. For example, losing window focus
        // while attached makes it Invisible.
        if (mAttachedToWindow && !mIsPaused && (getVisibility() == View.VISIBLE) && (getWindowVisibility() == View.VISIBLE) && (this.hasWindowFocus()))
        {
            viewableState = Viewable.Visible;
        }

        // A change event is sent only on a transition, not on every callback.
        if (viewableState != mViewableState)
        {
            setViewableState(viewableState);
        }
    }
 }
