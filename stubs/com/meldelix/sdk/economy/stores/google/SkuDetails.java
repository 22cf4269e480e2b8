package com.meldelix.sdk.economy.stores.google;

/**
 * Stand-in for the Google Play billing helper's SKU details: the price, its currency and the
 * text the store shows for it. The billing stand-in has no prices, so it never makes one.
 */
public abstract class SkuDetails {
    public abstract double getPrice();

    public abstract String getCurrencyCode();

    public abstract String getDisplayPrice();
}
