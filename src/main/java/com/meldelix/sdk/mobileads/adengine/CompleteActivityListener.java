/*
 * A callback pair that reports the outcome of completing an activity: the granted reward on
 * success, or an error code on failure.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public interface CompleteActivityListener {
	abstract void onCompleteActivitySuccess(IncentivizedReward reward);

	abstract void onCompleteActivityFailure(String errorCode);
}
