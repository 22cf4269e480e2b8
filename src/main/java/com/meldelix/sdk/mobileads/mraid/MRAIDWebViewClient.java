/*
 * Forwards page-finished and error callbacks to MRAIDWebView and lets its bridge intercept
 * navigations. For any other WebView, only the default behavior runs.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MRAIDWebViewClient extends WebViewClient
{
    @Override
    @SuppressWarnings("deprecation")
    public void onPageFinished(WebView view, String url)
    {
        if (view instanceof MRAIDWebView)
        {
            ((MRAIDWebView) view).onPageFinished(url);
        }

        super.onPageFinished(view, url);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        if (view instanceof MRAIDWebView)
        {
            ((MRAIDWebView) view).onFailedToStart();
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // A true result from the bridge means it handled the URL and the WebView does not
        // navigate; otherwise the superclass decides.
        return ((view instanceof MRAIDWebView) ? ((MRAIDWebView) view).getBridge().overrideUrlLoading(url) : false) ? true : super.shouldOverrideUrlLoading(view, url);
    }
}
