/*
 * Fans two session events out to every registered screen: start calls onSessionReady on each, and
 * notifyCredentialInvalid calls showRelogDialog on each. Listeners can be added or removed at any
 * time, and each broadcast walks the list as it stood when its loop began.
 */
package unnamed;

import com.allara.teamwork.app.SessionListener;
import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the screens (SessionListener) that the session can be used once the application's
 * service is bound (start), and that the single-sign-on credential was found invalid, so the
 * user must log in again (notifyCredentialInvalid).
 */
public class SsoNotifier {

    private final TeamworkApplication application;
    /**
     * Copy-on-write, so a listener that removes itself inside a callback does not break the
     * running loop.
     */
    private final CopyOnWriteArrayList<SessionListener> listeners = new CopyOnWriteArrayList<>();

    public SsoNotifier(TeamworkApplication application) {
        this.application = application;
    }

    public void addListener(SessionListener listener) {
        // Null and an already registered listener are ignored, so each screen is called at most
        // once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        for (SessionListener listener : listeners) {
            listener.onSessionReady();
        }
    }

    public void notifyCredentialInvalid() {
        for (SessionListener listener : listeners) {
            listener.showRelogDialog();
        }
    }
}
