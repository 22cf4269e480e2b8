/*
 * Turns ad lifecycle calls into named AdEvent records and queues them to be stored and uploaded.
 * Each report method sets its own fields, then fills the remaining gaps from a line item or slot
 * result through the add...FieldsToEvent helpers, and hands the event to reportEvent. Until start
 * runs, mHandler is null and events wait in mStartupEvents. start creates the uploader and handler
 * on the given HandlerThread's looper, replays that buffer and asks for an immediate send. After
 * that, each event is posted to the handler thread, which stores it only when the configuration
 * allows reporting. Impression, unavailable and unfulfilled events also force a flush.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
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
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.TrackingUrlList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Has no lock of its own; after start every event goes through one looper, so events are stored in
 * the order their tasks were posted.
 */
class DefaultAdReportService implements AdReportService {

    // CONSTANTS
    static final String LOG_TAG = DefaultAdReportService.class.getSimpleName();

    // MEMBER VARIABLES
    private final AdRemoteService mRemoteService;
    /**
     * Written only from posted tasks on the handler thread, apart from the resetAllEvents call in
     * start.
     */
    final AdLocalStorage mLocalStorage;
    /**
     * Read on the calling thread for the redirector host, and again inside each posted task to
     * decide whether an event is stored.
     */
    final AdConfiguration mConfig;
    /**
     * Supplies the looper for both the handler and the uploader, so storing and flushing share one
     * thread. It must already be running when start is called, since getLooper returns null for a
     * thread that has not started.
     */
    private final HandlerThread mHandlerThread;

    /**
     * Null until start; reportEvent treats that null as the sign that events must be buffered
     * rather than posted.
     */
    private Handler mHandler;
    /**
     * Set in start and cleared by destroy. pause, resume and flush use it without a null check, so
     * they need start to have run and destroy not to have.
     */
    private AdEventUploader mEventUploader;
    /**
     * Holds events reported before start, in arrival order; the synchronized wrapper lets callers
     * on several threads add to it.
     */
    private List<AdEvent> mStartupEvents;

    // CONSTRUCTOR
    DefaultAdReportService(AdRemoteService remoteService, AdLocalStorage localStorage, AdConfiguration config, HandlerThread handlerThread) {
        mRemoteService = remoteService;
        mLocalStorage = localStorage;
        mConfig = config;
        mHandlerThread = handlerThread;
        // Created here rather than in start, so report calls made before start already have a
        // place to go.
        mStartupEvents = Collections.synchronizedList(new ArrayList<AdEvent>());
    }

