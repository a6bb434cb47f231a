/*
 * Callbacks that are raised after stored messages were imported, updated or deleted; DataBridge
 * implements them to refresh the conversation list. An import can span several conversations,
 * while updates and deletions name one conversation.
 */
package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Events of the cloud message flow: messages imported from a container (their ids by
 * conversation), messages whose state changed, and messages deleted.
 */
public interface CloudMessageListener {
    void onMessagesImported(HashMap<ConversationId, ArrayList<BigInteger>> imported);

    void onMessagesUpdated(ConversationId conversation, List<Message> updated);

    void onMessagesDeleted(ConversationId conversation, List<Message> deleted);
}
