/*
 * Relays download-task events to registered DownloadListener2 objects. Each of the seven callbacks
 * it implements calls the same-named callback on every registered listener through a private
 * helper. The helper names speak of messages, but each helper forwards the task callback it is
 * called from; for example, onTaskProgress goes through notifyMessageRemoved and reaches each
 * listener's onTaskProgress. Registration ignores null and duplicate listeners.
 */
package unnamed;

import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.CopyOnWriteArrayList;

public class MessageStateDispatcher implements DownloadManager2.DownloadListener2 {

    private TeamworkApplication application;

    private CopyOnWriteArrayList<DownloadManager2.DownloadListener2> listeners;

    public MessageStateDispatcher(TeamworkApplication application) {
        this.application = application;

        listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(DownloadManager2.DownloadListener2 listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadManager2.DownloadListener2 listener) {
        listeners.remove(listener);
    }

    @Override
    public void onTaskStarted(DownloadTask task) {
        notifyMessageAdded(task);
    }

    @Override
    public void onTaskPaused(DownloadTask task) {
        notifyMessageUpdated(task);
    }

    /**
     * Progress events are forwarded on every call with no throttling, so listeners receive each
     * update this object receives.
     */
    @Override
    public void onTaskProgress(DownloadTask task) {
        notifyMessageRemoved(task);
    }

    @Override
    public void onTaskCompleted(DownloadTask task) {
        notifyMessageRead(task);
    }

    @Override
    public void onTaskCanceled(DownloadTask task) {
        notifyMessageSent(task);
    }

    @Override
    public void onTaskFailed(DownloadTask task) {
        notifyMessageFailed(task);
    }

    /**
     * Recycled tasks are forwarded unchanged like every other event; this class keeps no per-task
     * state.
     */
    @Override
    public void onTaskRecycled(DownloadTask task) {
        notifyMessageResent(task);
    }

    /**
     * Listeners are called in registration order over a snapshot of the list; an exception thrown
     * by one listener ends the loop for the rest.
     */
    private void notifyMessageAdded(DownloadTask task) {
        for (DownloadManager2.DownloadListener2 listener : listeners) {
            listener.onTaskStarted(task);
        }
    }

    private void notifyMessageUpdated(DownloadTask task) {
        for (DownloadManager2.DownloadListener2 listener : listeners) {
            listener.onTaskPaused(task);
        }
    }

    private void notifyMessageRemoved(DownloadTask task) {
        for (DownloadManager2.DownloadListener2 listener : listeners) {
            listener.onTaskProgress(task);
        }
    }

    private void notifyMessageRead(DownloadTask task) {
        for (DownloadManager2.DownloadListener2 listener : listeners) {
            listener.onTaskCompleted(task);
        }
    }

    private void notifyMessageSent(DownloadTask task) {
        for (DownloadManager2.DownloadListener2 listener : listeners) {
            listener.onTaskCanceled(task);
        }
    }

    private void notifyMessageFailed(DownloadTask task) {
        for (DownloadManager2.DownloadListener2 listener : listeners) {
            listener.onTaskFailed(task);
        }
    }

    private void notifyMessageResent(DownloadTask task) {
        for (DownloadManager2.DownloadListener2 listener : listeners) {
            listener.onTaskRecycled(task);
        }
    }

}