    // IMPLEMENTATION - AdReportService
    public void start(Context context, AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions) {
        // Only the handler thread's looper is used; the context, delegate and client options
        // passed in are not read.
        mEventUploader = new AdEventUploader(mRemoteService, mLocalStorage, mConfig, mHandlerThread.getLooper());
        mHandler = new Handler(mHandlerThread.getLooper());
        // Called after mHandler is set but before any buffered event is posted, so the replayed
        // events reach local storage only after this call.
        mLocalStorage.resetAllEvents();

        // Events are only posted to the handler thread once the service has started.
        mHandler = new Handler(mHandlerThread.getLooper());

        // Report all of the startup events we have collected.
        for (AdEvent event : mStartupEvents) {
            // mHandler is now non-null, so each buffered event is posted to the handler thread in
            // its original order instead of going back into the buffer.
            reportEvent(event);
        }
        // Empties the buffer after its events are posted; while mHandler stays set, reportEvent no
        // longer adds to this list.
        mStartupEvents.clear();

        // Push out the events we just reported.
        mEventUploader.sendEventsImmediately();
    }
    /**
     * Accepts the delegate and ignores it; nothing in this class keeps or calls one.
     */
    public void setAdsDelegate(AdsDelegate adsDelegate) {}
    /**
     * Only the uploader is paused; reportEvent keeps posting events, and they are still stored
     * while paused.
     */
    public void pause() {
        mEventUploader.pause();
    }
    public void resume() {
        mEventUploader.resume();
    }
    public void destroy() {
        // The null check means destroy does nothing when called before start or a second time.
        if (mEventUploader != null) {
            mEventUploader.shutdown();
            // mHandler is left set, so report calls after destroy still post tasks to the handler
            // thread.
            mEventUploader = null;
        }

    }
    public void report(LineItem adModel, String eventName, JSONObject data) {
        // Line item fields are added afterwards only for keys that hasKey reports missing, so keys
        // already in data are kept.
        AdEvent event = new AdEvent(eventName, data);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportActivityCancelDialog(LineItem adModel, long duration, boolean confirmed) {
        AdEvent event = new AdEvent(EventNames.ACTIVITY_CANCEL_DIALOG);
        event.set(EventKeys.DURATION, duration);
        // Stored as 1 or 0 rather than as a boolean, unlike the flags in the other report methods.
        event.set(EventKeys.CONFIRMED, confirmed ? 1L : 0L);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportActivityClientComplete(LineItem adModel) {
        AdEvent incent = new AdEvent(EventNames.ACTIVITY_CLIENT_COMPLETE);
        addAdModelFieldsToEvent(incent, adModel);
        reportEvent(incent);
    }
    public void reportActivityDropoffTime(String adSlotName, AdSlotResult result, long duration) {
        AdEvent incent = new AdEvent(EventNames.ACTIVITY_DROPOFF_TIME);
        incent.set(EventKeys.AD_SLOT_NAME, adSlotName);
        incent.set(EventKeys.DURATION, duration);
        // The slot name is set first, so any slot name in the result or its line item is not used;
        // the request id and message can still come from the result.
        addSelectAdsResultFieldsToEvent(incent, result);
        reportEvent(incent);
    }
    public void reportActivityStarted(LineItem adModel) {
        AdEvent incent = new AdEvent(EventNames.ACTIVITY_STARTED);
        addAdModelFieldsToEvent(incent, adModel);
        reportEvent(incent);
    }
    public void reportActivityStopTime(LineItem adModel, long duration) {
        AdEvent incent = new AdEvent(EventNames.ACTIVITY_STOP_TIME);
        incent.set(EventKeys.DURATION, duration);
        addAdModelFieldsToEvent(incent, adModel);
        reportEvent(incent);
    }
    /**
     * type is dereferenced without a check, so it must be non-null here.
     */
    public void reportAttemptAd(String name, AdSlotType type, String loadState, long precacheMs, int rotationCount, String impressionId) {
        AdEvent attempt = new AdEvent(EventNames.ATTEMPT_AD);
        attempt.set(EventKeys.AD_SLOT_NAME, name);
        attempt.set(EventKeys.AD_SLOT_TYPE, type.getKey());
        attempt.set(EventKeys.LOAD_STATE, loadState);
        attempt.set(EventKeys.PRECACHE_MS, precacheMs);
        attempt.set(EventKeys.ROTATION_COUNT, rotationCount);
        attempt.set(EventKeys.IMPRESSION_ID, impressionId);
        reportEvent(attempt);
    }
    public void reportBackgroundedAd(LineItem adModel, DisplayState displayState, long preshowMs, long displayMs, long backgroundedMs) {
        AdEvent backgrounded = new AdEvent(EventNames.BACKGROUNDED_AD);
        // displayState must be non-null. preshowMs is recorded under the load-time key.
        backgrounded.set(EventKeys.DISPLAY_STATE, displayState.stateString);
        backgrounded.set(EventKeys.LOAD_MS, preshowMs);
        backgrounded.set(EventKeys.DISPLAY_MS, displayMs);
        backgrounded.set(EventKeys.BACKGROUND_MS, backgroundedMs);
        addAdModelFieldsToEvent(backgrounded, adModel);
        reportEvent(backgrounded);
    }
    public void reportClick(LineItem adModel, String url) {

        // Filter clicks that go through the redirector host.
        String redirectorHost = mConfig.getRedirectorHost();
        // A click is dropped when both strings are non-empty and the URL contains the scheme
        // separator followed by the host, which is a plain substring test. For host H, any URL
        // containing ://H is skipped; with no host configured, every click is reported.
        if (!TextUtils.isEmpty(redirectorHost) && !TextUtils.isEmpty(url)
                && url.contains("://" + redirectorHost)) {
            return;
        }

        // A null or empty URL still reaches this point and produces a click event.
        AdEvent click = new AdEvent(EventNames.CLICK);
        addAdModelFieldsToEvent(click, adModel);
        click.set(EventKeys.URL, url);
        reportEvent(click);
    }
    public void reportDisableRotation(String adSlotName, String requestId, AdSlotResult adSlotModel, int impressionCount, long rotationDuration) {
        // The slot name and request id are set before the result is merged, so the result can only
        // add line item fields, a message and anything still missing.
        AdEvent event = new AdEvent(EventNames.DISABLE_ROTATION);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.REQUEST_ID, requestId);
        event.set(EventKeys.IMPRESSION_COUNT, impressionCount);
        event.set(EventKeys.ROTATION_MS, rotationDuration);
        addSelectAdsResultFieldsToEvent(event, adSlotModel);
        reportEvent(event);
    }
    public void reportDiscardedAd(LineItem adModel, long cachedMs, DiscardCause discardCause) {
        AdEvent event = new AdEvent(EventNames.DISCARDED_AD);
        addAdModelFieldsToEvent(event, adModel);
        event.set(EventKeys.CACHED_MS, cachedMs);
        // discardCause is read directly and must be non-null; the cached time is stored as given.
        event.set(EventKeys.CAUSE, discardCause.causeString);
        reportEvent(event);
    }
    public void reportDiscardedPrompt(LineItem adModel) {
        AdEvent event = new AdEvent(EventNames.DISCARDED_PROMPT);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportDismissedAd(LineItem adModel, long displayMs) {
        AdEvent event = new AdEvent(EventNames.DISMISSED_AD);
        event.set(EventKeys.DISPLAY_MS, displayMs);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportDisplayedAd(LineItem adModel, long loadMs, long displayMs, int rotationCount) {
        AdEvent event = new AdEvent(EventNames.DISPLAYED_AD);
        // loadMs is stored as the attempt time, and displayMs as the show-creative time.
        event.set(EventKeys.ATTEMPT_MS, loadMs);
        event.set(EventKeys.SHOW_CREATIVE_MS, displayMs);
        event.set(EventKeys.ROTATION_COUNT, rotationCount);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportEnableRotation(String adSlotName, int startCount, long pauseDuration) {
        // No line item or result is involved, so only these three fields are set.
        AdEvent event = new AdEvent(EventNames.ENABLE_ROTATION);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.START_COUNT, startCount);
        event.set(EventKeys.PAUSE_MS, pauseDuration);
        reportEvent(event);
    }
    public void reportFailedAd(String adSlotName, AdSlotResult adSlotModel, AdSlotType adSlotType, long loadMs, int rotationCount, FailedAdCause failedAdCause, String message, long loadCreativeMs) {
        AdEvent event = new AdEvent(EventNames.FAILED_AD);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        // The slot type is optional here. When it is null, the line item inside the result can
        // still supply the type through the merge at the end.
        if (adSlotType != null) {
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        }
        event.set(EventKeys.ATTEMPT_MS, loadMs);
        event.set(EventKeys.ROTATION_COUNT, rotationCount);
        // failedAdCause, unlike adSlotType, is dereferenced without a check.
        event.set(EventKeys.CAUSE, failedAdCause.causeString);
        event.set(EventKeys.MESSAGE, message);
        // loadCreativeMs is stored under the show-creative key, not the creative-load key.
        event.set(EventKeys.SHOW_CREATIVE_MS, loadCreativeMs);
        addSelectAdsResultFieldsToEvent(event, adSlotModel);
        reportEvent(event);
    }
    public void reportFailedLoadAd(String adSlotName, AdSlotResult adSlotModel, AdSlotType adSlotType, boolean precache,
                                   long loadMs, FailedLoadAdCause failedLoadAdCause, String message, long lineItemAttempted, DisplayState displayState, RestartState restartState) {
        AdEvent event = new AdEvent(EventNames.FAILED_LOAD_AD);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        if (adSlotType != null) {
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        }
        event.set(EventKeys.IS_PRECACHE, precache);
        event.set(EventKeys.LOAD_MS, loadMs);
        event.set(EventKeys.CAUSE, failedLoadAdCause.causeString);
        event.set(EventKeys.MESSAGE, message);
        event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemAttempted);
        // displayState and restartState are read directly, so both must be non-null.
        event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
        event.set(EventKeys.RESTART_STATE, restartState.stateString);
        // The line item specific (W2E) fields are left out of this event.
        addSelectAdsResultFieldsToEvent(event, adSlotModel, false);
        reportEvent(event);
    }
    public void reportFailedLoadConfig(String adSlotName, AdSlotResult adSlotModel, long loadConfigMs, FailedLoadAdCause failedLoadAdCause, String message) {
        AdEvent event = new AdEvent(EventNames.FAILED_LOAD_CONFIG);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.LOAD_MS, loadConfigMs);
        event.set(EventKeys.CAUSE, failedLoadAdCause.causeString);
        event.set(EventKeys.MESSAGE, message);
        // Runs after the explicit message, so the result's errorMessage is used only if hasKey
        // reports MESSAGE absent.
        addSelectAdsResultFieldsToEvent(event, adSlotModel);
        reportEvent(event);
    }
    public void reportFailedLoadLineItem(LineItem adModel, long loadMs, FailedLoadLineItemCause loadLineItemFailedCause, String message) {
        // Passes null for the slot name and request id; the full overload's line item merge fills
        // keys that hasKey reports missing.
        reportFailedLoadLineItem(null, null, adModel, loadMs, loadLineItemFailedCause, message);
    }
    public void reportFailedLoadLineItem(String adSlotName, String requestId, LineItem adModel, long loadMs, FailedLoadLineItemCause loadLineItemFailedCause, String message) {
        AdEvent event = new AdEvent(EventNames.FAILED_LOAD_LINE_ITEM);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.REQUEST_ID, requestId);
        // loadMs is stored under the creative load key.
        event.set(EventKeys.LOAD_CREATIVE_MS, loadMs);
        event.set(EventKeys.CAUSE, loadLineItemFailedCause.causeString);
        event.set(EventKeys.MESSAGE, message);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportFailedLoadPrompt(String adSlotName, String requestId, LineItem adModel) {
        AdEvent event = new AdEvent(EventNames.FAILED_LOAD_PROMPT);
        event.set(EventKeys.REQUEST_ID, requestId);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportImpression(LineItem adModel) {
        AdEvent event = new AdEvent(EventNames.IMPRESSION);
        addAdModelFieldsToEvent(event, adModel);
        // true makes the posted task call flush right after storing the event, but only when the
        // configuration allows reporting.
        reportEvent(event, true);

        // Ping tracking urls
        pingTrackingUrls(adModel);
    }
    public void reportIncentivizedCreditNotify(String adSlotName, int notifyCount, boolean queueEmpty, boolean notifiedDelegate) {
        AdEvent event = new AdEvent(EventNames.INCENTIVIZED_CREDIT_NOTIFY);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.NOTIFY_COUNT, notifyCount);
        // queueEmpty is recorded under the retry-limit key, and notifiedDelegate under the
        // has-delegate key.
        event.set(EventKeys.RETRY_LIMIT, queueEmpty);
        event.set(EventKeys.HAS_DELEGATE, notifiedDelegate);
        reportEvent(event);
    }
    public void reportIncentivizedCreditProcessed(String adSlotName) {
        AdEvent event = new AdEvent(EventNames.INCENTIVIZED_CREDIT_PROCESSED);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        reportEvent(event);
    }
    public void reportInitialized() {
        AdEvent event = new AdEvent(EventNames.INITIALIZED);
        reportEvent(event);
    }
    public void reportLoadAd(String slotName, AdSlotType slotType, String requestId, boolean isPrecache) {
        AdEvent event = new AdEvent(EventNames.LOAD_AD);
        event.set(EventKeys.AD_SLOT_NAME, slotName);
        // slotType must be non-null; isPrecache is stored as a boolean.
        event.set(EventKeys.AD_SLOT_TYPE, slotType.getKey());
        event.set(EventKeys.REQUEST_ID, requestId);
        event.set(EventKeys.IS_PRECACHE, isPrecache);
        reportEvent(event);
    }
    public void reportLoadConfig(String slotName, String requestId) {
        AdEvent event = new AdEvent(EventNames.LOAD_CONFIG);
        event.set(EventKeys.AD_SLOT_NAME, slotName);
        event.set(EventKeys.REQUEST_ID, requestId);
        reportEvent(event);
    }
    public void reportLoadLineItem(LineItem adModel, long startMs, long lineItemsAttempted) {
        AdEvent event = new AdEvent(EventNames.LOAD_LINE_ITEM);
        event.set(EventKeys.START_MS, startMs);
        event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportLoadedAd(LineItem adModel, boolean precache, boolean createISReuse, long loadMs, long creativeLoadMs, long lineItemAttempted, DisplayState displayState, RestartState restartState) {
        AdEvent event = new AdEvent(EventNames.LOADED_AD);
        event.set(EventKeys.IS_PRECACHE, precache);
        // The reuse flag comes from createISReuse as passed.
        event.set(EventKeys.IS_REUSE, createISReuse);
        event.set(EventKeys.LOAD_MS, loadMs);
        event.set(EventKeys.LOAD_CREATIVE_MS, creativeLoadMs);
        event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemAttempted);
        event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
        // displayState and restartState must be non-null.
        event.set(EventKeys.RESTART_STATE, restartState.stateString);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportLoadedConfig(LineItem adModel, long loadConfigMs) {
        AdEvent event = new AdEvent(EventNames.LOADED_CONFIG);
        event.set(EventKeys.LOAD_MS, loadConfigMs);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportMemoryStats(String adSlotName, String impressionId, MemoryState memoryState, long usedMemory,
                                  long availableMemory, long thresholdMB, long deviceThresholdMB, long totalDeviceMB, String message) {
        AdEvent event = new AdEvent(EventNames.MEMORY_STAT);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.IMPRESSION_ID, impressionId);
        // The memory state's string goes under the shared cause key. The memory figures are stored
        // as given, with no unit conversion.
        event.set(EventKeys.CAUSE, memoryState.memoryString);
        event.set(EventKeys.USED_MB, usedMemory);
        event.set(EventKeys.DEVICE_THRESHOLD_MB, deviceThresholdMB);
        event.set(EventKeys.TOTAL_DEVICE_MB, totalDeviceMB);
        event.set(EventKeys.AVAILABLE_MB, availableMemory);
        event.set(EventKeys.THRESHOLD_MB, thresholdMB);
        event.set(EventKeys.MESSAGE, message);
        reportEvent(event);
    }
    public void reportMobileSessionStart() {
        AdEvent event = new AdEvent(EventNames.MOBILE_SESSION_START);
        reportEvent(event);
    }
    public void reportPrompted(LineItem adModel) {
        AdEvent event = new AdEvent(EventNames.PROMPTED);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportQuartile(LineItem adModel, int percentageComplete) {
        // Starts out empty, so a value outside 0 to 4 falls through the switch and leaves it
        // unchanged.
        String event = "";
        // Maps 0 to 4 in turn to start, first quartile, midpoint, third quartile and complete; for
        // example, 2 selects the midpoint event.
        switch(percentageComplete) {
            case 0: event = EventNames.START; break;
            case 1: event = EventNames.FIRST_QUARTILE; break;
            case 2: event = EventNames.MIDPOINT; break;
            case 3: event = EventNames.THIRD_QUARTILE; break;
            case 4: event = EventNames.COMPLETE; break;
        }
        // For an out-of-range value an event is still built and reported, with the empty name.
        AdEvent e = new AdEvent(event);
        addAdModelFieldsToEvent(e, adModel);
        reportEvent(e);
    }
    public void reportRestartLoadAd(LineItem adModel, String adSlotName,AdSlotType adSlotType, String loadState, long duration) {
        AdEvent event = new AdEvent(EventNames.RESTART_LOAD_AD);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        event.set(EventKeys.LOAD_STATE, loadState);
        event.set(EventKeys.PRECACHE_MS, duration);
        // false leaves out the line item's W2E fields, as in reportFailedLoadAd. The slot name and
        // type are set first, so the line item cannot replace them.
        addAdModelFieldsToEvent(event, adModel, false);
        reportEvent(event);
    }
    public void reportResumedAd(LineItem adModel, DisplayState displayState, long duration, boolean prompted) {
        AdEvent event = new AdEvent(EventNames.RESUMED_AD);
        event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
        event.set(EventKeys.BACKGROUND_MS, duration);
        // prompted is recorded under the cancelled key.
        event.set(EventKeys.CANCELLED, prompted);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportSelectAdsCompleted(List<String> adSlotNames, String requestId, long durationMs, long selectAdsMs, long authMs, long prepareSelectAdsDurationMs) {
        AdEvent event = new AdEvent(EventNames.SELECT_ADS_COMPLETED);
        // Names are joined with single spaces, so a list of a and b becomes "a b".
        event.set(EventKeys.AD_SLOT_NAMES, buildSlotNameString(adSlotNames));
        event.set(EventKeys.REQUEST_ID, requestId);
        // size is called on the list directly, so callers must pass a list here even though
        // buildSlotNameString accepts null.
        event.set(EventKeys.SLOT_COUNT, adSlotNames.size());
        event.set(EventKeys.DURATION_MS, durationMs);
        event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
        event.set(EventKeys.AUTH_MS, authMs);
        event.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareSelectAdsDurationMs);
        reportEvent(event);
    }
    public void reportSelectAdsFailed(List<String> adSlotNames, String requestId, long durationMs, long selectAdsMs, long authMs, long prepareSelectAdsDurationMs, FailedSelectAdsCause failedSelectAdsCause, String message) {
        AdEvent event = new AdEvent(EventNames.SELECT_ADS_FAILED);
        event.set(EventKeys.AD_SLOT_NAMES, buildSlotNameString(adSlotNames));
        event.set(EventKeys.REQUEST_ID, requestId);
        event.set(EventKeys.SLOT_COUNT, adSlotNames.size());
        event.set(EventKeys.DURATION_MS, durationMs);
        event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
        event.set(EventKeys.AUTH_MS, authMs);
        event.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareSelectAdsDurationMs);
        // Same fields as reportSelectAdsCompleted, plus the failure cause and message.
        event.set(EventKeys.CAUSE, failedSelectAdsCause.causeString);
        event.set(EventKeys.MESSAGE, message);
        reportEvent(event);
    }
    public void reportShowLineItem(LineItem adModel, long startMs) {
        AdEvent event = new AdEvent(EventNames.SHOW_LINE_ITEM);
        event.set(EventKeys.START_MS, startMs);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportSkippedAd(String adSlotName, AdSlotType adSlotType) {
        AdEvent event = new AdEvent(EventNames.SKIPPED_AD);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        reportEvent(event);
    }
    public void reportStop(LineItem adModel, long elapsedSeconds, long remainingSeconds) {
        AdEvent event = new AdEvent(EventNames.STOP);
        // Both values are stored unchanged under the generic duration and remaining keys.
        event.set(EventKeys.DURATION, elapsedSeconds);
        event.set(EventKeys.REMAINING, remainingSeconds);
        addAdModelFieldsToEvent(event, adModel);
        reportEvent(event);
    }
    public void reportStoppedRotation(String adSlotName, String requestId, AdSlotResult adSlotModel, String cause, int impressionCount, long rotationDuration) {
        AdEvent event = new AdEvent(EventNames.STOPPED_ROTATION);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.REQUEST_ID, requestId);
        // cause is a free string here, not an enum's causeString.
        event.set(EventKeys.CAUSE, cause);
        event.set(EventKeys.IMPRESSION_COUNT, impressionCount);
        event.set(EventKeys.ROTATION_MS, rotationDuration);
        addSelectAdsResultFieldsToEvent(event, adSlotModel);
        reportEvent(event);
    }
    public void reportUnavailable(String adSlotName, String impressionId, AdSlotResult adSlotModel, FailedAdCause cause) {
        AdEvent event = new AdEvent(EventNames.UNAVAILABLE);
        // The result is merged first. Slot name, impression id and cause are then written by set
        // directly, without the hasKey guard the helpers use.
        addSelectAdsResultFieldsToEvent(event, adSlotModel);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.IMPRESSION_ID, impressionId);
        event.set(EventKeys.CAUSE, cause.causeString);
        // Forces a flush as impressions do, but pings no tracking URLs.
        reportEvent(event, true);
    }
    @Override
    public void reportUnfulfilled(String adSlotName, String impressionId, String unfulfilledCause) {
        AdEvent event = new AdEvent(EventNames.UNFULFILLED);
        event.set(EventKeys.AD_SLOT_NAME, adSlotName);
        event.set(EventKeys.IMPRESSION_ID, impressionId);
        event.set(EventKeys.UNFULFILLED_CAUSE, unfulfilledCause);
        // Also forces a flush. The cause goes under its own unfulfilled key, not the shared cause
        // key.
        reportEvent(event, true);
    }

    // INTERFACE

    final void flush() {
        // The log call is guarded so nothing is logged unless AdLog reports logging as enabled.
        if (AdLog.isEnabled()) {
            AdLog.v(LOG_TAG, "Forcing flush of Report Events");
        }
        // Reached from a posted task on the handler thread when an event forces a flush. It needs
        // mEventUploader set, that is, between start and destroy.
        mEventUploader.sendEventsImmediately();
    }

    // HELPERS
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem adModel) {
        addAdModelFieldsToEvent(event, adModel, true);
    }
    /**
     * Copies identifying fields from a line item into the event only for keys hasKey reports
     * absent, so any value the caller set before this call is kept.
     */
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem adModel, boolean addW2EFields) {
        // A null line item leaves the event unchanged, so report methods can pass one without
        // checking it.
        if (event == null || adModel == null) {
            return;
        }

        if (!event.hasKey(EventKeys.AD_SLOT_NAME) && adModel.getAdSlotName() != null) {
            event.set(EventKeys.AD_SLOT_NAME, adModel.getAdSlotName());
        }
        if (!event.hasKey(EventKeys.IMPRESSION_ID) && adModel.getImpressionId() != null) {
            event.set(EventKeys.IMPRESSION_ID, adModel.getImpressionId());
        }
        if (!event.hasKey(EventKeys.REQUEST_ID) && adModel.getRequestId() != null) {
            event.set(EventKeys.REQUEST_ID, adModel.getRequestId());
        }

        // When false, provider, activity, creative and line item ids and the creative type are
        // skipped. Slot name, impression id, request id and slot type are still copied.
        if (addW2EFields) {
            if (!event.hasKey(EventKeys.PROVIDER_ID) && adModel.getProviderId() != null) {
                event.set(EventKeys.PROVIDER_ID, adModel.getProviderId());
            }
            if (!event.hasKey(EventKeys.ACTIVITY_ID) && adModel.getW2EActivityId() != null) {
                event.set(EventKeys.ACTIVITY_ID, adModel.getW2EActivityId());
            }
            // A creative id of 0 counts as absent and is not written; the line item id below
            // follows the same rule.
            if (!event.hasKey(EventKeys.CREATIVE_ID) && adModel.getCreativeId() != 0) {
                event.set(EventKeys.CREATIVE_ID, adModel.getCreativeId());
            }
            if (!event.hasKey(EventKeys.CREATIVE_TYPE) && adModel.getAdCreativeType() != null) {
                event.set(EventKeys.CREATIVE_TYPE, adModel.getAdCreativeType().getKey());
            }
            if (!event.hasKey(EventKeys.LINE_ITEM_ID) && adModel.getLineItemId() != 0) {
                event.set(EventKeys.LINE_ITEM_ID, adModel.getLineItemId());
            }
        }

        // Outside the W2E block, so the slot type is copied even when addW2EFields is false.
        if (!event.hasKey(EventKeys.AD_SLOT_TYPE) && adModel.getAdSlotType() != null) {
            event.set(EventKeys.AD_SLOT_TYPE, adModel.getAdSlotType().getKey());
        }

    }
    private static void addSelectAdsResultFieldsToEvent(AdEvent event, AdSlotResult adSlotModel) {
        addSelectAdsResultFieldsToEvent(event, adSlotModel, true);
    }
    private static void addSelectAdsResultFieldsToEvent(AdEvent event, AdSlotResult adSlotModel, boolean addW2EFields) {
        if (event == null || adSlotModel == null) {
            return;
        }

        // The nested line item is merged before the result's own fields. Its slot name and request
        // id therefore take precedence over the result's, and the result only fills what is still
        // missing.
        addAdModelFieldsToEvent(event, adSlotModel.ad, addW2EFields);
        if (!event.hasKey(EventKeys.AD_SLOT_NAME) && adSlotModel.adSlotName != null) {
            event.set(EventKeys.AD_SLOT_NAME, adSlotModel.adSlotName);
        }
        // The result's errorMessage becomes the message only if no message is present yet.
        if (!event.hasKey(EventKeys.MESSAGE) && adSlotModel.errorMessage != null) {
            event.set(EventKeys.MESSAGE, adSlotModel.errorMessage);
        }
        if (!event.hasKey(EventKeys.REQUEST_ID) && adSlotModel.requestId != null) {
            event.set(EventKeys.REQUEST_ID, adSlotModel.requestId);
        }
    }


    private static String buildSlotNameString(List<String> adSlotNames) {
        // null gives an empty string; otherwise the names are joined by one space each.
        return adSlotNames == null ? "" : TextUtils.join(" ", adSlotNames.toArray());
    }
    private void pingTrackingUrls(LineItem adModel) {
        // Builds a TrackingUrlList with this class's log tag and asks it to request the line
        // item's tracking URLs. adModel is dereferenced, so it must be non-null, unlike in the
        // field helpers.
        new TrackingUrlList(adModel.getTrackingUrls(), LOG_TAG).requestUrls();
    }
    private void reportEvent(final AdEvent event) {
        reportEvent(event, false);
    }
    private void reportEvent(final AdEvent event, final boolean forceFlush) {
        // Before start the event is only buffered, and forceFlush is not kept with it. The
        // replayed events are posted without a forced flush, and start ends with its own
        // sendEventsImmediately call.
        if (mHandler == null) {
            mStartupEvents.add(event);
        }
        else {
            mHandler.post(new Runnable() {
                public void run() {
                    // The config is read when the task runs, not when the event was reported.
                    // Despite its name, the flag only means the event was handed to local storage
                    // here.
                    boolean uploaded = mConfig.shouldReportEvents();
                    if (uploaded) {
                        mLocalStorage.addEvent(event);
                        if (forceFlush) {
                            // Runs on the handler thread after addEvent, so the flush comes after
                            // this event is stored.
                            flush();
                        }
                    }
                    if (AdLog.isEnabled()) {
                        // Events skipped by the configuration are still logged, with a NOT
                        // UPLOADED prefix.
                        AdLog.v(LOG_TAG, (uploaded ? "" : "(NOT UPLOADED) ") + event.toString());
                    }
                }
            });
        }
    }

    /**
     * Event names written into each AdEvent. The activity events use underscores while the rest
     * are camel case. Changing a value changes the name recorded in stored events.
     */
    interface EventNames {
        public static final String ACTIVITY_CANCEL_DIALOG = "activity_cancel_dialog";
        public static final String ACTIVITY_CLIENT_COMPLETE = "activity_client_complete";
        public static final String ACTIVITY_DROPOFF_TIME = "activity_dropoff_time";
        public static final String ACTIVITY_STARTED = "activity_started";
        public static final String ACTIVITY_STOP_TIME = "activity_stop_time";
        public static final String ATTEMPT_AD = "attemptAd";
        public static final String BACKGROUNDED_AD = "backgroundedAd";
        public static final String CLICK = "click";
        public static final String COMPLETE = "complete";
        public static final String DISABLE_ROTATION = "disableRotation";
        public static final String DISCARDED_AD = "discardedAd";
        public static final String DISCARDED_PROMPT = "discardedPrompt";
        public static final String DISMISSED_AD = "dismissedAd";
        public static final String DISPLAYED_AD = "displayedAd";
        public static final String ENABLE_ROTATION = "enableRotation";
        public static final String FAILED_AD = "failedAd";
        public static final String FAILED_LOAD_AD = "failedLoadAd";
        public static final String FAILED_LOAD_CONFIG = "failedLoadConfig";
        public static final String FAILED_LOAD_LINE_ITEM = "failedLoadLineItem";
        public static final String FAILED_LOAD_PROMPT = "failedLoadPrompt";
        public static final String FIRST_QUARTILE = "firstQuartile";
        public static final String IMPRESSION = "impression";
        public static final String INCENTIVIZED_CREDIT_NOTIFY = "incentivizedCreditNotify";
        public static final String INCENTIVIZED_CREDIT_PROCESSED = "incentivizedCreditProcessed";
        public static final String INITIALIZED = "initialized";
        public static final String LOADED_AD = "loadedAd";
        public static final String LOADED_CONFIG = "loadedConfig";
        public static final String LOAD_AD = "loadAd";
        public static final String LOAD_CONFIG = "loadConfig";
        public static final String LOAD_LINE_ITEM = "loadLineItem";
        public static final String MEMORY_STAT = "memoryStat";
        public static final String MIDPOINT = "midpoint";
        public static final String MOBILE_SESSION_START = "mobileSessionStart";
        public static final String PROMPTED = "prompted";
        public static final String RESTART_LOAD_AD = "restartLoadAd";
        public static final String RESUMED_AD = "resumedAd";
        public static final String SELECT_ADS_COMPLETED = "selectAdsCompleted";
        public static final String SELECT_ADS_FAILED = "selectAdsFailed";
        public static final String SHOW_LINE_ITEM = "showLineItem";
        public static final String SKIPPED_AD = "skippedAd";
        public static final String START = "start";
        public static final String STOP = "stop";
        public static final String STOPPED_ROTATION = "stoppedRotation";
        public static final String THIRD_QUARTILE = "thirdQuartile";
        public static final String UNAVAILABLE = "unavailable";
        public static final String UNFULFILLED = "unfulfilled";
    }
    /**
     * Field keys shared by all events. The helpers test these same keys with hasKey, so a key
     * already set on the event by a report method is not replaced by a helper.
     */
    interface EventKeys {
        public static final String ACTIVITY_ID = "activityId";
        public static final String AD_SLOT_NAME = "adSlotName";
        public static final String AD_SLOT_NAMES = "adSlotNames";
        public static final String AD_SLOT_TYPE = "adSlotType";
        public static final String ATTEMPT_MS = "attemptMs";
        public static final String AUTH_MS = "authMs";
        public static final String AVAILABLE_MB = "availableMB";
        public static final String BACKGROUND_MS = "backgroundMs";
        public static final String CACHED_MS = "cachedMs";
        public static final String CANCELLED = "cancelled";
        public static final String CAUSE = "cause";
        public static final String CONFIRMED = "confirmed";
        public static final String CREATIVE_ID = "creativeId";
        public static final String CREATIVE_TYPE = "creativeType";
        public static final String DEVICE_THRESHOLD_MB = "deviceThresholdMB";
        public static final String DISPLAY_MS = "displayMs";
        public static final String DISPLAY_STATE = "displayState";
        public static final String DURATION = "duration";
        public static final String DURATION_MS = "durationMs";
        public static final String HAS_DELEGATE = "hasDelegate";
        public static final String IMPRESSION_COUNT = "impressionCount";
        public static final String IMPRESSION_ID = "impressionId";
        public static final String IS_PRECACHE = "isPrecache";
        public static final String IS_REUSE = "isReuse";
        public static final String LINE_ITEM_ID = "lineItemId";
        public static final String LINE_ITEMS_ATTEMPTED = "lineItemsAttempted";
        public static final String LOAD_CREATIVE_MS = "loadCreativeMs";
        public static final String LOAD_MS = "loadMs";
        public static final String LOAD_STATE = "loadState";
        public static final String MESSAGE = "message";
        public static final String NOTIFY_COUNT = "notifyCount";
        public static final String PAUSE_MS = "pauseMs";
        public static final String PRECACHE_MS = "precacheMs";
        public static final String PREPARE_SELECT_ADS_MS = "prepareSelectAdsMs";
        public static final String PROVIDER_ID = "providerId";
        public static final String REMAINING = "remaining";
        public static final String REQUEST_ID = "requestId";
        public static final String RESTART_STATE = "restartState";
        public static final String RETRY_LIMIT = "retryLimit";
        public static final String ROTATION_COUNT = "rotationCount";
        public static final String ROTATION_MS = "rotationMs";
        public static final String SELECT_ADS_MS = "selectAdsMs";
        public static final String SHOW_CREATIVE_MS = "showCreativeMs";
        public static final String SLOT_COUNT = "slotCount";
        public static final String START_COUNT = "startCount";
        public static final String START_MS = "startMs";
        public static final String THRESHOLD_MB = "thresholdMB";
        public static final String TOTAL_DEVICE_MB = "totalDeviceMB";
        public static final String UNFULFILLED_CAUSE = "unfulfilledCause";
        public static final String URL = "url";
        public static final String USED_MB = "usedMB";
    }
}
