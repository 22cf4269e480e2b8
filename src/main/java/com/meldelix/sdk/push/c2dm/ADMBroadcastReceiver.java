package com.meldelix.sdk.push.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelix.core.util.Log;

/**
 * Broadcast receiver for Amazon Device Messaging. Receives remote notifications,
 * registration ID messages, etc. and hands them to the C2DMService.
 */
public class ADMBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        Log.d("ADMBroadcastReceiver", "ADM broadcast message received");
        // The wake lock is acquired here and released only when the service finishes handling the
        // intent, so the device stays awake until then.
        C2DMService.runIntentInThisService(context, intent);
        // Reports success to the sender whether or not the service actually processes the message.
        setResult(Activity.RESULT_OK, null, null);
    }
}
