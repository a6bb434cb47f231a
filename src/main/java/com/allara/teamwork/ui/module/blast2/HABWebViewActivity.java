/*
 * Hosts a web page in a BrowserFragment under a header bar with title, back, forward, reload,
 * close and more buttons. Settings come from the intent on first launch and from saved state after
 * recreation, and onSaveInstanceState writes the same keys back. The activity attaches its own
 * WebViewClient, WebChromeClient and fullscreen listener to the fragment. Their callbacks post to
 * a main-thread handler that updates the progress bar, title, navigation buttons and header. A
 * local home broadcast makes the page's bridge fire a refresh event, and subclasses supply a
 * different fragment by overriding getProgressDialog.
 */
package com.allara.teamwork.ui.module.blast2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.multimedia.FullscreenChromeClient;

import java.util.HashMap;

import unnamed.AccountInfo;
import unnamed.SessionPreferences;
import unnamed.ViewUtils;
import unnamed.WebAppBridge;

public class HABWebViewActivity extends BaseActivity {
    public static final String KEY_WEB_URL = "EXTRA_WEB_URL";
    public static final String KEY_WEB_TITLE = "EXTRA_WEB_TITLE";
    public static final String KEY_URL_PARAMS = "EXTRA_URL_PARAMS";
    public static final String KEY_HEADER_PARAMS = "EXTRA_HEADER_PARAMS";
    public static final String KEY_IS_SHOW_PROGRESS = "EXTRA_IS_SHOW_PROGRESS";
    public static final String KEY_MENU_ID = "EXTRA_MENU_ID";

    protected AccountInfo account;

    protected String webUrl;
    protected String webTitle;
    protected HashMap<String, String> urlParams;
    protected HashMap<String, String> headerParams;
    /**
     * When false, the page callbacks never touch the progress bar.
     */
    protected boolean showProgress;
    /**
     * A value of -1 hides the more button; any other value shows it.
     */
    protected int menuId;

    /**
     * Created once, or found again in the fragment manager after recreation. It can be null if no
     * fragment was found, which is why every button handler checks it.
     */
    private BrowserFragment webFragment;

    private LinearLayout headerLayout;
    private TextView titleView;
    private ImageView closeButton;
    private ImageView moreButton;

    private ImageView forwardButton;
    private ImageView backButton;
    private ImageView reloadButton;

    private ProgressBar progressBar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the action bar shows none; extra actions live in
        // the popup from the more button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // The action bar home arrow closes the screen.
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Saved state takes precedence over the intent, so values survive recreation. Both paths
        // default showProgress to true and menuId to hab_web_view.
        if (savedInstanceState != null) {
            webUrl = savedInstanceState.getString(KEY_WEB_URL);
            webTitle = savedInstanceState.getString(KEY_WEB_TITLE);
            urlParams = (HashMap<String, String>)savedInstanceState.getSerializable(KEY_URL_PARAMS);
            headerParams = (HashMap<String, String>)savedInstanceState.getSerializable(KEY_HEADER_PARAMS);
            showProgress = savedInstanceState.getBoolean(KEY_IS_SHOW_PROGRESS, true);
            menuId = savedInstanceState.getInt(KEY_MENU_ID, R.menu.hab_web_view);
        } else {
            webUrl = intent.getStringExtra(KEY_WEB_URL);
            webTitle = intent.getStringExtra(KEY_WEB_TITLE);
            urlParams = (HashMap<String, String>)intent.getSerializableExtra(KEY_URL_PARAMS);
            headerParams = (HashMap<String, String>)intent.getSerializableExtra(KEY_HEADER_PARAMS);
            showProgress = intent.getBooleanExtra(KEY_IS_SHOW_PROGRESS, true);
            menuId = intent.getIntExtra(KEY_MENU_ID, R.menu.hab_web_view);
        }

