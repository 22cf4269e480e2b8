/*
 * Response keys for the session's zid, token and expiry time.
 */
package com.meldelix.sdk.mobileads.auth;

interface IssueTokenResultKey {
    String Zid = "zid";
    String Token = "token";
    String Expires = "expires";
}
