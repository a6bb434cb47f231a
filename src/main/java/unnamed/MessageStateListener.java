/*
 * Callbacks for a message being created, sent or failed, with no conversation argument.
 */
package unnamed;

public interface MessageStateListener {
    public void onMessageCreated(Message message);
    public void onMessageSent(Message message, boolean success);
    public void onMessageFailed(Message message, boolean success);
}
