/*
 * Routes the user to the right screen from stored app data and reacts to connection and session
 * events for the app's activities. onCreate registers the activity with the application's auth
 * handler, getSsoNotifier() and connection listener (removed again in onDestroy), then calls
 * redirectByAppState, which may start another screen and finish this one. Connection changes reach
 * onStateChanged, which posts two things to the main-thread handler: a banner snackbar, and, for
 * DISCONNECTED with an ApiException2, a dialog or screen change chosen by error code. The rest
 * gives subclasses toolbar, keyboard and progress-dialog helpers, snackbar messages that restore
 * the connection banner, a password-reset request flow, and start* helpers that open a target
 * screen unless this screen already is that target.
 */
package com.allara.teamwork.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.AuthListener;
import com.allara.teamwork.app.SessionListener;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.app.TeamworkApplication.AccountState;
import com.allara.teamwork.migration.adhoc.AdhocMigrationActivity;
import com.allara.teamwork.ui.disclaimer.DisclaimerActivity;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;
import com.allara.teamwork.ui.profile.ChangePasswordActivity;
import com.allara.teamwork.ui.restriction.RootDeviceLockActivity;
import com.allara.teamwork.ui.setting.device.DeviceWipeActivity;

import java.util.HashMap;

import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.ApiException2;
import unnamed.Account;
import unnamed.AccountInfo;
import unnamed.AppLog;
import unnamed.AuthCredential;
import unnamed.Connection;
import unnamed.Connection.ConnectionState;
import unnamed.DeviceInfo;
import unnamed.ErrorMessages;
import unnamed.HttpResponse;
import unnamed.LifecycleTracker;
import unnamed.LoginResult;
import unnamed.ProgressDialogFragment;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.StateListener;
import unnamed.User;

/**
 * Implementing AuthListener, SessionListener and StateListener lets the application's notifiers
 * call this activity once onCreate adds it; the empty overrides further down are defaults a
 * subclass can replace.
 */
public class BaseActivity extends AppCompatActivity implements AuthListener, SessionListener, StateListener {

    /**
     * Run when the user taps the action of a message snackbar from showActionMessage; with a null
     * callback the tap only dismisses the snackbar.
     */
    public interface ActionCallback {
        public void onAction();
    }

    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the main
     * thread in posting order; anything that posts before onCreate would hit a null handler.
     */
    protected Handler handler;
    /**
     * Connection banner from showConnectionSnackbar; kept so onResume can dismiss it once
     * connected and message snackbars can show it again when it is indefinite.
     */
    private Snackbar snackbar;
    /**
     * Most recent message snackbar; only dismissed and cleared in onDestroy.
     */
    private Snackbar messageSnackbar;
    private Toolbar toolbar;
    /**
     * Stored by setActivityTitle and applied again by setupActionBar; null until set.
     */
    protected CharSequence title;
    /**
     * True between onResume and onPause.
     */
    protected boolean resumed;
    /**
     * Set once redirectByAppState has started another screen; nothing here resets it to false, so
     * a subclass can check it after super.onCreate returns.
     */
    protected boolean redirected = false;

