/*
 * Keeps one UserSession per social network, both in a ConcurrentHashMap and as JSON strings in a
 * private SharedPreferences file keyed by the network's SNID string. The single instance is
 * created by getInstance, whose constructor reloads the stored sessions through restore before
 * returning. addSession and deleteSession change disk and memory together under the instance lock,
 * while lookups read the map without locking.
 */
package com.meldelix.core.usersession;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserSessionManager
{
  private static final String TAG = UserSessionManager.class.getSimpleName();
  private static final String PERFERENCES_FILE_NAME = "sessions_pref";

  private static UserSessionManager mUserSessionManager;

  private final SharedPreferences mPreferences;
  private final Map<SocialUtil.SNID, UserSession> mSessions;

  private UserSessionManager(SharedPreferences preferences)
  {
    mPreferences = preferences;
    mSessions = new ConcurrentHashMap<SocialUtil.SNID, UserSession>();
    restore();
  }

  public static UserSessionManager getInstance(Context context)
  {
    synchronized (UserSessionManager.class)
    {
      if (mUserSessionManager == null)
      {
        mUserSessionManager = new UserSessionManager(context.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE));
      }

      return mUserSessionManager;
    }
  }

  /**
   * Returns null until getInstance has run once with a Context.
   */
  public static UserSessionManager getInitializedInstance()
  {
    // We expect this to be 'get only'
    // the UserSessionManager should be initialized via a call to
    // getInstance()
    return mUserSessionManager;
  }

  // Looked up by name from native code
  private static String getSessionNative(Context context, SocialUtil.SNID snId)
  {
    UserSessionManager sm = UserSessionManager.getInstance(context);
    UserSession session = sm.getSession(snId);
    return session.serialize();
  }

  private void restore()
  {
    Map<String, ?> sessions = mPreferences.getAll();

    for (Map.Entry<String, ?> entry : sessions.entrySet())
    {
      String key = entry.getKey();
      // Keys come from save, which writes snId.toString(). Any key that getSNID cannot map is
      // logged and skipped.
      SocialUtil.SNID snId = SocialUtil.SNID.getSNID(key);

      if (snId == null)
      {
        Log.e(TAG, "Bad key found: " + key);
        continue;
      }

      String sessionString = (String)entry.getValue();
      UserSession session = null;

      // Each network type parses its own JSON layout. A network without a case here is logged and
      // left out of memory, though its entry stays in the file.
      switch (snId)
      {
        case Facebook:
          session = new FacebookUserSession(sessionString);
          break;
        case GooglePlay:
          session = new GooglePlayUserSession(sessionString);
          break;
        case Anonymous:
          session = new AnonUserSession(sessionString);
          break;
        case MeldelixWFN:
          session = new MeldelixWFNSession(sessionString);
          break;
        default:
          Log.e(TAG, "Couldn't restore session from disk for snid: " + key);
          break;
      }

      if (session != null)
      {
        mSessions.put(snId, session);
      }
    }
  }

  /**
   * Internal persistence method, not-synchronized.
   *
   * @return true if the session has been saved, false otherwise.
   */
  private boolean save(SocialUtil.SNID snId, UserSession session)
  {
    // commit writes synchronously and reports whether the write succeeded.
    SharedPreferences.Editor editor = mPreferences.edit();
    editor.putString(snId.toString(), session.serialize());

    return editor.commit();
  }

  public boolean addSession(SocialUtil.SNID snId, UserSession session)
  {
    boolean sessionSaved = true;
    synchronized (this)
    {
      // An incomplete session (any of zid, app id, user id or token null) is kept in memory only,
      // and the method still returns true.
      if (session.shouldSaveSession())
      {
        sessionSaved = save(snId, session);
      }
      // The put runs even when the commit failed, replacing any earlier session for this network,
      // so memory can be ahead of disk.
      mSessions.put(snId, session);
    }

    return sessionSaved;
  }

  /**
   * Internal persistence method, not-synchronized.
   *
   * @return true if the session has been deleted, false otherwise.
   */
  private boolean delete(SocialUtil.SNID snId)
  {
    SharedPreferences.Editor editor = mPreferences.edit();
    editor.remove(snId.toString());

    return editor.commit();
  }

  public boolean deleteSession(SocialUtil.SNID snId)
  {
    synchronized (this)
    {
      boolean sessionDeleted = delete(snId);
      // Removed from memory regardless of the commit result.
      mSessions.remove(snId);

      return sessionDeleted;
    }

  }

  public boolean hasSession(SocialUtil.SNID snId)
  {
    return (mSessions.get(snId) != null);
  }

  public UserSession getSession(SocialUtil.SNID snId)
  {
    return mSessions.get(snId);
  }

  public Collection<UserSession> sessions()
  {
    // This is a live view backed by the map, so later adds and deletes show through it.
    return mSessions.values();
  }
}
