/*
 * Coordinates sending for one account. Subclasses create and run the tasks, and the tasks call
 * back into this class through the SendingCallback and TaskEventListener methods; this class then
 * passes each event on to its two listener sets. The task map is changed from the timeout timer's
 * thread as well as from callers' threads, so the map and the listener lists are concurrent
 * collections, and iterating them while they change does not throw. A task must sit in
 * conversationTasks under its message's local id before the server answers, or handleSendAck finds
 * nothing and drops the answer. sendMessage(CloudAck) relies on the same map to avoid resending a
 * message whose task is still registered.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the sending tasks of one account and tells the listeners about the messages they send.
 * Tasks are kept by conversation and local id until they are done, so that the server's answer
 * (packet 47) finds the task it belongs to. Listeners for one conversation (the chat screen) get
 * onTaskStart for a new row, onTaskCancel for a changed one and onTaskFinish for a removed one;
 * global listeners get the same as onMessageSent, onMessageFailed and onMessageAdded.
 */
public abstract class BaseMessageSender implements SendingCallback, TaskEventListener, ConversationStore {

    protected Context context;
    protected AccountInfo account;
    protected TeamworkService service;
    protected ConversationDatabaseAdapter databaseAdapter;
    /**
     * A cached pool: it starts a new thread when none is idle and reuses idle ones.
     */
    protected ExecutorService executor;
    /**
     * The outer key is the conversation and the inner key the message's local id (getIdType). An
     * entry lives from registration until onTaskFinished or onMessagesDeleted removes it.
     */
    protected ConcurrentHashMap<ConversationId, ConcurrentHashMap<Integer, BaseSendingTask>> conversationTasks;

    /**
     * Copy-on-write, so a listener that removes itself during a callback does not disturb the loop
     * in progress.
     */
    private CopyOnWriteArrayList<MessageSendListener> messageListeners = new CopyOnWriteArrayList<>();
    /**
     * A conversation's list is created on its first add and stays in the map even after it is
     * emptied.
     */
    private ConcurrentHashMap<ConversationId, CopyOnWriteArrayList<TaskStateListener>> keyedListeners = new ConcurrentHashMap<>();

    public BaseMessageSender(Context context, AccountInfo account, TeamworkService service, ConversationDatabaseAdapter databaseAdapter) {
        this.context = context;
        this.account = account;
        this.service = service;
        this.databaseAdapter = databaseAdapter;
        this.executor = Executors.newCachedThreadPool();
        this.conversationTasks = new ConcurrentHashMap<>();
    }

    /**
     * Affects only tasks created from now on; tasks already built keep the service they were
     * given.
     */
    public void setService(TeamworkService service) {
        this.service = service;
    }

