/*
 * Stores one complete message from a cloud container. run picks the sent or received builder by
 * sender id, stamps the result with the container's time and status 1, and then inserts it unless
 * a row with the same server id already exists. The message listener hears about a new row first,
 * and the task listener hears last, unless the insert failed.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

/**
 * Stores one message that came whole in a single packet (types 50, 51, 54): a message of another
 * user, or one this account sent from another device. A new message is inserted with status 1 and
 * announced through onMessageSent; a message already stored is left as it is. Either way the task
 * listener hears onTaskAdded, which reports the message delivered to the server.
 */
public class CloudMessageTask extends MessageTask {

    private CloudContainer container;

    public CloudMessageTask(Context context, AccountInfo user, CloudContainer container,
                            CloudMessageManager manager, TeamworkService service,
                            ConversationDatabaseAdapter store, TaskListener2 taskListener,
                            MessageSendListener messageListener) {
        super(context, user, service, store, taskListener, messageListener);
        this.container = container;
    }

    @Override
    public void run() {
        // A container whose sender is this account's own tbId is a copy of this account's message,
        // so it is built as sent. Every other sender gives a received message.
        if (container.getSenderId() == user.getTbId()) {
            message = buildSentMessage(container);
        } else {
            message = buildReceivedMessage(container);
        }
        // The container's time overrides whatever the builder set, so both branches keep the
        // server's timestamp.
        message.setTimestamp(container.getTimestamp());
        message.setStatus(1);
        // The conversation key takes getSenderType() as its id and isEncrypted() as its group
        // flag. FilePaths uses the same pairing to pick conversation folders.
        ConversationId conversation = new ConversationId(message.getSenderType(), message.isEncrypted());
        // This runs before the lookup and the insert, which both address this conversation.
        store.createMessageHistory(conversation);
        // A message without a server id has nothing to match against, so it always counts as new
        // and is inserted.
        Message stored = message.getId() != null
                ? store.findMessage(conversation.getId(), conversation.isGroup(), message.getId()) : null;
        if (stored == null) {
            // When the insert fails, the task is withdrawn through onTaskRemoved and no message
            // event fires.
            if (!store.insertMessage(conversation, message)) {
                Logger.error("MessageReceivingHandler", "Cloud message receive error: insert failed " + message.getId());
                if (taskListener != null) {
                    taskListener.onTaskRemoved(this);
                }
                return;
            }
            // As ReceiveTask does for a stream: onMessageSent when the message is created, then,
            // since this message came whole, at once the update that announces a complete one.
            messageListener.onMessageSent(conversation, message, false);
            messageListener.onMessageFailed(conversation, message, false);
        } else {
            // For a duplicate, the stored row replaces the newly built one, so the task listener
            // sees the stored row and no message event repeats.
            message = stored;
        }
        // The task listener may be null. The message listener is called without a check, so it
        // must be set whenever a new message can arrive.
        if (taskListener != null) {
            taskListener.onTaskAdded(this);
        }
    }
}
