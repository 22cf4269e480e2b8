package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONObject;

/**
 * Factory methods for creating events to send to the server.
 */
public class AdEventFactory {

    /**
     * Constant string values for use as event names.
     */
    public interface Event {
        String ActivityCancelDialog = "activity_cancel_dialog"; //$NON-NLS-1$
        String ActivityClientComplete = "activity_client_complete"; //$NON-NLS-1$
        String ActivityDropoffTime = "activity_dropoff_time"; //$NON-NLS-1$
        String ActivityStarted = "activity_started"; //$NON-NLS-1$
        String ActivityStopTime = "activity_stop_time"; //$NON-NLS-1$
        String Click = "click"; //$NON-NLS-1$
        String DiscardedAd = "discardedAd"; //$NON-NLS-1$
        String DismissedAd = "dismissedAd"; //$NON-NLS-1$
        String DisplayedAd = "displayedAd"; //$NON-NLS-1$
        String FailedAd = "failedAd"; //$NON-NLS-1$
        String FailedLoadAd = "failedLoadAd"; //$NON-NLS-1$
        String Impression = "impression"; //$NON-NLS-1$
        String LoadedAd = "loadedAd"; //$NON-NLS-1$
        String Prompted = "prompted"; //$NON-NLS-1$
        String Unfulfilled = "unfulfilled"; //$NON-NLS-1$
    }

    /**
     * Constant string values for use as event parameter keys.
     */
    public interface EventKey {
        String ActivityId = "activityId"; //$NON-NLS-1$
        String AdSlotName = "adSlotName"; //$NON-NLS-1$
        String AdSlotType = "adSlotType"; //$NON-NLS-1$
        String AttemptMs = "attemptMs"; //$NON-NLS-1$
        String CachedMs = "cachedMs"; //$NON-NLS-1$
        String Cause = "cause"; //$NON-NLS-1$
        String Confirmed = "confirmed"; //$NON-NLS-1$
        String CreativeId = "creativeId"; //$NON-NLS-1$
        String CreativeType = "creativeType"; //$NON-NLS-1$
        String CreativesAttempted = "creativesAttempted"; //$NON-NLS-1$
        String DisplayMs = "displayMs"; //$NON-NLS-1$
        String DisplayState = "displayState"; //$NON-NLS-1$
        String Duration = "duration"; //$NON-NLS-1$
        String ImpressionId = "impressionId"; //$NON-NLS-1$
        String IsPrecache = "isPrecache"; //$NON-NLS-1$
        String LineItemId = "lineItemId"; //$NON-NLS-1$
        String LoadCreativeMs = "loadCreativeMs"; //$NON-NLS-1$
        String LoadMs = "loadMs"; //$NON-NLS-1$
        String Message = "message"; //$NON-NLS-1$
        String NetworkId = "networkId"; //$NON-NLS-1$
        String ProviderId = "providerId"; //$NON-NLS-1$
        String RequestId = "requestId"; //$NON-NLS-1$
        String RotationCount = "rotationCount"; //$NON-NLS-1$
        String URL = "url"; //$NON-NLS-1$
        String UnfulfilledCause = "unfulfilledCause"; //$NON-NLS-1$
    }

    private AdEventFactory() {
        throw new UnsupportedOperationException(AdEventFactory.class.getSimpleName() + " cannot be instantiated");
    }

    /**
     * Confirmation is sent as 1 or 0, not as a JSON boolean.
     */
    public static AdEvent activityCancelDialog(JSONObject parameters, long duration, boolean bConfirmed) {
        AdEvent res = new AdEvent(Event.ActivityCancelDialog, parameters);
        res.set(EventKey.Duration, duration);
        res.set(EventKey.Confirmed, bConfirmed ? 1 : 0);
        return res;
    }

    public static AdEvent activityClientComplete(JSONObject parameters) {
        return new AdEvent(Event.ActivityClientComplete, parameters);
    }

    public static AdEvent activityDropoffTime(JSONObject parameters, long duration) {
        AdEvent res = new AdEvent(Event.ActivityDropoffTime, parameters);
        res.set(EventKey.Duration, duration);
        return res;
    }

    public static AdEvent activityStarted(JSONObject parameters) {
        return new AdEvent(Event.ActivityStarted, parameters);
    }

    public static AdEvent activityStopTime(JSONObject parameters, long duration) {
        AdEvent res = new AdEvent(Event.ActivityStopTime, parameters);
        res.set(EventKey.Duration, duration);
        return res;
    }

