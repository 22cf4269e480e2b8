/*
 * A plain mutable holder for an ad slot request's outcome: the chosen ad, alternatives, retry and
 * timeout settings, and identifiers. AdEventFactory reads ad, adSlotName and requestId from it.
 */
package com.meldelix.sdk.mobileads.model;

import java.util.List;

public class AdSlotResult {

    public LineItem ad;

    public String adSlotName;

    public List<LineItem> ads;

    public String errorMessage;

    public LineItem lastAd;

    public float loadRetryBackoffExponent;

    public long loadRetryDurationSeconds;

    public long loadTimeoutSeconds;

    public long nextAvailabilityCheckTs;

    public String requestId;

    public String serverUnfulfilledBitmask;

    public boolean shouldRetryLoad;

}
