/*
 * Connects a WebView page to native code in both directions. injectScript appends the asset script
 * to the page head. callFunction is a JavaScript interface method that forwards page calls by
 * reflection to the registered BridgeHandler on the UI thread. callWebContextFunction,
 * invokeWebContextFunction and triggerEventWithData go the other way by running script against the
 * page's _TW objects. The script text is cached statically for all instances and again per
 * instance in injectedScript.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebAppBridge {
    private static final String JS_INTERFACE_NAME = "twhybridappbridge";
    private static final String SCRIPT_NAME = "tw-hybrid-app-bridge-android-min.js";
    /**
     * This field is static and shared by every bridge, so after one successful read, later bridges
     * reuse the text.
     */
    private static String cachedScript;
    private String injectedScript = null;
    private WebView webView;
    private Activity activity;
    private BridgeHandler actionsHandler;
    private String lastUrl = "";
    private String title;

    public WebAppBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Activity getActivity2() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public BridgeHandler getActionsHandler() {
        return actionsHandler;
    }

    public void setActionsHandler(BridgeHandler actionHandler) {
        this.actionsHandler = actionHandler;
    }

    public void cleanUp() {
        if (actionsHandler != null) {
            actionsHandler.cleanUp();
        }
    }

    /**
     * The script text is placed inside a single-quoted JavaScript string, added as a new script
     * element in the first head element, and run from a javascript: URL wrapped in an immediately
     * invoked function.
     */
    public void injectScript() {
        if (injectedScript == null)
            injectedScript = loadScript(activity);
        String newFunc = "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                "script.text = '" + injectedScript + "';" +
                "document.getElementsByTagName('head')[0].appendChild(script);";
        String loadScriptFunc = String.format("javascript:(function(){%1$s})()", newFunc);
        webView.loadUrl(loadScriptFunc);
    }

    /**
     * On an IOException, this returns an empty string without caching it, so a later call retries
     * the read; injectScript still keeps that empty string for its own instance.
     */
    private synchronized String loadScript(Activity activity) {
        if (cachedScript == null) {
            String scriptText = "";
            try {
                scriptText = readAssetText(activity, SCRIPT_NAME);
            } catch (IOException e) {
                e.printStackTrace();
                return scriptText;
            }

            cachedScript = scriptText;
        }

        return cachedScript;
    }

    /**
     * Page script calls this on a thread other than the UI thread, so parsing happens here and the
     * reflective call is posted to the UI thread.
     */
    @JavascriptInterface
    public void callFunction(final String function, final String args) {
        if (actionsHandler == null) {
            Log.e("TWHybridAppBridge", "Web Call Function Error: mActionsHandler == null");
            return;
        }

        Log.d("TWHybridAppBridge", "Web Call Function: " + function + "/" + args);
        Object parsed;
        // Args starting with [ are parsed as a JSONArray and anything else as a JSONObject; empty
        // or unparsable args give null params, which selects the no-argument method.
        if (!TextUtils.isEmpty(args)) {
            try {
                parsed = args.startsWith("[") ? new JSONArray(args) : new JSONObject(args);
            } catch (Exception e) {
                e.printStackTrace();
                parsed = null;
            }
        } else {
            parsed = null;
        }
        final Object params = parsed;
        getActivity2().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (params == null) {
                        Method method = actionsHandler.getClass().getMethod(function);
                        if (!isBridgeAction(method)) {
                            Log.e("TWHybridAppBridge", "Web Call Function Error: unsupported function " + function);
                            return;
                        }
                        method.invoke(actionsHandler);
                    } else {
                        // getMethod matches only public methods with that exact parameter type, so
                        // the handler must declare a JSONArray or JSONObject parameter matching
                        // what was parsed.
                        Method method = actionsHandler.getClass().getMethod(function, params.getClass());
                        if (!isBridgeAction(method)) {
                            Log.e("TWHybridAppBridge", "Web Call Function Error: unsupported function " + function);
                            return;
                        }
                        method.invoke(actionsHandler, params);
                    }
                } catch (Exception e) {
                    // Missing methods, access errors and exceptions thrown inside the handler are
                    // printed and dropped, and the page gets no error back.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Accepts a method only when a BridgeHandler subclass declares it and BridgeHandler has no
     * public method, including those inherited from Object, with the same name and parameters. As
     * a result, getActivity, cleanUp, toString or wait cannot be called from the page even when
     * overridden.
     */
    private static boolean isBridgeAction(Method method) {
        Class<?> declaring = method.getDeclaringClass();
        if (declaring == BridgeHandler.class || !BridgeHandler.class.isAssignableFrom(declaring)) {
            return false;
        }
        try {
            BridgeHandler.class.getMethod(method.getName(), method.getParameterTypes());
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    /**
     * Returns silently when the WebView, fn, options or result is missing, and an empty callback
     * is passed as the JavaScript string ''. For example, fn share with no callback runs
     * _TW.WebContext.callFunction('share', {"name":"share",...}, '').
     */
    public void callWebContextFunction(String fn, JSONObject options, int errorCode, JSONObject result, String callback) {
        if (webView == null) return;
        if (TextUtils.isEmpty(fn)) return;
        if (options == null) return;
        if (result == null) return;
        if (TextUtils.isEmpty(callback)) {
            callback = "''";
        }

        JSONObject data = new JSONObject();
        try {
            data.put("name", fn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("options", options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String method = "javascript: _TW.WebContext.callFunction('%s', %s, %s)";
            String script = String.format(method, fn, data.toString(), callback);
            webView.loadUrl(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here the callback goes into the name field and type chooses the _TW.WebContext method to
     * call; a null result makes org.json's put drop the result key.
     */
    public void invokeWebContextFunction(String type, JSONObject options, int errorCode, JSONObject result, String callback) {
        if (TextUtils.isEmpty(type)) return;
        if (TextUtils.isEmpty(callback)) return;
        if (options == null) return;

        JSONObject data = new JSONObject();
        try {
            data.put("name", callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("options", options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("errorCode", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String method = "javascript: _TW.WebContext." + type + "(%s)";
            String script = String.format(method, data.toString());
            // evaluateJavascript is available from API 19; older versions fall back to loadUrl.
            if (Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl(script);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void triggerEvent(String type) {
        triggerEventWithData(type, null);
    }

    /**
     * A null data calls triggerEvent with the type alone; otherwise the data's JSON text is passed
     * as a second argument.
     */
    public void triggerEventWithData(String type, JSONObject data) {
        try {
            String method;
            String script;
            if (data == null) {
                method = "javascript: _TW.AppContext.triggerEvent('%s')";
                script = String.format(method, type);
            } else {
                method = "javascript: _TW.AppContext.triggerEvent('%s', %s)";
                script = String.format(method, type, data.toString());
            }
            webView.loadUrl(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the asset with a single read into a buffer sized by available() and decodes it as
     * UTF-8; an IOException reaches the caller.
     */
    public static String readAssetText(Activity activity, String fileName) throws IOException {
        InputStream stream = activity.getAssets().open(fileName);
        int size = stream.available();
        byte[] buffer = new byte[size];
        stream.read(buffer);
        stream.close();
        String text = new String(buffer, "UTF-8");
        return text;
    }
}
