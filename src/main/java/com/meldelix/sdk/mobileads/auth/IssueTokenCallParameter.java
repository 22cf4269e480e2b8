/*
 * Request keys under which IssueTokenCall sends the app id, user id and password.
 */
package com.meldelix.sdk.mobileads.auth;

interface IssueTokenCallParameter {
    String AppId = "appId";
    String UserId = "userId";
    String Password = "password";
}
