/*
 * Receives start and finish notices for a CallbackTask, which is passed in each time.
 */
package unnamed;

public interface TaskListener
{
	void onTaskStarted(CallbackTask task);

	void onTaskFinished(CallbackTask task);
}
