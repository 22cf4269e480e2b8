/*
 * Adapts a BannerView to AdContainer. showAd is the only method that acts, placing the view inside
 * the banner; the close, close-button and overlay calls do nothing. getContext casts the banner's
 * context to Activity, so it throws ClassCastException for any other context.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.view.View;

/**
 * Exposes a BannerView as an AdContainer.
 */
class BannerViewProxy implements AdContainer {

    private BannerView mBannerView;

    BannerViewProxy(BannerView bannerView) {
        mBannerView = bannerView;
    }

    public void closeAd() {
        // no-op
    }

    public Activity getContext() {
        return (Activity) mBannerView.getContext();
    }

    @Override
    public void hideCloseButton() {
        // no-op
    }

    @Override
    public void hideOverlay(View view) {
        // no-op
    }
    
    @Override
    public void showAd(View view) {
        mBannerView.showAd(view);
    }

    @Override
    public void showAdOverlay(View view) {
        // no-op
    }

    @Override
    public void showAdOverlayCentred(View view) {
        // no-op
    }

    @Override
    public void showCloseButton() {
        // no-op
    }
}
