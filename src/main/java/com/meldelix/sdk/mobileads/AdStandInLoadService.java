package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * Warms up the ad web views by loading the configuration's stand-in payload off screen.
 */
public interface AdStandInLoadService extends AdService {

    /**
     * Loads with the given context off screen, so nothing is shown.
     */
    public void loadAd(Context context);
}
