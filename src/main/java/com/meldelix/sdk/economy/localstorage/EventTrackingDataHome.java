/*
 * Keeps a queue of tracking events in event_queue so they can be read back, updated and removed.
 * Each write takes a lock obtained from EconomyLock and runs in its own transaction. A write
 * returns true only when SQLite reports an affected row; on an exception it logs and returns
 * false. Reads hold the lock only while issuing the query, then walk the cursor without it and
 * skip rows that fail JSON parsing. openDatabase must be called first, since every method uses
 * mDatabase.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.util.EconomyLock;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.json.JSONException;

class EventTrackingDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = EventTrackingDataHome.class.getSimpleName();

    /**
     * Obtained from EconomyLock rather than created here, so any other user of the same lock is
     * serialized with these writes.
     */
    private final Lock databaseLock = EconomyLock.getLock();


    public EventTrackingDataHome(Context context) {
        mDatabaseHelper = new EventTrackingDataHome$EventTrackingDbHelper(context);
    }

    /**
     * Add the event to the queue in the DB.
     */
    public boolean addEventToQueue(TrackingEvent event) {
        boolean success = false;
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            try {
                ContentValues values = ModelConversionHelper.getContentValues(event);

                // insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so rowId > 0
                // marks a stored row.
                long rowId = mDatabase.insert("event_queue", null, values);

                mDatabase.setTransactionSuccessful();
                success = (rowId > 0);
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not insert event into queue");
                success = false;
            } finally {
                mDatabase.endTransaction();
            }
        } finally {
            databaseLock.unlock();
        }
        return success;
    }

    /**
     * Deletes an event by TrackingEvent instance.
     */
    public boolean deleteEventInQueue(TrackingEvent event) {
        // Deletes by the triple of identifier, event name and classification, so a row is matched
        // only when all three agree.
        return deleteEventInQueue(event.getIdentifier(), event.getEventNameString(), event.getClassificationString());
    }

    /**
     * Deletes an event from the DB by tracking event ID, type and classification.
     */
    public boolean deleteEventInQueue(String eventId, String eventType, String eventClass) {
        boolean success = false;
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            try {
                // Argument order must follow the placeholders in the where clause: classification,
                // then type, then identifier.
                String[] whereArgs = {eventClass, eventType, eventId};

                int row = mDatabase
                        .delete("event_queue",
                                "event_classification = ? AND event_type = ? AND event_identifier = ?",
                                whereArgs);
                mDatabase.setTransactionSuccessful();
                // Several matching rows deleted at once still count as success; zero matches
                // returns false.
                success = (row > 0);
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not delete event from local db", e);
                success = false;
            } finally {
                mDatabase.endTransaction();
            }
        } finally {
            databaseLock.unlock();
        }

        return success;
    }

    /**
     * Delete a list of events. Stops deleting after the first failure.
     */
    public boolean deleteEventsInQueue(List<TrackingEvent> events) {
        boolean success = true;
        boolean seedSuccess = false;
        for (TrackingEvent event : events) {
            // && short-circuits, so after the first false no further deletes are attempted.
            success = success && deleteEventInQueue(event);
            seedSuccess = true;
        }

        // seedSuccess is set only inside the loop, so an empty list returns false even though
        // nothing failed.
        return (success && seedSuccess) ;
    }

    /**
     * Retrieves all events currently queued in the db.
     */
    public List<TrackingEvent> getAllEventsInQueue() {
        List<TrackingEvent> pendingEvents = new ArrayList<TrackingEvent>();
        final Cursor cursor;
        databaseLock.lock();
        try {
            // Only the query is issued under the lock; the rows are read after unlocking.
            cursor = mDatabase.query("event_queue", null, null, null, null, null, null);
        } finally {
            databaseLock.unlock();
        }

        try {
            while (cursor.moveToNext()) {
                try {
                    TrackingEvent e = ModelConversionHelper.getTrackingEvent(cursor);
                    pendingEvents.add(e);
                } catch (JSONException ex) {
                    EconomyLog.e(LOG_TAG, "Error parsing JSON for event tracking", ex);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pendingEvents;

    }

    /**
     * Retrieve up to 20 events currently queued in the db.
     */
    public List<TrackingEvent> getEvents() {
        List<TrackingEvent> pendingEvents = new ArrayList<TrackingEvent>();
        final Cursor cursor;
        databaseLock.lock();
        try {
            cursor = mDatabase.query("event_queue", null, null, null, null, null, null);
        } finally {
            databaseLock.unlock();
        }

        int i = 0;
        try {
            // i counts only parsed events, so bad rows do not use up the 20; e.g. 25 rows with 3
            // unparsable still yields 20 events. No ORDER BY is given, so SQLite decides which
            // rows come first.
            while (cursor.moveToNext() && (i < 20)) {
                try {
                    TrackingEvent e = ModelConversionHelper.getTrackingEvent(cursor);
                    pendingEvents.add(e);
                    i++;
                } catch (JSONException ex) {
                    EconomyLog.e(LOG_TAG, "Error parsing JSON for event tracking", ex);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pendingEvents;
    }

    /**
     * Get the number of events queued in the DB.
     */
    public int sizeOfEventsQueue() {
        // Counts by reading and parsing every row, so unparsable rows are left out and the cost
        // grows with the queue.
        return getAllEventsInQueue().size();
    }

    /**
     * Update an events data in the DB.
     */
    public boolean updateEventInQueue(TrackingEvent event) {
        boolean success = false;
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            try {
                ContentValues values = ModelConversionHelper.getContentValues(event);
                final String idVal[]={event.getIdentifier()};
                // Matches on event_identifier only, so every row sharing that identifier gets the
                // same values whatever its type or classification.
                long row = mDatabase.update("event_queue", values, "event_identifier = ?", idVal);

                mDatabase.setTransactionSuccessful();
                success = row > 0;
            } catch (Exception e) {
                success = false;
                EconomyLog.e(LOG_TAG, "Could not insert event into queue");
            } finally {
                mDatabase.endTransaction();
            }
        } finally {
            databaseLock.unlock();
        }
        return success;

    }

    /**
     * Clears all items in the event queue in the DB
     */
    public void wipe() {
        databaseLock.lock();
        try {
            mDatabase.beginTransaction();
            try {
                // A null where clause removes all rows; errors are only logged, since this method
                // returns nothing.
                mDatabase.delete("event_queue", null, null);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
            } finally {
                mDatabase.endTransaction();
            }
        } finally {
            databaseLock.unlock();
        }

    }
}
