package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

/**
 * Implemented by objects that want to hear about cache changes.
 */
interface IncentivizedAdCacheListener {

    /**
     * Called when the cache has an update for a specified ad slot.
     * 
     * @param result the updated ad slot result
     */
    public void onAdChanged( AdSlotResult result );
}
