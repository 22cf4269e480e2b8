package com.meldelix.sdk.mobileads.model;

/**
 * A wrapper object for reward 'type' and 'value'.
 */
public class IncentivizedReward {
    private final static String NO_REWARD_TYPE = "NO_REWARD";

    private final String mType;
    private final String mValue;
    private final boolean mHasWorth;

    public IncentivizedReward(String type, String value) {
        mType = type;
        mValue = value;

        // Fixed at construction. A null type, or exactly "NO_REWARD" (case-sensitive), has no
        // worth; the value is never considered.
        mHasWorth = (mType != null && !NO_REWARD_TYPE.equals(mType));
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Indicates if this reward has any "worth" -- in other words, if its type is set and is not
     * NO_REWARD.
     * @return True if the reward has any worth, false otherwise.
     */
    public boolean hasWorth() {
        return mHasWorth;
    }
}
