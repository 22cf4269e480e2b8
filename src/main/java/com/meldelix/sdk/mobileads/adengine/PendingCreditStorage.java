/*
 * Keeps incentivized credits that await server handling, keyed by reward claim, both in an
 * in-memory map and in a private SharedPreferences file so they survive restarts. One process-wide
 * instance is created on the first getSharedStorage call, and it loads all stored credits at that
 * point. A save or a removal updates the map at once under the map's lock, then writes to
 * preferences on the shared thread pool under a separate write lock. Callers therefore never wait
 * on disk, but the persisted state lags the map slightly. Readers receive a copied list of the
 * values.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PendingCreditStorage {
	private static final String SHARED_PREFS = "adengine_pendingcredits";
	private static final String LOG_TAG = PendingCreditStorage.class.getSimpleName();
	private static PendingCreditStorage sStorage;

	/**
	 * Gets the shared storage
	 */
	public static PendingCreditStorage getSharedStorage(Context context) {
		// The class-level lock makes concurrent first calls create a single instance; the first
		// caller's context is the one used, and later contexts are ignored.
		synchronized (PendingCreditStorage.class) {
			if (sStorage == null) {
				sStorage = new PendingCreditStorage(context);
			}

			return sStorage;
		}
	}

	SharedPreferences mPrefs;
	/**
	 * This serializes the background editor commits so that tasks running concurrently on the pool
	 * do not interleave their edits.
	 */
	Object mWriteLock = new Object();

	/**
	 * The map is keyed by reward claim, so saving a second credit with the same claim replaces the
	 * first.
	 */
	private final Map<String, IncentivizedCredit> mCredits;

	PendingCreditStorage(Context context) {
		mPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

		mCredits = readCredits();
	}

	public List<IncentivizedCredit> getPendingCredits() {
		synchronized (mCredits) {
			// Copying under the lock lets callers iterate while other threads save or remove
			// credits; the order follows the HashMap, not the order of insertion.
			return new ArrayList<IncentivizedCredit>(mCredits.values());
		}
	}

	public String getPendingCreditsAsJson() {
		JSONArray jsonArray = new JSONArray();
		for (IncentivizedCredit credit : getPendingCredits()) {
			jsonArray.put(credit.toJson());
		}
		return jsonArray.toString();
	}	
	
	/**
	 * Entries that are not strings, or that fail to parse, are skipped (parse failures are
	 * logged); they stay in preferences untouched.
	 */
	Map<String, IncentivizedCredit> readCredits() {
		Map<String, IncentivizedCredit> credits = new HashMap<String, IncentivizedCredit>();

		Map<String, ?> all = mPrefs.getAll();
		if (all != null) {
			for (Map.Entry<String, ?> entry : all.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof String) {
					try {
						IncentivizedCredit credit = new IncentivizedCredit((String) value);
						credits.put(key, credit);
					} catch (JSONException ex) {
						Log.e(LOG_TAG, "Error parsing IncentivizedCredit", ex);
					}
				}
			}
		}

		return credits;
	}

	public void removeCredit(final IncentivizedCredit credit) {
		// A credit with a null or empty claim is ignored entirely, so neither the map nor
		// preferences changes.
		if (credit != null && !TextUtils.isEmpty(credit.getRewardClaim())) {
			synchronized (mCredits) {
				mCredits.remove(credit.getRewardClaim());
			}

			ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					synchronized (mWriteLock) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.remove(credit.getRewardClaim());
						// commit writes synchronously, which is why the write runs on a pool
						// thread instead of the caller's thread.
						editor.commit();						
					}
				}
			});
		}
	}

	/**
	 * JSON that fails to parse is logged and nothing is removed; after parsing, only the reward
	 * claim decides which entry goes.
	 */
	public void removeCredit(String json) {
		try {
			IncentivizedCredit credit = new IncentivizedCredit(json);

			removeCredit(credit);
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "Error parsing IncentivizedCredit", ex);
		}
	}

	public void saveCredit(final IncentivizedCredit credit) {
		if (credit != null && !TextUtils.isEmpty(credit.getRewardClaim())) {
			synchronized (mCredits) {
				mCredits.put(credit.getRewardClaim(), credit);
			}

			ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					synchronized (mWriteLock) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString(credit.getRewardClaim(), credit.toJsonString());
						editor.commit();
					}
				}
			});
		}
	}

	/**
	 * An empty or null rewardClaim passes through to saveCredit, which then ignores the credit; a
	 * JSONException is logged and nothing is saved.
	 */
	public void saveCredit(String adSlot, String impressionId, String rewardClaim) {
		try {
			IncentivizedCredit credit = new IncentivizedCredit(adSlot, impressionId, rewardClaim);

			saveCredit(credit);
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "Error parsing IncentivizedCredit", ex);
		}
	}
}
