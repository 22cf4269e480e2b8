package com.meldelix.sdk.economy.stores.google;

/**
 * Stand-in for the Google Play billing helper's SKU details: the price, its currency and the
 * text the store shows for it.
 */
public class SkuDetails {
    private final double mPrice;
    private final String mCurrencyCode;
    private final String mDisplayPrice;

    public SkuDetails(double price, String currencyCode, String displayPrice) {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mDisplayPrice = displayPrice;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getDisplayPrice() {
        return mDisplayPrice;
    }
}
