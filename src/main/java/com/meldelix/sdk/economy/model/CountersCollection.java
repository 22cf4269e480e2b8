/*
 * Accumulates counter values in memory as a two-level map from a day string to a counter name to a
 * summed total, and exports that map as JSON. Counters come in through addAll, which sums per day
 * and name, or through loadCountersFromMap, which merges a saved map. getCountersCollection and
 * toJson read the result, and clearAll empties it. Every access to the map runs under one lock
 * held in a static field, so all instances share that lock.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.EconomyLock;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.json.JSONException;
import org.json.JSONObject;

public class CountersCollection {
    private static final Lock counterLock = EconomyLock.getLock();
    private static final String LOG_TAG = CountersCollection.class.getSimpleName();

    private Map<String, Map<String, Integer>> mCollection = new HashMap<String, Map<String, Integer>>(); // counters grouped by date
    /**
     * Locale.US keeps the day keys in ASCII digits whatever the default locale is.
     * SimpleDateFormat is not thread-safe, and it is only used while the lock is held.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public CountersCollection() {
    }

    /**
     * Adds the counters grouped by their day (formatted as a date string) and then by name.
     * Values of counters with the same day and name are summed up.
     */
    public void addAll(List<Counter> counters) {
        counterLock.lock();
        try {
            for (Counter counter : counters) {
                String dateKey = mDateFormat.format(counter.getDate()); // mCollection is keyed by date.
                EconomyLog.i(LOG_TAG, "counter :: Date-key " + dateKey);
                String name = counter.getName();

                if (mCollection.containsKey(dateKey)) { // date key exists
                    if (mCollection.get(dateKey).containsKey(name)) { // name exists, adding up value to existing one
                        // Example: counters coins=3 and coins=5 on the same day leave one entry,
                        // coins=8, under that day's key. A counter on another day starts a new
                        // inner map.
                        int total = mCollection.get(dateKey).get(name) + counter.getValue();
                        mCollection.get(dateKey).put(name, total);
                    } else {
                        int val = counter.getValue();
                        mCollection.get(dateKey).put(name, val);
                    }
                } else { // key is new, add it to the collection.
                    int val = counter.getValue();
                    Map<String, Integer> curNode = new HashMap<String, Integer>();
                    curNode.put(name, val);
                    mCollection.put(dateKey, curNode);
                }
            }
        } finally {
            counterLock.unlock();
        }
        // clear readyToSyncCounters
        LocalStorage.getInstance().getInMemoryCache().clearReadyToSyncCounters();
    }

    public void clearAll() {
        counterLock.lock();
        try {
            mCollection.clear();
        } finally {
            counterLock.unlock();
        }
    }

    public Map<String, Map<String, Integer>> getCountersCollection() {
        Map<String, Map<String, Integer>> clonedCounterCollection = null;
        counterLock.lock();
        try {
            // A deep copy: each inner per-day map is copied too, so the result is not shared.
            clonedCounterCollection = new HashMap<String, Map<String, Integer>>();
            for (Map.Entry<String, Map<String, Integer>> entry : mCollection.entrySet()) {
                clonedCounterCollection.put(entry.getKey(), new HashMap<String, Integer>(entry.getValue()));
            }
        } finally {
            counterLock.unlock();
        }
        return clonedCounterCollection;
    }

    public boolean isEmpty() {
        counterLock.lock();
        try {
            return mCollection.isEmpty();
        } finally {
            counterLock.unlock();
        }
    }

    public void loadCountersFromMap(Map<String, Map<String, Integer>> loadedCounters) {
        counterLock.lock();
        try {
            // putAll replaces whole per-day maps: a day already present takes the loaded inner map
            // as it is, without summing into the existing values. That inner map is stored by
            // reference.
            mCollection.putAll(loadedCounters);
        } finally {
            counterLock.unlock();
        }
    }

    public JSONObject toJson() {
        JSONObject jsonList = null;
        counterLock.lock();
        try {
            EconomyLog.i(LOG_TAG, "counter :: TO_JSON METHOD");

            // {"date":{"str":int}}
            jsonList = new JSONObject();
            for (String date : mCollection.keySet()) {

                // new JSONObject(Map) builds its own entries, so later changes to the inner map do
                // not reach the returned JSON.
                JSONObject jsonVariant = new JSONObject(mCollection.get(date));

                try {
                    jsonList.put(date, jsonVariant);
                } catch (JSONException e) {
                    EconomyLog.i(LOG_TAG, "counter :: FAILED TO GET JSON");

                    // The checked JSONException is rethrown unchecked, so callers of toJson need
                    // not handle it.
                    throw new IllegalStateException("Failed to instantiate counters JSON", e);
                }
            }
        } finally {
            counterLock.unlock();
        }
        return jsonList;
    }

}
