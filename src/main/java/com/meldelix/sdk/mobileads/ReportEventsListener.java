/*
 * Callbacks for reporting a batch of events: success gets the events, failure also says whether a
 * retry may help and why.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Receives the outcome of reporting events.
 */
public interface ReportEventsListener {

    public void onReportedEvents(List<AdEvent> events);

    public void onFailedToReportEvents(List<AdEvent> events, boolean shouldRetry, String errorDescription);
}
