package com.meldelix.sdk.mobileads;

/**
 * The tables of the mobile ads database.
 */
interface ZMobileAdsDatabase$DbTables {
    String[] ALL_TABLE_NAMES = { "incentivized_credit", "events", "client_storage_service" };
}
