package com.meldelix.sdk.mobileads;

import java.util.Map;

/**
 * Receives the outcome of setting user attributes on the server.
 */
public interface SetAttributesListener {

    public void onSetAttributes(Map<String, Object> attributes);

    /**
     * With shouldRetry false, UserAttributesSyncHandler stops treating these attributes as
     * pending.
     */
    public void onFailedToSetAttributes(Map<String, Object> attributes, boolean shouldRetry, String errorMessage);
}
