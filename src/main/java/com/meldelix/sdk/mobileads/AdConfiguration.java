/*
 * Declares the settings the ads code reads, plus hooks to start a config update and to hand in the
 * remote and report services. Only the interface is given here, so units and defaults come from
 * whichever class implements it.
 */
package com.meldelix.sdk.mobileads;

import java.util.List;

public interface AdConfiguration extends AdService {

    public List<Long> getXPromoInstalledGames();

    public int getDefaultPrestitialLoadIntervalSeconds();

    public long getDefaultBannerExpirySeconds();
    public int getDefaultBannerRotationInterval();
    public long getDefaultBannerLoadDelaySeconds();
    public long getDefaultBannerTimeoutSeconds();

    public int getDefaultIncentivizedTimeoutSeconds();
    public int getDefaultIncentivizedPollingInterval();

    public long getLoadRetryDurationSeconds();
    public float getLoadRetryBackoffExponent();

    public int getDefaultInterstitialTimeoutSeconds();
    public int getDefaultInterstitialCloseDelaySeconds();
    public int getDefaultInterstitialAdFrequency();

    public int getMaxBannerLineItems();
    public int getMaxInterstitialLineItems();

    public int getMaxCustomContentLineItems();

    public int getUserAttributesSyncInterval();

    public int getClientSideStorageValueExpiration();

    public String getStandInPayload();
    public String getStandInPayloadType();

    public String getLatestZADEVersion();

    public String getConfigVersion();

    public void beginUpdatingConfig();

    public String getRedirectorHost();

    public boolean isDevelopmentModeEnabled();

    /**
     * Inject the remote and report services into the implementing configuration.
     */
    public void setRemoteService(AdRemoteService remoteService);
    public void setReportService(AdReportService reportService);
    public boolean shouldReportEvents();
    public String getSelectAdsOutputFormat();
    public int getSelectAdsMaxLineItems();
    public boolean shouldRetryInterstitialLoad();
    public boolean shouldRetryRewardedLoad();
    public boolean shouldRetryPrestitialLoad();
    /**
     * AdEventUploader deletes a stored event once its incremented attempt count reaches this
     * limit; with a limit of 3, the third retryable failure removes it.
     */
    public int getEventRetryLimit();
    /**
     * AdEventUploader multiplies this by 1000 to get its delay in milliseconds, so it is read as
     * seconds; 30 gives a 30000 ms wait before the next upload round.
     */
    public long getEventRetryInterval();
    public int getIncentivizedCreditRetryLimit();
    public long getIncentivizedCreditRetryInterval();
    public long getLoadTimeoutSeconds();
    public int getProviderTimeout();
    public int getPrecacheTTL();
}
