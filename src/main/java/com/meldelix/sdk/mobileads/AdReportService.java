package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent.DiscardCause;
import com.meldelix.sdk.mobileads.model.AdEvent.DisplayState;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadLineItemCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedSelectAdsCause;
import com.meldelix.sdk.mobileads.model.AdEvent.MemoryState;
import com.meldelix.sdk.mobileads.model.AdEvent.RestartState;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;

import java.util.List;

import org.json.JSONObject;

/**
 * Service used to report ad events.
 * Reports:
 *  1. report - report a named event for the line item
 *  2. reportClick - report a single click for the line item
 *  3. reportImpression - report a single impression for the line item
 *  4. reportStop - report video stopped
 *  5. reportQuartile - report a quartile for the line item
 *  6. reportAttemptAd - report an ad load/caching attempt.
 *  7. reportDisplayedAd - report an ad display.
 *  8. reportLoadAd - report an ad load.
 *  9. reportFailedLoadAd - report if the Ad fails to load
 * 10. reportDiscardedAd - report if the Ad cannot be used
 * 11. reportBackgroundedAd - report if the Ad goes background
 * 12. reportDismissedAd - report if the Ad is dismissed
 * 13. reportActivityStarted - report activity has been started
 * 14. reportActivityCancelDialog - reports cancel dialog shown
 * 15. reportActivityDropoffTime - reports dropoff
 * 16. reportActivityStopTime - reports stop time
 * 17. reportActivityClientComplete - reports client-side completion
 * 18. reportIncentivizedCreditNotify - reports incentivized credit notification
 * 19. reportIncentivizedCreditProcessed - report incentivized credit processing
 * 20. reportInitialized - report initialization
 * 21. reportMobileSessionStart - report the starting of a mobile ads session
 * 22. reportDisableRotation - report a disable rotation call
 * 23. reportEnableRotation - report an enable rotation call
 * 24. reportShowLineItem - report the show-time for a single line item
 * 25. reportLoadLineItem - report the load time for a single line item
 * 26. reportLoadConfig - report that an ad config is being loaded
 * 27. reportLoadedConfig - report an ad config has been loaded
 * 28. reportFailedLoadConfig - report an ad config failed to load
 * 29. reportPrompted - report that an ad has been prompted
 * 30. reportStoppedRotation - report a stopped rotation
 * 31. reportMemoryStats - report memory statistics
 * 32. reportUnavailable - report an unavailable ad
 * 33. reportUnfulfilled - report an unfulfilled slot
 */
public interface AdReportService extends AdService {

    /**
     * Reports a named event for the line item, with optional extra detail carried as a JSON
     * object.
     */
    public void report(LineItem lineItem, String eventName, JSONObject info);

    /**
     * The cancelled flag tells whether the user left through the cancel dialog or stayed; the
     * offset is in milliseconds.
     */
    public void reportActivityCancelDialog(LineItem lineItem, long offsetTimeMs, boolean cancelled);

    public void reportActivityClientComplete(LineItem lineItem);

    /**
     * Takes a slot name and slot result instead of a line item, so dropoff can be reported before
     * any line item is known.
     */
    public void reportActivityDropoffTime(String adSlotName, AdSlotResult adSlotResult, long offsetTimeMs);

    public void reportActivityStarted(LineItem lineItem);

    public void reportActivityStopTime(LineItem lineItem, long offsetTimeMs);

    /**
     * Records one load or caching attempt for the named slot, with the load state it met, how long
     * the precached load had been under way, the rotation count and the impression ID.
     */
    public void reportAttemptAd(String adSlotName, AdSlotType adSlotType, String loadState, long precacheMs, int rotationCount, String impressionId);

    /**
     * The start and end times bound the period the ad spent in the background.
     */
    public void reportBackgroundedAd(LineItem lineItem, DisplayState displayState, long startTime, long endTime, long offsetTimeMs);

    public void reportClick(LineItem lineItem, String detail);

    public void reportDiscardedAd(LineItem lineItem, long offsetTimeMs, DiscardCause discardCause);

    public void reportDiscardedPrompt(LineItem lineItem);

    public void reportDismissedAd(LineItem lineItem, long offsetTimeMs);

    /**
     * The load attempts count includes the attempt that finally displayed.
     */
    public void reportDisplayedAd(LineItem lineItem, long loadStartTimeMs, long displayTimeMs, int loadAttempts);

