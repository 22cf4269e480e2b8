/*
 * Loads custom content line items for one ad slot and hands them to a CustomContentDelegate.
 * loadCustomContent asks the remote service for ads, with this controller as listener.
 * onSelectAdsComplete then validates the returned line items, wraps the valid ones in
 * CustomContent, and reports success or failure to both the delegate and the report service.
 * Clicks from CustomContent come back through trackAndHandleClick, which opens the URI and tells
 * the delegate the outcome.
 */
package com.meldelix.sdk.mobileads.customcontent;

import android.app.Activity;

import com.meldelix.sdk.mobileads.BaseAdSlotController;
import com.meldelix.sdk.mobileads.SelectAdsListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CustomContentController extends BaseAdSlotController implements SelectAdsListener {
    public static final String LOG_TAG = CustomContentController.class.getSimpleName();
    private CustomContentDelegate mDelegate;
    private String mRequestId;

    public CustomContentController(Activity activity, CustomContentControllerParameters params) {
        super(activity, params);
        AdLog.m(LOG_TAG, "contructor called " + getAdSlotName() + " ", getActivityContext());
        // This must run before any load, because loadCustomContent sends mRequestId directly. The
        // id is only created when null, so this controller reuses the same id for every load.
        getAndUpdateRequestId();
        mDelegate = params.delegate;
    }

    protected String getAndUpdateRequestId() {
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    public void loadCustomContent() {
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()),
                                     mRequestId,
                                     getLocalTargetingParameters(),
                                     getConfiguration().getMaxCustomContentLineItems(),
                                     this);
        // This start time feeds the elapsed-time values in the success and failure reports sent
        // from onSelectAdsComplete.
        mLoadStartTime = System.currentTimeMillis();
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, false);
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> ads) {
        // With no results the load fails as NoSelectAdsResult. Of a non-empty list, only the first
        // entry is ever examined.
        if (ads.isEmpty()) {
            mDelegate.onFailedLoadCustomContent(getAdSlotName(), AdEvent.FailedLoadAdCause.NoSelectAdsResult.causeString);
            getReportService().reportFailedLoadAd(getAdSlotName(),
                                                  null,
                                                  getAdSlotType(),
                                                  false,
                                                  System.currentTimeMillis() - mLoadStartTime,
                                                  AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                                                  null,
                                                  mCreativesAttempted,
                                                  AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
        } else {
            AdSlotResult result = ads.get(0);
            ArrayList<CustomContent> contentList = new ArrayList<CustomContent>();

            // A response whose request id differs from mRequestId is ignored, with no delegate
            // call and no report. The reference check also matches when both ids are null, a case
            // equals() alone cannot cover when the receiver is null.
            if (requestId == result.requestId || (requestId != null && requestId.equals(result.requestId))) {
                int lineItemsLoaded = 0;
                AdEvent.FailedLoadAdCause failureCause = null;

                // A non-null unfulfilled bitmask skips every line item, which leaves contentList
                // empty, so the load fails as Unfulfilled.
                if (result.serverUnfulfilledBitmask != null) {
                    failureCause = AdEvent.FailedLoadAdCause.Unfulfilled;
                } else {
                    for (LineItem lineItem : result.ads) {
                        // This passes the count of valid items so far. For items A valid, B
                        // invalid and C valid, the values passed are 0, 1 and 1.
                        getReportService().reportLoadLineItem(lineItem, mLoadStartTime, lineItemsLoaded);

                        if (validateAdModel(lineItem).isValid()) {
                            contentList.add(new CustomContent(this, result, lineItem));
                            lineItemsLoaded++;
                        } else {
                            // An invalid item does not stop the loop, and this cause is used only
                            // if no item turns out valid. For example, three items with the second
                            // invalid still give a successful load with lineItemsLoaded of 2.
                            failureCause = AdEvent.FailedLoadAdCause.InvalidSelectAdsResult;
                            getReportService().reportFailedLoadLineItem(getAdSlotName(),
                                                                        requestId,
                                                                        lineItem,
                                                                        0L,
                                                                        AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                                                                        "Line Item failed validation");
                        }
                    }
                }

                if (contentList.isEmpty()) {
                    if (failureCause == null) {
                        // The result carried no line items at all
                        failureCause = AdEvent.FailedLoadAdCause.NoSelectAdsResult;
                    }
                    mDelegate.onFailedLoadCustomContent(getAdSlotName(), failureCause.causeString);
                    getReportService().reportFailedLoadAd(getAdSlotName(),
                                                          null,
                                                          getAdSlotType(),
                                                          false,
                                                          System.currentTimeMillis() - mLoadStartTime,
                                                          failureCause,
                                                          null,
                                                          mCreativesAttempted,
                                                          AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
                } else {
                    mDelegate.onLoadedCustomContent(contentList, getAdSlotName());
                    getReportService().reportLoadedAd(result.ad,
                                                      false,
                                                      false,
                                                      System.currentTimeMillis() - mLoadStartTime,
                                                      0L,
                                                      lineItemsLoaded,
                                                      AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
                }
            }
        }
    }

    public void trackAndHandleClick(LineItem lineItem, String customURI) {
        URLRedirect redirect = new URLRedirect(customURI);
        boolean clickHandled = redirect.open(getActivityContext());

        // The delegate's success or failure depends only on what URLRedirect.open returned.
        // Nothing is sent to the report service here, because CustomContent.trackClicked reports
        // the click.
        if (clickHandled) {
            mDelegate.onHandledClick(lineItem.getAdSlotName(), lineItem.getLineItemId(), customURI);
            AdLog.v(LOG_TAG, "Handled Click on " + lineItem.getAdSlotName() + " line Item: " + lineItem.getLineItemId() + " URI: " + customURI);
        } else {
            mDelegate.onFailedHandleClick(lineItem.getAdSlotName(), lineItem.getLineItemId(), customURI, "Error opening URL");
            AdLog.e(LOG_TAG, "Failed Handle Click on " + lineItem.getAdSlotName() + " line Item: " + lineItem.getLineItemId() + "URI: " + customURI);
        }
    }
}
