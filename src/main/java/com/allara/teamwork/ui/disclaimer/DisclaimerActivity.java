/*
 * Hosts the disclaimer screen. onCreate copies the URL, version and show-agree flag from the
 * launching Intent and passes them, with the disclaimer title string, into a new
 * DisclaimerFragment, which does the loading and the agreement. The BaseActivity hooks for
 * app-state redirects and connection snackbars are overridden with empty bodies, and the home
 * action closes the screen.
 */
package com.allara.teamwork.ui.disclaimer;

import android.content.Intent;
import android.os.Bundle;
import com.allara.teamwork.R;
import android.view.Menu;
import android.view.MenuItem;

import com.allara.teamwork.ui.BaseActivity;

import unnamed.Connection;

public class DisclaimerActivity extends BaseActivity {

    public static final String EXTRA_URL_KEY = "EXTRA_URL";

    public static final String EXTRA_VERSION_KEY = "EXTRA_VERSION";

    public static final String EXTRA_SHOW_AGREE_KEY = "EXTRA_SHOW_AGREE";

    private String url;

    private double version;

    private boolean showAgree;

    /**
     * There is no super call, so whatever BaseActivity does in this hook is skipped for this
     * activity.
     */
    @Override
    protected void redirectByAppState() {

    }

    @Override
    protected void showConnectionSnackbar(Connection.ConnectionState connectionState, Exception exception) {

    }

    /**
     * Returning true without inflating anything gives an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        if (id == android.R.id.home) {
            finish();
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate. A missing version becomes -1, a missing flag
        // shows the agree button, and a missing URL stays null.
        Intent intent = getIntent();
        url = intent.getStringExtra(EXTRA_URL_KEY);
        version = intent.getDoubleExtra(EXTRA_VERSION_KEY, -1);
        showAgree = intent.getBooleanExtra(EXTRA_SHOW_AGREE_KEY, true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, DisclaimerFragment.newInstance(getString(R.string.title_disclaimer), url, version, showAgree))
                    .commit();
        }

        getProgressDialog();
    }

    private void getProgressDialog() {
    }
}
