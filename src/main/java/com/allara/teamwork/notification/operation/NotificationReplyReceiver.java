/*
 * Accepts only the notification reply action. It takes the typed text from the RemoteInput results
 * and starts NotificationReplyIntentService with the original extras plus that text, keeping a
 * wake lock until the service finishes.
 */
package com.allara.teamwork.notification.operation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationReplyReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getAction();
        // Any other action is ignored and no service is started.
        if ("com.allara.teamwork.ACTION_MESSAGE_REPLY".equals(type) == false) {
            return;
        }

        CharSequence charSequence = getReplyText(intent);

        // Extract data included in the Intent
        Bundle bundle = intent.getExtras();
        // The text is null when the intent has no RemoteInput results; the service then returns
        // without sending, because it rejects empty text.
        bundle.putCharSequence("EXTRA_REPLY_CONTENT", charSequence);

        // Start the service, keeping the device awake while it is launching.
        Intent i = new Intent(context, NotificationReplyIntentService.class);
        i.putExtras(bundle);
        startWakefulService(context, i);
    }

    /**
     * The text is read from the RemoteInput key extra_remote_reply, so the notification's
     * RemoteInput must use that same key.
     */
    private CharSequence getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence inputText = remoteInput.getCharSequence("extra_remote_reply");
            return inputText;
        }

        return null;
    }
}
