/*
 * Holds one eagerly created BuildSettingsManager for the process, shared by every caller of
 * getBuildSettingsManager.
 */
package com.meldelix.sdk.mobileads;

/**
 * Holds the SDK's process-wide managers.
 */
public class MadSdk {

    private static final BuildSettingsManager sBuildSettingsManager = new BuildSettingsManager();

    public static BuildSettingsManager getBuildSettingsManager() {
        return sBuildSettingsManager;
    }
}
