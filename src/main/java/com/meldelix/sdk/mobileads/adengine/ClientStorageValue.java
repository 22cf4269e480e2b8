/*
 * Holds one client-side stored string together with an optional expiry time. The string can be
 * replaced through set or treated as an integer counter through incrBy, exported as JSON, and
 * checked for purging. set clears the cached int and the coercion flag. incrBy parses the string
 * into an int on its first call and then keeps that int cached, so later increments skip parsing.
 * Both set and a successful incrBy recompute the expiry as the current clock plus a number of
 * seconds.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientStorageValue {
    static interface ClientStorageJsonKey {
        static final String Value = "value";
        static final String Expiry = "expiration";
    }

    /**
     * getExpiryDate returns this when no expiry exists, which is the state the no-argument
     * constructor leaves behind.
     */
    private static final long INVALID_EXPIRY_DATE = -1;
    private static final String LOG_TAG = ClientStorageValue.class.getSimpleName();
    private String mStringValue = null;
    private ClientStorageValueInt mIntValue = null;
    /**
     * Once this is true, incrBy changes neither the value nor the expiry; only set clears it
     * again.
     */
    private boolean mIntCoercionError = false;
    private Date mExpiryDate = null;

    class ClientStorageValueInt {
        int mInt;
    }

    public ClientStorageValue() {
    }

    /**
     * expiryTime is an absolute time in milliseconds since the epoch, as Date(long) expects, not a
     * duration.
     */
    public ClientStorageValue(String value, long expiryTime) {
        mStringValue = value;
        mExpiryDate = new Date(expiryTime);
    }

    public long getExpiryDate() {
        return mExpiryDate == null ? INVALID_EXPIRY_DATE : mExpiryDate.getTime();
    }

    /**
     * The value goes out as a nested JSON object when the string parses as one, otherwise as the
     * raw string; a numeric string such as "8" fails object parsing and is written as the string
     * "8".
     */
    public JSONObject getJSON(boolean includeExpiration) throws JSONException {
        JSONObject json = new JSONObject();

        // re-evaluate whether the string value is a valid json object every time.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(mStringValue);
        } catch (JSONException ex) {
            // no-op.
        }

        // set the value, next.
        json.put(ClientStorageJsonKey.Value, jsonObject != null ? jsonObject : mStringValue);

        // set the expiration date, after that.
        if (includeExpiration && mExpiryDate != null) {
            // The expiry is written as a decimal string of milliseconds rather than as a JSON
            // number.
            json.put(ClientStorageJsonKey.Expiry, String.valueOf(mExpiryDate.getTime()));
        }

        return json;
    }

    public String getValue() {
        return mStringValue;
    }

    /**
     * The delta comes from the required "value" key, and getInt throws JSONException when that key
     * is missing or not numeric; for example, a stored "5" with delta 3 becomes "8".
     */
    public void incrBy(JSONObject value, int defaultExpiry) throws JSONException {
        int delta = value.getInt(ClientStorageJsonKey.Value);

        // update the value of the string.
        if (!mIntCoercionError) {

            // TODO:  overflow, underflow management.

            // if this is the first time the object has been incremented, then we
            // set everything up, and make it so!
            if (mIntValue == null) {
                try {
                    // A null string counts as 0, so null plus delta 2 gives "2". A non-numeric
                    // string such as "abc" throws here, which leaves mIntValue null and sets the
                    // coercion flag.
                    int baseValue = mStringValue != null ? Integer.parseInt(mStringValue) : 0;
                    mIntValue = new ClientStorageValueInt();
                    mIntValue.mInt = baseValue + delta;
                    mStringValue = Integer.toString(mIntValue.mInt);
                } catch (NumberFormatException ex) {
                    Log.e(LOG_TAG, "Could not coerce client storage value into int", ex);
                    mIntCoercionError = true;
                }
            } else {
                // The cached int is updated directly, so the string is only regenerated, never
                // parsed again.
                mIntValue.mInt += delta;
                mStringValue = Integer.toString(mIntValue.mInt);
            }
        }

        // the value could not be coerced into an int.
        if (mIntCoercionError) {
            Log.e(LOG_TAG, "Unable to IncrBy non-int value " + mStringValue);
        } else {
            // update the expiration, next.
            int expirySeconds = value.optInt(ClientStorageJsonKey.Expiry, defaultExpiry);
            mExpiryDate = new Date(System.currentTimeMillis() + (expirySeconds * 1000L));
        }
    }

    public void set(JSONObject value, int defaultExpiry) throws JSONException {
        mStringValue = value.getString(ClientStorageJsonKey.Value);
        // Clearing the cache and the flag makes the next incrBy parse the newly set string from
        // scratch.
        mIntValue = null;
        mIntCoercionError = false;

        int expirySeconds = value.optInt(ClientStorageJsonKey.Expiry, defaultExpiry);
        mExpiryDate = new Date(System.currentTimeMillis() + (expirySeconds * 1000L));
    }

    /**
     * This returns true when the value or the expiry is missing, or when the expiry falls strictly
     * before asOffsetDate; an expiry exactly equal to it is kept.
     */
    public boolean shouldBePurged(Date asOffsetDate) {
        return mStringValue == null || mExpiryDate == null || mExpiryDate.before(asOffsetDate);
    }
}
