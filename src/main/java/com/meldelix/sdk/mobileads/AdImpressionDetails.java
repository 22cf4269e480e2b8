/*
 * Holds the identifiers of one ad impression attempt and converts them to and from JSON. One
 * constructor copies them from a LineItem plus network ids and stamps the current time; the other
 * parses the JSON text that toJSONObject and toString produce, so details can be saved as a string
 * and rebuilt later. There are no setters, only getters.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.LineItem.AdCreativeType;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;

import java.util.Date;

import org.json.JSONObject;

public class AdImpressionDetails {

    /**
     * Keys shared by toJSONObject and the string constructor; renaming one stops details saved
     * earlier from being read back.
     */
    private static final String KEY_IMPRESSION_ID = "impressionId";
    private static final String KEY_SLOT_NAME = "slotName";
    private static final String KEY_SLOT_TYPE = "slotType";
    private static final String KEY_CREATIVE_TYPE = "creativeType";
    private static final String KEY_LINE_ITEM_ID = "lineItemId";
    private static final String KEY_CREATIVE_ID = "creativeId";
    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_NETWORK_CREATIVE_ID = "networkCreativeId";
    private static final String KEY_ATTEMPT_DATE = "attemptDate";

    public static final String LOG_TAG = AdImpressionDetails.class.getSimpleName();

    private Date mAttemptDate;
    private long mCreativeId;
    private String mCreativeType;
    private String mImpressionId;
    private long mLineItemId;
    private String mNetwork;
    private String mNetworkCreativeId;
    private String mProviderId;
    private String mSlotName;
    private AdSlotType mSlotType;

    /**
     * With a null line item every field keeps its default, null references and zero ids, attempt
     * date included; the network ids are stored only when a line item is given.
     */
    public AdImpressionDetails(final LineItem lineItem, final String networkId, final String networkCreativeId) {
        if (lineItem != null) {
            mImpressionId = lineItem.getImpressionId();
            mSlotName = lineItem.getAdSlotName();
            mSlotType = lineItem.getAdSlotType();
            AdCreativeType creativeType = lineItem.getAdCreativeType();
            if (creativeType != null) {
                mCreativeType = creativeType.toString();
            }
            mLineItemId = lineItem.getLineItemId();
            mCreativeId = lineItem.getCreativeId();
            mProviderId = lineItem.getProviderId();
            mNetwork = networkId;
            mNetworkCreativeId = networkCreativeId;
            mAttemptDate = new Date();
        }
    }

    /**
     * Missing keys fall back: text fields to null, ids to 0, slot type to Interstitial and attempt
     * date to Date(0), the epoch. On unparseable JSON or an unknown slot type name the exception
     * is logged and fields not yet assigned keep their defaults.
     */
    public AdImpressionDetails(final String details) {
        try {
            JSONObject details_json = new JSONObject(details);
            mImpressionId = details_json.optString(KEY_IMPRESSION_ID, null);
            mSlotName = details_json.optString(KEY_SLOT_NAME, null);
            mSlotType = AdSlotType.valueOf(
                    details_json.optString(KEY_SLOT_TYPE, AdSlotType.Interstitial.toString()));
            mCreativeType = details_json.optString(KEY_CREATIVE_TYPE, null);
            mLineItemId = details_json.optLong(KEY_LINE_ITEM_ID);
            mCreativeId = details_json.optLong(KEY_CREATIVE_ID);
            mProviderId = details_json.optString(KEY_PROVIDER_ID, null);
            mNetwork = details_json.optString(KEY_NETWORK, null);
            mNetworkCreativeId = details_json.optString(KEY_NETWORK_CREATIVE_ID, null);
            // The stored value is milliseconds since the epoch, matching what toJSONObject writes
            // from getTime.
            mAttemptDate = new Date(details_json.optLong(KEY_ATTEMPT_DATE));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not construct AdImpressionDetails from JSON string: " +
                    e.getLocalizedMessage());
        }
    }

    public Date getAttemptDate() {
        return mAttemptDate;
    }

    public long getCreativeId() {
        return mCreativeId;
    }

    public String getCreativeType() {
        return mCreativeType;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public long getLineItemId() {
        return mLineItemId;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public String getNetworkCreativeId() {
        return mNetworkCreativeId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public String getSlotName() {
        return mSlotName;
    }

    public AdSlotType getSlotType() {
        return mSlotType;
    }

    /**
     * An exception while filling, such as from a null slot type or attempt date, is logged and the
     * object built so far is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject details = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so null fields are left out and
            // the string constructor reads them back as null.
            details.put(KEY_IMPRESSION_ID, mImpressionId);
            details.put(KEY_SLOT_NAME, mSlotName);
            details.put(KEY_SLOT_TYPE, mSlotType.toString());
            details.put(KEY_CREATIVE_TYPE, mCreativeType);
            details.put(KEY_CREATIVE_ID, mCreativeId);
            details.put(KEY_LINE_ITEM_ID, mLineItemId);
            details.put(KEY_PROVIDER_ID, mProviderId);
            details.put(KEY_NETWORK, mNetwork);
            details.put(KEY_NETWORK_CREATIVE_ID, mNetworkCreativeId);
            details.put(KEY_ATTEMPT_DATE, mAttemptDate.getTime());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating JSON from AdImpressionDetails: " +
                    e.getLocalizedMessage());
        }

        return details;
    }

    @Override
    public String toString() {
        // String.valueOf turns the JSON object into its JSON text, which the string constructor
        // can parse back.
        return String.valueOf(toJSONObject());
    }
}
