/*
 * Routes incoming CloudAck packets to worker tasks run one at a time on a single background
 * thread. Single-packet types get a new CloudMessageTask. Multi-part types are gathered by a
 * ReceiveTask kept in a map keyed by message id until the task finishes, fails or times out. As
 * both task listener and send listener, the manager receives the tasks' callbacks, passes them to
 * the ChatHandler and fans them out to registered listeners. Finished tasks may lead it to build
 * and send an outgoing CloudContainer, which it also records as pending in the database adapter.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageTaskManager implements TaskListener2, MessageSendListener {
    private ExecutorService executor;
    /**
     * Live multi-part tasks by message id; entries leave on a type 10 ack, on completion or on
     * timeout.
     */
    private ConcurrentHashMap<BigInteger, ReceiveTask> tasks;
    private CopyOnWriteArrayList<MessageSendListener> listeners;
    private Context context;
    private AccountInfo user;
    private TeamworkService service;
    private CloudMessageManager store;
    private ConversationDatabaseAdapter dispatcher;
    private ChatHandler chatHandler;

    public MessageTaskManager(Context context, AccountInfo user,
                              TeamworkService service,
                              CloudMessageManager store,
                              ConversationDatabaseAdapter dispatcher) {
        this.context = context;
        this.user = user;
        this.service = service;
        this.store = store;
        this.dispatcher = dispatcher;
        this.chatHandler = new ChatHandler(user, service);
        // With a single thread, every task run, including repeated runs of the same ReceiveTask,
        // happens strictly in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.tasks = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public ChatHandler getChatHandler() {
        return chatHandler;
    }

    /**
     * The chat handler holds its own service reference, so it is updated too to keep both on the
     * same service.
     */
    public void setService(TeamworkService service) {
        this.service = service;
        if (chatHandler != null) {
            chatHandler.setService(service);
        }
    }

    /**
     * Already queued tasks still run, but a later handleMessage submit is rejected by the
     * executor.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Types not listed below are ignored, since no runnable is created for them.
     */
    public void handleMessage(CloudAck message) {
        Runnable runnable = null;
        switch (message.getType()) {
            case 10:
                // The lock makes the lookup and removal one step against a concurrent part for the
                // same id creating a task.
                synchronized (tasks) {
                    ReceiveTask task = tasks.get(message.getId());
                    if (task != null) {
                        task.fail();
                        tasks.remove(message.getId());
                    }
                }
                break;
            case 50:
            case 51:
            case 54:
                // Single-packet types are handled whole by a new task, with this manager as both
                // of its listeners.
                runnable = new CloudMessageTask(context, user, (CloudContainer) message,
                        store, service, dispatcher,this, this);
                break;
            case 52:
            case 53:
            case 55:
            case 56:
                // Multi-part messages are collected by one task per message id
                synchronized (tasks) {
                    ReceiveTask task = tasks.get(message.getId());
                    if (task != null) {
                        task.addMessage(message);
                    } else {
                        task = new ReceiveTask(context, user, service, dispatcher, chatHandler, this, this);
                        tasks.put(message.getId(), task);
                        task.addMessage(message);
                        task.startTimer();
                    }
                    // The task is submitted once per arriving part, and each run drains whatever
                    // parts have been queued by then.
                    runnable = task;
                }
                break;
        }

        if (runnable != null) {
            executor.submit(runnable);
        }
    }

    /**
     * Called by a task when it completes. CloudMessageTasks trigger an outgoing container unless
     * their meta type is 8.
     */
    @Override
    public void onTaskAdded(MessageTask task) {
        if (task instanceof CloudMessageTask) {
            if (task.getMessage().getMetaType() != 8) {
                sendCloudMessage(task.getUser().getTbId(), task.getMessage());
            }
        } else if (task instanceof ReceiveTask) {
            if (task.getMessage() != null && task.getMessage().getId() != null) {
                if (tasks.containsKey(task.getMessage().getId())) {
                    tasks.remove(task.getMessage().getId());
                }
                // A ReceiveTask sends only when no stored message existed before it ran, i.e. it
                // inserted a new one.
                if (((ReceiveTask) task).getChatMessage() == null) {
                    sendCloudMessage(task.getUser().getTbId(), task.getMessage());
                }
            }
        }
    }

    /**
     * Dropping the map entry means a later part with the same id starts a fresh ReceiveTask.
     */
    @Override
    public void onTaskRemoved(MessageTask task) {
        if (task instanceof ReceiveTask) {
            if (task.getMessage() != null && task.getMessage().getId() != null) {
                if (tasks.containsKey(task.getMessage().getId())) {
                    tasks.remove(task.getMessage().getId());
                }
            }
        }
    }

    @Override
    public void onMessageSent(ConversationId conv, Message message, boolean isGroup) {
        if (chatHandler != null) {
            chatHandler.handleSent(conv, message);
        }
        notifyMessageCreated(conv, message, isGroup);
    }

    @Override
    public void onMessageFailed(ConversationId conv, Message message, boolean isGroup) {
        // Meta type 8 is only passed to the chat handler as added; listeners are not told.
        if (message.getMeta().getType() == 8) {
            if (chatHandler != null) {
                chatHandler.handleAdded(conv, message);
            }
        } else {
            if (chatHandler != null) {
                chatHandler.handleFailed(conv, message);
            }
            notifyMessageUpdated(conv, message, isGroup);
        }
    }

    @Override
    public void onMessageAdded(ConversationId conv, Message message) {
        if (chatHandler != null) {
            chatHandler.handleUpdated(conv, message);
        }
        notifyMessageFinished(conv, message);
    }

    private void sendCloudMessage(int sender, Message message) {
        // The factory takes a map of messages to pairs; here it holds one entry with the fixed
        // pair (1, 2).
        HashMap<Message, Pair<Integer, Integer>> messages = new HashMap<>();
        messages.put(message, Pair.create(1, 2));

        // The receiver is the message's senderType. The last flag is true only when a connection
        // exists and is not in the foreground.
        CloudContainer cm = CloudMessageFactory.create(
                message.isEncrypted(),
                MessageCounter.nextCount(context),
                sender, message.getSenderType(),
                service != null && service.getConnection() != null
                        && !service.getConnection().isForeground(),
                messages);
        // Sending happens only while connected, but the container is recorded as pending in either
        // case.
        if (service != null && service.getConnection() != null && service.getConnection().isConnected()) {
            service.getConnection().send(cm);
            Logger.info("CloudMessageHandler",
                    "Cloud Message State Change send: "
                            + cm.getSenderId() + "/" + cm.getReceiverId()+ "/"
                            + (cm.getId() != null ? cm.getId().toString() : 0) + "/"
                            + cm.getMessageKey());
        }
        dispatcher.insertPendingMessage(cm);

    }

    /**
     * The contains check plus synchronization keeps each listener registered once.
     */
    public synchronized void addListener(MessageSendListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(MessageSendListener listener) {
        listeners.remove(listener);
    }

    /**
     * The copy-on-write list lets notification iterate while listeners are added or removed on
     * other threads.
     */
    public void notifyMessageCreated(ConversationId conv, Message message, boolean isGroup) {
        for (MessageSendListener listener : listeners) {
            listener.onMessageSent(conv, message, isGroup);
        }
    }

    public void notifyMessageUpdated(ConversationId conv, Message message, boolean isGroup) {
        for (MessageSendListener listener : listeners) {
            listener.onMessageFailed(conv, message, isGroup);
        }
    }

    public void notifyMessageFinished(ConversationId conv, Message message) {
        for (MessageSendListener listener : listeners) {
            listener.onMessageAdded(conv, message);
        }
    }


}
