/*
 * Fans out authentication events to registered AuthListener objects: notifyStateChanged calls
 * onUpdate and notifyUpdate calls onApiResponse on each one, in registration order. The
 * copy-on-write list lets listeners register or unregister during a notification, because each
 * loop walks a snapshot of the list.
 */
package unnamed;

import com.allara.teamwork.app.AuthListener;
import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventBroadcaster {

    private TeamworkApplication application;
    private CopyOnWriteArrayList<AuthListener> listeners;

    public AppEventBroadcaster(TeamworkApplication application) {
        this.application = application;

        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(AuthListener listener) {
        // Null and already-registered listeners are ignored, so each listener is called once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    public void notifyStateChanged(AuthCredential credential, LoginResult response) {
        for (AuthListener listener : listeners) {
            listener.onUpdate(credential, response);
        }
    }

    public void notifyUpdate(HttpResponse response) {
        for (AuthListener listener : listeners) {
            listener.onApiResponse(response);
        }
    }

}
