package com.meldelix.sdk.push.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * IntentService handles one intent at a time on a worker thread and stops itself when its queue is
 * empty.
 */
public class C2DMService extends IntentService
{
    private static final String TAG = C2DMService.class.getSimpleName();

    /**
     * Bundle key for the push data in a C2D message
     */
    private static final String BUNDLE_KEY_PAYLOAD = "payload";

    /**
     * Bundle key for the message collapse key a C2D message
     */
    private static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";

    /**
     * Bundle key for the from address in a C2D message
     */
    private static final String BUNDLE_KEY_FROM = "from";
    
    /**
	 * The service is not available right now; registration is retried
	 * later with exponential back off.
	 */
	private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    /**
     * Intent used to retry registration 
     */
    private static final String INTENT_RETRY_REGISTRATION = "com.google.android.c2dm.intent.RETRY";
    
    /**
     * Intent filter used to listen to application initiated C2DM notification selections
     */
    private static final String INTENT_NOTIFICATION_SELECTED = "com.meldelix.sdk.push.NOTIFICATION_SELECTED";
    private static final String INTENT_EXTRA_PUSH_APP_DATA = "pushAppData";
    
    /**
     * Extra used on the registration callback Intent.
     * <p>
     * If a registration call was successful, the Intent will include an extra
     * called "registration_id".
     */
    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    /**
     * Extra used on the registration callback Intent when there was an error.
     * 
     * <p>
     * Value is an error code, such as:
     * <ul>
     * <li>{@link #ERR_SERVICE_NOT_AVAILABLE}
     * </ul>
     */
    private static final String EXTRA_ERROR = "error";

    /**
     * Extra used on the the un-registration callback Intent.
     * <p>
     * If unregistration was successful, the Intent will include an extra called
     * "unregistered".
     */
    private static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String WAKELOCK_KEY = "C2DM_LIB";

    /**
     * The wake lock is static and shared by every intent, so a release after the first intent can
     * come before later queued intents are handled.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Attempts to handle the received push notification. The payload in the
     * Intent extras is parsed to extract the push data, which is then routed
     * to the PushNotificationManager.
     * 
     * @param context
     *            Used to access resources
     * @param messageIntent
     *            Intent used to check for push data and is the origin for the
     *            data received
     */
    private void handleMessageReceived(Context context, Intent messageIntent)
    {
        Bundle bundle = messageIntent.getExtras();
        
        if (bundle != null)
        {
            Log.v(TAG, "Bundle keys " + Arrays.toString(bundle.keySet().toArray()));

            try
            {
                // A message without a payload counts as a parse failure and is logged by the catch
                // below, so it never reaches the manager.
                if( !bundle.containsKey(BUNDLE_KEY_PAYLOAD))
                {
                    throw new IllegalArgumentException("Bundle in C2DM message extra did not contain expected key " + BUNDLE_KEY_PAYLOAD);
                }
                
                // The payload has to be a JSON object string; malformed JSON throws and is only
                // logged.
                JSONObject jsonData = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
                //Push data parsed, we can now use it
                PushNotificationMessage pushMessage = PushNotificationMessage.parse(jsonData);

                Log.v(TAG, "handleMessageReceived messageType " + pushMessage.getMessageType());
                
                // The sender and collapse key are optional and are set only when the bundle has
                // them.
                if (bundle.containsKey(BUNDLE_KEY_FROM))
                {
                    pushMessage.setFromSenderId(bundle.getString(BUNDLE_KEY_FROM));
                }
                if (bundle.containsKey(BUNDLE_KEY_COLLAPSE_KEY))
                {
                    pushMessage.setCollapseKey(bundle.getString(BUNDLE_KEY_COLLAPSE_KEY));
                }
                // Route the Push data to the manager
                PushNotificationManager.INSTANCE.didReceiveMessage(context, pushMessage);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Could not parse push notification data", e);
            }
        }
    }

    /**
     * Obtain payload if any from the Intent, the data will be parsed in the
     * PushNotificationManager
     * 
     * @param context
     *            Context Used to access resources
     * @param messageIntent
     *            The Intent containing the push data
     */
    private void handleNotificationSelected(Context context, Intent messageIntent)
    {
        Bundle extras = messageIntent.getExtras();
        String extrasData = null;
        // Selection is reported even when there is no app data; the manager then receives null.
        if (extras != null && extras.containsKey(INTENT_EXTRA_PUSH_APP_DATA))
        {
            extrasData = extras.getString(INTENT_EXTRA_PUSH_APP_DATA);
        }
        PushNotificationManager.INSTANCE.didSelectNotification(extrasData);
    }

