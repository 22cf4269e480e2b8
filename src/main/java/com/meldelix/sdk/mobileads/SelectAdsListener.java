package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.List;

/**
 * Receives the result of a selectAds request: one result a slot, failed slots included.
 */
public interface SelectAdsListener {

    /**
     * One result per requested slot, failed slots included.
     */
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults);
}
