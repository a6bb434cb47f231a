/*
 * Hosts the password-change form by adding a ChangePasswordFragment and passing it the mode read
 * from the launching intent. The mode controls two things here: whether the Up arrow is shown, and
 * whether the base class's state-based redirect runs. onApiResponse moves its work onto the
 * inherited handler and hides progress. On success it routes by the current app state. On failure
 * it shows either a session-expired dialog or an error message.
 */
package com.allara.teamwork.ui.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import com.allara.teamwork.R;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.allara.teamwork.ui.BaseActivity;

import unnamed.AccountInfo;
import unnamed.ErrorMessages;
import unnamed.HttpResponse;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.User;
import unnamed.Account;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Copied from the intent extra keyed by ChangePasswordFragment.modeKey, so the activity and
     * its fragment read the same value.
     */
    private int mode;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the activity adds no items of its own; the
        // Done item comes from the fragment's menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            // Items other than Up go to the superclass, which can pass them on to the fragment's
            // onOptionsItemSelected.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onApiResponse(final HttpResponse response) {
        // The UI work is posted through the inherited handler, so the dialogs and progress changes
        // run on that handler's thread rather than on the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (response != null && response.isSuccess()) {
                    // Only SessionInvalid and Unlinked trigger navigation after a success; every
                    // other state leaves the screen as it is.
                    switch (getAppState()) {
                        case SessionInvalid:
                            // Serialises the stored user and session info as one Account JSON
                            // string for the session-inactive screen.
                            Bundle args = new Bundle();
                            AccountInfo account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                            User user = SessionPreferences.getCurrentUser(getApplicationContext());
                            args.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().toJson(new Account(user, account)));
                            args.putInt("EXTRA_ACTION", 1);
                            startSessionInactiveActivity(true, args, null);
                            break;
                        case Unlinked:
                            startLoginActivity(true, true, null);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Message code 100 gets a dialog that cannot be cancelled. Its OK button opens
                    // the session-inactive screen only when both the session info and the user are
                    // stored; otherwise pressing OK just closes the dialog.
                    if (response != null && response.getError() != null && response.getError().getMessageCode() == 100) {
                        new AlertDialog.Builder(ChangePasswordActivity.this)
                            .setMessage(getString(R.string.error_session_expired))
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle args = new Bundle();
                                    AccountInfo account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                                    User user = SessionPreferences.getCurrentUser(getApplicationContext());
                                    if (account != null && user != null) {
                                        args.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().toJson(new Account(user, account)));
                                        args.putInt("EXTRA_ACTION", 1);
                                        startSessionInactiveActivity(true, args, null);
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();
                    } else {
                        // If the response or its error is null, the generic unknown-error string
                        // is shown instead of a code-specific message.
                        String msg = response != null && response.getError() != null
                            ? ErrorMessages.getMessageForCode(getApplicationContext(), response.getError())
                            : getString(R.string.error_unknown);
                        new AlertDialog.Builder(ChangePasswordActivity.this)
                            .setMessage(msg)
                            .setPositiveButton(R.string.button_ok, null)
                            .show();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that mode is already set if base-class code run during
        // onCreate reaches redirectByAppState. A missing extra falls back to MODE_DEFAULT.
        mode = getIntent().getIntExtra(ChangePasswordFragment.modeKey, ChangePasswordFragment.MODE_DEFAULT);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, ChangePasswordFragment.newInstance(
                        getString(R.string.title_change_password),
                        mode))
                .commit();
        }

        setupActionBar();
    }

    @Override
    protected void redirectByAppState() {
        // In MODE_WITH_HEADER the base-class redirect is skipped, which keeps the user on this
        // screen whatever the app state.
        if (mode == ChangePasswordFragment.MODE_DEFAULT) {
            super.redirectByAppState();
        }
    }

    public void setupActionBar() {
        // Up navigation is hidden when the password change is forced.
        if (mode == ChangePasswordFragment.MODE_WITH_HEADER) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The title shown is the one set on the action bar, independent of the mode.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

}
