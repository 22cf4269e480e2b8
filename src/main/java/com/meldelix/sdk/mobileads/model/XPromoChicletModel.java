/*
 * A deprecated chiclet model that reports the image width, height and URL of the ad model's
 * content-class entry. The values are read once, on the first getter call, and then cached.
 */
package com.meldelix.sdk.mobileads.model;

@Deprecated
public class XPromoChicletModel extends BaseXPromoModel {
    private boolean mAdContentAssigned= false;

    private int mImageHeight;
    private int mImageWidth;
    private String mImageURL;

    /**
     * When several contents are of the content class, the last one wins. The flag is set even when
     * none match, which leaves 0, 0 and null.
     */
    private void assignAdContent() {
        if(!mAdContentAssigned) {
            for(AdContent adContent : getAdModel().getAdContents()) {
                if( adContent.getContentClass() == AdContent.ContentClass.CONTENT ) {
                    mImageWidth = adContent.getWidth();
                    mImageHeight = adContent.getHeight();
                    mImageURL = adContent.getPayload();
                }
            }
            mAdContentAssigned = true;
        }
    }
    public int getImageHeight() {
        assignAdContent();
        return mImageHeight;
    }
    public String getImageURL() {
        assignAdContent();
        return mImageURL;
    }
    public int getImageWidth() {
        assignAdContent();
        return mImageWidth;
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", imageWidth: ");
        sb.append(getImageWidth());
        sb.append(", imageHeight: ");
        sb.append(getImageHeight());
        sb.append(", imageURL: ");
        sb.append(getImageURL());
        return sb.toString();
    }
}
