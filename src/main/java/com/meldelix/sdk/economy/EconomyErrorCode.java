/*
 * Enumerates the economy's error kinds, each paired with a fixed number that listeners and logs
 * can use instead of the constant's name.
 */
package com.meldelix.sdk.economy;

/**
 * The errors the economy reports to its listeners, each with a numeric code.
 */
public enum EconomyErrorCode {
    UnknownError(0),
    DeveloperError(1),
    ServerCommunicationError(2),
    ServerRejectedRequest(3),
    ParseError(4),
    LocalStorageAccessError(5),
    LocalStorageStartupError(6),
    InsufficientCurrency(7),
    InsufficientGoods(8),
    InvalidItemSKU(9),
    BillingNotSupported(10),
    StorefrontSpecificError(11),
    PurchaseRejected(12),
    InvalidCouponCodeError(13),
    AlreadyUsedCouponCodeError(14),
    PrepareIncentiveError(15),
    ApplyIncentiveError(16),
    InvalidRevertCheckpointError(17);

    /**
     * Set only by the constructor, so each constant's number never changes; here the numbers run 0
     * to 17 in declaration order.
     */
    private final int mErrorCode;

    EconomyErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
