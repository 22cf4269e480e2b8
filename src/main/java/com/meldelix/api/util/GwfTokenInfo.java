/*
 * Holds the five strings of a GWF token answer in public fields that the constructor sets and any
 * caller may change later; nothing is checked, so any of them may be null.
 */
package com.meldelix.api.util;

/**
 * A GWF token as account.getGWFToken answers it.
 */
public class GwfTokenInfo {
    public String mGwfId = null;
    public String mZid = null;
    public String mUsername = null;
    public String mGwfToken = null;
    public String mGwfTokenName = null;

    public GwfTokenInfo(String gwfId, String zid, String username, String gwfToken, String gwfTokenName) {
        mGwfId = gwfId;
        mZid = zid;
        mUsername = username;
        mGwfToken = gwfToken;
        mGwfTokenName = gwfTokenName;
    }
}
