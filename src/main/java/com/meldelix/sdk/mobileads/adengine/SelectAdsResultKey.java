/*
 * JSON field names read by SelectAdsResult; slot entries name themselves with "name" while error
 * entries use "adSlotName", and the unfulfilled cause is read only from error entries.
 */
package com.meldelix.sdk.mobileads.adengine;

interface SelectAdsResultKey {

    String AdSlots = "adSlots";
    String Errors = "errors";

    String AdSlotName = "name";
    String UnfulfilledCause = "unfulfilledCause";

    String ErrorAdSlotName = "adSlotName";
    String ErrorBackoffSeconds = "backoffSeconds";
    String ErrorDescription = "description";

    String ShouldRetryLoad = "shouldRetryLoad";
    String LoadTimeoutSeconds = "loadTimeoutSeconds";
    String LoadRetryDurationSeconds = "loadRetryDurationSeconds";
    String LoadRetryBackoffExponent = "loadRetryBackoffExponent";

}
