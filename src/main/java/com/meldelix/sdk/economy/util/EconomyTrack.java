package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.core.ApiCall;
import com.meldelix.sdk.economy.core.ResponseListener;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.core.TaskResult;

import org.json.JSONException;
import org.json.JSONObject;

public class EconomyTrack {
	private static final String LOG_TAG = "EconomyTrack";

	// Values for JSON fields
	private static final String COUNTER = "counter";
	private static final String ZID = "zid";

	protected static final String LOG_COUNT = "track.logCount";

	/**
	 * Private Constructor
	 */
	private EconomyTrack() { }

	/**
	 * Executes the call and logs whether it completed.
	 *
	 * <ul><li>call: the call to execute</li>
	 * <li>methodName: name of method (used for error/logging messages)</li>
	 * <li>responseClass: not used</li></ul>
	 */
	private static void callBooleanMethod(final TrackApiCall call, final String methodName, final String responseClass) {

		// A null call, from missing counter or session, is silently skipped; logCountFunc has
		// already logged why.
		if(call != null) {
			call.execute(new ResponseListener<JSONObject>() {
				@Override
				public void onComplete(final TaskResult<JSONObject> result) {
					if(result == null) {
						EconomyLog.i(LOG_TAG, "Unable to complete " + methodName + ", null response");
					} else if(result.getResult() != null) {
						EconomyLog.i(LOG_TAG, methodName + " successful");
					} else {
						// Here getResult() is always null, and getError() is assumed non-null; a
						// null error would throw inside the callback.
						final String failMessage = "Unable to complete " + methodName +
								": " + result.getResult() + ", " +
								result.getError().toString();

						EconomyLog.i(LOG_TAG, failMessage);
					}
				}
			});
		}

	}

	/**
	 * Log meta data for a user when they do something that should be counted throughout the game.
	 *
	 * @param customData key-value pairs of meta data (ex, "wins":2, "level":15, etc).
	 * @param counter A counter that is logged.
	 */
	protected static void logCount(final String counter, final JSONObject customData) {
		// LOG_COUNT is both the API call name and the label in log messages.
		callBooleanMethod(EconomyTrack.logCountFunc(counter, customData), LOG_COUNT, null);
	}

	/**
	 * Build the call that logs meta data for a user when they do something that should be
	 * counted throughout the game.
	 *
	 * @param customData key-value pairs of meta data (ex, "wins":2, "level":15, etc).
	 * @param counter A counter that is logged.
	 * @return the call, or null if the counter is missing or there is no session
	 */
	protected static TrackApiCall logCountFunc(final String counter, final JSONObject customData) {
		TrackApiCall call = null;
		if(counter == null) {
			EconomyLog.e(LOG_TAG, "Counter: missing argument");
		} else {
			final Session session = EconomyConfiguration.sharedConfiguration().getSession();
			if(session == null) {
				// Checking for null user
				EconomyLog.e(LOG_TAG, "User must have a valid session");
			} else {
				/*
				 * Need to include the custom data, the counter and the user's ID.  Including
				 * everything in the custom data so there is only one add needed
				 */
				JSONObject dataToSend = (customData != null) ? customData : new JSONObject();
				// customData is mutated in place: zid and counter are added to the caller's object
				// and overwrite any existing keys of those names.
				try {
					dataToSend.put(EconomyTrack.ZID, EconomyConfiguration.sharedConfiguration().getZid());
					dataToSend.put(EconomyTrack.COUNTER, counter);
				} catch (JSONException e) {
					// Error adding meta data to JSON object
					e.printStackTrace();
				}
				EconomyLog.d("EconomyTrack", "count() al = " + dataToSend.toString());
				// When customData is null, a new body holding only zid and counter is sent.
				call = new TrackApiCall(LOG_COUNT, dataToSend, session);
			}
		}

		return call;
	}

	/**
	 * Basic REST API call to Server
	 */
	static class TrackApiCall extends ApiCall {

		/**
		 * Construct a TrackApiCall.
		 *
		 * @param call namespaced Api-Call
		 * @param body request json payload
		 * @param session current user session
		 */
		TrackApiCall(final String call, final JSONObject body, final Session session) {
			super(call, body, session);
		}

		/**
		 * @param listener callback for the response
		 */
		@Override
		public void execute(ResponseListener<JSONObject> listener) {
			// Overrides only to delegate; the behavior is identical to ApiCall.execute.
			super.execute(listener);
		}

	}
}
