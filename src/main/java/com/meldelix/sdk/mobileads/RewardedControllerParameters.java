package com.meldelix.sdk.mobileads;

/**
 * The input parameters of a RewardedController.
 */
public class RewardedControllerParameters extends InterstitialControllerParameters {
}
