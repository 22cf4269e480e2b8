/*
 * Plain mutable holder for client options, read through getters and written through setters, with
 * no validation or cross-field checks. The setters can be called in any order. Defaults:
 * development mode off, rewarded-ad init on, standInAdLoadEnabled off, app id null.
 */
package com.meldelix.sdk.mobileads.config;

public class ClientConfigOptions {
    private boolean developmentModeEnabled = false;
    private boolean shouldInitFuseRewardedAds = true;
    /**
     * Stays null unless set, and getOptionalFuseAppId returns it as is, so callers must handle
     * null.
     */
    private String fuseAppId = null;
    private boolean standInAdLoadEnabled = false;

    public String getOptionalFuseAppId() {
        return fuseAppId;
    }

    public boolean isDevelopmentModeEnabled() {
        return developmentModeEnabled;
    }

    public boolean isFuseRewardedAdsEnabled() {
        return shouldInitFuseRewardedAds;
    }

    public boolean isStandInAdLoadEnabled() {
        return standInAdLoadEnabled;
    }

    public void setDevelopmentModeEnabled(boolean developmentModeEnabled) {
        this.developmentModeEnabled = developmentModeEnabled;
    }

    public void setOptionalFuseAppId(String fuseAppId) {
        this.fuseAppId = fuseAppId;
    }

    public void setShouldInitFuseRewardedAds(boolean shouldInitFuseRewardedAds) {
        this.shouldInitFuseRewardedAds = shouldInitFuseRewardedAds;
    }

    public void setStandInAdLoadEnabled(boolean enable) {
        this.standInAdLoadEnabled = enable;
    }
}
