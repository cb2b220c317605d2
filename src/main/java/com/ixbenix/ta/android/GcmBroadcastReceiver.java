/*
 * Forwards each incoming push intent to GCMIntentService, retargeted by component name, through
 * startWakefulService. That call holds a wake lock until completeWakefulIntent is called for the
 * intent, so the device stays awake while the message is handled.
 */
package com.ixbenix.ta.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push message and hands it to GCMIntentService, keeping the device awake until the
 * service has handled it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
		// Marks the broadcast as handled for a sender that reads the result of an ordered
		// broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
