package com.meldelix.sdk.mobileads.mraid.util;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * An MRAIDDelegate whose toast and proceed (mraid_ext calls) do nothing unless overridden.
 */
public abstract class MRAIDBaseDelegate implements MRAIDDelegate {

    /**
     * Subclasses need to implement only the remaining MRAIDDelegate methods.
     */
    @Override
    public void proceed(MRAIDWebView webView) {
    }

    @Override
    public void toast(MRAIDWebView webView, String text, int duration) {
    }
}
