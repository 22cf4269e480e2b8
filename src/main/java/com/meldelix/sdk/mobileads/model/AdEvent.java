/*
 * Models one analytics event as a JSON map of fields plus a database id and a count of delivery
 * attempts. An event is either built from a type and timestamp, optionally seeded with copied
 * tracking fields, or rebuilt from a database row. serializeToDb writes the same three columns
 * that the cursor constructor reads back. The chainable set methods and the getters all work on
 * the one mFields object, and JSON errors there are logged rather than thrown, except in the
 * cursor constructor. Nested types hold a cause-code bitmask of '0' and '1' characters, plus enums
 * that map constants to the strings placed in event fields.
 */
package com.meldelix.sdk.mobileads.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent extends DatabaseModel {
    public static final String LOG_TAG = AdEvent.class.getSimpleName(); //$NON-NLS-1$

    /**
     * Database table field names.
     */
    public interface DbFields {
        String ID = "_id"; //$NON-NLS-1$
        String ATTEMPTS = "attempts"; //$NON-NLS-1$
        String CUSTOM_FIELDS = "customFields"; //$NON-NLS-1$
        String PENDING = "pending"; //$NON-NLS-1$
    }

    /**
     * Field names for JSON objects.
     */
    public interface Json {
        String TYPE = "type"; //$NON-NLS-1$
        String TIMESTAMP = "timestamp"; //$NON-NLS-1$
        String ATTEMPTS = "attempts";
    }
 
    /**
     * Stays null until setId is called or the row is loaded from a cursor; until then
     * serializeToDb writes a null id.
     */
    private Long mId; // The id assigned by the database when inserted.
    private int mAttempts = 0;
    /**
     * Holds every event attribute, including type and timestamp, and is the state that the
     * setters, getters, serializeToDb and toJSONObject share.
     */
    private JSONObject mFields = new JSONObject();

    /**
     * An immutable comparator for ordering events by attemptCount, ascending.
     */
    public static Comparator<AdEvent> ATTEMPT_COMPARATOR = new Comparator<AdEvent>() {

        @Override
        public int compare(AdEvent lhs, AdEvent rhs) {
            // Compares with explicit branches, so attempt counts 2 and 5 give -1, equal counts
            // give 0 and anything else gives 1; sorting with it puts the least-retried events
            // first.
            if (lhs.getAttemptCount() < rhs.getAttemptCount()) {
                return -1;
            } else if (lhs.getAttemptCount() == rhs.getAttemptCount()) {
                return 0;
            }
            return 1;
        }

    };

    /**
     * Rebuilds an event from a row: a null customFields column yields empty fields, while
     * malformed JSON there propagates as JSONException. Type and timestamp are not set here; they
     * come back only if the stored JSON contains them, as serializeToDb output does.
     */
    public AdEvent(Cursor cursor) throws JSONException {
        mId = getLong(cursor, DbFields.ID);
        mAttempts = getInt(cursor, DbFields.ATTEMPTS);

        String fields = getString(cursor, DbFields.CUSTOM_FIELDS);
        if (fields != null) {
            mFields = new JSONObject(fields);
        } else {
            mFields = new JSONObject();
        }
    }

    public AdEvent(String type) {
        this(type, System.currentTimeMillis());
    }

    public AdEvent(String type, long ts) {
        this(type, ts, null);
    }

    /**
     * Caller fields are copied first and type and timestamp are put afterward, so they override
     * keys of the same name: fields {"type":"x","url":"u"} with type "click" end as type "click"
     * plus url "u". A JSONException is logged and leaves whatever keys were already put.
     */
    public AdEvent(String type, long ts, JSONObject fields) {
        try {
            if (fields != null) {
                copyJSON(fields, mFields);
            }

            mFields.put(Json.TYPE, type);
            mFields.put(Json.TIMESTAMP, ts);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
    }

    public AdEvent(String type, JSONObject fields) {
        this(type, System.currentTimeMillis(), fields);
    }

    /**
     * Copies every top-level key of src into dest, replacing any value dest already holds under
     * the same key.
     */
    private static void copyJSON(JSONObject src, JSONObject dest) throws JSONException {
        Iterator<String> i = src.keys();
        while (i.hasNext()) {
            String key = i.next();
            dest.put(key, src.get(key));
        }
    }

    public int getAttemptCount() {
        return mAttempts;
    }

    /**
     * These opt lookups do not throw: an absent key gives false here, 0 from getLong and an empty
     * string from getString.
     */
    public boolean getBoolean(String key) {
        return mFields.optBoolean(key);
    }

    /**
     * Gets the database id of this object.
     * 
     * @return The database id, or null if none has been assigned yet.
     */
    public Long getId() {
        return mId;
    }

    public long getLong(String key) {
        return mFields.optLong(key);
    }

    public String getString(String key) {
        return mFields.optString(key);
    }

    public boolean hasKey(String key) {
        return mFields.has(key);
    }

    /**
     * Changes only the in-memory count; storage sees it only through a later serializeToDb call.
     */
    public void incrementAttemptCount() {
        mAttempts++;
    }

    /**
     * Produces the three columns the cursor constructor reads back; customFields carries the whole
     * field map as one JSON string, so type and timestamp survive the round trip.
     */
    public ContentValues serializeToDb() {
        ContentValues copy = new ContentValues();
        copy.put(DbFields.ID, mId);
        copy.put(DbFields.ATTEMPTS, mAttempts);
        copy.put(DbFields.CUSTOM_FIELDS, mFields.toString());
        return copy;
    }

    public AdEvent set(String key, long value) {
        try {
            mFields.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
        return this;
    }

    /**
     * A null value is skipped entirely, so an earlier value under the same key is kept rather than
     * removed.
     */
    public AdEvent set(String key, String value) {
        if (value != null) {
            try {
                mFields.put(key, value);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
            }
        }
        return this;
    }
    
    public AdEvent set(String key, boolean value) {
        try {
            mFields.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Excption adding to JSON when creating event: " + e.getLocalizedMessage());
        }
        return this;
    }

    /**
     * Sets the database id of this object.
     * 
     * @param id Unique identifier.
     */
    public AdEvent setId(long id) {
        mId = id;
        return this;
    }

    /**
     * Converts this object to a JSON object.
     */
    public JSONObject toJSONObject() {
        // Returns a new object holding the current top-level fields, so keys added to the result
        // do not change this event.
        JSONObject ret = new JSONObject();

        try {
            copyJSON(mFields, ret);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }

        return ret;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    /**
     * Keeps cause codes as a char array of '0' and '1' that is at least 40 characters long; code n
     * is recorded at index n - 1.
     */
    public static class UnfulfilledBitmask {

        public static final int CLIENT_TARGETING_FAILED_C28 = 28;
        public static final int PROVIDER_FAILED_C29 = 29;

        private final char[] mBitmask;

        public UnfulfilledBitmask() {
            mBitmask = new char[40];
            Arrays.fill(mBitmask, '0');
        }

        /**
         * Copies source characters as given into the leading positions and pads with '0' up to 40,
         * so "101" becomes "101" followed by 37 zeros; a source longer than 40 keeps its full
         * length.
         */
        public UnfulfilledBitmask(String source) {
            mBitmask = new char[Math.max(40, source.length())];
            Arrays.fill(mBitmask, '0');
            for (int i=0; i < source.length(); i++) {
                mBitmask[i] = source.charAt(i);
            }
        }

        /**
         * Maps a null source to null instead of a mask, because the constructor calls
         * source.length().
         */
        public static UnfulfilledBitmask createBitmask(String source) {
            return source == null ? null : new UnfulfilledBitmask(source);
        }

        public void addCauseCode(final int causeCode) {
            // Cause codes are 1-based; bounds check before marking.
            if (causeCode - 1 < mBitmask.length) {
                // With a 40-character mask, code 40 sets the last character and code 41 is skipped
                // by the check above.
                mBitmask[causeCode - 1] = '1';
            }
        }

        /**
         * Returns a new String, so later addCauseCode calls do not alter a string already handed
         * out.
         */
        public String getBitmask() {
            return new String(mBitmask);
        }

    }

    /**
     * Each enum here stores the text that event fields carry; AdEventFactory puts causeString, not
     * the constant name, under the cause key, so PrecacheExpired is sent as "PRECACHE_EXPIRED".
     */
    public enum DiscardCause {
        Destroyed("DESTROYED"), //$NON-NLS-1$
        PrecacheExpired("PRECACHE_EXPIRED"); //$NON-NLS-1$

        public final String causeString;

        private DiscardCause(String value) {
            causeString = value;
        }
    }

    /**
     * AdEventFactory picks Waiting or Idle from its isWaiting flag and stores stateString under
     * the displayState key.
     */
    public enum DisplayState {
        Idle("idle"), //$NON-NLS-1$
        Waiting("waiting"), //$NON-NLS-1$
        Opening("opening"), //$NON-NLS-1$
        Displayed("displayed"); //$NON-NLS-1$

        public final String stateString;

        private DisplayState(String value) {
            stateString = value;
        }
    }

    public enum RestartState {
        Never("never"), //$NON-NLS-1$
        Loading("loading"), //$NON-NLS-1$
        Complete("complete"); //$NON-NLS-1$

        public final String stateString;

        private RestartState(String value) {
            stateString = value;
        }
    }

    /**
     * Constant names and sent strings can differ here: MemoryThreshold is sent as "LOW_MEMORY".
     */
    public enum FailedAdCause {
        AdAbandoned("AD_ABANDONED"), //$NON-NLS-1$
        NoAd("NO_AD"), //$NON-NLS-1$
        Unfulfilled("UNFULFILLED"), //$NON-NLS-1$
        LoadFailed("LOAD_FAILED"), //$NON-NLS-1$
        DisplayFailed("DISPLAY_FAILED"), //$NON-NLS-1$
        MemoryThreshold("LOW_MEMORY"), //$NON-NLS-1$
        InvalidURL("INVALID_URL"); //$NON-NLS-1$

        public final String causeString;

        private FailedAdCause(String value) {
            causeString = value;
        }
    }

    public enum FailedLoadAdCause {
        AdAbandoned("AD_ABANDONED"), //$NON-NLS-1$
        NoSelectAdsResult("NO_SELECT_ADS_RESULT"), //$NON-NLS-1$
        InvalidSelectAdsResult("INVALID_SELECT_ADS_RESULT"), //$NON-NLS-1$
        Unfulfilled("UNFULFILLED"), //$NON-NLS-1$
        LoadLineItemFailed("LOAD_LINE_ITEM_FAILED"), //$NON-NLS-1$
        Timeout("TIMEOUT"), //$NON-NLS-1$
        MemoryThreshold("LOW_MEMORY"); //$NON-NLS-1$

        public final String causeString;

        private FailedLoadAdCause(String value) {
            causeString = value;
        }
    }

    public enum FailedSelectAdsCause {
        Offline("OFFLINE"), //$NON-NLS-1$
        Http("HTTP"), //$NON-NLS-1$
        AuthException("AUTH_EXCEPTION"), //$NON-NLS-1$
        AuthExpired("AUTH_EXPIRED"), //$NON-NLS-1$
        NoData("NO_DATA"), //$NON-NLS-1$
        InvalidData("INVLAID_DATA"); //$NON-NLS-1$

        public final String causeString;

        private FailedSelectAdsCause(String value) {
            causeString = value;
        }
    }

    public enum FailedLoadLineItemCause {
        AdAbandoned("AD_ABANDONED"), //$NON-NLS-1$
        LoadContentTimeout("LOAD_CONTENT_TIMEOUT"), //$NON-NLS-1$
        InvalidLineItem("INVALID_LINE_ITEM"), //$NON-NLS-1$
        ContentUnsupported("CONTENT_UNSUPPORTED"), //$NON-NLS-1$
        InvalidContent("INVALID_CONTENT"), //$NON-NLS-1$
        ProviderFailed("PROVIDER_FAILED"), //$NON-NLS-1$
        LoadContentFailed("LOAD_CONTENT_FAILED"); //$NON-NLS-1$

        public final String causeString;

        private FailedLoadLineItemCause(String value) {
            causeString = value;
        }

    }

    public enum MemoryState {
        BeforePrecache("BEFORE_PRECACHE"), //$NON-NLS-1$
        AfterPrecache("AFTER_PRECACHE"), //$NON-NLS-1$
        BeforeShow("BEFORE_SHOW"), //$NON-NLS-1$
        AfterShow("AFTER_SHOW"); //$NON-NLS-1$

        public final String memoryString;

        private MemoryState(String value) {
            memoryString = value;
        }
    }
}
