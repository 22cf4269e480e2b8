/*
 * Builds JSON payloads describing events for the current user and hands them to a DAPI client,
 * either as immediate calls whose answer goes to a listener passed with the call, or as queued
 * calls whose answer goes to the shared listener set by setTrackListener. One process-wide
 * instance is created by getSharedInstance from the user session of a social network id. The zid
 * kept in a static field is written into most payloads and can be replaced later by setZid or
 * switchSession. Each public log method takes an optional JSONObject of extra fields, puts its own
 * keys into it (overwriting same-named keys in the caller's object), and passes it to queue, while
 * buildSendKey, rebuildSendKey and logInstall use call instead. Private overloads accept the extra
 * fields as a JSON string, parse it and delegate to the public form.
 */
package com.meldelix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is the client, client id, network id and listener, while the zid and the
 * preferences are static and so shared by every instance and readable before one exists.
 */
public class Track {

    /**
     * Preferences key for the logInstall flag; once it holds true, logInstall sends nothing more
     * while that preferences file keeps the value.
     */
    private static final String LOGINSTALL_SUCCESS_KEY = "logInstall.success";
    /**
     * Name of the private SharedPreferences file opened by initSharedPreferences.
     */
    private static final String PREFERENCES_KEY = "com.meldelix.api.Track";
    private static final String TAG = "Track";

    /**
     * The single shared instance, read and written only under the Track.class lock in the two
     * getSharedInstance methods.
     */
    private static Track mTrack = null;
    /**
     * Static so setZid can change it without an instance; it is read each time a payload is built,
     * so a change affects only payloads built afterwards.
     */
    private static String mZid;
    /**
     * Client id added as "clientId" to every payload in call and queue.
     */
    private String mClientId;
    /**
     * Stays null when the constructor finds no session; call and queue then throw inside their try
     * blocks, so the exception is printed and nothing is sent.
     */
    private Track.TrackDapiClient mDapiClient;
    /**
     * Network id of the session being tracked, set by init and by switchSession.
     */
    private SNID mSnid;

    /**
     * Receives the answers of queued calls and the forwarded result of logInstall; null means
     * those answers are only logged.
     */
    TrackListener mListener;
    /**
     * Static and loaded once per process, so every instance reads and writes the same install
     * flag.
     */
    static SharedPreferences mPreferences;

    /**
     * The client, client id and zid are set only when a session exists for snid; the stored zid is
     * the session's zid.
     */
    private Track(final Context context, final String zid, final SNID snid) {
        UserSession userSession = UserSessionManager.getInstance(context).getSession(snid);
        if (null != userSession) {
            mDapiClient = new TrackDapiClient(this, context, "https://api.tracker.example/", snid);
            mClientId = ClientIdUtil.getClientId(context);
            init( userSession.mZid, snid );
        }
        // Preferences are opened whether or not a session was found, so logInstall can always read
        // its flag.
        initSharedPreferences( context );

    }

    private void initSharedPreferences(final Context context) {
        // The null check loads the file only the first time; later instances reuse the static
        // field.
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
    }

    private void init(String zid, SNID snid) {
        mZid = zid;
        mSnid = snid;
    }

    /**
     * Get the shared instance of Track, creating it on first use.
     * @param context 
     * @param zid 
     * @param snid 
     * @return the shared instance of Track
     */
    public static Track getSharedInstance(final Context context, final String zid, final SNID snid) {
        // The lock makes check-and-create atomic so two threads cannot build two instances. The
        // application context is used so the static singleton does not keep a shorter-lived
        // context alive. Once an instance exists, the arguments of later calls are ignored and the
        // existing instance is returned.
        synchronized (Track.class) {
            if (mTrack == null) {
                mTrack = new Track(context.getApplicationContext(), zid, snid);
            }
            return mTrack;
        }
    }
    
    /**
     * Get the shared instance of Track. 
     * @return the shared instance of Track
     */
    public static Track getSharedInstance() {
        // Returns null until the three-argument getSharedInstance has created the instance.
        synchronized (Track.class) {
            return mTrack;
        }
    }

