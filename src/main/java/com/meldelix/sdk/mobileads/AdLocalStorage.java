package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Local storage of the ad events waiting to be reported.
 */
public interface AdLocalStorage extends AdService {

    public void addEvent(AdEvent event);

    public void deleteEvents(List<AdEvent> events);

    /**
     * @return the stored events not yet being sent
     */
    public List<AdEvent> getNonPendingEvents();

    /**
     * Marks every stored event as not being sent, so it is sent again.
     */
    public void resetAllEvents();

    public void resetEvents(List<AdEvent> events);

    /**
     * Events marked here are left out of getNonPendingEvents until resetEvents or resetAllEvents
     * clears the mark.
     */
    public void setEventsPending(List<AdEvent> events);

    public void updateEventAttemptCount(List<AdEvent> events);
}
