package com.meldelix.sdk.push;

/**
 * Allows to do additional work when notification is selected
 */
public interface PushSelectedListener {

    /**
     * Receives the message text of the notification the user selected.
     */
    void onNotificationSelected(String message);
 
}
