/*
 * Sends account-management DAPI calls for an Android app and routes each reply to a response
 * handler that turns it into a typed result for a SocialUtil.SocialResponseListener. The single
 * instance from getSharedInstance holds the application Context. Each request method builds a
 * JSONObject of parameters and picks a handler constructed with error code 403. It then sends the
 * call through executeDapiCall, which needs a UserSession for the given SNID, or through
 * executePublicDapiCall, which attaches none. A JSONException while building parameters reaches
 * the listener as error 429, while a missing session is thrown to the caller.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.api.util.AuthAccountInfo;
import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.api.util.GwfTokenInfo;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixAccount {

    /**
     * Shared with the handler classes in this package, which log under the same tag.
     */
    static final String TAG = MeldelixAccount.class.getSimpleName();
    /**
     * DAPI method names sent as the request's method; the handler chosen for each one must match
     * the shape of that method's data.
     */
    private static final String ACCOUNT_CREATE = "account.create";
    private static final String ACCOUNT_CHANGE_PASSWORD = "account.changePassword";
    private static final String ACCOUNT_VERIFY_EMAIL = "account.verifyEmail";
    private static final String ACCOUNT_FORGOT_PASSWORD = "account.forgotPassword";
    private static final String ACCOUNT_GET = "account.get";
    private static final String PLAYER_ID_ASSIGN = "playerid.assign";
    private static final String PLAYER_ID_REMOVE = "playerid.remove";
    private static final String ACCOUNT_IS_EMAIL_AVAILABLE = "account.isEmailAvailable";
    private static final String ACCOUNT_IS_USERNAME_AVAILABLE = "account.isUsernameAvailable";
    private static final String ACCOUNT_ADD_EMAIL = "account.addEmail";
    private static final String ACCOUNT_REMOVE_EMAIL = "account.removeEmail";
    private static final String ACCOUNT_EXISTS = "account.exists";
    private static final String ACCOUNT_SEND_VERIFICATION_EMAIL = "account.sendVerificationEmail";
    private static final String ACCOUNT_DELETE = "account.delete";
    private static final String ACCOUNT_GET_OR_MIGRATE = "account.getOrMigrateAndLogin";
    private static final String ACCOUNT_GET_OR_MIGRATE_WITH_FB = "account.getOrMigrateWithFB";
    private static final String ACCOUNT_CAN_MIGRATE_WITH_FB = "account.canMigrateWithFB";
    private static final String ACCOUNT_CREATE_AND_LOGIN = "account.createAndLogin";
    private static final String ACCOUNT_LINK_USERNAME = "account.linkUsername";
    private static final String PLAYER_ID_GET = "playerid.get";
    private static final String ACCOUNT_GET_GWF_TOKEN = "account.getGWFToken";
    private static final String ACCOUNT_GET_OR_MIGRATE_GWF_TOKEN = "account.getOrMigrateFromGWFAndLogin";

    /**
     * Lazily created singleton, guarded by the class lock in getSharedInstance.
     */
    private static MeldelixAccount mAccount;

    /**
     * Used for session lookup and for ConnectionManager init on each call.
     */
    private final Context mContext;

    /**
     * Private, so instances come only from getSharedInstance.
     */
    private MeldelixAccount(Context context) {
        mContext = context;
    }

    /**
     * Sends an authenticated call: the SNID's current UserSession supplies the app id, DAPI token
     * and user. Without a session it throws InvalidParameterException. That runtime exception is
     * not caught by the public methods' JSONException handlers, so it reaches their caller instead
     * of the listener.
     */
    private void executeDapiCall(
            SocialUtil.SNID snid,
            String methodName,
            JSONObject params,
            ResponseListener<DAPIResponse> responseListener) {
        final UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
        // UserSessionManager is asked again on each call, so a session change between calls
        // changes which token is used.
        if (session == null) {
            throw new InvalidParameterException(
                    "User session is null. No valid session found for snid: " + snid);
        }

        // Only the method name is logged, not the parameters, which can include passwords.
        Log.d(TAG, methodName);

        // params is serialized to text here, so later changes to the JSONObject do not affect this
        // request.
        final DAPIRequest request = new DAPIRequest(
                "https://api.dapi-service.example/",
                methodName,
                params.toString(),
                session.mAppId,
                snid,
                session.getDapiToken(),
                session.getDapiUser(),
                responseListener);

        // init runs before each request here, so the manager is initialised with a context
        // whichever method sends first; executeRequest receives null as its second argument.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Sends a call without session credentials. It is used by create, login, lookup and
     * password-reset methods. Unlike executeDapiCall, it does not throw for a missing session, and
     * snid is not passed to DAPIRequest.
     */
    private void executePublicDapiCall(
            SocialUtil.SNID snid,
            String methodName,
            JSONObject params,
            ResponseListener<DAPIResponse> responseListener) {

        // The shorter DAPIRequest constructor receives the method, the serialized params, null and
        // the handler; no snid or session data is passed.
        final DAPIRequest request = new DAPIRequest(
                "https://api.dapi-service.example/",
                methodName,
                params.toString(),
                null,
                responseListener);
        // Logged after the request is built and before it is sent.
        Log.d(TAG, methodName);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Later calls return the first instance regardless of the context passed. The context must be
     * non-null on the first call, since getApplicationContext is called on it.
     */
    public static MeldelixAccount getSharedInstance(Context context) {
        synchronized (MeldelixAccount.class) {
            if (mAccount == null) {
                // getApplicationContext keeps the singleton from holding the caller's Activity or
                // Service context.
                mAccount = new MeldelixAccount(context.getApplicationContext());
            }
            return mAccount;
        }
    }

    /**
     * Public call with the email only; no session is required.
     */
    public void accountExists(
            SocialUtil.SNID snid,
            String email,
            SocialUtil.SocialResponseListener<String> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            // AccountExistsResponseHandler passes the data on unparsed, so the listener interprets
            // the existence answer itself.
            executePublicDapiCall(
                    snid,
                    ACCOUNT_EXISTS,
                    params,
                    new AccountExistsResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check if account exists", e);
            // A JSONException from put reaches the listener directly, during this call, with code
            // 429, and no request is sent.
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Authenticated call that adds an address to the session's account; the reply data comes back
     * as a string through StringResponseHandler.
     */
    public void addEmail(
            SocialUtil.SNID snid,
            String email,
            Boolean isPrimary,
            SocialUtil.SocialResponseListener<String> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("primary", isPrimary);
            // Requires a session for snid; without one the exception escapes before any listener
            // callback.
            executeDapiCall(
                    snid,
                    ACCOUNT_ADD_EMAIL,
                    params,
                    new StringResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to set email", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Deprecated authenticated call that links a player id to an app and network.
     * PlayerIdBooleanResponseHandler reports true on success without reading the data.
     */
    @Deprecated
    public void assignPlayerId(
            SocialUtil.SNID snid,
            String appId,
            String networkId,
            String playerId,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("appId", appId);
            params.put("networkId", networkId);
            params.put("playerId", playerId);
            executeDapiCall(
                    snid,
                    PLAYER_ID_ASSIGN,
                    params,
                    new PlayerIdBooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Uses the SNID.Facebook session, so it throws when none exists.
     */
    public void canMigrateWithFB(
            String appId,
            SocialUtil.SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            // A null appId leaves params empty, and the call is still sent.
            if (appId != null) {
                params.put("appId", appId);
            }
            // Throws InvalidParameterException before sending when there is no SNID.Facebook
            // session.
            executeDapiCall(
                    SocialUtil.SNID.Facebook,
                    ACCOUNT_CAN_MIGRATE_WITH_FB,
                    params,
                    new CanMigrateWithFBResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check FB account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Session-authenticated form. The old password goes under password and the replacement under
     * newPassword; note that the parameter order is new before old.
     */
    public void changePassword(
            SocialUtil.SNID snid,
            String newPassword,
            String oldPassword,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("password", oldPassword);
            params.put("newPassword", newPassword);
            executeDapiCall(
                    snid,
                    ACCOUNT_CHANGE_PASSWORD,
                    params,
                    new BooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to change password", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Public form that identifies the account by email and carries token instead of the old
     * password; the reply's boolean data is the result.
     */
    public void changePassword(
            SocialUtil.SNID snid,
            String email,
            String newPassword,
            String token,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("email", email);
            params.put("newPassword", newPassword);
            // No UserSession is looked up, so this does not throw when none exists for snid.
            executePublicDapiCall(
                    snid,
                    ACCOUNT_CHANGE_PASSWORD,
                    params,
                    new BooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable change password", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Public call that sends passwordHash as the password value, as given;
     * AccountCreateResponseHandler turns the reply data into an AuthTokenInfo.
     */
    public void create(
            SocialUtil.SNID snid,
            String email,
            String passwordHash,
            String username,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", passwordHash);
            params.put("username", username);
            executePublicDapiCall(
                    snid,
                    ACCOUNT_CREATE,
                    params,
                    new AccountCreateResponseHandler(this, listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Like create, plus appId and an optional birthday, sent to account.createAndLogin instead of
     * account.create.
     */
    public void createAndLogin(
            SocialUtil.SNID snid,
            String appId,
            String email,
            String passwordHash,
            String username,
            String birthday,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", passwordHash);
            params.put("appId", appId);
            params.put("username", username);
            // The explicit check keeps birthday out of the request when it is absent; org.json put
            // also drops a null value, so the outcome is the same.
            if (birthday != null) {
                params.put("birthday", birthday);
            }
            // AccountCreateAndLoginResponseHandler yields zid, gwfId, validity, expiry and token,
            // each defaulted when absent.
            executePublicDapiCall(
                    snid,
                    ACCOUNT_CREATE_AND_LOGIN,
                    params,
                    new AccountCreateAndLoginResponseHandler(this, listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Authenticated deletion; the listener receives the boolean data of the reply.
     */
    public void delete(
            SocialUtil.SNID snid,
            String zid,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("password", zid);
            executeDapiCall(
                    snid,
                    ACCOUNT_DELETE,
                    params,
                    new BooleanResponseHandler(this, listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to delete account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Public call keyed by email and appId; the listener gets the reply's boolean data.
     */
    public void forgotPassword(
            SocialUtil.SNID snid,
            String appId,
            String email,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("appId", appId);
            executePublicDapiCall(
                    snid,
                    ACCOUNT_FORGOT_PASSWORD,
                    params,
                    new BooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable retrieve password", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Batch lookup: zids are sent as a JSON array, and AccountInfoResponseListHandler turns the
     * reply's data array into a list, dropping entries it cannot parse.
     */
    public void get(
            SocialUtil.SNID snid,
            ArrayList<String> zids,
            SocialUtil.SocialResponseListener<ArrayList<AuthAccountInfo>> listener) {
        final JSONObject params = new JSONObject();
        try {
            // The same ACCOUNT_GET method serves the single-account lookups below. The listener's
            // list follows the order of the reply array.
            params.put("zids", new JSONArray(zids));
            executeDapiCall(
                    snid,
                    ACCOUNT_GET,
                    params,
                    new AccountInfoResponseListHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Single lookup selected by email; the reply's data object becomes one AuthAccountInfo that
     * includes its other email addresses.
     */
    public void getByEmail(
            SocialUtil.SNID snid,
            String email,
            SocialUtil.SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            executeDapiCall(
                    snid,
                    ACCOUNT_GET,
                    params,
                    new AccountInfoResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Lookup selected by username, with the same method and handler as getByEmail.
     */
    public void getByUserName(
            SocialUtil.SNID snid,
            String username,
            SocialUtil.SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            executeDapiCall(
                    snid,
                    ACCOUNT_GET,
                    params,
                    new AccountInfoResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Lookup selected by zid; a null zid is dropped by put, which leaves params empty.
     */
    public void getByZid(
            SocialUtil.SNID snid,
            String zid,
            SocialUtil.SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("zid", zid);
            executeDapiCall(
                    snid,
                    ACCOUNT_GET,
                    params,
                    new AccountInfoResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Public call that sends email, password and zpid; the reply's gwfToken fields become a
     * GwfTokenInfo.
     */
    public void getGwfToken(
            SocialUtil.SNID snid,
            String email,
            String password,
            String zpid,
            SocialUtil.SocialResponseListener<GwfTokenInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("password", password);
            params.put("zpid", zpid);
            // Public path, so no session is needed to obtain the gwf token.
            executePublicDapiCall(
                    snid,
                    ACCOUNT_GET_GWF_TOKEN,
                    params,
                    new GetGwfTokenResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get gwf account", e);
            listener.onError(429, e.getMessage());
        }
    }


    /**
     * Public login that may migrate an account; each argument is sent only when it is non-null.
     */
    public void getOrMigrateAndLogin(
            SocialUtil.SNID snid,
            String appId,
            String email,
            String password,
            String newUsername,
            String newEmail,
            String newPassword,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            // Example: appId a, email e, password p and the rest null give params with exactly the
            // three keys appId, email and password.
            if (appId != null) {
                params.put("appId", appId);
            }
            if (email != null) {
                params.put("email", email);
            }
            if (password != null) {
                params.put("password", password);
            }
            if (newUsername != null) {
                params.put("newUsername", newUsername);
            }
            if (newEmail != null) {
                params.put("newEmail", newEmail);
            }
            if (newPassword != null) {
                params.put("newPassword", newPassword);
            }
            executePublicDapiCall(
                    snid,
                    ACCOUNT_GET_OR_MIGRATE,
                    params,
                    new GetOrMigrateAccountAndLoginResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to log in to account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Public call that exchanges a gwf token for a login. A failed call reaches the listener as
     * the call error joined to the server's error data by a hash sign.
     */
    public void getOrMigrateFromGWFAndLogin(
            SocialUtil.SNID snid,
            String appId,
            String gwfTokenName,
            String gwfToken,
            String username,
            String email,
            String password,
            String birthday,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            // Sent without a null check; a null value removes the key, so the server then receives
            // no token name or token.
            params.put("gwfTokenName", gwfTokenName);
            params.put("gwfToken", gwfToken);
            if (username != null) {
                params.put("username", username);
            }
            if (email != null) {
                params.put("email", email);
            }
            if (password != null) {
                params.put("password", password);
            }
            if (birthday != null) {
                params.put("birthday", birthday);
            }
            if (appId != null) {
                params.put("appId", appId);
            }
            executePublicDapiCall(
                    snid,
                    ACCOUNT_GET_OR_MIGRATE_GWF_TOKEN,
                    params,
                    new GWFHoistedAccountCreateAndLoginResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to hoist gwf account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Authenticated through the SNID.Facebook session. The four new-account fields are put
     * directly, so a null value omits that key, while newBirthday is checked explicitly.
     */
    public void getOrMigrateWithFB(
            String appId,
            String newUsername,
            String newEmail,
            String newPassword,
            String newBirthday,
            SocialUtil.SocialResponseListener<AuthAccountInfo> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("appId", appId);
            params.put("newUsername", newUsername);
            params.put("newEmail", newEmail);
            params.put("newPassword", newPassword);
            if (newBirthday != null) {
                params.put("newBirthday", newBirthday);
            }
            executeDapiCall(
                    SocialUtil.SNID.Facebook,
                    ACCOUNT_GET_OR_MIGRATE_WITH_FB,
                    params,
                    new GetOrMigrateWithFBAccountResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to log in to account", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Deprecated player id lookup; each list is sent as an array only when it is non-null.
     */
    @Deprecated
    public void getPlayerId(
            SocialUtil.SNID snid,
            ArrayList<String> networkIds,
            ArrayList<String> appIds,
            ArrayList<String> validNetworkSnids,
            SocialUtil.SocialResponseListener<String> listener) {
        final JSONObject params = new JSONObject();
        try {
            // With all three lists null, the call is sent with empty params.
            if (networkIds != null) {
                params.put("networkIds", new JSONArray(networkIds));
            }
            if (appIds != null) {
                params.put("appIds", new JSONArray(appIds));
            }
            if (validNetworkSnids != null) {
                params.put("validNetworkSnids", new JSONArray(validNetworkSnids));
            }
            // PlayerIdGetResponseHandler passes back only the playerIds of the first list entry;
            // further entries are ignored.
            executeDapiCall(
                    snid,
                    PLAYER_ID_GET,
                    params,
                    new PlayerIdGetResponseHandler(this, listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Public availability check keyed by email; the listener gets the reply's boolean data.
     */
    public void isEmailAvailable(
            SocialUtil.SNID snid,
            String email,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            // throws is sent as a JSON false; the boolean the listener gets is the reply's data,
            // not this flag.
            params.put("throws", false);
            executePublicDapiCall(
                    snid,
                    ACCOUNT_IS_EMAIL_AVAILABLE,
                    params,
                    new BooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check email", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Same as isEmailAvailable, but keyed by username.
     */
    public void isUsernameAvailable(
            SocialUtil.SNID snid,
            String username,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("throws", false);
            executePublicDapiCall(
                    snid,
                    ACCOUNT_IS_USERNAME_AVAILABLE,
                    params,
                    new BooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to check username", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Authenticated call that sends its email argument under the username key, with replace as
     * given.
     */
    public void linkUsername(
            SocialUtil.SNID snid,
            String email,
            Boolean replace,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("username", email);
            params.put("replace", replace);
            executeDapiCall(
                    snid,
                    ACCOUNT_LINK_USERNAME,
                    params,
                    new BooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to link username", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Authenticated removal; maintain is sent as maintainVerification, and the reply's data comes
     * back as a string.
     */
    public void removeEmail(
            SocialUtil.SNID snid,
            String email,
            Boolean maintain,
            SocialUtil.SocialResponseListener<String> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("maintainVerification", maintain);
            executeDapiCall(
                    snid,
                    ACCOUNT_REMOVE_EMAIL,
                    params,
                    new StringResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to remove email", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Deprecated removal of a player id for an app; like assignPlayerId, it reports true on
     * success.
     */
    @Deprecated
    public void removePlayerId(
            SocialUtil.SNID snid,
            String appId,
            String playerId,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("appId", appId);
            params.put("playerId", playerId);
            executeDapiCall(
                    snid,
                    PLAYER_ID_REMOVE,
                    params,
                    new PlayerIdBooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Authenticated request for a verification mail; email is added only when it is non-null.
     */
    public void sendVerificationEmail(
            SocialUtil.SNID snid,
            String appId,
            String email,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("appId", appId);
            if (email != null) {
                params.put("email", email);
            }
            executeDapiCall(
                    snid,
                    ACCOUNT_SEND_VERIFICATION_EMAIL,
                    params,
                    new BooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable to send verification email", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Public call that always sends external as true, along with email, token and primary.
     */
    public void verifyEmail(
            SocialUtil.SNID snid,
            String email,
            String token,
            Boolean primary,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("token", token);
            params.put("primary", primary);
            params.put("external", true);
            // No session lookup is made, so this runs even for an snid with no UserSession.
            executePublicDapiCall(
                    snid,
                    ACCOUNT_VERIFY_EMAIL,
                    params,
                    new BooleanResponseHandler(this, listener, 403)
            );
        } catch (JSONException e) {
            Log.e(TAG, "Unable verify email", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Delivers a DAPI reply whose data is a JSON boolean. A listener that throws in either
     * callback is called again through onError with mErrorCode. That second call is outside any
     * try, so a second exception propagates.
     */
    static class BooleanResponseHandler implements ResponseListener<DAPIResponse> {
        final MeldelixAccount account;
        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public BooleanResponseHandler(MeldelixAccount account, SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
            this.account = account;
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
            Log.e(MeldelixAccount.TAG, "DAPI Error " + responseCode + content);
            try {
                if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                    mListener.onError(responseCode, content);
                } else {
                    mListener.onError(mErrorCode, content);
                }
            } catch (Exception e) {
                Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }

        @Override
        public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
            if (dapiResponse != null && dapiResponse.isSuccess()) {
                Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

                // false is only a placeholder; the catch returns, so the listener receives only a
                // parsed value.
                boolean content = false;
                try {
                    // The data must be a JSON boolean. Otherwise the listener gets an error.
                    content = dapiResponse.getDataBoolean();
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Cant get boolean value from response");
                    mListener.onError(mErrorCode, "Cant get boolean value from response");
                    return;
                }

                try {
                    mListener.onRequestComplete(content);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                    // If onRequestComplete throws, the listener is also told through onError, so
                    // it can see both callbacks for one request.
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                Log.e(MeldelixAccount.TAG, "DAPI request failed: " + dapiResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
            }
        }
    }

    /**
     * Reports success as true without reading the data, for the deprecated player id assign and
     * remove calls; its failure handling matches BooleanResponseHandler.
     */
    static class PlayerIdBooleanResponseHandler implements ResponseListener<DAPIResponse> {
        final MeldelixAccount account;
        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public PlayerIdBooleanResponseHandler(MeldelixAccount account, SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
            this.account = account;
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
            Log.e(MeldelixAccount.TAG, "DAPI Error " + responseCode + content);
            try {
                if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                    mListener.onError(responseCode, content);
                } else {
                    mListener.onError(mErrorCode, content);
                }
            } catch (Exception e) {
                Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }

        @Override
        public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
            if (dapiResponse != null && dapiResponse.isSuccess()) {
                Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

                try {
                    // true is fixed; whatever data the reply holds is ignored.
                    mListener.onRequestComplete(true);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                Log.e(MeldelixAccount.TAG, "DAPI request failed: " + dapiResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
            }
        }
    }

    /**
     * Extracts data.list[0].playerIds and returns it as JSON text. For example, data
     * {"list":[{"playerIds":{"x":"1"}}]} yields {"x":"1"}.
     */
    static class PlayerIdGetResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialUtil.SocialResponseListener<String> mListener;
        private final int mErrorCode;
        final MeldelixAccount account;

        public PlayerIdGetResponseHandler(
                MeldelixAccount account,
                SocialUtil.SocialResponseListener<String> listener,
                int errorCode) {
            this.account = account;
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
            Log.e(MeldelixAccount.TAG, "DAPIError: " + content);
            try {
                if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                    mListener.onError(responseCode, content);
                } else {
                    mListener.onError(mErrorCode, content);
                }
            } catch (Exception e) {
                // Unlike onSuccess in this class, an exception from the listener's onError is only
                // logged.
                Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
            }
        }

        @Override
        public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
            if (dapiResponse != null && dapiResponse.isSuccess()) {
                Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

                String content = null;
                try {
                    // optJSONArray and optJSONObject return null for absent or mistyped values, so
                    // the chain stops at the first missing step; an empty list also ends with the
                    // playerIds error.
                    JSONArray list = dapiResponse.getDataJSONObject().optJSONArray("list");
                    JSONObject first = list == null ? null : list.optJSONObject(0);
                    JSONObject playerIds = first == null ? null : first.optJSONObject("playerIds");
                    if (playerIds == null) {
                        Log.e(MeldelixAccount.TAG, "Cant get playerIds from response");
                        mListener.onError(mErrorCode, "Cant get playerIds from response");
                        return;
                    }
                    // toString gives the compact JSON text of the playerIds object.
                    content = playerIds.toString();
                } catch (JSONException e) {
                    // Reached when the data element itself is not a JSON object.
                    Log.e(MeldelixAccount.TAG, "Cant get string value from response");
                    mListener.onError(mErrorCode, "Cant get string value from response");
                    return;
                }

                try {
                    mListener.onRequestComplete(content);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                    // As in BooleanResponseHandler, a throwing listener gets a follow-up onError
                    // outside the try.
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                Log.e(MeldelixAccount.TAG, "Dapi call request failed: " + dapiResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
            }
        }
    }
}
