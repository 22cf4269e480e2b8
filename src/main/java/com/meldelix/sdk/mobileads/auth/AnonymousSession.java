package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.service.ApiToken;

/**
 * Represents the information stored in an authentication token issued for an anonymous mobile ads user.
 * <p>
 * Most client library users should not need to use this class.  It is essentially akin to a session object.
 */
public class AnonymousSession {
    /**
     * Fixed network id passed into every ApiToken built here and returned by getSnid.
     */
    private static final int SNID = 24;

    private final String mZid;
    private final String mAuthToken;
    private final ApiToken mApiToken;
    private final long mExpires;

    public AnonymousSession(final String appId, final String zid, final String authToken, final long expires) {
        mZid = zid;
        mAuthToken = authToken;

        // The token is built once from the constructor values; its fourth argument is always null
        // here.
        mApiToken = new ApiToken(SNID, appId, zid, null, mAuthToken);
        mExpires = expires;
    }

    /**
     * Equality uses only zid and auth token, with two nulls counting as equal; appId and expiry
     * are ignored.
     */
    public boolean equals(final Object other) {
        boolean result = true;
        if(other == this) {
            return true;
        } else if(other == null) {
            result = false;
        } else if(!(other instanceof AnonymousSession)) {
            result = false;
        } else {
            AnonymousSession o = (AnonymousSession) other;
            if((mZid == null && o.mZid != null)
                    || (mZid != null   && !mZid.equals(o.mZid))) {
                result = false;
            } else if((mAuthToken == null && o.mAuthToken != null)
                    || (mAuthToken != null   && !mAuthToken.equals(o.mAuthToken))) {
                result = false;
            }
        }

        return result;
    }

    public ApiToken getApiToken() {
        return mApiToken;
    }

    /**
     * @return The authentication token used to authenticate the current user.  Most library users should not need to worry about the contents of the auth token
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * @return The time at which the token will expire
     */
    public long getExpires() {
        return mExpires;
    }

    public int getSnid() {
        return SNID;
    }

    /**
     * @return ZID of the current user
     */
    public String getZid() {
        return mZid;
    }

    public String toString() {
        // Shows only the zid, and gives "null" when it is absent.
        return String.valueOf(mZid);
    }
}
