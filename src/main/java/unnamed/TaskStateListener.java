/*
 * Task start, finish and cancel callbacks for a message, with no conversation argument.
 */
package unnamed;

public interface TaskStateListener {
    public void onTaskStart(StarredMessage message);
    public void onTaskFinish(StarredMessage message);
    public void onTaskCancel(StarredMessage message);
}
