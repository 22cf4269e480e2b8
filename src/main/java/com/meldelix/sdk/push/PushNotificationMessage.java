/*
 * Holds the fields of a push notification and converts them to and from JSON. format builds the
 * request object: the template variables go under "vars", and per-platform payloads go under
 * "android" and "ios", built by formatAndroid and formatIOS. Each of those nests an appData
 * object, which is a copy of the stored app data plus the message type and the optional user data.
 * parse works the other way on a received payload: it reads the alert and badge from its "android"
 * object, strips that object and the top-level "et" and "ud" keys, and keeps the rest as app data.
 * JSON errors are logged rather than thrown, so callers may get partly filled results.
 */
package com.meldelix.sdk.push;

import android.os.Bundle;

import com.meldelix.core.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data that will be sent with a push message.
 */
public class PushNotificationMessage {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = PushNotificationMessage.class.getSimpleName();

    /**
     * Key of the nested app data object, used inside both the android and the iOS request
     * payloads.
     */
    private static final String PAYLOAD_JSON_KEY_APP_DATA = "appData";

    /**
     * Top-level keys of the object returned by format, alongside the "android" key below.
     */
    private static final String PAYLOAD_JSON_KEY_TEMPLATE_VARS = "vars";
    private static final String PAYLOAD_JSON_KEY_IOS_PAYLOAD = "ios";

    // these are the fields that we send as push notification request
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_MESSAGE = "message";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_SANDBOX = "sandbox";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_UDID_FILTER = "udIdFilter";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_CLIENTID_FILTER = "clientIdFilter";
    /**
     * Written from getExpiry as-is; no unit conversion is done in this class.
     */
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_EXPIRY_IN_UTC_SECS = "expiry";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_BUNDLE_ID_FILTER = "bundleIdFilter";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_SOUND = "sound";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_BADGE_COUNT = "badgeCount";

    // these are the fields that we get as push notification response
    private static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
    /**
     * parse reads "et" and "ud" from the top level of the received JSON, while "alert" and "badge"
     * are read from inside its "android" object.
     */
    private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
    private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";

    // these are the fields that we send as push notification request
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_MESSAGE = "message";
    /**
     * The android payload encodes sandbox as "1" or "0", whereas formatIOS writes "true" or
     * "false".
     */
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_SANDBOX = "sandbox";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_PACKAGE_NAME_FILTER = "packageNameFilter";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_COLLAPSE_KEY = "collapseKey";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_UDID_FILTER = "udIdFilter";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_CLIENTID_FILTER = "clientIdFilter";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_EXPIRY_IN_UTC_SECS = "expiry";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT = "transport";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_BADGE_COUNT = "badgeCount";

    /**
     * formatAndroid writes c2dm first and replaces it with gcm when usesGCM is set, which is the
     * default.
     */
    private static final String TRANSPORT_C2DM = "c2dm";
    private static final String TRANSPORT_GCM = "gcm";

    // these are the fields that go into the app data of the request
    private static final String PAYLOAD_JSON_KEY_ANDROID_APPDATA_MESSAGE_TYPE = "et";
    private static final String PAYLOAD_JSON_KEY_ANDROID_APPDATA_USERDATA = "ud";

    /**
     * Same strings as the android app data keys, so both platforms receive identical appData
     * contents.
     */
    private static final String PAYLOAD_JSON_KEY_IOS_APPDATA_MESSAGE_TYPE = "et";
    private static final String PAYLOAD_JSON_KEY_IOS_APPDATA_USERDATA = "ud";

    /**
     * Set only through its setter; neither format nor parse reads or writes it.
     */
    private String mFromSenderId = null;
    /**
     * Stays null until addVarData or setTemplateVariables is called; with org.json, putting a null
     * value drops the key, so the result then has no "vars" entry.
     */
    private JSONObject mTemplateVariables;
    /**
     * Created lazily by addAppData; after parse, this is the caller's own received JSON object,
     * not a copy.
     */
    private JSONObject mAppData;
    private boolean useSandbox;
    /**
     * Always sent to both platforms, so an unset count goes out as 0.
     */
    private int mBadgeCount;
    private String mSound;

    private String mPackageNameFilter;
    private String miOSBundleIdFilter;
    private String mUdIdFilter;
    private String mClientIdFilter;
    /**
     * Defaults to 0 and is always written to both payloads.
     */
    private long mExpiry;

    private String mCollapseKey = null;
    /**
     * True by default, so requests use the gcm transport unless setUsesGCM(false) is called.
     */
    private boolean usesGCM = true;

    private String mMessage;
    private String mUserData;
    /**
     * Always written as "et" in appData; defaults to 0.
     */
    private int mMessageType;

