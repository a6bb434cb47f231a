/*
 * Sends a finished voice recording from its pending file as a packet stream: a start packet, one
 * chunk packet per record in the file, and an end packet. Each packet is sent only while the
 * service connection is up. The task then waits for the server result, which onResultReceived
 * stores, moving the file to its final voice path on success.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;

public class VoiceSendingTask extends BaseSendingTask {

    public VoiceSendingTask(Context context, AccountInfo accountInfo, StarredMessage message, ConversationId conversationId, TeamworkService service, ConversationDatabaseAdapter messageDatabase, SendingCallback callback, TaskEventListener taskEventListener) {
        super(context, accountInfo, message, conversationId, service, messageDatabase, callback, taskEventListener);
    }

    @Override
    public void run() {
        if(!active.get()) return;

        // Status 3 is published before the file check, so a missing file fails after the listener
        // has already seen the update.
        message.setStatus(3);
        taskEventListener.onTaskCancel(conversationId, message);

        String filePath = FilePaths.getPendingVoicePath(appContext,  accountInfo.getTbId(), message);
        File voiceFile = new File(filePath);

        if(!voiceFile.exists()) {
            Logger.error("VoiceSendingTask", "Voice Sending Fail: File not exist");
            fail(); return;
        }

        // start packet
        int type = 1;
        CloudAck ack = MessageResultFactory.createStartAck(message, type);
        // Sequence numbers follow the start packet: 2 when it was sent, 1 when it was not.
        // Example: when connected with three records, the chunks get 2, 3 and 4 and the end packet
        // gets 5.
        int sequence = 1;
        if(service != null && service.getConnection() != null && service.getConnection().isConnected()) {
            service.getConnection().send(ack);
            sequence = 2;
        }

        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(voiceFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (inputStream == null) {
            Logger.error("VoiceSendingTask", "Voice Sending Fail: InputStream == null");
            fail(); return;
        }

        // chunk packets: a 17 byte header followed by its payload
        boolean complete = true;
        byte[] head = new byte[17];
        try {
            // Each pass reads a header into the reused buffer, parses it, then reads a payload
            // whose length is the record's getModifiedTime value. A null parse, or end of file on
            // the payload, stops the loop with complete still true, so the end packet is still
            // sent.
            while (inputStream.read(head) != -1) {
                DataRecord data = DataRecord.parse(head);
                if(data == null) break;
                if(data != null) {
                    byte[] chunk = new byte[(int)data.getModifiedTime()];
                    int readSize = inputStream.read(chunk);
                    if(readSize == -1) break;
                    data.setPayload(chunk);
                }
                ack = MessageResultFactory.createChunkAck(message, data.toBytes(), sequence);
                if(service != null && service.getConnection() != null && service.getConnection().isConnected())
                    service.getConnection().send(ack);
                // Incremented even when the packet was not sent, so numbering stays tied to record
                // order.
                sequence++;
            }
        } catch(IOException e) {
            e.printStackTrace();
            complete = false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if(!complete) {
            Logger.error("VoiceSendingTask", "Voice Sending Fail: IOException during read voice file");
            fail(); return;
        }

        // end packet
        ack = MessageResultFactory.createEndAck(message, sequence);
        if(service != null && service.getConnection() != null && service.getConnection().isConnected())
            service.getConnection().send(ack);

        // Completion is left to onResultReceived.
        waitForResult();
    }

    /**
     * Same flow as the streaming task's result handler, but with no record file to close. On a
     * successful update, the pending file is renamed to the voice path and the task is marked
     * finished and inactive; otherwise the id reverts to its type and status to 0. Returns the
     * update result.
     */
    @Override
    public synchronized boolean onResultReceived(ConversationId targetConversation, BigInteger messageId, int idType) {
        message.setMessageId(new Message.MessageId(messageId, idType));
        message.setStatus(1);

        boolean result = databaseAdapter.updateMessage(targetConversation, message);

        if(result) {
            Logger.info("MessageSendingHandler", "Messages sending: Message returned id received: " + message.getId() + "/" + message.getIdType());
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
}
