/*
 * Drives the sign-in screen: it collects a username, a password and an entry picked on the list
 * screen, asks for phone and storage permissions, then hands a credential to the application's
 * login, whose outcome is handled in onUpdate. A successful result is parsed into session, user,
 * terms and version data, the blockAppAccess flag is checked, and a full sync runs before the
 * session is saved and the conversation database, sender, receiver, sync manager and connection
 * are started in a fixed order. Failures become dialogs or redirects chosen by error code. The
 * redirectByAppState hook sends upgraded, wipe-pending, unsafe, invalid, inactive or linked states
 * elsewhere instead of showing the form.
 */
package com.allara.teamwork.ui.landing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.AppInitializer;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.migration.adhoc.AdhocMigrationActivity;
import com.allara.teamwork.notification.gcm.GcmManager;
import com.allara.teamwork.sso.SsoHandler;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.setting.security.FingerprintAuth;

import java.io.File;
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
import unnamed.UrlOpener;
import unnamed.PermissionHelper;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;
import unnamed.ErrorMessages;
import unnamed.ApiJsonParser2;
import unnamed.StoragePaths;
import org.jetbrains.annotations.NotNull;
import unnamed.Account;
import unnamed.Logger;
import unnamed.FileUtils;
import unnamed.DeviceInfo;
import unnamed.ApiError;
import unnamed.ApiEndpoints;
import unnamed.Connection;
import unnamed.LoginResult;

public class LoginActivity extends BaseActivity {
    /**
     * Intent extra keys: the main bundle is forwarded to the next screen, the selected entry
     * arrives as JSON, and the two booleans steer the Linked and SessionInvalid branches of
     * redirectByAppState.
     */
    public static final String EXTRA_MAIN_BUNDLE = "EXTRA_MAIN_BUNDLE";
    public static final String EXTRA_SELECTED_CC = "EXTRA_SELECTED_CC";
    public static final String EXTRA_IS_SWITCH_ACCOUNT = "EXTRA_IS_SWITCH_ACCOUNT";
    public static final String EXTRA_IS_FINGERPRINT_FAIL = "EXTRA_IS_FINGERPRINT_FAIL";

    /**
     * Request codes keep the callbacks apart: a list pick returns to onActivityResult, and both
     * permission codes return to onRequestPermissionsResult, where only the login code resubmits
     * the form.
     */
    private static final int REQUEST_SELECT_CC = 0;
    private static final int REQUEST_PERMISSION_START = 1;
    private static final int REQUEST_PERMISSION_LOGIN = 2;

    private TextView ccPlaceholder;
    private FrameLayout ccPickerContainer;
    private TextView ccNameText;
    private LinearLayout ccInfoLayout;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText hiddenEdit;
    private FrameLayout loginButton;
    private LinearLayout linkContainer;
    private FrameLayout linkButton;
    private TextView hiddenNotice;
    private TextView footerText;

    /**
     * Entry picked from the list, null until one is chosen; submitLogin sends its id as comID, and
     * login is refused while it is missing.
     */
    private LandingAccount selectedCc;

