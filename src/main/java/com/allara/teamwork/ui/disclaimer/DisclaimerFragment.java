/*
 * Shows a disclaimer page in a WebView and optionally lets the user agree to it. newInstance
 * stores title, URL, version and show-agree flag in the arguments, and onCreate reads them back
 * from saved state or arguments. onCreateView builds the WebView in code inside a container and
 * wires the agree button and logo. onStart loads the URL once per instance, and onPageFinished
 * then enables agree and hides the progress bar. Agreeing records the version in
 * SessionPreferences and starts the main activity, while onDestroy detaches and destroys the
 * WebView.
 */
package com.allara.teamwork.ui.disclaimer;

import com.allara.teamwork.R;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.AccountInfo;
import unnamed.SessionPreferences;

public class DisclaimerFragment extends BaseFragment {

    public static final String EXTRA_TITLE_KEY = "EXTRA_TITLE";

    public static final String EXTRA_URL_KEY = "EXTRA_URL";

    public static final String EXTRA_VERSION_KEY = "EXTRA_VERSION";

    public static final String EXTRA_SHOW_AGREE_KEY = "EXTRA_SHOW_AGREE";

    private AccountInfo session;

    private boolean viewCreated;

    /**
     * This flag is not saved in the bundle. A new instance, including one made on recreation,
     * loads the page again, but returning from the background keeps the page already shown.
     */
    private boolean firstLoad = true;

    private Handler handler = new Handler();

    private WebView webView;

    private FrameLayout webContainer;

    private TextView agreeButton;

    private TextView titleView;

    private ImageView logoView;

    private ProgressBar progressBar;

    private String title;

    private String url;

    private boolean showAgree;

    private double version;

    /**
     * The values go into the arguments bundle so they survive the framework recreating the
     * fragment. The direct title assignment is overwritten when onCreate reads the arguments.
     */
    public static DisclaimerFragment newInstance(String title, String url, double version, boolean showAgree) {
        DisclaimerFragment fragment = new DisclaimerFragment();
        fragment.title = title;

        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE_KEY, title);
        args.putString(EXTRA_URL_KEY, url);
        args.putDouble(EXTRA_VERSION_KEY, version);
        args.putBoolean(EXTRA_SHOW_AGREE_KEY, showAgree);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments. Missing keys read as null, 0.0 or false.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(EXTRA_TITLE_KEY);
            url = savedInstanceState.getString(EXTRA_URL_KEY);
            version = savedInstanceState.getDouble(EXTRA_VERSION_KEY);
            showAgree = savedInstanceState.getBoolean(EXTRA_SHOW_AGREE_KEY);
        }
        else if (getArguments() != null) {
            title = getArguments().getString(EXTRA_TITLE_KEY);
            url = getArguments().getString(EXTRA_URL_KEY);
            version = getArguments().getDouble(EXTRA_VERSION_KEY);
            showAgree = getArguments().getBoolean(EXTRA_SHOW_AGREE_KEY);
        }

        session = SessionPreferences.getCurrentSessionInfo(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_disclaimer, container, false);
        setupWebView(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_TITLE_KEY, title);
        outState.putString(EXTRA_URL_KEY, url);
        outState.putDouble(EXTRA_VERSION_KEY, version);
        outState.putBoolean(EXTRA_SHOW_AGREE_KEY, showAgree);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The WebView is detached from its container before destroy. Nulling the field means no
        // later call reaches a destroyed view.
        webContainer.removeAllViews();

        if (webView != null) {
            webView.removeAllViews();
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so the WebView already exists here.
        if (firstLoad) {
            loadPage(url);
            firstLoad = false;
        }
    }

    private void setupWebView(View rootView) {
        webView = new WebView(getContext());
        webContainer = (FrameLayout)rootView.findViewById(R.id.webContainer);
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The anonymous client overrides only the hooks below. SSL errors, page start and history
        // updates just defer to WebViewClient.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load on certificate errors.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Agree becomes usable only after a page has finished loading. This runs for every
                // finished page, including pages reached through links.
                agreeButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Text is rendered at 70 percent of its normal size.
        webView.getSettings().setTextZoom(70);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSavePassword(false);

        titleView = (TextView)rootView.findViewById(R.id.titleView);
        titleView.setText(title);

        agreeButton = (TextView)rootView.findViewById(R.id.agreeButton);
        logoView = (ImageView)rootView.findViewById(R.id.logoView);

        if (showAgree) {
            agreeButton.setVisibility(View.VISIBLE);
        }
        else {
            agreeButton.setVisibility(View.GONE);
        }

        // The button starts disabled whether or not it is visible, and onPageFinished enables it.
        agreeButton.setEnabled(false);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This stores the version handed to the fragment. A launch without the version
                // extra therefore records -1, the activity's default.
                SessionPreferences.setDisclaimerAgreeVersion(getActivity(), version);

                ((BaseActivity)getActivity()).startMainActivity(true, null);
            }
        });

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the logo closes the hosting activity without recording agreement.
                getActivity().finish();
            }
        });

        // The progress bar is looked up last. onPageFinished reads it, and the page load only
        // starts in onStart, after this setup has run.
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
    }

    private void loadPage(String url) {
        webView.loadUrl(url);
    }
}
