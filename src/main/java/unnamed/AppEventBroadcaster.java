package unnamed;

import com.allara.teamwork.app.AppEventListener;
import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards login state changes and update responses to every registered listener, in registration
 * order.
 */
public class AppEventBroadcaster {

    private TeamworkApplication application;
    /**
     * Copy-on-write, so a listener can unregister itself during a callback.
     */
    private CopyOnWriteArrayList<AppEventListener> listeners;

    public AppEventBroadcaster(TeamworkApplication application) {
        this.application = application;

        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(AppEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AppEventListener listener) {
        listeners.remove(listener);
    }

    public void notifyStateChanged(AuthCredential credential, LoginResponse response) {
        for (AppEventListener listener : listeners) {
            listener.onStateChanged(credential, response);
        }
    }

    public void notifyUpdate(ApiResponse response) {
        for (AppEventListener listener : listeners) {
            listener.onUpdate(response);
        }
    }

}
