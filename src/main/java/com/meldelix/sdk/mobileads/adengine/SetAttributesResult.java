/*
 * Wraps a setAttributes response with the base result handling and marks every such result as
 * retryable.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

public class SetAttributesResult extends AdEngineResult {
    public SetAttributesResult(final SimpleHttpResponse response) {
        super(response);
    }

    public SetAttributesResult(final Object result, final String domain, final String errorMessage) {
        super(result, domain, errorMessage);
    }

    /**
     * Returns true whatever the response or error was.
     */
    public boolean shouldRetry() {
        return true;
    }
}