        account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());

        // The settings must be read before initViews, which uses webTitle and menuId.
        setContentView(R.layout.activity_hab_web_view);
        initViews();

        // On first creation the fragment is built and added. After recreation the fragment manager
        // has already restored it, so it is only looked up. In both cases the clients are attached
        // again, because they are fields of this activity instance and a new instance has new
        // ones.
        if (savedInstanceState == null) {
            webFragment = getProgressDialog();
            webFragment.setWebViewClient(webViewClient);
            webFragment.setWebChromeClient(chromeClient);
            webFragment.setFullscreenListener(fullscreenListener);

            getSupportFragmentManager().beginTransaction().add(R.id.hab_content_frame, webFragment).commit();
        } else {
            webFragment = (BrowserFragment)getSupportFragmentManager().findFragmentById(R.id.hab_content_frame);

            if (webFragment != null) {
                webFragment.setWebViewClient(webViewClient);
                webFragment.setWebChromeClient(chromeClient);
                webFragment.setFullscreenListener(fullscreenListener);
            }
        }

        try {
            // Registered with LocalBroadcastManager, so only broadcasts sent through it within
            // this app reach homeReceiver.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BROADCAST_EVENT_HOME");

            LocalBroadcastManager.getInstance(this).registerReceiver(homeReceiver, intentFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_WEB_URL, webUrl);
        outState.putString(KEY_WEB_TITLE, webTitle);
        outState.putSerializable(KEY_URL_PARAMS, urlParams);
        outState.putSerializable(KEY_HEADER_PARAMS, headerParams);
        outState.putBoolean(KEY_IS_SHOW_PROGRESS, showProgress);
        outState.putInt(KEY_MENU_ID, menuId);
    }

    protected BrowserFragment getProgressDialog() {
        return BrowserFragment.newInstance(webTitle, webUrl, urlParams, headerParams);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first. The activity handles it itself only when the
        // fragment is missing or does not consume it.
        Boolean shouldReturn =  webFragment != null && webFragment.handleBackPress();

        if (!shouldReturn) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The home broadcast is sent through LocalBroadcastManager, so the receiver is
            // registered and removed there.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(homeReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public BrowserFragment getWebFragment() {
        return webFragment;
    }

    private void initViews() {
        headerLayout = (LinearLayout)findViewById(R.id.hab_header_layout);

        titleView = (TextView)findViewById(R.id.hab_title_view);

        // With no title given, the header is filled later from the page in onPageFinished.
        if (!TextUtils.isEmpty(webTitle)) {
            titleView.setText(webTitle);
        }

        progressBar = (ProgressBar)findViewById(R.id.hab_web_progress_view);
        // A max of 100 matches the 0 to 100 range that WebChromeClient reports.
        progressBar.setMax(100);

        closeButton = (ImageView)findViewById(R.id.hab_close_view);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        forwardButton = (ImageView)findViewById(R.id.hab_forward_view);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webFragment != null) {
                    webFragment.goForward();
                }
            }
        });
        // Back and forward get state icons, so setEnabled in doUpdateVisitedHistory switches them
        // to the disabled tint. Reload keeps a plain icon.
        forwardButton.setImageDrawable(createIconDrawable(R.drawable.hab_forward));

        backButton = (ImageView)findViewById(R.id.hab_back_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webFragment != null) {
                    webFragment.goBack();
                }
            }
        });
        backButton.setImageDrawable(createIconDrawable(R.drawable.hab_back));

        reloadButton = (ImageView)findViewById(R.id.hab_refresh_view);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webFragment != null) {
                    webFragment.reload();
                }
            }
        });

        moreButton = (ImageView)findViewById(R.id.hab_more_view);

        // The popup built in showMoreMenu always inflates hab_web_view; menuId only decides
        // whether the button appears.
        if (menuId == -1) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreMenu();
                }
            });

            moreButton.setVisibility(View.VISIBLE);
        }
    }

    private StateListDrawable createIconDrawable(int id) {
        StateListDrawable drawable = new StateListDrawable();

        // StateListDrawable uses the first state set that matches, so the not-enabled entry must
        // come before the wildcard. If they were swapped, the wildcard would match every state and
        // the disabled tint would never show.
        drawable.addState(new int[] { -android.R.attr.state_enabled}, ViewUtils.getTintedDrawable(this, id, R.color.hab_icon_disabled_tint));
        drawable.addState(StateSet.WILD_CARD, ViewUtils.getTintedDrawable(this, id, R.color.hab_icon_primary_tint));

        return drawable;
    }

    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the home action is registered, so the default branch does nothing.
            switch (intent.getAction()) {
                case "BROADCAST_EVENT_HOME":
                    if (webFragment != null && webFragment.getBridge() != null) {
                        WebAppBridge bridge = webFragment.getBridge();

                        // The page receives a refresh event through the bridge; a missing fragment
                        // or bridge skips it.
                        bridge.triggerEvent("refresh");
                    }

                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread. The WebView callbacks below go through it before touching views.
     */
    private Handler handler6 = new Handler();

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            handler6.post(new Runnable() {
                @Override
                public void run() {
                    // Each page load restarts the bar at 0, which also makes it visible.
                    if (showProgress) {
                        updateProgress(0);
                    }
                }
            });
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);

            handler6.post(new Runnable() {
                @Override
                public void run() {
                    if (showProgress) {
                        resetProgress();
                    }

                    // The page's own title replaces the header text only when no title was
                    // supplied.
                    if (TextUtils.isEmpty(webTitle)) {
                        titleView.setText(view.getTitle());
                    }
                }
            });
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

            handler6.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after every history change, so back and forward are enabled exactly
                    // when the web view can move that way.
                    boolean canGoBack = webFragment.canGoBack();
                    boolean canGoForward = webFragment.canGoForward();

                    backButton.setEnabled(canGoBack);
                    forwardButton.setEnabled(canGoForward);
                }
            });
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);

            handler6.post(new Runnable() {
                @Override
                public void run() {
                    if (showProgress) {
                        updateProgress(newProgress);
                    }
                }
            });
        }
    };

    private FullscreenChromeClient.FullscreenListener fullscreenListener = new FullscreenChromeClient.FullscreenListener() {
        @Override
        public void onFullscreenChanged(final boolean isFullscreen) {
            handler6.post(new Runnable() {
                @Override
                public void run() {
                    // Hides the header bar while the fragment reports fullscreen and shows it
                    // again when fullscreen ends.
                    if (isFullscreen) {
                        headerLayout.setVisibility(View.GONE);
                    } else {
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    private void updateProgress(final int newProgress) {
            progressBar.setProgress(newProgress);

            // Example: 45 sets the bar to 45 and shows it, and 100 hides it. The visibility check
            // avoids setting VISIBLE again on every update.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
    }

    private void resetProgress() {
        // Hidden and reset to 0, so the next page starts from an empty bar.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
    }

    private void showMoreMenu() {
        PopupMenu popupMenu = new PopupMenu(this, moreButton);
        popupMenu.inflate(R.menu.hab_web_view);

        // The open-in-browser item is always hidden in this popup.
        popupMenu.getMenu().findItem(R.id.action_open_in_browser).setVisible(false);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_copy_link:
                        if (webFragment != null) {
                            webFragment.copyUrl();
                        }

                        break;
                    case R.id.action_share:
                        if (webFragment != null) {
                            webFragment.shareUrl();
                        }

                        break;
                    default:

                        break;
                }

                // Returns false for every item, including the ones handled above.
                return false;
            }
        });

        popupMenu.show();
    }
}