    public void addListener(MessageSendListener listener) {
        // Null and duplicates are ignored, so adding the same listener twice still gives one
        // callback per event.
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeListener(MessageSendListener listener) {
        messageListeners.remove(listener);
    }

    public void addListener(ConversationId conversationId, TaskStateListener listener) {
        CopyOnWriteArrayList<TaskStateListener> list = keyedListeners.get(conversationId);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            keyedListeners.put(conversationId, list);
        }
        // A listener already in this conversation's list is not added a second time.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeListener(ConversationId conversationId, TaskStateListener listener) {
        CopyOnWriteArrayList<TaskStateListener> list = keyedListeners.get(conversationId);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * A conversation without listeners gets a fresh empty list, which is not stored, so the notify
     * loops need no null check.
     */
    private CopyOnWriteArrayList<TaskStateListener> listenersOf(ConversationId conversationId) {
        CopyOnWriteArrayList<TaskStateListener> list = keyedListeners.get(conversationId);
        return list != null ? list : new CopyOnWriteArrayList<TaskStateListener>();
    }

    /** A new message was stored: the chat shows a new row. */
    protected void notifyMessageSent(ConversationId conversationId, StarredMessage message) {
        for (TaskStateListener l : listenersOf(conversationId)) {
            l.onTaskStart(message);
        }
    }

    /** A message changed (status, id, meta): the chat updates its row. */
    protected void notifyMessageUpdated(ConversationId conversationId, StarredMessage message) {
        for (TaskStateListener l : listenersOf(conversationId)) {
            l.onTaskCancel(message);
        }
    }

    /** A message was dropped before it was stored (a cancelled recording): the row goes. */
    protected void notifyMessageRemoved(ConversationId conversationId, StarredMessage message) {
        for (TaskStateListener l : listenersOf(conversationId)) {
            l.onTaskFinish(message);
        }
        // Unlike the start and change paths, a removal reaches both listener kinds from this
        // single helper.
        for (MessageSendListener l : messageListeners) {
            l.onMessageAdded(conversationId, message);
        }
    }

    /** The conversation got a new message (the recents list moves it up). */
    protected void notifyConversationChanged(ConversationId conversationId, StarredMessage message) {
        for (MessageSendListener l : messageListeners) {
            // The group flag passed to listeners is taken from the conversation id itself.
            l.onMessageSent(conversationId, message, conversationId.isGroup());
        }
    }

    /** A message of the conversation changed. */
    protected void notifyConversationUpdated(ConversationId conversationId, StarredMessage message) {
        for (MessageSendListener l : messageListeners) {
            l.onMessageFailed(conversationId, message, conversationId.isGroup());
        }
    }

    @Override
    public void onTaskStart(ConversationId conversationId, StarredMessage message) {
        // Per-conversation listeners run first, then the global ones, all synchronously on the
        // thread of the task that reported.
        notifyMessageSent(conversationId, message);
        notifyConversationChanged(conversationId, message);
    }

    @Override
    public void onTaskFinish(ConversationId conversationId, StarredMessage message) {
        notifyMessageRemoved(conversationId, message);
    }

    /**
     * The tasks report every change of their message here.
     */
    @Override
    public void onTaskCancel(ConversationId conversationId, StarredMessage message) {
        // Same order as onTaskStart: the conversation's listeners first, then the global ones.
        notifyMessageUpdated(conversationId, message);
        notifyConversationUpdated(conversationId, message);
    }

    @Override
    public void onTaskFinished(BaseSendingTask task) {
        ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(task.getConversationId());
        if (map != null) {
            // The two-argument remove drops the entry only while it still maps to this very task.
            // A newer task registered under the same local id is therefore left in place.
            map.remove(task.getMessage().getIdType(), task);
        }
    }

    /** Messages deleted on the server and here (the push receiver's MessageSendTask): their pending sends are dropped. */
    @Override
    public void onMessagesDeleted(ConversationId conversationId, java.util.ArrayList<Message> messages) {
        ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
        if (map != null) {
            for (Message message : messages) {
                // Entries are removed by local id whatever task holds them; no method of those
                // tasks is called here.
                map.remove(message.getIdType());
            }
        }
    }

    /**
     * Registers the recording task of a voice message being recorded, so the recorder's
     * callbacks find it; nothing runs until the first recorded data.
     */
    protected void prepareVoice(ConversationId conversationId, StarredMessage message, AudioRecorder recorder) {
        // The sender passes itself as both the SendingCallback and the TaskEventListener, so the
        // task's events come back to the overrides above.
        BaseSendingTask task = new StreamingVoiceSendingTask(recorder, context, account, message, conversationId,
                service, databaseAdapter, this, this);
        ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
        if (map == null) {
            map = new ConcurrentHashMap<>();
            conversationTasks.put(conversationId, map);
        }
        // Replaces any task already under this local id; the older task no longer receives
        // answers, and its own onTaskFinished leaves the new entry alone.
        map.put(message.getIdType(), task);
    }

    private BaseSendingTask findTask(ConversationId conversationId, int localId) {
        ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
        // Null when the conversation has no tasks or none with that local id.
        return map != null ? map.get(localId) : null;
    }

    /**
     * Packet 47, the server's answer to a message sent from here: its key is "serverId;localId"
     * and its receiver the conversation (with the group flag).
     */
    public void handleSendAck(CloudAck ack) {
        Message.MessageId key = Message.MessageId.parse(ack.getMessageKey());
        // A key that MessageId.parse cannot read yields null, and the packet is ignored.
        if (key == null) {
            return;
        }
        // The packet's own id wins when it is positive; otherwise the key's id is used. For
        // example, an ack id of 0 with a key whose getId is 812 gives 812.
        BigInteger serverId = ack.getId() != null && ack.getId().signum() > 0 ? ack.getId() : key.getId();
        // An encrypt flag of 1 marks a group; the resulting id must equal the one used at
        // registration for the lookup to find the task.
        ConversationId conversationId = new ConversationId(ack.getReceiverId(), ack.getEncryptFlag() == 1);
        BaseSendingTask task = findTask(conversationId, key.getType());
        // No task (already finished, timed out or never registered) or no id means the ack is
        // dropped without notice.
        if (task != null && serverId != null) {
            task.onResultReceived(conversationId, serverId, key.getType());
        }
    }

    /**
     * Packet 5, the server asking for a message again (it lost it, or the answer to it): the
     * stored message with that local id is sent again unless its task is still running.
     */
    public void sendMessage(CloudAck request) {
        Message.MessageId key = Message.MessageId.parse(request.getMessageKey());
        if (key == null) {
            return;
        }
        ConversationId conversationId = new ConversationId(request.getReceiverId(), request.getEncryptFlag() == 1);
        // A registered task means the message has not finished sending, so no second send is
        // started.
        if (findTask(conversationId, key.getType()) != null) {
            return;
        }
        Message message = databaseAdapter.findMessage(conversationId.getId(), conversationId.isGroup(), key.getType());
        // Only a StarredMessage is resent; any other type, or null when nothing is stored, is
        // skipped.
        if (message instanceof StarredMessage) {
            sendMessage(conversationId, (StarredMessage) message, true);
        }
    }

    /**
     * Implemented by subclasses; the resend path above always passes runAsync true.
     */
    public abstract void sendMessage(ConversationId conversationId, StarredMessage message, boolean runAsync);
}