    /**
     * Created in onCreate and used only by the inactive-device dialog in redirectByAppState.
     */
    private FingerprintAuth securityPrompt;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both permission codes run the new-install cleanup once every phone and storage
        // permission is held; if any is still missing, this method does nothing.
        if ((requestCode == REQUEST_PERMISSION_START)
                || (requestCode == REQUEST_PERMISSION_LOGIN)) {
            if (PermissionHelper.hasPermissions(getApplicationContext(),
                    PermissionHelper.getPhoneAndStoragePermissions())) {
                // On a new install the whole data directory is deleted before any login, and the
                // flag is then cleared so later grants skip the deletion; the log records whether
                // the delete succeeded.
                if (SessionPreferences.isNewInstall(getApplicationContext())) {
                    File datadir = new File(StoragePaths.getTeamworkDir(getApplicationContext()));
                    boolean removed = FileUtils.deleteRecursively(datadir);
                    SessionPreferences.setNewInstall(getApplicationContext(), false);
                    Logger.info("TeamworkApplication", "Old Teamwork data detected on new install. Delete: " + removed);
                }

                // Only the login request continues, through submitLogin, which reads the form
                // again and re-enters attemptLogin now that the permissions are held.
                if (requestCode == REQUEST_PERMISSION_LOGIN) {
                    submitLogin();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list screen returns the chosen entry as a JSON string under EXTRA_CC_ITEM_SELECTED;
        // a cancelled pick, no data or an empty string leaves the current selection unchanged.
        if ((requestCode == REQUEST_SELECT_CC)
                && (resultCode == Activity.RESULT_OK)
                && (data != null)) {
            String selectedJson = data.getStringExtra("EXTRA_CC_ITEM_SELECTED");
            if (!TextUtils.isEmpty(selectedJson)) {
                selectedCc = ServiceLocator.getJsonHelper().fromJson(selectedJson, LandingAccount.class);
                showSelectedCc(selectedCc);
            }
        }

    }

    /*------------------------------------ BASE ACTIVITY HOOK ------------------------------------*/

    @Override
    public void onUpdate(final AuthCredential credential, final LoginResult response) {
        // A finishing activity drops the result; otherwise all view, dialog and preference work is
        // posted to the handler and runs there.
        if (!isFinishing()) {
            handler.post(new Runnable() {
                public void run() {
                    // Only a non-null, successful result goes through parsing and sync; a failed
                    // or null result falls to the error branch below.
                    if ((response != null) && response.isSuccess()) {
                        // acc and user are final because the sync callback and the init thread
                        // below capture them.
                        final AccountInfo acc = ApiJsonParser2.parseSession(credential, response.getResponse());
                        final User user = ApiJsonParser2.parseUserInfo(response.getResponse());

                        // Terms are optional; when present their URL and version are stored, and
                        // that version is compared below with the agreed version to decide whether
                        // the disclaimer screen opens.
                        VersionInfo terms = ApiJsonParser2.parseTerms(response.getResponse());
                        if (terms != null) {
                            SessionPreferences.setDisclaimerUrl(getApplicationContext(), terms.getUrl());
                            SessionPreferences.setDisclaimerVersion(getApplicationContext(), terms.getVersion());
                        }

                        // The saved latest-version record is replaced, and its acknowledgement
                        // reset, only when isVersionNewer accepts the installed and server names
                        // and the server name differs from the saved one. For example, a saved
                        // record named 2.3 with the server sending 2.3 writes nothing, while 2.4
                        // replaces it and resets the acknowledgement. A response without version
                        // info clears the record.
                        Domain domain = ApiJsonParser2.parseVersionInfo(response.getResponse());
                        if (domain != null) {
                            boolean isNewer = DeviceInfo.isVersionNewer(DeviceInfo.getAppVersionName(getApplicationContext()), domain.getName());
                            if (isNewer) {
                                Domain savedDomain = SessionPreferences.getLatestVersionInfo(getApplicationContext());
                                if ((savedDomain == null) || !savedDomain.getName().equals(domain.getName())) {
                                    SessionPreferences.setLatestVersionInfo(getApplicationContext(), domain);
                                    SessionPreferences.setUserAcknowledgeLatestVersion(getApplicationContext(), false);
                                }
                            }
                        } else {
                            SessionPreferences.clearLatestVersionInfo(getApplicationContext());
                        }

                        // Only the value Y, in any letter case, blocks access; a missing or empty
                        // property, or any other value, lets login continue.
                        boolean isDomainBlocked = false;
                        String blockAppAccess = (String) user.getPropertiesMapping().get("blockAppAccess");
                        if (!TextUtils.isEmpty(blockAppAccess) && blockAppAccess.equalsIgnoreCase("Y")) {
                            isDomainBlocked = true;
                        }
                        if (isDomainBlocked) {
                            // A blocked user is logged out with the session just parsed, so no
                            // sync runs and nothing from this login is saved; the form is
                            // re-enabled first.
                            LoginActivity.this.setLoading(false);
                            LoginActivity.this.getApp().logout(acc.getTbId(), acc.getAppKey(), acc.getAccessTokenValue());
                            String msg = getString(R.string.err_security_access_blocked);
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setMessage(msg)
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();
                        } else {
                            // Full sync runs before anything from this login is stored; the
                            // session, user and account are saved only when it reports success.
                            LoginActivity.this.getApp().fullSync(acc, new TeamworkApplication.SyncCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    LoginActivity.this.setLoading(false);

                                    if (success) {
                                        // Marks the app active, makes this session and user
                                        // current, and turns the auto-login flag off.
                                        SessionPreferences.setAppInactive(getApplicationContext(), false);
                                        SessionPreferences.setCurrentSessionInfo(getApplicationContext(), acc);
                                        SessionPreferences.setCurrentUser(getApplicationContext(), user);
                                        SessionPreferences.setNeedAutoLogin(getApplicationContext(), false);

                                        // Accounts are kept in a map keyed by account id, so
                                        // logging into an account that is already present replaces
                                        // its entry rather than adding a second one.
                                        HashMap<Integer, Account> accounts = SessionPreferences.getAccountsMap(getApplicationContext());
                                        accounts.put(acc.getTbId(), new Account(user, acc));
                                        SessionPreferences.setAccountsMap(getApplicationContext(), accounts);

                                        // Stores are flushed on both the success and the failure
                                        // path of the sync.
                                        getApp().flushStores();

                                        // The order matters. The sync manager takes the push
                                        // receiver, the data bridge binds sender, sync manager and
                                        // push receiver, so all three must exist before
                                        // bindDataBridge. connect runs last, once everything is
                                        // wired.
                                        getApp().openConversationDb(acc);
                                        getApp().startMessageSender(acc, getApp().getService(), getApp().getConversationDb());
                                        getApp().startPushReceiver(acc, getApp().getService(), getApp().getMessageSender(), getApp().getConversationDb());
                                        getApp().startSyncManager(acc, getApp().getService(), getApp().getPushReceiver(), getApp().getConversationDb());
                                        getApp().bindDataBridge(getApp().getConversationDb(), getApp().getSyncManager(), getApp().getMessageSender(), getApp().getPushReceiver());
                                        // The recent-items helper and push registration take only
                                        // the session, so they follow the data bridge and still
                                        // come before connect.
                                        getApp().startRecentFabHelper(acc);
                                        GcmManager.registerGcm(getApplicationContext(), acc);

                                        getApp().connect(acc);

                                        // Only a session with no auth token gets a next credential
                                        // check scheduled through SsoHandler.
                                        if (TextUtils.isEmpty(acc.getAuthToken())) {
                                            SsoHandler.scheduleNextCredentialCheck(getApp());
                                        }

                                        // Transition messages and app initialisation run on a
                                        // separate thread; nothing waits for it, so the next
                                        // screen may open before it finishes.
                                        Thread initThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // load transition state message
                                                getApp().loadTransitionStateMessages();

                                                AppInitializer.initialize(getApp(), acc);
                                            }
                                        });
                                        initThread.start();

                                        // One path is chosen in priority order: a stored
                                        // disclaimer version above the agreed one opens the
                                        // disclaimer, then a required password update, and only
                                        // then the main screen. For example, stored 3 and agreed 2
                                        // shows the disclaimer even when a password update is
                                        // required.
                                        if (SessionPreferences.getDisclaimerVersion(getApplicationContext())
                                                > SessionPreferences.getDisclaimerAgreeVersion(getApplicationContext())) {
                                            startDisclaimerActivity(true, true);
                                        } else if (user.isRequireUpdatePassword()) {
                                            // check CHANGE_PWD_TYPE if next password reset need to be immediate or not
                                            String changePwdType = getApp().getConfigStore().getApplicationConfig(acc.getTbId()).getConfig("CHANGE_PWD_TYPE");
                                            // Only the exact value instantly starts the reset at
                                            // once; a missing or different value asks the user
                                            // first through confirmPasswordReset.
                                            if ((changePwdType != null) && changePwdType.equals("instantly")) {
                                                startPasswordReset();
                                            } else {
                                                confirmPasswordReset(acc, user);
                                            }
                                        } else {
                                            // The caller's main bundle is forwarded to the main
                                            // screen. When isNeedCloudAllContainers is set for
                                            // this account, a ToastMessage deep link carrying the
                                            // failure text is added, creating the bundle if the
                                            // caller gave none.
                                            Bundle args = getIntent().getBundleExtra(EXTRA_MAIN_BUNDLE);
                                            boolean needCloudAll = SessionPreferences.isNeedCloudAllContainers(getApplicationContext(), acc.getTbId());
                                            if (needCloudAll) {
                                                if (args == null) {
                                                    args = new Bundle();
                                                }
                                                HashMap<String, String> hashMap = new HashMap<>();
                                                hashMap.put("message", getString(R.string.msg_cloud_all_containers_failed));
                                                // Built from this account's id, the action name
                                                // ToastMessage and a single message parameter.
                                                String deeplink = DeepLinks.buildActionLink(acc.getTbId(), "ToastMessage", hashMap);
                                                args.putString("EXTRA_DEEP_LINK_ACTION", deeplink);
                                            }
                                            startMainActivity(true, args);
                                        }
                                    } else {
                                        // A failed sync flushes the stores and only reports the
                                        // failure; loading was already turned off above, so the
                                        // form is usable again.
                                        getApp().flushStores();

                                        String genericError = getString(R.string.err_sync_failed);
                                        new AlertDialog.Builder(LoginActivity.this)
                                                .setMessage(genericError)
                                                .setPositiveButton(R.string.button_ok, null)
                                                .show();
                                    }
                                }
                            });
                        }
                    } else {
                        // Loading ends before any error dialog or redirect, so the form is usable
                        // again.
                        LoginActivity.this.setLoading(false);

                        // Only an ApiError in the session slot has a message code to switch on; a
                        // null response or any other payload gets the generic error.
                        if ((response != null) && (response.getSession() != null)
                                && (response.getSession() instanceof ApiError)) {
                            ApiError err = (ApiError) response.getSession();
                            switch (err.getMessageCode()) {
                                // Code 232 pauses the connection, clears the current session and
                                // sets the wipe flag before the wipe screen opens, so the flag is
                                // already set when that screen starts.
                                case 232: {
                                    LoginActivity.this.getApp().pauseConnection();
                                    getApp().clearCurrentSession();
                                    SessionPreferences.setNeedWipeDevice(getApplicationContext(), true);

                                    startDeviceWipeActivity(true);
                                    break;
                                }
                                // Code 241 shows the enrollment dialog only when the extra info
                                // holds a non-empty enrollUrl; otherwise nothing is shown beyond
                                // the re-enabled form.
                                case 241: {
                                    JSONObject extraInfo = err.getExtraInfo();
                                    if (extraInfo != null) {
                                        String url = extraInfo.optString("enrollUrl");
                                        if (!TextUtils.isEmpty(url)) {
                                            EnrollDialog.Companion.newInstance(url).show(getSupportFragmentManager(), EnrollDialog.class.getSimpleName());
                                        }
                                    }
                                    break;
                                }
                                // Code 242 builds the two-step dialog from the extra info and the
                                // same credential. Its response is posted back and fed into
                                // onUpdate with loading on, so the second step runs through the
                                // same success and error handling as a first attempt.
                                case 242: {
                                    JSONObject extraInfo = err.getExtraInfo();
                                    if (extraInfo != null) {
                                        TwoStepVerification appType = TwoStepVerification.CREATOR.fromJson(extraInfo);
                                        TwoStepVerificationDialog twoStepVerificationDialog = TwoStepVerificationDialog.Companion.newInstance(appType, credential);
                                        twoStepVerificationDialog.setLoginListener(new TwoStepVerificationDialog.OnLoginListener() {
                                            @Override
                                            public void onLoginResponse(@NotNull AuthCredential credential, @NotNull LoginResult response) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setLoading(true);
                                                        onUpdate(credential, response);
                                                    }
                                                });
                                            }
                                        });
                                        twoStepVerificationDialog.show(getSupportFragmentManager(), TwoStepVerificationDialog.class.getSimpleName());
                                    }
                                    break;
                                }
                                // Code 301 shows the server message and opens the URL from the
                                // extended message when OK is pressed; dismissing it any other way
                                // opens nothing.
                                case 301: {
                                    String messageExt = err.getMessage();
                                    final String url = err.getExtMessage();
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(messageExt)
                                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    UrlOpener.openUrl(LoginActivity.this, url);
                                                }
                                            })
                                            .show();
                                    break;
                                }
                                // Any other code is turned into text by ErrorMessages.
                                default: {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(ErrorMessages.getMessageForCode(
                                                    getApplicationContext() ,err))
                                            .setPositiveButton(R.string.button_ok, null)
                                            .show();
                                    break;
                                }
                            }
                        } else {
                            String genericError = getString(R.string.msg_generic_error);
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setMessage(genericError)
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();
                        }
                    }
                }
            });
        }
    }

    /*---------------------------------- BASE ACTIVITY ABSTRACT ----------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // bindViews runs right after the layout is set because it finds every view by id;
        // setLoading, showSelectedCc and submitLogin rely on those fields being set.
        bindViews();

        securityPrompt = new FingerprintAuth(this);
    }

    @Override
    public void onStart() {
        // Runs on every start. Its result arrives in onRequestPermissionsResult under
        // REQUEST_PERMISSION_START, where it only triggers the new-install cleanup.
        super.onStart();

        // force request permission as soon as user open the app
        PermissionHelper.requestPermissions(this,
                PermissionHelper.getPhoneAndStoragePermissions(),
                REQUEST_PERMISSION_START,
                true);
    }

    /**
     * The login screen takes no action on connection state changes.
     */
    @Override
    public void onStateChanged(Connection connection, Connection.ConnectionState state, Exception cause) {
        // do nothing
    }

    @Override
    protected void redirectByAppState() {
        // A stored version code below the installed one means an upgrade: the migration screen
        // takes over and this screen finishes, so no state redirect happens. For example, stored
        // 40 and installed 41 migrates, while equal codes fall through to the state checks.
        int oldVer = SessionPreferences.getAppVersionCode(getApplicationContext());
        int newVer = DeviceInfo.getAppVersionCode(getApplicationContext());
        if (oldVer < newVer) {
            Logger.info("AppFlow", "Migrate from old version " + oldVer + " to " + newVer);
            Intent migrateIntent = new Intent(this, AdhocMigrationActivity.class);
            migrateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(migrateIntent);
            finish();
        } else {
            final TeamworkApplication.AccountState state = getAppState();
            // The log line records the state name, whether the service is null, whether it is
            // connected, whether startup is blocked and whether an intent exists, in that order,
            // separated by slashes.
            Logger.info("AppFlow", "Redirect from app state: " + this.getClass().getName()
                    + "/" + state.name()
                    + "/" + (getApp().getService() == null)
                    + "/" + getApp().isServiceConnected()
                    + "/" + getApp().isStartupBlocked()
                    + "/" + (getIntent() != null));
            // A pending wipe is checked before the switch and takes precedence over every other
            // state.
            if (state == TeamworkApplication.AccountState.DeviceNeedWipe) {
                startDeviceWipeActivity(true);
            } else {
                switch (state) {
                    case DeviceUnsafe: {
                        startRootDeviceLockActivity(true, true);
                        break;
                    }
                    case SessionInvalid: {
                        // An invalid session goes to the session-inactive screen with action 1 and
                        // the stored account as JSON, unless the intent reports a fingerprint
                        // failure, in which case the login form stays up.
                        if (!getIntent().getBooleanExtra(EXTRA_IS_FINGERPRINT_FAIL, false)) {
                            final Bundle args = new Bundle();
                            final AccountInfo acc = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                            final User user = SessionPreferences.getCurrentUser(getApplicationContext());
                            args.putBundle(EXTRA_MAIN_BUNDLE,
                                    getIntent().getBundleExtra(EXTRA_MAIN_BUNDLE));
                            args.putString("EXTRA_TB_ACCOUNT",
                                    ServiceLocator.getJsonHelper().toJson(new Account(user, acc)));
                            args.putInt("EXTRA_ACTION", 1);
                            startSessionInactiveActivity(true, args, null);
                        }
                        break;
                    }
                    case DeviceInactive: {
                        // The notification setting is read when the dialog is built, not when the
                        // fingerprint check later succeeds.
                        final boolean notificationsEnabled = getApp().getNotificationsEnabled();
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.app_inactive_message)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK acts only when fingerprint authentication is
                                        // available; otherwise the dialog just closes and the
                                        // login form stays. Failure and cancel leave the user on
                                        // the form.
                                        if (securityPrompt.isAvailable()) {
                                            securityPrompt.authenticate(getSupportFragmentManager(), new FingerprintAuth.FingerprintCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    // With notifications off, the app is reactivated
                                                    // here: refresh is turned off, the inactive flag is
                                                    // cleared, and the connection reopens unless the
                                                    // session is invalid, before the main screen opens
                                                    // with auto-login set.
                                                    if (!notificationsEnabled) {
                                                        getApp().setRefreshRequired(false);
                                                        SessionPreferences.setAppInactive(getApplicationContext(), false);
                                                        if (getAppState() != TeamworkApplication.AccountState.SessionInvalid) {
                                                            getApp().connect(SessionPreferences.getCurrentSessionInfo(getApplicationContext()));
                                                        }
                                                        Bundle arg = new Bundle();
                                                        arg.putBoolean("EXTRA_FLAG_AUTO_LOGIN", true);
                                                        arg.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", false);
                                                        startMainActivity(true, arg);
                                                    } else {
                                                        // With notifications on, the inactive flag is
                                                        // cleared but no connection is made here; the
                                                        // session-inactive screen opens with action 0, the
                                                        // stored account and the forwarded main bundle.
                                                        Bundle arg = new Bundle();
                                                        final AccountInfo acc = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                                                        final User user = SessionPreferences.getCurrentUser(getApplicationContext());
                                                        // pass main bundle
                                                        arg.putBundle(EXTRA_MAIN_BUNDLE,
                                                                getIntent().getBundleExtra(EXTRA_MAIN_BUNDLE));
                                                        arg.putString("EXTRA_TB_ACCOUNT",
                                                                ServiceLocator.getJsonHelper().toJson(new Account(user, acc)));
                                                        arg.putInt("EXTRA_ACTION", 0);
                                                        arg.putBoolean("EXTRA_FLAG_AUTO_LOGIN", true);
                                                        arg.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", false);
                                                        SessionPreferences.setAppInactive(getApplicationContext(), false);
                                                        startSessionInactiveActivity(true, arg, null);
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {

                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        break;
                    }
                    case Linked: {
                        Intent intent = getIntent();
                        /*
                            goto MainActivity when
                                isFingerprintFail = false
                                isSwitchAccount = false
                                appState == Linked
                        */
                        if (!intent.getBooleanExtra(EXTRA_IS_FINGERPRINT_FAIL, false)) {
                            if (!intent.getBooleanExtra(EXTRA_IS_SWITCH_ACCOUNT, false)) {
                                // Even in the Linked state, blocked startup sends the user to the
                                // session-inactive screen with action 0 instead of the main
                                // screen.
                                if (getApp().isStartupBlocked()) {
                                    final Bundle args = new Bundle();
                                    final AccountInfo acc = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                                    final User user = SessionPreferences.getCurrentUser(getApplicationContext());
                                    args.putBundle(EXTRA_MAIN_BUNDLE,
                                            getIntent().getBundleExtra(EXTRA_MAIN_BUNDLE));
                                    args.putString("EXTRA_TB_ACCOUNT",
                                            ServiceLocator.getJsonHelper().toJson(new Account(user, acc)));
                                    args.putInt("EXTRA_ACTION", 0);
                                    startSessionInactiveActivity(true, args, null);
                                } else {
                                    // Same deep-link handling as the success path in onUpdate,
                                    // using the stored session instead of a new one.
                                    AccountInfo acc = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                                    Bundle args = getIntent().getBundleExtra(EXTRA_MAIN_BUNDLE);
                                    boolean needCloudAll = SessionPreferences.isNeedCloudAllContainers(getApplicationContext(), acc.getTbId());
                                    if (needCloudAll) {
                                        if (args == null) {
                                            args = new Bundle();
                                        }
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        hashMap.put("message", getString(R.string.msg_cloud_all_containers_failed));
                                        String deeplink = DeepLinks.buildActionLink(acc.getTbId(), "ToastMessage", hashMap);
                                        args.putString("EXTRA_DEEP_LINK_ACTION", deeplink);
                                    }
                                    startMainActivity(true, args);
                                }
                            } else {
                                // When switching accounts, the form stays open and only the
                                // selection field is set from the intent; showSelectedCc is not
                                // called here.
                                String selectedJson = intent.getStringExtra(LoginActivity.EXTRA_SELECTED_CC);
                                if (!TextUtils.isEmpty(selectedJson)) {
                                    selectedCc = ServiceLocator.getJsonHelper().fromJson(selectedJson, LandingAccount.class);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /*--------------------------------------- BIND VIEWS ---------------------------------------*/

    private void bindViews() {
        ccPlaceholder = findViewById(R.id.login_editor_cc_placeholder);
        if (TextUtils.isEmpty(getString(R.string.all_cc_always_landing_entry_name))) {
            ccPlaceholder.setVisibility(View.GONE);
        } else {
            ccPlaceholder.setVisibility(View.VISIBLE);
        }

        ccPickerContainer = findViewById(R.id.login_editor_cc_info_container);
        ccNameText = findViewById(R.id.cc_login_cc_name_text);
        // The name field gets the form background tinted with the primary colour, and its current
        // padding is passed along because setting a background drawable can change a view's
        // padding.
        Drawable bg = ViewUtils.getTintedDrawable(this, R.drawable.bg_form_editor_simple, R.color.colorPrimary);
        ViewUtils.setBackgroundWithPadding(ccNameText,
                bg,
                ccNameText.getPaddingLeft(),
                ccNameText.getPaddingTop(),
                ccNameText.getPaddingRight(),
                ccNameText.getPaddingBottom());
        // Opens the list screen for a result, which returns under REQUEST_SELECT_CC to
        // onActivityResult.
        ccPickerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ccIntent = new Intent(LoginActivity.this, CCListActivity.class);
                LoginActivity.this.startActivityForResult(ccIntent, REQUEST_SELECT_CC);
            }
        });

        ccInfoLayout = findViewById(R.id.cc_login_cc_name_layout);

        ccPickerContainer.setVisibility(View.VISIBLE);

        // With no selection this shows the placeholder and the default entry name.
        showSelectedCc(selectedCc);

        usernameEdit = findViewById(R.id.login_editor_username);
        passwordEdit = findViewById(R.id.login_editor_password);

        hiddenEdit = findViewById(R.id.login_editor_hidden);
        loginButton = findViewById(R.id.login_editor_submit_container);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.submitLogin();
            }
        });

        hiddenEdit.setVisibility(View.GONE);

        // make username action to next
        usernameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // make password action to DONE with listener
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setOnEditorActionListener(editorActionListener);

        linkContainer = findViewById(R.id.login_editor_device_token_container);
        linkButton = findViewById(R.id.login_editor_device_token_anchor);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlOpener.openUrl(LoginActivity.this, ApiEndpoints.deviceToken);
            }
        });
        // The device-token link row is shown only when the endpoint string is non-empty.
        if (!TextUtils.isEmpty(ApiEndpoints.deviceToken)) {
            linkContainer.setVisibility(View.VISIBLE);
        } else {
            linkContainer.setVisibility(View.GONE);
        }

        hiddenNotice = findViewById(R.id.login_editor_hidden_notice);
        footerText = findViewById(R.id.login_footer_text);

        hiddenNotice.setVisibility(View.GONE);
        // The footer string is treated as HTML; LinkMovementMethod makes its links tappable, and
        // an empty string hides the footer.
        String footerHtml = getString(R.string.msg_landing_footer_message);
        if (!TextUtils.isEmpty(footerHtml)) {
            footerText.setText(Html.fromHtml(footerHtml));
            footerText.setMovementMethod(LinkMovementMethod.getInstance());
            footerText.setVisibility(View.VISIBLE);
        } else {
            footerText.setVisibility(View.GONE);
        }
    }

    /**
     * The parameter shadows the field. With a selection, the display name is read from the fields
     * map under the key stored in the entity_name string resource.
     */
    private void showSelectedCc(LandingAccount selectedCc) {
        if (selectedCc == null) {
            ccPlaceholder.setVisibility(View.VISIBLE);
            ccInfoLayout.setVisibility(View.GONE);
            ccNameText.setText(getString(R.string.all_cc_entry_name));
        } else {
            ccPlaceholder.setVisibility(View.GONE);
            ccInfoLayout.setVisibility(View.VISIBLE);

            String accountName = (String) selectedCc.getFields().get(getString(R.string.entity_name));
            ccNameText.setText(accountName);
        }
    }

    // listen to Done event from the keyboard
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Accepts the Done action, or a key-down event whose action id equals
            // KeyEvent.KEYCODE_UNKNOWN; returning false for anything else leaves the event to the
            // view's default handling.
            if ((actionId == EditorInfo.IME_ACTION_DONE)
                    || ((event != null)
                    && (event.getAction() == KeyEvent.ACTION_DOWN)
                    && (actionId == KeyEvent.KEYCODE_UNKNOWN))) {
                // hide the keyboard
                if (LoginActivity.this.getCurrentFocus() != null) {
                    hideKeyboard(LoginActivity.this.getCurrentFocus());
                }

                // submit username / password
                LoginActivity.this.submitLogin();
                handled = true;
            }
            return handled;
        }
    };

    /*--------------------------------------- SHOW STATES ---------------------------------------*/

    private void setLoading(boolean isLoading) {
        // Loading disables the username field, the password field and the button together, so no
        // second submit can start while a login is in flight; onUpdate turns it off in the
        // blocked, sync-callback and error branches.
        if (isLoading) {
            showProgressMessage(getString(R.string.login_connecting_prompt));
            usernameEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            loginButton.setEnabled(false);
        } else {
            hideProgress();
            usernameEdit.setEnabled(true);
            passwordEdit.setEnabled(true);
            loginButton.setEnabled(true);
        }
    }

    /*-------------------------------------- USER ACTION ----------------------------------------*/

    private void submitLogin() {
        // Both fields are trimmed, so spaces around the password are dropped and a password of
        // only spaces counts as empty.
        String username = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        // With no selection comID stays null, which validateAndLoginWithCompany rejects with the
        // empty company message.
        String comID = null;
        if (selectedCc != null) {
            comID = selectedCc.getId();
        }

        validateAndLoginWithCompany(username, password, comID);
    }

    /**
     * Same username and password checks as validateAndLoginWithCompany, but the credential carries
     * no comID.
     */
    private void validateAndLogin(String username, String password) {
        if (TextUtils.isEmpty(username)) {
            String msg = getString(R.string.login_empty_username_error);
            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        } else if (TextUtils.isEmpty(password)) {
            String msg = getString(R.string.login_empty_password_error);
            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        } else {
            AuthCredential credentials = new LoginCredential(username, password);
            attemptLogin(credentials);
        }
    }

    /**
     * Checks run in the order username, password, comID; only the first failure is shown as a
     * dialog, and no request is made.
     */
    private void validateAndLoginWithCompany(String username, String password, String comID) {
        if (TextUtils.isEmpty(username)) {
            String msg = getString(R.string.login_empty_username_error);
            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        } else if (TextUtils.isEmpty(password)) {
            String msg = getString(R.string.login_empty_password_error);
            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        } else if (TextUtils.isEmpty(comID)) {
            String msg = getString(R.string.err_empty_company_id);
            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        } else {
            AuthCredential credentials = new LoginCredential(username, password);
            // The company id travels as an extra comID parameter on the credential.
            credentials.putParam("comID", comID);
            attemptLogin(credentials);
        }
    }

    private void attemptLogin(AuthCredential credentials) {
        // Login starts only when requestPermissions returns true; otherwise it resumes from
        // onRequestPermissionsResult, which calls submitLogin again once the permissions are held.
        if (PermissionHelper.requestPermissions(this,
                PermissionHelper.getPhoneAndStoragePermissions(),
                REQUEST_PERMISSION_LOGIN,
                true)) {
            LoginActivity.this.setLoading(true);
            // Loading stays on until onUpdate handles a result and turns it off.
            getApp().login(credentials, true, false);
        }
    }
}
