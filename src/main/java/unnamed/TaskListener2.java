/*
 * Callbacks through which a message task reports completion or removal.
 */
package unnamed;

public interface TaskListener2 {
    void onTaskAdded(MessageTask task);
    void onTaskRemoved(MessageTask task);
}
