package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Holds the result of validating a ZAP model object.
 */
public class AdValidation {

    private static final String LOG_TAG = AdValidation.class.getSimpleName();
    
    public String errorMessage = null;

    /**
     * Reading the result logs the error each time it is called, so call this once per validation.
     */
    public boolean isValid() {
        if (errorMessage != null) {
            AdLog.e(LOG_TAG, errorMessage);
            return false;
        }
        return true;
    }
}
