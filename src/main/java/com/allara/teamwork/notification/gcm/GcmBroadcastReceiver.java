package com.allara.teamwork.notification.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import unnamed.Logger;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not go
 * back to sleep in the transition.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	/**
	 * setComponent changes the received intent so that it targets GcmIntentService in this
	 * package. The wake lock stays held until that intent is passed to completeWakefulIntent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("GCMManager", "GCM Broadcast Received");
		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
	}
	
	
}
