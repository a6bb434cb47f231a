/*
 * Builds and posts Android notifications for chat messages and system notices, taking sound,
 * vibration, screen wake and popup behaviour from SessionPreferences. showMessageNotification
 * turns one queued NotificationRecord into a notification. On API 24 and up it renders the whole
 * conversation from the app's notification queue as a messaging style with a direct-reply action,
 * and keeps a per-account group summary. Older versions show only the latest text. Message
 * notifications get a dismiss broadcast from createDismissIntent, and the static lastShownKey, set
 * through setLastShownKey, suppresses notifications for the conversation it names.
 */
package com.allara.teamwork.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.notification.operation.NotificationDismissReceiver;
import com.allara.teamwork.ui.MainActivity;

import java.util.ArrayList;

import com.allara.teamwork.R;

import unnamed.Account;
import unnamed.AccountInfo;
import unnamed.ChatEntity;
import unnamed.Contact;
import unnamed.DeviceInfo;
import unnamed.Group;
import unnamed.GroupConfig;
import unnamed.JsonHelper;
import unnamed.SessionPreferences;
import unnamed.UserConfig;

public class NotificationHelper {

    /**
     * Notification id given by NotificationRecord to every message below API 24, so on those
     * versions each new message replaces the previous notification.
     */
    public static final int DEFAULT_NOTIFICATION_ID = 3001;
    /**
     * Id for system notices when the platform is below API 24 or no positive account id is given;
     * otherwise makeSystemNotificationId gives each account its own.
     */
    public static final int SYSTEM_NOTIFICATION_ID = 4001;

    /**
     * Extra keys written by createDismissIntent into the dismiss broadcast, one for each
     * identifier the broadcast carries.
     */
    public static final String NOTIFICATION_ID_EXTRA = "EXTRA_NOTIFICATION_ID";
    public static final String NOTIFICATION_TBID_EXTRA = "EXTRA_NOTIFICATION_TBID";
    public static final String CHATSESSION_ID_EXTRA = "EXTRA_NOTIFICATION_CHATSESSION_ID";
    public static final String CHATSESSION_IS_GROUP_EXTRA = "EXTRA_NOTIFICATION_CHATSESSION_IS_GROUP";

    /**
     * Key under which RemoteInput stores the text typed into the direct-reply action.
     */
    public static final String REMOTE_REPLY_EXTRA = "extra_remote_reply";

    /**
     * Action and extra keys of the reply broadcast built by createReplyIntent; the intent names no
     * component, so delivery depends on this action and the package set by the caller.
     */
    public static final String ACTION_MESSAGE_REPLY = "com.allara.teamwork.ACTION_MESSAGE_REPLY";
    public static final String REPLY_TBID_EXTRA = "EXTRA_REPLY_TBID";
    public static final String REPLY_CHATSESSION_ID_EXTRA = "EXTRA_REPLY_CHATSESSION_ID";
    public static final String REPLY_CHATSESSION_IS_GROUP_EXTRA = "EXTRA_REPLY_CHATSESSION_IS_GROUP";
    public static final String REPLY_CONTENT_EXTRA = "EXTRA_REPLY_CONTENT";

    /**
     * Static and shared by all callers: while it holds a conversation's key, message notifications
     * for that conversation on the foreground account are not posted.
     */
    public static String lastShownKey = null;

    public static void setLastShownKey(String key) {
        lastShownKey = key;
    }

