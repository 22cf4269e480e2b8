/*
 * Defines public string constants and a static instantiate method that takes an adapter type and a
 * string-keyed map of objects. Seven of the constants hold their own names as values, and two hold
 * fully qualified class names.
 */
package com.meldelix.sdk.mobileads;

import java.util.Map;

public class CreativeAdapterFactory {

    public static final String CreativeAdapterFactoryAdServiceMap       = "CreativeAdapterFactoryAdServiceMap";
    public static final String CreativeAdapterFactoryAd                 = "CreativeAdapterFactoryAd";
    public static final String CreativeAdapterFactoryAdConfiguration    = "CreativeAdapterFactoryAdConfiguration";
    public static final String CreativeAdapterFactoryReportService      = "CreativeAdapterFactoryReportService";
    public static final String CreativeAdapterFactoryAppID              = "CreativeAdapterFactoryAppID";
    public static final String CreativeAdapterFactoryDelegate           = "CreativeAdapterFactoryDelegate";
    public static final String CreativeAdapterFactoryAdImpressionDetails= "CreativeAdapterFactoryAdImpressionDetails";

    /**
     * Package-qualified class names are kept as plain strings, so referring to them needs no
     * compile-time dependency on those classes.
     */
    public static final String MoPubCreativeAdapterFactoryClass         = "com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory";
    public static final String FuseCreativeAdapterFactoryClass          = "com.meldelix.fuseintegration.FuseCreativeAdapterFactory";

    public static CreativeAdapter instantiate(CreativeAdapterType type, Map<String, Object> parameters) {
        return null;
    }
}
