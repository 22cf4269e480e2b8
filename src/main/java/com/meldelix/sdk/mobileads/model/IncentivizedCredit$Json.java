/*
 * Key names used by IncentivizedCredit: its JSON-string constructor reads them and its toJson
 * writes them, so the stored JSON and the parsed credit share one set of names.
 */
package com.meldelix.sdk.mobileads.model;

public interface IncentivizedCredit$Json {
    public static final String IMPRESSION_ID = "impressionId";
    public static final String NOTIFICATION_COUNT = "notificationCount";
    public static final String PROVIDER_PAYLOAD = "w2eProviderPayload";
    public static final String PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
    public static final String REWARD_CLAIM = "w2eRewardClaim";
    public static final String REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
    public static final String SLOT_NAME = "name";
}
