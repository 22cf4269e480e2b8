package com.meldelix.sdk.mobileads.model;

/**
 * A cross-promo ticker entry: one line item of the ticker slot.
 */
@Deprecated
public class XPromoTickerModel extends BaseXPromoModel {
}
