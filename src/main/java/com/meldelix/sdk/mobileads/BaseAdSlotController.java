package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent.UnfulfilledBitmask;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;
import com.meldelix.sdk.mobileads.util.IntentHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for ad slot controllers, holding the shared slot state and services.
 *   
 */
public abstract class BaseAdSlotController {

    /**
     * Number of creatives that have been attempted.
     */
    protected int mCreativesAttempted = 0;

    /**
     * Time when loading of ad started.
     */
    protected long mLoadStartTime = 0;

    /**
     * Time when loading of ad ended.
     */
    protected long mLoadCompleteTime = 0;

    /**
     * If a provider line item failed.
     */
    protected boolean mProviderFailed = false;

    /**
     * If client targeting could not be evaluated.
     */
    protected boolean mClientTargetingFailed = false;

    /**
     * Shared application ID.
     */
    protected final String mAppId;


    private final Activity mActivityContext;
    private final String mSlotName;
    private final AdSlotType mSlotType;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final AdTargetingParameters mLocalTargeting;
    private final AdConfiguration mConfiguration;

    private final Handler mHandler;

    private final HashMap<String, AdService> mAdServiceMap;

    public BaseAdSlotController(Activity activityContext, BaseAdSlotControllerParameters parameters) {

        mActivityContext = activityContext;

        mSlotName = parameters.mSlotName;
        mSlotType = parameters.mSlotType;
        mRemoteService = parameters.mRemoteService;
        mReportService = parameters.mReportService;
        mLocalTargeting = new AdTargetingParameters();
        mConfiguration =  parameters.mConfiguration;
        mAppId = parameters.mAppId;

        // A null or empty service map is stored as null, so callers of getAdServiceMap must handle
        // null. Otherwise a copy is kept, so later changes to the parameters do not affect it.
        if (parameters.mAdServiceMap == null || parameters.mAdServiceMap.isEmpty()) {
            mAdServiceMap = null;
        } else {
            mAdServiceMap = new HashMap<String, AdService>();
            mAdServiceMap.putAll(parameters.mAdServiceMap);
        }

        // get a handler to update things based on the UI thread.
        mHandler = new Handler(activityContext.getMainLooper());
    }

    /**
     * Adds a name/value pair to the local targeting parameters.
     *
     * @param key The name of the parameter to add.
     * @param value The value to add for the key.
     */
    public void addTargetingParameter(String key, AdTargetingValue value) {
        mLocalTargeting.add(key, value);
    }

    public Activity getActivityContext() {
        return mActivityContext;
    }

    protected LineItem getAd(AdSlotResult adSlotResult) {

        LineItem lineItem = null;

        if (adSlotResult != null) {

            lineItem = adSlotResult.ad;
        }
        return lineItem;
    }

    public HashMap<String, AdService> getAdServiceMap() {
        return mAdServiceMap;
    }

    public String getAdSlotName() {
        return mSlotName;
    }

    public AdSlotType getAdSlotType() {
        return mSlotType;
    }

    public AdConfiguration getConfiguration() {
        return mConfiguration;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Retrieves the impression ID from the given AdSlotResult, providing a
     * reasonable default if no ad slot result is provided.
     */
    protected String getImpressionId(AdSlotResult adSlotResult, String impressionId) {
        // Takes the first available of: the ad's impression ID, the result's request ID, the given
        // ID, and a fresh random UUID. The result is therefore never null.
        String lineItemImpressionId = null;
        if (adSlotResult != null) {
            if (adSlotResult.ad != null) {
                lineItemImpressionId = adSlotResult.ad.getImpressionId();
            }
            if (lineItemImpressionId == null) {
                lineItemImpressionId = adSlotResult.requestId;
            }
        }
        if (lineItemImpressionId == null) {
            lineItemImpressionId = impressionId;
        }
        if (lineItemImpressionId == null) {
            lineItemImpressionId = UUID.randomUUID().toString();
        }
        return lineItemImpressionId;
    }

    /**
     * Returns local TargetingParameters for this ad slot.
     *
     * @return local AdTargetingParameters
     */
    public AdTargetingParameters getLocalTargetingParameters() {
        return mLocalTargeting;
    }

    public AdRemoteService getRemoteService() {
        return mRemoteService;
    }

    public AdReportService getReportService() {
        return mReportService;
    }

    protected String getUnfulfilledMask(AdSlotResult adSlotResult) {
        UnfulfilledBitmask mask = null;
        // Starts from the server's bitmask when one is present, then adds client-side cause codes
        // 28 and 29 for failures recorded on this controller.
        if (adSlotResult == null || TextUtils.isEmpty(adSlotResult.serverUnfulfilledBitmask)) {
            mask = new UnfulfilledBitmask();
        } else {
            mask = new UnfulfilledBitmask(adSlotResult.serverUnfulfilledBitmask);
        }

        if (mClientTargetingFailed) {
            // client couldn't evaluate targeting options
            mask.addCauseCode(28);
        }

        if (mProviderFailed) {
            // Provider lineitem failed
            mask.addCauseCode(29);
        }

        return mask.getBitmask();
    }

    protected boolean isClientTargetingValid(LineItem lineItem) {

        boolean isValid = true;
        // A line item without client targeting always passes.
        if (!lineItem.hasClientTargeting()) {
            return isValid;
        }
        
        Map<String, Object> map = new HashMap<String, Object>();
        // Current local targeting is flattened into a fresh map on every call, so changes made
        // after the ad was loaded are included.
        mLocalTargeting.addToMap(map);

        isValid = lineItem.getClientTargeting().evaluate(map);

        return isValid;
    }

    public void launchApplication(String url) {
        IntentHelper.launchApplication(mActivityContext, url);
    }

    public boolean openURL(String url) {
        return IntentHelper.launchBrowser(mActivityContext, url);
    }

    /**
     * Removes all name/value pairs from the local targeting parameters.
     */
    public void removeAllTargetingParameters() {
        mLocalTargeting.removeAll();
    }

    /**
     * Removes the value associated with the given key from the local targeting
     * parameters.
     *
     * @param key The name of the parameter to remove.
     */
    public void removeTargetingParameter(String key) {
        mLocalTargeting.remove(key);
    }

    protected AdValidation validateAdModel(LineItem line) {

        AdValidation validation = new AdValidation();

        // A line item ID of 0 counts as no ad, just like a null line item or one without content.
        if (line == null || line.getLineItemId() == 0 || !line.hasAdContent()) {
            validation.errorMessage = "selectAds did not return an ad";
        } else if (line.getAdSlotType() != mSlotType) {
            validation.errorMessage = "wrong ad slot type";
        }
        return validation;
    }
}
