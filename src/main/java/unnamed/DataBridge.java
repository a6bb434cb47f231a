/*
 * Turns message events into list updates. onMessageSent and onMessagesImported go through
 * touchConversation, which reads the listed row, inserts it or moves it, and tells session
 * listeners. Every other event only tells conversation listeners. Both listener lists are
 * copy-on-write, so each notification loop runs over a snapshot and is not disturbed when a
 * listener is added or removed during it.
 */
package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the recent-conversation list (the "conversations" table) in step with the messages the
 * workers store: a message sent or received puts its conversation on the list, or moves it up
 * to the message's time. It tells SessionListeners about the list and ConversationListeners
 * about conversations whose messages (and so unread counts) changed.
 */
public class DataBridge implements MessageSendListener, CloudMessageListener {

    private final ConversationDatabaseAdapter database;
    private final CopyOnWriteArrayList<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ConversationListener> conversationListeners = new CopyOnWriteArrayList<>();

    public DataBridge(ConversationDatabaseAdapter database) {
        this.database = database;
    }

    public void addListener(SessionListener listener) {
        // A null or already registered listener is ignored, so one listener never hears the same
        // event twice.
        if (listener != null && !sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    public void removeListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void addListener(ConversationListener listener) {
        if (listener != null && !conversationListeners.contains(listener)) {
            conversationListeners.add(listener);
        }
    }

    public void removeListener(ConversationListener listener) {
        conversationListeners.remove(listener);
    }

    /** Drops the listeners; the workers stop calling in when the session ends. */
    public void close() {
        sessionListeners.clear();
        conversationListeners.clear();
    }

    /**
     * Puts the conversation on the list at the message's time (now when it has none), or moves
     * it to that time when it is later than the one listed.
     */
    public synchronized void touchConversation(ConversationId conversationId, Message message) {
        // A null message, or one without a timestamp, uses the current time.
        Date time = message != null && message.getTimestamp() != null ? message.getTimestamp() : new Date();
        // Being synchronized keeps this read, and the insert or update that depends on it, from
        // interleaving with another touch. Two touches through this bridge therefore cannot both
        // find no row and both insert one.
        VersionedState listed = database.getConversation(conversationId.getId(), conversationId.isGroup());
        if (listed == null) {
            VersionedState conversation = new VersionedState(conversationId.getId(), conversationId.isGroup(), time);
            // Session listeners hear onSessionAdded only when the insert reports success.
            if (database.insertConversation(conversation)) {
                for (SessionListener listener : sessionListeners) {
                    listener.onSessionAdded(conversation);
                }
            }
        } else if (listed.getUpdatedAt() == null || time.after(listed.getUpdatedAt())) {
            listed.setUpdatedAt(time);
            if (database.updateConversation(listed)) {
                for (SessionListener listener : sessionListeners) {
                    listener.onSessionUpdated(listed);
                }
            }
        }
        // This runs on every path, even when the list row did not change, because the
        // conversation's messages did.
        notifyConversationChanged(conversationId);
    }

    /** Takes the conversation off the list (its messages stay). */
    public void removeSession(VersionedState conversation) {
        database.deleteConversation(conversation);
        for (SessionListener listener : sessionListeners) {
            listener.onSessionRemoved(conversation);
        }
    }

    public void notifyConversationChanged(ConversationId conversationId) {
        for (ConversationListener listener : conversationListeners) {
            listener.onConversationChanged(conversationId);
        }
    }

    /* Message events of the sync manager (and of the sender) */

    @Override
    public void onMessageAdded(ConversationId conversationId, Message message) {
        // onMessageAdded and onMessageFailed leave the list order untouched; only onMessageSent
        // can add or move a conversation.
        notifyConversationChanged(conversationId);
    }

    @Override
    public void onMessageSent(ConversationId conversationId, Message message, boolean success) {
        touchConversation(conversationId, message);
    }

    @Override
    public void onMessageFailed(ConversationId conversationId, Message message, boolean success) {
        notifyConversationChanged(conversationId);
    }

    /* Cloud message events of the push receiver */

    public void onMessagesImported(HashMap<ConversationId, ArrayList<BigInteger>> imported) {
        for (Map.Entry<ConversationId, ArrayList<BigInteger>> entry : imported.entrySet()) {
            ConversationId conversationId = entry.getKey();
            // Each imported conversation is touched with its latest stored message, so the row
            // takes that message's time, not the time of the import. The id lists themselves are
            // not read.
            touchConversation(conversationId, database.getLastMessage(conversationId));
        }
        // onSessionsChanged fires once, after all the touches, even when the map is empty.
        for (SessionListener listener : sessionListeners) {
            listener.onSessionsChanged();
        }
    }

    public void onMessagesUpdated(ConversationId conversationId, List<Message> updated) {
        notifyConversationChanged(conversationId);
    }

    public void onMessagesDeleted(ConversationId conversationId, List<Message> deleted) {
        notifyConversationChanged(conversationId);
    }
}
