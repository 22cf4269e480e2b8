/*
 * Parses the engine's reply to a completed activity into an IncentivizedReward. The reward is read
 * once in the constructor from the "reward" object inside the response data.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONObject;

public class CompleteActivityResult extends AdEngineResult {
	interface CompleteActivityResultKey {
		static final String Reward = "reward";
	}

	interface IncentivizedRewardJsonKey {
		static final String Type = "type";
		static final String Value = "value";
	}

	private IncentivizedReward mReward = null;

	public CompleteActivityResult(SimpleHttpResponse response) {
		super(response);
		mReward = processData(getData());
	}

	/**
	 * The result is null when the data is not a JSONObject or has no "reward" object; a missing
	 * type or value becomes an empty string through optString.
	 */
	private IncentivizedReward processData(Object data) {
		IncentivizedReward reward = null;

		if (data instanceof JSONObject) {
			JSONObject result = (JSONObject) data;
			JSONObject rewardJson = result.optJSONObject(CompleteActivityResultKey.Reward);

			if (rewardJson != null) {
				reward = new IncentivizedReward(rewardJson.optString(IncentivizedRewardJsonKey.Type),
						rewardJson.optString(IncentivizedRewardJsonKey.Value));
			}
		}

		return reward;
	}

	public IncentivizedReward getReward() {
		return mReward;
	}

	/**
	 * mReward is null when no reward was parsed, so this throws NullPointerException in that case;
	 * check getReward() first.
	 */
	public String getRewardType() {
		return mReward.getType();
	}

	public String getRewardValue() {
		return mReward.getValue();
	}
}
