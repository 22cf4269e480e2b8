/*
 * Declares a lifecycle-bound cache of incentivized ads. Slots are registered by name, with or
 * without auto refresh, and listeners attach per slot. Each slot's display and dismissal are
 * reported back to the cache.
 */
package com.meldelix.sdk.mobileads;

import java.util.List;

/**
 * Keeps incentivized (watch-to-earn) ads of the registered slots loaded.
 */
public interface IncentivizedAdCache extends AdService {

    public void registerAdSlots(List<String> incentivizedSlotNames, boolean autoRefresh);

    public void refreshIncentivizedAdSlots();

    public void registerListener(String incentivizedSlotName, IncentivizedAdCacheListener listener);

    public void removeListener(IncentivizedAdCacheListener listener);

    public void onDisplayedIncentivizedAd(String adSlotName);

    public void onDismissedIncentivizedAd(String adSlotName);
}
