package com.meldelix.sdk.mobileads;

/**
 * The input parameters of the cross-promo ticker, news tab and chiclets controllers.
 */
public class XPromoControllerParameters extends BaseXPromoControllerParameters {
}
