package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The root layout of the interstitial containers.
 */
class InterstitialContainerLayout extends RelativeLayout {

    /**
     * There is no (Context, AttributeSet) constructor, so this layout is built in code and cannot
     * be inflated from XML.
     */
    InterstitialContainerLayout(Context context) {
        super(context);
    }
}
