package com.meldelix.sdk.economy.util;

/**
 * An object for tracking timing information at a single point in a profile.
 */
public class ProfileCheckpoint {
    private String mDescription;
    private long mTime;

    public ProfileCheckpoint(String description) {
        // The time comes from the wall clock, so durations computed from it can be skewed by clock
        // changes.
        this.mTime = System.currentTimeMillis();
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getTime() {
        return mTime;
    }

    public String toString() {
        return this.mTime + " - " + this.mDescription;
    }
}
