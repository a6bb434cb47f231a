/*
 * Runs file downloads on a small thread pool and passes their state changes on to registered
 * listeners. startDownload takes a DownloadTask from the recycle pool or builds a new one, records
 * it in activeTasks under its taskId, reports it started and queues its runnable. The worker
 * thread then reports states back through DownloadTask.changeState into changeState here. A final
 * state notifies listeners and then recycles the task, which removes it from activeTasks and
 * returns it to taskPool for reuse. All static entry points go through the one instance created in
 * the static initializer.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DownloadManager2
{
    public static final String TAG = "FileDownloadManager";

    static final int STATE_ERROR    = -1;
    static final int STATE_START    = 1;
    static final int STATE_PROGRESS = 2;
    static final int STATE_PAUSE    = 3;
    static final int STATE_COMPLETE = 4;
    static final int STATE_CANCEL   = 5;
    static final int STATE_FAILED   = 6;
    static final int STATE_RECYCLE  = 7;

    /* Constants */
    private static final int STATE_PENDING = 1;
    /**
     * Because workQueue is unbounded, the executor never grows past the core size: at most three
     * downloads run at once and the rest wait in the queue, so MAX_POOL_SIZE and the keep-alive
     * never take effect.
     */
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE  = 5;

    private static DownloadManager2 instance = null;

    /**
     * Copy-on-write, so each notify loop iterates a snapshot and a callback may add or remove
     * listeners without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList <DownloadListener2> listeners = new CopyOnWriteArrayList<>();

    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    // A queue sequentially queuing tasks
    private final BlockingQueue<Runnable>  workQueue = new LinkedBlockingQueue<>();

    /**
     * Recycled tasks waiting for reuse, so one task object and its single DownloadWorker runnable
     * serve many downloads in turn.
     */
    private final Queue <DownloadTask> taskPool = new LinkedBlockingQueue <>();

    /**
     * Queued or running tasks keyed by taskId; every access locks the map itself, since worker
     * threads recycle tasks while callers start and cancel them.
     */
    private final LinkedHashMap <Object, DownloadTask> activeTasks = new LinkedHashMap<>();

    // use private executor for inner use
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAX_POOL_SIZE,
                    1,
                    KEEP_ALIVE_UNIT,
                    workQueue);

    public interface DownloadListener2
    {
        void onTaskStarted(DownloadTask task);
        void onTaskPaused(DownloadTask task);
        void onTaskProgress(DownloadTask task);
        void onTaskCompleted(DownloadTask task);
        void onTaskCanceled(DownloadTask task);
        void onTaskFailed(DownloadTask task);
        void onTaskRecycled(DownloadTask task);
    }

    public static void addListener(DownloadListener2 listener) {
        if (listener != null) {
            if (!instance.listeners.contains(listener)) {
                instance.listeners.add(listener);
            }
        }
    }

    public static void removeListener(DownloadListener2 listener) {
        instance.listeners.remove(listener);
    }

    private void notifyStarted(DownloadTask task) {
        for (DownloadListener2 listener : listeners) {
            listener.onTaskStarted(task);
        }
    }

    private void notifyPaused(DownloadTask task) {
        for (DownloadListener2 listener : listeners) {
            listener.onTaskPaused(task);
        }
    }

    private void notifyProgress(DownloadTask task) {
        for (DownloadListener2 listener : listeners) {
            listener.onTaskProgress(task);
        }
    }

    private void notifyCompleted(DownloadTask task) {
        for (DownloadListener2 listener : listeners) {
            listener.onTaskCompleted(task);
        }
    }

    private void notifyCanceled(DownloadTask task) {
        for (DownloadListener2 listener : listeners) {
            listener.onTaskCanceled(task);
        }
    }

    private void notifyFailed(DownloadTask task) {
        for (DownloadListener2 listener : listeners) {
            listener.onTaskFailed(task);
        }
    }

    private void notifyRecycled(DownloadTask task) {
        for (DownloadListener2 listener : listeners) {
            listener.onTaskRecycled(task);
        }
    }

    static {
        instance = new DownloadManager2();
    }

    /* **************************** Methods ***************************** */


    private DownloadManager2() {
    }


    public static DownloadManager2 getInstance() {
        return instance;
    }

    /**
     * Dispatches a state change of the given task to the registered listeners.
     * Final states also recycle the task.
     */
    @SuppressLint("HandlerLeak")
    public void changeState(DownloadTask task, int state)
    {
        // Listeners are called on the reporting thread: the caller's thread for the start sent by
        // startDownload, and a pool thread for states coming from DownloadWorker. A code with no
        // case here is ignored.
        switch(state)
        {
            case STATE_START:
                notifyStarted(task);
                break;
            case STATE_PROGRESS:
                notifyProgress(task);
                break;
            case STATE_PAUSE:
                notifyPaused (task);
                break;
            // Each final state notifies first and then recurses once with STATE_RECYCLE, so
            // listeners see the task before it leaves activeTasks and returns to the pool.
            case STATE_COMPLETE:
                notifyCompleted(task);
                changeState(task, STATE_RECYCLE);
                break;
            case STATE_CANCEL:
                notifyCanceled (task);
                changeState(task, STATE_RECYCLE);
                break;
            case STATE_FAILED:
                notifyFailed (task);
                changeState(task, STATE_RECYCLE);
                break;
            // Set when the worker throws anything other than an interruption; listeners get
            // onTaskFailed, the same as for STATE_FAILED.
            case STATE_ERROR:
                notifyFailed (task);
                changeState(task, STATE_RECYCLE);
                break;
            case STATE_RECYCLE:
                recycleTask (task);
                break;
        }
    }

    public static void startDownload(String taskId, String fileURL, String filePath, Object extra, JSONObject info)
    {
        // A malformed URL is printed and the call returns without creating a task or notifying
        // anyone.
        URL url = null;
        try {
            url = new URL(fileURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null)
            return;

        // Try to obtain a new FileDownloadTask object from the pool
        DownloadTask task = instance.taskPool.poll();

        // If the queue was empty, create a new task instead.
        if (null == task) {
            task = new DownloadTask();
        }

        task.init(instance, taskId, url, filePath, extra, info);

        Logger.d (TAG, "startDownloadTask: " + taskId + "\nFileURL: " + url.toString() + "\nFilePath:" + filePath );

        // store task to watch the queue
        synchronized (instance.activeTasks) {
            // put replaces any entry with the same taskId, so after a second start with that id
            // cancelDownload reaches only the newer task.
            instance.activeTasks.put(task.getTaskId(), task);
        }

        // Listeners hear onTaskStarted here, before the runnable is queued, and again when the
        // worker reports its connection.
        task.changeState(STATE_START);

        // set started tasks to thread pool
        instance.executor.execute(task.getRunnable());
    }

    /**
     * Cancels the download task with the given taskId
     */
    public static void cancelDownload (String taskId) {
        DownloadTask task;
        synchronized (instance.activeTasks) {
            task = instance.activeTasks.get(taskId);
        }
        if (task != null) {
            cancelTask(task);
            Logger.d (TAG, "RemoveDownloadTask: " + taskId);
        }
    }

    /**
     * Cancels executor's queued task
     * and interrupts thread if task is already started
     */
    public static void cancelTask(DownloadTask task)
    {
        // Locks the singleton because DownloadTask guards its thread field with the same monitor,
        // so the worker cannot store or clear its thread during this check. An interrupted worker
        // reports STATE_STOPPED, which reaches listeners as a cancel and recycles the task. A task
        // that has not started has no thread, so remove takes its runnable out of workQueue and no
        // state is reported.
        synchronized (instance) {
            Thread thread = task.getThread();
            if (thread != null) {
                thread.interrupt();
            }
        }
        instance.executor.remove(task.getRunnable());
    }

    void recycleTask(DownloadTask downloadTask) {
        // The task leaves activeTasks before it is offered back to taskPool, so a lookup by id no
        // longer finds it once another download may reuse it.
        downloadTask.onRecycle();

        synchronized (DownloadManager2.instance.activeTasks) {
            DownloadManager2.instance.activeTasks.remove(downloadTask.getTaskId());
        }
        taskPool.offer(downloadTask);

        Log.i(TAG, "FileDownloadTask Recycle: " + downloadTask.getTaskId());
    }
}
