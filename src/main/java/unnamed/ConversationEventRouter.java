/*
 * Receives message-send callbacks and relays each one to two audiences. Global MessageSendListener
 * objects get events for every conversation. Per-conversation MessageStateListener objects, held
 * in a map keyed by ConversationId, get only events for that id. Before relaying, onMessageFailed
 * may post a local new-message notice on a background thread when push is off, and it applies or
 * refreshes recall data when the message carries a recall payload.
 */
package unnamed;

import com.allara.teamwork.app.AppInitializer;
import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversationEventRouter implements MessageSendListener {

    private TeamworkApplication application;

    private CopyOnWriteArrayList<MessageSendListener> listeners;

    /**
     * Maps each conversation to its own listener list; removeKeyedListener drops a list once it is
     * emptied, so an entry exists only while its list has members.
     */
    private ConcurrentHashMap<ConversationId, CopyOnWriteArrayList<MessageStateListener>> keyedListeners;

    public ConversationEventRouter(TeamworkApplication application) {
        this.application = application;

        this.listeners = new CopyOnWriteArrayList<>();
        this.keyedListeners = new ConcurrentHashMap<>();
    }

    public void addListener(MessageSendListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MessageSendListener listener) {
        listeners.remove(listener);
    }

    /**
     * Creates the conversation's list on first registration; a null listener is ignored and a
     * listener already in the list is not added twice.
     */
    public void addKeyedListener(ConversationId id, MessageStateListener listener) {
        if (listener != null) {
            if (keyedListeners.containsKey(id)) {
                CopyOnWriteArrayList<MessageStateListener> listeners = keyedListeners.get(id);
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            } else {
                CopyOnWriteArrayList<MessageStateListener> listeners = new CopyOnWriteArrayList<MessageStateListener>();
                listeners.add(listener);

                keyedListeners.put(id, listeners);
            }
        }
    }

    /**
     * Removing the last listener of a conversation also removes its map entry, so the notify
     * methods find no key and skip that conversation.
     */
    public synchronized void removeKeyedListener(ConversationId id, MessageStateListener listener) {
        if (keyedListeners.containsKey(id)) {
            CopyOnWriteArrayList<MessageStateListener> listeners = keyedListeners.get(id);
            listeners.remove(listener);

            if (listeners.size() == 0) {
                keyedListeners.remove(id);
            }
        }
    }

    @Override
    public void onMessageSent(ConversationId cId, Message message, boolean sendSucceed) {
        notifyChanged(cId, message, sendSucceed);
    }

    @Override
    public void onMessageFailed(final ConversationId cId, final Message message, boolean sendSucceed) {
        // Push counts as enabled only when GcmManager reports Enabled and the GCM setting stored
        // for this context is on.
        boolean pushEnabled = GcmManager.getStatus() == GcmManager.GcmStatus.Enabled
                && SessionPreferences.isGcmEnableSetting(application.getApplicationContext());

        // without push, messages from others are announced locally
        if (!pushEnabled) {
            final AccountInfo account = SessionPreferences.getCurrentSessionInfo(application.getApplicationContext());
            // The notice is posted only when a session exists and the sender id differs from the
            // current account's id; it runs on a new thread so this callback returns without
            // waiting.
            if (account != null && message.getSenderId() != account.getTbId()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        application.notifyNewMessage(account, cId, message);
                    }
                }).start();
            }
        }

        if (message.getPayload() != null && message.getPayload().getRecallInfo() != null) {
            AccountInfo account = SessionPreferences.getCurrentSessionInfo(application.getApplicationContext());

            RecallMetaData.RecallInfo info = message.getPayload().getRecallInfo();
            // When getRecallTime for the recall target is greater than zero, recalls are refreshed
            // for the account and the message is always relayed; otherwise the recall is applied
            // with its type, and the message is relayed unless that type is "delete".
            String recallType = info.getType();

            /// update recall info
            if (AppInitializer.getRecallTime(info.getTarget()) > 0L) {
                AppInitializer.refreshRecalls(application, account);

                notifyUpdated(cId, message, sendSucceed);
            } else {
                AppInitializer.applyRecall(application, account, message, recallType);

                if (!recallType.equals("delete")) {
                    notifyUpdated(cId, message, sendSucceed);
                }
            }
        } else {
            notifyUpdated(cId, message, sendSucceed);
        }
    }

    @Override
    public void onMessageAdded(ConversationId cId, Message message) {
        notifyRemoved(cId, message);
    }

    /**
     * Global listeners are called before the conversation's keyed listeners; the keyed loop is
     * skipped when no one registered for cId.
     */
    private void notifyChanged(ConversationId cId, Message message, boolean sendSucceed) {
        for (MessageSendListener listener : listeners) {
            listener.onMessageSent(cId, message, sendSucceed);
        }

        if (keyedListeners.containsKey(cId)) {
            for (MessageStateListener listener : keyedListeners.get(cId)) {
                listener.onMessageSent(message, sendSucceed);
            }
        }
    }

    private void notifyUpdated(ConversationId cId, Message message, boolean sendSucceed) {
        for (MessageSendListener listener : listeners) {
            listener.onMessageFailed(cId, message, sendSucceed);
        }

        if (keyedListeners.containsKey(cId)) {
            for (MessageStateListener listener : keyedListeners.get(cId)) {
                listener.onMessageFailed(message, sendSucceed);
            }
        }
    }

    /**
     * Forwards an added message as onMessageAdded to global listeners and as onMessageCreated to
     * the conversation's keyed listeners.
     */
    private void notifyRemoved(ConversationId cId, Message message) {
        for (MessageSendListener listener : listeners) {
            listener.onMessageAdded(cId, message);
        }

        if (keyedListeners.containsKey(cId)) {
            for (MessageStateListener listener : keyedListeners.get(cId)) {
                listener.onMessageCreated(message);
            }
        }
    }

}
