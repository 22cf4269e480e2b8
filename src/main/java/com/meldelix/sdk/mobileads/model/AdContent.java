/*
 * Parses one ad-content JSON object into a value object whose fields are read once in the
 * constructor. Fields are read with opt getters, so absent keys yield 0, empty strings or the
 * given fallbacks. The nested enums map string tokens to types case-insensitively and fall back to
 * a fixed constant. Json and XPromoJson hold the key names. For the xnewstab content class, the
 * payload is also parsed as JSON to read the auto-roll and badging settings.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdContent {

    private final long mId;
    private final PayloadType mPayloadType;
    private final String mPayload;
    private final String mPayloadBaseUrl;
    private final String m3pUserId;
    private final String mVic;
    private final String mOfferText;
    private final String mOfferSubText;
    private final int mHeight;
    private final int mWidth;
    private final int mBitrate;
    private final String mSubType;
    private final ProgressType mVideoProgressType;
    private final ContentClass mContentClass;
    private float mOpacity = 1.0F; //default to 100%
    private int mAutoRoll;
    private boolean mBadging;

    private final static String HTTP_MODIFIER = "http:";


    /**
     * Throws JSONException when json is null. For xnewstab content, it also throws when the
     * payload is not a JSON object or when a badging object lacks its inner badging key.
     */
    public AdContent(final JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("json is null");
        }
        mId = json.optLong(Json.ID);
        mHeight = json.optInt(Json.HEIGHT);
        mWidth = json.optInt(Json.WIDTH);
        mSubType = json.optString(Json.SUBTYPE);
        // mPayloadType must be assigned before processPayload runs, because processPayload decides
        // through getPayloadType() whether to rewrite the URL.
        mPayloadType = PayloadType.getPayloadTypeForJsonValue(json.optString(Json.PAYLOAD_TYPE));
        mPayload = processPayload(json.optString(Json.PAYLOAD));
        // Unlike the other string fields, this one is null rather than empty when the key is
        // absent.
        mPayloadBaseUrl = json.optString(Json.PAYLOAD_BASE_URL, null);
        mBitrate = json.optInt(Json.BITRATE);
        mOfferText = json.optString(Json.TEXT);
        mOfferSubText = json.optString(Json.SUBTEXT);
        mVideoProgressType = ProgressType.getProgressTypeForJsonValue(json.optString(Json.VIDEO_PROGRESS_TYPE));
        mContentClass = ContentClass.getContentClassForJsonValue(json.optString(Json.CLASS));
        // The primary vendor key wins, the w2e key is the fallback, and an empty string results
        // when both are absent.
        mVic = json.optString(Json.VENDOR_INTEGRATION_CODE, json.optString(Json.W2E_VENDOR_INTEGRATION_CODE));
        m3pUserId = json.optString(Json.THIRD_PARTY_USER_ID);
        // Clamps the percentage to 0..100, then scales it to a fraction. For example, 40 gives
        // 0.4, 150 gives 1.0, -5 gives 0.0, and a missing key gives 1.0.
        mOpacity = Math.max(0, Math.min(100, json.optInt(Json.BACKGROUND_OPACITY, 100) ) ) / 100f;

        if (mContentClass != null && mContentClass == ContentClass.XPROMO_NEWSTAB) {
            //Parse xpromo related information from the payload
            JSONObject payloadJson = new JSONObject(json.optString(Json.PAYLOAD));
            if (payloadJson != null) {
                // Yields 0 when the payload has no autoRoll key.
                mAutoRoll = payloadJson.optInt(XPromoJson.AUTO_ROLL);
                JSONObject badgingJson = payloadJson.optJSONObject(XPromoJson.BADGING);
                //"On" value turns on the badging
                if (badgingJson != null && badgingJson.getString(XPromoJson.BADGING).equalsIgnoreCase("on")) {
                    mBadging = true;
                }
            }
        }
    }

    /**
     * If we received a protocol-relative URL, prepend http: to it so that it works
     */
    private String processPayload(String pPayload) {
        //normalize Urls starting with // by putting http: in front of them
        if (getPayloadType() == PayloadType.URL) {
            if ((pPayload != null && pPayload.length() > 0)) {
                if (pPayload.startsWith("//")) {
                    return HTTP_MODIFIER + pPayload;
                }
            }
        }

        return pPayload;
    }

    public String get3pUserId() { return m3pUserId; }
    public int getAutoRoll() { return mAutoRoll; }
    public boolean getBadging() { return mBadging; }
    public int getBitrate() { return mBitrate; }
    public ContentClass getContentClass() { return mContentClass; }
    public int getHeight() { return mHeight; }
    public long getId() { return mId; }
    public String getOfferSubText() { return mOfferSubText; }
    public String getOfferText() { return mOfferText; }
    public float getOpacity() { return mOpacity; }
    public String getPayload() { return mPayload; }
    public String getPayloadBaseUrl() { return mPayloadBaseUrl; }
    public PayloadType getPayloadType() { return mPayloadType; }
    public String getSubType() { return mSubType; }
    public String getVic() { return mVic; }
    public ProgressType getVideoProgressType() { return mVideoProgressType; }
    public int getWidth() { return mWidth; }

    /**
     * Content classes matched against the "class" value.
     */
    public enum ContentClass {
        CONTENT ("content"),
        BRANDED_ASSET ("brandedAsset"),
        THIRDPARTY ("thirdParty"),
        UNSUPPORTED ("unsupported"),
        XPROMO_NEWSTAB ("xnewstab"),
        PROMPT ("prompt");

        private final String mJsonValue;

        private ContentClass(final String jsonValue) {
            mJsonValue = jsonValue;
        }

        /**
         * Case-insensitive match. Unknown, empty or absent values map to UNSUPPORTED, so the
         * parsed content class is never null.
         */
        public static ContentClass getContentClassForJsonValue(final String jsonValue) {
            for (ContentClass e : values()) {
                if (e.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return e;
                }
            }
            return UNSUPPORTED;
        }

        public String getJsonValue() {
            return mJsonValue;
        }


    }

    /**
     * Key names read from the ad-content JSON object.
     */
    public interface Json {
        public static final String BACKGROUND_OPACITY = "opacity";
        public static final String BITRATE = "bitrate";
        public static final String CLASS = "class";
        public static final String CONTENT_TYPE = "type";
        public static final String HEIGHT = "height";
        public static final String ID = "id";
        public static final String PAYLOAD = "payload";
        public static final String PAYLOAD_BASE_URL = "payloadBaseUrl";
        public static final String PAYLOAD_TYPE = "payloadType";
        public static final String PUB_ID = "publisherId";
        public static final String SUBTEXT = "subtext";
        public static final String SUBTYPE = "subtype";
        public static final String TEXT = "text";
        public static final String VENDOR_INTEGRATION_CODE = "vendorIntegrationCode";
        public static final String THIRD_PARTY_USER_ID = "thirdPartyUserId";
        public static final String VIDEO_PROGRESS_TYPE = "videoProgressType";
        public static final String W2E_VENDOR_INTEGRATION_CODE = "w2eVendorIntegrationCode";
        public static final String WIDTH = "width";
        public static final String ZONE_ID = "zoneId";
    }

    public enum PayloadType {
        HTML ("HTML"),
        URL ("URL");

        private final String mJsonValue;

        private PayloadType(final String jsonValue) {
            mJsonValue = jsonValue;
        }

        /**
         * Unknown or missing values map to URL, so a payload with no payloadType is treated as a
         * URL and may get the http: prefix.
         */
        public static PayloadType getPayloadTypeForJsonValue(final String jsonValue) {
            for (PayloadType e : values()) {
                if (e.mJsonValue != null && e.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return e;
                }
            }
            return URL;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

    }

    public enum ProgressType {
        TIMER ("TIMER"),
        POWER_BAR ("powerBar"),
        NONE ("none");

        private final String mJsonValue;

        private ProgressType(final String jsonValue) {
            mJsonValue = jsonValue;
        }

        /**
         * Matching ignores case, so "timer" and "POWERBAR" resolve. Anything else, including an
         * empty string, maps to NONE.
         */
        public static ProgressType getProgressTypeForJsonValue(final String jsonValue) {
            for (ProgressType e : values()) {
                if (e.mJsonValue.equalsIgnoreCase(jsonValue)) {
                    return e;
                }
            }
            return NONE;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

    }

    /**
     * Key names read from inside an xnewstab payload. BADGING names both the outer badging object
     * and the on/off string within it.
     */
    interface XPromoJson {
        public static final String AUTO_ROLL = "autoRoll";
        public static final String BADGING = "badging";
    }

}
