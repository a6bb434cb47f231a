/*
 * A singleton keeps the state. onActivityResumed and onActivityPaused must be called for every
 * screen, and listeners hear only the transitions. Each pause posts a delayed check on the main
 * thread and a resume removes it, so only a pause with no resume after it reports background.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground: the screens report their resume and pause, and the
 * app counts as gone to the background when no screen resumes within CHECK_DELAY_MS of a pause
 * (so that moving between screens is not reported).
 */
public class LifecycleTracker {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public static final long CHECK_DELAY_MS = 500;

    private static LifecycleTracker instance;

    private final Application application;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean foreground = false;
    /**
     * paused starts true and foreground false, so the first resume reports onBecameForeground.
     */
    private boolean paused = true;
    /**
     * The pending background check, or null; at most one is posted at a time.
     */
    private Runnable check;

    private LifecycleTracker(Application application) {
        this.application = application;
    }

    /** The application's tracker (one per application). */
    public static synchronized LifecycleTracker attach(Application application) {
        // A different application replaces the tracker, which drops its listeners and state.
        if (instance == null || instance.application != application) {
            instance = new LifecycleTracker(application);
        }
        return instance;
    }

    public static LifecycleTracker getInstance(Application application) {
        return attach(application);
    }

    public boolean isForeground() {
        return foreground;
    }

    public void addListener(Listener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) {
            handler.removeCallbacks(check);
            check = null;
        }
        // Only a switch from background notifies; a resume while already in the foreground, such
        // as moving between screens, does not.
        if (wasBackground) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) {
            // A newer pause replaces the older check, so the delay counts from the latest pause.
            handler.removeCallbacks(check);
        }
        check = new Runnable() {
            @Override
            public void run() {
                check = null;
                // Example: a pause at 0 ms followed by the next screen's resume at 120 ms removes
                // this check before it runs. With no resume, it runs at 500 ms and reports
                // background once.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        listener.onBecameBackground();
                    }
                }
            }
        };
        handler.postDelayed(check, CHECK_DELAY_MS);
    }
}