    /**
     * This is the URL for the clicked ad
     * 
     * @param parameters - Tracking information
     * @param url - Url of the clicked creative.
     */
    public static AdEvent click(JSONObject parameters, String url) {
        AdEvent res = new AdEvent(Event.Click, parameters);
        res.set(EventKey.URL, url);
        return res;
    }

    /**
     * Fired when a previously cached ad is removed from the cache without being displayed.
     * 
     * @param parameters - Tracking information
     * @param cachedMs - Time in milliseconds since the ad was cached
     * @param cause - Why was the ad removed from the cache without being displayed?
     */
    public static AdEvent discardedAd(JSONObject parameters, long cachedMs, AdEvent.DiscardCause cause) {
        AdEvent res = new AdEvent(Event.DiscardedAd, parameters);
        res.set(EventKey.CachedMs, cachedMs);
        res.set(EventKey.Cause, cause.causeString);
        return res;
    }

    /**
     * Fired when a displayed ad is dismissed
     * 
     * @param parameters - Tracking information
     * @param displayMs - Total time in milliseconds that the ad was displayed for
     */
    public static AdEvent dismissedAd(JSONObject parameters, long displayMs) {
        AdEvent res = new AdEvent(Event.DismissedAd, parameters);
        res.set(EventKey.DisplayMs, displayMs);
        return res;
    }

    /**
     * Fired when an ad is displayed
     * 
     * @param parameters - Tracking information
     * @param attemptMs - Time in milliseconds from when the user requested for the ad to be displayed to when it is displayed
     * @param rotationCount - Total number of ad rotations that occurred after the initial attempt to load/display, including
     *            the currently displayed ad
     */
    public static AdEvent displayedAd(JSONObject parameters, long attemptMs, int rotationCount) {
        AdEvent res = new AdEvent(Event.DisplayedAd, parameters);
        res.set(EventKey.AttemptMs, attemptMs);
        res.set(EventKey.RotationCount, rotationCount);
        return res;
    }

    /**
     * Fired when an ad fails.
     * 
     * @param parameters - Tracking information
     * @param attemptMs - Time in milliseconds between the initial ad request and when the failure occurred
     * @param rotationCount - Total number of ad rotations that occurred after the initial attempt to load/display, if any
     * @param cause - The reason why the ad failed
     * @param message - Optional text description associated with the reason why the ad failed
     */
    public static AdEvent failedAd(JSONObject parameters, long attemptMs, int rotationCount, AdEvent.FailedAdCause cause,
            String message) {
        AdEvent res = new AdEvent(Event.FailedAd, parameters);
        res.set(EventKey.AttemptMs, attemptMs);
        res.set(EventKey.RotationCount, rotationCount);
        res.set(EventKey.Cause, cause.causeString);
        // A null message is dropped by AdEvent.set, so the key is simply absent.
        res.set(EventKey.Message, message);
        return res;
    }

    /**
     * Fired when an attempt to cache an ad asset for later display fails
     * 
     * @param parameters - Tracking information
     * @param isPrecache - True if this ad load was from a pre-cache of the ad, false otherwise
     * @param isWaiting - Was popup waiting on image to load before displaying
     * @param loadMs - Total time in milliseconds that passed between the request to load the ad and when it was loaded
     * @param cause - The reason why the ad failed to load
     * @param message - Optional text description associated with the reason that the ad failed to load
     * @param creativesAttempted - Number of creatives loaded before the failure happened.
     */
    public static AdEvent failedLoadAd(JSONObject parameters, // @formatter:off
            boolean isPrecache, 
            boolean isWaiting, 
            long loadMs,
            AdEvent.FailedLoadAdCause cause,
            String message,
            long creativesAttempted) 
    {
        AdEvent res = new AdEvent(Event.FailedLoadAd, parameters);
        res.set(EventKey.IsPrecache, isPrecache);
        // Only Waiting or Idle is reported here; the other display states are not produced by this
        // factory.
        res.set(EventKey.DisplayState, isWaiting ? AdEvent.DisplayState.Waiting.stateString : AdEvent.DisplayState.Idle.stateString);
        res.set(EventKey.LoadMs, loadMs);
        res.set(EventKey.Cause, cause.causeString);
        res.set(EventKey.Message, message);
        res.set(EventKey.CreativesAttempted, creativesAttempted);
        return res;
    } // @formatter:on

