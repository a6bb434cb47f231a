/*
 * Turns a reply typed into a message notification into a sent chat message.
 * NotificationReplyReceiver starts this service with the reply text plus the account, conversation
 * and group extras. The service posts the text to the server, stores the result locally and in the
 * notification queue, and rebuilds the conversation's notification from the queue.
 */
package com.allara.teamwork.notification.operation;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.notification.NotificationHelper;
import com.allara.teamwork.notification.NotificationRecord;
import com.allara.teamwork.ui.MainActivity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.Account;
import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.DeepLinks;
import unnamed.HttpResponse;
import unnamed.Logger;
import unnamed.MessageContent;
import unnamed.SessionPreferences;
import unnamed.StarredMessage;
import unnamed.TextContent;

public class NotificationReplyIntentService extends IntentService {
    private static final String TAG = "NotificationReplyIntentService";

    public NotificationReplyIntentService() {
        super("NotificationReplyIntentService");
    }

    /**
     * Sends the text typed in the notification to its conversation (api/message/sendMsg), keeps the
     * sent message in the conversation database when the account is the current one, adds it to
     * the conversation's notification (shown as the user's own line) and shows it again, which also
     * ends the reply's progress. A failed send shows the notification unchanged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A missing id defaults to -1; the check below rejects a chat session id of -1.
            int tbId = intent.getIntExtra(NotificationHelper.REPLY_TBID_EXTRA, -1);
            int chatSessionId = intent.getIntExtra(NotificationHelper.REPLY_CHATSESSION_ID_EXTRA, -1);
            boolean isGroup = intent.getBooleanExtra(NotificationHelper.REPLY_CHATSESSION_IS_GROUP_EXTRA, false);
            CharSequence reply = intent.getCharSequenceExtra(NotificationHelper.REPLY_CONTENT_EXTRA);

            Logger.info(TAG, "Notification Reply: " + tbId + "/" + chatSessionId + "/" + isGroup);

            TeamworkApplication application = (TeamworkApplication) getApplication();
            // The account is looked up by the id in the intent rather than taken from the current
            // session, so a reply can come from an account that is not the active one.
            Account account = SessionPreferences.getAccountsMap(getApplicationContext()).get(tbId);
            // Returning here skips the notification refresh, but the finally block still releases
            // the wake lock.
            if (account == null || chatSessionId <= 0 || TextUtils.isEmpty(reply)) {
                return;
            }
            AccountInfo accountInfo = account.getAccountInfo();
            AccountInfo currentAccount = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
            ConversationId conversationId = new ConversationId(chatSessionId, isGroup);

            TextContent content = new TextContent(isGroup ? "tb_text_gp" : "tb_text", null);
            content.setText(reply.toString());
            // A null id means the send failed or the response held no messageId, and in that case
            // nothing is stored.
            BigInteger messageId = parseMessageId(sendReplyMessage(accountInfo, chatSessionId, isGroup, content));

            if (messageId != null) {
                long now = System.currentTimeMillis();
                ConversationDatabaseAdapter database = application.getConversationDb();
                // The message is written to the database only when the replying account is the
                // current session's account and a database exists; otherwise the reply is kept
                // only in the notification queue.
                if (currentAccount != null && currentAccount.getTbId() == tbId && database != null) {
                    StarredMessage message = new StarredMessage(messageId, 0, tbId, chatSessionId, chatSessionId,
                            isGroup, 1, (short) 0, new Date(now), content, null, false);
                    database.insertMessage(conversationId, message);
                }
                JSONObject meta = new JSONObject();
                meta.put("messageContent", reply.toString());
                ArrayList<NotificationRecord> records = application.getNotificationQueue().queryNotifications(tbId, chatSessionId, isGroup);
                String groupName = records.size() > 0 ? records.get(0).getGroupName() : null;
                // tbId fills both of the first two positions, the group name comes from the first
                // queued record of this conversation (null when none is queued), and meta carries
                // the text under messageContent.
                application.getNotificationQueue().saveNotification(new NotificationRecord(tbId, tbId, chatSessionId, isGroup,
                        account.getUser() != null ? account.getUser().getDisplayName() : null, groupName, now, meta, messageId, 1));
            } else {
                Logger.error(TAG, "Notification Reply: not sent");
            }

            // The queue is queried again after saving so the rebuilt notification includes the
            // reply; after a failed send the queue holds only the earlier records, so the
            // notification is shown unchanged.
            ArrayList<NotificationRecord> records = application.getNotificationQueue().queryNotifications(tbId, chatSessionId, isGroup);
            if (records.size() > 0) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("chatActivityChatSessionTbId", Integer.toString(chatSessionId));
                parameters.put("chatActivityChatSessionIsGroup", Boolean.toString(isGroup));
                Intent navIntent = new Intent(getApplicationContext(), MainActivity.class);
                navIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", DeepLinks.buildNavigationLink(tbId, "ChatActivity", parameters));
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addNextIntentWithParentStack(navIntent);
                // The first record's notification id serves as the request code, giving each
                // conversation its own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of
                // an earlier one that has the same code.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(records.get(0).getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationHelper.showMessageNotification(application, currentAccount, records.get(0), pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NotificationReplyReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Returns data.messageId from a successful response as a BigInteger, or null for a null or
     * failed response or a missing or empty id; non-numeric text throws NumberFormatException,
     * which onHandleIntent catches.
     */
    private BigInteger parseMessageId(HttpResponse response) {
        BigInteger messageId = null;
        if (response != null && response.isSuccess() && response.getData() != null) {
            JSONObject data = response.getData().optJSONObject("data");

            if (data != null) {
                String sentMessageId = data.optString("messageId");
                if (!TextUtils.isEmpty(sentMessageId)) {
                    messageId = new BigInteger(sentMessageId);
                }
            }
        }

        return messageId;
    }

    /**
     * Sends receiverType 1 for a group and 0 otherwise, with meta set to the content's JSON; for
     * example, a group reply to chat 42 sends receiverId=42 and receiverType=1.
     */
    private HttpResponse sendReplyMessage(AccountInfo accountInfo,
                                          int receiverId, boolean isGroupChat,
                                          MessageContent content) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("clientType", "1");
        params.put("appKey", accountInfo.getAppKey());
        params.put("token", accountInfo.getAccessTokenValue());
        params.put("receiverId", Integer.toString(receiverId));
        params.put("receiverType", Integer.toString(isGroupChat ? 1 : 0));
        params.put("dataType", Integer.toString(1));
        params.put("meta", content.toJson().toString());

        String url = ApiEndpoints.buildUrl("api/message/sendMsg");
        return ApiClient.post(url, params);
    }
}