    /**
     * Posts or refreshes the notification for record's conversation. accountInfo is the foreground
     * session and may be null. The record's own account is looked up in SessionPreferences, and
     * nothing is posted when it is missing. On API 24 and up the record must already be in the
     * app's notification queue, because the conversation is read back from there and an empty
     * query posts nothing.
     */
    @SuppressLint("NewApi")
    public static void showMessageNotification(TeamworkApplication app, AccountInfo accountInfo, NotificationRecord record, PendingIntent pendingIntent) {
        // The key must be built the same way as the one callers pass to setLastShownKey, or the
        // open-conversation check below never matches.
        String key;
        if(record.isChatSessionIsGroup()) {
            key = Group.keyOf(record.getChatSessionId());
        }
        else {
            key = Contact.keyOf(record.getChatSessionId());
        }
        // Skip when the conversation is already open for the current account
        if(accountInfo != null && accountInfo.getTbId() == record.getTbId() &&
                lastShownKey != null && lastShownKey.equals(key)) {
            return;
        }

        Context context = app.getApplicationContext();
        Account account = SessionPreferences.getAccountsMap(context).get(record.getTbId());
        if (account == null) {
            return;
        }
        AccountInfo user = account.getAccountInfo();

        // chatEntity is used for the avatar and the popup payload and may come back null; the
        // popup branch checks for that before serialising it.
        ChatEntity chatEntity;
        if(record.isChatSessionIsGroup()) {
            GroupConfig config = app.getConfigStore().getGroupConfig(record.getTbId());
            chatEntity = app.getGroupStore().fetchGroup(user, config, record.getChatSessionId(), true);
        }
        else {
            UserConfig config = app.getConfigStore().getUserConfig(record.getTbId());
            chatEntity = app.getUserStore().getContact(user, config, record.getChatSessionId(), true);
        }

        Bitmap icon = NotificationAvatarCache.getAvatarBitmap(context, user.getTbId(), chatEntity);

        // Every notification of one account carries the account id as its group key, which the
        // summary step at the end relies on to find them.
        String groupKey = Integer.toString(record.getTbId());
        // Per conversation on API 24 and up and fixed below it (see NotificationRecord). The same
        // id is also the request code of the reply and dismiss PendingIntents.
        int notificationId = record.getNotificationId();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_icon_color));
        builder.setSmallIcon(R.drawable.ic_notification_message);
        builder.setLargeIcon(icon);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setLights(ContextCompat.getColor(context, R.color.notification_led_color), 1000, 1000);
        // Only notifications for an account other than the foreground one get a sub text naming
        // that account's company id. API 24 and up show it raw, while older versions wrap it in
        // notification_sub_text.
        if(accountInfo == null || record.getTbId() != accountInfo.getTbId()) {
            Account item = SessionPreferences.getAccountsMap(context).get(record.getTbId());
            if (item != null) {
                if(DeviceInfo.getSdkVersion() >= 24) {
                    builder.setSubText(item.getAccountInfo().getComId());
                }
                else{
                    builder.setSubText(context.getString(R.string.notification_sub_text, item.getAccountInfo().getComId()));
                }
            }
        }
        if (DeviceInfo.getSdkVersion() >= 24) {
            builder.setGroup(groupKey);

            // The whole conversation is rebuilt from the queue each time, so the notification
            // shows every pending message, not only record.
            ArrayList<NotificationRecord> allNotifications = app.getNotificationQueue().queryNotifications(record.getTbId(), record.getChatSessionId(), record.isChatSessionIsGroup());
            if(allNotifications.size() == 0) {
                return;
            }

            // The string passed here becomes the user display name, which later stands in as the
            // sender of the account's own messages.
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(context.getString(R.string.new_message_reply_name));
            // Only group chats get a conversation title; in a one-to-one chat each message line
            // already carries the sender's name.
            if(record.isChatSessionIsGroup()) {
                String chatSessionName = record.isChatSessionIsGroup() ? record.getGroupName() : record.getSenderName();
                messagingStyle.setConversationTitle(chatSessionName);
            }
            // The list is walked from its end to its start, so its last entry is added to the
            // style first.
            for(int i = allNotifications.size() - 1; i >= 0; i --) {
                NotificationRecord rcd = allNotifications.get(i);
                String sender;
                // A message whose sender is the account itself is labelled with the display name
                // set above instead of a sender name.
                if(rcd.getSenderId() != user.getTbId()) {
                    sender = rcd.getSenderName();
                }
                else {
                    sender = messagingStyle.getUserDisplayName().toString();
                }
                messagingStyle.addMessage(rcd.getMessageContent(), rcd.getNotificationTime(), sender);
            }
            builder.setStyle(messagingStyle);

            // Direct reply: the typed text goes to NotificationReplyReceiver with this conversation.
            RemoteInput remoteInput = new RemoteInput.Builder(REMOTE_REPLY_EXTRA)
                    .setLabel(context.getString(R.string.new_message_reply_label)).build();
            Intent replyIntent = createReplyIntent(record.getTbId(), record.getChatSessionId(), record.isChatSessionIsGroup())
                    .setPackage(context.getPackageName());
            // Request code notificationId keeps one reply PendingIntent per conversation, and
            // FLAG_UPDATE_CURRENT rewrites the extras of an existing one rather than keeping stale
            // ones.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId,
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_notification_message,
                    context.getString(R.string.new_message_reply_label), replyPendingIntent)
                    .addRemoteInput(remoteInput).build());
        }
        else{
            // Below API 24 only the latest message is shown, titled with the group name or the
            // sender name.
            if(record.isChatSessionIsGroup()) {
                String chatSessionName = record.getGroupName();
                builder.setContentTitle(chatSessionName);
            }
            else {
                builder.setContentTitle(record.getSenderName());
            }
            builder.setContentText(record.getMessageContent());
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(record.getMessageContent()));
        }
        // The dismiss broadcast carries the account and conversation identifiers, so the
        // swiped-away conversation can be identified on receipt.
        builder.setDeleteIntent(createDismissIntent(context, notificationId, record.getTbId(), record.getChatSessionId(), record.isChatSessionIsGroup()));

        // Group and one-to-one chats use separate sound preferences; an empty preference leaves
        // the sound unset on the builder.
        if(record.isChatSessionIsGroup()) {
            if(!TextUtils.isEmpty(SessionPreferences.getNotificationGroupMessageSoundUri(context))) {
                builder.setSound(Uri.parse(SessionPreferences.getNotificationGroupMessageSoundUri(context)));
            }
        }
        else {
            if(!TextUtils.isEmpty(SessionPreferences.getNotificationNewMessageSoundUri(context))) {
                builder.setSound(Uri.parse(SessionPreferences.getNotificationNewMessageSoundUri(context)));
            }
        }
        if (SessionPreferences.isNotificationVibration(context)) {
            // The pattern is delay then vibrate in milliseconds: wait 100 ms, then vibrate 300 ms.
            // The zero pattern gives no vibration.
            builder.setVibrate(new long[]{100L, 300L});
        } else {
            builder.setVibrate(new long[]{0L, 0L});
        }
        // A timed acquire releases the wake lock by itself after 2000 ms, so no release call
        // follows. ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
        if (SessionPreferences.isNotificationAutoScreenOn(context)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TBScreenLock");
            wl.acquire(2000);
        }
        if (SessionPreferences.isNotificationPopup(context)) {
            // From API 21, high priority lets the system show the notification as a heads-up.
            // Older versions instead hand the contents to PopupNotificationService through the
            // extras below.
            if(DeviceInfo.getSdkVersion() >= 21) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            else {
                Intent popupIntent = new Intent();
                popupIntent.putExtra("EXTRA_ID", notificationId);
                if(record.isChatSessionIsGroup()) {
                    popupIntent.putExtra("EXTRA_TITLE", record.getGroupName());
                }
                else {
                    popupIntent.putExtra("EXTRA_TITLE", record.getSenderName());
                }
                popupIntent.putExtra("EXTRA_CONTENT", record.getMessageContent());
                popupIntent.putExtra("EXTRA_TIME", record.getNotificationTime());
                popupIntent.putExtra("EXTRA_ACCOUNT_TBID", record.getTbId());
                // The chat entity goes along as JSON only when it was found, and only then is the
                // group flag added too.
                if(chatEntity != null) {
                    popupIntent.putExtra("EXTRA_SENDER", JsonHelper.getInstance().toJson(chatEntity));
                    popupIntent.putExtra("EXTRA_SENDER_IS_GROUP", record.isChatSessionIsGroup());
                }
                popupIntent.putExtra("EXTRA_CONTENT_INTENT", pendingIntent);
                popupIntent.setClass(context, PopupNotificationService.class);
                context.startService(popupIntent);
            }
        }

        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
        // Posting under an existing id replaces that notification, which is how a conversation's
        // notification is refreshed with each new message.
        notificationMgr.notify(notificationId, builder.build());

        // Keeps the account's bundle summary in step: a summary exists only while two or more
        // non-summary notifications of this account are active.
        if(DeviceInfo.getSdkVersion() >= 24) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] inProgress = nm.getActiveNotifications();
            // Collect this account's active notifications, leaving out the group summary itself
            ArrayList<StatusBarNotification> gbRef = new ArrayList<>();
            for (StatusBarNotification noti : inProgress) {
                String gp = noti.getNotification().getGroup();
                // The summary carries the same group key, so it is told apart by its
                // FLAG_GROUP_SUMMARY bit and left out of the count.
                boolean isGroupSummary = (noti.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY;
                if (!TextUtils.isEmpty(gp) && gp.equals(groupKey) && !isGroupSummary) {
                    gbRef.add(noti);
                }
            }
            if (gbRef.size() > 1) {
                // For example, three active conversations give "3 " followed by the plural form of
                // notification_abstract for a count of three.
                String summaryText = gbRef.size() + " " + context.getResources().getQuantityString(R.plurals.notification_abstract, gbRef.size());

                Notification noti = new NotificationCompat.Builder(context)
                        .setColor(ContextCompat.getColor(context, R.color.notification_icon_color))
                        .setSmallIcon(R.drawable.ic_notification_message)
                        .setStyle(new NotificationCompat.BigTextStyle().setSummaryText(summaryText))
                        .setGroup(groupKey)
                        .setGroupSummary(true)
                        .build();

                // The summary is posted with the account id as its notification id, so each
                // account has one summary; the cancel below removes it once one or no child
                // remains.
                nm.notify(record.getTbId(), noti);
            } else {
                nm.cancel(record.getTbId());
            }
        }
    }

    /**
     * Posts a plain system notice for account tbId; an empty title falls back to the app name. On
     * API 24 and up, a positive tbId gives the notice a per-account id and joins it to that
     * account's group. Otherwise every notice shares SYSTEM_NOTIFICATION_ID and replaces the
     * previous one.
     */
    public static void showSystemNotification(TeamworkApplication app, int tbId, PendingIntent pendingIntent, String title, String content) {
        Context context = app.getApplicationContext();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // The current session only decides whether the account's sub text is shown, by the same
        // rule as in showMessageNotification.
        AccountInfo currentUser = SessionPreferences.getCurrentSessionInfo(context);
        String groupKey = null;
        int notificationId = SYSTEM_NOTIFICATION_ID;

        if (DeviceInfo.getSdkVersion() >= 24) {
            if (tbId > 0) {
                notificationId = makeSystemNotificationId(tbId);
                groupKey = Integer.toString(tbId);
                builder.setGroup(groupKey);
            }
        }

        builder.setColor(ContextCompat.getColor(context, R.color.notification_icon_color));
        builder.setSmallIcon(R.drawable.ic_notification_message);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        if (currentUser == null || currentUser.getTbId() != tbId) {
            Account item = SessionPreferences.getAccountsMap(context).get(tbId);
            if (item != null) {
                if (DeviceInfo.getSdkVersion() >= 24) {
                    builder.setSubText(item.getAccountInfo().getComId());
                } else {
                    builder.setSubText(context.getString(R.string.notification_sub_text, item.getAccountInfo().getComId()));
                }
            }
        }

        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        // System notices have their own sound preference; vibration, screen wake and popup follow
        // the same preferences as message notifications.
        if(!TextUtils.isEmpty(SessionPreferences.getNotificationSystemMessageSoundUri(context))) {
            builder.setSound(Uri.parse(SessionPreferences.getNotificationSystemMessageSoundUri(context)));
        }
        if(SessionPreferences.isNotificationVibration(context)) {
            builder.setVibrate(new long[]{100L, 300L});
        }
        else {
            builder.setVibrate(new long[]{0L, 0L});
        }
        if (SessionPreferences.isNotificationAutoScreenOn(context)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TBScreenLock");
            wl.acquire(2000);
        }

        if (SessionPreferences.isNotificationPopup(context)) {
            if(DeviceInfo.getSdkVersion() >= 21) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            else {
                // There is no chat entity here, so the popup gets only the id, texts, account and
                // content intent.
                Intent popupIntent = new Intent();
                popupIntent.putExtra("EXTRA_ID", notificationId);
                popupIntent.putExtra("EXTRA_TITLE", title);
                popupIntent.putExtra("EXTRA_CONTENT", content);
                popupIntent.putExtra("EXTRA_ACCOUNT_TBID", tbId);
                popupIntent.putExtra("EXTRA_CONTENT_INTENT", pendingIntent);
                popupIntent.setClass(context, PopupNotificationService.class);
                context.startService(popupIntent);
            }
        }

        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
        notificationMgr.notify(notificationId, builder.build());
    }

    /**
     * Returns a PendingIntent that opens MainActivity with its parent stack. Request code 0 with
     * FLAG_UPDATE_CURRENT means every call yields the same PendingIntent rather than a new one.
     */
    public static PendingIntent buildMainActivityIntent(Context context) {
        TaskStackBuilder stack = TaskStackBuilder.create(context);
        stack.addNextIntentWithParentStack(new Intent(context, MainActivity.class));
        return stack.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Derives a conversation's id from the string tbId_chatSessionId_isGroup; for example 7, 12
     * and true hash "7_12_true". The same inputs always give the same id, so a conversation keeps
     * one notification across messages.
     */
    public static int makeNotificationId(int tbId, int chatSessionId, boolean isGroup) {
        return Math.abs((tbId + "_" + chatSessionId + "_" + isGroup).hashCode());
    }

    /**
     * Same hashing, with a fixed suffix in place of the conversation part, giving one system
     * notice id per account.
     */
    public static int makeSystemNotificationId(int teamId) {
        return Math.abs((teamId + "_" + "tb_system").hashCode());
    }

    /**
     * Explicit broadcast to NotificationDismissReceiver. notificationId as request code keeps each
     * conversation's dismiss intent separate.
     */
    private static PendingIntent createDismissIntent(Context context, int notificationId, int tbId, int chatSessionId, boolean isGroup) {
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.putExtra(NOTIFICATION_ID_EXTRA, notificationId);
        intent.putExtra(NOTIFICATION_TBID_EXTRA, tbId);
        intent.putExtra(CHATSESSION_ID_EXTRA, chatSessionId);
        intent.putExtra(CHATSESSION_IS_GROUP_EXTRA, isGroup);
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast identified only by ACTION_MESSAGE_REPLY and its extras.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the app even while the app is in the stopped
     * state, and the caller adds the package restriction.
     */
    private static Intent createReplyIntent(int tbId, int chatSessionId, boolean isGroup) {
        return new Intent()
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction(ACTION_MESSAGE_REPLY)
                .putExtra(REPLY_TBID_EXTRA, tbId)
                .putExtra(REPLY_CHATSESSION_ID_EXTRA, chatSessionId)
                .putExtra(REPLY_CHATSESSION_IS_GROUP_EXTRA, isGroup);
    }
}
