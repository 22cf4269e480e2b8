/*
 * Wraps a remote service's push-notification calls behind one shared client per process.
 * getSharedInstance builds it once from the application context and a social network id. Each
 * request method then builds a JSON argument object, usually with the platform tag and the
 * session's zid, and passes it to the inherited call along with a service method name. Replies
 * reach a DAPIResponseHandler subclass, which logs them, runs that call's parse on the data
 * string, and forwards the parsed value or an error message to the caller's listener. The package
 * name and an optional sku id stored on the instance go into the contact record that
 * addToContactList sends. If building the arguments throws, the exception is only logged and the
 * method itself makes no listener callback.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification extends DAPIClient {

    /**
     * Sent as the "group" argument, through toString, by setAppLevelPermission and
     * setUserLevelPermission.
     */
    public enum GroupType {
        GAME,
        PROMO,
        ALL
    }

    /**
     * Sent as the "filter" argument, through toString, by getContactList and
     * removeFromContactList; passing null leaves the key out.
     */
    public enum FilterType {
        ALL,
        REGISTERED,
        UNREGISTERED
    }

    public static abstract interface PushNotificationResponseListener<T> {
        public abstract void onError(String message);

        public abstract void onSuccess(T result);
    }

    /**
     * Adapts the service's ResponseListener to a PushNotificationResponseListener. Each request
     * method subclasses it anonymously and supplies parse, which turns the raw data string into
     * the listener's result type.
     */
    abstract static class DAPIResponseHandler<T> implements ResponseListener<DAPIResponse> {
        final PushNotification mNotification;
        private final PushNotification.PushNotificationResponseListener<T> mListener;
        private final String mMethodName;
        private final String HANDLER_TAG;

        public DAPIResponseHandler(PushNotification notification, String methodName, PushNotification.PushNotificationResponseListener<T> listener) {
            this.mNotification = notification;
            this.mMethodName = methodName;
            this.mListener = listener;
            // The method name is used only in log tags: for example "getMessage" gives the tag
            // "getMessageDAPIResponseHandler".
            this.HANDLER_TAG = this.mMethodName + "DAPIResponseHandler";
        }

        /**
         * Transport-level failure. The error code is dropped and only the message reaches the
         * listener; the response may be null, so it is logged only when present.
         */
        public void onError(int errorCode, String errorMessage, DAPIResponse response) {
            if (response != null) {
                Log.v(this.HANDLER_TAG, response.toString());
            }
            this.mListener.onError(errorMessage);
        }

        /**
         * The response is logged before any check, so this path expects a non-null response; a
         * reply that isSuccess rejects is passed on through the server's getMsg text.
         */
        public void onSuccess(int responseCode, DAPIResponse response) {
            Log.v(this.HANDLER_TAG, response.toString());
            if (response.isSuccess()) {
                // Throwable covers failures in parse and also anything thrown by the listener's
                // own onSuccess; in that second case onError follows an onSuccess that already
                // ran.
                try {
                    T ret = this.parse(response.getData());

                    this.mListener.onSuccess(ret);
                } catch (Throwable e) {
                    Log.e(this.HANDLER_TAG, "Failed to parse result", e);

                    this.mListener.onError(e.getMessage());
                }
            } else {
                this.mListener.onError(response.getMsg());
            }
        }

        public abstract T parse(String data) throws JSONException;

    }

    public static final String TAG = PushNotification.class.getSimpleName();
    /**
     * The process-wide instance; it stays null until the first getSharedInstance call succeeds.
     */
    private static PushNotification mPushNotification;
    private final UserSession mUserSession;
    /**
     * Starts as the context's package name and can be replaced through setPackageName; it is sent
     * as the contact's appId.
     */
    private String mPackageName;
    private final String mClientId;
    /**
     * Null until setMobileMasterGameId is called; when non-null, addToContactList sends it as
     * "skuId".
     */
    private String mMobileMasterGameId;

    /**
     * The session is read with the inherited getUserSession after super has run. If none is found
     * the constructor throws IllegalArgumentException, so getSharedInstance propagates it, leaves
     * the singleton null, and tries again on the next call.
     */
    private PushNotification(Context context, SocialUtil.SNID snid) {
        super(context.getApplicationContext(), snid);
        this.mPackageName = context.getPackageName();
        this.mUserSession = getUserSession();
        this.mClientId = ClientIdUtil.getClientId(context);

        if (this.mUserSession == null) {
            throw new IllegalArgumentException("Could not acquire user session based on SNID: " + snid);
        }
    }

    /**
     * Only the exact string "on" gives TRUE, and every other value, including "off", gives FALSE;
     * a null argument throws NullPointerException.
     */
    public static Boolean getPermissionAsBoolean(String permission) {
        return permission.equals("on") ? Boolean.TRUE : Boolean.FALSE;
    }

    public static String getPermissionString(boolean permission) {
        return permission ? "on" : "off";
    }

    /**
     * Creation is locked on the class, so concurrent first calls build a single instance. Only the
     * first successful call's snid is used, and later calls return that same instance whatever
     * snid they pass.
     */
    public static PushNotification getSharedInstance(Context context, SocialUtil.SNID snid) {
        synchronized (PushNotification.class) {
            if (mPushNotification == null) {
                mPushNotification = new PushNotification(context.getApplicationContext(), snid);
            }
        }
        return mPushNotification;
    }

    public void addToContactList(String token, String udId, String appId, String postdata, PushNotificationResponseListener<Boolean> listener) {
        JSONObject args = new JSONObject();
        JSONObject contact = new JSONObject();
        try {
            // A null or empty appId falls back to the current package name.
            if (TextUtils.isEmpty(appId)) {
                contact.put("appId", this.mPackageName);
            } else {
                contact.put("appId", appId);
            }
            contact.put("udId", udId);
            contact.put("token", token);
            if (this.mMobileMasterGameId != null) {
                contact.put("skuId", this.mMobileMasterGameId);
            }
            contact.put("clientId", this.mClientId);
            // A null or empty transport is sent as "gcm".
            postdata = TextUtils.isEmpty(postdata) ? "gcm" : postdata;

            args.put("transport", postdata);
            args.put("platform", "android");
            args.put("contact", contact);
            args.put("zid", this.mUserSession.mZid);

            String stringArgs = args.toString();
            // A success reports true only when the data string is the literal "null", and false
            // for any other data.
            call("pushNotification.addToContactList", stringArgs, new DAPIResponseHandler<Boolean>(this, "registerToken", listener) {
                @Override
                public Boolean parse(String data) {
                    return "null".equals(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call addToContactList", e);
        }
    }

    /**
     * Fetches the message with the given id; the data must parse as a JSON array, otherwise the
     * handler reports the parse error through onError.
     */
    public void get(String messageId, PushNotificationResponseListener<JSONArray> listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("platform", "android");
            args.put("messageId", messageId);
            args.put("zid", this.mUserSession.mZid);

            String stringArgs = args.toString();
            call("pushNotification.get", stringArgs, new DAPIResponseHandler<JSONArray>(this, "getMessage", listener) {
                @Override
                public JSONArray parse(String data) throws JSONException {
                    return new JSONArray(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getMessage", e);
        }
    }

    /**
     * Lists the user's registered contacts; the reply data is parsed as one JSON object.
     */
    public void getContactList(FilterType filter, PushNotificationResponseListener<JSONObject> listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("platform", "android");
            args.put("zid", this.mUserSession.mZid);
            if (filter != null) {
                args.put("filter", filter.toString());
            }

            String stringArgs = args.toString();
            call("pushNotification.getContactList", stringArgs, new DAPIResponseHandler<JSONObject>(this, "getDeviceList", listener) {
                @Override
                public JSONObject parse(String data) throws JSONException {
                    return new JSONObject(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getDeviceList", e);
        }
    }

    /**
     * A data string of "null" (or null itself) gives onSuccess(null). Otherwise the reply's
     * "permission" object is wrapped, and missing keys end in onError through the handler's catch.
     */
    public void getPermissionList(PushNotificationResponseListener<PushNotificationPermissions> listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("platform", "android");
            args.put("zid", this.mUserSession.mZid);

            String stringArgs = args.toString();
            call("pushNotification.getPermissionList", stringArgs, new DAPIResponseHandler<PushNotificationPermissions>(this, "getPermissionList", listener) {
                @Override
                public PushNotificationPermissions parse(String data) throws JSONException {
                    PushNotificationPermissions permissions = null;
                    if (!"null".equals(data) && data != null) {
                        permissions = new PushNotificationPermissions(new JSONObject(data).getJSONObject("permission"));
                    }
                    return permissions;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getPermissionList", e);
        }
    }

    /**
     * parse always returns null, so any successful reply becomes onSuccess(null).
     */
    public void remove(String messageId, PushNotificationResponseListener<Void> listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("platform", "android");
            args.put("messageId", messageId);
            args.put("zid", this.mUserSession.mZid);

            String stringArgs = args.toString();
            call("pushNotification.remove", stringArgs, new DAPIResponseHandler<Void>(this, "removeMessage", listener) {
                @Override
                public Void parse(String data) throws JSONException {
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call removeMessage", e);
        }
    }

    /**
     * The contact's appId is always the stored package name here, while addToContactList accepts
     * an override.
     */
    public void removeFromContactList(String token, FilterType filter, PushNotificationResponseListener<Boolean> listener) {
        JSONObject args = new JSONObject();
        JSONObject contact = new JSONObject();
        try {
            contact.put("appId", this.mPackageName);
            contact.put("token", token);

            args.put("platform", "android");
            args.put("contact", contact);
            args.put("zid", this.mUserSession.mZid);

            if (filter != null) {
                args.put("filter", filter.toString());
            }

            String stringArgs = args.toString();
            call("pushNotification.removeFromContactList", stringArgs, new DAPIResponseHandler<Boolean>(this, "removeDeviceFromList", listener) {
                @Override
                public Boolean parse(String data) {
                    return "null".equals(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call removeFromContactList", e);
        }
    }

    /**
     * The listener receives the reply's data string unchanged.
     */
    public void send(int messageType, String toZid, SocialUtil.SNID toSnid, JSONObject messageBody, final PushNotificationResponseListener<String> listener) {
        JSONObject args = new JSONObject();
        JSONObject sender = new JSONObject();
        JSONObject receiver = new JSONObject();
        try {
            sender.put("zid", this.mUserSession.mZid);
            // The sender's snid depends only on the session type: "24" for an AnonUserSession and
            // "18" otherwise.
            sender.put("snid", (this.mUserSession instanceof AnonUserSession) ? "24" : "18");

            receiver.put("zid", toZid);
            receiver.put("snid", toSnid);

            // The message type is sent as a decimal string, so 5 becomes "5".
            args.put("messageType", String.valueOf(messageType));
            args.put("sender", sender);
            args.put("receiver", receiver);
            args.put("messageBody", messageBody);

            // Logs the whole argument object at info level, including the message body.
            Log.i(TAG, "smac args: " + args.toString());

            String stringArgs = args.toString();
            call("pushNotification.send", stringArgs, new DAPIResponseHandler<String>(this, "sendNotification", listener) {
                @Override
                public String parse(String data) throws JSONException {
                    return data;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call sendNotification", e);
        }
    }

    /**
     * groupType must be non-null because toString is called on it; the boolean is sent as "on" or
     * "off" through getPermissionString.
     */
    public void setAppLevelPermission(PushNotification.GroupType groupType, boolean permission, PushNotification.PushNotificationResponseListener<Boolean> listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("platform", "android");
            args.put("zid", this.mUserSession.mZid);
            args.put("group", groupType.toString());
            args.put("permission", getPermissionString(permission));

            String stringArgs = args.toString();
            call("pushNotification.setAppLevelPermission", stringArgs, new DAPIResponseHandler<Boolean>(this, "setAppLevelPermission", listener) {
                @Override
                public Boolean parse(String data) throws JSONException {
                    return "null".equals(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setAppLevelPermission", e);
        }
    }

    /**
     * The arguments carry only platform, messageType and permission, and the reply data must parse
     * as a JSON object.
     */
    public void setMessageLevelPermission(int messageType, boolean permission, PushNotification.PushNotificationResponseListener<JSONObject> listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("platform", "android");
            args.put("messageType", String.valueOf(messageType));
            args.put("permission", getPermissionString(permission));

            String stringArgs = args.toString();
            call("pushNotification.setMessageLevelPermission", stringArgs, new DAPIResponseHandler<JSONObject>(this, "setMessageLevelPermission", listener) {
                @Override
                public JSONObject parse(String data) throws JSONException {
                    return new JSONObject(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setMessageLevelPermission", e);
        }
    }

    /**
     * Passing null clears the id, so later registrations leave out "skuId".
     */
    public void setMobileMasterGameId(String skuId) {
        this.mMobileMasterGameId = skuId;
    }

    /**
     * A null argument is ignored and the current package name is kept.
     */
    public void setPackageName(String packageName) {
        if (packageName != null) {
            this.mPackageName = packageName;
        }
    }

    /**
     * Builds the same arguments as setAppLevelPermission, but calls the user-level service method,
     * and true again means the data was "null".
     */
    public void setUserLevelPermission(PushNotification.GroupType groupType, boolean permission, PushNotification.PushNotificationResponseListener<Boolean> listener) {
        JSONObject args = new JSONObject();
        try {
            args.put("platform", "android");
            args.put("zid", this.mUserSession.mZid);
            args.put("group", groupType.toString());
            args.put("permission", getPermissionString(permission));

            String stringArgs = args.toString();
            call("pushNotification.setUserLevelPermission", stringArgs, new DAPIResponseHandler<Boolean>(this, "setUserLevelPermission", listener) {
                @Override
                public Boolean parse(String data) throws JSONException {
                    return "null".equals(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setUserLevelPermission", e);
        }
    }

}
