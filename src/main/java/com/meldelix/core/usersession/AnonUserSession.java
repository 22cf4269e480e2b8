/*
 * Holds an anonymous login: ids, a password, an access token and an expiry kept as a string, with
 * the network set to SNID Anonymous by init. A session is built either from values or from the
 * JSON that serialize writes, which UserSessionManager stores and later restores. getSessionMap
 * exposes the same values as a map, with the expiry parsed to a long.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonUserSession extends UserSession
{
  private static final String TAG = AnonUserSession.class.getSimpleName();
	public static final String PASSWORD_KEY = "password";

	public String mTokenExpires;
	String mPassword;

	public AnonUserSession(String zid, String appId, String userId, String password, String accessToken, String expires)
	{
		super(zid, appId, userId);

		init(password, accessToken, expires);
	}

	/**
	 * Rebuilds a session from serialize output. If any key is missing, the JSONException is logged
	 * and init is skipped, leaving mToken and mSnId null so shouldSaveSession returns false.
	 */
	AnonUserSession(String sessionString)
	{
		super(sessionString);

		try
		{
			JSONObject session = new JSONObject(sessionString);

			mZid = session.getString(ZID_KEY);
			mAppId = session.getString(APP_ID_KEY);
			mUserId = session.getString(USER_ID_KEY);

			String password = session.getString(PASSWORD_KEY);
			String accessToken = session.getString(TOKEN_KEY);
			String expires = session.getString(EXPIRES_KEY);

			init(password, accessToken, expires);
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
	}

  @Override
  public String getDapiToken()
  {
    return mToken;
  }

  @Override
  public String getDapiUser()
  {
    return mZid;
  }

	@Override
	public HashMap<String, Object> getSessionMap()
	{
		HashMap<String, Object> sessionMap = new HashMap<String, Object>();
    
		sessionMap.put(ZID_KEY, mZid);
		sessionMap.put(USER_ID_KEY, mUserId);
		sessionMap.put(TOKEN_KEY, mToken);
		// The expiry is stored as a string but exposed as a number, so mTokenExpires must hold
		// decimal digits; for example "3600" becomes 3600L.
		sessionMap.put(EXPIRES_KEY, Long.parseLong(mTokenExpires));
		sessionMap.put(PASSWORD_KEY, mPassword);

		return sessionMap;
	}

	private void init(String password, String accessToken, String expires)
	{
		mPassword = password;
		mToken = accessToken;
		mTokenExpires = expires;

		mSnId = SocialUtil.SNID.Anonymous;
	}

  @Override
  String serialize()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put(ZID_KEY, mZid);
      json.put(APP_ID_KEY, mAppId);
      json.put(USER_ID_KEY, mUserId);
      json.put(PASSWORD_KEY, mPassword);
      json.put(TOKEN_KEY, mToken);
      json.put(EXPIRES_KEY, mTokenExpires);
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage(), e);
    }
    return json.toString();
  }

	/**
	 * Changes only the in-memory token and expiry. The stored copy stays old until this session is
	 * passed to addSession again.
	 */
	public void update(String accessToken, String expires){
		mToken = accessToken;
		mTokenExpires = expires;
	}

}
