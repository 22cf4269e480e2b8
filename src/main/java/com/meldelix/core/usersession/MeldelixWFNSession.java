/*
 * Holds a MeldelixWFN session: ids, an access token and a numeric expiry, tagged in init. Unlike
 * the Facebook and Google Play sessions, getDapiToken returns the stored token unchanged.
 * getDapiTokenExpiration exposes the expiry. serialize and the string constructor round-trip the
 * same five keys through JSON.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixWFNSession extends UserSession
{
  private static final String TAG = MeldelixWFNSession.class.getSimpleName();

  private long mAccessTokenExpires;

  public MeldelixWFNSession(String zid, String appId, String userId, String accessToken, long expires)
  {
    super(zid, appId, userId);
    init(accessToken, expires);
  }

  /**
   * On a missing key or a non-numeric expires, the error is logged and init is skipped, so mToken
   * and mSnId stay null and the expiry stays 0.
   */
  MeldelixWFNSession(String sessionString)
  {
    super(sessionString);

    try
    {
      JSONObject session = new JSONObject(sessionString);

      mZid = session.getString(ZID_KEY);
      mAppId = session.getString(APP_ID_KEY);
      mUserId = session.getString(USER_ID_KEY);

      String accessToken = session.getString(TOKEN_KEY);
      long expires = session.getLong(EXPIRES_KEY);

      init(accessToken, expires);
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
    sessionMap.put(EXPIRES_KEY, mAccessTokenExpires);

    return sessionMap;
  }

  private void init(String accessToken, long expires)
  {
    mToken = accessToken;
    mAccessTokenExpires = expires;

    mSnId = SocialUtil.SNID.MeldelixWFN;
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
      json.put(TOKEN_KEY, mToken);
      json.put(EXPIRES_KEY, mAccessTokenExpires);
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage(), e);
    }

    return json.toString();
  }

  /**
   * Updates memory only. UserSessionManager keeps the old JSON until addSession is called with
   * this session.
   */
  public void update(String accessToken, long expires)
  {
    mToken = accessToken;
    mAccessTokenExpires = expires;
  }

  public long getDapiTokenExpiration()
  {
    return mAccessTokenExpires;
  }
}
