/*
 * Parses an ad-selection response into a map from ad slot name to AdSlotResult and keeps the
 * request id alongside it. Each constructor stores the request id and hands the response data to
 * readAds. readAds first builds one entry per object in the "adSlots" array, then folds the
 * "errors" array into the same map. An error for a slot that also returned ads therefore updates
 * that entry instead of replacing it. When a single entry fails to parse, the failure is logged
 * and that entry is skipped, so the map holds whatever did parse.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAdsResult extends AdEngineResult {
    static final String LOG_TAG = SelectAdsResult.class.getSimpleName();

    private final Map<String, AdSlotResult> mAds;
    private final String mRequestId;

    public SelectAdsResult(final SimpleHttpResponse response, final String requestId) {
        super(response);
        mRequestId = requestId;
        // getData() comes from the base result; anything other than a JSONObject, including null,
        // yields an empty map.
        mAds = readAds(getData(), requestId);
    }

    protected SelectAdsResult(final Object result, final String domain, final String errorMessage, final String requestId) {
        super(result, domain, errorMessage);
        mRequestId = requestId;
        // Callers must pass a JSONObject or null: null casts through and gives an empty map, while
        // any other type throws ClassCastException here.
        mAds = readAds((JSONObject) result, requestId);
    }

    public SelectAdsResult(final String errorMessage, final String errorDomain, final String requestId) {
        this(null, errorMessage, errorDomain, requestId);
    }

    public SelectAdsResult(final JSONObject result, final String requestId) {
        this(result, null, null, requestId);
    }

    public static HashMap<String, AdSlotResult> readAds(final Object result, final String requestId) {
        HashMap<String, AdSlotResult> adSlots = new HashMap<String, AdSlotResult>();
        if(result instanceof JSONObject) {
            readAds((JSONObject) result, requestId, adSlots);
            readErrors((JSONObject) result, requestId, adSlots);
        }

        return adSlots;
    }

    /**
     * The method parameter carries the request id and becomes each slot's requestId. If an entry
     * is not an object or lacks "name", a JSONException is logged and only that slot is skipped.
     * Two slots with the same name leave only the later one in the map.
     */
    protected static void readAds(final JSONObject result, final String method, final Map<String, AdSlotResult> adSlots) {
        final JSONArray adSlotsArray = result.optJSONArray(SelectAdsResultKey.AdSlots);
        if(adSlotsArray != null) {
            for(int i = 0; i < adSlotsArray.length(); i++) {
                JSONObject adSlot;
                try {
                    adSlot = adSlotsArray.getJSONObject(i);

                    AdSlotResult adSlotResult = new AdSlotResult();
                    adSlotResult.ads = LineItem.getAdsWithRequestId(adSlot, method);
                    // ad and lastAd stay unset when the line-item list is empty; with three items
                    // ad is index 0 and lastAd index 2, and with one item both refer to it.
                    if(!adSlotResult.ads.isEmpty()) {
                        adSlotResult.ad = adSlotResult.ads.get(0);
                        adSlotResult.lastAd = adSlotResult.ads.get(adSlotResult.ads.size()-1);
                    }

                    adSlotResult.adSlotName = adSlot.getString(SelectAdsResultKey.AdSlotName);
                    adSlotResult.nextAvailabilityCheckTs = 0;
                    adSlotResult.requestId = method;
                    // The optional tuning values default to false and 0 when absent; the exponent
                    // is read as a double and narrowed to float.
                    adSlotResult.shouldRetryLoad = adSlot.optBoolean(SelectAdsResultKey.ShouldRetryLoad, false);
                    adSlotResult.loadTimeoutSeconds = adSlot.optLong(SelectAdsResultKey.LoadTimeoutSeconds, 0L);
                    adSlotResult.loadRetryDurationSeconds = adSlot.optLong(SelectAdsResultKey.LoadRetryDurationSeconds, 0L);
                    adSlotResult.loadRetryBackoffExponent = (float) adSlot.optDouble(SelectAdsResultKey.LoadRetryBackoffExponent, 0.0);

                    adSlots.put(adSlotResult.adSlotName, adSlotResult);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception parsing AdSlotResults for request " + method, e);
                }
            }
        }
    }

    /**
     * Reuses the entry readAds built for the same slot name, or creates a bare one, so an errored
     * slot is in the map even if adSlots never listed it. An error object without "adSlotName" is
     * logged and skipped.
     */
    protected static void readErrors(JSONObject result, final String method, final Map<String, AdSlotResult> adSlots) {
        JSONArray errors = result.optJSONArray(SelectAdsResultKey.Errors);
        if(errors != null) {
            for(int j = 0; j < errors.length(); j++) {
                JSONObject error;
                try {
                    error = errors.getJSONObject(j);
                    final String adSlotName = error.getString(SelectAdsResultKey.ErrorAdSlotName);
                    AdSlotResult adSlotResult;
                    if(adSlots.containsKey(adSlotName)) {
                        adSlotResult = adSlots.get(adSlotName);
                    } else {
                        adSlotResult = new AdSlotResult();
                    }

                    adSlotResult.requestId = method;
                    adSlotResult.adSlotName = adSlotName;
                    // Backoff is turned from seconds into milliseconds and added to the current
                    // wall-clock time: backoffSeconds 30 read at time T gives T + 30000, and a
                    // missing value gives T itself.
                    adSlotResult.nextAvailabilityCheckTs = System.currentTimeMillis() + (1000L * error.optLong(SelectAdsResultKey.ErrorBackoffSeconds));
                    adSlotResult.errorMessage = error.optString(SelectAdsResultKey.ErrorDescription);
                    adSlotResult.serverUnfulfilledBitmask = error.optString(SelectAdsResultKey.UnfulfilledCause);
                    adSlots.put(adSlotName, adSlotResult);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception parsing AdSlotResult errors for request " + method, e);
                }
            }
        }
    }

    public Map<String, AdSlotResult> getAds() {
        return mAds;
    }

    public String getRequestId() {
        return mRequestId;
    }
}
