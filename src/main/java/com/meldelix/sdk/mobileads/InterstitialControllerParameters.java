package com.meldelix.sdk.mobileads;

/**
 * The input parameters of an InterstitialController.
 */
public class InterstitialControllerParameters extends BaseInterstitialControllerParameters {
}
