package com.meldelix.sdk.mobileads.mraid;

/**
 * MRAIDActivity under a translucent theme (see the manifest), for pages that are not full screen.
 */
public class MRAIDActivityTranslucent extends MRAIDActivity {
}
