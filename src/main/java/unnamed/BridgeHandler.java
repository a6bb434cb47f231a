/*
 * Base class for handlers whose public methods WebAppBridge invokes from page script; the bridge
 * is held weakly, so getActivity returns null once the bridge is collected.
 */
package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;

public abstract class BridgeHandler {
    protected WeakReference<WebAppBridge> mWRWebAppBridge;

    public BridgeHandler(WebAppBridge webAppBridge) {
        this.mWRWebAppBridge = new WeakReference<>(webAppBridge);
    }

    public Activity getActivity() {
        return getWebAppBridge() != null ? getWebAppBridge().getActivity2() : null;
    }

    public WebAppBridge getWebAppBridge() {
        return mWRWebAppBridge.get();
    }

    public void cleanUp() {
    }
}
