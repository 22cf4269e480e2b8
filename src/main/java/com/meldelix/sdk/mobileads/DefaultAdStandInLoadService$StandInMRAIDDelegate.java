package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

import org.json.JSONObject;

class DefaultAdStandInLoadService$StandInMRAIDDelegate implements MRAIDDelegate {

    private Context mContext;
    private DefaultAdStandInLoadService mService;
    final DefaultAdStandInLoadService outerService;

    DefaultAdStandInLoadService$StandInMRAIDDelegate(DefaultAdStandInLoadService owner,
            Context context, DefaultAdStandInLoadService service) {
        outerService = owner;
        mContext = context;
        mService = service;
    }

    @Override
    public void onLoaded(MRAIDWebView mraidWebView) {
        AdLog.d(DefaultAdStandInLoadService.LOG_TAG, "Loaded Stand-In MRAIDWebView succesfully.");
        // Runs on whatever thread the web view reports load completion from; the service only
        // writes a memory log entry with its stored context.
        mService.onLoaded();
    }

    @Override
    public void onFailedToLoad(MRAIDWebView mraidWebView) {
        AdLog.e(DefaultAdStandInLoadService.LOG_TAG, "Failed to load Stand-In MRAIDWebView.");
        mService.onFailedToLoad();
    }

    @Override
    public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidWebView) {
        // A new feature set is built on every query, from the context captured at construction.
        return new MRAIDSupportedFeatures(mContext);
    }

    @Override
    public void close(MRAIDWebView mraidWebView) {
    }

    @Override
    public void openURL(MRAIDWebView mraidWebView, String url) {
    }

    @Override
    public boolean playVideo(MRAIDWebView mraidWebView, String url,
            MRAIDDelegate.PlayVideoCallback playVideoCallback) {
        // Returning false refuses playback, and the callback is never invoked.
        return false;
    }

    @Override
    public boolean expand(MRAIDWebView mraidWebView) {
        return false;
    }

    @Override
    public void openMRAID(MRAIDWebView webView, String url) {
    }

    @Override
    public void useCustomClose(MRAIDWebView webView, boolean useCustomClose) {
    }

    @Override
    public boolean resize(MRAIDWebView mraidWebView, JSONObject params,
            MRAIDBridge mraidBridge) {
        // Refusing resize leaves the interstitial at its placed size; the bridge is not touched.
        return false;
    }

    @Override
    public void report(MRAIDWebView mraidWebView, String eventName, JSONObject logContext) {

    }

    @Override
    public void credit(MRAIDWebView webView, String eventName, String postbackPayload) { }

    @Override
    public boolean showFacebookRequestDialog(Map<String, String> params,
            MRAIDDelegate.FacebookRequestDialogCallback callback) {
        return false;
    }

    @Override
    public void collapse(MRAIDWebView mraidWebView) {

    }

    @Override
    public void hideView(MRAIDWebView mraidWebView, View view) {

    }

    @Override
    public void proceed(MRAIDWebView webView) {
    }

    @Override
    public boolean showView(MRAIDWebView mraidWebView, View view) {
        return false;
    }

    @Override
    public void toast(MRAIDWebView mraidWebView, String message, int durationMillis) {

    }

}
