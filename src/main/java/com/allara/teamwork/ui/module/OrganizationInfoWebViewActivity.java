/*
 * Shows a single web page in a WebView that is built in code and placed in a container; the URL
 * and title come from the launching intent. onCreate reads the extras, sets up the action bar,
 * then creates and configures the WebView. onStart loads the URL when a network is available and
 * otherwise shows a toast. A progress dialog is shown from page start to page finish. The back key
 * and the up button step back through the WebView history before leaving, and onDestroy detaches
 * and destroys the WebView.
 */
package com.allara.teamwork.ui.module;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.NetworkUtil;

public class OrganizationInfoWebViewActivity extends BaseActivity {

    /**
     * Extra keys that OrganizationInfoActivity writes when starting this activity.
     */
    public static final String URL_KEY = "web_url";
    public static final String TITLE_KEY = "web_title";

    private WebView webView;
    private CustomChromeClient chromeClient;
    private FrameLayout container;
    /**
     * Read once in onCreate; each is null when its extra was not supplied.
     */
    private String title, url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_info_web_view);
        url = getIntent().getStringExtra(URL_KEY);
        title = getIntent().getStringExtra(TITLE_KEY);
        // Must follow the reads above, since the action bar title comes from title.
        checkForUpdates();
        // Creates the WebView, which has to exist before onStart calls loadPage.
        getProgressFragment();
    }

    private void getProgressFragment() {
        webView = new WebView(this);
        container = (FrameLayout) findViewById(R.id.organization_info_webview_container);
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding with it.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets links clicked in the page load inside this same WebView.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Paired with hideProgressDialog in onPageFinished, so the dialog covers each page
                // load.
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressDialog();
            }

        });
        chromeClient = new CustomChromeClient();
        webView.setWebChromeClient(chromeClient);
        // Together with the wide viewport, this lays the page out at its declared width and zooms
        // out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the URL is loaded again each time the activity becomes visible.
        loadPage(url);
    }

    private void loadPage(String url) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            webView.loadUrl(url);
        } else {
            Toast.makeText(this, getString(R.string.Alert_Network_Unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the WebView from the layout before it is destroyed; the reference is then
        // cleared.
        container.removeAllViews();
        if (null != webView) {
            webView.removeAllViews();
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves to the previous page while history exists; only then does the default
        // handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Steps back like the back key; when it finishes the activity instead, consumed
                // stays false.
                if (webView.canGoBack()) {
                    webView.goBack();
                    consumed = true;
                } else {
                    OrganizationInfoWebViewActivity.this.finish();
                }
                break;

            default:
                break;
        }
        return consumed;
    }

    private void checkForUpdates() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        if (!TextUtils.isEmpty(title)) {
            setActionBarTitle(title);
        }
    }

    /**
     * Overrides the custom-view callbacks with empty bodies, so requests to show or hide a custom
     * view have no effect here.
     */
    class CustomChromeClient extends WebChromeClient {

        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        }

        @Override
        public void onHideCustomView() {
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }
    }

}
