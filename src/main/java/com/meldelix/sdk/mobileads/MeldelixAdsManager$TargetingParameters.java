package com.meldelix.sdk.mobileads;

/**
 * Constant keys for targeting values. The dotted prefixes group them by kind, such as
 * alternateUserId and alternateUserToken, and callers must use the exact strings.
 */
interface MeldelixAdsManager$TargetingParameters {
    // Individual targeting parameters
    String GwfId = "alternateUserId.gwfId";
    String GwfToken = "alternateUserToken.gwfToken";
    String ZLiveId = "alternateUserId.zLiveId";
    String ZLiveToken = "alternateUserToken.zliveToken";
    String PlayerId = "alternateUserId.playerId";
    String AppNetworkUserId = "alternateUserId.appNetworkUserId";
    String FacebookId = "alternateUserId.facebookId";
    String FacebookToken = "alternateUserToken.facebookToken";
    String UserAuthInfo = "user.authInfo";

    // Serialized targeting parameters
    String Serialized = "serialized";

    // Other targeting parameters
    String TargetingRewardEnabled = "appClient.rewardEnabled";
    String TargetingOptionalFeatures = "appClient.optionalFeatures";

}
