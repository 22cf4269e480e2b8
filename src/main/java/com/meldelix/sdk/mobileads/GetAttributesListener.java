package com.meldelix.sdk.mobileads;

import java.util.Map;
import java.util.Set;

/**
 * Receives the user attributes fetched from the server.
 */
public interface GetAttributesListener {

    public void onGetAttributes(Map<String, ?> attributes);

    /**
     * Names the keys that were requested, together with the error message.
     */
    public void onFailedToGetAttributes(Set<String> attributeKeys, String errorMessage);
}
