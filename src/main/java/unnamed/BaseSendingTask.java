/*
 * Shared lifecycle of a sending task, driven by the active and finished flags. Three paths stop
 * the timer through cleanup: an answer in onResultReceived, the timer's fail, and cancel. The
 * synchronized methods and the timer's block all lock the task itself, so an answer and a timeout
 * cannot both finish it. Finishing reports the row change before telling the SendingCallback,
 * which unregisters the task.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One message on its way out. run sends it; a task that sends over the connection then waits
 * for the server's answer, which the sender hands to onResultReceived. Without an answer within
 * RESULT_TIMEOUT_MS the task fails: the message gets status 0, the row is updated and the sender
 * is told the task is done.
 */
public abstract class BaseSendingTask implements Runnable {

    public static final long RESULT_TIMEOUT_MS = 30000L;

    protected Context appContext;
    protected AccountInfo accountInfo;
    protected StarredMessage message;
    protected ConversationId conversationId;
    protected TeamworkService service;
    protected ConversationDatabaseAdapter databaseAdapter;
    protected SendingCallback sendingCallback;
    protected TaskEventListener taskEventListener;

    /** True until the task is done or cancelled; run does nothing once it is false. */
    protected AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Set only when an answer is recorded or the task fails; cancel leaves it false.
     */
    protected AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Created by waitForResult and set back to null by cleanup.
     */
    private Timer resultTimer;

    public BaseSendingTask(Context context, AccountInfo accountInfo, StarredMessage message, ConversationId conversationId,
                           TeamworkService service, ConversationDatabaseAdapter databaseAdapter, SendingCallback sendingCallback,
                           TaskEventListener taskEventListener) {
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.accountInfo = accountInfo;
        this.message = message;
        this.conversationId = conversationId;
        this.service = service;
        this.databaseAdapter = databaseAdapter;
        this.sendingCallback = sendingCallback;
        this.taskEventListener = taskEventListener;
    }

    public StarredMessage getMessage() {
        return message;
    }

    public ConversationId getConversationId() {
        return conversationId;
    }

    public boolean isFinished() {
        return finished.get();
    }

    /**
     * The server gave the message its id. Stores the id and status 1 and ends the task; a task
     * that must do more (move files) overrides this.
     */
    public synchronized boolean onResultReceived(ConversationId conversation, BigInteger messageId, int localId) {
        // A late answer, after a timeout or an earlier answer, returns false and changes nothing.
        if (finished.get()) {
            return false;
        }
        message.setMessageId(new Message.MessageId(messageId, localId));
        message.setStatus(1);
        boolean saved = databaseAdapter.updateMessage(conversation, message);
        // If the row could not be written, the message goes back to its local-only id and status
        // 0. The task still ends, and the change is still reported.
        if (!saved) {
            message.setMessageId(Message.MessageId.ofType(localId));
            message.setStatus(0);
        }
        taskEventListener.onTaskCancel(conversation, message);
        finished.set(true);
        active.set(false);
        cleanup();
        sendingCallback.onTaskFinished(this);
        return saved;
    }

    /**
     * Starts the wait for the server's answer; it returns at once, and the timeout fails the task
     * if the answer has not come.
     */
    protected synchronized void waitForResult() {
        if (finished.get()) {
            return;
        }
        // A daemon timer thread, so a pending wait does not keep the process from exiting.
        resultTimer = new Timer("BaseSendingTask-result", true);
        resultTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Takes the same lock as onResultReceived, so the finished check and fail run as
                // one step against an arriving answer.
                synchronized (BaseSendingTask.this) {
                    if (!finished.get()) {
                        // For example, a message sent at time 0 with no answer fails at 30,000 ms
                        // and gets status 0.
                        fail();
                    }
                }
            }
        }, RESULT_TIMEOUT_MS);
    }

    /**
     * The send failed: status 0, stored and shown, and the task is done.
     */
    protected synchronized void fail() {
        // fail itself does not check finished, so a caller must check it first, as the timer does.
        message.setStatus(0);
        databaseAdapter.updateMessage(conversationId, message);
        taskEventListener.onTaskCancel(conversationId, message);
        finished.set(true);
        active.set(false);
        cleanup();
        sendingCallback.onTaskFinished(this);
    }

    /**
     * Stops a task that has not run yet, or stops waiting for its answer.
     */
    public void cancel() {
        // Sets neither finished nor anything on the sender, so the task stays registered, and a
        // later answer can still complete it through onResultReceived.
        active.set(false);
        cleanup();
    }

    protected synchronized void cleanup() {
        if (resultTimer != null) {
            resultTimer.cancel();
            resultTimer = null;
        }
    }
}
