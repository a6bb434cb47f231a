package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reusable download task. Finished tasks are recycled by the manager
 * and handed out again for new downloads.
 */
public class DownloadTask implements DownloadWorker.WorkerCallbacks
{
    /**
     * Shared by all tasks and overwritten by every init. getThread and storeThread lock on it.
     */
    private static DownloadManager2 manager;

    private String        taskId;
    private String        label;
    private URL           url;
    private String        filePath;

    private Object          extra;
    private JSONObject      info;

    private long            totalSize;
    private long            downloadedSize;

    /* Variables */
    private Thread    thread;
    private Runnable  runnable;

    /**
     * One worker per task, kept across recycling, so the runnable given to the executor is the
     * same object cancelTask later removes.
     */
    DownloadTask() {
        runnable = new DownloadWorker(this);
        manager = DownloadManager2.getInstance();
    }

    void init(DownloadManager2 manager, String taskId, URL url, String filePath, Object extra, JSONObject info) {
        DownloadTask.manager = manager;
        this.taskId = taskId;
        this.url = url;
        this.filePath  = filePath;
        this.totalSize = 0;
        this.downloadedSize = 0;

        this.extra = extra;
        this.info = info;
    }

    /**
     * Forwards the state change to the manager
     */
    void changeState (int state) {
        manager.changeState(this, state);
    }

    Runnable getRunnable() {
        return runnable;
    }

    /**
     * Returns the thread that runs this Task
     */
    public Thread getThread() {
        // Same monitor that DownloadManager2.cancelTask locks, as long as manager is that
        // singleton.
        synchronized (manager) {
            return thread;
        }
    }

    /**
     * @param thread - Thread running this Task
     */
    public void storeThread (Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }


    /** @param thread current thread of execution */
    @Override
    public void setThread(Thread thread) {
        storeThread(thread);
    }


    /** @param newState worker state to translate into a manager state */
    @Override
    public void setState(int newState) {
        // Translates worker states and passes them on through the manager.
        int state;
        switch (newState) {

            case DownloadWorker.STATE_IDLE:     // download not working, idle
            // Unknown worker states take the same path as STATE_IDLE.
            default:
                state = DownloadManager2.STATE_PAUSE;
                // The marker is created when the worker starts and deleted when it reports
                // STATE_FINISHED, so a marker still present means that run did not finish. A
                // failed createNewFile is only logged.
                File file = getMarkerFile(filePath);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;

            case DownloadWorker.STATE_CONNECTED:        // download is started
                state = DownloadManager2.STATE_START;
                break;

            case DownloadWorker.STATE_WRITING:          // download is in progress
                state = DownloadManager2.STATE_PROGRESS;
                break;

            case DownloadWorker.STATE_FINISHED:         // download successfully finished
                state = DownloadManager2.STATE_COMPLETE;
                file = getMarkerFile(filePath);
                if (file.exists())
                    FileUtils.deleteFile(file);
                break;

            case DownloadWorker.STATE_STOPPED:          // task stopped
                state = DownloadManager2.STATE_CANCEL;
                break;

            case DownloadWorker.STATE_ERROR_CODE:       // error occurred (network disconnected, http error etc.)
                state = DownloadManager2.STATE_ERROR;
                break;
        }

        changeState(state);
    }

    public String getTaskId() {
        return taskId;
    }

    public String getLabel() {
        return label;
    }

    public Object getExtra() {
        return extra;
    }

    public JSONObject getInfo() {
        return info;
    }


    /**
     * @return remote url of file
     */
    @Override
    public URL getUrl() {
        return url;
    }

    /**
     * @return local cache path of file
     */
    @Override
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return total size of downloaded file in bytes
     */
    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * @return currently downloaded size in bytes
     */
    @Override
    public long getDownloadedSize() {
        return downloadedSize;
    }

    @Override
    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    /**
     * Called when the task is recycled.
     */
    void onRecycle() {
        // currently nothing should be done here
    }

    /**
     * A marker file that flags a download which has not finished yet.
     * @param cacheName - local cache file name.
     * @return new marker file.
     */
    public static File getMarkerFile (String cacheName) {
        // The marker sits next to the file: "/cache/a.pdf" gives "/cache/a.pdf.marker".
        return new File(cacheName + ".marker");
    }
}
