/*
 * startProfile opens a Profile under a key, checkpoint adds marks to it, and stopProfileAndPrint
 * removes it and logs it at info level. When profiler mode is off, no profile is stored, so the
 * other two calls find nothing and do nothing. All three methods lock the single shared instance.
 */
package com.meldelix.sdk.economy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared Profiler: keeps one Profile a key and prints it when stopped, while
 * EconomyConstants.PROFILER_MODE is set.
 */
public class DefaultProfiler implements Profiler {
    private static final String LOG_TAG = "Profiler";
    private static final DefaultProfiler sInstance = new DefaultProfiler();

    private final Map<String, Profile> mProfiles = new HashMap<String, Profile>();

    public static DefaultProfiler getInstance() {
        return sInstance;
    }

    @Override
    public synchronized void startProfile(String key) {
        if (EconomyConstants.PROFILER_MODE) {
            // Starting again under a key still in use replaces the old profile and drops its
            // checkpoints.
            mProfiles.put(key, new Profile(key, LOG_TAG));
        }
    }

    @Override
    public synchronized void checkpoint(String key, String description) {
        Profile profile = mProfiles.get(key);
        if (profile != null) {
            profile.checkpoint(description);
        }
    }

    @Override
    public synchronized void stopProfileAndPrint(String key, boolean success) {
        // Removing means a second stop for the same key logs nothing.
        Profile profile = mProfiles.remove(key);
        if (profile != null) {
            profile.end();
            EconomyLog.i(profile.getLogTag(), (success ? "" : "FAILED ") + profile.toString());
        }
    }
}
