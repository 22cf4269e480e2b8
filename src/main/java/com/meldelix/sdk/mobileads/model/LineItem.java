/*
 * Turns an ad-server JSON response into a list of ad models, one per entry in the response's
 * line-items array. Each model combines slot settings from the top-level response, the fields of
 * its own line item, and the fields of that line item's first creative. getAdsWithRequestId runs
 * the steps in a set order: constructor, reward eligibility, incentivization, localization, then
 * line item and creative parsing, where creative-level slot overrides are applied last and so win.
 * Many slot values can be given either as a plain top-level key or as an array whose first object
 * holds a "value" entry. Equality and hashing use only the creative id, creative type and slot
 * name.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.expression.Expression;
import com.meldelix.sdk.mobileads.expression.ExpressionSerializer;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargeting;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargetingSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LineItem describes a single ad and corresponding metadata (e.g., creative data). 
 */
public class LineItem {
    public static final String PROVIDER_FUSE    = "fuse";
    public static final String PROVIDER_MOPUB   = "mopub";

    // This class serves double-duty as a:
    //   - LineItem 
    //   - AdCreative

	// Default values
	private static final int DEFAULT_TOAST_DURATION = 5;
	/**
	 * Used when the response has no rotationCap key.
	 */
	private static final int DEFAULT_ROTATION_CAP = 0;
	
	// LineItem fields
	private String mProviderId;
	private String mTargetGameName;
	private String mImpressionId;
	private String mRequestId;
	private Expression mClientTargeting;
	private ThirdPartyTargeting mThirdPartyTargeting;
	private int mLineItemId;
	private long mTargetGameId;
	private boolean mIsSerializable;
	private final ArrayList<String> mTrackingUrls = new ArrayList<String>();
	/**
	 * Taken from the first creative's incentivized flag, and one of the inputs to isIncentivized.
	 */
	private boolean mRewardCreative = false;
	private final ArrayList<AdContent> mAdContents = new ArrayList<AdContent>();
	private String mIncentivizedActivityId;
	private IncentivizedCredit mIncentivizedCredit;
	private IncentivizedReward mIncentivizedReward;
	private boolean mUseThirdPartyRefreshRate;
	/**
	 * Built from mIncentivizedLocalizationJsonObject by createWatchToEarnLocalizationMap, and
	 * stays null until a w2eLocalizationMaps array whose first element is an object has been
	 * parsed.
	 */
	private Map<String, String> mIncentivizedLocalizationMap;
	private JSONObject mIncentivizedLocalizationJsonObject;
	/**
	 * Filled only from the line item's own localizationMaps array. Entries are only added, and a
	 * repeated key keeps the later value.
	 */
	private final Map<String, String> mLineItemLocalizationMap = new HashMap<String, String>();

	// AdCreative fields
	private int mCreativeId;
	private AdCreativeType mCreativeType;
	private boolean mInternalFeaturesAccess;
	private boolean mCloseAdOnClickthrough;
	private int mDuration;
	private String mLaunchUrl;
	private String mRedirectURL;
	
	// AdSlot fields. WARNING: These values may be later overridden by a corresponding AdSlotOverride.
	private String mSlotName;
	private int mHeight;
	private int mWidth;
	/**
	 * The constructor replaces this with -1 when the key is absent, so 0 remains only when the
	 * response is null.
	 */
	private int mRotationInterval = 0;             
	private int mPrestitialLoadInterval;
	private int mRotationCap;
	private AdSlotType mType;
	private int mCloseDelay;
	private int mLoadTimeout;
	private int mProviderTimeout;
	private int mToastDuration;
	/**
	 * Starts false, and the constructor passes this same field as its default, so an absent key
	 * yields false.
	 */
	private boolean mClickThroughEnabled;
	private int mPrecacheTTL;
	
	// Local fields
	private boolean mHasAttemptedLoad;
	
