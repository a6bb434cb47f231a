/*
 * Re-authenticates a saved account whose session is no longer active, showing its avatar and a
 * picker of saved accounts, then logging in again with the stored token or username and password.
 * onCreate reads the account and the requested action. On the first start only, onStart then runs
 * a fingerprint check, an immediate reconnect or an invalid-session alert. loginWithSavedAccount
 * shows the loading state and asks the app to log in after a short delay. The result comes back
 * through onUpdate, which can block on a lock that onSessionReady signals. Success persists the
 * session, starts the messaging services, syncs and routes onward; failure maps error codes to
 * dialogs or other screens.
 */
package com.allara.teamwork.ui.landing;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.AppInitializer;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.notification.gcm.GcmManager;
import com.allara.teamwork.sso.SsoHandler;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.view.AccountSpinner;
import com.allara.teamwork.ui.view.CircularImageView;
import com.allara.teamwork.ui.setting.security.FingerprintAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AuthCredential;
import unnamed.LoginCredential;
import unnamed.AccountInfo;
import unnamed.Domain;
import unnamed.VersionInfo;
import unnamed.User;
import unnamed.SessionPreferences;
import unnamed.DeepLinks;
import unnamed.EnrollDialog;
import unnamed.TwoStepVerification;
import unnamed.TwoStepVerificationDialog;
import unnamed.LetterAvatarDrawable;
import unnamed.UrlOpener;
import unnamed.PermissionHelper;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;
import unnamed.ErrorMessages;
import unnamed.ApiJsonParser2;
import org.jetbrains.annotations.NotNull;
import unnamed.Account;
import unnamed.DeviceInfo;
import unnamed.ApiError;
import unnamed.HttpResponse;
import unnamed.Connection;
import unnamed.LoginResult;
import unnamed.TokenLoginRequest;

public class SessionInactiveActivity extends BaseActivity {

    /**
     * Request code passed when loginWithSavedAccount asks for phone and storage permissions;
     * onRequestPermissionsResult reacts only to this code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * Key for the account serialized as JSON, read from the launch intent and also written to and
     * read from the saved-instance Bundle.
     */
    public static final String EXTRA_TB_ACCOUNT = "EXTRA_TB_ACCOUNT";
    /**
     * Key for one of the ACTION_ constants; when absent the action is -1, which matches none of
     * them, so onStart starts no flow and the delayed login runnable calls no login.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_MAIN_BUNDLE = "EXTRA_MAIN_BUNDLE";
    /**
     * Key for a Parcelable Intent that redirectAfterLogin starts in place of the main screen.
     */
    public static final String EXTRA_REDIRECT_INTENT = "EXTRA_REDIRECT_INTENT";
    /**
     * Key for the auto-login flag: when set, the fingerprint prompt is skipped and the
     * invalid-session alert is replaced by an immediate login.
     */
    public static final String EXTRA_FLAG_AUTO_LOGIN = "EXTRA_FLAG_AUTO_LOGIN";
    /**
     * Key for whether the invalid-session alert is shown; an intent without it counts as true.
     */
    public static final String EXTRA_FLAG_ALERT_SESSION_INVALID = "EXTRA_FLAG_ALERT_SESSION_INVALID";

    /**
     * ACTION_VERIFY passes true as login's third argument, while ACTION_RECONNECT and
     * ACTION_SHOW_INVALID pass false.
     */
    public static final int ACTION_VERIFY = 0;
    public static final int ACTION_SHOW_INVALID = 1;
    public static final int ACTION_RECONNECT = 2;

    private TextView nameView;
    private CircularImageView avatarView;
    private LinearLayout formContainer;
    private AccountSpinner accountSpinner;
    private Button continueButton;
    private LinearLayout progressContainer;
    /**
     * Account being re-authenticated. A row picked in the spinner replaces it. Some login error
     * codes swap it for another saved account or set it to null. onStart reads its user directly,
     * so the intent extra or saved state must supply it.
     */
    private Account currentSession;
    private int action;
    private boolean autoLogin = false;
    /**
     * True between the start of a login and its result; while set, the back key is ignored and
     * loginWithSavedAccount does nothing.
     */
    private boolean loading;
    /**
     * Limits onStart's action dispatch to the first start of this instance; later starts, such as
     * returning from the background, only refresh the avatar and picker. It is not saved, so a
     * recreated activity dispatches again.
     */
    private boolean firstStart = true;
    /**
     * Read from the intent in onCreate; the field default matches the intent default.
     */
    private boolean alertSessionInvalid = true;

