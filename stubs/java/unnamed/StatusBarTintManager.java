// Stand-in for the system-bar tint library (readystatesoftware SystemBarTintManager, renamed here):
// on current Android the status bar takes the tint colour directly from the window.
package unnamed;

import android.app.Activity;

public class StatusBarTintManager {

    private final Activity activity;
    private boolean tintEnabled;

    public StatusBarTintManager(Activity activity) {
        this.activity = activity;
    }

    public void setTintEnabled(boolean enabled) {
        tintEnabled = enabled;
    }

    public void setTintColor(int color) {
        // The colour is dropped while tint is off, whereas the library keeps it.
        if (tintEnabled) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
