/*
 * Carries out a timed action on one chat message when RecallTaskReceiver fires. It drops the task
 * unless the account matches the current session and an action is present. For "delete" it hands
 * the conversation, message identity and action to the application's push receiver, then runs
 * AppInitializer for the current account. Every path calls completeWakefulIntent.
 */
package com.allara.teamwork.receiver;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.allara.teamwork.app.AppInitializer;
import com.allara.teamwork.app.TeamworkApplication;

import java.math.BigInteger;

import unnamed.AccountInfo;
import unnamed.ConversationId;
import unnamed.Logger;
import unnamed.Message;
import unnamed.SessionPreferences;

public class RecallTaskIntentService extends IntentService {

    private static final String TAG = "RecallTaskIntentService";

    public RecallTaskIntentService() {
        super("RecallTaskIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int sessionId = intent.getIntExtra("EXTRA_SESSION_ID", -1);
        int chatSessionId = intent.getIntExtra("EXTRA_CHATSESSION_TBID", -1);
        boolean isGroupChat = intent.getBooleanExtra("EXTRA_CHATSESSION_ISGROUP", false);

        String messageIdInString = intent.getStringExtra("EXTRA_MESSAGE_ID");
        // A missing server id leaves messageId null and the local id defaults to 0; both go into
        // the Message.MessageId built below.
        BigInteger messageId = null;
        if (!TextUtils.isEmpty(messageIdInString)) {
            messageId = new BigInteger(messageIdInString);
        }
        int localMessageId = intent.getIntExtra("EXTRA_LOCAL_MESSAGE_ID", 0);

        String action = intent.getStringExtra("EXTRA_ACTION");

        Logger.info(TAG, "[TimerTask] Handle timer task:\n" + sessionId + "/" + chatSessionId + "/" + isGroupChat + "/" + messageIdInString + "/" + localMessageId + "/" + action);

        AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
        // A task for an account other than the current session's, or one that arrives with no
        // session at all, is dropped.
        if (accountInfo == null || accountInfo.getTbId() != sessionId) {
            Logger.info(TAG, "[TimerTask] Scheduled timer task abort: current session not valid");
            RecallTaskReceiver.completeWakefulIntent(intent);
        } else {
            if (TextUtils.isEmpty(action)) {
                Logger.info(TAG, "[TimerTask] Scheduled timer task abort: action not valid");
                RecallTaskReceiver.completeWakefulIntent(intent);
            } else {
                TeamworkApplication application = (TeamworkApplication) getApplication();
                ConversationId conversationId = new ConversationId(chatSessionId, isGroupChat);
                Message.MessageId messageIdentity = new Message.MessageId(messageId, localMessageId);
                // Only "delete" triggers an action; any other non-empty action still falls through
                // to the initializer below.
                switch (action) {
                    case "delete":
                        application.getPushReceiver().sendAction(conversationId, messageIdentity, action);
                        break;
                    default:
                        break;
                }

                AppInitializer.initialize(application, accountInfo);
                RecallTaskReceiver.completeWakefulIntent(intent);
            }
        }
    }
}
