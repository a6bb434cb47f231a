/*
 * Sends a notify acknowledgement for the message over the service's connection and then waits in
 * waitForResult. run reports status 3 first. When the service or its connection is absent or not
 * connected, the ack is not sent, but the wait still starts.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

public class MessageNotifyTask extends BaseSendingTask {

    /**
     * 构造发送任务对象，<br>
     *
     * @param myCtx
     * @param myUserInfo
     * @param myMsg
     * @param consvId
     * @param service
     * @param adpt
     * @param callback 收到发送完成回调
     * @param taskEventListener 收到任务事件回调
     */
    public MessageNotifyTask(Context myCtx, AccountInfo myUserInfo, StarredMessage myMsg, ConversationId consvId, TeamworkService service
            , ConversationDatabaseAdapter adpt, SendingCallback callback, TaskEventListener taskEventListener) {
        super(myCtx, myUserInfo, myMsg, consvId, service, adpt, callback, taskEventListener);
    }

    @Override
    public void run() {
        if (active.get()) {
            /* update message status */
            message.setStatus(3);
            taskEventListener.onTaskCancel(conversationId, message);

            // MessageResultFactory builds the ack from the message before the connection is
            // checked.
            CloudAck ack = MessageResultFactory.createNotifyAck(message);
            if (service != null && service.getConnection() != null && service.getConnection().isConnected())
                service.getConnection().send(ack);

            waitForResult();
        }
    }
}
