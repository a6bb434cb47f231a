/*
 * Coordinates the cloud message flows of one account around a single-thread executor: incoming
 * containers and state changes, resend and delete requests become task objects submitted to it.
 * Tasks report back through onTaskStarted, which queues a follow-up job on the same executor to
 * send state change containers or acks over the service connection. Listener events coming from
 * tasks are likewise re-posted to the executor and then fanned out to the registered listeners, so
 * executor jobs run one at a time in submission order. Static helpers mark, recall and delete
 * stored messages and remove their files.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CloudMessageManager runs the cloud message tasks, such as cloud container parsing and
 * state changing, on a single background thread and notifies the registered listeners of message events.
 */
public class CloudMessageManager implements TaskListener, CloudMessageListener {

    /**
     * Static and shared by every manager: the count of newest messages per conversation that
     * CloudContainerHandler re-fetches from the server. setBatchSize accepts any value; with 0
     * nothing is re-fetched.
     */
    private static final int DEFAULT_BATCH_SIZE = 40;
    private static int batchSize = DEFAULT_BATCH_SIZE;

    public static int getBatchSize() {
        return batchSize;
    }

    public static void setBatchSize(int batchSize) {
        CloudMessageManager.batchSize = batchSize;
    }

    /**
     * Tasks call this once their main work succeeded, e.g. MessageSendTask after a delete and
     * CloudContainerHandler after saving. The follow-up is queued, not run inline, so it starts
     * only after the calling task returns; a task type outside the chain queues a job that does
     * nothing.
     */
    @Override
    public void onTaskStarted(final CallbackTask task) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (task instanceof MessageSendTask) {
                    ConversationId conversation = ((MessageSendTask) task).getConversation();
                    ArrayList<Message> messages = ((MessageSendTask) task).getMessages();
                    if (messages.size() > 0) {
                        // The deleted messages go out as state 5 in chunks of 40, and then
                        // listeners hear of the deletion.
                        sendInBatches(conversation, messages, 5);
                        notifyMessagesDeleted(conversation, messages);
                    }
                } else if (task instanceof ResendTask) {
                    ConversationId conversation = ((ResendTask) task).getConversation();
                    ArrayList<Message> toSend = ((ResendTask) task).getMessagesToSend();
                    ArrayList<Message> toSync = ((ResendTask) task).getMessagesToSync();
                    // toSend goes out as state 3 only when toSync also has entries; listeners are
                    // told about toSync alone.
                    if (toSend.size() > 0 && toSync.size() > 0) {
                        sendInBatches(conversation, toSend, 3);
                    }
                    if (toSync.size() > 0) {
                        notifyMessagesUpdated(conversation, toSync);
                    }
                } else if (task instanceof ActionTask) {
                    // Only "delete" has a follow-up: state 4 for all the task's messages in one
                    // container, without chunking.
                    if (((ActionTask) task).getAction().equals("delete")) {
                        ArrayList<Message> messages = ((ActionTask) task).getMessages();
                        ConversationId conversationId = ((ActionTask) task).getConversation();
                        sendStateChanges(conversationId, messages, 4);
                    }
                } else if (task instanceof AckTask) {
                    CloudContainer container = ((AckTask) task).getContainer();
                    sendMessageAck(container);
                } else if (task instanceof CloudContainerHandler) {
                    CloudContainer container = ((CloudContainerHandler) task).getContainer();
                    sendContainerAck(container);
                }
            }
        });
    }

    /**
     * Splits messages into consecutive chunks of 40, a fixed size separate from getBatchSize(),
     * with one state change container per chunk. Example: 95 messages give 40, 40 and 15; 80 give
     * exactly two chunks, since the tail is sent only when non-empty.
     */
    private void sendInBatches(ConversationId conversation, ArrayList<Message> messages, int newState) {
        ArrayList<Message> toSend = new ArrayList<Message>();
        int i = 0;
        for (Message message: messages) {
            toSend.add(message);
            i++;
            if (i == 40) {
                this.sendStateChanges(conversation, toSend, newState);
                toSend = new ArrayList<Message>();
                i = 0;
            }
        }
        if (toSend.size() > 0) {
            this.sendStateChanges(conversation, toSend, newState);
        }
    }

    /**
     * Failed tasks get no follow-up: nothing is sent and no listener is told.
     */
    @Override
    public void onTaskFinished(CallbackTask task) {

    }

    /**
     * Pairs each message's current state from MessageStateCalculator with the requested one and
     * packs the whole map into one container. Its boolean argument is true only when a connection
     * exists and is not in the foreground; buffer feeds the debug log alone.
     */
    private void sendStateChanges(ConversationId conversation, ArrayList<Message> messages, int newState) {
        HashMap<Message, Pair<Integer, Integer>> cloudStateMap = new HashMap<Message, Pair<Integer, Integer>>();

        String buffer = "";
        for (Message message: messages) {
            int oldState = MessageStateCalculator.getState(message);
            cloudStateMap.put(message, Pair.create(oldState, newState));
            buffer += message.getId() + ": " + oldState + " -> " + newState + "\n";
        }

        // build the state change container and send it if the service is available
        CloudContainer messageStateChangeAck = CloudMessageFactory.create(conversation.isGroup(),
                MessageCounter.nextCount(context), account.getTbId(), conversation.getId(),
                teamworkService != null && teamworkService.getConnection() != null && !teamworkService.getConnection().isForeground(),
                cloudStateMap);
        // When the service is null or not connected nothing is sent here, but the container is
        // still stored below. The acks, by contrast, are only logged when they cannot be sent.
        if (teamworkService != null && teamworkService.getConnection()!=null && teamworkService.getConnection().isConnected()) {
            teamworkService.getConnection().send(messageStateChangeAck);
            Logger.debug("CloudMessageHandler", "Cloud Message State Change send: " + messageStateChangeAck.getSenderId() + "/" + messageStateChangeAck.getReceiverId()
                    + "/" + (messageStateChangeAck.getId() != null ? messageStateChangeAck.getId().toString() : 0) + "/" + messageStateChangeAck.getMessageKey());
            Logger.debug("CloudMessageHandler", "CloudStateChangeMap: \n" + buffer);
        }

        // store the state change container
        messageStore.insertPendingMessage(messageStateChangeAck);
    }

    /**
     * Acknowledges a state change container that an AckTask handled, building the ack with
     * createStateAck.
     */
    private void sendMessageAck(CloudContainer container) {
        if (teamworkService != null && teamworkService.getConnection()!=null && teamworkService.getConnection().isConnected()) {
            // send cloud message state change ack
            CloudAck messageAck = CloudMessageFactory.createStateAck(container);
            teamworkService.getConnection().send(messageAck);
            Logger.debug("CloudMessageHandler", "Cloud Message State Change ack send: " + messageAck.getSenderId() + "/" + messageAck.getReceiverId()
                    + "/" + (messageAck.getId() != null ? messageAck.getId().toString() : 0) + "/" + messageAck.getMessageKey());
        } else {
            Logger.e("CloudMessageHandler", "Cloud Message State Change ack send fail.");
        }
    }

    /**
     * Reached through onTaskStarted only after a CloudContainerHandler saved its messages, so this
     * ack confirms a finished import.
     */
    private void sendContainerAck(CloudContainer container) {
        if (teamworkService != null && teamworkService.getConnection()!=null && teamworkService.getConnection().isConnected()) {
            // send cloud container ack
            CloudAck containerAck = CloudMessageFactory.createContainerAck(container);
            teamworkService.getConnection().send(containerAck);
            Logger.debug("CloudMessageHandler", "Cloud Message Container ack send: " + containerAck.getSenderId() + "/" + containerAck.getReceiverId()
                    + "/" + (containerAck.getId() != null ? containerAck.getId().toString() : 0) + "/" + containerAck.getMessageKey());
        } else {
            Logger.e("CloudMessageHandler", "Cloud Message Container ack send fail.");
        }
    }

    /**
     * This manager is the listener passed to CloudContainerHandler; re-posting to the executor
     * calls the registered listeners on the executor thread, after the importing task and in order
     * with other queued jobs.
     */
    @Override
    public void onMessagesImported(final HashMap<ConversationId, ArrayList<BigInteger>> imported) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                notifyMessagesImported(imported);
            }
        });
    }

    /**
     * Re-posted like onMessagesImported, so update notices keep their place in the executor queue.
     */
    @Override
    public void onMessagesUpdated(final ConversationId conversation, final List<Message> updated) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                notifyMessagesUpdated(conversation, updated);
            }
        });
    }

    /**
     * Re-posted like onMessagesImported, for deletions.
     */
    @Override
    public void onMessagesDeleted(final ConversationId conversation, final List<Message> deleted) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                notifyMessagesDeleted(conversation, deleted);
            }
        });
    }

    /**
     * Copy-on-write, so each notify loop walks a snapshot: adding or removing a listener during a
     * callback does not affect the loop in progress.
     */
    private CopyOnWriteArrayList<CloudMessageListener> listeners;

    /**
     * The contains check keeps a listener from being registered, and so notified, twice.
     */
    public void addListener(CloudMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CloudMessageListener l) {
        listeners.remove(l);
    }

    /**
     * Calls each listener on the calling thread; when reached through onMessagesImported that is
     * the executor thread.
     */
    public void notifyMessagesImported(HashMap<ConversationId, ArrayList<BigInteger>> imported) {
        for (CloudMessageListener l: listeners) {
            l.onMessagesImported(imported);
        }
    }

    public void notifyMessagesUpdated(ConversationId conversation, List<Message> updated) {
        for (CloudMessageListener l: listeners) {
            l.onMessagesUpdated(conversation, updated);
        }
    }

    public void notifyMessagesDeleted(ConversationId conversation, List<Message> deleted) {
        for (CloudMessageListener l: listeners) {
            l.onMessagesDeleted(conversation, deleted);
        }
    }

    private Context context;
    private AccountInfo account;
    private ConversationStore conversationStore;
    private ConversationDatabaseAdapter messageStore;

    /**
     * A single thread, so tasks and follow-ups run one at a time in submission order and no two of
     * them touch the store or the connection at once.
     */
    private ExecutorService executor;

    public CloudMessageManager(Context context, AccountInfo account, TeamworkService teamworkService,
                               ConversationStore conversationStore, ConversationDatabaseAdapter messageStore) {
        this.context = context;
        this.account = account;
        this.teamworkService = teamworkService;
        this.conversationStore = conversationStore;
        this.messageStore = messageStore;

        this.executor = Executors.newSingleThreadExecutor();
        this.listeners = new CopyOnWriteArrayList<CloudMessageListener>();
    }

    /**
     * May be null or replaced at any time through the setter below; the send paths check it and
     * its connection before use.
     */
    private TeamworkService teamworkService;

    public void setTeamworkService(TeamworkService teamworkService) {
        this.teamworkService = teamworkService;
    }

    public Context getContext() {
        return this.context;
    }

    public AccountInfo getAccount() {
        return this.account;
    }

    /**
     * Already queued jobs still run, but later submits, including follow-ups those jobs post, are
     * rejected with RejectedExecutionException.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /// APIs for controlling cloud message flows ///

    public void resendMessages(ConversationId conversation, ArrayList<Message> messages) {
        // Queues a MessageSendTask, whose run deletes these messages and their files and, on
        // success, leads to a state 5 announcement through onTaskStarted.
        MessageSendTask task = new MessageSendTask(this, conversation, messages, conversationStore, messageStore, this);
        executor.submit(task);
    }

    /**
     * The store's deleteConversation runs first, so the count and the range read are taken after
     * it; the remaining messages then go to a MessageSendTask for deletion and a state 5
     * announcement. Nothing is queued when none remain.
     */
    public void handleSyncRequest(VersionedState vs) {
        ConversationId conversation = new ConversationId(vs.getVersion(), vs.isActive());
        messageStore.deleteConversation(vs);

        int count = messageStore.countMessages(conversation);
        ArrayList<Message> messages = messageStore.getMessagesRange(conversation, 0, count);

        if (messages==null || messages.size()==0) return;

        MessageSendTask task = new MessageSendTask(this, conversation, messages, conversationStore, messageStore, this);
        executor.submit(task);
    }

    /**
     * Only a FlaggedMessage that isn't flagged yet leads to a ResendTask; any other message is
     * ignored.
     */
    public void sendMessageState(ConversationId conversation, Message message) {
        if (message instanceof FlaggedMessage) {
            if (!((FlaggedMessage) message).isFlagged()) {
                ArrayList<Message.MessageId> messageIds = new ArrayList<Message.MessageId>();
                messageIds.add(message.getMessageId());
                ResendTask task = new ResendTask(this, conversation, messageIds, messageStore, this);
                executor.submit(task);
            }
        }
    }

    /**
     * Collects ids of unflagged FlaggedMessages only; the ResendTask is queued even when none were
     * collected.
     */
    public void sendMessagesState(ConversationId conversation, ArrayList<Message> messages) {
        ArrayList<Message.MessageId> messageIds = new ArrayList<Message.MessageId>();
        for (Message message: messages) {
            if (!(message instanceof FlaggedMessage)) {
                continue;
            }
            if (!((FlaggedMessage) message).isFlagged()) {
                messageIds.add(message.getMessageId());
            }
        }
        ResendTask task = new ResendTask(this, conversation, messageIds, messageStore, this);
        executor.submit(task);
    }

    /**
     * Takes every unread message of the conversation from the store and returns without queuing
     * when there are none.
     */
    public void sendConversationState(ConversationId conversation) {
        ArrayList<Message> messages = messageStore.getUnreadMessages(conversation);
        if (messages==null || messages.size()==0) {
            return;
        }
        ArrayList<Message.MessageId> messageIds = new ArrayList<Message.MessageId>();
        for (Message message: messages) {
            messageIds.add(message.getMessageId());
        }
        ResendTask task = new ResendTask(this, conversation, messageIds, messageStore, this);
        executor.submit(task);
    }

    /**
     * Queues an ack task for a received state change container.
     */
    public void handleStateChange(CloudAck ack) {
        // A CloudAck that isn't a CloudContainer is ignored.
        if (ack instanceof CloudContainer) {
            CloudContainer container = (CloudContainer)ack;
            AckTask task = new AckTask(this, account, container, messageStore, this, this);
            executor.submit(task);
        }
    }

    /**
     * Queues the import of a received cloud container.
     */
    public void handleContainer(CloudAck ack) {
        // The container ack follows through onTaskStarted once the handler has saved the messages.
        if (ack instanceof CloudContainer) {
            CloudContainer container = (CloudContainer) ack;
            CloudContainerHandler task = new CloudContainerHandler(this, account, container, messageStore, this, this);
            executor.submit(task);
        }
    }

    /**
     * This manager goes in as the last three ActionTask arguments; only a "delete" action gets a
     * follow-up in onTaskStarted.
     */
    public void sendAction(ConversationId conversation, Message.MessageId messageId, String action) {
        ActionTask task = new ActionTask(account, conversation, messageId, action, messageStore, this, this,this);
        executor.submit(task);
    }

    /**
     * Sets starred on each StarredMessage found for these ids and writes all found messages back,
     * other types unchanged. Returns false for null or empty ids, when nothing is found, or when
     * the update fails.
     */
    public static boolean markMessagesRead(ConversationId conversation, List<Message.MessageId> messageIds,
                                           ConversationDatabaseAdapter messageStore) {
        boolean success = false;
        if (messageIds!=null && messageIds.size()!=0) {
            ArrayList<Message> messages = messageStore.getMessagesByIds(conversation, messageIds);
            if (messages!=null && messages.size()!=0) {
                for (Message message: messages) {
                    if (message instanceof StarredMessage) {
                        StarredMessage sm = (StarredMessage) message;
                        sm.setStarred(true);
                    }
                }
                success = messageStore.updateMessages(conversation, messages);
            }
        }
        return success;
    }

    /**
     * Sets flagged on FlaggedMessages and starred on all others; the else branch casts, so each
     * message must be a FlaggedMessage or a StarredMessage, the two types parseMessage builds, or
     * a ClassCastException is thrown.
     */
    public static boolean markMessagesSynced(ConversationId conversation, List<Message.MessageId> messageIds,
                                             ConversationDatabaseAdapter messageStore) {
        boolean success = false;
        if (messageIds!=null && messageIds.size()!=0) {
            ArrayList<Message> messages = messageStore.getMessagesByIds(conversation, messageIds);
            if (messages!=null && messages.size()!=0) {
                for (Message message: messages) {
                    if (message instanceof FlaggedMessage) {
                        FlaggedMessage m = (FlaggedMessage)message;
                        m.setFlagged(true);
                    } else {
                        StarredMessage m = (StarredMessage)message;
                        m.setStarred(true);
                    }
                }
                success = messageStore.updateMessages(conversation, messages);
            }
        }
        return success;
    }

    /**
     * Removes the files first, then writes each message back with status 6, the status
     * parseMessage gives when the account's own state is 4; the files are gone whatever the update
     * returns.
     */
    public static boolean recallMessages(Context context, AccountInfo account, ConversationId conversation,
                                         List<Message.MessageId> messageIds, ConversationDatabaseAdapter messageStore) {
        boolean success = false;
        if (messageIds!=null && messageIds.size()!=0) {
            ArrayList<Message> messages = messageStore.getMessagesByIds(conversation, messageIds);
            // delete files
            deleteMessageFiles(context, account.getTbId(), messages);
            // update message storage
            for (Message message: messages) {
                message.setStatus(6);
            }
            success = messageStore.updateMessages(conversation, messages);
        }
        return success;
    }

    public static boolean deleteMessages(Context context, AccountInfo account, ConversationId conversation,
                                         List<Message.MessageId> messageIds, ConversationDatabaseAdapter messageStore) {
        boolean success = false;
        if (messageIds!=null && messageIds.size()!=0) {
            // If the row delete fails the files stay, so a failed call leaves rows and their files
            // together.
            ArrayList<Message> messages = messageStore.getMessagesByIds(conversation, messageIds);
            // First deleting from database, then delete the files!
            success = messageStore.deleteMessages(conversation, messages);
            // delete files
            if (success) {
                deleteMessageFiles(context, account.getTbId(), messages);
            }
        }
        return success;
    }

    /**
     * Removes the files of each message according to getMetaType(). Types without a case lose only
     * the link preview image that every message loses at the end.
     */
    private static void deleteMessageFiles(Context context, int account, ArrayList<Message> messages) {
        for (Message message: messages) {
            String path;
            // The case numbers are the meta types of parseMessage, where 3 builds AlbumMeta and 7
            // BlastMetaData; the casts below rely on that.
            switch (message.getMetaType()) {
                case 2:
                    path = FilePaths.getVoicePath(context, account, message);
                    FileUtils.deleteFile(new File(path));
                    break;
                case 3:
                    AlbumMeta album = (AlbumMeta)message.getMeta();
                    ArrayList<AlbumMeta.AttachmentItem> attachments = album.getItems();
                    // The attachment index i goes into each path, so files are matched by their
                    // position in getItems().
                    for (int i=0; i<attachments.size(); i++) {
                        AlbumMeta.AttachmentItem attachment = attachments.get(i);
                        // Image, video and vCard attachments each have two files. Any other
                        // attachment has one, whose path is built with its file key.
                        if (attachment.getMimeType().startsWith("image")) {
                            path = FilePaths.getImagePath(context, account, message, i);
                            FileUtils.deleteFile(new File(path));

                            path = FilePaths.getImageCompressedPath(context, account, message, i);
                            FileUtils.deleteFile(new File(path));
                        } else if (attachment.getMimeType().startsWith("video")) {
                            path = FilePaths.getVideoPath(context, account, message, i);
                            FileUtils.deleteFile(new File(path));

                            path = FilePaths.getVideoPreviewPath(context, account, message, i);
                            FileUtils.deleteFile(new File(path));
                        } else if (attachment.getMimeType().startsWith("text/vcard")) {
                            path = FilePaths.getContactPath(context, account, message, i);
                            FileUtils.deleteFile(new File(path));

                            path = FilePaths.getContactAvatarPath(context, account, message, i);
                            FileUtils.deleteFile(new File(path));
                        } else {
                            path = FilePaths.getAttachmentPath(context, account, message, attachment.getFileKey(), i);
                            FileUtils.deleteFile(new File(path));
                        }
                    }
                    break;
                case 6:
                    path = FilePaths.getMapImagePath(context, account, message);
                    FileUtils.deleteFile(new File(path));
                    break;
                case 7:
                    path = FilePaths.getCoverImagePath(context, account, message);
                    FileUtils.deleteFile(new File(path));

                    BlastMetaData blast = (BlastMetaData)message.getMeta();
                    String url = blast.getFilePath();
                    if (!TextUtils.isEmpty(url)) {
                        // The extension is taken from the URL, e.g. one ending in report.pdf gives
                        // "pdf"; when the URL has none, "file" takes its place in the document
                        // path.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                        if (TextUtils.isEmpty(extension)) {
                            extension = "file";
                        }
                        path = FilePaths.getDocumentPath(context, account, message, extension);
                        FileUtils.deleteFile(new File(path));
                    }
                    break;
                default:
                    break;
            }
            path = FilePaths.getMediaPath(context, account, message);
            FileUtils.deleteFile(new File(path));
        }
    }
}
