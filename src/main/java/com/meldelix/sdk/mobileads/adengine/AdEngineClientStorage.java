/*
 * Keeps one shared map of expiring key/value entries that is loaded from SharedPreferences when
 * first created, changed by "set" and "incrBy" commands, and read back as JSON. Reads and updates
 * lock on the instance and purge entries whose shouldBePurged is true before touching the map.
 * Each update takes a new version number and serializes the map with expirations while still
 * holding that lock. It then hands the string to a pool thread, which writes it only if its
 * version is newer than the last one written, so a late-running older snapshot cannot replace a
 * newer one.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AdEngineClientStorage {
	private static final String LOG_TAG = AdEngineClientStorage.class.getSimpleName();
	
	/**
	 * SharedPreferences file name and the single key under which the whole map is stored as one
	 * JSON string.
	 */
	private static final String SHARED_PREFS = "adengine_clientstorage";
	private static final String SHARED_PREFS_KEY = "clientstorage_json";
	
	/**
	 * Passed to ClientStorageValue.set and incrBy on every update.
	 */
	private static final int DEFAULT_EXPIRATION_IN_SECONDS = 600;
	
	/**
	 * Created once in getSharedStorage under the class lock.
	 */
	private static AdEngineClientStorage sStorage;
	
	/**
	 * Guarded by the instance lock.
	 */
	private Map<String, ClientStorageValue> mValues;
	private SharedPreferences mPrefs;
	/**
	 * Separate from the instance lock, so a slow disk commit does not block readers and updaters
	 * of mValues.
	 */
	private Object mWriteLock = new Object();
	/**
	 * Incremented under the instance lock in update, while mVersion records the last version
	 * written under mWriteLock. Both start at 0, so the first update's version 1 is always
	 * written.
	 */
	private int mNextVersion = 0;
	private int mVersion = 0;
	
	private int mDefaultExpirationInSeconds = DEFAULT_EXPIRATION_IN_SECONDS;
	
	/**
	 * Constructor
	 */
	AdEngineClientStorage(Context context) {
		mPrefs = context.getSharedPreferences(SHARED_PREFS, 0);
		// Reads disk synchronously on whichever thread first calls getSharedStorage.
		mValues = this.readStorageValues();
	}
	
	/**
	 * Returns the shared storage
	 */
	public static AdEngineClientStorage getSharedStorage(Context context) {
		synchronized (AdEngineClientStorage.class) {
			// The context is used only on first creation; later calls get the existing instance
			// whatever context they pass.
			if (sStorage == null)
				sStorage = new AdEngineClientStorage(context);
			
			return sStorage;
		}
	}
	
	/**
	 * Converts the values into a JSONObject
	 */
	private JSONObject getValuesAsJSON(boolean includeExpiration) throws JSONException {
		synchronized (this) {
			JSONObject json = null;
			this.purgeValuesIfNecessary();
			JSONObject valuesJSON = new JSONObject();
			for (String key : mValues.keySet()) {
				ClientStorageValue value = mValues.get(key);
				JSONObject valueJSON = value.getJSON(includeExpiration);
				if(includeExpiration) {
					valuesJSON.put(key, valueJSON);
				} else {
					valuesJSON.put(key, valueJSON.toString());
				}
			}
			
			if (valuesJSON.length() > 0)
				json = valuesJSON;
			
			return json;
		}	
	}
	
	/**
	 * Returns the JSON string for the ClientStorage values
	 */
	private String getValuesAsJSONString(boolean includeExpiration) {
		String jsonString = null;
		try {
			JSONObject json = getValuesAsJSON(includeExpiration);
			if (json != null)
				jsonString = json.toString();
		} catch (JSONException e) {
			Log.e(LOG_TAG,
				  "Unable to create JSON from AdEngineClientStorage",
				  e);
		}
		
		return jsonString;
	}
	
	/**
	 * Purges stored values with an expired timestamp
	 */
	private void purgeValuesIfNecessary() {
		synchronized (this) {
			boolean foundExpiredValues = false;
			Date now = new Date();
			// Keys are collected first and removed afterwards, because removing inside the keySet
			// loop would throw ConcurrentModificationException.
			List<String> keysToPurge = new ArrayList<String>();
			for (String key : mValues.keySet()) {
				ClientStorageValue value = mValues.get(key);
				if (value.shouldBePurged(now)) {
					keysToPurge.add(key);
					foundExpiredValues = true;
				}
			}
					
			if (foundExpiredValues) {
				for (String key : keysToPurge) {
					mValues.remove(key);					
				}
			}
		}
	}
	
	/**
	 * Reads the JSON string from disk and converts to an dictionary of clientstorage values
	 */
	@SuppressWarnings("unchecked")
	private Map<String, ClientStorageValue> readStorageValues() {
		Map<String, ClientStorageValue> values = new HashMap<String, ClientStorageValue>();
		String jsonString = null;
		if (mPrefs.contains(SHARED_PREFS_KEY)) {
			try {
				jsonString =  mPrefs.getString(SHARED_PREFS_KEY, null);
			} catch (ClassCastException ex) {
				Log.e(LOG_TAG,
					  "Exception reading json",
					  ex);
			}
		}
		
		// Convert to JSON object
		JSONObject json = null;
		if (jsonString != null) {
			try {
				json = new JSONObject(jsonString);
			} catch (JSONException e) {
				// A malformed string is logged and the storage starts empty.
				Log.e(LOG_TAG,
					  "Exception parsing JSON " + jsonString,
					  e);
			}
			
			if (json != null) {
				Iterator<String> keys = (Iterator<String>) json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Each entry must be an object with a string "value" and a long "expiration".
					// A bad entry is logged and dropped while the rest still load.
					try {
						JSONObject valueJSON = json.getJSONObject(key);
						ClientStorageValue storageValue = new ClientStorageValue(valueJSON.getString("value"),
																				 valueJSON.getLong("expiration"));
						
						values.put(key, storageValue);
					} catch (JSONException e) {
						Log.e(LOG_TAG,
							  "Exception reading json for stored key " + key,
							  e);
					}
				}
			}
		}
		
		return values;
	}
	
	/**
	 * Writes ClientStorageValues to disk.  Can be run on a background thread, as it
	 * shouldn't touch the dictionary that stores the values
	 * @param version
	 * @param jsonValues
	 */
	final void writeStorageValues(int version, String jsonValues) {
		// Example: update A takes version 1 and B version 2. If B's task runs first, mVersion
		// becomes 2 and A's later write is skipped. jsonValues is null when the map is empty, and
		// putString with null removes the key.
		synchronized(mWriteLock) {
			if (version > mVersion) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(SHARED_PREFS_KEY, jsonValues);
				editor.commit();
				mVersion = version;
			}
		}
	}

	/**
	 * get the default expiration time in seconds
	 */
	public int getDefaultExpirationInSeconds() {
		return mDefaultExpirationInSeconds;
	}

	/**
	 * Gets the storage values as a JSONObject
	 */
	public JSONObject getValuesAsJSON() throws JSONException {
		synchronized (this) {		
			return getValuesAsJSON(false);
		}
	}
	
	/**
	 * Returns the storage values as a JSON string
	 */
	public String getValuesAsJSONString() {
		// Without expirations, each value is a string.
		return getValuesAsJSONString(false);
	}

	/**
	 * set the default expiration time in seconds
	 * @param expirationInSeconds
	 */
	public void setDefaultExpirationInSeconds(int expirationInSeconds) {
		// Not synchronized, and it affects only later updates.
		mDefaultExpirationInSeconds = expirationInSeconds;
	}

	/**
	 * Updates the client storage dictionary from a JSONObject in the AdEngine method format
	 * @param data
	 */
	public void update(JSONObject data) {		
		synchronized (this) {
			// Null data changes nothing: no version is taken and no write is queued.
			if (data != null) {	
				// First, purge values if necessary
				this.purgeValuesIfNecessary();
	
				// optJSONObject yields null when the command is absent or is not an object.
				JSONObject setValues = data.optJSONObject(ClientStorageCommand.Set);
				JSONObject incrValues = data.optJSONObject(ClientStorageCommand.IncrBy);
							
				// Now, apply the values
				if (setValues != null) {
					@SuppressWarnings("unchecked")
					Iterator<String> keys = setValues.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// Each key must map to an object; otherwise getJSONObject throws, and that
						// key alone is logged and skipped.
						try {					
							if (mValues.containsKey(key)) {							
								ClientStorageValue value = mValues.get(key);
								value.set(setValues.getJSONObject(key), mDefaultExpirationInSeconds);
							} else {
								ClientStorageValue value = new ClientStorageValue();
								value.set(setValues.getJSONObject(key), mDefaultExpirationInSeconds);
								// Stored only after set returns, so a failing entry leaves no
								// blank value behind.
								mValues.put(key, value);
							}
						} catch (JSONException e) {
							Log.e(LOG_TAG,
								  "Exception handling storage Set for key " + key,
								  e);
						}
					}
				}			
				if (incrValues != null) {
					@SuppressWarnings("unchecked")
					Iterator<String> keys = incrValues.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						try {					
							if (mValues.containsKey(key)) {							
								ClientStorageValue value = mValues.get(key);
								value.incrBy(incrValues.getJSONObject(key), mDefaultExpirationInSeconds);
							} else {
								ClientStorageValue value = new ClientStorageValue();
								value.incrBy(incrValues.getJSONObject(key), mDefaultExpirationInSeconds);
								mValues.put(key, value);
							}
						} catch (JSONException e) {
							Log.e(LOG_TAG,
								  "Exception handling storage IncrBy for key " + key,
								  e);
						}
					}
				}
				
				// Increment the version number
				final int version = ++mNextVersion;
				final String valuesAsJSONString = getValuesAsJSONString(true);			
			
				ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						AdEngineClientStorage.this.writeStorageValues(version, valuesAsJSONString);
					}
				});
			}			
		}
	}
	
	/**
	 * Updates the client storage dictionary with a serialized JSON String.  Returns a boolean if the update succeeded or not.
	 * @param data
	 */
	public boolean updateWithJsonString(String data) {
		// Null or empty input counts as success with no change; false means only that parsing
		// failed.
		boolean success = true;
		if (!TextUtils.isEmpty(data)) {
			try {
				update(new JSONObject(data));
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Unable to parse update string " + data, e);
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Interface for possible ClientStorageCommands
	 *
	 */
	interface ClientStorageCommand {
		/**
		 * Top-level keys of the update object.
		 */
		String Set = "set";
		String IncrBy = "incrBy";
	}

}
