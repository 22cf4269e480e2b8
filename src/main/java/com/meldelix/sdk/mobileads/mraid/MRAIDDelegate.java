/*
 * Callbacks an MRAIDWebView and its clients make to the host app when the ad needs the surrounding
 * UI to act. MRAIDWebChromeClient uses showView and hideView for fullscreen custom views, and
 * MRAIDWebView uses getSupportedFeatures, onLoaded and onFailedToLoad during page load.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface MRAIDDelegate
{
    /**
     * Receives the result of showFacebookRequestDialog once the dialog finishes.
     */
    static public interface FacebookRequestDialogCallback
    {
        void onComplete(String requestId, List<String> recipientIds, String data);
    }

    static public interface PlayVideoCallback
    {
        void onComplete(boolean animate, String doneUrl);
    }

    void close(MRAIDWebView webView);
    void collapse(MRAIDWebView webView);
    void credit(MRAIDWebView webView, String name, String quantity);
    boolean expand(MRAIDWebView webView);
    /**
     * Read once per content load, after the page finishes; its JSON is sent to the ad before the
     * ready event.
     */
    MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView webView);
    void hideView(MRAIDWebView webView, View view);
    /**
     * Called when content has no data, or when a WebView error arrives while a load is still
     * pending.
     */
    void onFailedToLoad(MRAIDWebView webView);
    /**
     * Called at most once per load, after the page has finished and start has been reached.
     */
    void onLoaded(MRAIDWebView webView);
    boolean playVideo(MRAIDWebView webView, String videoUrl, PlayVideoCallback completion);
    void report(MRAIDWebView webView, String name, JSONObject data);
    boolean resize(MRAIDWebView webView, JSONObject properties, MRAIDBridge bridge);
    boolean showFacebookRequestDialog(Map<String, String> properties, FacebookRequestDialogCallback completion);
    /**
     * Returning true makes the chrome client keep the view as its current custom view; false makes
     * it log a warning and dismiss the view right away.
     */
    boolean showView(MRAIDWebView webView, View view);
    void openMRAID(MRAIDWebView webView, String url);
    void openURL(MRAIDWebView webView, String url);
    void proceed(MRAIDWebView webView);
    void toast(MRAIDWebView webView, String text, int duration);
    void useCustomClose(MRAIDWebView webView, boolean useCustomClose);
}
