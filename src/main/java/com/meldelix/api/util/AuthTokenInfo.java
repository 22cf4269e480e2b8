package com.meldelix.api.util;

/**
 * The tokens an account login answers: the account's token and, after a GWF migration, the
 * master token too. Expiry times are as the server sends them (0 when missing).
 */
public class AuthTokenInfo {
    public String mZid = null;
    public String mGwfId = null;
    public String mUsername = null;
    /**
     * Boxed types, so null can mean "not set by this constructor" rather than false or 0.
     */
    public Boolean mValid = null;
    public Boolean mVerified = null;
    public String mToken = null;
    public Integer mExpires = null;
    public String mMasterToken = null;
    public Integer mMasterExpires = null;

    public AuthTokenInfo(String zid, String gwfId, Boolean valid, Integer expires, String token) {
        mZid = zid;
        mGwfId = gwfId;
        mValid = valid;
        mExpires = expires;
        mToken = token;
    }

    /**
     * The GWF token fills mToken and mExpires, so code reading the account token works the same
     * after migration; mGwfId and mValid stay null.
     */
    public AuthTokenInfo(String zid, String username, Boolean verified, String masterToken, Integer masterExpires,
            String gwfToken, Integer gwfExpires) {
        mZid = zid;
        mUsername = username;
        mVerified = verified;
        mMasterToken = masterToken;
        mMasterExpires = masterExpires;
        mToken = gwfToken;
        mExpires = gwfExpires;
    }
}