    /**
     * Reports a whole-slot failure after every load attempt, as opposed to the single-load failure
     * reported below.
     */
    public void reportFailedAd(String adSlotName, AdSlotResult adSlotResult, AdSlotType adSlotType, long requestTime, int totalLoadAttempts, FailedAdCause adCause, String message, long offsetTimeMs);

    public void reportFailedLoadAd(String adSlotName, AdSlotResult adSlotResult, AdSlotType adSlotType, boolean precache, long requestTime, FailedLoadAdCause adCause, String message, long offsetTimeMs, DisplayState displayState, RestartState restartState);

    public void reportFailedLoadConfig(String adSlotName, AdSlotResult adSlotResult, long offsetTimeMs, FailedLoadAdCause adCause, String message);

    public void reportFailedLoadLineItem(LineItem lineItem, long offsetTimeMs, FailedLoadLineItemCause adCause, String message);

    /**
     * Overload that takes the slot name and request ID apart from the line item; where they are
     * null, the line item's own are used.
     */
    public void reportFailedLoadLineItem(String adSlotName, String requestId, LineItem lineItem, long offsetTimeMs, FailedLoadLineItemCause cause, String message);

    public void reportFailedLoadPrompt(String adSlotName, String requestId, LineItem lineItem);

    public void reportIncentivizedCreditNotify(String adSlotName, int notifyCount, boolean queueEmpty, boolean notifiedDelegate);

    public void reportIncentivizedCreditProcessed(String adSlotName);

    public void reportImpression(LineItem lineItem);

    public void reportInitialized();

    public void reportLoadAd(String friendlyName, AdSlotType adSlotType, String requestId, boolean cached);

    public void reportLoadConfig(String slotName, String requestId);

    public void reportMobileSessionStart();

    /**
     * Takes both the end and start times plus a total, so the total is not derived from the other
     * two here.
     */
    public void reportLoadedAd(LineItem lineItem, boolean cached, boolean prompted, long loadEndTimeMs, long loadStartTimeMs, long loadTotalTimeMs, DisplayState displayState, RestartState restartState);

    public void reportLoadedConfig(LineItem lineItem, long offsetTimeMs);

    public void reportLoadLineItem(LineItem lineItem, long startOfLoadMs, long totalLoadTime);

    /**
     * Reports the used and available memory, the SDK's and the device's thresholds and the device's
     * total, all in megabytes, with the details as a message.
     */
    public void reportMemoryStats(String adSlotName, String impressionId, MemoryState memoryState, long usedMemory, long availableMemory, long thresholdMB, long deviceThresholdMB, long totalDeviceMB, String message);

    public void reportPrompted(LineItem lineItem);

    /**
     * The quartile index marks how far through the video playback has reached.
     */
    public void reportQuartile(LineItem lineItem, int quartileIndex);

    public void reportDisableRotation(String slotName, String requestId, AdSlotResult adSlotResult, int impressionCount, long rotationDuration);

    public void reportEnableRotation(String slotName, int startCount, long pauseDuration);

    public void reportRestartLoadAd(LineItem lineItem, String adSlotName, AdSlotType adSlotType, String loadState, long duration);

    public void reportResumedAd(LineItem lineItem, DisplayState displayState, long offsetTimeMs, boolean payable);

    /**
     * The completion report and the failure report take the same timing arguments, so both
     * outcomes can be measured the same way.
     */
    public void reportSelectAdsCompleted(List<String> slotNames, String requestId, long durationMs, long selectAdsMs, long authMs, long prepareSelectAdsDurationMs);

    public void reportSelectAdsFailed(List<String> slotNames, String requestId, long durationMs, long selectAdsMs, long authMs, long prepareSelectAdsDurationMs, FailedSelectAdsCause failedSelectAdsCause, String message);

    public void reportShowLineItem(LineItem lineItem, long showTime);

    public void reportSkippedAd(String slotName, AdSlotType adSlotType);

    public void reportStop(LineItem lineItem, long elapsedSeconds, long remainingSeconds);

    public void reportStoppedRotation(String slotName, String requestId, AdSlotResult adSlotResult, String cause, int impressionCount, long rotationDuration);

    public void reportUnavailable(String slotName, String impressionId, AdSlotResult adSlotResult, FailedAdCause failedAdCause);

    public void reportUnfulfilled(String slotName, String impressionId, String unfulfilledCause);
}
