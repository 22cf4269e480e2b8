/*
 * Builds and holds the JSON token object that ApiCall puts in the request payload when a token is
 * set. A token comes from the five-field constructor, from an existing JSONObject, or from a JSON
 * string. The constructor nests the user id and session under the session key for network id 1,
 * and stores the session string directly for every other id. The object is kept by reference and
 * returned by getToken, so changes made to it later appear in later requests.
 */
package com.meldelix.sdk.mobileads.service;

import android.util.Log;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a DAPI Token object.  Useful to hold onto to execute DAPI calls.
 **/
public class ApiToken
{
    static String LOG_TAG = ApiToken.class.getSimpleName();
    static String PARSE_ERROR = "Error parsing tokenJSON";
    private final JSONObject mToken;

    public ApiToken(final int socialNetworkId, final String appId, final String zid, final String uid, final String session)
    {
        final JSONObjectBuilder tokenBuilder = new JSONObjectBuilder();
        tokenBuilder.put(ApiTokenJson.AppId, appId);
        tokenBuilder.put(ApiTokenJson.SocialNetworkId, socialNetworkId);
        tokenBuilder.put(ApiTokenJson.Zid, zid);
        
        // Only id 1 gets a nested session object; the three named cases fall through to default,
        // so an unlisted id is handled the same way.
        switch (socialNetworkId)
        {
            // Facebook -
            case SocialNetworkId.Facebook:
                // For id 1, uid and session go under the user id and access token keys instead of
                // being stored as a plain session string.
                final JSONObjectBuilder sessionObject = new JSONObjectBuilder();
                sessionObject.put(ApiTokenJson.FacebookUserId, uid);
                sessionObject.put(ApiTokenJson.FacebookAccessToken, session);
                tokenBuilder.put(ApiTokenJson.Session, sessionObject.getJSONObject());
                break;
    
            // Every other network stores the session string directly
            case SocialNetworkId.ZLive:
            case SocialNetworkId.Anonymous:
            case SocialNetworkId.Gwf:
            default:
                tokenBuilder.put(ApiTokenJson.Session, session);
                break;
        }
        mToken = tokenBuilder.getJSONObject();
    }

    public ApiToken(final JSONObject tokenJson)
    {
        // The given object is stored as is, not copied, so a null here leaves getToken returning
        // null and toString returning "null".
        mToken = tokenJson;
    }
    
    /**
     * Creates a new API token from a json string.
     * @param tokenJSON The Json data that makes up the AccessToken
     * @return Access token.
     */
    public static ApiToken createTokenFromJSON(final String tokenJSON)
    {
        // Null input and malformed JSON both give null, and only a parse failure is logged, so
        // callers must check the result before passing it to setToken.
        if (tokenJSON != null)
        {
            try
            {
                return new ApiToken(new JSONObject(tokenJSON));
            }
            catch (final JSONException e)
            {
                Log.e(LOG_TAG, PARSE_ERROR, e);
                return null;
            }
        }
        else
        {
            return null;
        }
    }
 
    public JSONObject getToken()
    {
        return mToken;
    }

    @Override
    public String toString()
    {
        return String.valueOf(mToken);
    }

    /** Internal class to hold onto DAPI Token json key names **/
    @SuppressWarnings("unused")
    interface ApiTokenJson
    {
        public static final String AppId = "a";
        public static final String FacebookAccessToken = "access_token";
        public static final String FacebookUserId = "user_id";
        public static final String Session = "s";
        public static final String SocialNetworkId = "n";
        public static final String Zid = "u";
    }

    /** Social network ids **/
    @SuppressWarnings("unused")
    public interface SocialNetworkId
    {
        public final static int Anonymous = 24;
        public final static int Facebook = 1;
        public final static int Gwf = 22;
        public final static int ZLive = 104;
    }
}
