package com.meldelix.sdk.mobileads.util;

public class ZMobileAdsConstants {


    public static final String CLIENT_SUPPORTED_MRAID_VERSION = "1.0";
    public static final int DEFAULT_TRACKING_URL_CONNECT_TIMEOUT_SECONDS = 10;
    public static final int DEFAULT_TRACKING_URL_READ_TIMEOUT_SECONDS = 5;

    /**
     * The name of the SQLite file in which this SDK keeps its data.
     */
    public static final String MAD_DATABASE_NAME = "mobileads.sqlite"; //The mobile ads database file on the device

    /** The initial database version. */
    public static final int DATABASE_VERSION_1 = 1;

    /**
     * The schema versions are not consecutive. After version 1 they jump to 110, and any new
     * schema needs a new constant above 114.
     */
    public static final int DATABASE_VERSION_110 = 110;
    public static final int DATABASE_VERSION_111 = 111;
    public static final int DATABASE_VERSION_112 = 112;
    public static final int DATABASE_VERSION_113 = 113;
    public static final int DATABASE_VERSION_114 = 114;

    /** The current (latest) Version number of the database. */
    public static final int MAD_DATABASE_VERSION = DATABASE_VERSION_114;



}
