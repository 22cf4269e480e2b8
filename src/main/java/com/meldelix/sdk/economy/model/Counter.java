/*
 * Holds one counter reading: a name, an int value and the date it belongs to, all fixed at
 * construction. CountersCollection groups these by day and sums the values that share a name.
 * equals holds only for the same instance, so two counters with equal fields still differ.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Date;

/**
 * A class representing a counter.
 */
public class Counter {

    private String mName;
    private int mValue;
    private Date mDate;

    public Counter(String name, int value, Date date) {
        mName = name;
        mValue = value;
        mDate = date;
    }

    @Override
    public boolean equals(Object o) {
        return o != null
                && o instanceof Counter
                && this == (Counter) o;
    }

    /**
     * Returns the date.
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * Returns the name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the value.
     */
    public int getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        int hash = 23;
        hash = HashCodeUtils.hash(hash, this);
        return hash;
    }

    @Override
    public String toString() {
        // Date.toLocaleString makes this text depend on the default locale and time zone.
        return "Counter: {name: " + mName + ", val: " + mValue + ", date: " + mDate.toLocaleString() + "}";
    }

}
