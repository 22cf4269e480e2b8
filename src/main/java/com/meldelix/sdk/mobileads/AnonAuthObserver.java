package com.meldelix.sdk.mobileads;

/**
 * Told when the anonymous session becomes available.
 */
abstract class AnonAuthObserver implements DapiAnonAuthHandler.SessionCallback {

    public abstract void onAnonAuthStatusChange(boolean ready);

    /**
     * A completed session always reports ready as true.
     */
    @Override
    public void onComplete() {
        onAnonAuthStatusChange(true);
    }
}
