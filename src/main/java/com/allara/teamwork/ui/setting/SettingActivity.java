/*
 * Reads the page id from the launching intent and either hosts the matching settings fragment
 * under its title or, for pages shown elsewhere, starts that screen or web page and finishes at
 * once. The page ids are fixed integers from the companion object, and both onCreate and
 * openOtherPage compare against the same getters. The activity also receives API responses from
 * the devices page's log out. Once such a call has succeeded, it routes the user according to the
 * application's account state.
 */
package com.allara.teamwork.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.disclaimer.DisclaimerActivity;
import com.allara.teamwork.ui.setting.account.AccountsActivity;
import com.allara.teamwork.ui.setting.device.DeviceSettingsFragment;
import com.allara.teamwork.ui.setting.storage.StorageDetailsFragment;

import unnamed.Account;
import unnamed.ApiEndpoints;
import unnamed.Domain;
import unnamed.ErrorMessages;
import unnamed.HttpResponse;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.UrlOpener;

/**
 * Opens one entry of the settings menu (SettingFragment): the page id comes as EXTRA_PAGE. Message,
 * notification, devices, storage and about are hosted here; accounts and the disclaimer have their
 * own screens, privacy and update are web pages.
 */
public class SettingActivity extends BaseActivity {

    /**
     * Intent key that carries one of the Companion page ids; a missing value reads as -1, which
     * matches no page.
     */
    public static final String EXTRA_PAGE = "EXTRA_PAGE";

    /**
     * The single shared instance through which callers and this class read the page ids.
     */
    public static final Companion companion = new Companion();

    /**
     * Page ids 0 to 9. A caller puts one under EXTRA_PAGE, and onCreate compares it against these
     * same getters, so the numbers only have to agree between the two sides.
     */
    public static final class Companion {
        private Companion() {
        }

        public int getMessageSettingPage() {
            return 0;
        }

        public int getNotificationSettingPage() {
            return 1;
        }

        public int getAccountsPage() {
            return 2;
        }

        public int getDevicesPage() {
            return 3;
        }

        public int getStorageDetailsPage() {
            return 4;
        }

        public int getDisclaimerPage() {
            return 5;
        }

        public int getPrivacyPage() {
            return 6;
        }

        public int getSecurityPage() {
            return 7;
        }

        public int getAboutPage() {
            return 8;
        }

        public int getUpdatePage() {
            return 9;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class's onCreate may already have finished this activity; in that case no page
        // is built.
        if (isFinishing()) {
            return;
        }
        int page = getIntent().getIntExtra(EXTRA_PAGE, -1);

        // Each hosted page sets both the title and the fragment. Any other id, such as 2
        // (accounts) or the -1 default, falls to openOtherPage, and this activity closes without
        // setting a layout.
        Fragment fragment = null;
        String title = null;
        if (page == companion.getMessageSettingPage()) {
            title = getString(R.string.title_message_setting);
            fragment = MessageSettingFragment.Companion.newInstance(title);
        } else if (page == companion.getNotificationSettingPage()) {
            title = getString(R.string.title_notification_setting);
            fragment = NotificationSettingFragment.Companion.newInstance(title);
        } else if (page == companion.getDevicesPage()) {
            title = getString(R.string.title_devices);
            fragment = DeviceSettingsFragment.Factory.newInstance(title);
        } else if (page == companion.getStorageDetailsPage()) {
            title = getString(R.string.title_storage);
            fragment = StorageDetailsFragment.Companion.newInstance(title);
        } else if (page == companion.getAboutPage()) {
            title = getString(R.string.title_about);
            fragment = AboutFragment.Companion.newInstance(title);
        } else {
            openOtherPage(page);
            finish();
            return;
        }

        // Only reached for a hosted page, so fragment and title are non-null here.
        setContentView(R.layout.fragment_container);
        setActivityTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /**
     * Starts the screen or URL for a page this activity does not host. An id with no branch here,
     * -1 included, opens nothing, and the caller finishes either way.
     */
    private void openOtherPage(int page) {
        if (page == companion.getAccountsPage()) {
            startActivity(new Intent(this, AccountsActivity.class));
        } else if (page == companion.getDisclaimerPage()) {
            Intent intent = new Intent(this, DisclaimerActivity.class);
            // The disclaimer screen is fed the URL and version stored in the session preferences,
            // and the agree flag is passed as false.
            intent.putExtra(DisclaimerActivity.EXTRA_URL_KEY, SessionPreferences.getDisclaimerUrl(getApplicationContext()));
            intent.putExtra(DisclaimerActivity.EXTRA_VERSION_KEY, SessionPreferences.getDisclaimerVersion(getApplicationContext()));
            intent.putExtra(DisclaimerActivity.EXTRA_SHOW_AGREE_KEY, false);
            startActivity(intent);
        } else if (page == companion.getPrivacyPage()) {
            UrlOpener.openUrl(this, ApiEndpoints.accessToken);
        } else if (page == companion.getUpdatePage()) {
            // Without stored latest-version info nothing opens. Otherwise the acknowledge flag is
            // saved before the download link opens, so it is recorded even if the user never comes
            // back to this screen.
            Domain latest = SessionPreferences.getLatestVersionInfo(getApplicationContext());
            if (latest != null) {
                SessionPreferences.setUserAcknowledgeLatestVersion(getApplicationContext(), true);
                UrlOpener.openUrl(this, latest.getDownloadLink());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The answer to the devices page's log out: the account is gone, so the app state decides
     * where to go.
     */
    @Override
    public void onApiResponse(final HttpResponse response) {
        // A response that arrives while the activity is not resumed is dropped, so no dialog or
        // navigation starts from a screen in the background.
        if (!resumed) {
            return;
        }
        // The UI work is posted to handler instead of running directly in the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // A null response, or one not marked successful, shows an alert and leaves the
                // account state alone. The alert text is the message for the response's error code
                // when there is one, otherwise the generic error text.
                if (response == null || !response.isSuccess()) {
                    String message = response != null && response.getError() != null
                            ? ErrorMessages.getMessageForCode(getApplicationContext(), response.getError())
                            : getString(R.string.msg_generic_error);
                    new AlertDialog.Builder(SettingActivity.this).setMessage(message)
                            .setPositiveButton(R.string.button_ok, null).show();
                    return;
                }
                // After a successful log out, SessionInvalid leads to the session-inactive screen
                // with the current user and session serialized as JSON, and Unlinked leads to the
                // login screen. Any other state keeps the user on this screen.
                TeamworkApplication.AccountState state = getApp().getAccountState();
                if (state == TeamworkApplication.AccountState.SessionInvalid) {
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().toJson(
                            new Account(SessionPreferences.getCurrentUser(getApplicationContext()),
                                    SessionPreferences.getCurrentSessionInfo(getApplicationContext()))));
                    bundle.putInt("EXTRA_ACTION", 1);
                    bundle.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", false);
                    startSessionInactiveActivity(true, bundle, null);
                } else if (state == TeamworkApplication.AccountState.Unlinked) {
                    startLoginActivity(true, true, null);
                }
            }
        });
    }
}
