package com.meldelix.sdk.economy.stores.google;

/**
 * Stand-in for the Google Play billing helper's exception, carrying the failed result.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
