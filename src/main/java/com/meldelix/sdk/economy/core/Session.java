package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a user's social network identity and auth token, together with
 * the API token built from them.
 */
public class Session implements Serializable {

	private static final long serialVersionUID = -3820942243416295540L;
	private static final String LOG_TAG = "UserSession";

	/**
	 * Version 1 Session object serialization
	 * 
	 * version(int) | mZid(Object - String) | mUserId(Object - String) | mAuthToken(Object - String) | mExpires(long) | mSnid(int) | mApiToken(Object - ApiToken)
	 */
	private static final int SERIALIZE_VERSION_1 = 1;

	// Social network ids (SNID).
	public static final int SOCIAL_NETWORK_ID_FACEBOOK = 1;
	protected static final int SOCIAL_NETWORK_ID_MELDELIX = 18;
	public static final int SOCIAL_NETWORK_ID_TWITTER = 17;
	public static final int SOCIAL_NETWORK_ID_GWF = 22;
	public static final int SOCIAL_NETWORK_ID_ANONYMOUS = 24;
	public static final int SOCIAL_NETWORK_ID_OMGPOP = 31;
	public static final int SOCIAL_NETWORK_ID_WFN = 104;
	public static final int SOCIAL_NETWORK_ID_KAKAO = 105;
	public static final int SOCIAL_NETWORK_ID_CN360 = 106;

	private transient boolean mIsVerified = false;
	private transient boolean mIsValid = true;
	private final int mSnid;
	private final String mZid;
	private final String mUserId;
	private String mAuthToken;
	private long mExpires;
	private ApiToken mApiToken;
	
	/**
	 * Public constructor, describes a user session in a data-structure.
	 * 
	 * @param snid
	 * @param zid - can be null
	 * @param userId
	 * @param token
	 * @param expires
	 */
	public Session(int snid, String zid, String userId, String token, long expires) {
		mSnid = snid;
		mZid = zid;
		mUserId = userId;
		mAuthToken = token;
		mExpires = expires;
		mApiToken = generateApiToken(snid, zid, userId, token, expires);
	}

	protected static ApiToken generateApiToken(int snid, String zid, String userId, String token, long expires) {
		ApiToken apiToken = null;
		// A null auth token gives a session with no ApiToken, which getApiToken callers must
		// expect.
		if(token == null) {
			return null;
		}
		JSONObject json = null;
		switch(snid) {
			// Anonymous and WFN sessions use the raw token; all others wrap it in JSON, e.g. snid
			// 1 and user "42" give userId "1:42".
			case SOCIAL_NETWORK_ID_ANONYMOUS:
			case SOCIAL_NETWORK_ID_WFN:
				apiToken = new ApiToken(token);
				break;
			default:
				json = new JSONObject();
				try {
					JSONObject obj = new JSONObject();
					obj.put("user_id", userId);
					obj.put("access_token", token);
					json.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
					json.put("snId", snid);
					json.put("userId", snid + ":" + userId);
					json.put("session", obj);
					apiToken = new ApiToken(json);
				} catch (JSONException e) {
					EconomyLog.w(LOG_TAG, "Could not assemble a Meldelix API session token, an empty session token has been returned");
					// The partial JSON built before the failure is still wrapped, so callers get a
					// token rather than null.
					apiToken = new ApiToken(json);
				}
				break;
		}
		return apiToken;
	}
	
	// Reads a session written by writeObject; the transient state is reset
	// to valid and not verified.
	private void readObject(ObjectInputStream stream) throws IOException {
		try
		{
			int version = 0;
			version = stream.readInt();
			if (version == SERIALIZE_VERSION_1) {
				try
				{
					// Reads must follow writeObject's exact order; mAuthToken is still read even
					// though generateApiToken is not rerun, so the stored token is used as is.
					ReflectionUtils.setObjectField(this, "mZid", (String)stream.readObject());
					ReflectionUtils.setObjectField(this, "mUserId", (String)stream.readObject());
					mAuthToken = (String)stream.readObject();
					mExpires = stream.readLong();
					ReflectionUtils.setIntField(this, "mSnid", stream.readInt());
					mApiToken = (ApiToken)stream.readObject();
					// Transient flags are not restored by default deserialization, so they are
					// reset here explicitly.
					mIsValid = true;
					mIsVerified = false;
				}
				catch (IllegalAccessException e)
				{
					throw new IOException("Unable to read ApiToken "+e);
				} catch (NoSuchFieldException e) {
					throw new IOException("Unable to read ApiToken "+e);
				} catch (ClassNotFoundException e) {
					throw new IOException("Unable to read ApiToken "+e);
				}
			}
			else {
				// Only version 1 is understood; any other leading int rejects the stream.
				throw new IOException("Unexpected object version " + version);
			}
			
		}
		catch (RuntimeException e)
		{
			throw new IOException("Unable to read ApiToken "+e.toString());
		}
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
		try
		{
			stream.writeInt(SERIALIZE_VERSION_1);
			
			stream.writeObject(mZid);
			stream.writeObject(mUserId);
			stream.writeObject(mAuthToken);
			stream.writeLong(mExpires);
			stream.writeInt(mSnid);
			
			stream.writeObject(mApiToken);
		}
		catch (RuntimeException e)
		{
			throw new IOException("Unable to write ApiToken "+e.toString());
		}
	}
	
