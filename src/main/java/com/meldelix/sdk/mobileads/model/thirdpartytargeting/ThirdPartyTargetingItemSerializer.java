package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import org.json.JSONObject;

/**
 * Implemented by a third party SDK's integration to read its targeting item from JSON.
 */
public interface ThirdPartyTargetingItemSerializer {

    /**
     * @return the targeting item, or null if the json could not be read
     */
    ThirdPartyTargetingItem fromJSON(JSONObject json);
}
