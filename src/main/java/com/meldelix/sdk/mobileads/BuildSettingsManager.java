/*
 * Returns the tracking URL connect and read timeouts, in seconds, as fixed constants; the getter
 * named for ping gives the read timeout.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.ZMobileAdsConstants;

/**
 * Settings fixed when the SDK is built.
 */
public class BuildSettingsManager {

    public int getTrackingUrlConnectTimeoutSeconds() {
        return ZMobileAdsConstants.DEFAULT_TRACKING_URL_CONNECT_TIMEOUT_SECONDS;
    }

    public int getTrackingUrlPingTimeoutSeconds() {
        return ZMobileAdsConstants.DEFAULT_TRACKING_URL_READ_TIMEOUT_SECONDS;
    }
}
