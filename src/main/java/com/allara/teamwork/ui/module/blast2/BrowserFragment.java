/*
 * Shows a web page inside the fragment and handles its menu, back navigation, downloads,
 * fullscreen video and a JavaScript bridge. onCreate builds the start URL from the arguments or
 * the saved state, filling any appKey and appToken entries in the query and header maps from the
 * current session. onCreateView builds the WebView and its clients, onViewCreated attaches the
 * bridge and actions handler, and onStart loads the first page. The inner WebView client checks
 * whether each new page is on the host the fragment was opened with, injects the bridge script
 * only on such pages, and passes its callbacks on to any client set from outside.
 */
package com.allara.teamwork.ui.module.blast2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.multimedia.FullscreenChromeClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import unnamed.AccountInfo;
import unnamed.DeviceInfo;
import unnamed.PermissionHelper;
import unnamed.SessionPreferences;
import unnamed.UrlOpener;
import unnamed.WebAppBridge;
import unnamed.WebUrlParams;

public class BrowserFragment extends BaseFragment {

    /**
     * These keys are used both for the arguments bundle built in newInstance and for the saved
     * instance state, so onCreate reads either source the same way.
     */
    public static final String URL_KEY = "EXTRA_URL";
    public static final String URL_PARAMS_KEY = "EXTRA_URL_PARAMS";
    public static final String HEADER_PARAMS_KEY = "EXTRA_HEADER_PARAMS";

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment. Download
     * handling is posted to it, and it is also passed to the actions handler.
     */
    protected Handler handler = new Handler();

    /**
     * After onCreate this holds the start URL with the query parameters already appended. It is
     * the reference host in onPageStarted and the URL that reload compares against.
     */
    private String url;
    private HashMap<String, String> urlParams;
    private HashMap<String, String> headerParams;

    /**
     * initViews sets this to true every time a view is built, so a recreated WebView loads the
     * start page again in onStart.
     */
    private boolean firstLoad = true;

    private DownloadManager downloadManager;
    private ClipboardManager clipboardManager;

    /**
     * Optional outside clients. The fragment installs its own client on the WebView and only
     * forwards selected callbacks to these, so they must be set before the events they should
     * receive.
     */
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    // 登入用戶配置文件
    private AccountInfo appConfig;

    // 布局部分
    private RelativeLayout rootLayout;
    private WebView webView;
    private FrameLayout videoContainer;

    private FullscreenChromeClient fullscreenChromeClient;
    /**
     * Called after the fragment has changed the window for fullscreen, whether or not that change
     * succeeded.
     */
    private FullscreenChromeClient.FullscreenListener fullscreenListener;

