package com.meldelix.sdk.mobileads;

/**
 * Pauses a DefaultAdConfiguration on its handler thread: a config fetch due while paused waits.
 */
class DefaultAdConfiguration$2 implements Runnable {
    private final DefaultAdConfiguration mConfig;

    DefaultAdConfiguration$2(DefaultAdConfiguration config) {
        mConfig = config;
    }

    @Override
    public void run() {
        mConfig.mPaused = true;
    }
}
