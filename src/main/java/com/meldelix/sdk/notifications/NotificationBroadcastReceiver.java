/*
 * Receives the alarm broadcast and forwards the same intent, with its action and extras intact, to
 * NotificationScheduleService by retargeting its component, so the service does the posting.
 */
package com.meldelix.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelix.core.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "NotificationBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, NotificationScheduleService.class);
		Log.v(TAG, "onReceive (Context = " + context + ", intent = " + intent + ")");
		context.startService(intent);
	}
}
