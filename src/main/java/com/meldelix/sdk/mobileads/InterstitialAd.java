/*
 * Declares the public contract of an interstitial ad: preloading, showing, load state, targeting
 * parameters, callback delegates, and hooks that forward the host activity's pause and resume.
 */
package com.meldelix.sdk.mobileads;

public interface InterstitialAd {

    void precache();
    String offerImageUrl();

    void setDelegate(InterstitialAdDelegate delegate);
    void addTargetingParameter(String key, AdTargetingValue value);
    void removeTargetingParameter(String key);
    void removeAllTargetingParameters();

    void show(boolean precachedOnly);
    void show();

    boolean isLoaded();
    void destroy();
    void onPauseActivity();
    void onResumeActivity();
    String getRequestId();

    void setFacebookDelegate(FacebookDelegate fbDelegate);
}
