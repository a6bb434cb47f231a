/*
 * Collects the parts of one multi-part message that arrive as separate CloudAck packets and
 * assembles them into an audio file. The manager calls addMessage per part and then submits the
 * task, so each run drains queued parts. The part with index 1 creates or updates the stored
 * message, and a type 56 part gives the final index. Once the count of distinct indexes reaches
 * it, the audio frames are written to a file and the stored message is updated. A timer reports
 * the task as removed when parts stop arriving, and fail deletes the message when the manager
 * receives a type 10 ack.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReceiveTask extends MessageTask {
    /**
     * Parts keyed by index, so a repeated index replaces the earlier part instead of counting
     * twice.
     */
    private HashMap<Integer, CloudAck> receivedMessages;
    private long lastActivityTime;
    private AtomicBoolean isFinished;
    private AtomicBoolean isFailed;
    private ConversationId chatSession;
    /**
     * Parts queued by addMessage and not yet handled by run; a copy-on-write list so the timer and
     * caller threads can add while run iterates.
     */
    private CopyOnWriteArrayList<CloudAck> pendingMessages;
    private boolean isAlreadyRead;
    /**
     * Index of the type 56 part; zero until that part has been processed, which keeps the
     * completion check off.
     */
    private int endIndex;
    private Timer timer;

    private Message chatMessage;
    private ChatHandler chatHandler;

    public ReceiveTask(Context context, AccountInfo user,
                       TeamworkService service,
                       ConversationDatabaseAdapter store,
                       ChatHandler chatHandler,
                       TaskListener2 taskListener,
                       MessageSendListener messageListener) {
        super(context, user, service, store, taskListener, messageListener);
        this.receivedMessages = new HashMap<>();
        this.lastActivityTime = System.currentTimeMillis();
        this.isFinished = new AtomicBoolean();
        this.isFailed = new AtomicBoolean();
        this.pendingMessages = new CopyOnWriteArrayList<>();
        this.chatHandler = chatHandler;
    }

    public Message getChatMessage() {
        return chatMessage;
    }

    /**
     * The timer first fires at once, then every TIMEOUT_MS. It reports only when more than
     * TIMEOUT_MS has passed since the last part, so removal comes between one and two periods
     * after the last part arrived.
     */
    public void startTimer() {
        stopTimer();
        timer = new Timer();
        // Reports the task as failed once no part has arrived within the timeout
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isFinished.get() &&
                        System.currentTimeMillis() - lastActivityTime > NetworkConfig.TIMEOUT_MS) {
                    checkTimeout();
                }
            }
        }, 0, NetworkConfig.TIMEOUT_MS);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Synchronized so the finished check and the removal callback are not split. In the manager,
     * onTaskRemoved drops the map entry.
     */
    public void checkTimeout() {
        synchronized (ReceiveTask.this) {
            if (!isFinished.get()) {
                if (taskListener != null) {
                    taskListener.onTaskRemoved(ReceiveTask.this);
                }
            }
        }
    }

    @Override
    public void run() {
        for (CloudAck msg : pendingMessages) {
            if (msg.getIndex() == 1 && msg instanceof CloudContainer) {
                if (msg.getSenderId() == user.getTbId()) {
                    this.message = buildSentMessage((CloudContainer) msg);
                } else {
                    this.message = buildReceivedMessage((CloudContainer) msg);
                }
                // Type 55 parts carry their own time; other types are stamped with the current
                // time.
                if (msg.getType() == 55) {
                    message.setTimestamp(msg.getTime());
                } else {
                    message.setTimestamp(new Date());
                }

                this.chatSession = new ConversationId(message.getSenderType(), message.isEncrypted());
                // An existing stored message with this id is reused instead of inserting a
                // duplicate.
                this.chatMessage = store.findMessage(chatSession.getId(),
                        chatSession.isGroup(), message.getId());
                if (chatMessage != null) {
                    // isAlreadyRead is true only for status 5. Of existing messages, only status 0
                    // is moved to 3 and reported; others are left as they are.
                    isAlreadyRead = chatMessage.getStatus() == 5;
                    if (chatMessage.getStatus() != 5
                            && chatMessage.getStatus() == 0) {
                        chatMessage.setStatus(3);
                        if (chatMessage instanceof FlaggedMessage) {
                            ((FlaggedMessage) chatMessage).setFlagged(false);
                        }
                        if (store.updateMessage(chatSession, chatMessage)) {
                            messageListener.onMessageSent(chatSession, chatMessage,
                                    msg.getType() == 55 ? true : false);
                        }
                    }
                } else {
                    // A new message is inserted with status 3, and listeners hear of it only if
                    // the insert succeeds.
                    message.setStatus(3);
                    if (store.insertMessage(chatSession, message)) {
                        messageListener.onMessageSent(chatSession, message,
                                msg.getType() == 55 ? true : false);
                    }
                }
                // The chat handler is skipped when the stored message already had status 5.
                if (!isAlreadyRead) {
                    chatHandler.handleAdded(chatSession, message);
                }
            }
            receivedMessages.put(msg.getIndex(), msg);
            // Removing during the for-each is allowed because the copy-on-write iterator walks a
            // snapshot.
            pendingMessages.remove(msg);
            if (msg.getType() == 56) {
                endIndex = msg.getIndex();
                Logger.info("Voice", "Task runnable: end flag -> " + endIndex
                        + "/" + receivedMessages.size());
            }
            // With an end part of index 4 and parts 1 to 4 received, size equals 4 and the task
            // finishes; a missing part keeps it waiting.
            if (endIndex > 0 && receivedMessages.size() == endIndex) {
                isFinished.set(true);
                stopTimer();
                Logger.info("Voice", "Task runnable: finished");
            }
        }

        // A failed task skips assembly even though fail also marks it finished.
        if (isFinished.get() && !isFailed.get()) {
            // Cleared at once so a later run, submitted for a late part, does not assemble and
            // report a second time.
            isFinished.set(false);

            if (message != null && chatSession != null) {
                // Only meta type 2 is assembled; any other type is removed and logged as an error.
                if (message.getMetaType() == 2) {
                    Logger.info("Voice", "Task runnable: finished run");
                    switch (message.getMetaType()) {
                        case 2:
                            Pair<File, Integer> pair = saveAudio(context,
                                    user.getTbId(), message, receivedMessages);
                            File file = pair != null ? pair.first : null;
                            if (chatMessage != null) {
                                // No pair or no file on disk: the message gets status 4 if it had
                                // status 5 before, else status 0, and the task is removed without
                                // onTaskAdded.
                                if (pair == null || file == null || !file.exists()) {
                                    if (isAlreadyRead) {
                                        chatMessage.setStatus(4);
                                    } else {
                                        chatMessage.setStatus(0);
                                    }
                                    store.updateMessage(chatSession, chatMessage);
                                    if (taskListener != null) {
                                        taskListener.onTaskRemoved(this);
                                    }
                                    return;
                                } else {
                                    // Duration and size come from the frame count, e.g. 50 frames
                                    // gives ceil(50 * 60 / 1000) = 3 and a size of 50 * 960 =
                                    // 48000.
                                    int size = pair.second;
                                    AudioContent meta = (AudioContent) message.getMeta();
                                    meta.setDuration((int) Math.ceil(size * 60 / 1000f));
                                    meta.setSize(size * 960);
                                    chatMessage.setMeta(meta);
                                    chatMessage.setStatus(1);
                                    store.updateMessage(chatSession, chatMessage);
                                    // The boolean argument is true only when the index 1 part had
                                    // type 55.
                                    messageListener.onMessageFailed(chatSession, chatMessage,
                                            receivedMessages.get(1).getType() == 55 ? true : false);
                                }
                            } else {
                                if (pair == null || file == null || !file.exists()) {
                                    message.setStatus(0);
                                    store.updateMessage(chatSession, message);
                                    if (taskListener != null) {
                                        taskListener.onTaskRemoved(this);
                                    }
                                    return;
                                } else {
                                    int size = pair.second;
                                    AudioContent meta = (AudioContent) message.getMeta();
                                    meta.setDuration((int) Math.ceil(size * 60 / 1000f));
                                    meta.setSize(size * 960);
                                    message.setStatus(1);
                                    store.updateMessage(chatSession, message);
                                    messageListener.onMessageFailed(chatSession, message,
                                            receivedMessages.get(1).getType() == 55 ? true : false);
                                }
                            }
                            break;
                    }
                    // Reached only after a saved file; the manager then drops the map entry and
                    // may send a container.
                    if (taskListener != null) {
                        taskListener.onTaskAdded(this);
                    }
                } else {
                    if (taskListener != null) {
                        taskListener.onTaskRemoved(this);
                    }
                    Logger.error("MessageReceivingHandler", "Streaming message receive error: stream message with data type != Voice");
                }
            } else {
                if (taskListener != null) {
                    taskListener.onTaskRemoved(this);
                }
                Logger.error("MessageReceivingHandler", "Streaming message receive error: chatMessage/chatSession == null when finished");
            }
        }
    }

    /**
     * Refreshing the activity time first keeps the timer from reporting while parts are still
     * arriving; the part is only queued here.
     */
    public void addMessage(CloudAck message) {
        lastActivityTime = System.currentTimeMillis();
        pendingMessages.add(message);
    }

    /**
     * Marks the task finished and failed so run skips assembly and the timer stops, then deletes
     * the stored message and reports it as added.
     */
    public void fail() {
        isFinished.set(true);
        isFailed.set(true);
        stopTimer();
        store.deleteMessage(chatSession, message);
        messageListener.onMessageAdded(chatSession, message);
        Logger.info("Voice", "Task fail");
    }

    /**
     * Concatenates the audio frames of the sorted parts into the voice file path and returns that
     * file with the number of frames written, or null when writing throws.
     */
    private Pair<File, Integer> saveAudio(Context context, int tbId, Message message,
                                          Map<Integer, CloudAck> messages) {
        Pair<File, Integer> pair = null;
        List<CloudAck> slices = new ArrayList<>(messages.values());
        // Parts are ordered by CloudAck's own compareTo.
        Collections.sort(slices);
        ArrayList<byte[]> audioData = new ArrayList<>();
        for (CloudAck slice : slices) {
            // The part whose index equals the part count is skipped; with parts 1 to 5 that is
            // part 5.
            if (slice.getIndex() != slices.size()) {
                if (slice instanceof CloudContainer) {
                    byte[] data = ((CloudContainer) slice).getAudioData();
                    if (data != null) {
                        // Each frame is a 17-byte header followed by its payload
                        int offset = 0;
                        // Parsing stops when fewer than 17 bytes remain, so trailing bytes are
                        // dropped.
                        while (offset < data.length && data.length > 17) {
                            if (data.length - offset < 17) {
                                break;
                            }
                            byte[] header = new byte[17];
                            System.arraycopy(data, offset, header, 0, header.length);
                            offset += header.length;
                            DataRecord record = DataRecord.parse(header);
                            // When the header does not parse, only the header is skipped and the
                            // next 17 bytes are read as a header.
                            if (record != null) {
                                long frameLength = record.getModifiedTime();
                                // A negative length or one past the end of the buffer stops
                                // parsing of this part; frames already read are kept.
                                if (frameLength < 0 || frameLength > data.length - offset) {
                                    break;
                                }
                                byte[] raw = new byte[(int) frameLength];
                                System.arraycopy(data, offset, raw, 0, raw.length);
                                record.setPayload(raw);
                                offset += raw.length;
                                audioData.add(record.toBytes());
                            }
                        }
                    }
                }
            }
        }
        // The empty case is only logged; an empty file is still written and a pair with 0 frames
        // returned.
        if (audioData.size() == 0) {
            Logger.error("MessageReceivingHandler", "Save audio error: audioData size == 0");
        }

        try {
            int length = audioData.size();
            String path = FilePaths.getVoicePath(context, tbId, message);
            File file = new File(path);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            for (byte[] data : audioData) {
                bos.write(data);
            }
            bos.flush();
            bos.close();
            pair = Pair.create(file, length);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("MessageReceivingHandler", "Save audio file error: save audio file exception");
            return null;
        }
        return pair;
    }
}
