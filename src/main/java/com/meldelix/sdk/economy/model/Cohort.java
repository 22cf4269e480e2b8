package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

/**
 * A class representing a cohort.
 */
public class Cohort {

    /**
     * Fields are protected, so subclasses can read and set them directly.
     */
    protected String mCode;
    protected String mName;

    public Cohort(String code, String name) {
        mCode = code;
        mName = name;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        // instanceof lets subclasses compare equal to a Cohort.
        if (o != null && o instanceof Cohort) {
            Cohort currency = (Cohort) o;
            // Codes are compared ignoring case. A null code on the argument throws.
            equals = (this == currency) ? true : currency.getCode().equalsIgnoreCase(getCode());
        }

        return equals;
    }

    /**
     * Returns the cohort code.
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Return the cohort name
     */
    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        int hash = 23;
        // Hashes the lower-cased code, matching equals, which ignores case.
        hash = HashCodeUtils.hashIgnoreCase(hash, this.getCode());
        return hash;
    }

    /**
     * Returns true if all the class data matches this instance. (like {@link #equals} but compares all fields)
     *
     * @param other The object to compare to.
     * @return True if all fields match, false if not.
     */
    public boolean isExactMatch(Cohort other) {
        return EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mName, other.mName);
    }

    @Override
    public String toString() {
        return "Name:" + mName + "Code:" + mCode;
    }
}
