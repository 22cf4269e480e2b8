package com.meldelix.sdk.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldelix.api.PushNotification;
import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.UuidManager;
import com.meldelix.sdk.notifications.NotificationCenter;
import com.meldelix.sdk.push.c2dm.C2DMConstants;
import com.meldelix.sdk.push.c2dm.C2DMRegistration;
import com.meldelix.sdk.push.c2dm.C2DMService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public enum PushNotificationManager {

  INSTANCE;

  public static final String TAG = PushNotificationManager.class.getSimpleName();
  private PushNotification mClient = null;
  private final String PREFERENCE = "com.meldelix.sdk.push";
  private final String PREF_KEY_SAVED_TOKEN = "smac_c2dm_reg_id";

  // Variables to hold what was passed in init. This is reset per init call.
  private Context mContext;
  SocialUtil.SNID mSnid;
  private String mUniqueId;
  private String mSenderId;
  private PushNotificationListener mNotificationListener;
  private PushSelectedListener mSelectedListener;
  // Private response helper to register for push notifications.
  private PushResponseListener<String> mRegisterResponseListener;
  private boolean mIsInitialized = false;
  private final List<PushNotificationMessage> mQueuedNotifications = new ArrayList<PushNotificationMessage>();

  PushNotificationManager() {
  }

  /**
   * Get the registration id that was last sent to the server, read from the preferences.
   */
  private String getSavedToken() {
    // Empty string means no token has been saved, or the manager is uninitialized.
    String token = "";

    if (mIsInitialized) {
      SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
      token = prefs.getString(PREF_KEY_SAVED_TOKEN, "");
    }

    return token;
  }

  private boolean isInitialized() {
    if (!mIsInitialized) {
      Log.e(TAG, "Request not possible, push manager is not initialized");
    }
    return mIsInitialized;
  }


  /**
   * Save the passed in token into preferences ready for use in future app launches.
   */
  final void setSavedToken(String token) {
    if (mIsInitialized) {
      SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      edit.putString(PREF_KEY_SAVED_TOKEN, token);
      // commit writes synchronously, so the token is stored before the send-success listener below
      // is told.
      edit.commit();
    }
  }

  public void didReceiveMessage(Context context, PushNotificationMessage message) {
    Log.d(TAG, "PushNotificationManager received notification message " + PushNotificationMessage.format(message));
    // The system notification is queued only when both context and message are present, yet the
    // lines after this use message unconditionally.
    if (context != null && message != null) {
      // Queue a notification center notification
      Map<String, Object> contentMap = new HashMap<String, Object>();
      contentMap.put("iconClassName", "com.meldelix.looney.R$drawable");
      contentMap.put("iconName", "ic_launcher");
      contentMap.put("titleText", "Looney Tunes Dash!");
      contentMap.put("contentText", message.getMessage());
      contentMap.put("tickerText", message.getMessage());
      NotificationCenter.queueNotification(context, contentMap);

    }
    if (mNotificationListener != null) {
      Log.d(TAG, "PushNotificationManager invoking listener for " + message.getMessage());
      mNotificationListener.onMessage(message);
    } else {
      // Messages arriving with no listener are held so registerNotificationListener can replay
      // them in arrival order.
      synchronized (mQueuedNotifications) {
        Log.d(TAG, "Queueing received notification for message type " + message.getMessageType());
        mQueuedNotifications.add(message);
      }
    }
  }

  public void didReceiveRegistrationError(Context context, String error) {
    if (mRegisterResponseListener != null) {
      mRegisterResponseListener.onError(error);
    }
  }

  public void didRegisterForPushNotifications(String regId) {
    if (mRegisterResponseListener != null) {
      mRegisterResponseListener.onSuccess(regId);
    }
  }

  public void didSelectNotification(String msg) {
    if (mSelectedListener != null) {
      mSelectedListener.onNotificationSelected(msg);
    }
  }

  public void didUnregister(Context context) {

  }

  /**
   * utility method to get a permission for a given event ID. If the event ID is present in the game's message types
   * and is set to true there, the permission returned will be true
   * @param eventId
   * @param listener
   */
  public void getGamePermission(final int eventId, final PushResponseListener<Boolean> listener) {
    if (isInitialized()) {
      // get all the subbed permissions so that we can check to see if the event id permission has been set to true
      getSubscribedMessageTypes(new PushResponseListener<PushNotificationPermissions>() {
        @Override
        public void onSuccess(final PushNotificationPermissions result) {
          boolean permission = false;
          UserSessionManager sessionManager = UserSessionManager.getInitializedInstance();
          UserSession session = null;
          if (sessionManager != null) {
            // mSnid is the value passed to the last init call.
            session = sessionManager.getSession(mSnid);
          }
          if (session != null) {
            final Map<Integer, Boolean> gamePermissions =
                result.getSubscribedMessageTypesForGame(session.mAppId);
            // A missing event id leaves permission false rather than reporting an error.
            if (gamePermissions.keySet().contains(eventId)) {
              // Unboxing here throws if the map holds a null value for this id.
              permission = gamePermissions.get(eventId);
            }
          }

          if (listener != null) {
            listener.onSuccess(permission);
          }
        }

        @Override
        public void onError(final String errorMessage) {
          if (listener != null) {
            listener.onError(errorMessage);
          }
        }
      });
    }
  }

  public Intent getNotificationSelectedIntent(Context context, Object msg) {
    return (C2DMService.getNotificationSelectedIntent(context, msg));
  }

  public PendingIntent getNotificationSelectedPendingIntent(Context context, Intent intent) {
    return (C2DMService.getNotificationSelectedPendingIntent(context, intent));
  }

  /**
   * External function to fetch the device registration Id.
   */
  public String getRegistrationId() {
    String regId = "";
    if (mIsInitialized) {
      regId = C2DMRegistration.getRegistrationId(mContext);
    }
    return regId;
  }

  /**
   * Returns the social network id passed in init.
   */
  public SocialUtil.SNID getSnid() {
    if (!mIsInitialized) {
      Log.e(TAG, "Cannot return SNID, push manager is uninitialized");
    }
    return mSnid;
  }

  /**
   * Fetch the permission list of subscribed message types.
   */
  public void getSubscribedMessageTypes(final PushResponseListener<PushNotificationPermissions> listener) {
    // When uninitialized the listener is never called, neither success nor error; the same holds
    // for every request method below.
    if (mIsInitialized) {
      mClient.getPermissionList(new PushNotification.PushNotificationResponseListener<PushNotificationPermissions>() {
        @Override
        public void onSuccess(PushNotificationPermissions result) {
          if (listener != null) {
            listener.onSuccess(result);
          }
        }

        @Override
        public void onError(String err) {
          if (listener != null) {
            listener.onError(err);
          }
        }
      });
    }
  }

  public void init(Context context, SocialUtil.SNID snid) {
    init(context, snid, UuidManager.getUuid(context), null);
  }

  public void init(Context context, SocialUtil.SNID snid, String uniqueId) {
    init(context, snid, uniqueId, null);
  }

  /**
   * Initialize the client for the given social network id.
   * 
   * @deprecated clockworkId is ignored
   */
  @Deprecated
  public void init(Context context, SocialUtil.SNID snid, String uniqueId, String clockworkId) {
    // sanity checks.
    if (context == null || uniqueId == null) {
      throw new IllegalArgumentException("context and uniqueId cannot be null");
    }
    // The application context is kept so a singleton does not hold an activity.
    mContext = context.getApplicationContext();
    mSnid = snid;
    mUniqueId = uniqueId;

    // set up
    mRegisterResponseListener = null;
    mSelectedListener = null;

    // Only initialize when a user session exists.
    UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnid);
    // The sender id is cleared on every init and only set again by registerForPushNotifications,
    // which registerToken then sends.
    mSenderId = null;
    // Without a user session the manager stays in its previous initialized state, so an earlier
    // successful init still counts.
    if (session != null) {
      // Just get the default client for this game.
      if (mClient == null) {
        // The client is created once and then reused, only switching its social network id on
        // later inits.
        mClient = PushNotification.getSharedInstance(mContext, snid);
      } else {
        mClient.setSocialNetworkId(snid);
      }
      mIsInitialized = true;
    }
  }

  /**
   * Register with C2DM for the given sender id, or reuse the saved registration id.
   * 
   * @param c2dmMeldelixId
   *          the sender id passed to google C2DM.
   * @param force
   *          whether to register again even if a registration id is already saved.
   * @param listener
   *          invoked when registration completes or errors out.
   */
  public void registerForPushNotifications(String c2dmMeldelixId, boolean force, PushResponseListener<String> listener) {
    // a missing sender id is only logged.
    if (TextUtils.isEmpty(c2dmMeldelixId)) {
      Log.e(TAG, "register: C2DM or GCM sender ID must be specified");
    }
    if (mIsInitialized) {
      mSenderId = c2dmMeldelixId;
      mRegisterResponseListener = listener;
      String currentRegistrationId = C2DMRegistration.getRegistrationId(mContext);
      // An empty stored id or force causes a fresh registration with backoff reset; the result
      // arrives later through didRegisterForPushNotifications or didReceiveRegistrationError.
      if (force || TextUtils.isEmpty(currentRegistrationId)) {
        C2DMRegistration.resetBackoff(mContext);
        C2DMRegistration.register(mContext, c2dmMeldelixId);
      } else {
        Log.d(TAG, "Using previously saved C2DM registration ID: " + currentRegistrationId);
        // Report the saved registration ID to the listener.
        didRegisterForPushNotifications(currentRegistrationId);
      }
    }
  }

  /**
   * register for incoming notifications. Queued messages are delivered to the new listener.
   */
  public void registerNotificationListener(PushNotificationListener listener) {
    // Setting null only stops delivery; later messages queue again.
    mNotificationListener = listener;
    // isEmpty is checked outside the lock, so a message added concurrently may stay queued until
    // the next registration.
    if (mNotificationListener != null && !mQueuedNotifications.isEmpty()) {
      synchronized (mQueuedNotifications) {
        Iterator<PushNotificationMessage> iterator = mQueuedNotifications.iterator();
        while (iterator.hasNext()) {
          PushNotificationMessage msg = iterator.next();
          Log.d(TAG, "Notifying new listener of queued messages");
          if (msg != null) {
            mNotificationListener.onMessage(msg);
          }
          // Each message is removed after delivery, so it is replayed to one listener only.
          iterator.remove();
        }
      }
    }
  }

  /**
   * register for incoming selected notification événements.
   */
  public void registerSelectedListener(PushSelectedListener listener) {
    if (mIsInitialized) {
      mSelectedListener = listener;
    }
  }

  /**
   * Send the given registration id to the server unless the same id was already sent.
   */
  public void registerToken(String meldelixId, String registrationId, boolean force, final PushResponseListener<Boolean> listener) {
    // a missing token is only logged.
    if (TextUtils.isEmpty(registrationId)) {
      Log.e(TAG, "registerToken: registrationId must be specified");
    }
    if (mIsInitialized) {
      final String savedToken = getSavedToken();
      // The server call is skipped only when the same non-empty token was saved earlier and force
      // is false.
      if (TextUtils.isEmpty(savedToken) || force || !savedToken.equals(registrationId)) {
        if (meldelixId != null) {
          mClient.setPackageName(meldelixId);
        }
        mClient.addToContactList(registrationId, mUniqueId, mSenderId, C2DMConstants.getActiveTransport().getName(), new PushNotification.PushNotificationResponseListener<Boolean>() {
          @Override
          public void onSuccess(Boolean result) {
            // The token is saved only on a true result, so a false reply makes the next call try
            // again.
            if (result) {
              setSavedToken(registrationId);
            }
            if (listener != null) {
              listener.onSuccess(result);
            }
          }

          @Override
          public void onError(String err) {
            if (listener != null) {
              listener.onError(err);
            }
          }
        });
      } else {
        Log.d(TAG, "Registration ID was previously sent to Meldelix");
        if (listener != null) {// already done
          listener.onSuccess(true);
        }
      }
    }
  }

  public void registerToken(String registrationId, boolean force, final PushResponseListener<Boolean> listener) {
    registerToken(null, registrationId, force, listener);
  }

  /**
   * Default call to registerToken using the current C2DM registration ID.
   * 
   */
  public void registerToken(boolean force, final PushResponseListener<Boolean> listener) {
    // Reads mContext without checking initialization; before any init the context is null.
    String token = C2DMRegistration.getRegistrationId(mContext);
    registerToken(null, token, force, listener);
  }

  /**
   * Remove the given id from the contact list.
   */
  public void removeFromContactList(String targetUid, PushNotification.FilterType snid, final PushResponseListener<Boolean> listener) {
    if (mIsInitialized) {
      mClient.removeFromContactList(targetUid, snid, new PushNotification.PushNotificationResponseListener<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
          if (listener != null) {
            listener.onSuccess(result);
          }
        }

        @Override
        public void onError(String err) {
          if (listener != null) {
            listener.onError(err);
          }
        }
      });
    }
  }

  /**
   * Sends the notification message.
   */
  public void sendNotification(String from, SocialUtil.SNID snid, PushNotificationMessage message, final PushResponseListener<String> listener) {
    if (mIsInitialized) {
      JSONObject obj = null;
      try {
        // When formatting fails and no listener is set, the send still proceeds with a null
        // payload.
        obj = PushNotificationMessage.format(message);
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
        if (listener != null) {
          listener.onError(e.getMessage());
          return;
        }
      }
      mClient.send(message.getMessageType(), from, snid, obj, new PushNotification.PushNotificationResponseListener<String>() {
        @Override
        public void onSuccess(String result) {
          if (listener != null) {
            listener.onSuccess(result);
          }
        }

        @Override
        public void onError(String err) {
          if (listener != null) {
            listener.onError(err);
          }
        }
      });
    }
  }

  /**
   * Send the notification message with a sandbox parameter.
   * 
   * @deprecated set the sandbox flag on the message instead
   */
  @Deprecated
  public void sendNotification(boolean useSandbox, String from, SocialUtil.SNID snid, PushNotificationMessage message, final PushResponseListener<String> listener) {
    message.setUseSandbox(useSandbox);
    sendNotification(from, snid, message, listener);
  }

  /**
   * Turns on or off the group type, which is used for subcategorizing messages.
   */

  public void setAppLevelPermission(PushNotification.GroupType groupType, boolean onOrOff, final PushResponseListener<Boolean> listener) {
    if (mIsInitialized) {
      mClient.setAppLevelPermission(groupType, onOrOff, new PushNotification.PushNotificationResponseListener<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {
          if (listener != null) {
            listener.onSuccess(result);
          }
        }

        @Override
        public void onError(String err) {
          if (listener != null) {
            listener.onError(err);
          }
        }
      });
    }
  }

  public void setEventSubscription(final int messageType, boolean newState, final PushResponseListener<JSONObject> listener) {
    if (mIsInitialized) {
      mClient.setMessageLevelPermission(messageType, newState, new PushNotification.PushNotificationResponseListener<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {
          if (listener != null) {
            listener.onSuccess(result);
          }
        }

        @Override
        public void onError(String err) {
          if (listener != null) {
            listener.onError(err);
          }
        }
      });
    }
  }
}
