/*
 * Keeps one process-wide MiSocial, created by initialize, that connects a game to Facebook, Google
 * Play or anonymous login. Once connected, it serves friend lists, zid lookups, feed posts, friend
 * requests, permission requests and a location query. Most public static entry points check their
 * arguments, call checkInitialized, and often move to the UI thread through runOnUiThread. They
 * then hand off to an Impl method that switches on SNID. Connection state lives on the instance:
 * mFBWrapper and mGameHelper are set during connectToSN, and UserSessionManager holds one session
 * per network, which friend and publish calls test with hasSession. Results return through
 * SocialResponseListener callbacks, most wrapped so an exception thrown by the caller's listener
 * is logged rather than propagated.
 */
package com.meldelix.sdk.misocial;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.meldelix.api.Zids;
import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.anon.AnonymousAuth.AnonymousAuthListener;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpGetRequest;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.GooglePlayUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.R;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.snwrappers.GameHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Endpoint to the social network components, including friends, requests and feeds.
 *
 */
public class MiSocial {
	
	/**
	 * Log tag used by every Log call in this class, including those inside the anonymous listeners
	 * and the AsyncTask.
	 */
	private static final String TAG = "MiSocial";
	/**
	 * Page size used by the three-argument friend overloads, which always pair it with offset 0.
	 */
	public static final int DEFAULT_FRIENDS_LIMIT = 50;
	/**
	 * Bundle key read as a boolean by sendRequestToFriendsWithSnuidsImpl; a missing key reads as
	 * false, and the key is removed from the caller's Bundle before the params reach the dialog.
	 */
	public static final String USE_SUGGESTED_FRIENDS = "useSuggestedFriends";
	
	/** datakey for fb frictionless requests boolean value */
	public static final String FRICTIONLESS_KEY = "frictionless";
	
	/** datakey for passing Permissions for fb connect */
	public static final String PERMISSIONS_KEY = "permissions";
	
	/** 
	 * Client flag selecting all network components.
	 */
	public static final int CLIENT_ALL = 15;

	/** 
	 * Client flag selecting the app state components.
	 */
    public static final int CLIENT_APPSTATE = 4;

    /** 
     * Client flag selecting the games components.
     */
    public static final int CLIENT_GAMES = 1;

    /** 
     * Client flag selecting the plus components.
     */
    public static final int CLIENT_PLUS = 2;

    /**
     * Created on the first GooglePlay connect and set back to null on sign-in failure,
     * disconnectFromSN and forceDisconnect; the GooglePlay friend branches report an error instead
     * of calling it when it is null.
     */
    GameHelper mGameHelper;
    /**
     * Per-network session store keyed by SNID; hasSession gates the friend queries and the friend
     * feed post, connect adds entries and disconnect deletes them.
     */
    final UserSessionManager mSessionManager;
    /**
     * Assigned from FacebookWrapper.getInstance on each Facebook connect; most Facebook operations
     * null-check it, and the friend queries rely on a stored session instead.
     */
    FacebookWrapper mFBWrapper;
    /**
     * Receives each friend list returned by the friend queries, and answers the
     * recently-requested-friend and last-invite lookups.
     */
    final Cache mCache;
    /**
     * App id given to initialize; passed into every session created during connect, into
     * Zids.getSharedInstance, and added as appId to getSessionMap results.
     */
    final String mZLiveAppId;
    /**
     * Built by initializeFacebookTokenUpdater at the start of each Facebook connect and registered
     * on the wrapper only after a zid has been resolved and a session stored.
     */
    FacebookWrapper.FaceBookTokenUpdateListener mFbTokenUpdateListner;

    // Constants
    static final String DAPI_SESSION_KEY_ZID = "key_zid";
    static final String DAPI_SESSION_KEY_SNUID = "key_snuid";
    static final String DAPI_SESSION_KEY_HASH = "hash";
    static final String DAPI_SESSION_KEY_HASH_EXPIRES = "hash_expiry";

    /**
     * Set from getApplicationContext in the constructor, so the long-lived singleton keeps no
     * reference to the Activity or other context passed in.
     */
    private final Context mContext;

    /**
     * URL used to request current session's location
     */
    public static final String API_GET_LOCATION_URL = "http://api.social-games.example/location/get";

    /**
     * When set, the location is requested from this URL (such as a server on this machine)
     * instead of API_GET_LOCATION_URL.
     */
    private static String sLocationUrlOverride = null;

    /**
     * Points the location request at url; null restores API_GET_LOCATION_URL.
     */
    public static void setLocationUrlOverride(final String url) {
        // Static and read at request time by getPlayerLocationImpl, so it changes every later
        // location request in the process, whichever instance makes it.
        sLocationUrlOverride = url;
    }

    /**
     * MiSocialSNIDType enumerator identifies the supported SNID types.
     */
    public enum MiSocialSNIDType {
        /**
         * Codes are not contiguous, so persist or compare getValue, not ordinal(): GOOGLEPLAY has
         * ordinal 3 but value 21.
         */
        NONE(0),
        FACEBOOK(1),
        MELDELIX(18),
        GOOGLEPLAY(21),
        GAMES_WITH_FRIENDS(22),
        ANONYMOUS(24),
        GAMECENTER(36),
        MELDELIX_WFN(104);

        private int value;

        private MiSocialSNIDType(final int value) {
            this.value = value;
        }

        /**
         * Returns int value of the enumerator
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Default audience for requested publish permissions.
     */
    public enum DefaultAudience {
        /**
         * Codes step by ten from NONE (0) to EVERYONE (30); getValue is package-private, so only
         * code in this package reads the number.
         */
        NONE(0),
        ONLY_ME(10),
        FRIENDS(20),
        EVERYONE(30);

        private int value;

        private DefaultAudience(final int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * CLIENT_GAMES | CLIENT_PLUS is 1 | 2 = 3, the same pair the GooglePlay connect passes when it
     * builds its GameHelper.
     */
    private final int mRequestedClients = CLIENT_GAMES | CLIENT_PLUS;

    private MiSocial(final Context ctx, final String zLiveAppId) {
        mContext = ctx.getApplicationContext();
        mZLiveAppId = zLiveAppId;
        // Both collaborators come from shared factories rather than new objects, keyed off the
        // application context held in mContext.
        mSessionManager = UserSessionManager.getInstance(mContext);
        mCache = Cache.getSharedInstance(mContext);
    }

    /**
     * Forwards activity results to the Facebook wrapper and the GameHelper.
     */
    public static void authorizeCallback(final Activity activityCtx, final int requestCode, final int resultCode,
            final Intent data) {
        // Throws IllegalStateException before initialize has run, so activity results cannot be
        // forwarded without the singleton.
        MiSocial.checkInitialized();
        sMiSocialInstance.authorizeCallbackImpl(activityCtx, requestCode, resultCode, data);
    }

    /**
     * The result goes to whichever of the two helpers exists, with no filtering by requestCode
     * here; with only Facebook connected, only the wrapper sees it.
     */
    private void authorizeCallbackImpl(final Activity activityCtx, final int requestCode, final int resultCode, final Intent intent) {

        if (mFBWrapper != null) {
            mFBWrapper.authorizeCallback(activityCtx, requestCode, resultCode, intent);
        }
        
        if (mGameHelper != null) {
        	mGameHelper.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * Shared guard for most entry points; onStart and onStop instead test the instance themselves
     * and return quietly when it is missing.
     */
    private static void checkInitialized() {
        if (sMiSocialInstance == null) {
            throw new IllegalStateException("MiSocial not initialized");
        }
    }

    /**
     * Same as the Bundle overload with connectParams set to null, so the Facebook login receives
     * null permissions. Argument checks throw on the caller's thread, while the connect itself is
     * posted to the UI thread.
     */
    public static void connectToSN(final Activity activity, final SNID snid, final String appId, final SocialResponseListener<String> listener) {
    	if (activity == null) {
    		throw new InvalidParameterException("activity can't be null");
    	}
      	
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }
        
        // appId must be non-empty for every network, even GooglePlay, whose branch in
        // connectToSNImpl does not read it.
        if (TextUtils.isEmpty(appId)) {
			throw new InvalidParameterException("Need a valid appId for connecting to sn");
		}
        
        MiSocial.checkInitialized();
        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // posts it. Connect outcomes therefore arrive through the listener, but the unknown-SNID
        // exception is thrown on the UI thread, not to this caller.
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	MiSocial.sMiSocialInstance.connectToSNImpl(activity, snid, appId, null, listener);
            }
        });
    }

