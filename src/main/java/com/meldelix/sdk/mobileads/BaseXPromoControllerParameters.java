package com.meldelix.sdk.mobileads;

/**
 * The input parameters of a BaseXPromoController subclass.
 */
public abstract class BaseXPromoControllerParameters extends BaseAdSlotControllerParameters {
}
