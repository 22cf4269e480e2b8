package com.meldelix.sdk.mobileads;

/**
 * SQLite column types of a ZMobileAdsDatabase$DatabaseHelper$FieldDef.
 */
enum ZMobileAdsDatabase$DatabaseHelper$FieldDef$FieldType {
    TEXT,
    INTEGER,
    /**
     * SQLite has no separate boolean storage class; such values are stored as integers.
     */
    BOOLEAN,
    NUMERIC
}
