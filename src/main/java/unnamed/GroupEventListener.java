/*
 * Relays cloud-message events to two kinds of receivers: plain CloudMessageListeners, which get
 * every event, and MessageCallbacks registered for one ConversationId, which get only that
 * conversation's part. Each event first does its local notification work when push is off, then
 * calls the plain listeners, then the keyed ones, all on the caller's thread. The copy-on-write
 * lists let a listener add or remove itself during dispatch without a
 * ConcurrentModificationException; a loop that has started sees the list as it was when it began.
 */
package unnamed;

import com.allara.teamwork.app.AppInitializer;
import com.allara.teamwork.app.TeamworkApplication;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hears the push receiver's cloud-message events (messages imported from a container, updated,
 * deleted) and relays them to its own listeners, and to the listeners of one conversation (the
 * chat screen's MessageCallback). Without push, messages from others that a container brought in
 * are announced locally, as ConversationEventRouter does for single messages, and the
 * notification of a message deleted by its sender (status 6) is updated.
 */
public class GroupEventListener implements CloudMessageListener {

    private final TeamworkApplication application;
    private final CopyOnWriteArrayList<CloudMessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One list per conversation; get returning null means no callback is registered for it.
     */
    private final ConcurrentHashMap<ConversationId, CopyOnWriteArrayList<MessageCallback>> keyedListeners = new ConcurrentHashMap<>();

    public GroupEventListener(TeamworkApplication application) {
        this.application = application;
    }

    public void addListener(CloudMessageListener listener) {
        // A listener already present is not added twice, so each hears an event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CloudMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * synchronized so that this get-then-put and the remove-when-empty below cannot interleave and
     * drop a list another thread has just filled.
     */
    public synchronized void addListener(ConversationId conversation, MessageCallback listener) {
        CopyOnWriteArrayList<MessageCallback> list = keyedListeners.get(conversation);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            keyedListeners.put(conversation, list);
        }
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(ConversationId conversation, MessageCallback listener) {
        CopyOnWriteArrayList<MessageCallback> list = keyedListeners.get(conversation);
        if (list != null) {
            list.remove(listener);
            // Dropping an emptied list keeps the map from growing with conversations nobody
            // watches.
            if (list.isEmpty()) {
                keyedListeners.remove(conversation);
            }
        }
    }

    /** Push counts as on only when GCM reports Enabled and the setting is on (as in ConversationEventRouter). */
    private boolean isPushEnabled() {
        return GcmManager.getStatus() == GcmManager.GcmStatus.Enabled
                && SessionPreferences.isGcmEnableSetting(application.getApplicationContext());
    }

    public void onMessagesImported(HashMap<ConversationId, ArrayList<BigInteger>> imported) {
        boolean pushEnabled = isPushEnabled();
        AccountInfo account = SessionPreferences.getCurrentSessionInfo(application.getApplicationContext());
        ConversationDatabaseAdapter database = application.getConversationDb();
        // Local notifications are made only without push; a missing session or database skips
        // them, but the listeners below are still called.
        if (!pushEnabled && account != null && database != null) {
            for (Map.Entry<ConversationId, ArrayList<BigInteger>> entry : imported.entrySet()) {
                ConversationId conversation = entry.getKey();
                for (BigInteger messageId : entry.getValue()) {
                    Message message = database.findMessage(conversation.getId(), conversation.isGroup(), messageId);
                    // The user's own messages are not notified.
                    if (message != null && message.getSenderId() != account.getTbId()) {
                        application.notifyNewMessage(account, conversation, message);
                    }
                }
            }
        }
        for (CloudMessageListener listener : listeners) {
            listener.onMessagesImported(imported);
        }
        for (Map.Entry<ConversationId, ArrayList<BigInteger>> entry : imported.entrySet()) {
            CopyOnWriteArrayList<MessageCallback> keyed = keyedListeners.get(entry.getKey());
            if (keyed != null) {
                for (MessageCallback listener : keyed) {
                    // Keyed callbacks get only the id list for their own conversation, not loaded
                    // messages.
                    listener.onMessageIdsLoaded(entry.getValue());
                }
            }
        }
    }

    public void onMessagesUpdated(ConversationId conversation, List<Message> updated) {
        // Without push, a message of another user that became deleted (status 6) updates its
        // notification, as a push of the state change would.
        if (!isPushEnabled()) {
            AccountInfo account = SessionPreferences.getCurrentSessionInfo(application.getApplicationContext());
            if (account != null) {
                for (Message message : updated) {
                    if (message.getStatus() == 6 && message.getSenderId() != account.getTbId()) {
                        application.notifyMessageUpdate(account, conversation, message);
                    }
                }
            }
        }
        // A message stored recalled (status 6) may be a timer's target: the timers are read again,
        // so that a performed or obsolete timer leaves no alarm behind.
        for (Message message : updated) {
            // One refresh serves the whole batch, hence the break after the first recalled
            // message; the session info passed may be null.
            if (message.getStatus() == 6) {
                AppInitializer.refreshRecalls(application, SessionPreferences.getCurrentSessionInfo(application.getApplicationContext()));
                break;
            }
        }
        for (CloudMessageListener listener : listeners) {
            listener.onMessagesUpdated(conversation, updated);
        }
        CopyOnWriteArrayList<MessageCallback> keyed = keyedListeners.get(conversation);
        if (keyed != null) {
            for (MessageCallback listener : keyed) {
                // The conversation's callbacks receive the updated messages through
                // onMessagesLoaded.
                listener.onMessagesLoaded(updated);
            }
        }
    }

    public void onMessagesDeleted(ConversationId conversation, List<Message> deleted) {
        for (CloudMessageListener listener : listeners) {
            listener.onMessagesDeleted(conversation, deleted);
        }
        CopyOnWriteArrayList<MessageCallback> keyed = keyedListeners.get(conversation);
        if (keyed != null) {
            for (MessageCallback listener : keyed) {
                // Deleted messages reach the conversation's callbacks through onMessagesUpdated.
                listener.onMessagesUpdated(deleted);
            }
        }
    }
}