	/** 
	 * @return the session's API token.  
	 * @see getAuthToken()
	 */
	public ApiToken getApiToken() {
		return mApiToken;
	}
	
	/** 
	 * Returns the Meldelix ID for a given user.
	 * @return string representation of zid
	 */
	public String getZid() {
		return mZid;
	}
	
	/** 
	 * Returns the user's ID tied to this session.
	 * @return string representation of the user's id for this session
	 */
	public String getUserId() {
		return mUserId;
	} 
	
	/** 
	 * Returns the user's authentication token.
	 * @return string representation of the user's authentication token
	 * @see getApiToken()
	 */
	public String getAuthToken() {
		return mAuthToken;
	}
	
	public boolean isValid() {
		return mIsValid;
	}

	public boolean isVerified() {
		return mIsVerified;
	}
	
	/**
	 * Marks whether the session has been verified.
	 * @param verified true if verified on the server
	 */
	public void setIsVerified( boolean verified ) {
		mIsVerified = verified;
	}

	/**
	 * Marks whether the session is valid.
	 * @param valid true if valid on the server
	 */
	public void setIsValid( boolean valid ) {
		mIsValid = valid;
	}
	
	public int getSnid() {
		return mSnid;
	}

	/**
	 * Helper to check if the session is with an anonymous user.  
	 *  
	 * @return boolean indicating whether or not the user is anonymous
	 */
	public boolean isAnonymous() {
		return (mSnid == SOCIAL_NETWORK_ID_ANONYMOUS);
	}
	
	/**
	 * Helper to check if the session uses the WFN social network.
	 * 
	 * @return boolean indicating whether or not the session's SNID is SOCIAL_NETWORK_ID_WFN
	 */
	public boolean isWithFriendsNetwork() {
		return (mSnid == SOCIAL_NETWORK_ID_WFN);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Protected/Package Methods

	/**
	 * Called by the SDK to replace the authToken and expiry, and to rebuild the API token from them.
	 * 
	 * @param token - string representation of the server session token
	 * @param expires - when the token will expire on the server
	 * @throws NullPointerException if token == null
	 */
	protected void updateAuthToken(String token, long expires) {
		// Null is rejected here, unlike the constructor, so an existing session cannot lose its
		// ApiToken.
		if(token == null) throw new NullPointerException("token == null");
		mAuthToken = token;
		mExpires = expires;
		mApiToken = generateApiToken(mSnid, mZid, mUserId, mAuthToken, mExpires);
	}

	/**
	 * @return when the authentication token expires
	 * @see getAuthToken()
	 */
	public long getExpires() {
		return mExpires;
	}
	
	/**
	 * Hash built from the final fields compared in equals, so equal sessions share a hash.
	 * 
	 * @return hash code of this instance
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + mSnid;
		result = 31 * result + (mZid == null ? 0 : mZid.hashCode());
		result = 31 * result + (mUserId == null ? 0 : mUserId.hashCode());
		return result;
	}

	/**
	 * Comparison by utilizing non-transient values.  So two Session instances
	 * are equivalent if their mZid, userId, snid, authToken and expires are all the same
	 * 
	 * @param other object to compare
	 * @return if this instance is equivalent to other.
	 */
	@Override
	public boolean equals(Object other) {
		boolean equals = false;
		if(other == this) {
			return true;
		} else if(other != null && other instanceof Session) {
			Session o = (Session) other;
			equals = !(
					(mZid == null ? o.mZid != null : !mZid.equals(o.mZid)) ||
					(mUserId == null ? o.mUserId != null : !mUserId.equals(o.mUserId)) ||
					(mAuthToken == null ? o.mAuthToken != null : !mAuthToken.equals(o.mAuthToken)) ||
					(mSnid != o.mSnid) || 
					(mExpires != o.mExpires) 
			);			
		} 
		return equals;
	}	
	
}
