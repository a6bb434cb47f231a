/*
 * Callback fired with the ConversationId of a conversation that changed.
 */
package unnamed;

public interface ConversationListener {
    public void onConversationChanged(ConversationId conversation);
}
