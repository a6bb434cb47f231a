/*
 * Sends a voice message while it is still being recorded. Packets queued with enqueue are drained
 * by run, which acts on each one and forwards it over the service connection. Until the recorder
 * has started, only the last queued packet is examined, to end or cancel the recording. After
 * that, a kind-1 packet inserts the message, container payloads are appended to the record file
 * opened by prepareRecording and counted, and an end packet stores a duration and size derived
 * from that count before waiting for the server result. onResultReceived then saves the id, moves
 * the pending file to its final path and reports the task finished; a cancel, or an end before
 * sending began, deletes the message and the pending file.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StreamingVoiceSendingTask extends BaseSendingTask {

    /**
     * A queue of received {@link CloudAck} notifications, which had not been processed by the sender yet.
     */
    private ConcurrentLinkedQueue<CloudAck> pendingPackets;

    /**
     * A reference to the recording engine.
     */
    private AudioRecorder recorder;

    /**
     * Set once run sees the recorder started, and cleared by prepareRecording. endRecording keeps
     * the message only when this is true.
     */
    private boolean sendStarted;

    /**
     * Opened in prepareRecording at the pending voice path. It receives container payloads and is
     * closed on a result or by cleanupRecording.
     */
    private RandomAccessFile recordFile;
    /**
     * Number of container packets handled since prepareRecording; endRecording derives duration
     * and size from it.
     */
    private int chunkCount;

    private int retryCount = 0;
    /**
     * Counter behind nextSequence; prepareRecording does not reset it.
     */
    private int sequence = 0;

    public StreamingVoiceSendingTask(AudioRecorder recorder, Context context, AccountInfo accountInfo, StarredMessage message, ConversationId conversationId, TeamworkService service, ConversationDatabaseAdapter messageDatabase, SendingCallback callback, TaskEventListener taskEventListener) {
        super(context, accountInfo, message, conversationId, service, messageDatabase, callback, taskEventListener);
        this.recorder = recorder;
        this.pendingPackets = new ConcurrentLinkedQueue<CloudAck>();
    }

    /**
     * Each call drains the packets queued since the previous call. While the recorder has not
     * started, the queue is only inspected, and it stays full unless the last packet ends or
     * cancels the recording.
     */
    @Override
    public void run() {
        if(sendStarted) {
            while(!pendingPackets.isEmpty()) {
                CloudAck packet = pendingPackets.poll();
                handlePacket(packet);
            }
        } else if (recorder.isStarted()) {
            // Set before the drain, so an end packet in this batch completes the recording; packets
            // queued before the recorder started are handled once here.
            sendStarted = true;
            while(!pendingPackets.isEmpty()) {
                CloudAck packet = pendingPackets.poll();
                handlePacket(packet);
            }
        } else {
            // recorder not started: only the last queued packet decides
            // whether the recording ends or is cancelled
            if(!pendingPackets.isEmpty()) {
                // lastOf needs a non-empty collection, which the isEmpty check above guarantees.
                // Packets before the last one are ignored on this path.
                CloudAck packet = (CloudAck)lastOf(pendingPackets);
                if(packet != null) {
                    if(packet.getCode() == 56) {
                        // sendStarted is false on this path, so endRecording takes its discard
                        // branch.
                        endRecording();
                    } else if(packet.getCode() == 10) {
                        cancelRecording();
                    }
                }
            }
        }
    }

    /**
     * Walks the iterator to its end and returns the final element. An empty collection throws
     * NoSuchElementException from the first next call.
     */
    public Object lastOf(Collection collection) {
        Iterator iterator = collection.iterator();
        Object last = iterator.next();
        while(iterator.hasNext()) {
            last = iterator.next();
        }
        return last;
    }

    /**
     * Adds packets in list order; the concurrent queue lets packets be added while run polls them.
     */
    public void enqueue(ArrayList<CloudAck> packets) {
        for(CloudAck packet : packets) {
            pendingPackets.add(packet);
        }
    }

    /**
     * Resets the per-recording state, takes data as the new StarredMessage and opens the pending
     * voice file for read-write. Returns true only when all of that succeeds; any exception, such
     * as a failed cast or a file that cannot be opened, is printed and logged and gives false.
     */
    public boolean prepareRecording(Object data) {
        boolean result = false;
        try {
            // reset status, data & resources
            sendStarted = false;
            chunkCount = 0;
            this.message = (StarredMessage) data;

            String filePath = FilePaths.getPendingVoicePath(appContext,  accountInfo.getTbId(), message);
            recordFile = new RandomAccessFile(filePath, "rw");

            Logger.info("StreamingVoiceSendingTask", "Prepare Recording: " + message.getIdType());

            result = true;
        } catch(Exception ex) {
            ex.printStackTrace();

            Logger.error("StreamingVoiceSendingTask", "Prepare Recording Fail" + message.getIdType());

        }
        return result;
    }

    /**
     * Handles the kind-1 packet: stores the message with status 3 as a new row and publishes it
     * through onTaskCancel.
     */
    private void startRecording() {
        message.setStatus(3);
        databaseAdapter.insertMessage(conversationId, message);
        taskEventListener.onTaskCancel(conversationId, message);

        Logger.info("StreamingVoiceSendingTask", "Start Recording: " + message.getIdType());
    }

    /**
     * When sending has started, duration is ceil(chunkCount × 60 / 1000) and size is chunkCount ×
     * 960; for 51 chunks that gives ceil(3.06) = 4 and 48960. The message meta must be an
     * AudioContent or the cast throws. The row is updated, and the task then waits for the server
     * result rather than finishing.
     */
    private void endRecording() {
        if (sendStarted) {
            int duration = (int) Math.ceil(chunkCount * 60 / 1000.0F);
            int size = chunkCount * 960;

            AudioContent audio = (AudioContent) message.getMeta();
            audio.setDuration(duration);
            audio.setSize(size);
            databaseAdapter.updateMessage(conversationId, message);
            taskEventListener.onTaskCancel(conversationId, message);

            waitForResult();

            Logger.info("StreamingVoiceSendingTask", "End Recording: " + message.getIdType() + "/" + duration + "/" + size);
        } else {
            // Nothing was sent, so the row is deleted, the file discarded and the task reported
            // finished at once.
            databaseAdapter.deleteMessages(conversationId, java.util.Collections.<Message>singletonList(message));
            taskEventListener.onTaskFinish(conversationId, message);

            cleanupRecording();

            sendingCallback.onTaskFinished(this);

            Logger.error("StreamingVoiceSendingTask", "End Recording: sending not start" + "/" + message.getIdType());
        }
    }

    /**
     * Deletes the message row, reports the task finished to the listener, closes and deletes the
     * pending file, clears the queue and tells the sending callback the task is done. It does not
     * check whether sending started.
     */
    public void cancelRecording() {
        databaseAdapter.deleteMessages(conversationId, java.util.Collections.<Message>singletonList(message));
        taskEventListener.onTaskFinish(conversationId, message);

        cleanupRecording();

        sendingCallback.onTaskFinished(this);
        Logger.info("StreamingVoiceSendingTask", "Cancel Recording");
    }

    /**
     * The checks are ordered: codes 56 and 10 take precedence over kind 1, which takes precedence
     * over the container check, so a packet matching several conditions is handled only by the
     * first.
     */
    private void handlePacket(CloudAck packet) {
        if(packet.getCode() == 56) {
            endRecording();
        } else if(packet.getCode() == 10) {
            cancelRecording();
        } else if(packet.getKind() == 1) {
            startRecording();
        } else if(packet instanceof CloudContainer) {
            CloudContainer container = (CloudContainer) packet;
            writeChunk(container.getPayload());
            // Counted even when writeChunk hit an IOException, so duration and size follow the
            // packets received, not the bytes written.
            chunkCount++;
        }
        // Every packet, including end and cancel packets, is forwarded after local handling, but
        // only while the connection is up; otherwise it is not sent.
        if(service != null && service.getConnection() != null && service.getConnection().isConnected())
            service.getConnection().send(packet);
    }

    /**
     * Synchronized on the task, so two results cannot be handled at once. Stores the server id
     * with status 1 and updates the row in targetConversation. On success, the record file is
     * closed before the pending file is renamed to the voice path, and the task is marked finished
     * and inactive. On failure, the id is reset to its type alone, status returns to 0, and the
     * task ends without being marked finished. Returns the update result.
     */
    @Override
    public synchronized boolean onResultReceived(ConversationId targetConversation, BigInteger messageId, int idType) {
        message.setMessageId(new Message.MessageId(messageId, idType));
        message.setStatus(1);

        boolean result = databaseAdapter.updateMessage(targetConversation, message);

        if(result) {
            Logger.info("MessageSendingHandler", "Messages sending: Message returned id received: " + message.getId() + "/" + message.getIdType());
            if (recordFile != null) {
                try {
                    recordFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String filePath = FilePaths.getPendingVoicePath(appContext,  accountInfo.getTbId(), message);
            File voiceFile = new File(filePath);
            if (voiceFile.exists()) {
                String renamePath = FilePaths.getVoicePath(appContext,  accountInfo.getTbId(), message);
                File renameFile = new File(renamePath);
                voiceFile.renameTo(renameFile);
            }
            taskEventListener.onTaskCancel(targetConversation, message);

            finished.set(true); active.set(false);
            cleanup();

            sendingCallback.onTaskFinished(this);
        } else {
            message.setMessageId(Message.MessageId.ofType(idType));
            message.setStatus(0);

            taskEventListener.onTaskCancel(conversationId, message);
            cleanup();

            sendingCallback.onTaskFinished(this);
        }
        return result;
    }

    /**
     * Pre-increments, so the first call returns 1 and the next returns 2.
     */
    public int nextSequence() {
        sequence += 1;
        return sequence;
    }

    /**
     * Writes at the file pointer, which advances with each write, so chunks land in arrival order.
     * With no open file the chunk is skipped, and an IOException is only printed.
     */
    private void writeChunk(byte[] chunk) {
        assert(chunk != null);
        if (recordFile != null) {
            try {
                recordFile.write(chunk);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the queue first, which also ends a drain loop in run. The file is closed and deleted
     * only when one was opened.
     */
    private void cleanupRecording() {
        pendingPackets.clear();
        if (recordFile != null) {
            try {
                recordFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String filePath = FilePaths.getPendingVoicePath(appContext,  accountInfo.getTbId(), message);
            new File(filePath).delete();
        }
    }
}
