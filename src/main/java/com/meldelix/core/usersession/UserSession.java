package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

/**
 * This class is not reentrant or thread safe. Using the unsynchronized methods
 * should be done only from a single thread.
 */
public abstract class UserSession
{
  private static final String TAG = UserSession.class.getSimpleName();

  public static final String ZID_KEY = "zid";
  public static final String APP_ID_KEY = "app_id";
  public static final String USER_ID_KEY = "user_id";
  public static final String TOKEN_KEY = "access_token";
  public static final String EXPIRES_KEY = "expires";

  protected static String sDapiUrl = "http://api.service.example/";

  public String mZid;
  public String mUserId;
  public String mAppId;

  public String mToken;

  public SocialUtil.SNID mSnId;

  /**
   * Used when restoring; subclasses parse the string and fill the fields themselves.
   */
  UserSession(String sessionString)
  {
  }

  UserSession(String zid, String appId, String userId)
  {
    // Empty values are only logged, not rejected, so the session is still built.
    if (TextUtils.isEmpty(zid) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId))
    {
      Log.e(TAG, "Some params were empty");
    }
    mZid = zid;
    mAppId = appId;
    mUserId = userId;
  }

  public abstract String getDapiToken();

  public abstract String getDapiUser();

  /**
   * Returns the set of key-value pairs used as session variables.
   */
  public abstract HashMap<String, Object> getSessionMap();

  /**
   * Serializes the session to JSON.
   *
   * @return the session serialized as JSON.
   */
  abstract String serialize();

  /**
   * Returns true iff the session needs to be saved.
   *
   * @return bool
   */
  public boolean shouldSaveSession()
  {
    // The token must be set too, so a session restored from bad data is not saved again.
    return (mZid != null && mAppId != null && mUserId != null && mToken != null);
  }
}
