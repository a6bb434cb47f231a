/*
 * Delivers a result acknowledgement for the message over the service connection, then waits until
 * the result arrives through onResultReceived. That callback stores the returned id, saves the
 * message and, once saved, moves any temp content file to its cache path before finishing the
 * task. run and onResultReceived share the message, and the callback is synchronized on the task.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.math.BigInteger;

public class MessageResultTask extends BaseSendingTask {

    /**
     * 构造发送任务对象，<br>
     *
     * @param ctx
     * @param myUserInfo
     * @param myMsg
     * @param consvId
     * @param service
     * @param adpt
     * @param callback 收到发送完成回调
     * @param taskEventListener 收到任务事件回调
     */
    public MessageResultTask(Context ctx, AccountInfo myUserInfo, StarredMessage myMsg, ConversationId consvId, TeamworkService service
            , ConversationDatabaseAdapter adpt, SendingCallback callback, TaskEventListener taskEventListener) {
        super(ctx, myUserInfo, myMsg, consvId, service, adpt, callback, taskEventListener);
    }

    @Override
    public void run() {
        if (active.get()) {
            /* update message status */
            message.setStatus(3);
            taskEventListener.onTaskCancel(conversationId, message);

            CloudAck ack = MessageResultFactory.createResultAck(message);
            // The ack is sent only when a connected connection exists; the wait starts either way.
            if (service != null && service.getConnection() != null && service.getConnection().isConnected())
                service.getConnection().send(ack);

            /* Wait result callback */
            waitForResult();
        }
    }

    @Override
    public synchronized boolean onResultReceived(ConversationId conversation, BigInteger messageId, int localId) {

        // The id pairs the server's messageId with localId as its type, and status 1 is set before
        // the save so that it is stored.
        message.setMessageId(new Message.MessageId(messageId, localId));
        message.setStatus(1);

        boolean save = databaseAdapter.updateMessage(conversation, message);
        if (save) {
            /* rename temp content file to cache path */
            String tempFilePath = FilePaths.getTempContentPath(appContext, accountInfo.getTbId(), message);
            File tempFile = new File(tempFilePath);
            // The content file moves only when it exists at the temp path; the renameTo result is
            // not checked, so a failed move leaves it there.
            if (tempFile.exists()) {
                String cacheFilePath = FilePaths.getCacheContentPath(appContext, accountInfo.getTbId(), message);
                File cacheFile = new File(cacheFilePath);
                tempFile.renameTo(cacheFile);
            }
            Logger.info("MessageSendingHandler", "Messages sending: Message returned id received: " + message.getId()
                    + "/" + message.getIdType());
            taskEventListener.onTaskCancel(conversation, message);
            finished.set(true);
            active.set(false);
            cleanup();
            sendingCallback.onTaskFinished(this);
        } else {
            // If the save fails, the id reverts to a local one built from localId with status 0,
            // the change is reported and the callback is told, but finished is not set; false is
            // returned.
            message.setMessageId(Message.MessageId.ofType(localId));
            message.setStatus(0);
            taskEventListener.onTaskCancel(conversation, message);
            cleanup();
            sendingCallback.onTaskFinished(this);
        }
        return save;
    }
}
