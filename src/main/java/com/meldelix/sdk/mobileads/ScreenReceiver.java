package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hides a banner when the screen goes off and shows it again when the user unlocks.
 */
class ScreenReceiver extends BroadcastReceiver {

    private final BannerView mBannerView;

    ScreenReceiver(BannerView bannerView) {
        mBannerView = bannerView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these two actions matter. The banner stays hidden when the screen merely turns back
        // on and shows again only once the keyguard is dismissed.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mBannerView.onViewHidden();
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            mBannerView.onViewShown();
        }
    }
}
