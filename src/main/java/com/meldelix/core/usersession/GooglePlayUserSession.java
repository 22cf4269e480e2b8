/*
 * Holds a Google Play login: ids and an access token with no expiry, tagged with SNID GooglePlay
 * in init. A session is built from values or from the JSON that serialize writes. getDapiToken
 * encodes the app id, network, zid, user id and token into one string through DAPIEncoder.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayUserSession extends UserSession
{
  private static final String TAG = GooglePlayUserSession.class.getSimpleName();

  public GooglePlayUserSession(String zid, String appId, String userId, String accessToken)
  {
    super(zid, appId, userId);

    init(accessToken);
  }

  /**
   * A missing key makes the parse fail; the error is logged and init is skipped, leaving mToken
   * and mSnId null.
   */
  GooglePlayUserSession(String sessionString)
  {
    super(sessionString);

    try
    {
      JSONObject session = new JSONObject(sessionString);

      mZid = session.getString(ZID_KEY);
      mAppId = session.getString(APP_ID_KEY);
      mUserId = session.getString(USER_ID_KEY);

      String accessToken = session.getString(TOKEN_KEY);

      init(accessToken);
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  @Override
  public String getDapiToken()
  {
    String localToken = null;
    try
    {
      // Uses the same argument order as the Facebook session. A JSONException yields a null token.
      localToken = DAPIEncoder.encodeSession(mAppId, mSnId.toString(), mZid, mUserId, mToken);
    }
    catch (JSONException je)
    {
      Log.e(TAG, "Unable to encode google play session");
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
    // Has no expiry entry, since this session type keeps none.
    HashMap<String, Object> sessionMap = new HashMap<String, Object>();

    sessionMap.put(ZID_KEY, mZid);
    sessionMap.put(USER_ID_KEY, mUserId);
    sessionMap.put(TOKEN_KEY, mToken);

    return sessionMap;
  }

  private void init(String accessToken)
  {
    mToken = accessToken;

    mSnId = SocialUtil.SNID.GooglePlay;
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
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage(), e);
    }

    return json.toString();
  }
}
