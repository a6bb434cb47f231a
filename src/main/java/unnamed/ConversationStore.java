/*
 * A single callback for deleted messages of one conversation; the list carries the deleted
 * messages themselves.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Told by the push receiver (MessageSendTask) which messages of a conversation were deleted on
 * the server and locally, so that their pending sends are dropped. The message sender is the
 * application's ConversationStore.
 */
public interface ConversationStore {
    void onMessagesDeleted(ConversationId conversation, ArrayList<Message> messages);
}
