/*
 * Per-conversation task callbacks; the sending tasks publish message updates through onTaskCancel
 * and dropped recordings through onTaskFinish.
 */
package unnamed;

public interface TaskEventListener {
    public void onTaskStart(ConversationId conversationId, StarredMessage message);
    public void onTaskFinish(ConversationId conversationId, StarredMessage message);
    public void onTaskCancel(ConversationId conversationId, StarredMessage message);
}
