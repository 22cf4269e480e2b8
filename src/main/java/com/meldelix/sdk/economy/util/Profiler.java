package com.meldelix.sdk.economy.util;

/**
 * Times named stretches of work: start a profile, mark checkpoints, then stop and print it.
 */
public interface Profiler {
    /**
     * A profile is started, checkpointed and stopped under one key.
     */
    void startProfile(String key);

    void checkpoint(String key, String description);

    void stopProfileAndPrint(String key, boolean success);
}
