package com.meldelix.sdk.mobileads;

/**
 * Resumes a DefaultAdConfiguration on its handler thread, running a config fetch that came due
 * while it was paused.
 */
class DefaultAdConfiguration$3 implements Runnable {
    private final DefaultAdConfiguration mConfig;

    DefaultAdConfiguration$3(DefaultAdConfiguration config) {
        mConfig = config;
    }

    @Override
    public void run() {
        mConfig.mPaused = false;
        if (mConfig.mPendingFetch) {
            mConfig.mPendingFetch = false;
            mConfig.mHandler.post(mConfig.mSelectConfigRunnable);
        }
    }
}