    /**
     * The redirect runs after super.onCreate, so a subclass's onCreate carries on after a redirect
     * unless it checks redirected; finish() still leads to onDestroy, which removes the listeners
     * added here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handler = new Handler();
        getApp().getAuthHandler().addListener(this);
        getApp().getSsoNotifier().addListener(this);
        getApp().getConnectionListener().addListener(this);
        super.onCreate(savedInstanceState);
        redirectByAppState();
    }

    /**
     * Starts at most one redirect from stored data: a pending version migration first, then the
     * account state. Example: a stored version code of 41 and an installed code of 42 open the
     * migration screen; equal codes fall through to the state switch.
     */
    protected void redirectByAppState() {
        int currentVersionCode = SessionPreferences.getAppVersionCode(getApplicationContext());
        int newVersionCode = DeviceInfo.getAppVersionCode(getApplicationContext());
        if (currentVersionCode < newVersionCode) {
            // if detected current version < new version, jump to migration activity first
            AppLog.info("AppFlow", "Migrate from old version " + currentVersionCode + " to " + newVersionCode);
            Intent i = new Intent(this, AdhocMigrationActivity.class);
            // With CLEAR_TOP, a migration screen already in this task is brought forward with the
            // screens above it closed, rather than a second one being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // The return skips the state switch, so only one redirect is started. redirected is
            // set on this path too.
            finish();
            redirected = true;
            return;
        }

        AccountState appState = getAppState();
        // Logs the state, then whether the service is null, whether it is connected and whether
        // startup is blocked, in that order, separated by slashes.
        AppLog.info("AppFlow", "Redirect from app state: " + this.getClass().getName()
                + "/" + appState.name()
                + "/" + (getApp().getService() == null)
                + "/" + getApp().isServiceConnected()
                + "/" + getApp().isStartupBlocked());
        switch (appState) {
            // Unlinked and DeviceInactive both open login in a new cleared task; DeviceInactive
            // pauses the connection first.
            case Unlinked:
                startLoginActivity(true, true, null);
                redirected = true;
                break;
            case DeviceInactive:
                getApp().pauseConnection();
                startLoginActivity(true, true, null);
                redirected = true;
                break;
            // The session-inactive screen gets the current user and session serialized as JSON,
            // plus EXTRA_ACTION 1.
            case SessionInvalid:
                Bundle params = new Bundle();
                AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                User u = SessionPreferences.getCurrentUser(getApplicationContext());
                params.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().serialize(new Account(u, accountInfo)));
                params.putInt("EXTRA_ACTION", 1);
                boolean autoLoginFlag = false;
                boolean alert = true;
                // The alert flag stays true only when the intent carries no extras; if extras
                // exist without that key, Bundle.getBoolean yields false, and the auto-login flag
                // likewise falls to false.
                if(this.getIntent() != null && this.getIntent().getExtras() != null){
                    autoLoginFlag = this.getIntent().getExtras().getBoolean("EXTRA_FLAG_AUTO_LOGIN");
                    alert = this.getIntent().getExtras().getBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID");
                }
                params.putBoolean("EXTRA_FLAG_AUTO_LOGIN", autoLoginFlag);
                params.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", alert);
                startSessionInactiveActivity(true, params, null);
                redirected = true;
                break;
            // A Linked account is redirected only for a newer disclaimer or for a blocked startup
            // or a required password update; otherwise the activity stays and redirected is left
            // as it was.
            case Linked:
                // Example: a disclaimer version of 3 against an agreed version of 2 opens the
                // disclaimer screen; 3 against 3 goes on to the checks below.
                if(SessionPreferences.getDisclaimerVersion(getApplicationContext()) > SessionPreferences.getDisclaimerAgreeVersion(getApplicationContext())) {
                    startDisclaimerActivity(true, true);
                    redirected = true;
                } else {
                    AccountInfo ai = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                    User user = SessionPreferences.getCurrentUser(getApplicationContext());
                    // A null user skips the password check, so in that case only a blocked startup
                    // can redirect.
                    if (getApp().isStartupBlocked() || (user != null && user.isRequireUpdatePassword())) {
                        Bundle b = new Bundle();
                        b.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().serialize(new Account(user, ai)));
                        b.putInt("EXTRA_ACTION", 0);
                        // Passing getIntent() hands the screen that was asked for to the
                        // session-inactive screen as its redirect intent, here with EXTRA_ACTION 0
                        // instead of 1.
                        startSessionInactiveActivity(true, b, getIntent());
                        redirected = true;
                    }
                }
                break;
            // Both device states pause the connection before leaving; the wipe screen always opens
            // in a new cleared task, and the lock screen does so here because newTask is true.
            case DeviceUnsafe:
                getApp().pauseConnection();
                startRootDeviceLockActivity(true, true);
                redirected = true;
                break;
            case DeviceNeedWipe:
                getApp().pauseConnection();
                startDeviceWipeActivity(true);
                redirected = true;
                break;
        }
    }

    /**
     * Toolbar setup runs after the layout is inflated, since R.id.toolbar can only be found once
     * the content view exists; layouts set through the other setContentView overloads skip it.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * For a Linked account, resuming replays the connection state into the banner. A missing
     * connection counts as DISCONNECTED with no exception, a connection that is not connected
     * passes its own state, and a connected one clears any leftover banner.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Resume and pause are reported to the LifecycleTracker instance as a pair, here and in
        // onPause.
        LifecycleTracker.getInstance(getApplication()).onActivityResumed(this);
        if (getAppState() == AccountState.Linked) {
            if (getApp().getConnection() == null) {
                onStateChanged(null, ConnectionState.DISCONNECTED, null);
            } else if (!getApp().getConnection().isConnected()) {
                onStateChanged(getApp().getConnection(), getApp().getConnection().getState(), null);
            } else {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        }
        SessionPreferences.setLastActiveTime(getApplicationContext(), -1L);
        // The state is read again on every resume, so a screen that passed the redirect at
        // creation still goes to login if the account is DeviceInactive by now.
        if (getAppState() == AccountState.DeviceInactive) {
            startLoginActivity(true, true, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        LifecycleTracker.getInstance(getApplication()).onActivityPaused(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Undoes the three registrations made in onCreate so the application's notifiers stop calling
     * this activity, then dismisses both snackbars and drops the references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getApp().getAuthHandler().removeListener(this);
        getApp().getSsoNotifier().removeListener(this);
        getApp().getConnectionListener().removeListener(this);
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        if (messageSnackbar != null) {
            messageSnackbar.dismiss();
            messageSnackbar = null;
        }
    }

    /**
     * Sets or clears only the translucent-status bit and leaves the other window flags as they
     * were: on ORs the bit in, off ANDs the flags with its complement.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTranslucentStatusBar(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Looks the toolbar up once and caches it; when the layout has no R.id.toolbar it returns null
     * and looks again on the next call.
     */
    public Toolbar initToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * Stores the title even when no action bar exists yet, so a later setupActionBar can apply it.
     */
    public void setActivityTitle(String title) {
        this.title = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Shows a back arrow using ic_back, the stored title and a fixed background colour, with
     * custom views turned off; does nothing when getSupportActionBar returns null.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.action_bar_bg_color)));
        }
    }

    public TeamworkApplication getApp() {
        return (TeamworkApplication) getApplication();
    }

    public AccountState getAppState() {
        return getApp().getAccountState();
    }

    /**
     * Uses the given view's window token to close the soft keyboard for that window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT makes this an implicit request, which the system may decline; the view should
     * hold input focus.
     */
    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public boolean isPortrait() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /* Intent helpers */
    public void startMainActivity(boolean finishCurrent, Bundle params) {
        // Each start* helper first compares the exact runtime class name with the target, so a
        // screen never restarts itself; a subclass of the target has a different name and would
        // still start it. Here NEW_TASK with CLEAR_TASK replaces the whole back stack with
        // MainActivity.
        if (!this.getClass().getName().equals(MainActivity.class.getName())) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (params != null) {
                i.putExtras(params);
            }
            startActivity(i);
            if (finishCurrent) {
                finish();
            }
        }
    }

    /**
     * CLEAR_TOP without NEW_TASK keeps the current task; a non-null redirectIntent is carried as a
     * Parcelable extra under EXTRA_REDIRECT_INTENT.
     */
    public void startSessionInactiveActivity(boolean finishCurrent, Bundle params, Intent redirectIntent) {
        if (!this.getClass().getName().equals(SessionInactiveActivity.class.getName())) {
            Intent i = new Intent(this, SessionInactiveActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (params != null) {
                i.putExtras(params);
            }
            if(redirectIntent != null) {
                i.putExtra("EXTRA_REDIRECT_INTENT", redirectIntent);
            }
            startActivity(i);
            if (finishCurrent) {
                finish();
            }
        }
    }

    /**
     * The back stack is cleared only when newTask is true; otherwise login is pushed on top of the
     * current task.
     */
    public void startLoginActivity(boolean finishCurrent, boolean newTask, Bundle params) {
        if (!this.getClass().getName().equals(LoginActivity.class.getName())) {
            Intent i = new Intent(this, LoginActivity.class);
            if (newTask) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            if (params != null) {
                i.putExtras(params);
            }
            startActivity(i);
            if (finishCurrent) {
                finish();
            }
        }
    }

    /**
     * Always opens in a new cleared task and never passes extras.
     */
    public void startDeviceWipeActivity(boolean finishCurrent) {
        if (!this.getClass().getName().equals(DeviceWipeActivity.class.getName())) {
            Intent i = new Intent(this, DeviceWipeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            if (finishCurrent) {
                finish();
            }
        }
    }

    public void startRootDeviceLockActivity(boolean finishCurrent, boolean newTask) {
        if (!this.getClass().getName().equals(RootDeviceLockActivity.class.getName())) {
            // The explicit class decides which screen opens; the ACTION_VIEW action is simply
            // passed along in the intent.
            Intent frontDoorIntent = new Intent(Intent.ACTION_VIEW);
            frontDoorIntent.setClass(this, RootDeviceLockActivity.class);
            if (newTask) {
                frontDoorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(frontDoorIntent);
            if (finishCurrent) {
                finish();
            }
        }
    }

    public void startDisclaimerActivity(boolean finishCurrent, boolean newTask) {
        if (!this.getClass().getName().equals(DisclaimerActivity.class.getName())) {
            Intent frontDoorIntent = new Intent(this, DisclaimerActivity.class);
            if (newTask) {
                frontDoorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // The disclaimer URL and version are read from SessionPreferences at the moment of
            // starting and passed as EXTRA_URL and EXTRA_VERSION.
            frontDoorIntent.putExtra("EXTRA_URL", SessionPreferences.getDisclaimerUrl(getApplicationContext()));
            frontDoorIntent.putExtra("EXTRA_VERSION", SessionPreferences.getDisclaimerVersion(getApplicationContext()));
            startActivity(frontDoorIntent);
            if (finishCurrent) {
                finish();
            }
        }
    }

    /* Password change/reset related methods */

    public void startPasswordReset() {
        // Opens the change-password screen in a new cleared task with EXTRA_MODE 1 and finishes
        // this one.
        startChangePasswordActivity(true, true, 1);
    }

    /**
     * A one-button prompt whose OK leads to requestPasswordReset, which asks again, so a reset
     * takes two confirmations.
     */
    public void confirmPasswordReset(final AccountInfo account, final User user) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_prompt_password_reset_when_session_invalid)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPasswordReset(account, user);
                    }
                })
                .show();
    }

    public void startChangePasswordActivity(boolean finishCurrent, boolean newTask, int mode) {
        if (!this.getClass().getName().equals(ChangePasswordActivity.class.getName())) {
            Intent i = new Intent(this, ChangePasswordActivity.class);
            if (newTask) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            i.putExtra("EXTRA_MODE", mode);
            startActivity(i);
            if (finishCurrent) {
                finish();
            }
        }
    }

    /**
     * The message is built from user.getUsername(), so user must be non-null; that username
     * becomes the email parameter of the request. Tapping No does nothing.
     */
    public void requestPasswordReset(final AccountInfo account, final User user) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.message_confirm_password_reset, user.getUsername()))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PasswordResetTask(account, user.getUsername()).execute();
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    /**
     * An inner task tied to this activity: onPreExecute and onPostExecute run on the main thread
     * and doInBackground on a worker thread. An AsyncTask runs only once, so each request needs a
     * new instance.
     */
    class PasswordResetTask extends AsyncTask<Void, Void, HttpResponse> {
        private AccountInfo account;
        private String email;

        public PasswordResetTask(AccountInfo account, String email) {
            this.account = account;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected HttpResponse doInBackground(Void... data) {
            HashMap<String, String> params = new HashMap<>();
            // comID is sent only when getComId() is non-empty; account itself must be non-null.
            if (!TextUtils.isEmpty(account.getComId())) {
                params.put("comID", account.getComId());
            }
            params.put("email", email);
            return ApiClient.post(ApiEndpoints.buildUrl("teamwork/public-api/password/change"), params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            handleResetResponse(response);
        }

        /**
         * Hides the progress dialog, then shows exactly one dialog. A null response, or one
         * without an error code, shows the generic network error; otherwise ErrorMessages turns
         * the code into text.
         */
        protected void handleResetResponse(HttpResponse response) {
            hideProgress();
            if (response != null && response.isSuccess()) {
                new AlertDialog.Builder(BaseActivity.this)
                        .setMessage(R.string.message_password_reset_request_success)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            } else {
                String msg;
                if (response == null || response.getErrorCode() == null) {
                    msg = getString(R.string.error_network);
                } else {
                    msg = ErrorMessages.getMessageForCode(getApplicationContext(), response.getErrorCode());
                }
                new AlertDialog.Builder(BaseActivity.this)
                        .setMessage(msg)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            }
        }
    }

    /**
     * One ProgressDialogFragment per activity, created on first use and reused for every show,
     * update and hide.
     */
    private ProgressDialogFragment progressDialog;

    private ProgressDialogFragment getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
        }
        return progressDialog;
    }

    public void showProgress() {
        showProgressMessage(null);
    }

    /**
     * Does nothing once the activity is finishing; otherwise it posts to the main thread, so
     * callers on any thread can use it. A dialog that is already showing keeps its current
     * message, so a second call neither stacks a dialog nor changes the text; a null message uses
     * R.string.inprogress.
     */
    public void showProgressMessage(final String message) {
        if (isFinishing()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment pdf = getProgressDialog();
                if (pdf != null && !pdf.isShowing()) {
                    if (message != null) {
                        pdf.storeMessage(message);
                        pdf.show(getSupportFragmentManager(), "ProgressDialogFragment");
                    } else {
                        pdf.storeMessage(getString(R.string.inprogress));
                        pdf.show(getSupportFragmentManager(), "ProgressDialogFragment");
                    }
                }
            }
        });
    }

    /**
     * Changes the text only while isShowing() is true; an update sent at any other time is
     * dropped.
     */
    public void updateProgressMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment pdf = getProgressDialog();
                if (pdf != null && pdf.isShowing()) {
                    pdf.updateMessage(message);
                }
            }
        });
    }

    /**
     * Posted like the show, so a hide called right after a show runs after it;
     * dismissAllowingStateLoss lets the dismissal go through even after the activity's state has
     * been saved.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment pdf = getProgressDialog();
                if (pdf != null && pdf.isShowing()) {
                    pdf.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Attaches the banner to R.id.snackbarContainer when the layout has one, otherwise to the
     * first child of the content view. Each call overwrites the snackbar field, and any exception,
     * including a null state reaching the switch, is printed and swallowed.
     */
    protected void showConnectionSnackbar(final ConnectionState state, final Exception ex) {
        try {
            View activityView = findViewById(R.id.snackbarContainer);
            if (activityView == null) {
                ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
                if (viewGroup != null) {
                    activityView = viewGroup.getChildAt(0);
                }
            }
            if (activityView != null) {
                switch (state) {
                    // CONNECTED shows briefly; CONNECTING and DISCONNECTED stay until dismissed;
                    // any other state shows nothing.
                    case CONNECTED:
                        snackbar = Snackbar.make(activityView, R.string.connection_connected, Snackbar.LENGTH_LONG);
                        snackbar.show();
                        break;
                    case CONNECTING:
                        snackbar = Snackbar.make(activityView, R.string.connection_connecting, Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                        break;
                    case DISCONNECTED:
                        // Without an ApiException2, including a null ex, the single line is shown.
                        // Code 100 adds a second line, and any other code gives the single line.
                        String message = this.getString(R.string.connection_disconnected);
                        if (ex != null && ex instanceof ApiException2) {
                            int code = ((ApiException2) ex).getErrorCode();
                            switch (code) {
                                case 100:
                                    message = this.getString(R.string.connection_disconnected) + "\n" + this.getString(R.string.connection_disconnected_notification_not_available);
                                    break;
                                default:
                                    message = this.getString(R.string.connection_disconnected);
                                    break;
                            }
                        }
                        snackbar = Snackbar.make(activityView, message, Snackbar.LENGTH_INDEFINITE);
                        // Retry dismisses the banner and asks the application to reconnect,
                        // passing this activity.
                        snackbar.setAction(R.string.connection_retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();

                                BaseActivity.this.getApp().reconnect(BaseActivity.this);
                            }
                        });
                        snackbar.show();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showMessage, but the caller chooses whether the connection banner comes back
     * afterwards.
     */
    public void showMessageWithPersistence(String message, int length, final boolean persistent) {
        showActionMessageWithPersistence(message, length, null, null, persistent);
    }

    /**
     * A plain message with no action; persistence is on, so an indefinite connection banner is
     * restored after it.
     */
    public void showMessage(String message, int length) {
        showActionMessage(message, length, null, null);
    }

    public void showActionMessage(String message, int length, String actionText, final ActionCallback actionCallback) {
        showActionMessageWithPersistence(message, length, actionText, actionCallback, true);
    }

    /**
     * Uses the same container lookup as the connection banner. A newly shown Snackbar takes the
     * place of the one on screen, so when persistent is true the dismissal callback shows the
     * connection banner again if it is indefinite (CONNECTING or DISCONNECTED). A LENGTH_LONG
     * CONNECTED banner is not brought back.
     */
    public void showActionMessageWithPersistence(String message, int length, String actionText, final ActionCallback actionCallback, final boolean persistent) {
        try {
            View activityView = findViewById(R.id.snackbarContainer);
            if (activityView == null){
                ViewGroup viewGroup = (ViewGroup)findViewById(android.R.id.content);
                if (viewGroup != null) {
                    activityView = viewGroup.getChildAt(0);
                }
            }
            if (activityView != null) {
                messageSnackbar = Snackbar.make(activityView, message, length);
                // With empty or null action text no action is added, so actionCallback is never
                // called.
                if(!TextUtils.isEmpty(actionText)) {
                    messageSnackbar.setAction(actionText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (actionCallback != null){
                                actionCallback.onAction();
                            }
                        }
                    });
                }
                messageSnackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (persistent) {
                            if (BaseActivity.this.snackbar != null && BaseActivity.this.snackbar.getDuration() == Snackbar.LENGTH_INDEFINITE) {
                                BaseActivity.this.snackbar.show();
                            }
                        }
                    }
                });
                // Raises the limit to 3 text lines; the text view is found through the design
                // library's snackbar_text id.
                TextView snackbarTextView = (TextView) messageSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                snackbarTextView.setMaxLines(3);
                messageSnackbar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onSessionReady and onSessionCleared are empty here, like onUpdate and onApiResponse below;
     * subclasses override the ones they need.
     */
    @Override
    public void onSessionReady() {

    }

    @Override
    public void onSessionCleared() {

    }

    /**
     * Posted to the main thread. The dialog cannot be cancelled, so its OK, which opens login in a
     * new cleared task and finishes this screen, is the only way out.
     */
    @Override
    public void showRelogDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setMessage(R.string.error_session_invalid)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startLoginActivity(true, true, null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    @Override
    public void onUpdate(AuthCredential cachedCredential, LoginResult loginResult) {

    }

    @Override
    public void onApiResponse(HttpResponse response) {

    }

    /**
     * The Linked check runs when the event arrives, not when the posted banner later runs.
     */
    @Override
    public void onStateChanged(Connection connection, final ConnectionState state, final Exception ex) {
        // The banner only appears for Linked accounts. The listeners run on the connection's
        // thread, so the banner, like the error handling below, is posted to the main thread.
        if (getAppState() == AccountState.Linked) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showConnectionSnackbar(state, ex);
                }
            });
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only DISCONNECTED with an ApiException2 acts, and codes not listed here do
                // nothing. A screen that is finishing leaves it to the screens that stay, so one
                // change is handled once (a second wipe screen would start otherwise).
                if (state == ConnectionState.DISCONNECTED && ex != null && ex instanceof ApiException2 && !isFinishing()) {
                    // Each dialog below cannot be cancelled, and its OK opens login in a new
                    // cleared task. Code 1 opens the session-inactive screen with the alert flag
                    // set instead of a dialog; 2 and 6 share the session-invalid message; 3, 4 and
                    // 7 each have their own message; 5 pauses the connection and clears the
                    // session before the wipe screen opens.
                    int code = ((ApiException2) ex).getErrorCode();
                    switch (code) {
                        case 1:
                            Bundle params = new Bundle();
                            AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                            User u = SessionPreferences.getCurrentUser(getApplicationContext());
                            params.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().serialize(new Account(u, accountInfo)));
                            params.putInt("EXTRA_ACTION", 1);
                            params.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", true);
                            startSessionInactiveActivity(true, params, null);
                            break;
                        case 2:
                        case 6:
                            new AlertDialog.Builder(BaseActivity.this)
                                    .setMessage(R.string.error_session_invalid)
                                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            startLoginActivity(true, true, null);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            break;
                        case 3:
                            new AlertDialog.Builder(BaseActivity.this)
                                    .setMessage(R.string.error_app_session_terminate_account_locked)
                                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            startLoginActivity(true, true, null);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            break;
                        case 4:
                            new AlertDialog.Builder(BaseActivity.this)
                                    .setMessage(R.string.error_app_session_terminate_account_blocked)
                                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            startLoginActivity(true, true, null);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            break;
                        case 7:
                            new AlertDialog.Builder(BaseActivity.this)
                                    .setMessage(R.string.error_app_session_terminate_account_verify_failed)
                                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            startLoginActivity(true, true, null);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            break;
                        case 5:
                            getApp().pauseConnection();
                            getApp().clearCurrentSession();
                            startDeviceWipeActivity(true);
                            break;
                    }
                }
            }
        });
    }
}