    /**
     * Allows you to generate a unique, trackable SendKey
     * 
     * @param channel
     * @param argList
     * @param listener
     */
    private void buildSendKey(String channel, String argList, final TrackListener listener) throws JSONException {
        JSONObject json;

        // A null or empty string gives a null object, which the public overload replaces with an
        // empty one; text that is not a JSON object throws JSONException to the caller.
        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        buildSendKey(channel, json, listener);
    }

    /**
     * Allows you to generate a unique, trackable SendKey
     * 
     * @param channel
     * @param json
     * @param listener
     */
    public void buildSendKey(String channel, JSONObject json, final TrackListener listener) {
        // The caller's object is modified in place; "zid" and "channel" overwrite any values it
        // already held.
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", Track.mZid);
            json.put("channel", channel);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Sent through call rather than queue, so the answer goes to the listener passed here and
        // not to mListener.
        call("track.buildSendkey", json, listener);
    }

    /**
     * Adds the client id and sends the payload at once; the answer is reported to the listener
     * given, which may be null.
     */
    protected void call(final String method, final JSONObject json, final TrackListener listener) {
        try {
            json.put("clientId", mClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Any exception thrown while handing the call to the client is printed and dropped,
            // and the listener is not told.
            mDapiClient.call(method, json.toString(), new ResponseListener<DAPIResponse>() {

                @Override
                public void onSuccess(int responseCode, DAPIResponse response) {
                    Log.v(TAG, "for " + method + ", success at " + new Date() + ": responseCode=" + responseCode
                            + "\", data=\"" + response.toString() + "\"");
                    if (listener != null) {
                        try {
                            // A response received without transport error can still report failure
                            // in its content; that case is passed on as onError with code 0 and
                            // the whole response text, so the listener sees one error path for
                            // both.
                            if (!response.isSuccess()) {
                                listener.onError(method, 0, response.toString());
                            } else {
                                listener.onSuccess(method, response.getDataString());
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage,
                        DAPIResponse response) {
                    Log.v(TAG, "for " + method + ", error at " + new Date() + ": errorCode=" + errorCode
                            + ", errorMessage: \"" + errorMessage + "\", data=\"" + response + "\"");
                    if (listener != null) {
                        try {
                            // Exceptions thrown by the listener are caught and logged so they do
                            // not escape into the client's callback.
                            listener.onError(method, errorCode, errorMessage);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the network id given at construction or by the last successful switchSession.
     */
    public SNID getSocialNetworkId() {
        return mSnid;
    }

    
    /**
     * Records a friend action; the action is sent as its toString value and the list as a JSON
     * array under "friendZidList".
     */
    public void logAppFriend(TrackConstants.FriendAction action, final List<String> friendZidList, 
            JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("friendZidList", new JSONArray(friendZidList));
            json.put("action", action.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Queued, so the answer reaches mListener under method name "track.logAppFriend".
        queue("track.logAppFriend", json);
    }

    /**
     * The array is viewed as a list by Arrays.asList and the string parsed as in the other private
     * overloads.
     */
    private void logAppFriend(TrackConstants.FriendAction action, String[] friendZidList, String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logAppFriend(action, Arrays.asList(friendZidList), json);
    }

    /**
     * Unlike most log methods, a "zid" already present in the caller's object is kept, so the
     * event can name another user.
     */
    public void logAssociate(String attribute, String value1, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }

        try {
            // isNull is true both when the key is missing and when it holds JSON null; putOpt then
            // adds nothing if mZid itself is null.
            if (json.isNull("zid")) {
                json.putOpt("zid", mZid);
            }
            json.put("attribute", attribute);
            json.put("value1", value1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logAssociate", json);
    }

    private void logAssociate(String attribute, String value1,
            String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logAssociate(attribute, value1, json);
    }

    /**
     * Sends a named counter; the finished payload is written to the debug log before it is queued.
     */
    public void logCount(String counter, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("counter", counter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "count() al = " + json.toString());
        queue("track.logCount", json);
    }

    /**
     * Parses the optional extra-field string and delegates to the JSONObject form.
     */
    private void logCount(String counter, String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logCount(counter, json);
    }

    /**
     * Only "zid" is added, so every other field of the event must come from the caller's object.
     */
    public void logCountDetail(JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logCountDetail", json);
    }

    /**
     * Parses the optional extra-field string and delegates to the JSONObject form.
     */
    private void logCountDetail(String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logCountDetail(json);
    }

    /**
     * Arguments are stored under fixed keys, with username as "userName" and postalcode as "zip".
     * With org.json, putting a null value removes the key, so a null argument leaves that field
     * out and also drops a same-named value the caller supplied.
     */
    public void logDemographic(int age, String firstName, String lastName, String username, String gender,
            String email, String city, String state, String country, String postalcode, String locale,
            String timezone, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            // The age is an int, so this key is present on every call, with 0 when the caller
            // passes 0.
            json.put("age", age);
            json.put("firstName", firstName);
            json.put("lastName", lastName);
            json.put("userName", username);
            json.put("gender", gender);
            json.put("email", email);
            json.put("city", city);
            json.put("state", state);
            json.put("country", country);
            json.put("zip", postalcode);
            json.put("locale", locale);
            json.put("timezone", timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logDemographic", json);
    }

    /**
     * Parses the optional extra-field string and delegates; zipCode and local fill the "zip" and
     * "locale" fields.
     */
    private void logDemographic(int age, String firstName, String lastName, String username, String gender,
            String email, String city, String state, String country, String zipCode, String local,
            String timezone, String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logDemographic(age, firstName, lastName, username, gender, email, city, state, country,
                zipCode, local, timezone, json);
    }

    /**
     * Sends a permission key and the action's toString value.
     */
    public void logDirectPermission(final String key, final TrackConstants.PermissionAction action,
            JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("key", key);
            json.put("action", action.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logDirectPermission", json);
    }

    /**
     * Parses the optional extra-field string and delegates to the JSONObject form.
     */
    private void logDirectPermission(final String key, final TrackConstants.PermissionAction action,
            final String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logDirectPermission(key, action, json);
    }

    /**
     * The amount and currency are passed as strings and sent exactly as given, with no number
     * parsing.
     */
    public void logEconomy(String amount1, String currency1, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }

        try {
            json.put("zid", mZid);
            json.put("amount1", amount1);
            json.put("currency1", currency1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logEconomy", json);
    }

    /**
     * Parses the optional extra-field string and delegates to the JSONObject form.
     */
    private void logEconomy(String amount1, String currency1, String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logEconomy(amount1, currency1, json);
    }

    /**
     * Enum form; the type and subtype are sent as their toString values under the same keys as the
     * string form.
     */
    @Deprecated
    public void logGoodsPurchase(final String goods, final TrackConstants.GoodsType goodsType,
            final TrackConstants.GoodsSubType goodsSubType, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("goodsName", goods);
            json.put("goodsType", goodsType.toString());
            json.put("goodsSubType", goodsSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logGoodsPurchase", json);
    }

    /**
     * String form; goodsType and goodsSubType must be non-null, since toString on null throws
     * NullPointerException, which the JSONException handler below does not catch.
     */
    public void logGoodsPurchase(final String goods, final String goodsType, final String goodsSubType,
            JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("goodsName", goods);
            json.put("goodsType", goodsType.toString());
            json.put("goodsSubType", goodsSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logGoodsPurchase", json);
    }

    /**
     * Parses the optional extra-field string and delegates to the string form.
     */
    private void logGoodsPurchase(final String goods, final String goodsType, final String goodsSubType,
            final String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logGoodsPurchase(goods, goodsType, goodsSubType, json);
    }

    /**
     * Enum form of logGoodsUse; apart from the method name it builds the same payload as
     * logGoodsPurchase.
     */
    @Deprecated
    public void logGoodsUse(final String goods, final TrackConstants.GoodsType goodsType,
            final TrackConstants.GoodsSubType goodsSubType, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("goodsName", goods);
            json.put("goodsType", goodsType.toString());
            json.put("goodsSubType", goodsSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logGoodsUse", json);
    }

    /**
     * String form; goodsType and goodsSubType must be non-null for the same reason as in
     * logGoodsPurchase.
     */
    public void logGoodsUse(final String goods, final String goodsType, final String goodsSubType,
            JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("goodsName", goods);
            json.put("goodsType", goodsType.toString());
            json.put("goodsSubType", goodsSubType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logGoodsUse", json);
    }

    /**
     * Parses the optional extra-field string and delegates to the string form.
     */
    private void logGoodsUse(final String goods, final String goodsType, final String goodsSubType,
            final String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logGoodsUse(goods, goodsType, goodsSubType, json);
    }

    /**
     * Sent only while the preferences flag is false, and through call so its own listener can set
     * the flag. On error the flag stays false, so a later logInstall tries again; two calls made
     * before the first answer arrives are both sent, because the flag changes only on success.
     */
    public void logInstall(String channel, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!mPreferences.getBoolean(LOGINSTALL_SUCCESS_KEY, false)) {
            // The inner listener forwards both outcomes to mListener, which it reads when the
            // answer arrives, not when the call is made.
            call("track.logInstall", json, new TrackListener() {

                @Override
                public void onError(String method, int errorCode, String errorMessage) {
                    Log.v(TAG, "for " + method + ", success at " + new Date() + ", error: "
                            + errorCode + ", errorMessage=\"" + errorMessage + "\"");
                    if (mListener != null) {
                        mListener.onError(method, errorCode, errorMessage);
                    }
                }

                @Override
                public void onSuccess(String method, String data) {
                    // commit writes the flag synchronously, so it is stored before mListener is
                    // told of the success.
                    mPreferences.edit().putBoolean(LOGINSTALL_SUCCESS_KEY, true).commit();
                    Log.v(TAG, "for " + method + ", success at " + new Date() + ", data=\"" + data + "\"");
                    if (mListener != null) {
                        mListener.onSuccess(method, data);
                    }
                }
            });
        }
    }

    /**
     * Parses the optional extra-field string and delegates to the JSONObject form.
     */
    private void logInstall(String channel, String argList)
            throws JSONException {

        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logInstall(channel, json);
    }

    /**
     * Pairs the current zid with the send key the install came from.
     */
    public void logInstallSendKey(String sendKey, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logInstallSendKey", json);
    }

    private void logInstallSendKey(String sendKey, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logInstallSendKey(sendKey, json);
    }

    /**
     * Sends the given language string unchanged under "language".
     */
    public void logLanguage(String language, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logLanguage", json);
    }

    private void logLanguage(String language, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logLanguage(language, json);
    }

    /**
     * The level is a string and is sent as given.
     */
    public void logLevel(String level, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logLevel", json);
    }

    private void logLevel(String level, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logLevel(level, json);
    }

    /**
     * "sendKey" is always set to the empty string here, replacing any send key the caller put in
     * the object.
     */
    public void logMessage(final List<String> toZidList, String channel, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("sendKey", "");
            json.put("toZidList", new JSONArray(toZidList));
            json.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessage", json);
    }

    /**
     * The array is viewed as a list by Arrays.asList and the optional extra-field string is parsed
     * before delegating.
     */
    private void logMessage(final String[] toZids, String channel, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logMessage(Arrays.asList(toZids), channel, json);
    }

    /**
     * Only "zid" is added; the click details come from the caller's object.
     */
    public void logMessageClick(JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageClick", json);
    }

    private void logMessageClick(String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logMessageClick(json);
    }

    /**
     * Sends the current zid with the send key of the clicked message.
     */
    public void logMessageClickSendKey(String sendKey, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageClickSendKey", json);
    }

    private void logMessageClickSendKey(String sendKey, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logMessageClickSendKey(sendKey, json);
    }

    /**
     * No "zid" is added here; the payload names only the send key and the io argument, which is
     * stored under "status".
     */
    public void logMessageSendKey(String sendKey, String io, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("sendKey", sendKey);
            json.put("status", io);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMessageSendKey", json);
    }

    private void logMessageSendKey(String sendKey, String io, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logMessageSendKey(sendKey, io, json);
    }

    /**
     * Only "zid" is added; the milestone details come from the caller's object.
     */
    public void logMilestone(JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logMilestone", json);
    }

    private void logMilestone(String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logMilestone(json);
    }

    /**
     * Sends a friend count with the metric's toString value; the int count is present on every
     * call.
     */
    public void logNumFriends(int numFriends, final TrackConstants.FriendMetric metric, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("metric", metric.toString());
            json.put("numFriends", numFriends);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logNumFriends", json);
    }

    private void logNumFriends(int numFriends, final TrackConstants.FriendMetric metric, final String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logNumFriends(numFriends, metric, json);
    }

    /**
     * Like logEconomy but also sends the provider's toString value under "provider".
     */
    public void logPayment(String amount1, String currency1, final TrackConstants.PaymentProvider provider,
            JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("amount1", amount1);
            json.put("currency1", currency1);
            json.put("provider", provider.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logPayment", json);
    }

    private void logPayment(String amount1, String currency1, final TrackConstants.PaymentProvider provider,
            final String argList) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logPayment(amount1, currency1, provider, json);
    }

    /**
     * Only the metric's toString value and the zid are added; any measured value must come from
     * the caller's object.
     */
    public void logPerf(TrackConstants.PerfMetric metric, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("metric", metric.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logPerf", json);
    }

    private void logPerf(TrackConstants.PerfMetric metric, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logPerf(metric, json);
    }

    /**
     * Start and end timestamps are strings sent as given; no ordering between them is checked
     * here.
     */
    public void logSession(String startTs, String endTs, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("startTs", startTs);
            json.put("endTs", endTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logSession", json);
    }

    private void logSession(String startTs, String endTs, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logSession(startTs, endTs, json);
    }

    /**
     * The action is a free string, unlike logAppFriend, and the targets go into a JSON array.
     */
    public void logSocial(String action, final List<String> targetZidList, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("action", action);
            json.put("targetZidList", new JSONArray(targetZidList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logSocial", json);
    }

    /**
     * The array is viewed as a list by Arrays.asList and the optional extra-field string is parsed
     * before delegating.
     */
    private void logSocial(String action, String[] targetZids, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logSocial(action, Arrays.asList(targetZids), json);
    }

    /**
     * Only "zid" is added; any further fields come from the caller's object.
     */
    public void logUninstall(JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logUninstall", json);
    }

    private void logUninstall(String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logUninstall(json);
    }

    /**
     * The ua argument is stored under "userAgent".
     */
    public void logUserAgent(String ua, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("userAgent", ua);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logUserAgent", json);
    }

    private void logUserAgent(String ua, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logUserAgent(ua, json);
    }

    /**
     * Only "zid" is added; any further fields come from the caller's object.
     */
    public void logVisit(JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logVisit", json);
    }

    private void logVisit(String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logVisit(json);
    }

    /**
     * Sends the current zid with the send key that led to the visit.
     */
    public void logVisitSendKey(String sendKey, JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("zid", mZid);
            json.put("sendKey", sendKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue("track.logVisitSendKey", json);
    }

    private void logVisitSendKey(String sendKey, String argList)
            throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        logVisitSendKey(sendKey, json);
    }

    // / batch support 

    protected void queue(final String method, final JSONObject json) {
        // Adds the client id, the one key common to every queued payload.
        try {
            json.put("clientId", mClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "track call argList: " + json);
        try {
            // A new response listener is set on the client before each enqueue and captures this
            // call's method name, which is what it reports to mListener.
            mDapiClient.setNonImmediateResponseListener(new ResponseListener<DAPIResponse>() {

                @Override
                public void onSuccess(int responseCode, DAPIResponse response) {
                    Log.v(TAG, "response for track call, success at " + new Date() + ": responseCode=" + responseCode
                            + "\", data=\"" + response.toString() + "\"");
                    if (mListener != null) {
                        try {
                            // Same split as in call: a response whose content reports failure
                            // becomes onError with code 0 and the full response text.
                            if (!response.isSuccess()) {
                                Log.d(TAG, "content is not successfull");
                                mListener.onError(method, 0, response.toString());
                            } else {
                                mListener.onSuccess(method, response.getDataString());
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage,
                        DAPIResponse response) {
                    Log.v(TAG, "response for track call, error at " + new Date() + ": errorCode=" + errorCode
                            + ", errorMessage: \"" + errorMessage + "\", data=\"" + response + "\"");
                    if (mListener != null) {
                        try {
                            // Exceptions thrown by the shared listener are caught and logged so
                            // they do not escape into the client.
                            mListener.onError(method, errorCode, errorMessage);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

            });
            // Only enqueues the call; when it is actually sent is decided by the client.
            mDapiClient.queue(method, json.toString());
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for a replacement send key; no "zid" is added, and the answer goes to the given
     * listener through call.
     */
    public void rebuildSendKey(final String sendKeyOld, JSONObject json, final TrackListener listener) {
        if (null == json) {
            json = new JSONObject();
        }
        try {
            json.put("sendKeyOld", sendKeyOld);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        call("track.rebuildSendKey", json, listener);
    }

    /**
     * Parses the optional extra-field string and delegates to the JSONObject form.
     */
    private void rebuildSendKey(final String sendKeyOld, final String argList,
            final TrackListener listener) throws JSONException {
        JSONObject json;

        if (!TextUtils.isEmpty(argList)) {
            json = new JSONObject(argList);
        } else {
            json = null;
        }

        rebuildSendKey(sendKeyOld, json, listener);
    }

    /**
     * Replaces the listener for queued answers and logInstall; null stops those notifications.
     */
    public void setTrackListener(final TrackListener listener) {
        this.mListener = listener;
    }

    /**
     * Static, so it works before any instance exists and applies to every payload built
     * afterwards.
     */
    public static void setZid(final String zid) {
        mZid = zid;
    }

    /**
     * Builds a fresh object holding only the IP, so no "zid" is sent with it.
     */
    public void setUserIp(final String userIp) {
        final JSONObject json = new JSONObject();
        try {
            json.put("userIp", userIp);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        queue("track.setUserIp", json);
    }

    /**
     * Returns false and leaves all state unchanged when no session exists for snid. On success it
     * points the shared instance's client at the new network, then updates mSnid and the static
     * zid under this instance's lock.
     */
    public boolean switchSession(final Context context, final SNID snid) {
        synchronized (this) {
            final UserSession userSession = UserSessionManager.getInstance(context.getApplicationContext()).getSession(
                    snid);
            if (null == userSession) {
                return false;
            } else {
                mTrack.mDapiClient.setSocialNetworkId(snid);
                mSnid = snid;
                Track.setZid(userSession.mZid);
                return true;
            }
        }
    }

    /**
     * Hears the answer of a track call: the method name with the answer's data, or with the error.
     */
    public interface TrackListener {
        /**
         * errorCode is 0 when the reply arrived but its content reported failure; errorMessage
         * then holds the response text.
         */
        void onError(String method, int errorCode, String errorMessage);

        /**
         * data is the response's data string as returned by getDataString.
         */
        void onSuccess(String method, String data);
    }

    /**
     * The DAPI client sending the track calls, on the session of the tracked network.
     */
    static class TrackDapiClient extends DAPIClient {
        final Track mTrack;

        /**
         * Passes the context, base address and network id to the DAPIClient constructor and keeps
         * the owning Track.
         */
        TrackDapiClient(Track track, Context context, String url, SNID snid) {
            super(context, url, snid);
            mTrack = track;
        }
    }

    /**
     * @hide
     */
    static class TrackJNIListener implements Track.TrackListener {

        private TrackJNIListener() {
        }

        /**
         * A null data argument and a non-null error text tell the native side this is the failure
         * case.
         */
        @Override
        public void onError(String errorMsg, int errorCode, String data) {
            // The first listener parameter receives the method name. It is passed through as
            // errorMsg.
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, errorMsg, null, errorCode, data);
        }

        @Override
        public void onSuccess(String errorMsg, String data) {
            // An error code of 0 and a null error text tell the native side the call succeeded.
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, errorMsg, data, 0, null);
        }

        /**
         * Implemented in native code; the two pointers identify the callback and its context
         * there.
         */
        public native void notifyOnComplete(long runnablePointer, long platformContextPointer, String errorMsg,
                String data, int errorCode, String errorCodeMessage);

        /**
         * Both pointers start at 0 and are passed unchanged to every notifyOnComplete call.
         */
        private long mCallbackFunctionPointer = 0;
        private long mCallbackContextPointer = 0;

    }

}
