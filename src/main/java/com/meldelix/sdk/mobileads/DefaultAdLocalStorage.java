/*
 * Stores ad events in a database and remembers the last fullscreen impression across launches.
 * Static members keep one SharedPreferences handle and one cached AdImpressionDetails for the
 * whole process, guarded by sImpressionDetailsLock. The details round-trip through their toString
 * form and string constructor. Each event method opens the database under mSynchLock, marks
 * success only when its check passes, and closes the database in finally. start must run before
 * any event method, since it creates the database; destroy drops it, and pause, resume and
 * setAdsDelegate do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.ArrayList;
import java.util.List;

class DefaultAdLocalStorage implements AdLocalStorage {

    private static final String IMPRESSION_DETAILS_SHARED_PREFERENCES = "com.meldelix.sdk.mobileads.ImpressionDetails";
    private static final String IMPRESSION_DETAILS_KEY = "impressionDetails";

    /**
     * Created lazily from the first Context seen; only reached while sImpressionDetailsLock is
     * held, so two threads cannot both create it.
     */
    private static SharedPreferences sSharedPreferences = null;
    private static AdImpressionDetails sLastFullscreenImpressionDetails = null;
    private static Object sImpressionDetailsLock = new Object();

    private ZMobileAdsDatabase mDb;
    private final Object mSynchLock = new Object();


    public static AdImpressionDetails getLastFullscreenAdImpressionDetails(Context context) {
        synchronized (sImpressionDetailsLock) {
            // Storage is read only while nothing is cached; after a successful read or any set,
            // the cached object is returned without touching preferences, and null is returned
            // when nothing was ever stored.
            if (sLastFullscreenImpressionDetails == null) {
                String storedDetails = getSharedPreferences(context).getString(IMPRESSION_DETAILS_KEY, null);
                if (storedDetails != null) {
                    sLastFullscreenImpressionDetails = new AdImpressionDetails(storedDetails);
                }
            }
            
            return sLastFullscreenImpressionDetails;
        }
    }


    private static SharedPreferences getSharedPreferences(Context context) {
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences(IMPRESSION_DETAILS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        
        return sSharedPreferences;
    }


    public static void setLastFullscreenAdImpressionDetails(Context context, AdImpressionDetails details) {
        synchronized (sImpressionDetailsLock) {
            sLastFullscreenImpressionDetails = details;
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // commit writes before returning, so the stored string matches the cached object once
            // the lock is released.
            editor.putString(IMPRESSION_DETAILS_KEY, details.toString());
            editor.commit();
        }
    }


    @Override
    public void addEvent(AdEvent event) {
        // Events that already have an id count as stored and are skipped; setting the id here
        // makes a second call with the same event do nothing.
        if (event != null && event.getId() == null) {
            synchronized (mSynchLock) {
                try {
                    mDb.open();
                    long id = mDb.insertEvent(event);
                    // -1 is treated as a failed insert: the event keeps a null id and success is
                    // not marked.
                    if (id != -1) {
                        event.setId(id);
                        mDb.setTransactionSuccessful();
                    }
                }
                finally {
                    mDb.close();
                }
            }
        }
    }


    @Override
    public void deleteEvents(List<AdEvent> events) {
        synchronized (mSynchLock) {
            try {
                mDb.open();
                int rowsDeleted = mDb.deletePendingEvents(events);
                // Success is marked only if every listed event was deleted; 3 events with 2 rows
                // deleted leave it unmarked.
                if (rowsDeleted == events.size()) {
                    mDb.setTransactionSuccessful();
                }
            }
            finally {
                mDb.close();
            }
        }
    }


    @Override
    public void destroy() {
        // Event methods called after this and before the next start have no database to use.
        mDb = null;
    }


    @Override
    public List<AdEvent> getNonPendingEvents() {
        synchronized (mSynchLock) {
            try {
                mDb.open();
                List<AdEvent> events = mDb.getAllNonPendingEvents();
                mDb.setTransactionSuccessful();
                // The list is returned from inside try, and finally still closes the database
                // before the caller receives it.
                return events;
            }
            finally {
                mDb.close();
            }
        }
    }


    @Override
    public void pause() {
    }


    @Override
    public void resetAllEvents() {
        synchronized (mSynchLock) {
            try {
                mDb.open();
                // Passing null in place of a list is what separates this from resetEvents, which
                // passes its own list.
                mDb.updatePendingOnEvents(null, false);
                mDb.setTransactionSuccessful();
            }
            finally {
                mDb.close();
            }
        }
    }


    @Override
    public void resetEvents(List<AdEvent> events) {
        if (events != null) {
            synchronized (mSynchLock) {
                try {
                    mDb.open();
                    mDb.updatePendingOnEvents(events, false);
                    mDb.setTransactionSuccessful();
                }
                finally {
                    mDb.close();
                }
            }
        }
    }


    @Override
    public void resume() {
    }


    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
    }


    @Override
    public void setEventsPending(List<AdEvent> events) {
        if (events != null) {
            synchronized (mSynchLock) {
                try {
                    mDb.open();
                    mDb.updatePendingOnEvents(events, true);
                    mDb.setTransactionSuccessful();
                }
                finally {
                    mDb.close();
                }
            }
        }
    }


    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        if (mDb == null) {
            mDb = new ZMobileAdsDatabase(context);
        }
        // Runs on every start, even when the database already existed, so pending flags are set to
        // false at each start.
        resetAllEvents();
    }


    @Override
    public void updateEventAttemptCount(List<AdEvent> events) {
        // Sized for the case where every event already has an id.
        List<AdEvent> localEvents = new ArrayList<AdEvent>(events.size());
        
        synchronized (mSynchLock) {
            // addEvent takes mSynchLock again; Java monitors are reentrant, so the nested call
            // does not block.
            for (AdEvent event : events) {
                if (event.getId() == null) {
                    // Newly inserted events are left out of the count update; with ids null, 7 and
                    // 9, the first is inserted and only 7 and 9 are updated.
                    addEvent(event);
                }
                else {
                    localEvents.add(event);
                }
            }
            
            if (!localEvents.isEmpty()) {
                try {
                    mDb.open();
                    int rowsUpdated = mDb.updateEventAttemptCount(localEvents);
                    // Success is marked if any row changed, not only when all listed events were
                    // updated.
                    if (rowsUpdated != 0) {
                        mDb.setTransactionSuccessful();
                    }
                }
                finally {
                    mDb.close();
                }
            }
        }
    }
}
