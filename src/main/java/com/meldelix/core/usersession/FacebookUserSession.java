/*
 * Holds a Facebook login: ids, an access token and a numeric expiry, tagged with SNID Facebook in
 * init. Values come from the public constructor or from the JSON written by serialize. serialize
 * stores the expiry as a number so that the restoring constructor can read it back with getLong.
 * getDapiToken passes the fields to DAPIEncoder.encodeSession instead of returning the raw token.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserSession extends UserSession
{
  protected static final String OAUTH = "oauth";

  private static final String TAG = FacebookUserSession.class.getSimpleName();
  public long mAccessTokenExpires;

  public FacebookUserSession(String zid, String appId, String userId, String accessToken, long expires)
  {
    super(zid, appId, userId);

    init(accessToken, expires);
  }

  /**
   * If any key is missing or expires is not numeric, the error is logged and init is skipped, so
   * mToken and mSnId stay null.
   */
  FacebookUserSession(String sessionString)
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
    // Returns null when encoding fails, so callers get no token rather than an exception. mSnId
    // must be set, which init ensures.
    String localToken = null;
    try
    {
      localToken = DAPIEncoder.encodeSession(mAppId, mSnId.toString(), mZid, mUserId, mToken);
    }
    catch (JSONException je)
    {
      Log.e(TAG, "Unable to encode facebook session");
    }
    return localToken;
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

    mSnId = SocialUtil.SNID.Facebook;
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
   * Replaces the token and expiry in memory only; call addSession again to persist them.
   */
  public void update(String accessToken, long expires)
  {
    mToken = accessToken;
    mAccessTokenExpires = expires;
  }
}
