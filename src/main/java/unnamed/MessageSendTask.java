/*
 * Deletes a set of stored messages, together with their files, as a queued task and reports the
 * outcome through the TaskListener given at construction. The message list is kept as passed in,
 * so the follow-up that reads it back through getMessages() and getConversation() sees the same
 * messages that were deleted.
 */
package unnamed;

import java.util.ArrayList;

public class MessageSendTask extends CallbackTask {
    private ArrayList<Message> messages;
    private ConversationId conversation;
    private ConversationStore conversationStore;
    private ConversationDatabaseAdapter messageStore;

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public ConversationId getConversation() {
        return conversation;
    }

    public MessageSendTask(CloudMessageManager controller, ConversationId conversation,
                           ArrayList<Message> messages, ConversationStore conversationStore, ConversationDatabaseAdapter messageStore,
                           TaskListener callback) {
        super(controller, callback);
        this.conversation = conversation;
        // The caller's list is stored as is; CloudMessageManager reads it back in its follow-up.
        this.messages = messages;
        this.conversationStore = conversationStore;
        this.messageStore = messageStore;
    }

    @Override
    public void run() {
        // deleteMessages looks the stored messages up by these ids.
        ArrayList<Message.MessageId> ids = new ArrayList<>();
        for (Message message: messages) {
            ids.add(message.getMessageId());
        }
        // On success conversationStore.onMessagesDeleted receives the messages and onTaskStarted follows. In
        // CloudMessageManager that sends state 5 for the messages and notifies deletion. On
        // failure onTaskFinished runs, which CloudMessageManager ignores.
        if (CloudMessageManager.deleteMessages(controller.getContext(),
                controller.getAccount(), conversation, ids, messageStore)) {
            conversationStore.onMessagesDeleted(conversation, messages);
            if(callback != null) {
                callback.onTaskStarted(this);
            }
        } else {
            if(callback != null) {
                callback.onTaskFinished(this);
            }
        }
    }
}
