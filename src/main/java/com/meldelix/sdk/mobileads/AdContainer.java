package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * Where an ad is shown: the interstitial activity or dialog, or a banner's view.
 */
public interface AdContainer {

    public void closeAd();

    public Context getContext();

    /**
     * Shows the ad's view in place of what the container showed before.
     */
    public void showAd(View view);

    public void showCloseButton();

    public void hideCloseButton();

    /**
     * Shows a view above the ad, such as a progress or timer overlay.
     */
    public void showAdOverlay(View view);

    /**
     * Takes the overlay view given earlier to showAdOverlay or showAdOverlayCentred.
     */
    public void hideOverlay(View view);

    /**
     * Shows a view above the ad, centred in the container.
     */
    public void showAdOverlayCentred(View view);
}
