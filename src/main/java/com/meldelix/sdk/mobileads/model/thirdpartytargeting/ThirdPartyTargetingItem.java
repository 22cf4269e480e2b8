package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

/**
 * One third party SDK's targeting data, made by that SDK's {@link ThirdPartyTargetingItemSerializer}.
 */
public interface ThirdPartyTargetingItem {
}
