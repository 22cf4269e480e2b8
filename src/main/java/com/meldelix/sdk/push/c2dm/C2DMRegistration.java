package com.meldelix.sdk.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;

/**
 * The device's registration with the push transport: the registration id the transport gave, the
 * sender id it was asked for and the backoff before a failed registration is retried, all kept in
 * the preferences.
 */
public class C2DMRegistration
{
    private static final String TAG = C2DMRegistration.class.getSimpleName();

    private static final String PREFERENCE = "com.meldelix.sdk.push.c2dm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_SENDER_ID = "sender_id";
    private static final String KEY_BACKOFF = "backoff";

    /**
     * Wait before the first retry of a failed registration, in milliseconds; each retry doubles it.
     */
    private static final long DEFAULT_BACKOFF = 30000;

    /**
     * The package of the Google services that take GCM registration requests.
     */
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    /**
     * Private mode: only this app reads the registration state.
     */
    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * The registration id the transport last gave, or "" when there is none.
     */
    public static String getRegistrationId(Context context)
    {
        return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(Context context, String registrationId)
    {
        // commit() writes synchronously, so the id is stored when this returns.
        getPreferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    public static void clearRegistrationId(Context context)
    {
        getPreferences(context).edit().remove(KEY_REGISTRATION_ID).commit();
    }

    public static long getBackoff(Context context)
    {
        // Answers 30000 ms until a backoff has been stored.
        return getPreferences(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
    }

    public static void setBackoff(Context context, long backoff)
    {
        getPreferences(context).edit().putLong(KEY_BACKOFF, backoff).commit();
    }

    public static void resetBackoff(Context context)
    {
        // Back to the 30000 ms first-retry wait.
        setBackoff(context, DEFAULT_BACKOFF);
    }

    /**
     * The sender id of the last registration, or null before any.
     */
    public static String getSenderId(Context context)
    {
        return getPreferences(context).getString(KEY_SENDER_ID, null);
    }

    /**
     * Keeps the sender id for retries and asks the active transport for a registration id; the
     * answer comes back as a registration broadcast.
     */
    public static void register(Context context, String senderId)
    {
        // Stored before the request goes out, so a retry can find the sender id even if this
        // request fails.
        getPreferences(context).edit().putString(KEY_SENDER_ID, senderId).commit();
        C2DMConstants.Transport transport = C2DMConstants.getActiveTransport();
        Intent registrationIntent = new Intent(transport.getRequestRegistrationIntent());
        // Under GCM the intent is limited to the Google services package, so only that package
        // receives the request.
        if (transport == C2DMConstants.Transport.GCM)
        {
            registrationIntent.setPackage(GSF_PACKAGE);
        }
        // The empty broadcast PendingIntent lets the transport identify the requesting app.
        registrationIntent.putExtra(C2DMConstants.EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registrationIntent.putExtra(C2DMConstants.EXTRA_SENDER, senderId);
        Log.d(TAG, "Registering with " + transport.getName() + " for sender " + senderId);
        // Returns at once; the registration id arrives later in a registration broadcast.
        context.startService(registrationIntent);
    }
}
