/*
 * Response key holding the user id assigned to a registered device.
 */
package com.meldelix.sdk.mobileads.auth;

interface RegisterDeviceResultKey {
    String UserId = "userId";
}
