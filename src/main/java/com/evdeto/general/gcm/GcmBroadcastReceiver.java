package com.evdeto.general.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands the c2dm RECEIVE broadcast to GCMIntentService, holding a wake lock until the service
 * completes the intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// setClass retargets the received intent, so the service gets its extras unchanged.
		// startWakefulService takes the wake lock before the service starts.
		startWakefulService(context, intent.setClass(context, GCMIntentService.class));
	}
}
