/*
 * Abstract Runnable base that holds a CloudMessageManager and a TaskListener for subclasses to use
 * when they run.
 */
package unnamed;

public abstract class CallbackTask implements Runnable
{
	protected TaskListener callback;
	protected CloudMessageManager controller;

	public CallbackTask(CloudMessageManager controller, TaskListener callback)
	{
		this.controller = controller;
		this.callback = callback;
	}
}
