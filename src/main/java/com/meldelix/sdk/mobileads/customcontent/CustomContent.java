/*
 * Wraps one line item from a custom content slot result. The constructor parses the item's single
 * ad content payload into JSON, and the tracking methods are forwarded to the owning
 * CustomContentController. Click, display and failure reports go through the controller's report
 * service. Handling a click also asks the controller to open the URI and notify its delegate.
 */
package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomContent {
    private CustomContentController mController;
    private AdSlotResult mAdSlotResult;
    private LineItem mLineItem;
    private JSONObject mJsonPayload;

    private static final String LOG_TAG = CustomContent.class.getSimpleName();

    public CustomContent(CustomContentController controller, AdSlotResult adSlotResult, LineItem lineItem) {
        mController = controller;
        mAdSlotResult = adSlotResult;
        mLineItem = lineItem;

        // The payload is parsed only when there is exactly one ad content. With zero or several
        // contents, or a payload that is not valid JSON, mJsonPayload stays null, so
        // getJsonPayload can return null.
        if (lineItem.getAdContents().size() == 1) {
            try {
                mJsonPayload = new JSONObject(((AdContent) lineItem.getAdContents().get(0)).getPayload());
            } catch (JSONException e) {
                AdLog.e(LOG_TAG, "Exception caught while trying to create JSONObject from the payload");
            }
        } else {
            AdLog.e(LOG_TAG, "Custom Content Ad Contents is not size 1");
        }
    }

    public AdSlotResult getAdResult() {
        return mAdSlotResult;
    }

    public String getAdSlotName() {
        return mLineItem.getAdSlotName();
    }

    public long getCreativeId() {
        return mLineItem.getCreativeId();
    }

    public JSONObject getJsonPayload() {
        return mJsonPayload;
    }

    public LineItem getLineItem() {
        return mLineItem;
    }

    public long getLineItemID() {
        return mLineItem.getLineItemId();
    }

    @Override
    public String toString() {
        return "LineItem " + getLineItemID();
    }

    public void trackAndHandleClicked(String clickUrl) {
        // The click is reported before the controller tries to open the URI, so it is recorded
        // even when opening fails.
        trackClicked(clickUrl);
        mController.trackAndHandleClick(mLineItem, clickUrl);
    }

    public void trackClicked(String mraidClickUrl) {
        mController.getReportService().reportClick(mLineItem, mraidClickUrl);
    }

    public void trackDisplayed() {
        AdLog.m(LOG_TAG, "display tracked " + getAdSlotName() + " ", mController.getActivityContext());
        // Fixed zeros are passed for all three numeric arguments.
        mController.getReportService().reportDisplayedAd(mLineItem, 0L, 0L, 0);
    }

    public void trackFailedToDisplay(AdEvent.FailedAdCause reason, String reasonDetails) {
        // The slot type comes from the controller rather than the line item, and the numeric
        // arguments are fixed zeros.
        mController.getReportService().reportFailedAd(mLineItem.getAdSlotName(),
                                                      mAdSlotResult,
                                                      mController.getAdSlotType(),
                                                      0L,
                                                      0,
                                                      reason,
                                                      reasonDetails,
                                                      0L);
    }
}
