/*
 * Carries out one action on one message and then reports to the callback, which can read the
 * affected messages back through getMessages. Only "delete" does any work; any other action
 * reaches the callback with an empty list.
 */
package unnamed;

import java.util.ArrayList;

/**
 * An action on one message of this account. "delete" recalls it for everyone: its files go, it
 * is stored as recalled (status 6), the chat is told, and the manager sends state 4 for it.
 */
public class ActionTask extends CallbackTask {
    private AccountInfo account;
    private ConversationId conversation;
    private Message.MessageId messageId;
    private String action;
    private ConversationDatabaseAdapter messageStore;
    private CloudMessageListener listener;
    private ArrayList<Message> messages = new ArrayList<>();

    public ActionTask(AccountInfo account, ConversationId conversation, Message.MessageId messageId, String action,
                      ConversationDatabaseAdapter messageStore, CloudMessageManager controller,
                      CloudMessageListener listener, TaskListener callback) {
        super(controller, callback);
        this.account = account;
        this.conversation = conversation;
        this.messageId = messageId;
        this.action = action;
        this.messageStore = messageStore;
        this.listener = listener;
    }

    public ConversationId getConversation() {
        return conversation;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public String getAction() {
        return action;
    }

    @Override
    public void run() {
        ArrayList<Message.MessageId> ids = new ArrayList<>();
        ids.add(messageId);
        // The message list is filled only when recallMessages reports success. The messages are
        // then read back from the store, so the listener gets their saved state.
        if ("delete".equals(action)
                && CloudMessageManager.recallMessages(controller.getContext(), account, conversation, ids, messageStore)) {
            messages.addAll(messageStore.getMessagesByIds(conversation, ids));
            listener.onMessagesUpdated(conversation, messages);
        }
        // The callback runs after the listener, and it runs whether or not the recall happened.
        if (callback != null) {
            callback.onTaskStarted(this);
        }
    }
}
