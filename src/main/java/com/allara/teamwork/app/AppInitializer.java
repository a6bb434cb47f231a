package com.allara.teamwork.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.allara.teamwork.receiver.RecallTaskReceiver;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AccountInfo;
import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.Logger;
import unnamed.Message;
import unnamed.RecallMetaData;
import unnamed.VersionedState;

/**
 * The account's timed recalls: a message may carry a "timertask" (RecallMetaData) that recalls or
 * deletes another message (its target) at a set time. From the stored messages it keeps the
 * pending timers by target and sets one alarm (RecallTaskReceiver) for the earliest; the alarm's
 * service performs it and calls initialize again for the next. A timer whose target is gone or
 * already deleted (status 6) is dropped.
 */
public class AppInitializer {

    private static final String TAG = "AppInitializer";

    public static final int RECALL_REQUEST_CODE = 90002;

    private static final ConcurrentHashMap<String, Timer> timers = new ConcurrentHashMap<>();

    private static class Timer {
        final ConversationId conversation;
        final Message.MessageId target;
        final String type;
        final long time;

        Timer(ConversationId conversation, Message.MessageId target, String type, long time) {
            this.conversation = conversation;
            this.target = target;
            this.type = type;
            this.time = time;
        }
    }

    /** Runs when the service is bound for a linked account. */
    public static void start(TeamworkApplication application, AccountInfo account) {
        initialize(application, account);
    }

    /** Reads the pending timers of the account from its conversations and sets the alarm. */
    public static synchronized void initialize(TeamworkApplication application, AccountInfo account) {
        timers.clear();
        ConversationDatabaseAdapter database = application.getConversationDb();
        if (account == null || database == null) {
            return;
        }
        for (VersionedState conversation : database.getConversations()) {
            ConversationId conversationId = new ConversationId(conversation.getVersion(), conversation.isActive());
            ArrayList<Message> messages = database.getRecalledMessages(conversationId);
            if (messages == null) {
                continue;
            }
            for (Message message : messages) {
                RecallMetaData.RecallInfo info = message.getPayload() != null ? message.getPayload().getRecallInfo() : null;
                if (info == null || info.getTarget() == null || info.getTarget().isEmpty()) {
                    continue;
                }
                Message.MessageId target = Message.MessageId.parse(info.getTarget());
                Message targetMessage = target != null && target.getId() != null
                        ? database.findMessage(conversationId.getId(), conversationId.isGroup(), target.getId()) : null;
                if (targetMessage == null || targetMessage.getStatus() == 6) {
                    continue;
                }
                timers.put(info.getTarget(), new Timer(conversationId, target, info.getType(), info.getTime()));
            }
        }
        schedule(application.getApplicationContext(), account);
    }

    /** A timer arrived for a target already known: read them again. */
    public static void refreshRecalls(TeamworkApplication application, AccountInfo account) {
        initialize(application, account);
    }

    /** A timer arrived (message) for a new target: add it and set the alarm again. */
    public static void applyRecall(TeamworkApplication application, AccountInfo account, Message message, String recallType) {
        Logger.info(TAG, "Timer " + recallType + " received: " + message.getMessageId());
        initialize(application, account);
    }

    /** When the target's timer runs (ms since 1970), 0 when it has none. */
    public static long getRecallTime(String target) {
        Timer timer = target != null ? timers.get(target) : null;
        return timer != null ? timer.time : 0L;
    }

    private static void schedule(Context context, AccountInfo account) {
        Timer next = null;
        for (Timer timer : timers.values()) {
            if (next == null || timer.time < next.time) {
                next = timer;
            }
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RecallTaskReceiver.class);
        if (next == null) {
            manager.cancel(PendingIntent.getBroadcast(context, RECALL_REQUEST_CODE, intent, 0));
            return;
        }
        intent.putExtra("EXTRA_SESSION_ID", account.getTbId());
        intent.putExtra("EXTRA_CHATSESSION_TBID", next.conversation.getId());
        intent.putExtra("EXTRA_CHATSESSION_ISGROUP", next.conversation.isGroup());
        intent.putExtra("EXTRA_MESSAGE_ID", next.target.getId().toString());
        intent.putExtra("EXTRA_LOCAL_MESSAGE_ID", next.target.getType());
        intent.putExtra("EXTRA_ACTION", next.type);
        PendingIntent pending = PendingIntent.getBroadcast(context, RECALL_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.set(AlarmManager.RTC_WAKEUP, Math.max(next.time, System.currentTimeMillis()), pending);
        Logger.info(TAG, "Next timer: " + next.type + " " + next.target + " at " + next.time);
    }
}