    private FingerprintAuth fingerprintAuth;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Login continues only when every requested permission was granted.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
                // An empty result array, as when the request is interrupted, counts as not
                // granted, so no login follows.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                // keep going
                if (granted) {
                    // Retries the whole login path; loginWithSavedAccount checks the permissions
                    // again before it proceeds.
                    loginWithSavedAccount();
                }
            }
        }

    }

    /**
     * Monitor shared by onSessionReady and onUpdate, so a login result that arrives before the
     * app's service exists can wait for it.
     */
    private final Object lock = new Object();

    @Override
    public void onSessionReady() {

        // notify wakes one thread waiting in onUpdate; with no waiter the signal has no effect.
        synchronized (lock) {
            lock.notify();
        }

    }

    @Override
    public void onSessionCleared() {

    }

    @Override
    public void onApiResponse(HttpResponse response) {

    }

    /**
     * Handles every login result, both from the app's login and from the two-step verification
     * dialog below. UI changes are posted through handler rather than made directly on the calling
     * thread.
     */
    @Override
    public void onUpdate(final AuthCredential authCredential, final LoginResult loginResponse) {

        // wait for service ready
        synchronized (lock) {
            // Blocks only when the service is still null, until onSessionReady notifies. An
            // interrupt is printed and processing continues.
            if (getApp().getService() == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // A null response or one not marked successful goes to the error branch at the end.
        if (loginResponse != null && loginResponse.isSuccess()) {
            final AccountInfo accountInfo = ApiJsonParser2.parseSession(authCredential, loginResponse.getResponse());
            final User user = ApiJsonParser2.parseUserInfo(loginResponse.getResponse());

            // update the terms of use
            VersionInfo versionInfo = ApiJsonParser2.parseTerms(loginResponse.getResponse());
            if (versionInfo != null) {
                // The stored disclaimer version is compared with the agreed version after the
                // sync, to decide whether the disclaimer screen comes first.
                SessionPreferences.setDisclaimerUrl(this.getApplicationContext(), versionInfo.getUrl());
                SessionPreferences.setDisclaimerVersion(this.getApplicationContext(), versionInfo.getVersion());
            }

            Domain domain = ApiJsonParser2.parseVersionInfo(loginResponse.getResponse());
            if (domain != null) {

                String appVersionName = DeviceInfo.getAppVersionName(getApplicationContext());
                // The latest-version record is saved only when that version is newer than this
                // app. A version not saved before resets the acknowledgement, so the user is told
                // about it once.
                if (DeviceInfo.isVersionNewer(appVersionName, domain.getName())) {
                    // Example: if the saved record names 1.3 and the response names 1.4, the
                    // record is overwritten and the acknowledgement reset to false. If the
                    // response names 1.3 again, nothing is written, so an earlier acknowledgement
                    // stays.
                    Domain savedDomain = SessionPreferences.getLatestVersionInfo(getApplicationContext());
                    if (savedDomain == null || !savedDomain.getName().equals(domain.getName())) {
                        // update saved value
                        SessionPreferences.setLatestVersionInfo(getApplicationContext(), domain);
                        SessionPreferences.setUserAcknowledgeLatestVersion(getApplicationContext(), false);
                    }
                }

            } else {
                // A response without a latest version removes the saved record.
                SessionPreferences.clearLatestVersionInfo(getApplicationContext());
            }

            // restore saved credentials
            HashMap<Integer, Account> accounts = SessionPreferences.getAccountsMap(getApplicationContext());
            // Saved accounts are keyed by tbId. A response without username or password takes them
            // from the stored account, so later reconnects in loginWithSavedAccount can still
            // build a LoginCredential.
            Account account = accounts.get(accountInfo.getTbId());
            if (account != null) {
                if (TextUtils.isEmpty(accountInfo.getUsername()) && !TextUtils.isEmpty(account.getAccountInfo().getUsername())) {
                    accountInfo.setUsername(account.getAccountInfo().getUsername());
                }

                if (TextUtils.isEmpty(accountInfo.getPassword()) && !TextUtils.isEmpty(account.getAccountInfo().getPassword())) {
                    accountInfo.setPassword(account.getAccountInfo().getPassword());
                }
            }

            // check for user profile
            String blockAppAccessValue = user.getPropertiesMapping().get("blockAppAccess");
            // Only the value Y, in any letter case, blocks access; a missing, empty or other value
            // lets the login proceed.
            Boolean blockAppAccess = !TextUtils.isEmpty(blockAppAccessValue)
					&& blockAppAccessValue.equalsIgnoreCase("Y");

            if (blockAppAccess) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Leaves the loading state so the form is back behind the blocking dialog.
                        showLoadingState(currentSession.getUser(), false);

                        // block user access to app
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(SessionInactiveActivity.this)
                                        .setMessage(getString(R.string.blocked_login))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // On OK, the connection is paused and the current
                                                // session cleared before logout is called with the
                                                // account's id, app key and access token.
                                                getApp().pauseConnection();
                                                getApp().clearCurrentSession();
                                                getApp().logout(accountInfo.getTbId(),
										                accountInfo.getAppKey(), accountInfo.getAccessTokenValue());

                                            }
                                        });

                        builder.show();

                    }

                });

            } else {

                // save login data
                SessionPreferences.setAppInactive(getApplicationContext(), false);
                // Stores the new session and user as current and clears the need-auto-login flag
                // before anything else starts.
                SessionPreferences.setCurrentSessionInfo(getApplicationContext(), accountInfo);
                SessionPreferences.setCurrentUser(getApplicationContext(), user);

                SessionPreferences.setNeedAutoLogin(getApplicationContext(), false);

                // persist account data
                HashMap<Integer, Account> accountsMap = SessionPreferences.getAccountsMap(getApplicationContext());
                // put replaces any earlier entry for the same tbId, so the saved map keeps one
                // account per id, now with the fresh user and credentials.
                accountsMap.put(accountInfo.getTbId(), new Account(user, accountInfo));
                SessionPreferences.setAccountsMap(getApplicationContext(), accountsMap);

                // flush stores
                getApp().flushStores();

                // bind data to services
                getApp().openConversationDb(accountInfo);
                // The services start in dependency order: the message sender takes the
                // conversation database, the push receiver takes the sender, the sync manager
                // takes the push receiver, and bindDataBridge takes all four. Each call therefore
                // has to come after the ones whose objects it reads.
                getApp().startMessageSender(accountInfo, getApp().getService(),
                        getApp().getConversationDb());
                getApp().startPushReceiver(accountInfo, getApp().getService(),
                        getApp().getMessageSender(), getApp().getConversationDb());
                getApp().startSyncManager(accountInfo, getApp().getService(),
                        getApp().getPushReceiver(), getApp().getConversationDb());
                getApp().bindDataBridge(getApp().getConversationDb(), getApp().getSyncManager(),
                        getApp().getMessageSender(), getApp().getPushReceiver());
                getApp().startRecentFabHelper(accountInfo);

                // The full sync is posted through handler; everything after it runs in its
                // callback.
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // do full sync
                        getApp().fullSync(accountInfo, new TeamworkApplication.SyncCallback() {

                            // The success flag is not read, so GCM registration, connecting and
                            // routing run after any sync result.
                            @Override
                            public void onResult(boolean success) {

                                // register GCM
                                GcmManager.registerGcm(getApplicationContext(), accountInfo);

                                // connect
                                getApp().connect(accountInfo);

                                // SSO: schedule credential check
                                if (TextUtils.isEmpty(accountInfo.getAuthToken())) {
                                    // Scheduled only for accounts without an auth token.
                                    SsoHandler.scheduleNextCredentialCheck(getApp());
                                }

                                // perform configuration update in background thread
                                new Thread(new Runnable() {

                                    // The transitional messages and configuration load on a new
                                    // thread, so routing below does not wait for them.
                                    @Override
                                    public void run() {

                                        // load transitional message data
                                        getApp().loadTransitionStateMessages();

                                        // update conversation config
                                        AppInitializer.initialize(getApp(), accountInfo);

                                    }

                                }).start();

                                // check if we need to show the disclaimer
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Routing order: the disclaimer wins whenever the stored
                                        // version exceeds the agreed one; next a required password
                                        // change; otherwise the normal redirect. Example: stored 3
                                        // and agreed 2 opens the disclaimer even if the password
                                        // must change.
                                        if (SessionPreferences.getDisclaimerVersion(SessionInactiveActivity.this) >
                                                SessionPreferences.getDisclaimerAgreeVersion(SessionInactiveActivity.this)) {
                                            startDisclaimerActivity(true, true);

                                        } else if (user.isRequireUpdatePassword()) {

                                            String changePasswordType = getApp().getConfigStore().getApplicationConfig(
                                                    accountInfo.getTbId()).getConfig("CHANGE_PWD_TYPE");
                                            // Only the config value instantly opens the reset
                                            // screen at once. A null or any other value asks the
                                            // user first through confirmPasswordReset.
                                            if (changePasswordType != null && changePasswordType.equals("instantly")) {

                                                startPasswordReset();

                                            } else {

                                                confirmPasswordReset(accountInfo, user);
                                            }

                                        } else {
                                            redirectAfterLogin(accountInfo);
                                        }
                                    }

                                });
                            }

                        });
                    }

                });

            }

        } else {
            // handle error
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Every failure first leaves the loading state, so the form and Continue
                    // button are usable again.
                    showLoadingState(currentSession.getUser(), false);

                    if (loginResponse != null) {
                        // A failure detail is read only when the session field holds an ApiError;
                        // any other value, like a null response, gets the generic login error
                        // message.
                        if (loginResponse.getSession() != null
                                && loginResponse.getSession() instanceof ApiError) {

                            final ApiError errorInfo = (ApiError) loginResponse.getSession();

                            // intercept certain error codes
                            switch (errorInfo.getMessageCode()) {

                                // These codes pause the connection and drop the failed account. If
                                // it is the stored current session, that session is cleared and
                                // another stored one is chosen. Otherwise only the failed account
                                // leaves the saved map and the latest account is chosen. With no
                                // stored session at all, the login screen opens right away.
                                case 200:
                                case 201:
                                case 213:
                                case 217:
                                case 234:
                                case 235: {

                                    getApp().pauseConnection();

                                    AccountInfo latestInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                                    if (latestInfo == null) {
                                        startLoginActivity(true, true, null);

                                    } else {
                                        if (currentSession.getAccountInfo().getTbId() == latestInfo.getTbId()) {
                                            // clear current session
                                            getApp().clearCurrentSession();

                                            // check for other accounts
                                            AccountInfo anyAccount = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                                            // Preferences are read again after clearing. A null
                                            // result means no account remains, so the dialog's OK
                                            // later opens the login screen.
                                            if (anyAccount == null) {
                                                currentSession = null;
                                            } else {
                                                HashMap<Integer, Account> accounts =
                                                        SessionPreferences.getAccountsMap(getApplicationContext());
                                                currentSession = accounts.get(anyAccount.getTbId());
                                            }

                                        } else {
                                            // remove account
                                            HashMap<Integer, Account> accounts = SessionPreferences.getAccountsMap(
                                                    getApplicationContext());
                                            // Removes by tbId and writes the map back, so the
                                            // failed account no longer appears in the picker.
                                            accounts.remove(currentSession.getAccountInfo().getTbId());
                                            SessionPreferences.setAccountsMap(getApplicationContext(), accounts);

                                            currentSession = getApp().getLatestAccount();
                                        }
                                    }

                                    // The dialog cannot be cancelled. OK either reloads the avatar
                                    // and picker for the replacement account or opens the login
                                    // screen when none remains.
                                    AlertDialog.Builder errorBuilder =
                                            new AlertDialog.Builder(SessionInactiveActivity.this)
                                                    .setMessage(
                                                            ErrorMessages.getMessageForCode(
                                                                    SessionInactiveActivity.this.getApplicationContext(), errorInfo))
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.ok, new DialogInterface
                                                            .OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            if (currentSession != null) {
                                                                loadAvatar(currentSession.getUser());
                                                                setupAccountSpinner(currentSession);

                                                            } else {
                                                                startLoginActivity(true, true, null);
                                                            }
                                                        }
                                                    });

                                    errorBuilder.show();

                                    break;
                                }

                                // 232 marks the device as needing a wipe in preferences after
                                // clearing the session, then opens the wipe screen.
                                case 232: {

                                    getApp().pauseConnection();
                                    getApp().clearCurrentSession();

                                    // block again
                                    SessionPreferences.setNeedWipeDevice(getApplicationContext(), true);

                                    startDeviceWipeActivity(true);
                                    break;
                                }

                                // 241 shows the enrollment dialog only when the extra info holds a
                                // non-empty enrollUrl; org.json's optString gives an empty string
                                // for a missing key, so nothing is shown then.
                                case 241: {
                                    JSONObject extraInfo = errorInfo.getExtraInfo();
                                    if (extraInfo != null) {
                                        String enrollUrl = extraInfo.optString("enrollUrl");

                                        if (!TextUtils.isEmpty(enrollUrl)) {
                                            EnrollDialog dialog = EnrollDialog.Companion.newInstance(enrollUrl);
                                            dialog.show(getSupportFragmentManager(), EnrollDialog.class.getSimpleName());
                                        }
                                    }
                                    break;
                                }

                                // 242 opens two-step verification built from the extra info. The
                                // dialog's result is passed back into onUpdate with its own
                                // credential, so it goes through the same success and error
                                // handling as the first login.
                                case 242: {
                                    JSONObject extraInfo = errorInfo.getExtraInfo();
                                    if (extraInfo != null) {
                                        TwoStepVerification appType = TwoStepVerification.CREATOR.fromJson(extraInfo);

                                        TwoStepVerificationDialog twoStepVerificationDialog =
                                                TwoStepVerificationDialog.Companion.newInstance(appType, authCredential);
                                        twoStepVerificationDialog.setLoginListener(new TwoStepVerificationDialog.OnLoginListener() {
                                            @Override
                                            public void onLoginResponse(@NotNull AuthCredential authCredential, @NotNull LoginResult loginResponse) {
                                                SessionInactiveActivity.this.onUpdate(authCredential, loginResponse);
                                            }
                                        });
                                        twoStepVerificationDialog.show(getSupportFragmentManager(), TwoStepVerificationDialog.class.getSimpleName());
                                    }
                                    break;
                                }

                                // 301 shows the server message; OK opens the extended message as a
                                // URL.
                                case 301:
                                    String message = errorInfo.getMessage();
                                    final String extraMessage = errorInfo.getExtMessage();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(SessionInactiveActivity.this)
                                            .setMessage(message)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    UrlOpener.openUrl(SessionInactiveActivity.this, extraMessage);

                                                }
                                            });

                                    builder.show();
                                    break;

                                // Any other code gets the text ErrorMessages derives from it; OK
                                // only dismisses.
                                default:
                                    // refined error message
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SessionInactiveActivity.this)
                                            .setMessage(ErrorMessages.getMessageForCode(SessionInactiveActivity.this.getApplicationContext(), errorInfo))
                                            .setPositiveButton(R.string.ok, null);
                                    builder1.show();
                                    break;
                            }

                        } else {

                            // generic error message
                            AlertDialog.Builder builder = new AlertDialog.Builder(SessionInactiveActivity.this)
                                    .setMessage(getString(R.string.login_error_msg))
                                    .setPositiveButton(R.string.ok, null);

                            builder.show();
                        }
                    } else {

                        // generic error message
                        AlertDialog.Builder builder = new AlertDialog.Builder(SessionInactiveActivity.this).setMessage(getString(
                                R.string.login_error_msg)).setPositiveButton(R.string.ok, null);


                        builder.show();
                    }
                }

            });

        }

    }

    /**
     * Wires the views and reads the extras. The fingerprint helper is created last, after the
     * views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Saved state wins over the intent, so an account picked in the spinner before recreation
        // is kept instead of the one originally passed in.
        if (savedInstanceState != null) {
            String accountData = savedInstanceState.getString(EXTRA_TB_ACCOUNT);
            if (!TextUtils.isEmpty(accountData)) {
                currentSession = ServiceLocator.getJsonHelper()
                        .fromJson(accountData, Account.class);
            }
        } else {
            String accountData = intent.getStringExtra(EXTRA_TB_ACCOUNT);
            if (!TextUtils.isEmpty(accountData)) {
                currentSession = ServiceLocator.getJsonHelper()
                        .fromJson(accountData, Account.class);
            }
        }

        // Action and flags always come from the intent, including after recreation.
        action = intent.getIntExtra(EXTRA_ACTION, -1);
        autoLogin = intent.getBooleanExtra(EXTRA_FLAG_AUTO_LOGIN, false);
        alertSessionInvalid = intent.getBooleanExtra(EXTRA_FLAG_ALERT_SESSION_INVALID, true);
        setContentView(R.layout.activity_session_inactive);

        nameView = (TextView) findViewById(R.id.txt_name);
        avatarView = (CircularImageView) findViewById(R.id.img_avatar);
        accountSpinner = new AccountSpinner(this.findViewById(R.id.accountSpinner));
        continueButton = (Button) findViewById(R.id.btn_continue);
        // Continue re-runs the fingerprint or login path; showLoadingState disables it while a
        // login is running.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFingerprintAuth();
            }
        });
        formContainer = (LinearLayout) findViewById(R.id.lyt_form);
        progressContainer = (LinearLayout) findViewById(R.id.lyt_loading);

        fingerprintAuth = new FingerprintAuth(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saves the current account, which may differ from the launch extra after a spinner
        // choice, as JSON under the same key onCreate reads.
        outState.putString(EXTRA_TB_ACCOUNT,
                ServiceLocator.getJsonHelper().toJson(currentSession));
    }

    @Override
    protected void redirectByAppState() {

        // Only a device needing a wipe or an unsafe device leaves this screen; every other state
        // keeps it.
        switch (getAppState()) {
            case DeviceNeedWipe:
                startDeviceWipeActivity(true);
                break;
            case DeviceUnsafe:
                startRootDeviceLockActivity(true, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void showConnectionSnackbar(Connection.ConnectionState state, Exception e) {

        // no snackbar needed here
    }

    @Override
    public void onBackPressed() {

        // While a login is running the back key is ignored, so the screen cannot be left with a
        // login pending.
        if (!loading) {
            super.onBackPressed();
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onStart() {

        super.onStart();

        // setup UI
        loadAvatar(currentSession.getUser());
        // Runs on every start so the avatar and picker follow the current account.
        setupAccountSpinner(currentSession);

        // fingerprint flow
        if (firstStart) {

            // Verify goes through the optional fingerprint check, reconnect logs in directly, and
            // show-invalid alerts or auto-logs in depending on the flags.
            if (action == ACTION_VERIFY) {
                startFingerprintAuth();

            } else if (action == ACTION_RECONNECT) {
                loginWithSavedAccount();

            } else if (action == ACTION_SHOW_INVALID) {
                showSessionInvalidAlert();
            }

            firstStart = false;
        }
    }

    /**
     * The fingerprint prompt is used only when auto-login is off and fingerprint is enabled;
     * otherwise login starts directly. Failure and error both pause the connection and open the
     * login screen with EXTRA_IS_FINGERPRINT_FAIL set to true.
     */
    private void startFingerprintAuth() {

        if (!autoLogin && fingerprintAuth.isFingerprintEnabled()) {
            fingerprintAuth.authenticate(getSupportFragmentManager(),
                    new FingerprintAuth.FingerprintCallback() {

                        @Override
                        public void onSuccess() {

                            loginWithSavedAccount();
                        }

                        @Override
                        public void onFailure() {

                            getApp().pauseConnection();
                            Bundle extras = new Bundle();
                            extras.putBoolean("EXTRA_IS_FINGERPRINT_FAIL", true);
                            startLoginActivity(true, true, extras);
                        }

                        @Override
                        public void onError() {

                            getApp().pauseConnection();
                            Bundle extras = new Bundle();
                            extras.putBoolean("EXTRA_IS_FINGERPRINT_FAIL", true);
                            startLoginActivity(true, true, extras);
                        }

                    });
        } else {
            loginWithSavedAccount();
        }
    }

    /**
     * With auto-login the alert is skipped and login starts at once. Otherwise the alert shows
     * only when the flag allows it, and the user continues with the Continue button.
     */
    private void showSessionInvalidAlert() {

        if (!autoLogin) {

            if (alertSessionInvalid) {
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(SessionInactiveActivity.this)
                        .setMessage(R.string.message_reconnect_session)
                        .setPositiveButton(R.string.ok, null).setCancelable(false);
                errorBuilder.show();
            }

        } else {
            loginWithSavedAccount();
        }
    }

    /**
     * A non-empty avatar URL is loaded as a square of the circular image size, cropped to the
     * centre, with a placeholder until it arrives. Without one, a letter avatar is drawn from the
     * user's tbId and display name.
     */
    private void loadAvatar(User user) {

        // load avatar
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.circular_image_size);
        if (!TextUtils.isEmpty(user.getAvatarUrl())) {
            ServiceLocator.getImageLoader(getApplicationContext())
                    .load(user.getAvatarUrl())
                    .placeholder(ViewUtils.getCheckDrawable(getResources()))
                    .resize(avatarSize, avatarSize).centerCrop().into(avatarView);
        } else {
            // default to avatar
            avatarView.setImageDrawable(new LetterAvatarDrawable(this,
                    avatarSize,
                    user.getTbId(),
                    false,
                    user.getDisplayName()));
        }

    }

    /**
     * Fills the picker with saved accounts, newest first, selects the given account and makes
     * later picks replace currentSession. An empty or null list leaves the picker with no rows.
     */
    private void setupAccountSpinner(final Account selected) {

        // populate eligible accounts
        final ArrayList<Account> accounts = SessionPreferences.getAccounts(getApplicationContext());

        // sort accounts (newest first)
        CharSequence[] accountNames;
        if (accounts != null && accounts.size() > 0) {

            Collections.sort(accounts, new Comparator<Account>() {

                @Override
                public int compare(Account lhs, Account rhs) {

                    // An account without an access token is dated now, so it sorts ahead of every
                    // refreshed one. Example: refresh times 100 and 200 plus one without a token
                    // give the order no-token, 200, 100.
                    Date lhsDate = lhs.getAccountInfo().getAccessToken() != null ?
                            new Date(lhs.getAccountInfo().getAccessToken().getLastRefreshDate()) : new Date();
                    Date rhsDate = rhs.getAccountInfo().getAccessToken() != null ?
                            new Date(rhs.getAccountInfo().getAccessToken().getLastRefreshDate()) : new Date();

                    // switched around for newest first
                    return rhsDate.compareTo(lhsDate);
                }

            });

            // Names are built in the same order as the sorted list, so a picker position indexes
            // accounts directly in the listener.
            accountNames = new CharSequence[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) {
                accountNames[i] = accounts.get(i).getUser().getDisplayName();
            }

        } else {
            accountNames = new CharSequence[0];
        }

        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item,
                accountNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(spinnerAdapter);

        // select row for matching account
        int selectedIndex = indexOfSession(selected, accounts);
        // Only an index above 0 is applied; index 0 is already the first row, and -1 for an
        // account not in the list also leaves the first row selected.
        if (selectedIndex > 0) {
            accountSpinner.setSelection(selectedIndex, false);
        }

        // A picked row replaces currentSession, which the next login and onSaveInstanceState then
        // use, and reloads the avatar.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // replace current account
                currentSession = accounts.get(position);
                if (currentSession != null) {
                    loadAvatar(currentSession.getUser());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }

    /**
     * Linear search by tbId that returns the first match, or -1 when none matches.
     */
    private int indexOfSession(final Account account, final ArrayList<Account> accounts) {

        int position = -1;
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getAccountInfo().getTbId() == account.getAccountInfo().getTbId()) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Swaps form and progress views and sets the loading flag. While loading the name view shows
     * the user's display name; otherwise it shows the not_available text.
     */
    private void showLoadingState(User user, boolean loading) {

        this.loading = loading;
        if (loading) {
            formContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            nameView.setText(user.getDisplayName());
            continueButton.setEnabled(false);

        } else {
            formContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            nameView.setText(R.string.not_available);
            continueButton.setEnabled(true);
        }
    }

    /**
     * Does nothing while a login is running or while requestPermissions returns false;
     * onRequestPermissionsResult calls this method again after a full grant. The login itself is
     * posted to run 500 ms after the loading state is shown.
     */
    private void loginWithSavedAccount() {

        if (!loading &&
                PermissionHelper.requestPermissions(this, PermissionHelper.getPhoneAndStoragePermissions(), REQUEST_CODE_PERMISSIONS, true)) {

            // disable view until submission is complete
            showLoadingState(currentSession.getUser(), true);

            // perform login after delay
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // An auth token takes precedence over username and password, and both add
                    // comID when one is set. With neither, login is called with a null credential.
                    AccountInfo accountInfo = currentSession.getAccountInfo();

                    // login credentials
                    AuthCredential authCredential = null;
                    if (!TextUtils.isEmpty(accountInfo.getAuthToken())) {
                        authCredential = new TokenLoginRequest(accountInfo.getAuthToken());
                        if (accountInfo.getComId() != null) {
                            authCredential.addParam("comID", accountInfo.getComId());
                        }

                    } else if (!TextUtils.isEmpty(accountInfo.getUsername())
                            && !TextUtils.isEmpty(accountInfo.getPassword())) {
                        authCredential = new LoginCredential(accountInfo.getUsername(),
                                accountInfo.getPassword());
                        if (accountInfo.getComId() != null) {
                            authCredential.addParam("comID", accountInfo.getComId());
                        }
                    }

                    // perform login
                    if (action == ACTION_VERIFY) {
                        getApp().login(authCredential, false, true);

                    } else if (action == ACTION_RECONNECT || action == ACTION_SHOW_INVALID) {
                        getApp().login(authCredential, false, false);
                    }
                }

            }, 500);
        }
    }

    /**
     * A redirect intent in the extras wins: this activity finishes and starts it. Otherwise the
     * main screen opens with the caller's bundle.
     */
    private void redirectAfterLogin(AccountInfo accountInfo) {

        Intent intent = getIntent();
        Intent redirectIntent = intent.getParcelableExtra(EXTRA_REDIRECT_INTENT);
        if (redirectIntent != null) {
            finish();
            startActivity(redirectIntent);

        } else {
            Bundle mainBundle = intent.getBundleExtra(EXTRA_MAIN_BUNDLE);

            // alert if necessary
            if (SessionPreferences.isNeedCloudAllContainers(getApplicationContext(), accountInfo.getTbId())) {
                // When the messages still have to be restored, a ToastMessage deep link is added
                // to the main bundle, which is created if the caller sent none.
                if (mainBundle == null) {
                    mainBundle = new Bundle();
                }

                HashMap<String, String> extras = new HashMap<>();
                extras.put("message", getString(R.string.msg_cloud_all_containers_failed));
                // The deep link carries the account's tbId, the ToastMessage action and the
                // failure text, stored under EXTRA_DEEP_LINK_ACTION for the main screen.
                String link = DeepLinks.buildActionLink(accountInfo.getTbId(),
                        "ToastMessage",
                        extras);
                mainBundle.putString("EXTRA_DEEP_LINK_ACTION", link);
            }

            startMainActivity(true, mainBundle);
        }

    }

}
