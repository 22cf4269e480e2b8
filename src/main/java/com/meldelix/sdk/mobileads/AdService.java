package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

/**
 * A part of the ads SDK with a lifecycle: started once, paused and resumed with the app, destroyed
 * at the end.
 */
public interface AdService {

    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options);

    /**
     * Replaces the delegate that was given to start.
     */
    public void setAdsDelegate(AdsDelegate delegate);

    public void pause();

    public void resume();

    public void destroy();
}
