/*
 * Request key for the password sent by RegisterDeviceCall.
 */
package com.meldelix.sdk.mobileads.auth;

interface RegisterDeviceCallParameter {
    String Password = "password";
}
