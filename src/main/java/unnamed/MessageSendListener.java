/*
 * Callbacks reporting a message added to, sent in or failed in a conversation; send and fail carry
 * a success flag.
 */
package unnamed;

public interface MessageSendListener {

    public void onMessageAdded(ConversationId conversationId, Message message);
    public void onMessageSent(ConversationId conversationId, Message message, boolean success);
    public void onMessageFailed(ConversationId conversationId, Message message, boolean success);
}