    /**
     * Reads only slot-level fields, and it reads them from the whole response rather than from one
     * line item. Name, height and width are required: getString and getInt throw JSONException
     * when any of them is missing. A null response leaves every field at its Java default or its
     * initializer, and also leaves the request id unset.
     */
    public LineItem(JSONObject response, String requestId) throws JSONException {
        if(response != null) {
            mRequestId = requestId;
            // AdSlot fields
            mSlotName = response.getString(AdSlotJson.NAME);
            mHeight = response.getInt(AdSlotJson.HEIGHT);
            mWidth = response.getInt(AdSlotJson.WIDTH);

            // -1 is stored when these keys are absent.
            mRotationInterval = response.optInt(AdSlotJson.ROTATION_INTERVAL, -1);         
            mPrestitialLoadInterval = response.optInt(AdSlotJson.PRESTITIAL_LOAD_INTERVAL, -1);

            mRotationCap = response.optInt(AdSlotJson.ROTATION_CAP, DEFAULT_ROTATION_CAP);
            
            // type is parsed as a non-nested field
            mType = AdSlotType.getByKey(response.optString(AdSlotJson.TYPE));

            // parse other top-level fields
            mCloseDelay = response.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, -1);
            mLoadTimeout = response.optInt(AdSlotJson.LOAD_TIMEOUT, -1);
            // For example, {"providerTimeout":[{"value":30}]} and {"providerTimeout":30} both give
            // 30, and a response without the key gives -1.
            mProviderTimeout = optIntFromNestedValue(response, AdSlotJson.PROVIDER_TIMEOUT, -1) ;
            mToastDuration = optIntFromNestedValue(response, AdSlotJson.TOAST_DURATION, DEFAULT_TOAST_DURATION) ;
            mClickThroughEnabled = optBooleanFromNestedValue(response, AdSlotJson.CLICK_THROUGH_ENABLED, mClickThroughEnabled);
            mPrecacheTTL = optIntFromNestedValue(response, AdSlotJson.PRECACHE_TTL, -1);            
        }
    }

    /**
     * Copies every key of the stored localization object into a String map, looking each value up
     * through getWatchToEarnLocalizedValue. It returns null when no object has been stored, so
     * callers must set mIncentivizedLocalizationJsonObject first.
     */
    private Map<String, String> createWatchToEarnLocalizationMap(){
        if (null == mIncentivizedLocalizationJsonObject){
            return null;
        }

        HashMap<String, String> localizationMap = new HashMap<String, String>();
        
        Iterator<String> keys = mIncentivizedLocalizationJsonObject.keys();
        while (keys.hasNext()){
            String key = keys.next().toString();
            localizationMap.put(key, getWatchToEarnLocalizedValue(key));
        }
        
        return localizationMap;
    }

    /**
     * Returns an empty list when the response has no lineItems array. A non-object element makes
     * getJSONObject throw, which aborts the whole parse. Each item is built from the full
     * response, so all items share the same slot fields.
     */
    public static List<LineItem> getAdsWithRequestId(JSONObject response, String requestId) throws JSONException {
        List<LineItem> lineItems = new ArrayList<LineItem>();
        
        JSONArray unverifiedLineItems = response.optJSONArray(AdSlotJson.LINE_ITEMS);
        if(unverifiedLineItems != null) {
            for (int i = 0; i < unverifiedLineItems.length(); i++) {
                // Create and populate LineItem object from response.
                LineItem lineItem = new LineItem(response, requestId);
                final JSONObject lineItemJson = unverifiedLineItems.getJSONObject(i);
                // Must run before parseIncentivization, because isIncentivized reads the
                // mRewardCreative value set here, together with the slot type set by the
                // constructor.
                parseRewardEligibility(lineItem, lineItemJson);	           
                // Both this call and the next read the top-level response, not lineItemJson, so
                // every item gets the same watch-to-earn data.
                parseIncentivization(lineItem, response);                
                parseLocalizationMap(lineItem, response);
                // Runs last so that creative-level overrides replace the earlier values, and so
                // the impression id can be copied into any credit created before it.
                parseLineItemAndCreatives(lineItem, lineItemJson);
                      
                lineItems.add(lineItem);
            }
        }

        return lineItems;
    }

    /**
     * Finds first object within the array at `key` in `response` and returns the object reference.
     *
     * @param response
     * @param key json key
     * @return the first object found in the object, or null if no object found
     */
    private JSONObject getFirstTargetingObject(JSONObject response, String key) {
        // Gives null when the key is missing, is not an array, is an empty array, or holds a
        // non-object first element.
        final JSONArray unverifiedInnerArray = response.optJSONArray(key);
        if (unverifiedInnerArray != null && unverifiedInnerArray.length() > 0) {
            return unverifiedInnerArray.optJSONObject(0);
        }

        return null;
    }

    /**
     * Look for the first element in a nested JSONObject and returns its value, or check if the field was defined at top level.
     *
     * @param response JSONObject
     * @param key json key
     * @param defaultValue default value is no value can be found
     * @return value or defaultValue if none could be found.
     */
    private boolean optBooleanFromNestedValue(JSONObject response, String key, boolean defaultValue) {
        // valueArray = response.key.value
        final JSONObject verifiedInnerObject = getFirstTargetingObject(response, key);
        // If the first object has no "value" entry, the code falls back to the top-level read. For
        // {"clickThroughEnabled":[{}]} that read finds an array rather than a boolean, so
        // optBoolean returns defaultValue.
        if (verifiedInnerObject != null && verifiedInnerObject.has("value")) {
            return verifiedInnerObject.optBoolean("value", defaultValue);
        }

        // check the field was defined at top-level `response.key`
        return response.optBoolean(key, defaultValue);
    }

    /**
     * Look for the first element in a nested JSONObject and returns its value, or check if the field was defined at top level.
     *
     * @param response JSONObject
     * @param key json key
     * @param defaultValue default value is no value can be found
     * @return value or defaultValue if none could be found.
     */
    private int optIntFromNestedValue(JSONObject response, String key, int defaultValue) {
        // valueArray = response.key.value
        final JSONObject verifiedInnerObject = getFirstTargetingObject(response, key);
        // optInt accepts numbers and numeric strings, and falls back to defaultValue for anything
        // else.
        if (verifiedInnerObject != null && verifiedInnerObject.has("value")) {
            return verifiedInnerObject.optInt("value", defaultValue);
        }

        // check the field was defined at top-level `response.key`
        return response.optInt(key, defaultValue);
    }

    /**
     * Marks the line item as a reward creative if its first creative is flagged as incentivized.
     *
     * @param lineItemJson the line item's json object
     * @throws JSONException
     */
    private static void parseRewardEligibility(LineItem lineItem, JSONObject lineItemJson) throws JSONException {
        // Only the first creative decides reward eligibility. getJSONArray throws when the
        // creatives key is missing, so such a line item fails here before anything else is read
        // from it.
        if (lineItemJson == null) {
            throw new JSONException("line item json is null");
        }

        final JSONArray creatives = lineItemJson.getJSONArray(LineItemJson.CREATIVES);
        if (creatives != null && creatives.length() > 0) {
            lineItem.mRewardCreative = creatives.getJSONObject(0).optBoolean(CreativeJson.INCENTIVIZED, false);
        }
    }

    /**
     * Changes the fields only when the first element of the array is an object; otherwise earlier
     * values are left as they are. This matters when setOverridesIfPresent passes an override
     * object that has no localization data.
     */
    private static void parseLocalizationMap(LineItem lineItem, JSONObject response){
        JSONArray w2eLocalizationMap = response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP);
        
        if (null != w2eLocalizationMap && null != w2eLocalizationMap.optJSONObject(0)){
            lineItem.mIncentivizedLocalizationJsonObject = response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0);
            lineItem.mIncentivizedLocalizationMap = lineItem.createWatchToEarnLocalizationMap();
        }
    }

    /**
     * Does nothing for items that are not incentivized at this point, which is judged from the
     * constructor's slot type and the first creative's flag; overrides have not been applied yet.
     * Missing string keys become "" through optString.
     */
    private static void parseIncentivization(LineItem lineItem, JSONObject response) throws JSONException {
        if (response == null) {
            throw new JSONException("json response is null");
        }
    	if (!lineItem.isIncentivized()) {
    		return;
    	}

    	// The impression id is not parsed yet at this point, so parseLineItemAndCreatives sets it
    	// on the credit afterwards.
    	lineItem.mIncentivizedCredit = new IncentivizedCredit(lineItem.mSlotName,
                response.optString(AdSlotJson.W2E_REWARD_CLAIM),
                response.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE),
                response.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD),
                response.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE));

        lineItem.mIncentivizedActivityId = response.optString(AdSlotJson.W2E_ACTIVITY_ID);

        // optJSONObject(0) returns null on an empty or non-object first element, so an empty
        // reward array leaves the reward unset.
        if (response.optJSONArray(AdSlotJson.W2E_REWARD) != null && 
                response.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
            JSONObject rewardObject = response.optJSONArray(AdSlotJson.W2E_REWARD).getJSONObject(0);

            lineItem.mIncentivizedReward = new IncentivizedReward(rewardObject.optString(IncentivizedRewardJson.TYPE),
                    rewardObject.optString(IncentivizedRewardJson.VALUE));
        }    
        
        // This repeats the work of parseLocalizationMap for incentivized items.
        if (response.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null && 
                response.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null) {
            lineItem.mIncentivizedLocalizationJsonObject =  response.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).getJSONObject(0);
            
            lineItem.mIncentivizedLocalizationMap = lineItem.createWatchToEarnLocalizationMap();
        }  

    }

    /**
     * The id and impressionId keys are required, because getInt and getString throw when either is
     * absent. A missing targetGameName gives "", and a missing targetGameId gives 0.
     */
    private static void parseLineItemAndCreatives(LineItem lineItem, JSONObject lineItemJson) throws JSONException {
        // Set LineItem fields
        lineItem.mLineItemId = lineItemJson.getInt(LineItemJson.ID);
        lineItem.mImpressionId = lineItemJson.getString(LineItemJson.IMPRESSION_ID);
        lineItem.mClientTargeting = ExpressionSerializer.fromJson(lineItemJson.optJSONObject(LineItemJson.CLIENT_TARGETING));
        lineItem.mThirdPartyTargeting = new ThirdPartyTargetingSerializer().fromJSON(lineItemJson.optJSONObject(LineItemJson.THIRD_PARTY_TARGETING));
        lineItem.mTargetGameName = lineItemJson.optString(LineItemJson.TARGET_GAME_NAME);
        lineItem.mTargetGameId = lineItemJson.optLong(LineItemJson.TARGET_GAME_ID);

        // this may yield a null value from the optJSONArray
        JSONArray lineItemLocalizationMap = lineItemJson.optJSONArray(LineItemJson.LOCALIZATION_MAP);  

        // check if lineItemLocalizationMap contains a values from lineitem level
        if (null != lineItemLocalizationMap && null != lineItemLocalizationMap.optJSONObject(0)){  
            JSONObject lineItemLocalizationJsonObject = lineItemJson.getJSONArray(LineItemJson.LOCALIZATION_MAP).getJSONObject(0);

            Iterator<String> lineItemKeys = lineItemLocalizationJsonObject.keys();

            // get lineitem localization map of key value pairs from (json object) and store in properly typed lineItemLocalizationMap,  
            while (lineItemKeys.hasNext()){
                String key = lineItemKeys.next().toString();

                // if line-items has values, store in the map
                lineItem.mLineItemLocalizationMap.put(key,lineItemLocalizationJsonObject.getString(key));
            }            
        } 

        lineItem.mIsSerializable = lineItemJson.optBoolean(LineItemJson.SERIALIZED, false);
        
        // Only the first creative is parsed, and any later creatives are ignored. Overrides are
        // applied after parseCreative, so they replace the slot values that the constructor read.
        final JSONArray creatives = lineItemJson.getJSONArray(LineItemJson.CREATIVES);        
        if (creatives != null && creatives.length() > 0) {
            final JSONObject creative = creatives.getJSONObject(0);

            lineItem.parseCreative(creative);

            // Optionally override fields local to AdSlot if API supplied overrides
            final JSONObject adSlotOverrides = creative.optJSONObject(CreativeJson.AD_SLOT_OVERRIDES);
            lineItem.setOverridesIfPresent(adSlotOverrides);
        }

        // Also covers a credit that setOverridesIfPresent rebuilt, because this step runs after
        // it.
        if (lineItem.mIncentivizedCredit != null) {
    		lineItem.mIncentivizedCredit.setImpressionId(lineItem.mImpressionId);
        }    	
    }

    /**
     * The creative id and type are required, and an unknown type string becomes null. A missing
     * redirect gives null, while a missing provider id or launch URL gives "". Contents and
     * tracking URLs are appended to final lists, and each element must be an object or a string
     * respectively, or the get call throws.
     */
    private void parseCreative(JSONObject creative) throws JSONException {
        if (creative == null) {
            throw new JSONException("creative json is null");
        }

        // Set AdCreative fields
        mCreativeId = creative.getInt(CreativeJson.ID);
        mCreativeType = AdCreativeType.getByKey(creative.getString(CreativeJson.TYPE));
        mRedirectURL = creative.optString(CreativeJson.REDIRECT, null);
        mDuration = creative.optInt(CreativeJson.DURATION, -1);
        mProviderId = creative.optString(CreativeJson.PROVIDER_ID);
        mInternalFeaturesAccess = creative.optBoolean(CreativeJson.INTERNAL_FEATURES_ACCESS, false);
        mCloseAdOnClickthrough = creative.optBoolean(CreativeJson.CLOSE_AD_ON_CLICKTHROUGH, false);
        mUseThirdPartyRefreshRate = creative.optBoolean(CreativeJson.USE_THIRD_PARTY_REFRESH_RATE, false);
        mLaunchUrl = creative.optString(CreativeJson.LAUNCH_URL);

        // Data contents
        final JSONArray adContents = creative.optJSONArray(CreativeJson.CONTENTS);
        if (adContents != null) {
            final int adContentLength = adContents.length();
            for (int j = 0; j < adContentLength; j++) {
                mAdContents.add(new AdContent(adContents.getJSONObject(j)));
            }
        }

        // Impression-related tracking urls
        final JSONArray unverifiedTracking = creative.optJSONArray(CreativeJson.TRACKING_URLS);
        if (unverifiedTracking != null) {
            final int trackingLength = unverifiedTracking.length();
            for (int x = 0; x < trackingLength; x++) {
                mTrackingUrls.add(unverifiedTracking.getString(x));
            }
        }
    }

    /**
     * Each field falls back to its current value, so any key missing from the override keeps the
     * current setting. For example, with height 50 and the override {"width":320}, the height
     * stays 50 and the width becomes 320. Overrides use the plural rotationIntervals and
     * rotationCaps keys, and they cannot change the slot name or the prestitial load interval.
     */
    public void setOverridesIfPresent(JSONObject adSlotOverrides) {
        // Optionally override fields local to AdSlot if API supplied overrides
        if (adSlotOverrides != null) {
            mHeight = adSlotOverrides.optInt(AdSlotJson.HEIGHT, getHeight());
            mWidth = adSlotOverrides.optInt(AdSlotJson.WIDTH, getWidth());

            mRotationInterval = optIntFromNestedValue(adSlotOverrides, AdSlotJson.ROTATION_INTERVALS, getRotationInterval());
            mRotationCap = optIntFromNestedValue(adSlotOverrides, AdSlotJson.ROTATION_CAPS, getRotationCap());

            // A null current type stays null when the override has no type.
            mType = AdSlotType.getByKey(adSlotOverrides.optString(AdSlotJson.TYPE, getAdSlotType() == null ? null : getAdSlotType().getKey()));
            mCloseDelay = adSlotOverrides.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, getInterstitialCloseDelay());
            mLoadTimeout = adSlotOverrides.optInt(AdSlotJson.LOAD_TIMEOUT, getLoadTimeout());
            mProviderTimeout = optIntFromNestedValue(adSlotOverrides, AdSlotJson.PROVIDER_TIMEOUT, getProviderTimeout());
            mToastDuration = optIntFromNestedValue(adSlotOverrides, AdSlotJson.TOAST_DURATION, getToastDuration());
            mClickThroughEnabled =  optBooleanFromNestedValue(adSlotOverrides, AdSlotJson.CLICK_THROUGH_ENABLED, isClickThroughEnabled());
            mPrecacheTTL = optIntFromNestedValue(adSlotOverrides, AdSlotJson.PRECACHE_TTL, getPrecacheTTL());

            parseLocalizationMap(this, adSlotOverrides);
            
            // watch-to-earn overrides apply only to incentivized line items
            if(this.isIncentivized()){
                // isIncentivized is checked after the type override, so an override that switches
                // the slot to "rewarded" builds a credit here even when parseIncentivization
                // skipped it. In that case credit is null and the fields fall back to "".
                IncentivizedCredit credit = getIncentivizedCredit();
                // Replaces the previous credit. This method sets no impression id on the new one.
                this.mIncentivizedCredit = new IncentivizedCredit(this.mSlotName,
                        adSlotOverrides.optString(AdSlotJson.W2E_REWARD_CLAIM, credit == null ? "" : credit.getRewardClaim()),
                        adSlotOverrides.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE, credit == null ? "" : credit.getRewardClaimSignature()),
                        adSlotOverrides.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD, credit == null ? "" : credit.getProviderPayload()),
                        adSlotOverrides.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE, credit == null ? "" : credit.getProviderPayloadSignature()));

                this.mIncentivizedActivityId = adSlotOverrides.optString(AdSlotJson.W2E_ACTIVITY_ID, getW2EActivityId());
                
                // Like parseIncentivization, this uses optJSONObject, so an empty reward array
                // is ignored instead of throwing.
                if (adSlotOverrides.optJSONArray(AdSlotJson.W2E_REWARD) != null && 
                        adSlotOverrides.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
                    JSONObject rewardObject = adSlotOverrides.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);

                    this.mIncentivizedReward = new IncentivizedReward(rewardObject.optString(IncentivizedRewardJson.TYPE),
                            rewardObject.optString(IncentivizedRewardJson.VALUE));
                }   
            }
        }
    }

    /**
     * Two items with different line item ids are still equal when their creative id, creative type
     * and slot name match. This agrees with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        LineItem other = (LineItem) obj;

        if (mCreativeId != other.mCreativeId) return false;
        if (mCreativeType != other.mCreativeType) return false;
        if (mSlotName == null) {
            if (other.mSlotName != null) return false;
        } else if (!mSlotName.equals(other.mSlotName)) {
            return false;
        }

        return true;
    }

    public List<AdContent> getAdContents() {
        return mAdContents;
    }

    public AdCreativeType getAdCreativeType() {
        return mCreativeType;
    }

    public String getAdSlotName() {
        return mSlotName;
    }

    public AdSlotType getAdSlotType() {
        return mType;
    }

    public Expression getClientTargeting() {
        return mClientTargeting;
    }

    /**
     * The creative id is stored as an int and widened to long here.
     */
    public long getCreativeId() {
        return mCreativeId;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Returns null when there are no contents.
     */
    public AdContent getFirstAdContent() {
        if (hasAdContent()) {
            return getAdContents().get(0);
        }
        return null;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    /**
     * Reads the congratsMsg entry of the watch-to-earn map, which is set only after a localization
     * object has been parsed.
     */
    public String getIncentivizedCongratsMsg() {
        return mIncentivizedLocalizationMap.get(W2ELocalizationMapJson.CONGRATS_MSG);
    }

    public IncentivizedCredit getIncentivizedCredit() {
        return mIncentivizedCredit;
    }
    
    public IncentivizedReward getIncentivizedReward() {
        return mIncentivizedReward;
    }
    
    public int getInterstitialCloseDelay() {
        return this.mCloseDelay;
    }

    public String getLaunchURL() {
        return mLaunchUrl;
    }
    
    public long getLineItemId() {
        return mLineItemId;
    }

    /**
     * Returns the internal map itself, so changes made by callers change this item.
     */
    public Map<String, String> getLineItemLocalizationMap() {
        return mLineItemLocalizationMap;
    }

    public int getLoadTimeout() {
        return mLoadTimeout;
    }

    public int getPrecacheTTL() {
        return mPrecacheTTL;
    }

    public int getPrestitialLoadInterval() {
        return mPrestitialLoadInterval;
    }

    /**
     * Turns the "" that optString stores for a missing provider id into null.
     */
    public String getProviderId() {
        if(mProviderId == null || mProviderId.length() <= 0) {
            return null;
        }
        return mProviderId;
    }

    public int getProviderTimeout() {
        return mProviderTimeout;
    }

    public String getRedirectURL() {
        return mRedirectURL;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public int getRotationCap() {
        return mRotationCap;
    }
    
    public int getRotationInterval() {
        return mRotationInterval;
    }

    public long getTargetGameId() {
        return mTargetGameId;
    }

    public String getTargetGameName() {
        return mTargetGameName;
    }

    public ThirdPartyTargeting getThirdPartyTargeting() {
        return mThirdPartyTargeting;
    }

    public int getToastDuration() {
        return mToastDuration;
    }

    /**
     * Returns the internal list rather than a copy.
     */
    public List<String> getTrackingUrls() {
        return mTrackingUrls;
    }

    public boolean getUseThirdPartyRefreshRate() {
        return mUseThirdPartyRefreshRate;
    }

    public String getW2EActivityId() {
        return mIncentivizedActivityId;
    }

    public Map<String, String> getWatchToEarnLocalizationMap() {
        return mIncentivizedLocalizationMap;
    }

    public JSONObject getWatchToEarnLocalizationMapJson() {
        return mIncentivizedLocalizationJsonObject;
    }

    /**
     * Reads directly from the stored JSON object, and gives null when there is no object or no
     * value for the key.
     */
    public String getWatchToEarnLocalizedValue(String key){
        if (null != mIncentivizedLocalizationJsonObject){
            return mIncentivizedLocalizationJsonObject.optString(key,null);
        }
        return null;
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean hasAdContent() {
        return getAdContents() != null && getAdContents().size() > 0;
    }

    public boolean hasAttemptedLoad() {
        return mHasAttemptedLoad;
    }

    public boolean hasClientTargeting() {
        return getClientTargeting() != null;
    }

    public boolean hasInternalFeaturesAccess() {
        return mInternalFeaturesAccess;
    }

    /**
     * Uses the same three fields as equals. For example, creative id 7 with a null type and a null
     * slot name gives 31+7=38, then 38*31=1178, then 1178*31=36518.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mCreativeId;
        result = prime * result + ((mCreativeType == null) ? 0 : mCreativeType.hashCode());
        result = prime * result + ((mSlotName == null) ? 0 : mSlotName.hashCode());
        return result;
    }

    public boolean isClickThroughEnabled() {
        return mClickThroughEnabled;
    }

    /**
     * Evaluated against the current state each time it is called, so the result can change after
     * overrides or a call to setAdSlotType.
     */
    public boolean isIncentivized() {
        return mRewardCreative || mType == AdSlotType.Incentivized || mType == AdSlotType.Rewarded;
    }

    public boolean isSerializable() {
        return mIsSerializable;
    }
    
	public void onAttemptedLoad() {
		mHasAttemptedLoad = true;
	}

	public void resetAttemptedLoad() {
		mHasAttemptedLoad = false;
	}

    /**
     * @deprecated avoid changing the slot type after parsing.
     * @param type
     */
    @Deprecated
    public void setAdSlotType(AdSlotType type) {
        mType = type;
    }

    public boolean shouldCloseOnClickthrough() {
        return mCloseAdOnClickthrough;
    }

    /**
     * The singular rotation keys are read from the top-level response, and the plural ones are
     * read only from creative overrides.
     */
    public interface AdSlotJson {
        // AdSlot fields
        String ROTATION_INTERVALS = "rotationIntervals";// plural
        String ROTATION_INTERVAL = "rotationInterval";// singular
        String PRESTITIAL_LOAD_INTERVAL = "prestitialLoadInterval";
        String ROTATION_CAP = "rotationCap";
        String ROTATION_CAPS = "rotationCaps";
        String NAME = "name";
        String HEIGHT = "height";
        String WIDTH = "width";
        String TYPE = "type";
        String INTERSTITIAL_CLOSE_DELAY = "interstitialCloseDelay";
        String LOAD_TIMEOUT = "loadTimeout";
        String PROVIDER_TIMEOUT = "providerTimeout";
        String TOAST_DURATION = "toastDuration";
        String CLICK_THROUGH_ENABLED = "clickThroughEnabled";
        String PRECACHE_TTL = "precacheTTL";

        String LINE_ITEMS = "lineItems";

        String W2E_REWARD_CLAIM = "w2eRewardClaim";
        String W2E_REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
        String W2E_PROVIDER_PAYLOAD = "w2eProviderPayload";
        String W2E_PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
        String W2E_ACTIVITY_ID = "w2eActivityId";
        String W2E_REWARD = "w2eRewards";
        String W2E_LOCALIZATION_MAP = "w2eLocalizationMaps";
        String VALUE = "value";        
    }

    public enum AdSlotType {
        // These types indicate what type the ad slot will support.
        Banner("banner"),
        /**
         * isIncentivized treats both Incentivized and Rewarded as incentivized.
         */
        Incentivized("watch2earn"),
        Interstitial("interstitial"),
        Prestitial("prestitial"),
        // Note that Rewarded is distinct from Incentivized.
        Rewarded("rewarded"),
        CustomContent("customcontent"),
        Configuration("zacConfiguration"),
        XPromoNewsTab("xnewstab"),
        XPromoTicker("xticker"),
        XPromoChiclet("xchiclets");

        private final String mKey;

        AdSlotType(String key) {
            mKey = key;
        }

        /**
         * Matches keys exactly and case-sensitively, and returns null for a null, empty or unknown
         * key.
         */
        public static AdSlotType getByKey(String key) {
            AdSlotType[] types = values();
            for (AdSlotType type : types) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            return null;
        }

        public String getKey() {
            return mKey;
        }
    }

    private interface CreativeJson {
        String ID = "id";
        String INTERNAL_FEATURES_ACCESS = "internalFeaturesAccess";
        String CLOSE_AD_ON_CLICKTHROUGH = "closeAdOnClickthrough";
        String DURATION = "duration";
        String TYPE = "type";
        String REDIRECT = "redirect";
        String INCENTIVIZED = "incentivized";

        // Data elements
        String CONTENTS = "contents";

        // Tracking
        /**
         * Impression tracking pixels
         */
        String TRACKING_URLS = "trackingURLs";

        // if present, it can override most of this lineitem's top level properties
        String AD_SLOT_OVERRIDES = "adSlotOverrides";

        String PROVIDER_ID = "providerId";
        String USE_THIRD_PARTY_REFRESH_RATE = "useThirdPartyRefreshRate";
        String LAUNCH_URL = "launchUrl";
    }

    private interface IncentivizedRewardJson {
        String VALUE = "value";
        String TYPE = "type";
    }

    // incentivization json keys
    public interface W2ELocalizationMapJson {
        String CONGRATS_MSG = "congratsMsg";
        String CONFIRM_DISMISS_RESUME_BUTTON = "confirmDismissResumeButton";
        String CONFIRM_DISMISS_STOP_BUTTON = "confirmDismissStopButton";
        String CONFIRM_DISMISS_MSG = "confirmDismissMessage";
    }

    public interface LineItemJson {
        String ID = "id";
        String CREATIVES = "creatives";
        String IMPRESSION_ID = "impressionId";        
        String CLIENT_TARGETING = "clientTargeting";
        String THIRD_PARTY_TARGETING = "3pTargeting"; 
        String TARGET_GAME_NAME = "targetGameName";
        String TARGET_GAME_ID = "targetGameId";
        String SERIALIZED = "serialized";
        String LOCALIZATION_MAP = "localizationMaps";        
    }
    
    private static final String W2E_CONGRATS_MESSAGE_KEY = "congratsMsg";
    
    public enum AdCreativeType {

        Image("IMAGE"),
        Video("VIDEO"),
        Rich("RICH"),
        ThirdParty("THIRDPARTY"),
        Configuration("ZAC_CONFIGURATION"),
        OfferWall("OFFERWALL");

        private String mKey;

        AdCreativeType(String key) {
            mKey = key;
        }

        /**
         * Keys are uppercase, so "image" matches nothing and the result is null.
         */
        public static AdCreativeType getByKey(String key) {
            AdCreativeType[] types = values();
            for (AdCreativeType type : types) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            return null;
        }

        public String getKey() {
            return mKey;
        }
    }
}
