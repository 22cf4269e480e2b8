/*
 * Wraps one JSONObject and adds values to it through put overloads that log JSONException instead
 * of throwing, so callers build payloads without try blocks. copyJSON is the shared shallow merge
 * behind copyFrom and copyTo. getJSONObject hands out the live wrapped object, so later puts show
 * up in anything holding it.
 */
package com.meldelix.sdk.mobileads.json;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectBuilder {

	private static final String LOG_TAG = JSONObjectBuilder.class.getSimpleName();

	private final JSONObject mJSONObject;

	/**
	 * Does nothing when either side is null or src has no keys. A key present in both objects
	 * takes src's value, and nested objects and arrays are put as returned by opt, without being
	 * cloned.
	 */
	public static void copyJSON(final JSONObject src, final JSONObject dst) {
		if (dst != null && src != null && src.length() != 0) {
			Iterator<String> i = src.keys();
			while(i.hasNext()) {
				String key = i.next();
				Object value = src.opt(key);

				try {
					dst.put(key, value);
				} catch (JSONException e) {
					// A failing key is logged and skipped, and the loop continues with the
					// remaining keys.
					Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
				}
			}
		}
	}

	public JSONObjectBuilder() {
		mJSONObject = new JSONObject();
	}

	public void copyFrom(final JSONObject src) {
		copyJSON(src, mJSONObject);
	}

    public void copyTo(final JSONObject dst) {
		copyJSON(mJSONObject, dst);
    }

    public JSONObject getJSONObject() {
		return mJSONObject;
	}
	
	/**
	 * The float is widened to double, and JSONObject rejects NaN and infinities with
	 * JSONException. For example, put("x", Float.NaN) only logs and leaves "x" unset.
	 */
	public void put(final String key, float value) {
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
		}
	}

	public void put(final String key, int value) {
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
		}
	}

	public void put(final String key, long value) {
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
		}
	}

	/**
	 * With org.json, putting a null value removes any existing mapping for the key instead of
	 * storing JSON null.
	 */
	public void put(final String key, String value) {
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
		}
	}

	public void put(final String key, JSONArray value) {
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
		}
	}

	public void put(final String key, JSONObject value) {
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
		}
	}

	public void put(final String key, boolean value) {
		try {
			mJSONObject.put(key, value);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Exception adding key " + key + " value + " + value, e);
		}
	}

	@Override
	public String toString() {
		return mJSONObject.toString();
	}

}