    /**
     * Extracts tracking parameters from an <code>AdSlotResult</code> object.
     * 
     * @param result The object to query for tracking parameters. Can be null, in which case no parameters are returned.
     * @return The extracted parameters in JSON format.
     */
    public static JSONObject getEventParameters(AdSlotResult result) {
        JSONObjectBuilder builder = new JSONObjectBuilder();
        if (result == null) {
            return builder.getJSONObject();
        }

        builder.copyFrom(getEventParameters(result.ad));

        if (result.adSlotName != null) {
            builder.put(EventKey.AdSlotName, result.adSlotName);
        }

        if (result.requestId != null) {
            builder.put(EventKey.RequestId, result.requestId);
        }

        return builder.getJSONObject();
    }

    /**
     * Extracts tracking parameters from a <code>LineItem</code> object.
     * 
     * @param lineItem The object to query for tracking parameters. Can be null, in which case no parameters are
     *        returned.
     * @return The extracted parameters in JSON format.
     */
    public static JSONObject getEventParameters(LineItem lineItem) {
        JSONObjectBuilder builder = new JSONObjectBuilder();

        if (lineItem == null) {
            return builder.getJSONObject();
        }

        if (lineItem.getAdSlotName() != null) {
            builder.put(EventKey.AdSlotName, lineItem.getAdSlotName());
        }
        if (lineItem.getImpressionId() != null) {
            builder.put(EventKey.ImpressionId, lineItem.getImpressionId());
        }

        if (lineItem.getRequestId() != null) {
            builder.put(EventKey.RequestId, lineItem.getRequestId());
        }

        // The same provider id is sent under both networkId and providerId.
        if (lineItem.getProviderId() != null) {
            builder.put(EventKey.NetworkId, lineItem.getProviderId());
        }

        if (lineItem.getW2EActivityId() != null) {
            builder.put(EventKey.ActivityId, lineItem.getW2EActivityId());
        }

        if (lineItem.getCreativeId() != 0) {
            builder.put(EventKey.CreativeId, lineItem.getCreativeId());
        }

        if (lineItem.getAdCreativeType() != null) {
            builder.put(EventKey.CreativeType, lineItem.getAdCreativeType().getKey());
        }

        if (lineItem.getLineItemId() != 0) {
            builder.put(EventKey.LineItemId, lineItem.getLineItemId());
        }

        if (lineItem.getAdSlotType() != null) {
            builder.put(EventKey.AdSlotType, lineItem.getAdSlotType().getKey());
        }

        if (lineItem.getProviderId() != null) {
            builder.put(EventKey.ProviderId, lineItem.getProviderId());
        }

        return builder.getJSONObject();
    }

    public static AdEvent impression(JSONObject parameters) {
        return new AdEvent(Event.Impression, parameters);
    }

    /**
     * Fired when an ad asset is loaded and promoted to the cache for future access/display.
     * 
     * @param parameters - Tracking information
     * @param isPrecache - True if this ad load was from a pre-cache of the ad, false otherwise
     * @param isWaiting - Was Popup waiting on image to load before displaying
     * @param loadMs - Total time in milliseconds that passed between the request to load the ad and when it was loaded
     *            (note:this value includes the total time required load all creatives)
     * @param loadCreativeMs - Total time in milliseconds that passed to load the creative that was successfully loaded
     * @param creativesAttempted - Number of creatives loaded in this ad request.
     */
    public static AdEvent loadedAd(JSONObject parameters, // @formatter:off
            boolean isPrecache, 
            boolean isWaiting, 
            long loadMs,
            long loadCreativeMs,
            long creativesAttempted) 
    {
        AdEvent res = new AdEvent(Event.LoadedAd, parameters);
        res.set(EventKey.IsPrecache, isPrecache);
        res.set(EventKey.DisplayState, isWaiting ? AdEvent.DisplayState.Waiting.stateString : AdEvent.DisplayState.Idle.stateString);
        res.set(EventKey.LoadMs, loadMs);
        res.set(EventKey.LoadCreativeMs, loadCreativeMs);
        res.set(EventKey.CreativesAttempted, creativesAttempted);
        return res;
    } // @formatter:on

    public static AdEvent prompted(JSONObject parameters) {
        return new AdEvent(Event.Prompted, parameters);
    }

    /**
     * Unlike the other factories, this takes no tracking parameters and uses a literal type string
     * equal to Event.Unfulfilled; null arguments leave their keys out.
     */
    public static AdEvent unfulfilled(String adSlotName, String impressionId, String unfulfilledCause) {

        AdEvent result = new AdEvent("unfulfilled");
        result.set(EventKey.AdSlotName, adSlotName);
        result.set(EventKey.ImpressionId, impressionId);
        result.set(EventKey.UnfulfilledCause, unfulfilledCause);

        return result;
    }
}
