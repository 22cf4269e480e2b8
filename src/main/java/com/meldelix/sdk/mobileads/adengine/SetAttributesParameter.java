/*
 * Request key under which SetAttributesCall puts the attribute object.
 */
package com.meldelix.sdk.mobileads.adengine;

interface SetAttributesParameter {
    String Attributes = "attributes";
}
