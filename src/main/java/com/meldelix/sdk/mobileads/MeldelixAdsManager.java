package com.meldelix.sdk.mobileads;

/**
 * The game's entry to the ads SDK: the memory threshold settings the ad slots read.
 */
public class MeldelixAdsManager {

    /**
     * Set from the server config: whether the ad slots check and report memory use.
     */
    public static boolean memoryFeatureEnabled = false;

    /** Free memory, in MB above the low-memory mark, that an ad needs to load or show. */
    private static long sMemoryThreshold = 0;
    private static boolean sMemoryThresholdEnabled = false;

    public static long getMemoryThreshold() {
        return sMemoryThreshold;
    }

    public static void setMemoryThreshold(long memoryThreshold) {
        sMemoryThreshold = memoryThreshold;
    }

    public static boolean isMemoryThresholdEnabled() {
        return sMemoryThresholdEnabled;
    }

    public static void setMemoryThresholdEnabled(boolean enabled) {
        sMemoryThresholdEnabled = enabled;
    }

    /**
     * Incentivized opt-in state, backed by a nullable Boolean.
     */
    @Deprecated
    public enum IncentivizedOptInValue {
        IncentivizedOptIn (true),
        IncentivizedOptOut (false),
        IncentivizedOptInUnset (null);

        private Boolean mBoolValue;

        IncentivizedOptInValue(Boolean boolVal) {
            mBoolValue = boolVal;
        }

        /**
         * Maps null to Unset, true to OptIn, and any other non-null value to OptOut. This is the
         * inverse of getBoolValue.
         */
        static IncentivizedOptInValue getByBoolValue(Boolean val) {
            if (val == null) {
                return IncentivizedOptInUnset;
            } else if (val.equals(true)) {
                return IncentivizedOptIn;
            } else {
                return IncentivizedOptOut;
            }
        }

        /**
         * Can return null, for IncentivizedOptInUnset.
         */
        public Boolean getBoolValue() {
            return mBoolValue;
        }

    }

    /**
     * Constant keys for targeting values. The dotted prefixes group them by kind, such as
     * alternateUserId and alternateUserToken, and callers must use the exact strings.
     */
    interface TargetingParameters {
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
}
