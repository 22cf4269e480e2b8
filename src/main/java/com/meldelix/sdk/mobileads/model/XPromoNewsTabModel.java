/*
 * Presents an ad model as a news-tab cross-promo: autoroll and badging come from the news-tab
 * content entry, image size and URL from the plain content entry, and title and close strings from
 * the line item's localization map. The image and flag getters fill their fields lazily by
 * scanning the model's ad contents once on first call, and toString goes through those getters, so
 * it also triggers the scan.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.model.AdContent.ContentClass;

import java.util.List;
import java.util.Map;

@Deprecated
public class XPromoNewsTabModel extends BaseXPromoModel {
    
    private int mAutoroll;
    
    private boolean mBadging;
    
    private int mImageHeight;
    
    private String mImageURL;
    
    private int mImageWidth;
    
    /**
     * Set after the first scan so later getters reuse the cached values; contents changed
     * afterwards are not picked up.
     */
    private boolean mAdContentAssigned = false;
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());

        sb.append(", autoroll: ").append(getAutoroll());
        sb.append(", badging: ").append(getBadging());
        sb.append(", imageWidth: ").append(getImageWidth());
        sb.append(", imageHeight: ").append(getImageHeight());
        sb.append(", imageURL: ").append(getImageURL());
        // The localization map is fetched from the ad model on every call rather than cached like
        // the image fields.
        sb.append(", localizationTitle: ")
                .append(this.getLocalizationMap().get("xnewstab_title"));
        sb.append(", localizationClose: ")
                .append(this.getLocalizationMap().get("xnewstab_close"));
        return sb.toString();
    }
    
    private void assignAdContent() {
        if (!mAdContentAssigned) {
            List<AdContent> contents = this.getAdModel().getAdContents();

            // Each match overwrites, so when two entries share a class the later one wins; with no
            // match the fields keep 0, false or null.
            for (AdContent c : contents) {
                if (c.getContentClass() == ContentClass.XPROMO_NEWSTAB) {
                    mAutoroll = c.getAutoRoll();
                    mBadging = c.getBadging();
                } else if (c.getContentClass() == ContentClass.CONTENT) {
                    mImageWidth = c.getWidth();
                    mImageHeight = c.getHeight();
                    mImageURL = c.getPayload();
                }
            }
            mAdContentAssigned = true;
        }
    }
    
    public int getAutoroll() {
        this.assignAdContent();
        return this.mAutoroll;
    }
    
    public boolean getBadging() {
        this.assignAdContent();
        return this.mBadging;
    }
    
    public int getImageHeight() {
        this.assignAdContent();
        return this.mImageHeight;
    }
    
    public String getImageURL() {
        this.assignAdContent();
        return this.mImageURL;
    }
    
    public int getImageWidth() {
        this.assignAdContent();
        return this.mImageWidth;
    }
    
    public Map<String, String> getLocalizationMap() {
        return this.getAdModel().getLineItemLocalizationMap();
    }
}
