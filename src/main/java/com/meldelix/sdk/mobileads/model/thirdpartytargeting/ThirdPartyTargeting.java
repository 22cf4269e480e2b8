package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import java.util.HashMap;
import java.util.Map;

/**
 * The third party targeting of a line item: one item per third party SDK key.
 */
public class ThirdPartyTargeting {

    private final Map<String, ThirdPartyTargetingItem> mItems = new HashMap<String, ThirdPartyTargetingItem>();

    public void add(String key, ThirdPartyTargetingItem item) {
        // One item per key: adding an existing key replaces its item.
        mItems.put(key, item);
    }
}
