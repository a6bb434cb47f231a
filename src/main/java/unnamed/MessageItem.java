/*
 * Pairs a message with its row state. setMessage can swap the message, while the state object
 * fixed at construction stays with the row.
 */
package unnamed;

/**
 * A message row, with the state its holder draws from: MessageFlags for the layout (sender name,
 * header, spacing, highlight), or one of its subclasses for voice playback (PagingState),
 * downloads (TransferState) and forms (ExpandableState).
 */
public class MessageItem extends ChatItem {
    private Message message;
    private MessageFlags state;

    public MessageItem(Message message, MessageFlags state) {
        this.message = message;
        this.state = state;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public MessageFlags getState() {
        return state;
    }
}
