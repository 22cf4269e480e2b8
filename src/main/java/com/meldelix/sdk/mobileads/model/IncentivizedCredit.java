/*
 * Holds one reward credit: a reward claim and a provider payload, each with its signature, plus
 * the ad slot name, an impression id and a count of notifications. A credit is built either from a
 * JSON string that uses the keys in IncentivizedCredit$Json, or from five values passed directly,
 * and toJson writes those same keys back out. The claim and the slot name are fixed once the
 * credit is built, while the provider payload pair, the impression id and the count can change
 * through the mutators.
 */
package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object for holding a pending or claimed reward credit.
 */
public class IncentivizedCredit {
    private int mNotificationCount = 0;
    private final String mRewardClaim;
    private final String mRewardClaimSignature;
    private String mProviderPayload;
    private String mProviderSignature;
    private final String mAdSlotName;
    private String mImpressionId;

    public IncentivizedCredit(String creditStr) throws JSONException {
        // Passing null for the slot name and the impression id makes both fall back to the values
        // stored in the JSON.
        this(creditStr, null, null);
    }

    public IncentivizedCredit(String creditStr, String slotName, String impressionId) throws JSONException {
        // A string that isn't valid JSON throws JSONException out of the constructor, so no partly
        // filled credit is created.
        JSONObject creditJson = new JSONObject(creditStr);

        // optString returns an empty string for an absent key, so none of these fields is null
        // after this constructor.
        mRewardClaim = creditJson.optString(IncentivizedCredit$Json.REWARD_CLAIM);
        mRewardClaimSignature = creditJson.optString(IncentivizedCredit$Json.REWARD_CLAIM_SIGNATURE);
        mProviderPayload = creditJson.optString(IncentivizedCredit$Json.PROVIDER_PAYLOAD);
        mProviderSignature = creditJson.optString(IncentivizedCredit$Json.PROVIDER_PAYLOAD_SIGNATURE);

        // Parameters have priority over information in creditString.
        mAdSlotName = TextUtils.isEmpty(slotName) ? creditJson.optString(IncentivizedCredit$Json.SLOT_NAME) : slotName;
        // An empty argument counts as absent; for example, impressionId "" with a stored
        // "impressionId" of "abc" keeps "abc".
        mImpressionId = TextUtils.isEmpty(impressionId) ? creditJson.optString(IncentivizedCredit$Json.IMPRESSION_ID) : impressionId;

        mNotificationCount = creditJson.optInt(IncentivizedCredit$Json.NOTIFICATION_COUNT);
    }

    public IncentivizedCredit(String adSlotName, String rewardClaim, String rewardClaimSignature, String providerPayload,
            String providerPayloadSignature) {
        mAdSlotName = adSlotName;
        mRewardClaim = rewardClaim;
        mRewardClaimSignature = rewardClaimSignature;
        mProviderPayload = providerPayload;
        mProviderSignature = providerPayloadSignature;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public int getNotificationCount() {
        return mNotificationCount;
    }

    public String getProviderPayload() {
        return mProviderPayload;
    }

    public String getProviderPayloadSignature() {
        return mProviderSignature;
    }

    public String getRewardClaim() {
        return mRewardClaim;
    }

    public String getRewardClaimSignature() {
        return mRewardClaimSignature;
    }

    /**
     * Checks only for null, so empty strings pass; a credit from the JSON constructor therefore
     * always passes, while the five-argument constructor fails this check if any of its arguments
     * is null.
     */
    public boolean hasRequiredFields() {
        return (mAdSlotName != null) && (mRewardClaim != null) && (mRewardClaimSignature != null) &&
                (mProviderPayload != null) && (mProviderSignature != null);
    }

    public int incrementNotificationCount() {
        // Pre-increment returns the new count; for example, a count of 1 becomes 2 and 2 is
        // returned.
        return ++mNotificationCount;
    }

    public void setImpressionId(String impressionId) {
        mImpressionId = impressionId;
    }

    public JSONObject toJson() {
        JSONObjectBuilder builder = new JSONObjectBuilder();
        builder.put(IncentivizedCredit$Json.REWARD_CLAIM, getRewardClaim());
        builder.put(IncentivizedCredit$Json.REWARD_CLAIM_SIGNATURE, getRewardClaimSignature());
        builder.put(IncentivizedCredit$Json.PROVIDER_PAYLOAD, getProviderPayload());
        builder.put(IncentivizedCredit$Json.PROVIDER_PAYLOAD_SIGNATURE, getProviderPayloadSignature());
        builder.put(IncentivizedCredit$Json.SLOT_NAME, getAdSlotName());
        builder.put(IncentivizedCredit$Json.IMPRESSION_ID, getImpressionId());
        builder.put(IncentivizedCredit$Json.NOTIFICATION_COUNT, getNotificationCount());
        return builder.getJSONObject();
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Sets the payload and its signature in one call so the pair is updated together; the reward
     * claim fields are final and can't be changed this way.
     */
    public void updateProviderPayload(String providerPayload, String providerPayloadSignature) {
        mProviderPayload = providerPayload;
        mProviderSignature = providerPayloadSignature;
    }
}
