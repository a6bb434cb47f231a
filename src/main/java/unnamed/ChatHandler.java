/*
 * Turns each message event of a conversation into one log line and does nothing else. The service
 * field only changes that line, adding a marker while none is set, and setService can swap it
 * after construction.
 */
package unnamed;

import com.allara.teamwork.base.service.TeamworkService;

/**
 * The message task manager's trace of what happens to received messages in their chats: a
 * message created, added, updated or failed. It records each in the log under the account.
 */
public class ChatHandler {

    private static final String TAG = "ChatHandler";

    private AccountInfo user;
    private TeamworkService service;

    public ChatHandler(AccountInfo user, TeamworkService service) {
        this.user = user;
        this.service = service;
    }

    public void setService(TeamworkService service) {
        this.service = service;
    }

    public void handleSent(ConversationId conversation, Message message) {
        log("created", conversation, message);
    }

    public void handleAdded(ConversationId conversation, Message message) {
        log("added", conversation, message);
    }

    public void handleUpdated(ConversationId conversation, Message message) {
        log("updated", conversation, message);
    }

    public void handleFailed(ConversationId conversation, Message message) {
        log("failed", conversation, message);
    }

    private void log(String event, ConversationId conversation, Message message) {
        // The line reads account id, event, "conversationId/isGroup" and message id; a null
        // conversation or message prints "-", but a null user throws here.
        Logger.info(TAG, user.getTbId() + ": message " + event + " in " + (conversation != null ? conversation.getId()
                + "/" + conversation.isGroup() : "-") + ": " + (message != null ? message.getMessageId() : "-")
                + (service == null ? " (no service)" : ""));
    }
}
