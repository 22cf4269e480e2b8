/*
 * Holds one account's data in plain public fields. The short constructor sets only the zid, the
 * long one sets the main fields, and the setters fill in the name and addresses later.
 */
package com.meldelix.api.util;

import java.util.ArrayList;

/**
 * Account data as the account.* calls answer it.
 */
public class AuthAccountInfo {
    public String mZid = null;
    public String mUsername = null;
    public String mGwfId = null;
    public boolean mVerified = false;
    /** The primary email address, or the first one when none is primary. */
    public String mEmailAddress = null;
    /**
     * The list starts empty rather than null; setOtherEmailAddresses keeps the caller's list
     * object itself, not a copy.
     */
    public ArrayList<String> mOtherEmailAddresses = new ArrayList<String>();

    public AuthAccountInfo(String zid) {
        mZid = zid;
    }

    public AuthAccountInfo(String zid, String username, String gwfId, boolean verified, String emailAddress) {
        mZid = zid;
        mUsername = username;
        mGwfId = gwfId;
        mVerified = verified;
        mEmailAddress = emailAddress;
    }

    public void setOtherEmailAddresses(ArrayList<String> otherEmailAddresses) {
        mOtherEmailAddresses = otherEmailAddresses;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }
}
