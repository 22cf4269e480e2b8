package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (a device service, not rebuilt): the
 * availability codes GooglePlayServicesUtil answers.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    /**
     * Play services defines more codes.
     */
    public static final int SERVICE_MISSING = 1;
}