    private JsBridge bridge;
    /**
     * Set in onViewCreated, and onActivityResult calls it without a null check.
     */
    private HabWebActionsHandler activityResultHandler;
    // Whether the page shown is on the host this browser was opened with; only such a page gets
    // the bridge script and its native calls.
    private volatile boolean onOpenedHost = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on, whatever its request code.
        activityResultHandler.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置actionBar上的menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * 将不必要的menu设置为隐藏
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The inflated browser menu has send and delete actions, which this screen hides each time
        // the menu is prepared.
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
    }

    /**
     * menu事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only reload is handled here. Any other item goes to the base class, whose return value
        // is passed back.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_reload:
                reload();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The title is written straight into the inherited field and not into the bundle, so the
     * arguments carry only the URL and the two maps, any of which may be null.
     */
    public static BrowserFragment newInstance(String title, String url, HashMap<String, String> urlParams, HashMap<String, String> headerParams) {
        BrowserFragment fragment = new BrowserFragment();

        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        args.putSerializable(URL_PARAMS_KEY, urlParams);
        args.putSerializable(HEADER_PARAMS_KEY, headerParams);
        fragment.title = title;

        fragment.setArguments(args);
        return fragment;
    }

    public void setWebViewClient(WebViewClient client) {
        this.webViewClient = client;
    }

    public void setWebChromeClient(WebChromeClient client) {
        this.webChromeClient = client;
    }

    public void setFullscreenListener(FullscreenChromeClient.FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The session info has to be read before the maps are filled, because it supplies the
        // appKey and token values.
        appConfig = SessionPreferences.getCurrentSessionInfo(getContext().getApplicationContext());
        // 申領重建
        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments, so after recreation the values saved
            // in onSaveInstanceState are used.
            url = savedInstanceState.getString(URL_KEY);
            urlParams = (HashMap<String, String>) savedInstanceState.getSerializable(URL_PARAMS_KEY);
            headerParams = (HashMap<String, String>) savedInstanceState.getSerializable(HEADER_PARAMS_KEY);
        }
        else if (getArguments() != null) {
            url = getArguments().getString(URL_KEY);
            urlParams = (HashMap<String, String>) getArguments().getSerializable(URL_PARAMS_KEY);
            headerParams = (HashMap<String, String>) getArguments().getSerializable(HEADER_PARAMS_KEY);
        }
        /*
        URL參數列表
         */
        if (urlParams != null) {
            // Only keys the caller already put in the map are overwritten, and the map is changed
            // in place. For example, {appKey:"", page:"1"} becomes {appKey:<session key>,
            // page:"1"} before buildQueryString merges it into the URL.
            if (urlParams.containsKey("appKey")) {
                urlParams.put("appKey", appConfig.getAppKey());
            }
            if (urlParams.containsKey("appToken")) {
                urlParams.put("appToken", appConfig.getAccessTokenValue());
            }
            url = WebUrlParams.buildQueryString(url, urlParams);
        }
        /*
        Header參數列表
         */
        if (headerParams != null) {
            // The same placeholder rule applies to the headers. They are sent only by loadPage and
            // by the header branch of reload.
            if (headerParams.containsKey("x-tw-appKey")) {
                headerParams.put("x-tw-appKey", appConfig.getAppKey());
            }
            if (headerParams.containsKey("x-tw-appToken")) {
                headerParams.put("x-tw-appToken", appConfig.getAccessTokenValue());
            }
        }
        // get a manager to handle downloads
        downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // Used by copyUrl.
        clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved maps already hold the session values written in onCreate.
        outState.putString(URL_KEY, url);
        outState.putSerializable(URL_PARAMS_KEY, urlParams);
        outState.putSerializable(HEADER_PARAMS_KEY, headerParams);
    }

    @Override
    public boolean handleBackPress() {
        boolean handled = false;
        // The WebView's own history is stepped back first. Only when it has no earlier entry does
        // the base class decide.
        if (canGoBack()) {
            goBack();
            handled = true;
        }
        else {
            handled = super.handleBackPress();
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The page loads once per built view. This runs after onViewCreated, so the bridge is
        // attached before the first page starts.
        if (firstLoad) {
            // 加載url
            loadPage(url);
            firstLoad = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bridge != null) {
            // The page gets a "refresh" event on every resume, including the first one after the
            // initial load.
            bridge.triggerEvent("refresh");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its container before destroy. The field is set to null, so
        // the null-checking navigation methods do nothing afterwards.
        if (videoContainer != null) {
            videoContainer.removeAllViews();
        }
        if (webView != null) {
            webView.removeAllViews();
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
        }
        if (bridge != null) {
            bridge.cleanUp();
            bridge = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view means a new WebView, so the bridge bound to the old one is cleaned up
        // before a new one is made.
        if (bridge != null) {
            bridge.cleanUp();
            bridge = null;
        }
        // 接口橋接
        bridge = new JsBridge(getActivity(), webView);
        // This must follow the bridge assignment, because createActivityResultHandler passes the
        // bridge field to the handler. Reversing the order would give the handler null.
        activityResultHandler = createActivityResultHandler();
        bridge.setActionsHandler(activityResultHandler);
        // Pages reach native code under the name AndroidNativeApp, and every call goes through
        // JsBridge.callFunction, which checks onOpenedHost.
        webView.addJavascriptInterface(bridge, "AndroidNativeApp");
    }

    /**
     * An overridable hook for subclasses. It runs after the bridge exists, so implementations can
     * read the bridge field.
     */
    protected HabWebActionsHandler createActivityResultHandler() {
        return new HabWebActionsHandler(this, handler, bridge);
    }

    private void initViews(View rootView) {
        // The WebView is created in code and added to video_container, the same container the
        // fullscreen client receives.
        webView = new WebView(getContext());
        firstLoad = true;
        videoContainer = (FrameLayout) rootView.findViewById(R.id.video_container);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);
        videoContainer.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // the default implementation cancels the load
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                Uri uri = Uri.parse(url);

                if (uri.getScheme() != null && uri.getScheme().equals("market")) {
                    UrlOpener.openStore(getContext(), url);
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onOpenedHost = TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(BrowserFragment.this.url).getHost());
                if (webViewClient != null) {
                    webViewClient.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Each finished load starts a new script context, so the bridge script is injected
                // again after every page on the opened host.
                if (bridge != null && onOpenedHost) {
                    bridge.injectScript();
                }

                // The outside client is told after the injection, so anything it triggers can rely
                // on the bridge script being present.
                if (webViewClient != null) {
                    webViewClient.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // load errors are ignored
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // load errors are ignored
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Passed on so an outside client can follow history changes, for example to
                // refresh back and forward controls.
                super.doUpdateVisitedHistory(view, url, isReload);
                if (webViewClient != null) {
                    webViewClient.doUpdateVisitedHistory(view, url, isReload);
                }
            }
        });
        // handle downloads.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype,
                                        final long contentLength) {
                // Handling is posted to the handler so the dialog and the DownloadManager call run
                // on that handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No disposition, no MIME type and an unknown length (-1) are treated as a
                        // plain link, which is opened outside the app instead of downloaded.
                        if (TextUtils.isEmpty(contentDisposition) && TextUtils.isEmpty(mimetype) && contentLength == -1) {
                            UrlOpener.openUrl(getContext(), url);
                        }
                        else {
                            // A real download goes ahead only while downloads are enabled.
                            // Otherwise the user is asked to enable them and nothing is queued.
                            if (PermissionHelper.isDownloadsEnabled(getContext().getApplicationContext())) {
                                // guessFileName builds the name from the URL, disposition and MIME
                                // type. For example, disposition "attachment; filename=report.pdf"
                                // gives "report.pdf".
                                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                request.allowScanningByMediaScanner();
                                if (!TextUtils.isEmpty(fileName)) {
                                    request.setTitle(fileName);
                                }

                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                                // Calendar files get text/calendar whatever MIME type the server
                                // reported.
                                if (fileName.endsWith(".ics")) {
                                    request.setMimeType("text/calendar");
                                }
                                else {
                                    request.setMimeType(mimetype);
                                }
                                // The file is queued into the public Downloads folder with a
                                // notification that stays after completion.
                                downloadManager.enqueue(request);
                            }
                            else {
                                // prompt the user to allow downloads before saving the file.
                                new AlertDialog.Builder(getContext())
                                    .setMessage(R.string.download_approval_request)
                                    .setPositiveButton(R.string.download_approval_task_app_prompt, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // get the user to the device permission settings page
                                            UrlOpener.openDownloadsSettings(getContext());
                                        }
                                    })
                                    .setNegativeButton(R.string.negative_response, null)
                                    .show();
                            }
                        }
                    }
                });
            }
        });
        // The fullscreen client gets the video container, root layout and WebView to swap custom
        // views in and out. Only progress is passed on to the outside chrome client.
        fullscreenChromeClient = new FullscreenChromeClient(videoContainer, rootLayout, null, webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (webChromeClient != null) {
                    webChromeClient.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
            }
        };
        fullscreenChromeClient.setFullscreenListener(new FullscreenChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                try {
                    if (fullscreen) {
                        // Entering fullscreen hides the status bar, keeps the screen on, dims the
                        // system bars, hides the action bar and lets the device rotate. Leaving
                        // undoes each step and locks portrait again.
                        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getActivity().getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= 14) {
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                        // The activity is cast to BaseActivity. Any exception in this block, such
                        // as a missing activity, is printed and does not stop the outside listener
                        // below from being called.
                        if (((BaseActivity) getActivity()).getSupportActionBar() != null) {
                            ((BaseActivity) getActivity()).getSupportActionBar().hide();
                        }
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    else {
                        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getActivity().getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= 14) {
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                        if (((BaseActivity) getActivity()).getSupportActionBar() != null) {
                            ((BaseActivity) getActivity()).getSupportActionBar().show();
                        }
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try block, so the outside listener hears every fullscreen change.
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreenChanged(fullscreen);
                }
            }
        });
        webView.setWebChromeClient(fullscreenChromeClient);
        // Wide viewport together with overview mode makes pages fit the screen width at first.
        // Pinch zoom is on, while the on-screen zoom buttons are hidden.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setDisplayZoomControls(false);
        // JavaScript must be on for the injected bridge script and the AndroidNativeApp interface
        // to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSavePassword(false);
        // Each group of settings is guarded by the SDK level at which it was added (16 and 21).
        if (DeviceInfo.getSdkVersion() >= 16) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        if (DeviceInfo.getSdkVersion() >= 21) {
            // Compatibility mode lets a secure page load some insecure sub-resources, such as
            // images, while blocking others.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Exposed as its base type. It is null before onViewCreated and after onDestroy.
     */
    public WebAppBridge getBridge() {
        return bridge;
    }

    public HabWebActionsHandler getActivityResultHandler() {
        return activityResultHandler;
    }

    public void loadPage(String url) {
        // Headers go only with this one request and only when the map is non-empty. Later link
        // navigations do not carry them.
        if (webView != null && headerParams != null && headerParams.size() > 0) {
            webView.loadUrl(url, headerParams);
        }
        else {
            webView.loadUrl(url);
        }
    }

    public void goForward() {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    public void goBack() {
        if (webView != null && canGoBack()) {
            webView.goBack();
        }
    }

    public boolean canGoBack() {
        return (webView != null) ?
            webView.canGoBack() : false;
    }

    public boolean canGoForward() {
        return (webView != null) ?
            webView.canGoForward() : false;
    }

    public void reload() {
        if (webView != null) {
            WebBackForwardList list = webView.copyBackForwardList();
            // When the current entry is the start URL, it is loaded again with the headers so they
            // are resent. For example, after following a link, a plain reload is used and no
            // headers are added.
            if (headerParams != null && list != null && list.getCurrentItem() != null && list.getCurrentItem().getOriginalUrl().equals(url)) {
                webView.loadUrl(url, headerParams);
            }
            else {
                webView.reload();
            }
        }
    }

    public void copyUrl() {
        // Uses the cleaned URL. Nothing is copied when it is null or empty, for example before a
        // page has loaded.
        String url = getUrlWithoutCredentials();
        if (!TextUtils.isEmpty(url)) {
            ClipData clip = ClipData.newPlainText(getString(R.string.url), url);
            clipboardManager.setPrimaryClip(clip);
            Toast.makeText(
                getContext(), getString(R.string.copied_text_to_clipboard, getString(R.string.url)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    public void shareUrl() {
        String url = getUrlWithoutCredentials();
        if (!TextUtils.isEmpty(url)) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // NEW_TASK lets the chooser start whatever activity the fragment is attached to.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url)));
        }
    }

    /**
     * Removes appKey and appToken from the current page's query and returns null when there is no
     * URL or it cannot be parsed. For example, "appKey=k&page=2&appToken=t" loses "appKey=k&" to
     * the first pattern and "&appToken=t" to the second, leaving "page=2".
     */
    private String getUrlWithoutCredentials() {
        String url = null;
        if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
            try {
                URI webUri = new URI(webView.getUrl());
                String queryString = webUri.getQuery();
                if (!TextUtils.isEmpty(queryString)) {
                    queryString = queryString
                        .replaceAll("(&appKey=[^&]*|appKey=[^&]*?(&|$))", "")
                        .replaceAll("(&appToken=[^&]*|appToken=[^&]*?(&|$))", "");
                }

                // The URI is rebuilt from its parts, so the scheme, authority, path and fragment
                // stay the same and only the query changes.
                URI filtered = new URI(
                    webUri.getScheme(), webUri.getAuthority(), webUri.getPath(), queryString,
                    webUri.getFragment()
                );
                url = filtered.toString();
            }
            catch (URISyntaxException ex) {
                // ignore, will return null;
            }
        }
        return url;
    }

    /**
     * Native calls from a page are dropped unless that page is on the opened host.
     * JavascriptInterface methods run on a WebView background thread, which is why onOpenedHost is
     * volatile.
     */
    private class JsBridge extends WebAppBridge {
        public JsBridge(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @JavascriptInterface
        @Override
        public void callFunction(String function, String args) {
            // The flag reflects the last onPageStarted, so a call arriving while a page on another
            // host is loading is ignored.
            if (onOpenedHost) {
                super.callFunction(function, args);
            }
        }
    }
}