    public PushNotificationMessage() {
    }

    public PushNotificationMessage(Bundle extras) {
    }

    /**
     * Puts a string value, and on a JSONException only logs it, leaving the node as it was.
     */
    private void addKeyValue(final JSONObject node, final String key, final String value) {
        try {
            node.put(key, value);
        } catch (JSONException e) {
            Log.e( TAG, "Unable to set '" + value + "' on key '" + key + "' for object '" + node + "': " + e.getMessage());
        }
    }

    /*
     * Builds the push server request: template vars plus the android and iOS payloads.
     */
    public static JSONObject format( final PushNotificationMessage message ) {
        JSONObject result = new JSONObject();

        // set the object
        try {
            // Each helper catches its own JSONException, so any of these may return a partly
            // filled object.
            JSONObject templateVars = formatVars( message );
            JSONObject androidPayload = formatAndroid( message );
            JSONObject iOSPayload = formatIOS( message );

            result.put( PAYLOAD_JSON_KEY_TEMPLATE_VARS, templateVars );
            result.put( PAYLOAD_JSON_KEY_ANDROID_PAYLOAD, androidPayload );
            result.put( PAYLOAD_JSON_KEY_IOS_PAYLOAD, iOSPayload );

            // Verbose log of the complete request body.
            Log.v(TAG, "PushNotificationMessage:format " + result);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to format exception", e);
        }

        // Returned even when a put failed, in which case some keys may be missing.
        return result;
    }

    private static JSONObject formatAndroid( final PushNotificationMessage message ) {
        JSONObject androidPayload = new JSONObject();

        try {

            // set the various keys that go in the android payload json object
            if( null != message.getMessage() ) {
                // The message key is left out entirely when no message is set.
                androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_MESSAGE, message.getMessage() );
            }

            androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_BADGE_COUNT, message.getBadgeCount() );

