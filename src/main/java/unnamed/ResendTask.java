/*
 * Fills its two result lists during run, then reports to the callback, which reads them through
 * the getters. The lists are empty when nothing was unread or when the store update failed.
 */
package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Marks received messages read: each unread one is flagged and stored (toSync), and those with a
 * server id (toSend) then go out as a state 3 container through the manager.
 */
public class ResendTask extends CallbackTask {
    private ConversationId conversation;
    private ArrayList<Message.MessageId> messageIds;
    private ConversationDatabaseAdapter messageStore;
    private ArrayList<Message> toSend = new ArrayList<>();
    private ArrayList<Message> toSync = new ArrayList<>();

    public ResendTask(CloudMessageManager controller, ConversationId conversation, ArrayList<Message.MessageId> messageIds,
                      ConversationDatabaseAdapter messageStore, TaskListener callback) {
        super(controller, callback);
        this.conversation = conversation;
        this.messageIds = messageIds;
        this.messageStore = messageStore;
    }

    public ConversationId getConversation() {
        return conversation;
    }

    public ArrayList<Message> getMessagesToSend() {
        return toSend;
    }

    public ArrayList<Message> getMessagesToSync() {
        return toSync;
    }

    @Override
    public void run() {
        // An empty id list skips the store entirely, but the callback is still told.
        if (messageIds.size() > 0) {
            for (Message message : messageStore.getMessagesByIds(conversation, messageIds)) {
                if (message instanceof FlaggedMessage && !((FlaggedMessage) message).isFlagged()) {
                    ((FlaggedMessage) message).setFlagged(true);
                    toSync.add(message);
                    // A null or non-positive id keeps the message out of toSend, though it is
                    // still saved as read.
                    if (message.getId() != null && message.getId().compareTo(BigInteger.ZERO) > 0) {
                        toSend.add(message);
                    }
                }
            }
            // If saving fails, both lists are cleared, so no message whose read flag the store
            // failed to keep is left in toSend. The in-memory messages keep their flag.
            if (toSync.size() > 0 && !messageStore.updateMessages(conversation, toSync)) {
                toSync.clear();
                toSend.clear();
            }
        }
        if (callback != null) {
            // Called once at the end whatever happened, with this task, so the callback can read
            // its lists.
            callback.onTaskStarted(this);
        }
    }
}
