/*
 * An MRAID creative adapter that passes a Facebook delegate to the base class through
 * getFacebookDelegate and returns true from supportsInternalFeatures. Everything else is inherited
 * from MRAIDCreativeAdapter.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

public class MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter {

    private FacebookDelegate mFacebookDelegate = null;

    MRAIDInternalCreativeAdapter(LineItem lineItem, MRAIDWebView.PlacementType placementType, CreativeAdapterDelegate delegate, FacebookDelegate facebookDelegate, AdReportService adReportService) {
        super(lineItem, placementType, delegate, adReportService);
        mFacebookDelegate = facebookDelegate;
    }

    @Override
    protected FacebookDelegate getFacebookDelegate() {
        return mFacebookDelegate;
    }

    @Override
    protected boolean supportsInternalFeatures() {
        return true;
    }
}
