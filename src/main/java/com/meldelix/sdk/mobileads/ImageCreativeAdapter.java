/*
 * Shows an image ad by filling a raw HTML template with the image URL, a redirect command URL and
 * a vertical position, then loading it into a WebAdView. loadAd builds the view and page, and the
 * web view client reports the first finished load or any error to the delegate. A navigation to
 * the redirect command becomes a click. showAd hands the loaded view to the container, so loadAd
 * must run first. validateAd adds a URL check on the payload, and destroyAd detaches and destroys
 * the view.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

class ImageCreativeAdapter extends BaseCreativeAdapter {

    /** Where the image is shown; interstitials centre it vertically. */
    enum PlacementType { Banner, Interstitial }

    /** Commands the image page gives by navigating to their URL. */
    static class Bridge {
        enum Command {
            /**
             * Matched by prefix in shouldOverrideUrlLoading, so a URL with extra text after this
             * one still counts as a click.
             */
            REDIRECT("imageadapter://redirect");

            final String mCommandUrl;

            Command(String commandUrl) {
                mCommandUrl = commandUrl;
            }
        }
    }

    /**
     * Tells the adapter when its page first finished loading or failed, and turns the redirect
     * command into a click.
     */
    static class ImageCreativeAdapterWebViewClient extends WebViewClient {
        private final ImageCreativeAdapter mAdapter;

        ImageCreativeAdapterWebViewClient(ImageCreativeAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the first finished load reports onLoadedAd; later page finishes in the same
            // view are ignored.
            if (mAdapter.mFirstLoad) {
                mAdapter.mFirstLoad = false;
                if (mAdapter.mDelegate != null) {
                    mAdapter.mDelegate.onLoadedAd(mAdapter);
                }
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith(Bridge.Command.REDIRECT.mCommandUrl)) {
                mAdapter.doClick();
                // Returning true stops the WebView from navigating to the command URL; any other
                // URL returns false and loads normally.
                return true;
            }
            return false;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Not limited to the first load, so every error the view reports reaches the delegate.
            if (mAdapter.mDelegate != null) {
                mAdapter.mDelegate.onFailedToLoadAd(mAdapter, description);
            }
        }
    }

    private final PlacementType mPlacementType;

    private WebAdView mWebView;

    private final String TOP = "top";
    private final String CENTER = "center";

    /**
     * Package-visible so the web view client can clear it after the first onPageFinished.
     */
    boolean mFirstLoad = true;

    ImageCreativeAdapter(LineItem content,
            PlacementType placementType,
            CreativeAdapterDelegate delegate,
            AdReportService reportService) {
        super(content, delegate, reportService);

        mPlacementType = placementType;
    }

    private String getHTMLData(Context context) {

        String response = ZMobileAdUtils.readRawTextFile(context,
                AdResource.raw.format.id(context));

        String verticalPosition = (mPlacementType == PlacementType.Interstitial) ? CENTER
                : TOP;

        String[] placeholders = { "%%IMAGE_URL%%", "%%REDIRECT_URL%%",
                "%%VERTICAL_POSITION%%" };
        String[] replacements = { mContent.getPayload(),
                Bridge.Command.REDIRECT.mCommandUrl, verticalPosition };

        // Each placeholder is replaced by the value at the same index; for an interstitial,
        // %%VERTICAL_POSITION%% becomes center, and for a banner it becomes top.
        return TextUtils.replace(response, placeholders, replacements)
                .toString();
    }

    /** {@inheritDoc} */
    @Override
    public void destroyAd() {

        if (mWebView != null) {

            // Detached from its parent before destroy so the container no longer holds a destroyed
            // view.
            ViewGroup parent = (ViewGroup) mWebView.getParent();

            if (parent != null)
                parent.removeView(mWebView);

            // Let's clear out any content in the webview
            mWebView.removeAllViews();
            mWebView.destroy();

            // Set to null so onAdHidden, onAdVisible and a second destroyAd skip the view.
            mWebView = null;
        }

        super.destroyAd();
    }

    /** {@inheritDoc} */
    @Override
    public void doExplicitClick() {
        doClick();
    }

    /** {@inheritDoc} */
    @Override
    public void loadAd(Activity activity) {

        mWebView = new WebAdView(activity);

        mWebView.setScrollingEnabled(false);
        mWebView.setWebViewClient(new ImageCreativeAdapterWebViewClient(
                this));
        mWebView.loadHTMLData(mContent.getPayloadBaseUrl(),
                getHTMLData(activity));
    }

    /** {@inheritDoc} */
    @Override
    @TargetApi(11)
    public void onAdHidden() {
        // WebView.onPause and onResume exist only from API 11, so older devices skip them.
        if (Build.VERSION.SDK_INT >= 11) {

            if (mWebView != null)
                mWebView.onPause();
        }
    }

    /** {@inheritDoc} */
    @Override
    @TargetApi(11)
    public void onAdVisible() {
        if (Build.VERSION.SDK_INT >= 11) {

            if (mWebView != null)
                mWebView.onResume();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void showAd(AdContainer container) {

        mContainer = container;
        // Passes whatever loadAd created; if called before loadAd, it passes null.
        mContainer.showAd(mWebView);
    }

    /** {@inheritDoc} */
    @Override
    public AdValidation validateAd() {

        AdValidation result = super.validateAd();

        // The URL is checked only when base validation passed, so an earlier error message is
        // kept.
        if (result.isValid() && !URLUtil.isValidUrl(mContent.getPayload())) {
            
            result.errorMessage = "IMAGE payload is not a valid URL";
        }

        return result;
    }
}
