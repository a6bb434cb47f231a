/*
 * Handles a dismissed message notification on a worker thread. It reads the account, conversation
 * and group flag from the intent, deletes the matching records from the application's notification
 * queue, and then releases the wake lock that NotificationDismissReceiver took.
 */
package com.allara.teamwork.notification.operation;

import android.app.IntentService;
import android.content.Intent;

import com.allara.teamwork.app.TeamworkApplication;

import unnamed.Logger;

public class NotificationDismissIntentService extends IntentService {

    private static final String TAG = "NotificationDismissIntentService";

    public NotificationDismissIntentService() {
        super("NotificationDismissIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Missing extras default to -1, or false for the group flag; notiId is only logged,
            // and the deletion is keyed on session, conversation and group flag.
            int notiId = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
            int sessionId = intent.getIntExtra("EXTRA_NOTIFICATION_TBID", -1);
            int chatSessionId = intent.getIntExtra("EXTRA_NOTIFICATION_CHATSESSION_ID", -1);
            boolean isGroup = intent.getBooleanExtra("EXTRA_NOTIFICATION_CHATSESSION_IS_GROUP", false);

            Logger.info(TAG, "Notification Dismiss: " + notiId + "/" + sessionId + "/" + chatSessionId + "/" + isGroup);

            TeamworkApplication application = (TeamworkApplication) getApplication();
            application.getNotificationQueue().deleteNotifications(sessionId, chatSessionId, isGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This sits outside the try block, so the wake lock is released even when the deletion
        // throws.
        NotificationDismissReceiver.completeWakefulIntent(intent);
    }
}
