/*
 * Callback through which the push manager hands received messages to the app, directly or after
 * queueing.
 */
package com.meldelix.sdk.push;

public interface PushNotificationListener {
    /**
     * Called immediately if registered; otherwise queued messages arrive in order once registered.
     */
    public void onMessage(PushNotificationMessage msg);
}
