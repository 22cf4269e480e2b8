package com.meldelix.sdk.mobileads;

/**
 * The input parameters of a PrestitialController.
 */
public class PrestitialControllerParameters extends InterstitialControllerParameters {
}
