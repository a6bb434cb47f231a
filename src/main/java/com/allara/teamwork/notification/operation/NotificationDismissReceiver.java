/*
 * Relays a notification-dismiss broadcast to NotificationDismissIntentService with all its extras
 * copied unchanged, holding a wake lock until that service calls completeWakefulIntent.
 */
package com.allara.teamwork.notification.operation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationDismissReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract data included in the Intent
        Bundle bundle = intent.getExtras();

        // Start the service, keeping the device awake while it is launching.
        Intent i = new Intent(context, NotificationDismissIntentService.class);
        i.putExtras(bundle);
        startWakefulService(context, i);
    }
}