    /**
     * Checks run activity, listener, appId and then initialization, so a null activity is reported
     * even when the singleton does not exist yet.
     */
    public static void connectToSN(final Activity activity, final SNID snid, final String appId, final Bundle connectParams, final SocialResponseListener<String> listener) {
    	if (activity == null) {
    		throw new InvalidParameterException("activity can't be null");
    	}
      	
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }
        
        if (TextUtils.isEmpty(appId)) {
			throw new InvalidParameterException("Need a valid appId for connecting to sn");
		}
        
        MiSocial.checkInitialized();
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	MiSocial.sMiSocialInstance.connectToSNImpl(activity, snid, appId, connectParams, listener);
            }
        });
    }
    
    /**
     * 
     * @param activity
     * @param snid
     * @param listener
     *            listener will receive the user's zid
     */
    final void connectToSNImpl(final Activity activity, final SNID snid, final String appId, final Bundle connectParams, final SocialResponseListener<String> listener) {
        // Facebook logs in through FacebookWrapper and then maps the wrapper's user id to a zid.
        // Anonymous hands the whole job to AnonymousAuth. GooglePlay signs in through GameHelper,
        // fetches a token in the background and maps its user id. Any other SNID throws. On
        // success the listener receives the zid string.
        switch (snid) {
        case Facebook:

            // Rebuilt before login so the token listener exists by the time it is registered after
            // the zid lookup.
            this.initializeFacebookTokenUpdater();

            // Stays null when connectParams is absent or holds no PERMISSIONS_KEY string array.
            String[] permissions = null;
            if (connectParams != null) {
                permissions = connectParams.getStringArray(PERMISSIONS_KEY);
            }

            // Replaces any earlier wrapper reference with the instance for this appId.
            this.mFBWrapper = FacebookWrapper.getInstance(activity.getApplicationContext(), appId);

            this.mFBWrapper.login(activity, permissions, false, new SocialResponseListener<Integer>() {

                @Override
                public void onError(int error, final String message) {
                    // 406: the session expired, so disconnect and connect again
                    if (error == 406) {
                        // Disconnects and, once that succeeds, calls the four-argument connectToSN
                        // with the same listener, so connectParams and its permissions are not
                        // carried into the second attempt. A failed disconnect is passed to the
                        // listener with its own code and message.
                        disconnectFromSN(snid, new SocialResponseListener<Integer>() {

                            @Override
                            public void onError(int error, final String message) {
                                    try {
                                            listener.onError(error, message);
                                    } catch (final Exception e) {
                                            Log.e(TAG, "Callback on the listener failed", e);
                                    }
                            }

                            @Override
                            public void onRequestComplete(final Integer reqId) {
                                MiSocial.connectToSN(activity, snid, appId, listener);
                            }
                        });
                    } else {
                        try {
                                listener.onError(error, message);
                        } catch (final Exception e) {
                                Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                }

                @Override
                public void onRequestComplete(final Integer reqId) {

                    try {
                        // The wrapper's user id is read only after login completes, and is the
                        // network id sent for zid mapping.
                        MiSocial.getZidOnSN(activity, snid, mFBWrapper.getUserId(), new SocialResponseListener<String>() {
                            @Override
                            public void onError(final int error, final String message) {
                                try {
                                    // Any mapping error is replaced by code 405 and a fixed
                                    // message; the original code and message are not passed on.
                                    listener.onError(405,
                                            "MiSocial Login to SN failed to get the zid");
                                } catch (final Exception e) {
                                    Log.e(TAG, "Callback on the listener failed", e);
                                }
                            }

                            @Override
                            public void onRequestComplete(String respObject) {
                                // An empty or null zid counts as failure. No session is stored,
                                // the token listener is not registered, and this onError call is
                                // not wrapped in try/catch.
                                if (TextUtils.isEmpty(respObject)) {
                                	listener.onError(405,
                        					"MiSocial Login to SN failed to get the zid");
                                	return;                                	
                                }
                                
                                // An existing Facebook session is kept as it is, not refreshed
                                // with the new token; only a missing session is created from the
                                // wrapper's current token and expiry.
                                FacebookUserSession session = (FacebookUserSession)mSessionManager.getSession(SNID.Facebook);
                                if (session == null) {
                                	session = new FacebookUserSession(respObject, mZLiveAppId, mFBWrapper.getUserId(), mFBWrapper.getAccessToken(), mFBWrapper
                                            .getAccessTokenExpTime());
                                    mSessionManager.addSession(snid, session);
                                }
                                // Registered after the session lookup above, so a token refresh
                                // finds the session that the listener updates by looking it up
                                // again.
                                mFBWrapper.addTokenUpdateListener(mFbTokenUpdateListner);
                                try {
                                    listener.onRequestComplete(respObject);
                                } catch (final Exception e) {
                                    Log.e(TAG, "Callback on the listener failed", e);
                                }
                            }
                        });
                    } catch (final Exception e) {
                        // Catches exceptions thrown synchronously here, such as getZidOnSN's
                        // argument or initialization checks, and reports them as 405.
                        Log.e(TAG, e.getMessage(), e);
                        listener.onError(405, "MiSocial Login to SN failed to get zid");
                    }
                }
            });
            break;
        case Anonymous:
        	// Both callbacks are forwarded without the try/catch used in the other branches, so an
        	// exception from the caller's listener propagates back into AnonymousAuth.
        	new AnonymousAuth(activity, appId).connect(new AnonymousAuthListener() {
        		
        		@Override
        		public void onSuccess(String zid){
        		    listener.onRequestComplete(zid);
        		}
        		    
        		@Override
        		public void onError(int errorCode, String message){
        		    listener.onError(errorCode, message);
        		}
        	});
        	break;
        case GooglePlay:
            // Play Services availability and the GET_ACCOUNTS permission are both checked before
            // any GameHelper exists; each failure reports 405 and leaves the switch.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
                listener.onError(405, "MiSocial Login to GooglePlay failed, google play services not installed");
                break;
            }

            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                listener.onError(405, "MiSocial Login to GooglePlay failed, GET_ACCOUNTS permission not granted");
                break;
            }
            // An existing helper is reused, and the IsSetupDone check below then rejects a second
            // connect until disconnect, forceDisconnect or a failed sign-in clears the field.
            if (mGameHelper == null) {
            	mGameHelper = new GameHelper(activity, CLIENT_GAMES | CLIENT_PLUS);
            }

            if (mGameHelper.IsSetupDone()) {
                listener.onError(405, "MiSocial Login to GooglePlay failed, setup and sign-in already occurred");
                break;
            }
            mGameHelper.setup(new GameHelper.GameHelperListener() {

            	@Override
            	public void onSignInFailed() {
            		Log.e(TAG, "Sign in to Google+ failed");
            		listener.onError(405, "Sign in to Google+ failed");            		
            		// Clearing the field lets the next connect attempt build a fresh helper and
            		// pass the IsSetupDone check.
            		mGameHelper = null;
            	}

            	@Override
            	public void onSignInSucceeded() {
            		// getToken runs in doInBackground off the UI thread; onPostExecute returns to
            		// the UI thread to start the zid lookup with that token.
            		new AsyncTask<Void, Void, String>() {

            			@Override
            			protected String doInBackground(Void... params) {
            				// mGameHelper is read again in each phase because disconnectFromSN or
            				// forceDisconnect can set it to null while the task is running.
            				return mGameHelper == null ? null : mGameHelper.getToken();
            			}

            			@Override
            			protected void onPostExecute(final String aToken) {
            				Log.i(TAG, "Access token retrieved");
            				if (mGameHelper == null) {
            					listener.onError(405, "GameHelper is null, onPostExecute");
            				} else {
            					MiSocial.getZidOnSN(activity, snid, mGameHelper.getUserId(), new SocialResponseListener<String>() {

            						@Override
            						public void onError(final int error, final String message) {
            							try {
            								// Even when mapping fails, a GooglePlay session with a
            								// null zid, the user id and the token is stored if
            								// none exists yet, before 405 is reported.
            								GooglePlayUserSession session = (GooglePlayUserSession)mSessionManager.getSession(SNID.GooglePlay);
                                            if (session == null) {
                                            	session = new GooglePlayUserSession(null, mZLiveAppId, mGameHelper.getUserId(), aToken);
                                                mSessionManager.addSession(snid, session);	
                                            }
            								listener.onError(405, "MiSocial Login to SN failed to get the zid");
            							} catch (final Exception e) {
            								Log.e(TAG, "Callback on the listener failed", e);
            							}
            						}

            						@Override
            						public void onRequestComplete(final String respObject) {
                                        // Here the session is stored before the empty-zid check,
                                        // so an empty or null zid still leaves a session carrying
                                        // that value, unlike the Facebook branch.
                                        GooglePlayUserSession session = (GooglePlayUserSession)mSessionManager.getSession(SNID.GooglePlay);
            							if (session == null) {
            								session = new GooglePlayUserSession(respObject, mZLiveAppId, mGameHelper.getUserId(), aToken);
            	                            mSessionManager.addSession(snid, session);
                                        }
            							if (TextUtils.isEmpty(respObject)) {
            				            	listener.onError(405, "MiSocial Login to SN failed to get the zid on request complete");
            				            	return;                                	
            				            }
            							try {
            								listener.onRequestComplete(respObject);
            							} catch (final Exception e) {
            								Log.e(TAG, "Callback on the listener failed", e);
            							}
            						}
            					});
            				}
            			}
            		}.execute();
            	}
            });
            break;
        // Reached for every SNID other than Facebook, Anonymous and GooglePlay.
        default:
            Log.e(TAG, "Unknown SN");
            throw new InvalidParameterException("Unknown SN id " + snid);
        }
    }

    /**
     * Runs on the calling thread, unlike connectToSN. The Impl throws for an unconnected or
     * unsupported network rather than calling the listener.
     */
    public static void disconnectFromSN(final SNID snid, final SocialResponseListener<Integer> listener) {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }
        MiSocial.checkInitialized();
        MiSocial.sMiSocialInstance.disconnectFromSNImpl(snid, listener);
    }

    private void disconnectFromSNImpl(final SNID snid, final SocialResponseListener<Integer> listener) {
        switch (snid) {
        case Facebook:
            // Needs a wrapper from an earlier Facebook connect; after logout the wrapper reference
            // itself is kept.
            if (this.mFBWrapper == null) {
                Log.e(TAG, "Not connected to fb");
                throw new InvalidParameterException("Not connected to Fb - cannot disconnect if not connected");
            }

            this.mFBWrapper.logout(new SocialResponseListener<Integer>() {

                @Override
                public void onError(final int error, final String message) {
                    try {
                        listener.onError(error, message);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the Facebook listener failed", e);
                    }
                }

                @Override
                public void onRequestComplete(final Integer respObject) {
                    // The session is deleted only after logout succeeds; on error the stored
                    // session stays and the error is passed through unchanged.
                    mSessionManager.deleteSession(snid);
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the Facebook listener failed", e);
                    }
                }
            });
            break;
        case GooglePlay:
            if (this.mGameHelper == null) {
                Log.e(TAG, "Not connected to Google Play");
                throw new InvalidParameterException("Not connected to G+ - cannot disconnect if not connected");
            }
            this.mGameHelper.signOut(new SocialResponseListener<Integer>() {
            	
            	@Override
            	public void onError(final int error, final String message) {
                    try {
                    	listener.onError(error, message);
                    } catch (final Exception e) {
                    	Log.e(TAG, "Callback on the GooglePlay listener failed", e);
                    }
                }

                @Override
                public void onRequestComplete(final Integer respObject) {
                    // As with Facebook, the stored session is removed only when sign-out reports
                    // success.
                    mSessionManager.deleteSession(snid);
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the GooglePlay listener failed", e);
                    }
                }
            });
            // Cleared as soon as signOut is started, before its callback runs, so a following
            // connect builds a new helper instead of failing the IsSetupDone check.
            mGameHelper = null;
            break;
        default:
            Log.e(TAG, "Unknown SN");
            throw new InvalidParameterException("Unknown SN id " + snid);
        }
    }
    
    /**
     * Posts the toast to the UI thread, so callers on any thread can use it with a live Activity.
     */
    private static void displayToast(final Activity activity, final String msg, final int duration) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, msg, duration).show();
            }
        });
    }

    /**
     * Shows a modal alert built from the SDK's string resources and needs a live Activity. The
     * callers in this class run it on the UI thread just before reporting a connection error.
     */
    final void FBConnectionError(final Activity activityCtx) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activityCtx);
        builder.setMessage(R.string.error_connecting_to_fb).setTitle(R.string.fb_connection_failure)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes the stored session for the network from the internal cache and drops the GameHelper.
     *
     * @param snid
     */
    public static void forceDisconnect(final SNID snid) {
        // Clears only the stored session and the GameHelper reference; no logout or sign-out call
        // is made, and mFBWrapper is left in place.
        MiSocial.sMiSocialInstance.mSessionManager.deleteSession(snid);
        MiSocial.sMiSocialInstance.mGameHelper = null;
    }

    /**
     * A network with no stored session is reported as error 411 through the listener rather than
     * thrown; an unsupported but connected network still throws from the Impl.
     */
    public static void getAppUsingFriendsOnSN(final Activity activity, final SNID snid, final int limit, final int offset,
            final SocialResponseListener<ArrayList<Friend>> listener) {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }
        if (activity == null) {
            throw new InvalidParameterException("activity can't be null");
        }
        MiSocial.checkInitialized();
        if (!MiSocial.sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(411, "User not connected to sn - call connect to SN with snid " + snid);
        } else {
            MiSocial.sMiSocialInstance.getAppUsingFriendsOnSNImpl(activity, snid, limit, offset, listener);
        }
    }

    /**
     * Asks for DEFAULT_FRIENDS_LIMIT (50) friends starting at offset 0.
     */
    public static void getAppUsingFriendsOnSN(final Activity activity, final SNID snid, final SocialResponseListener<ArrayList<Friend>> listener) {
        MiSocial.getAppUsingFriendsOnSN(activity, snid, MiSocial.DEFAULT_FRIENDS_LIMIT, 0, listener);
    }

    /**
     * The Facebook branch pages with limit and offset and passes true to getAppFriends. The
     * GooglePlay branch ignores both paging values and asks the helper for app-using connections.
     */
    private void getAppUsingFriendsOnSNImpl(final Activity activity, final SNID snid, final int limit, final int offset,
            final SocialResponseListener<ArrayList<Friend>> listener) {
        switch (snid) {
        case Facebook:
            this.mFBWrapper.getAppFriends(activity, true, limit, offset, new SocialResponseListener<ArrayList<Friend>>() {

                @Override
                public void onError(final int error, final String message) {
                    try {
                        // Facebook failures are rewritten to 411 with a fixed message, while the
                        // GooglePlay branch passes the original code and message through.
                        listener.onError(411, "SNAPI/RTU get friends call failed");
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }

                @Override
                public void onRequestComplete(final ArrayList<Friend> respObject) {
                    // Friend lists are cached for the network before the caller is notified, so
                    // the cache is updated even when the listener throws.
                    mCache.storeFriendData(snid, respObject);
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }
            });
            break;
        case GooglePlay:
        	if (mGameHelper == null) {
        		// The missing-helper code differs per query: 413 here, 411 in getFriendsOnSNImpl
        		// and 414 in getNonAppUsingFriendsOnSNImpl.
        		listener.onError(413, "GameHelper is null, getAppUsingFriendsOnSNImpl");
        		return;
        	}
            this.mGameHelper.getAppUsingConnections(null, new SocialResponseListener<ArrayList<Friend>>() {

                @Override
                public void onError(final int error, final String message) {
                    try {
                        listener.onError(error, message);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }

                @Override
                public void onRequestComplete(final ArrayList<Friend> respObject) {
                    mCache.storeFriendData(snid, respObject);
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }
            });
            break;
        default:
            Log.e(TAG, "Unknown SN");
            throw new InvalidParameterException("Unknown SN id " + snid);
        }
    }

    /**
     * Same argument and session checks as getAppUsingFriendsOnSN; the Impl asks for every friend
     * rather than only app-using ones.
     */
    public static void getFriendsOnSN(final Activity activity, final SNID snid, final int limit, final int offset,
            final SocialResponseListener<ArrayList<Friend>> listener) {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }
        if (activity == null) {
            throw new InvalidParameterException("activity can't be null");
        }

        MiSocial.checkInitialized();
        if (!MiSocial.sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(411, "User not connected to sn - call connect to SN with snid " + snid);
        } else {
            MiSocial.sMiSocialInstance.getFriendsOnSNImpl(activity, snid, limit, offset, listener);
        }
    }

    public static void getFriendsOnSN(final Activity activity, final SNID snid, final SocialResponseListener<ArrayList<Friend>> listener) {
        MiSocial.getFriendsOnSN(activity, snid, MiSocial.DEFAULT_FRIENDS_LIMIT, 0, listener);
    }

    private void getFriendsOnSNImpl(final Activity activity, final SNID snid, final int limit, final int offset,
            final SocialResponseListener<ArrayList<Friend>> listener) {
        switch (snid) {
        case Facebook:
            // Unlike the two app-friend variants, this Facebook branch passes the wrapper's error
            // code and message through unchanged.
            this.mFBWrapper.getFriends(activity, limit, offset, new SocialResponseListener<ArrayList<Friend>>() {

                @Override
                public void onError(final int error, final String message) {
                    try {
                        listener.onError(error, message);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }

                @Override
                public void onRequestComplete(final ArrayList<Friend> respObject) {
                    mCache.storeFriendData(snid, respObject);
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }
            });
            break;
        case GooglePlay:
        	if (mGameHelper == null) {
        		listener.onError(411, "GameHelper is null, getFriendsOnSNImpl");
        		return;
        	}
            // GooglePlay returns visible connections; limit and offset are not passed, so paging
            // applies only to Facebook.
            this.mGameHelper.getVisibleConnections(null, new SocialResponseListener<ArrayList<Friend>>() {

                @Override
                public void onError(final int error, final String message) {
                    try {
                        listener.onError(error, message);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }

                @Override
                public void onRequestComplete(final ArrayList<Friend> respObject) {
                    mCache.storeFriendData(snid, respObject);
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }
            });
            break;
        default:
            Log.e(TAG, "Unknown SN");
            throw new InvalidParameterException("Unknown SN id " + snid);
        }
    }
    
    /**
     * The single instance, assigned once in initialize; nothing in this class replaces it or sets
     * it back to null.
     */
    static MiSocial sMiSocialInstance;
    
    /**
     * Throws InvalidParameterException when uninitialized, while checkInitialized throws
     * IllegalStateException; code catching only one type will miss the other.
     */
    public static MiSocial getInstance() {
    	synchronized (MiSocial.class) {
			if( sMiSocialInstance == null) {
				throw new InvalidParameterException("miSocial isn't initialized");
			}
			return sMiSocialInstance;
		}
	}

    /**
     * Same guards and 411 result for an unconnected network as the other friend queries.
     */
    public static void getNonAppUsingFriendsOnSN(final Activity activity, final SNID snid, final int limit, final int offset,
            final SocialResponseListener<ArrayList<Friend>> listener) {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }
        if (activity == null) {
            throw new InvalidParameterException("activity can't be null");
        }

        MiSocial.checkInitialized();
        if (!MiSocial.sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(411, "User not connected to sn - call connect to SN with snid " + snid);
        } else {
            MiSocial.sMiSocialInstance.getNonAppUsingFriendsOnSNImpl(activity, snid, limit, offset, listener);
        }
    }

    public static void getNonAppUsingFriendsOnSN(final Activity activity, final SNID snid, final SocialResponseListener<ArrayList<Friend>> listener) {
        MiSocial.getNonAppUsingFriendsOnSN(activity, snid, MiSocial.DEFAULT_FRIENDS_LIMIT, 0, listener);
    }

    private void getNonAppUsingFriendsOnSNImpl(final Activity activity, final SNID snid, final int limit, final int offset,
            final SocialResponseListener<ArrayList<Friend>> listener) {
        switch (snid) {
        case Facebook:
            // Passes false where getAppUsingFriendsOnSNImpl passes true; that flag is the only
            // difference between the two Facebook branches, including the 411 error rewrite.
            this.mFBWrapper.getAppFriends(activity, false, limit, offset, new SocialResponseListener<ArrayList<Friend>>() {

                @Override
                public void onError(final int error, final String message) {
                    try {
                        listener.onError(411, "SNAPI/RTU get friends call failed");
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }

                @Override
                public void onRequestComplete(final ArrayList<Friend> respObject) {
                    mCache.storeFriendData(snid, respObject);
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }
            });
            break;
        case GooglePlay:
        	if (mGameHelper == null) {
        		listener.onError(414, "GameHelper is null, getNonAppUsingFriendsOnSNImpl");
        		return;
        	}
            // The GooglePlay variant asks for non-app-using connections and, like the others,
            // ignores limit and offset.
            this.mGameHelper.getNonAppUsingConnections(null, new SocialResponseListener<ArrayList<Friend>>() {

                @Override
                public void onError(final int error, final String message) {
                    try {
                        listener.onError(error, message);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }

                @Override
                public void onRequestComplete(final ArrayList<Friend> respObject) {
                    mCache.storeFriendData(snid, respObject);
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                }
            });
            break;
        default:
            Log.e(TAG, "Unknown SN");
            throw new InvalidParameterException("Unknown SN id " + snid);
        }
    }

    /**
     * Requests the current session's location; the listener receives the response on success.
     */
    public static void getPlayerLocation(final Activity activity, final SocialResponseListener<String> listener) {
        // No network session is required; the request is made whichever networks are connected.
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }
        MiSocial.checkInitialized();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MiSocial.sMiSocialInstance.getPlayerLocationImpl(listener);
            }
        });
    }

    /**
     * Sends an immediate GET through a new MiSocialHttpClient built on the singleton's application
     * context, using sLocationUrlOverride when set and API_GET_LOCATION_URL otherwise.
     */
    final void getPlayerLocationImpl(final SocialResponseListener<String> listener) {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the user's zid");
        }
        MiSocial.checkInitialized();
        new MiSocialHttpClient(MiSocial.sMiSocialInstance.mContext).get(sLocationUrlOverride != null ? sLocationUrlOverride : API_GET_LOCATION_URL, new ResponseListener<byte[]>() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onError(final int statusCode, final String message, final byte[] response) {
                // A failed request is logged and reported to the listener.
                Log.e(TAG, "Could not get user location");
                try {
                    listener.onError(statusCode, message);
                } catch (final Exception e) {
                    Log.e(TAG, "Callback on the listener failed", e);
                }
            }

            @Override
            public void onSuccess(final int statusCode, final byte[] response) {
                // The body bytes are decoded with the platform default charset, UTF-8 on Android,
                // and passed on unparsed. Unlike onError, an exception thrown by the listener here
                // is not caught.
                listener.onRequestComplete(new String(response));
            }
        });
    }

    public void getFBAppRequests(final SocialResponseListener<ArrayList<Map<String, String>>> listener) {
        // Before any Facebook connect this does nothing, and the listener is never called.
        if (mFBWrapper != null) {
            mFBWrapper.getFBAppRequests(listener);
        }
    }

    public void deleteAppRequest(final String requestId) {
        // Ignored when no Facebook connect has created a wrapper.
        if (mFBWrapper != null) {
            mFBWrapper.deleteAppRequest(requestId);
        }
    }


    public boolean checkDeclinedPermissions(final String permissions) {
        // Returns false before any Facebook connect, without consulting anything.
        if (mFBWrapper != null) {
            return mFBWrapper.checkDeclinedPermissions(permissions);
        } else {
            return false;
        }
    }

    /**
     * Get friends and their info who have recently been sent a invite to play your game.
     *
     * @param snid
     * @return the friends, or null if there is no cache
     */
    public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(final SNID snid) {
        MiSocial.checkInitialized();
        if (MiSocial.sMiSocialInstance.mCache == null) {
            return null;
        }

        // Uses the cache's own default interval; the overload below passes an explicit
        // recentTimeInterval.
        return MiSocial.sMiSocialInstance.mCache.recentRequestedFriendsForNetwork(snid);
    }

    /**
     * Get friends and their info who have recently been sent a invite to play your game.
     *
     * @param snid
     * @param recentTimeInterval
     *            specify how recent the requests must be
     * @return the friends, or null if there is no cache
     */
    public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(final SNID snid, final long recentTimeInterval) {
        MiSocial.checkInitialized();
        if (MiSocial.sMiSocialInstance.mCache == null) {
            return null;
        }

        return MiSocial.sMiSocialInstance.mCache.recentRequestedFriendsForNetwork(snid, recentTimeInterval);
    }

    /**
     * @return the GameHelper instance
     */
    public GameHelper getGameHelper() {
        // Null before a GooglePlay connect and after disconnect, forceDisconnect or a failed
        // sign-in.
        return mGameHelper;
    }

    /**
     * Initializes MiSocial
     *
     * @param appContext
     *            App context
     * @param zLiveAppId
     */
    public static void initialize(final Context appContext, final String zLiveAppId) {
    	// Synchronized on the class, like getInstance. Arguments are validated on every call, but
    	// once an instance exists later calls change nothing: initialize(ctx, "a") then
    	// initialize(ctx, "b") keeps app id "a".
    	synchronized (MiSocial.class) {
    		if (appContext == null) {
    			throw new InvalidParameterException("Context is required for registering game with MiSocial");
    		}
    		if (TextUtils.isEmpty(zLiveAppId)) {
    			throw new InvalidParameterException("ZLiveAppId is required for registering game with MiSocial");
    		}
    		if (sMiSocialInstance == null) {
    			sMiSocialInstance = new MiSocial(appContext, zLiveAppId);
    		}
		}
    }

    /**
     * The listener looks up the Facebook session each time a token changes, rather than capturing
     * one. It updates whichever session is stored then and only logs when there is none.
     */
    private void initializeFacebookTokenUpdater() {
        this.mFbTokenUpdateListner = new FacebookWrapper.FaceBookTokenUpdateListener() {

            @Override
            public void onTokenUpdated(final String newToken, final long expiry) {
            	FacebookUserSession session = (FacebookUserSession)mSessionManager.getSession(SNID.Facebook);
                if (session == null) {
                    Log.e(TAG, "Failed to report fb token update to USM - no session for FB currently");
                } else {
                	session.update(newToken, expiry);
                }
            }
        };
    }

    /**
     *
     * @param activityCtx
     * @return true if the Facebook app for Android is installed and logged into
     */
    public static boolean isFacebookAppConnected(final Activity activityCtx) {
        // True only when the package com.facebook.katana is installed and at least one account of
        // type com.facebook.auth.login exists. A missing package or a SecurityException from the
        // account query leaves the result false.
        boolean isAppAvailable = false;
        try {
            activityCtx.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            final Account[] accounts = AccountManager.get(activityCtx).getAccountsByType("com.facebook.auth.login");
            if (accounts.length > 0) {
                isAppAvailable = true;
            }

        } catch (final PackageManager.NameNotFoundException e) {
            // Do nothing
        } catch (final SecurityException e) {
            // Do nothing
        }
        return isAppAvailable;
    }

    public static long lastInviteDateForFriend(final SNID snid, final String zid) {
        MiSocial.checkInitialized();
        // Unlike the recent-friends getters, there is no null check on mCache before the lookup.
        return MiSocial.sMiSocialInstance.mCache.lastRequestTimeForFriend(snid, zid);
    }

    /**
     *
     * @param activity
     * @param snid
     *            - the network that the user will like thru.
     * @param objectId
     *            - id of the object to like
     * @param params
     *            - Bundle of optional parameters for the like on SN branch.
     * @param listener
     */
    public static void likeOnSN(final Activity activity, final SNID snid, final String objectId, final Bundle params, final SocialResponseListener<Boolean> listener) {

        // Checks run objectId, listener, then activity; checkInitialized is not called, and the
        // like goes through the static FacebookWrapper.like without the singleton.
        if (objectId == null){
            throw new InvalidParameterException("Object ID can not be null");
        }

        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }
        if (activity == null) {
            throw new InvalidParameterException("activity can't be null");
        }

        switch (snid) {
        case Facebook:
            // A null params becomes an empty Bundle, so the wrapper always receives a Bundle.
            FacebookWrapper.like(activity, objectId, (params == null ? new Bundle() : params), listener);
            break;
        default:
            Log.e(TAG, "Unknown SN");
            throw new InvalidParameterException("Unknown SN id " + snid);
        }
    }
    
    public void showMessengerDialog(final Activity activity, final String objectId, final String fbAppId) {
    	FacebookWrapper.showMessengerDialog(activity, objectId);
	}

    /**
     * Use this method for onStart() if MiSocial games api (mGameHelpers instance) is being used in your app, it maintains the mGameHelp onStart() stuff.
     *
     * @param activity
     */
    public static void onStart(final Activity activity) {
        // Does nothing before initialize or before a GooglePlay connect; setConnectOnStart(false)
        // is applied before every forwarded onStart.
        if ((MiSocial.sMiSocialInstance != null) && (MiSocial.sMiSocialInstance.mGameHelper != null)) {
            MiSocial.sMiSocialInstance.mGameHelper.setConnectOnStart(false);
            MiSocial.sMiSocialInstance.mGameHelper.onStart(activity);
        }
    }

    /**
     * Forwards onStop() to the GameHelper if one is in use.
     */
    public static void onStop() {
        if ((MiSocial.sMiSocialInstance != null) && (MiSocial.sMiSocialInstance.mGameHelper != null)) {
            MiSocial.sMiSocialInstance.mGameHelper.onStop();
        }
    }

    /**
     * Presents a feed dialog on the given network.
     */
    public static void publishFeedOnSN(final Activity activity, final SNID snid, final String feedName, final String caption, final String description,
            final String linkURL, final Bundle params, final SocialResponseListener<String> listener) {

    	// These checks throw on the caller's thread; feedName, caption and description must be
    	// non-empty, while linkURL and params are optional.
    	if (listener == null) {
    		throw new InvalidParameterException("listener required for callbacks");
        }
        
        if (activity == null) {
            throw new InvalidParameterException("activity required to display the dialog for publishing feed");
        }
        
        if (TextUtils.isEmpty(feedName)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter feedName");
		}
				
		if (TextUtils.isEmpty(caption)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter caption");
		}
		
		if (TextUtils.isEmpty(description)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
		}

        MiSocial.checkInitialized();
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	MiSocial.sMiSocialInstance.publishFeedOnSNImpl(activity, snid, feedName, caption, description, linkURL, params, listener);
            }
        });
    }

    final void publishFeedOnSNImpl(final Activity activity, final SNID snid, final String feedName, final String caption, final String description,
            final String linkURL, Bundle params, final SocialResponseListener<String> listener) {
        switch (snid) {
        case Facebook:
            // Requires a live wrapper session, not just a stored UserSession; failure shows the
            // connection alert and then reports 418.
            if ((this.mFBWrapper == null) || !this.mFBWrapper.hasValidSession()) {
                this.FBConnectionError(activity);
                listener.onError(418, "User not connected to facebook - call connect to SN with snid " + snid);
                break;
            }
            String imageUrl = null;
            JSONArray actions = null;
            // Two keys are taken from params: source becomes the image URL, and actions is parsed
            // from a JSON array string. A malformed actions value is logged and the dialog is
            // still shown without actions; the whole Bundle is passed on as well.
            if (params != null) {
                if (params.containsKey("source")) {
                    imageUrl = params.getString("source");
                }
                if (params.containsKey("actions")) {
                    try {
                        actions = new JSONArray(params.getString("actions"));
                    } catch (final JSONException e) {
                        final String msg = e.getMessage();
                        Log.e(TAG, msg, e);
                    }
                }
            }
            this.mFBWrapper.presentFeedDialog(activity, feedName, caption, description, imageUrl, actions, linkURL, params, listener);
            break;
        case GooglePlay:
        	// Only logs; the listener receives no callback for GooglePlay.
        	Log.e(TAG, "Google+ publish to feed not implemented yet");
        	break;
        default:
            // Unknown networks throw IllegalStateException here, whereas the connect and friend
            // calls throw InvalidParameterException.
            throw new IllegalStateException("Unknown SN id " + snid);
        }
    }

    public static void publishFeedWithSnuidOnSN(final Activity activity, final SNID snid, final String friendSnUid, final String feedName, final String caption,
            final String description, final String linkURL, final Bundle params, final SocialResponseListener<String> listener) {

    	if (listener == null) {
    		throw new InvalidParameterException("listener required for callbacks");
        }
    	        
        if (activity == null) {
            throw new InvalidParameterException("activity required to display the dialog for publishing feed");
        }
        
        // friendSnUid must be non-empty in addition to the three text fields checked by
        // publishFeedOnSN.
        if (TextUtils.isEmpty(friendSnUid)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter friendZid");
		}
        if (TextUtils.isEmpty(feedName)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter feedName");
		}
				
		if (TextUtils.isEmpty(caption)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter caption");
		}
		
		if (TextUtils.isEmpty(description)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
		}

        MiSocial.checkInitialized();
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	MiSocial.sMiSocialInstance.publishFeedWithSnuidOnSNImpl(activity, snid, friendSnUid, feedName, caption, description, linkURL, params, listener);
            }
        });
    }

    final void publishFeedWithSnuidOnSNImpl(final Activity activity, final SNID snid, final String friendSnUid, final String feedName, final String caption,
            final String description, final String linkURL, final Bundle params, final SocialResponseListener<String> listener) {
        switch (snid) {
        case Facebook:
            // Two checks in order: a stored session (error 411), then a live wrapper session
            // (error 418). Each shows the connection alert before reporting.
            if (!this.mSessionManager.hasSession(snid)) {
                this.FBConnectionError(activity);
                listener.onError(411, "User not connected to facebook - call connect to Facebook SN with snid " + snid);
                break;
            }
            String imageUrl = null;
            JSONArray actions = null;
            try {
                final JSONArray friendSnuids = new JSONArray();
                friendSnuids.put(friendSnUid);
                if ((this.mFBWrapper == null) || !this.mFBWrapper.hasValidSession()) {
                    this.FBConnectionError(activity);
                    listener.onError(418, "User not connected to facebook - call connect to SN with snid " + snid);
                    break;
                }
                if (params != null) {
                    if (params.containsKey("source")) {
                        imageUrl = params.getString("source");
                    }
                    if (params.containsKey("actions")) {
                        // A malformed actions string throws to the outer catch, which only logs
                        // it; no dialog is shown and the listener receives no callback.
                        actions = new JSONArray(params.getString("actions"));
                    }
                }

                // Copied into final locals so the Runnable below can capture them.
                final String imgUrl = imageUrl;
                final JSONArray actns = actions;
                // Posted to the UI thread again, even though the method is already entered from a
                // UI-thread Runnable. An exception from the dialog call shows the alert and is
                // reported as 418 with its message.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mFBWrapper.presentFeedDialog(activity, friendSnUid, feedName, caption, description, imgUrl, actns, linkURL, params, listener);
                        } catch (final Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            FBConnectionError(activity);
                            listener.onError(418, e.getMessage());
                        }
                    }
                });
            } catch (final JSONException e) {
                final String msg = e.getMessage();
                Log.e(TAG, msg, e);
            }
            break;
        case GooglePlay:
        	Log.e(TAG, "Google+ publish to friend feed not implemented yet");
            break;
        default:
            throw new IllegalStateException("Unknown SN id " + snid);
        }
    }

    /**
     * Converts the JSON array to a list before calling the wrapper. A JSONException from any entry
     * aborts the whole call with InvalidParameterException, so ["a", "b"] becomes a list of two.
     * No singleton check is made.
     */
    public static void requestNewPublishPermissions(final Activity activity, final JSONArray permissions, final DefaultAudience audience, final SocialResponseListener<JSONArray> listener) {
        if (permissions == null) {
            throw new InvalidParameterException("Permissions can't be null");
        }

        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        if (activity == null) {
            throw new InvalidParameterException("activity can't be null");
        }
        final ArrayList<String> temp = new ArrayList<String>();

        final int length = permissions.length();
        for (int i = 0; i < length; i++) {
            String permission;
            try {
                permission = permissions.getString(i);
                if (permission != null) {
                    temp.add(permission);
                }
            } catch (final JSONException e) {
                throw new InvalidParameterException("Unable to parse JSON permissions");
            }
        }
        FacebookWrapper.requestNewPublishPermissions(activity, temp, audience, listener);
    }

    /**
     * Same conversion as requestNewPublishPermissions, but activity is not checked here and no
     * audience is passed.
     */
    public static void requestNewReadPermissions(final Activity activity, final JSONArray permissions, final SocialResponseListener<JSONArray> listener) {
        if (permissions == null) {
            throw new InvalidParameterException("Permissions can't be null");
        }

        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        final ArrayList<String> temp = new ArrayList<String>();

        final int length = permissions.length();
        for (int i = 0; i < length; i++) {
            String permission;
            try {
                permission = permissions.getString(i);
                if (permission != null) {
                    temp.add(permission);
                }
            } catch (final JSONException e) {
                throw new InvalidParameterException("Unable to parse JSON permissions");
            }
        }
        FacebookWrapper.requestNewReadPermissions(activity, temp, listener);
    }

    /**
     * Send request to your friends on the given network
     *
     * @param activity
     * @param snid
     * @param friendSnUids
     *            network user ids of the friends to send the request to
     * @param title
     *            REQUIRED
     * @param message
     *            REQUIRED
     * @param params
     *            (NOT REQUIRED) optional arguments; USE_SUGGESTED_FRIENDS selects the suggested friends dialog
     * @param listener
     */
    public static void sendRequestToFriendsWithSnuids(final Activity activity, final SNID snid, final JSONArray friendSnUids, final String title, final String message,
            final Bundle params, final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
        
        if (listener == null) {
        	throw new InvalidParameterException("listener required for callbacks");
        }
        
        if (activity == null) {
            throw new InvalidParameterException("activity required to display the dialog for sending requests");
        }

        // Only title and message must be non-empty; friendSnUids and params are passed to the Impl
        // unchecked.
        if (TextUtils.isEmpty(title)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter message");
		}
				
		if (TextUtils.isEmpty(message)) {
			throw new InvalidParameterException("sendRequest: Invalid input missing parameter description");
		}
        MiSocial.checkInitialized();

        activity.runOnUiThread(new Runnable() {
            public void run() {
            	MiSocial.sMiSocialInstance.sendRequestToFriendsWithSnuidsImpl(activity, snid, friendSnUids, title, message, params, listener);
            }
        });
    }

    final void sendRequestToFriendsWithSnuidsImpl(final Activity activity, final SNID snid, final JSONArray friendSnUids, final String title, final String message,
            final Bundle params, final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
        switch (snid) {
        case Facebook:
            boolean suggestFriends = false;

            // The flag is read and removed before the session check, so the caller's Bundle loses
            // USE_SUGGESTED_FRIENDS even when the call then fails with 418.
            if (params != null) {
                suggestFriends = params.getBoolean(MiSocial.USE_SUGGESTED_FRIENDS);
                params.remove(MiSocial.USE_SUGGESTED_FRIENDS);
            }
            if ((this.mFBWrapper == null) || !this.mFBWrapper.hasValidSession()) {
                listener.onError(418, "User not connected to facebook - call connect to SN with snid " + snid);
                break;
            }
            final ArrayList<Friend> selectedFriends = new ArrayList<Friend>();
            // Each uid becomes a Friend with null as its first argument and the uid as its second.
            // Entries that cannot be read are logged and skipped, so ["a", "b"] gives two Friends.
            for (int i = 0; i < friendSnUids.length(); i++) {
                try {
                    final String snuid = friendSnUids.getString(i);
                    final Friend friendInfor = new Friend(null, snuid);
                    selectedFriends.add(friendInfor);
                } catch (final JSONException e) {
                    final String msg = e.getMessage();
                    Log.e(TAG, msg, e);
                }
            }
            // The flag picks one of two dialogs; both report a thrown exception as 418, but only
            // the suggested-friends path also shows the connection alert.
            if (suggestFriends) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mFBWrapper.presentRequestDialogWithSuggestedFriends(activity, selectedFriends, title, message, params, listener);
                        } catch (final Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            FBConnectionError(activity);
                            listener.onError(418, e.getMessage());
                        }
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mFBWrapper.presentRequestDialogToFriends(activity, selectedFriends, title, message, params, listener);
                        } catch (final Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            listener.onError(418, e.getMessage());
                        }
                    }
                });
            }
            break;
        case GooglePlay:
        	// Only logs; the listener receives no callback for GooglePlay.
        	Log.e(TAG, "Google+ send game invite is not implemented yet");
        	break;
        default:
            throw new IllegalStateException("Unknown SN id " + snid);
        }
    }

    /**
     * Returns a new empty map when there is no session for snid. Otherwise it takes the session's
     * own map and puts appId (mZLiveAppId) and snId (snid.toString()) into it.
     */
    public static HashMap<String, Object> getSessionMap(final SNID snid) {
    	MiSocial.checkInitialized();
    	HashMap<String, Object> sessionMap;
    	if (!MiSocial.sMiSocialInstance.mSessionManager.hasSession(snid)) {
    		sessionMap = new HashMap<String, Object>();
    	} else {
    		sessionMap = MiSocial.sMiSocialInstance.mSessionManager.getSession(snid).getSessionMap();
    	    // The casts expect zid and user_id to be Strings when present; any other type throws
    	    // ClassCastException here.
    	    Log.v(TAG, "zid: " + (String) sessionMap.get("zid") + "    userId: " + (String) sessionMap.get("user_id"));
    		sessionMap.put("appId", MiSocial.sMiSocialInstance.mZLiveAppId);
        	sessionMap.put("snId", snid.toString());
    	}
   		return sessionMap;
    }
    
	/**
	 * Wraps the single network id in a JSON array and maps it through Zids. The first Friend's
	 * mZid becomes the result, and a null or empty result becomes error 420.
	 */
	public static void getZidOnSN(final Activity activity, final SNID snid, final String networkId, final SocialResponseListener<String> listener) {
    	if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the user's zid");
        }
    	if (activity == null) {
    		throw new InvalidParameterException("activity can't be null");
    	}
    	
    	MiSocial.checkInitialized();
        final JSONArray friendSnUids = new JSONArray();
        friendSnUids.put(networkId);
        Zids.getSharedInstance(activity, MiSocial.sMiSocialInstance.mZLiveAppId).map(snid, friendSnUids, new SocialResponseListener<ArrayList<Friend>>() {

            @Override
            public void onError(final int error, final String message) {
                try {
                    listener.onError(error, message);
                } catch (final Exception e) {
                    Log.e(TAG, "Callback on the listener failed", e);
                }
            }

            @Override
            public void onRequestComplete(final ArrayList<Friend> respObject) {
            	String zid = null;
            	if (respObject != null && respObject.size() >=1)
            	{
            		Friend friend = respObject.get(0);
            		// Only the first entry is used, and its mZid may itself be null or empty;
            		// connectToSNImpl treats that case as a failed connect.
            		zid = friend.mZid;
            	    try {
        	            listener.onRequestComplete(zid);
        	        } catch (final Exception e) {
        	            Log.e(TAG, "Callback on the listener failed", e);
        	        }
            	} 
            	else
            	{
            		// This onError call is not wrapped in try/catch, unlike the other listener
            		// calls in this method.
            		listener.onError(420, "Couldn't get user's zid for fb sn");
            	}
            }
        });
    }

    /**
     * get Zids for the given network user ids who have played the app.
     *
     * @param activity
     * @param snid
     * @param friendSnUids
     * @param listener
     */
    public static void getZidsForAppUsingFriendsWithSnuids(final Activity activity, final SNID snid, final JSONArray friendSnUids, final SocialResponseListener<ArrayList<Friend>> listener) {
        // An empty array is rejected up front, so the Impl always maps at least one uid.
        if (friendSnUids == null || friendSnUids.length() == 0) {
            throw new InvalidParameterException("Invalid input missing parameter friendSnUids");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the user's zid");
        }
        if (activity == null) {
    		throw new InvalidParameterException("activity can't be null");
    	}
        
        MiSocial.checkInitialized();
        MiSocial.sMiSocialInstance.getZidsForAppUsingFriendsWithSnuidsImpl(activity, snid, friendSnUids, listener);

    }

    private void getZidsForAppUsingFriendsWithSnuidsImpl(final Activity activity, final SNID snid, final JSONArray friendSnUids, final SocialResponseListener<ArrayList<Friend>> listener) {
        // Maps every uid through Zids and passes the whole list on; a null or empty result becomes
        // error 420.
        Zids.getSharedInstance(activity, MiSocial.sMiSocialInstance.mZLiveAppId).map(snid, friendSnUids, new SocialResponseListener<ArrayList<Friend>>() {

            @Override
            public void onError(final int error, final String message) {
                try {
                    listener.onError(error, message);
                } catch (final Exception e) {
                    Log.e(TAG, "Callback on the listener failed", e);
                }
            }

            @Override
            public void onRequestComplete(final ArrayList<Friend> respObject) {
            	if (respObject != null && respObject.size() >=1) {
            		try {
        	            listener.onRequestComplete(respObject);
        	        } catch (final Exception e) {
        	            Log.e(TAG, "Callback on the listener failed", e);
        	        }
            	} 
            	else {
            		listener.onError(420, "Couldn't get user's zid for fb sn");
            	}
            }
        });
    }
	
    /**
     * get Zids for the given network user ids who have not played the app.
     *
     * @param activity
     * @param snid
     * @param friendSnUids
     * @param listener
     */
    public static void getZidsForNonAppUsingFriendsWithSnuids(final Activity activity, final SNID snid, final JSONArray friendSnUids, final SocialResponseListener<ArrayList<Friend>> listener) {
        if (friendSnUids == null || friendSnUids.length() == 0) {
            throw new InvalidParameterException("Invalid input missing parameter friendSnUids");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the user's zid");
        }
        
        if (activity == null) {
    		throw new InvalidParameterException("activity can't be null");
    	}

        MiSocial.checkInitialized();
        MiSocial.sMiSocialInstance.getZidsForNonAppUsingFriendsWithSnuidsImpl(activity, snid, friendSnUids, listener);
    }

    private void getZidsForNonAppUsingFriendsWithSnuidsImpl(final Activity activity, final SNID snid, final JSONArray friendSnUids, final SocialResponseListener<ArrayList<Friend>> listener) {
        // Same mapping call and result handling as the app-using variant above, including error
        // 420 for a null or empty result.
        Zids.getSharedInstance(activity, MiSocial.sMiSocialInstance.mZLiveAppId).map(snid, friendSnUids, new SocialResponseListener<ArrayList<Friend>>() {

            @Override
            public void onError(final int error, final String message) {
                try {
                    listener.onError(error, message);
                } catch (final Exception e) {
                    Log.e(TAG, "Callback on the listener failed", e);
                }
            }

            @Override
            public void onRequestComplete(final ArrayList<Friend> respObject) {
                if (respObject != null && respObject.size() >= 1) {
                    try {
                        listener.onRequestComplete(respObject);
                    } catch (final Exception e) {
                        Log.e(TAG, "Callback on the listener failed", e);
                    }
                } else {
                    listener.onError(420, "Couldn't get user's zid for fb sn");
                }
            }
        });
    }

    /**
     * Stores a session for the network built from the given session map.
     *
     * @param snid
     * @param sessionMap
     */
    public static void setSessionMap(final SNID snid, final Map<String, Object> sessionMap) {
    	// Reads zid, user_id, access_token and app_id as Strings; the app id comes from the map,
    	// not from mZLiveAppId. expires is parsed from its toString, so a Long 3600 and the String
    	// "3600" both give 3600L, and a missing key gives 0.
    	MiSocial.checkInitialized();
    	if (sessionMap == null) {
    		throw new InvalidParameterException("Need a session map to set a session");
    	}
   		
   		String zid = (String)sessionMap.get("zid");
   		String userId = (String)sessionMap.get("user_id");
   		String accessToken = (String)sessionMap.get("access_token");
   		String appId = (String)sessionMap.get("app_id");
   		UserSession session = null;
   		Long expireTime = 0L;
   		if (sessionMap.containsKey("expires")) {
   			// A non-numeric expires value throws NumberFormatException to the caller before any
   			// session is built.
   			expireTime = Long.valueOf(sessionMap.get("expires").toString());
   		}
   		switch (snid) {
		case Facebook:
			session = new FacebookUserSession(zid, appId, userId, accessToken, expireTime);
			break;
		case Anonymous:
			String password = (String)sessionMap.get("password");
			// The anonymous session also takes password from the map and receives the expiry as a
			// string, such as "0" when expires is absent.
			session = new AnonUserSession(zid, appId, userId, password, accessToken, expireTime.toString());
			break;
		case GooglePlay:
			session = new GooglePlayUserSession(zid, appId, userId, accessToken);
			break;
		default:
			// Unsupported networks are logged and return without storing a session or throwing.
			Log.e(TAG, "Unsupported snid");
			return;
		}
   		// Stored under snid, the same key hasSession and getSession use elsewhere in this class.
   		MiSocial.sMiSocialInstance.mSessionManager.addSession(snid, session);
    }

    /**
     * A non-static inner class, so each client holds a reference to the enclosing MiSocial.
     */
    class MiSocialHttpClient extends BaseClient {

        public MiSocialHttpClient(final Context context) {
            super(context);
        }

        /**
         * Builds a GET with null as its third argument, marks it immediate and queues it; the
         * listener receives the raw response bytes.
         */
        public void get(final String url, final ResponseListener<byte[]> listener) {
            HttpGetRequest request = new HttpGetRequest(url, listener, null);
            request.setIsImmediate(true);
            addRequestToQueue(request);
        }

        /**
         * Dispatches the queued requests unchanged, with no reordering or filtering.
         */
        @Override
        public List<BaseRequest<?>> preQueueDispatch(final List<BaseRequest<?>> requests) {
            return requests;
        }
    }

}
