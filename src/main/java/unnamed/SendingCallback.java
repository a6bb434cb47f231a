/*
 * Callback receiving the finished sending task, so its outcome can be read.
 */
package unnamed;

/**
 * Told when a sending task is done, whether it succeeded or failed.
 */
public interface SendingCallback {
    void onTaskFinished(BaseSendingTask task);
}
