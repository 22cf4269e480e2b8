package com.meldelix.sdk.mobileads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Storage and retrieval of MobileAds events.
 */
public class ZMobileAdsDatabase {
    final static String LOG_TAG = ZMobileAdsDatabase.class.getSimpleName();

    /**
     * Caps how many ids go into one IN (...) list, so each statement binds at most 100 arguments
     * and stays under SQLite's bound-parameter limit.
     */
    private static final int MAX_BATCH_SIZE = 100;

    /** The Context for this instance. */
    private final Context mContext;

    private final SQLiteOpenHelper mOpenHelper;
    private SQLiteDatabase mDb;

    /**
     * Create a new ZMobileAdsDatabase instance, keep the context.
     *
     * @param context Context.
     */
    public ZMobileAdsDatabase(Context context){
        mContext = context;
        mOpenHelper = new ZMobileAdsDatabase$DatabaseHelper(mContext);
    }

    /**
     * Builds a comma-separated list of len "?" markers, e.g. 3 gives "?,?,?". len 0 falls into the
     * loop branch and still yields a single "?".
     */
    private static String makePlaceholders(int len) {
        if (len == 1) {
            return "?";
        } else {
            StringBuilder sb = new StringBuilder(len * 2);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",").append("?");
            }
            return sb.toString();
        }
    }

    /**
     * Close database instance.
     */
    public void close() {
        // If the transaction begun by open() is still running, it ends here. Without
        // setTransactionSuccessful() it rolls back, so callers must mark success before close() to
        // keep their writes.
        if ((mDb != null) && (mDb.isOpen())) {

            if (mDb.inTransaction()) {
                try {
                    mDb.endTransaction();
                } catch (SQLiteFullException e) {
                    AdLog.v(LOG_TAG, "Could not end transaction because database or disk is full");
                }
            }

            mOpenHelper.close();
        }
    }

    /**
     * Drop all data from all tables.
     */
    public void deleteAll() {
        // Runs inside the transaction started by open(). It needs open() first, because mDb is
        // null until then.
        for (String tableName : ZMobileAdsDatabase$DbTables.ALL_TABLE_NAMES) {
            mDb.delete(tableName, null, null);
        }
    }

    /**
     * Deletes all pending events that have an id that appears in the provided list.
     *
     * @param events The events to delete
     * @return The number of deleted events
     */
    public int deletePendingEvents(List<AdEvent> events) {
        int deletedEventCount = 0;

        if (events != null && events.size() != 0) {
            Iterator<AdEvent> iter = events.iterator();

            // The list is reused for every chunk and cleared after each statement, so arguments
            // never leak into the next batch.
            List<String> batch = new ArrayList<>(MAX_BATCH_SIZE);

            while (iter.hasNext()) {
                int count = 0;
                // count ends up equal to the chunk size, e.g. 250 events give chunks of 100, 100
                // and 50. The placeholder count then matches the bound arguments.
                for (count = 0; count < MAX_BATCH_SIZE && iter.hasNext(); count++) {
                    AdEvent event = iter.next();
                    batch.add(String.valueOf(event.getId()));
                }

                // Only rows still marked pending are removed. Events that were reset to
                // non-pending are kept even if their id is listed.
                String whereClause = String.format(Locale.US, "%s IN (%s) AND %s = 1",
                        "_id", makePlaceholders(count), "pending");

                deletedEventCount += mDb.delete("events",
                        whereClause, batch.toArray(new String[]{}));
                batch.clear();
            }
        }

        return deletedEventCount;
    }

    /**
     * Get list of events from the database that are saved but not sent.
     *
     * @return List of events from the database that are saved but not sent.
     */
    public List<AdEvent> getAllNonPendingEvents() {
        // Returns an empty list when no row matches. It never returns null.
        ArrayList<AdEvent> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = mDb.query("events",
                    new String[]{"*"},
                    "pending = 0",
                    null, null, null, null);

            while (cursor.moveToNext()) {
                try {
                    list.add(new AdEvent(cursor));
                } catch (JSONException e) {
                    AdLog.e(LOG_TAG, "Could not parse event from store, will ignore", e);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Insert a new event into the database.
     *
     * @param event Event to insert.
     * @return Id of event in the database.
     */
    public long insertEvent(AdEvent event) {
        return mDb.insert("events", null, event.serializeToDb());
    }

    /**
     * Open database connection and begin a transaction.
     *
     * @return Database instance.
     */
    public ZMobileAdsDatabase open() {
        // Every later call works on mDb inside this one transaction. Writes only persist if
        // setTransactionSuccessful() is called before close().
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        return this;
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    /**
     * Sets the attempts column for all of the provided list of events.
     *
     * @param events        The events to update
     * @return The number of affected events
     */
    public int updateEventAttemptCount(List<AdEvent> events) {
        int updateCount = 0;

        ContentValues cv = new ContentValues();

        // if the list of events isn't sorted by attempt count, we won't be able to batch up as easily
        Collections.sort(events, AdEvent.ATTEMPT_COMPARATOR);

        List<String> batch = new ArrayList<>(MAX_BATCH_SIZE);

        // i moves only to j, which always advances by at least one because events.get(i) matches
        // its own attempt count. So the loop always ends.
        for (int i = 0; i < events.size();) {
            int attemptCount = events.get(i).getAttemptCount();
            cv.put("attempts", attemptCount);

            int j = i;

            // A run ends on a new attempt count or at 100 ids. For example, counts [1,1,2] produce
            // two updates: two ids set to 1, then one id set to 2.
            while (j < events.size() && batch.size() < MAX_BATCH_SIZE) {
                AdEvent event = events.get(j);
                if (event.getAttemptCount() != attemptCount) {
                    break;
                }
                batch.add(String.valueOf(event.getId()));
                j++;
            }

            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "SET attempts = " + attemptCount + " on " + batch.size() +
                        " events with IDs: " + TextUtils.join(" ", batch.toArray(new String[]{})));
            }

            String whereClause = String.format(Locale.US, "%s IN (%s)",
                    "_id", makePlaceholders(batch.size()));

            updateCount += mDb.update("events", cv, whereClause, batch.toArray(new String[]{}));

            batch.clear();
            i = j;
        }

        return updateCount;
    }

    /**
     * Updates the pending state on the provided list of events.
     *
     * @param events        The events to update
     * @param newPendingVal The pending state to change these events to
     * @return The number of affected events
     */
    public int updatePendingOnEvents(List<AdEvent> events, boolean newPendingVal) {
        int updateCount = 0;

        ContentValues cv = new ContentValues();
        // The same values are applied to every chunk. Unlike deletePendingEvents, this ignores the
        // current pending state.
        cv.put("pending", newPendingVal);

        if (events != null && events.size() != 0) {
            Iterator<AdEvent> iter = events.iterator();

            List<String> batch = new ArrayList<>(MAX_BATCH_SIZE);

            while (iter.hasNext()) {
                int count = 0;
                for (count = 0; count < MAX_BATCH_SIZE && iter.hasNext(); count++) {
                    AdEvent event = iter.next();
                    batch.add(String.valueOf(event.getId()));
                }

                String whereClause = String.format(Locale.US, "%s IN (%s)",
                        "_id", makePlaceholders(count));

                updateCount += mDb.update("events", cv, whereClause, batch.toArray(new String[]{}));
                batch.clear();
            }
        } else if (events == null) {
            // null means every stored event
            updateCount = mDb.update("events", cv, null, null);
        }

        return updateCount;
    }
}
