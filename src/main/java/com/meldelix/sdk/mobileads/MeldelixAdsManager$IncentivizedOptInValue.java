package com.meldelix.sdk.mobileads;

/**
 * Incentivized opt-in state, backed by a nullable Boolean.
 */
@Deprecated
public enum MeldelixAdsManager$IncentivizedOptInValue {
    IncentivizedOptIn (true),
    IncentivizedOptOut (false),
    IncentivizedOptInUnset (null);

    private Boolean mBoolValue;

    MeldelixAdsManager$IncentivizedOptInValue(Boolean boolVal) {
        mBoolValue = boolVal;
    }

    /**
     * Maps null to Unset, true to OptIn, and any other non-null value to OptOut. This is the
     * inverse of getBoolValue.
     */
    static MeldelixAdsManager$IncentivizedOptInValue getByBoolValue(Boolean val) {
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