    /**
     * Handles the registration response from push service. If the intent has
     * the registration Id, then registration Id is saved and broadcast to the
     * application, else an error is broadcast.
     * 
     * @param context
     *            application's context.
     * @param intent
     *            intent containing the registration Id in the extras.
     */
    private void handleRegistrationResponse(Context context, Intent intent)
    {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

        Log.d(TAG, "registrationId = " + registrationId + ", error = " + error + ", removed = " + removed);

        // The checks run in order unregistered, then error, then success, so an intent carrying
        // more than one extra is handled by the first match.
        if (removed != null)
        {
            // Remember we are unregistered
            C2DMRegistration.clearRegistrationId(context);
            PushNotificationManager.INSTANCE.didUnregister(context);
        }
        else if (error != null)
        {
            // we are not registered, can try again
            C2DMRegistration.clearRegistrationId(context);
            // Registration failed
            Log.e(TAG, "Registration error " + error);
            // Every error clears the stored ID and is reported, but only SERVICE_NOT_AVAILABLE
            // schedules a retry.
            PushNotificationManager.INSTANCE.didReceiveRegistrationError(context, error);
            // Check if it is a retryable error, try registering again in a bit
            if (ERR_SERVICE_NOT_AVAILABLE.equals(error))
            {
                long backoff = C2DMRegistration.getBackoff(context);
                Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);
                Intent retryIntent = new Intent(INTENT_RETRY_REGISTRATION);
                // Request code 0 and no flags give the same PendingIntent each time, so a new
                // alarm replaces any retry still pending.
                PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0 /* requestCode */, retryIntent, 0 /* flags */);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device, so the retry can fire late if the
                // device is asleep.
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);
                // Next retry should wait longer.
                backoff *= 2;
                C2DMRegistration.setBackoff(context, backoff);
            }
        }
        else
        {
            // This runs whenever neither removed nor error is set, so registrationId can be null
            // here.
            C2DMRegistration.setRegistrationId(context, registrationId);
            // Tell our manager that a new id was registered so that it can sync
            // with the servers
            PushNotificationManager.INSTANCE.didRegisterForPushNotifications(registrationId);
        }
    }
    
    /**
     * Retry the registration with the stored sender ID.
     * 
     * @param context
     * @param intent
     */
    private void handleRetryRegistration(Context context, Intent intent)
    {
        String senderId = C2DMRegistration.getSenderId(context);
        // There is only a sender ID to use once a registration has stored one.
        if (senderId != null)
        {
            Log.d(TAG, "Retrying C2DM registration");
            C2DMRegistration.register(context, senderId);
        }
        else
        {
        	Log.e(TAG, "Could not retry registration as no sender ID was set. Make sure to call C2DMService.register first");
        }
    }
    
    /**
     * Creates a new C2DMService or Amazon equivalent which runs in the background
     */
    public C2DMService()
    {
        super("C2DMService");
    }

    /**
     * The app data is stored as its toString() text and read back as a string when the selection
     * is handled.
     */
    public static Intent getNotificationSelectedIntent(Context context, Object pushAppData)
    {
        Intent messageIntent = new Intent();
        messageIntent.setClassName(context, C2DMService.class.getName());
        messageIntent.setAction(INTENT_NOTIFICATION_SELECTED);
        if (pushAppData != null)
        {
            messageIntent.putExtra(INTENT_EXTRA_PUSH_APP_DATA, pushAppData.toString());
        }
        return messageIntent;
    }

    public static PendingIntent getNotificationSelectedPendingIntent(Context context, Intent intent)
    {
        // The request code follows the app data, so notifications with different app data get
        // separate PendingIntents, and a matching one is updated with this intent's extras.
        String appData = intent.getStringExtra(INTENT_EXTRA_PUSH_APP_DATA);
        int requestCode = appData != null ? appData.hashCode() : 0;
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * WakeLock needs to be held while the service is running.
     * 
     * @param context
     * @param intent
     */
    static void runIntentInThisService(Context context, Intent intent)
    {
        // The lock is created lazily and acquired before the service starts, so the device cannot
        // sleep between the broadcast and onHandleIntent.
        if (mWakeLock == null)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        // The lock is reference counted by default, so each acquire needs its own release.
        mWakeLock.acquire();
        // Use a naming convention, similar with how permissions and intents are
        // used.
        intent.setClassName(context, C2DMService.class.getName());
        // The explicit class name routes the intent to this service whatever its action is.
        context.startService(intent);
    }

    /**
     * Dispatches registration responses, received messages, registration retries
     * and notification selections, then releases the wake lock.
     */
    @Override
    public final void onHandleIntent(Intent intent)
    {
        try
        {
            // A null action throws NullPointerException at the comparisons below; it is caught and
            // logged, and the lock is still released.
            if (intent != null)
            {
                Context context = getApplicationContext();
                // We have now received a notification
                if (intent.getAction().equals(C2DMConstants.getActiveTransport().getRegistrationResponseIntent()))
                {
                    handleRegistrationResponse(context, intent);
                }
                else if (intent.getAction().equals(C2DMConstants.getActiveTransport().getMessageReceivedIntent()))
                {
                    handleMessageReceived(context, intent);
                }
                // Resend retry receive
                else if (intent.getAction().equals(INTENT_RETRY_REGISTRATION))
                {
                    handleRetryRegistration(context, intent);
                }
                // A notification was selected
                else if (intent.getAction().equals(INTENT_NOTIFICATION_SELECTED))
                {
                    handleNotificationSelected(context, intent);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "onHandleIntent exception", e);
        }
        finally
        {
            // Guarding with isHeld avoids a RuntimeException when the lock has already been fully
            // released.
            if (mWakeLock != null && mWakeLock.isHeld())
            {
                mWakeLock.release();
            }
        }
    }
}
