package com.meldelix.sdk.mobileads;

import java.util.Arrays;
import java.util.UUID;

/**
 * Fetches the configuration slots (main and cross-promo) for a DefaultAdConfiguration, which
 * merges them in onSelectAdsComplete. While the configuration is paused the fetch is left pending
 * until resume.
 */
class DefaultAdConfiguration$SelectConfigAdSlotRunnable implements Runnable {
    private final DefaultAdConfiguration mConfig;

    DefaultAdConfiguration$SelectConfigAdSlotRunnable(DefaultAdConfiguration config) {
        mConfig = config;
    }

    @Override
    public void run() {
        // While paused, only a flag is set. The fetch is left for resume, and no request goes out
        // while paused.
        if (mConfig.mPaused) {
            mConfig.mPendingFetch = true;
            return;
        }
        // One request id is shared by both load reports and the select request, so they can be
        // matched.
        String requestId = UUID.randomUUID().toString();
        // The start time is recorded before the request, so the select can be timed from here.
        mConfig.mSelectAdsStartTime.set(System.currentTimeMillis());
        mConfig.mReportService.reportLoadConfig(DefaultAdConfiguration.CONFIG_AD_SLOT, requestId);
        mConfig.mReportService.reportLoadConfig(DefaultAdConfiguration.XPROMO_CONFIG_AD_SLOT, requestId);
        mConfig.mRemoteService.selectAds(Arrays.asList(DefaultAdConfiguration.CONFIG_AD_SLOT, DefaultAdConfiguration.XPROMO_CONFIG_AD_SLOT),
                requestId, null, mConfig.getSelectAdsMaxLineItems(), mConfig);
    }
}
