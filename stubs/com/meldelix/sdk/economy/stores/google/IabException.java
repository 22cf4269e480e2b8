package com.meldelix.sdk.economy.stores.google;

/**
 * Stand-in for the Google Play billing helper's exception: a failed result, as its message.
 */
public class IabException extends Exception {
    public IabException(IabResult result) {
        super(result.getMessage());
    }
}