            // For example, useSandbox true gives "1", and the default false gives "0".
            String sandbox = message.isUseSandbox() ? "1" : "0";
            androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_SANDBOX, sandbox );

            if( null != message.getCollapseKey() ) {
                // The collapse key is sent only in the android payload, and only when set.
                androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_COLLAPSE_KEY, message.getCollapseKey() );
            }

            if( null != message.getPackageNameFilter() ) {
                // The package name filter is android-only; the iOS payload uses the bundle id
                // filter instead.
                androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_PACKAGE_NAME_FILTER, message.getPackageNameFilter() );
            }

            if( null != message.getUdIdFilter() ) {
                androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_UDID_FILTER, message.getUdIdFilter() );
            }

            if( null != message.getClientIdFilter() ) {
                androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_CLIENTID_FILTER, message.getClientIdFilter() );
            }

            // Always present; 0 when no expiry was set.
            androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_EXPIRY_IN_UTC_SECS, message.getExpiry() );

            androidPayload.put( PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT, TRANSPORT_C2DM );
            if (message.isUsesGCM()) {
                // Overwrites the c2dm value just written: with usesGCM true the final value is
                // "gcm", and with false it stays "c2dm".
                androidPayload.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT, TRANSPORT_GCM);
            }
            // Reads back the transport value just set, which is always present at this point.
            Log.d(TAG, "Android Transport is set to " + androidPayload.get(PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT));

            JSONObject appData = formatAndroidAppData( message );
            // A fresh appData object is built for each payload, so the android and iOS payloads
            // never share one instance.
            androidPayload.put( PAYLOAD_JSON_KEY_APP_DATA, appData );

        } catch (JSONException je) {
            Log.e(TAG, "error formatting android data ", je);
        }

        return androidPayload;
    }

    private static JSONObject formatAndroidAppData( final PushNotificationMessage message ) {

        JSONObject appData = new JSONObject();

        try {

            Log.d( TAG, "PushNotificationMessage appData is " + (null == message.getAppData() ? "<null>" : message.getAppData().toString() ) );

            // first populate from app data that they might have sent
            if( null != message.getAppData() ) {
                // Copies every top-level key into a new object so that the puts below do not alter
                // mAppData; nested values are the same objects, not copies.
                Iterator<String> iter = message.getAppData().keys();
                while( iter.hasNext() ) {
                    String key = iter.next();
                    appData.put( key, message.getAppData().get(key) );
                }
            }

            // now put in user data, and message type
            appData.put( PAYLOAD_JSON_KEY_ANDROID_APPDATA_MESSAGE_TYPE, message.getMessageType() );
            // The order matters: because these puts come after the copy, an "et" key in the app
            // data is always replaced by getMessageType, and a "ud" key is replaced only when user
            // data is non-null. For example, app data {"et":5} with message type 2 yields "et":2.
            if( null != message.getUserData() ) {
                appData.put( PAYLOAD_JSON_KEY_ANDROID_APPDATA_USERDATA, message.getUserData() );
            }
        } catch ( JSONException je ) {
            Log.e(TAG, "error formatting android data ", je);
        }

        return appData;

    }

    private static JSONObject formatIOS( final PushNotificationMessage message ) {

        JSONObject iOS = new JSONObject();

        try {
            if( null != message.getMessage() ) {
                iOS.put( PAYLOAD_JSON_KEY_IOS_REQUEST_MESSAGE, message.getMessage() );
            }

            // Badge count is sent even when 0.
            iOS.put( PAYLOAD_JSON_KEY_IOS_REQUEST_BADGE_COUNT, message.getBadgeCount() );

            if( null != message.getSound() ) {
                // Sound is carried only in the iOS payload.
                iOS.put( PAYLOAD_JSON_KEY_IOS_REQUEST_SOUND, message.getSound() );
            }

            // Sent as a string "true" or "false" rather than a JSON boolean.
            iOS.put( PAYLOAD_JSON_KEY_IOS_REQUEST_SANDBOX, Boolean.toString(message.isUseSandbox()) );
            iOS.put( PAYLOAD_JSON_KEY_IOS_REQUEST_EXPIRY_IN_UTC_SECS, message.getExpiry() );

            if( null != message.getIOSBundleIdFilter() ) {
                // Bundle id filter is the iOS counterpart of the android package name filter.
                iOS.put( PAYLOAD_JSON_KEY_IOS_REQUEST_BUNDLE_ID_FILTER, message.getIOSBundleIdFilter() );
            }

            if( null != message.getUdIdFilter() ) {
                iOS.put( PAYLOAD_JSON_KEY_IOS_REQUEST_UDID_FILTER, message.getUdIdFilter() );
            }

            if( null != message.getClientIdFilter() ) {
                iOS.put( PAYLOAD_JSON_KEY_IOS_REQUEST_CLIENTID_FILTER, message.getClientIdFilter() );
            }

            // Built by a separate but identical routine, so it is a distinct object from the
            // android appData.
            JSONObject appData = formatIOSAppData( message );
            iOS.put( PAYLOAD_JSON_KEY_APP_DATA, appData );
        } catch (JSONException je) {
            Log.e(TAG, "error formatting android data ", je);
        }

        return iOS;

    }

    // TODO: This function is exactly same as that of formatAndroidAppData.
    // Please move this into a new function - appendAppData(node,message)
    private static JSONObject formatIOSAppData( final PushNotificationMessage message ) {

        // Mirrors formatAndroidAppData, including the rule that "et" is always overwritten and
        // "ud" only when user data is non-null.
        JSONObject appData = new JSONObject();
        try {
            Log.d( TAG, "PushNotificationMessage appData is " + (null == message.getAppData() ? "<null>" : message.getAppData().toString() ) );

            // first populate from app data that they might have sent
            if( null != message.getAppData() ) {
                Iterator<String> iter = message.getAppData().keys();
                while( iter.hasNext() ) {
                    String key = iter.next();
                    appData.put( key, message.getAppData().get(key) );
                }
            }

            // now put in user data, and message type
            appData.put( PAYLOAD_JSON_KEY_IOS_APPDATA_MESSAGE_TYPE, message.getMessageType() );
            if( null != message.getUserData() ) {
                appData.put( PAYLOAD_JSON_KEY_IOS_APPDATA_USERDATA, message.getUserData() );
            }
        } catch ( JSONException je ) {
            Log.e(TAG, "error formatting android data ", je);
        }

        return appData;

    }

    private static JSONObject formatVars( final PushNotificationMessage message ) {
        // the template vars are passed on as they are, in JSON form
        Log.d( TAG, "PushNotificationMessage vars is " + (null == message.getTemplateVariables() ? "<null>" : message.getTemplateVariables().toString() ) );
        // Returns the stored object itself, so later addVarData calls change the "vars" entry of a
        // result that was already formatted.
        return message.getTemplateVariables();
    }


    // parses a received push payload; the passed json is modified and kept as app data
    public static PushNotificationMessage parse( JSONObject responseJson ) {

        PushNotificationMessage pushMessage = new PushNotificationMessage();

        // parse the json and store the data in the pushMessage object
        try {
            // responseJson must be non-null: toString is called here, and only JSONException is
            // caught.
            Log.v( TAG, "PushNotificationMessage::parse json " + responseJson.toString() );

            // Throws JSONException if "android" is missing or is not an object; then the catch
            // below returns a message with default fields, and responseJson is left untouched.
            JSONObject androidPayload = responseJson.getJSONObject( PAYLOAD_JSON_KEY_ANDROID_PAYLOAD );

            // optString yields "" when there is no alert, so the parsed message is an empty
            // string, never null, and a later format would send "message":"".
            pushMessage.setMessage( androidPayload.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE) );
            pushMessage.setBadgeCount( androidPayload.optInt(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE,0) );

            // expect the message type and user data to be all in the json
            responseJson.remove( PAYLOAD_JSON_KEY_ANDROID_PAYLOAD );
            // Read only after the android object has been removed, from the top level, defaulting
            // to 0.
            pushMessage.setMessageType( responseJson.optInt(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE,0) );
            responseJson.remove( PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE );
            pushMessage.setUserData( responseJson.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA) );
            // After these removals, the caller's object itself becomes the app data. For example,
            // {"android":{"alert":"hi"},"et":3,"ud":"x","k":"v"} leaves app data {"k":"v"},
            // message "hi", type 3 and user data "x".
            responseJson.remove( PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA );

            // all the rest is "appData"
            pushMessage.setAppData( responseJson );
        } catch( JSONException je ) {
            // In practice reached when the "android" object is absent, so the partly built message
            // is still returned.
            Log.e(TAG, "error parsing", je);
        }

        return pushMessage;

    }

    /**
     * Creates the app data object on first use; later calls add to it, and an existing key is
     * replaced.
     */
    public void addAppData( final String key, final String value ) {
        if( null == mAppData ) {
            mAppData = new JSONObject();
        }
        addKeyValue( mAppData, key, value);
    }

    /**
     * Same lazy creation for the template variables that format sends under "vars".
     */
    public void addVarData( final String key, final String value ) {
        if( null == mTemplateVariables ) {
            mTemplateVariables = new JSONObject();
        }
        addKeyValue( mTemplateVariables, key, value );
    }

    @Deprecated
    public JSONObject getAppData() {
        // Returns the live object, not a copy, so changes made through it also show up in later
        // format calls.
        return this.mAppData;
    }

    public int getBadgeCount() { return this.mBadgeCount; }

    public String getClientIdFilter() {
        return mClientIdFilter;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public long getExpiry() {
        return mExpiry;
    }

    public String getFromSenderId() {
        return this.mFromSenderId;
    }

    public String getIOSBundleIdFilter() {
        return this.miOSBundleIdFilter;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public String getPackageNameFilter() {
        return mPackageNameFilter;
    }

    public String getSound() {
        return mSound;
    }

    public JSONObject getTemplateVariables() {
        return mTemplateVariables;
    }

    public String getUdIdFilter() {
        return mUdIdFilter;
    }

    public String getUserData() {
        return mUserData;
    }

    public boolean isUseSandbox() {
        return useSandbox;
    }

    public boolean isUsesGCM() {
        return usesGCM;
    }

    @Deprecated
    public void setAppData( JSONObject appData ) {
        // Stores the reference itself; later addAppData calls write into the object passed here.
        this.mAppData = appData;
    }

    public void setBadgeCount( final int badgeCount ) {
        this.mBadgeCount = badgeCount;
    }

    public void setClientIdFilter(String clientIdFilter) {
        mClientIdFilter = clientIdFilter;
    }

    public void setCollapseKey(String collapseKey) {
        mCollapseKey = collapseKey;
    }

    public void setExpiry(long expiry) {
        mExpiry = expiry;
    }

    public void setFromSenderId(String id) {
        mFromSenderId = id;
    }

    public void setIOSBundleIdFilter( final String bundleIdFilter ) {
        this.miOSBundleIdFilter = bundleIdFilter;
    }

    public void setMessage(final String message) {
        mMessage = message;
    }

    public void setMessageType(final int mesageType) {
        // Any int is accepted and sent unchanged as "et".
        mMessageType = mesageType;
    }

    public void setPackageNameFilter(String packageName) {
        mPackageNameFilter = packageName;
    }

    public void setSound( final String sound ) {
        mSound = sound;
    }

    public void setTemplateVariables( JSONObject templateVars ) {
        // Replaces any variables added so far; a null here makes format omit "vars".
        this.mTemplateVariables = templateVars;
    }

    public void setUdIdFilter(String udid) {
        mUdIdFilter = udid;
    }

    public void setUseSandbox( final boolean useSandbox ) {
        this.useSandbox = useSandbox;
    }

    public void setUserData(String userData) {
        mUserData = userData;
    }

    public void setUsesGCM(boolean usesGCM) {
        // Passing false makes formatAndroid leave the transport as "c2dm".
        this.usesGCM = usesGCM;
    }
}
