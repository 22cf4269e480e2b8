/*
 * Exposes a wrapped LineItem's size, identifiers, target game and link properties through getters
 * that each delegate to it. A subclass must call setAdModel before any getter or toString, because
 * getAdModel throws IllegalStateException while the model is null.
 */
package com.meldelix.sdk.mobileads.model;

@Deprecated
abstract class BaseXPromoModel {

    private LineItem mAdModel;

    /**
     * This is the single access point for the wrapped item, so calling setAdModel(null) puts the
     * object back into the state in which every getter throws.
     */
    protected LineItem getAdModel() {
        if (null == mAdModel) {
            throw new IllegalStateException("Internal ad model uninitialized");
        }

        return mAdModel;
    }

    public int getHeight() {
        return this.getAdModel().getHeight();
    }

    public String getImpressionId() {
        return this.getAdModel().getImpressionId();
    }

    public String getLaunchURL() {
        return this.getAdModel().getLaunchURL();
    }

    public String getRedirectURL() {
        return this.getAdModel().getRedirectURL();
    }

    public String getRequestId() {
        return this.getAdModel().getRequestId();
    }

    public long getTargetGameId() {
        return this.getAdModel().getTargetGameId();
    }

    public String getTargetGameName() {
        return this.getAdModel().getTargetGameName();
    }

    public int getWidth() {
        return this.getAdModel().getWidth();
    }

    public String getXPromoAdSlotName() {
        return this.getAdModel().getAdSlotName();
    }

    protected void setAdModel(LineItem adModel) {
        mAdModel = adModel;
    }

    @Override
    public String toString() {
        // Builds a comma-separated list of "name: value" pairs; because it goes through the
        // getters, it also throws while no model is set.
        StringBuilder desc = new StringBuilder();

        desc.append("adSlotName: ").append(this.getXPromoAdSlotName());
        desc.append(", height: ").append(this.getHeight());
        desc.append(", width: ").append(this.getWidth());
        desc.append(", requestId: ").append(this.getRequestId());
        desc.append(", impressionId: ").append(this.getImpressionId());
        desc.append(", targetGameName: ").append(this.getTargetGameName());
        desc.append(", targetGameId: ").append(this.getTargetGameId());
        desc.append(", redirectURL: ").append(this.getRedirectURL());
        desc.append(", launchURL: ").append(this.getLaunchURL());

        return desc.toString();
    }
}
