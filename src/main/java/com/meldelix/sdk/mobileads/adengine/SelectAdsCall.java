package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests ads for a list of slots, tagging the request with an id and any pending credits for
 * those slots.
 */
public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {
	public static interface SelectAdsContextParameter {
		public static final String Serialized = "serialized";
		public static final String MaxWaterfallLineItems = "client.maxWaterfallLineItems";
		// User-Agent string of the device.
		public static final String UserAgent = "device.userAgent";
		// this indicates whether reward callback is enabled/disabled
		public static final String RewardEnabled = "appClient.rewardEnabled";
		public static final String MadConfigurationVersion = "madConfiguration.version";
		public static final String InstalledApps = "user.gamelist";
	}

	interface SelectAdsParameter {
		static final String AdSlotNames = "adSlotNames";
		static final String RequestId = "requestId";
		static final String IncentivizedGrantPending = "incentivized.grantPending";
	}

	private static final String METHOD = "selectAds";

	private final JSONArray mSlotNames;
	private final String mRequestId;

	public SelectAdsCall(Context applicationContext, List<String> slotNames, int timeoutInSeconds) {
		// Creates a fresh random UUID per call when the caller gives no request id.
		this(applicationContext, slotNames, UUID.randomUUID().toString(), timeoutInSeconds);
	}

	public SelectAdsCall(Context applicationContext, List<String> slotNames, String requestId, int timeoutInSeconds) {
		super(applicationContext, METHOD, timeoutInSeconds);

		mSlotNames = new JSONArray(slotNames);
		mRequestId = requestId;
	}

	@Override
	public SelectAdsResult createResult(SimpleHttpResponse response) {
		// The request id goes to the result so the response can be tied back to this request.
		return new SelectAdsResult(response, mRequestId);
	}

	@Override
	protected JSONObject getContext() throws JSONException {
		JSONObject json = super.getContext();

		json.put(SelectAdsParameter.RequestId, mRequestId);

		// A null from getPendingCredits means no pending credits apply to this request.
		json.put(SelectAdsParameter.IncentivizedGrantPending, getPendingCredits());

		// For ZAP Core apps, we also set the user's list of installed games.
		if (ConfigHelper.isZAPCoreStandalone(mApplicationContext)) {
			json.put(SelectAdsContextParameter.InstalledApps,
					ConfigHelper.getXPromoInstalledGames(mApplicationContext));
		}

		return json;
	}

	@Override
	public JSONObject getParameters() throws JSONException {
		JSONObject json = super.getParameters();
		json.put(SelectAdsParameter.AdSlotNames, mSlotNames);
		return json;
	}

	/**
	 * Groups the impression ids of pending credits by slot name, only for slots in this request.
	 * Example: two credits for "a" and one for "b", asked for ["a"], give {"a":[id1,id2]}. Returns
	 * null when nothing matches.
	 */
	JSONObject getPendingCredits() {
		if (mSlotNames == null || mSlotNames.length() == 0) {
			return null;
		}

		// go through our list of pending credits and add it in the parameters if
		// they were requested.
		List<IncentivizedCredit> credits = PendingCreditStorage.getSharedStorage(mApplicationContext)
				.getPendingCredits();
		if (credits == null || credits.size() == 0) {
			return null;
		}

		JSONObjectBuilder json = new JSONObjectBuilder();
		for (IncentivizedCredit credit : credits) {
			// skip credits that aren't filled out properly
			if (TextUtils.isEmpty(credit.getAdSlotName()) || TextUtils.isEmpty(credit.getImpressionId())) {
				// A credit needs both a slot name and an impression id to be grouped.
				continue;
			}

			// if one of the ad slot names was asked for, then add it to the json results.
			boolean includeInRequest = false;
			for (int i = 0; i < mSlotNames.length(); i++) {
				String slotName = mSlotNames.optString(i);
				if (credit.getAdSlotName().equals(slotName)) {
					includeInRequest = true;
					break;
				}
			}

			// add it into the json object if it matched up with a ad slot name.
			if (includeInRequest) {
				// get the array that has impression ids for this ad slot
				JSONArray impressionIds = json.getJSONObject().optJSONArray(credit.getAdSlotName());

				// if there are no impression ids yet, then start with a new array
				if (impressionIds == null) {
					impressionIds = new JSONArray();
					json.put(credit.getAdSlotName(), impressionIds);
				}

				impressionIds.put(credit.getImpressionId());
			}
		}

		// Returns null rather than an empty object, so no empty entry is sent.
		return json.getJSONObject().length() > 0 ? json.getJSONObject() : null;
	}
}
