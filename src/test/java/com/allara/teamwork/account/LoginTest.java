/*
 * Exercises the login screen against the stub server. It covers a normal login with checks of the
 * stored session, form validation, two-step verification for erin, the blockAppAccess property on
 * bob, and error codes passed straight to onUpdate. The helpers share ShadowDialog's latest dialog
 * as the way to read what the screen shows, so every message check reads whichever dialog appeared
 * last. openLogin launches the app and takes the login screen; submit fills the form and taps it.
 */
package com.allara.teamwork.account;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.app.TeamworkApplication.AccountState;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.setting.device.DeviceWipeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AccountInfo;
import unnamed.EnrollDialog;
import unnamed.LoginCredential;
import unnamed.LoginResult;
import unnamed.LoginSession;
import unnamed.SessionPreferences;
import unnamed.TwoStepVerificationDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in (with the two-step verification too) from the launcher's login screen against
 * the replacement server, and the answers the login screen handles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginTest extends TestApp.Case {

    /** Organisation from the server's list, username and password, full sync, main screen. */
    @Test
    public void logsInWithOrganisationUsernameAndPassword() {
        TestApp.login("NORTH", "alice", "alice-pass");

        // alice's account id is 1001; the accounts map is checked by that same key.
        AccountInfo session = SessionPreferences.getCurrentSessionInfo(TestApp.app());
        assertEquals(1001, session.getTbId());
        assertEquals("NORTH", session.getComId());
        assertEquals(AccountState.Linked, TestApp.app().getAccountState());
        assertTrue(SessionPreferences.getAccountsMap(TestApp.app()).containsKey(1001));
    }

    /** Empty fields are refused on the form, in order; a wrong password shows the server's answer. */
    @Test
    public void refusesEmptyFieldsAndAWrongPassword() {
        LoginActivity login = openLogin();
        // The form checks the username, then the password, then the organisation; each submit
        // fills just enough that the next check fails.
        submit(login, "", "");
        assertEquals(login.getString(R.string.login_empty_username_error), latestDialogMessage());
        submit(login, "alice", "");
        assertEquals(login.getString(R.string.login_empty_password_error), latestDialogMessage());
        submit(login, "alice", "alice-pass");
        assertEquals(login.getString(R.string.err_empty_company_id), latestDialogMessage());

        TestApp.pickOrganisation(login, "NORTH");
        // The current dialog is remembered so waitForAlert can tell the alert the server answer
        // brings from whatever was showing already.
        Dialog before = ShadowDialog.getLatestDialog();
        submit(login, "alice", "wrong");
        waitForAlert(before);
        // The text comes from the server's answer, so it is compared with a literal rather than a
        // string resource.
        assertEquals("Invalid username or password.", latestDialogMessage());
        assertEquals(AccountState.Unlinked, TestApp.app().getAccountState());
    }

    /** Error 242 opens the two-step dialog; the passcode completes the login. */
    @Test
    public void twoStepVerificationWithPasscode() {
        LoginActivity login = openLogin();
        TestApp.pickOrganisation(login, "NORTH");
        submit(login, "erin", "erin-pass");
        TestApp.waitFor(() -> login.getSupportFragmentManager()
                .findFragmentByTag(TwoStepVerificationDialog.class.getSimpleName()) != null);
        Fragment dialog = login.getSupportFragmentManager().findFragmentByTag(TwoStepVerificationDialog.class.getSimpleName());
        // Lets pending main-thread work run before the code field is filled.
        TestApp.idle();
        ((EditText) dialog.getView().findViewById(R.id.codeField)).setText("123456");
        dialog.getView().findViewById(R.id.codeConfirmButton).performClick();
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        TestApp.follow(MainActivity.class);
        // The passcode completes erin's login, so the current session now holds her account id,
        // 1003.
        assertEquals(1003, SessionPreferences.getCurrentSessionInfo(TestApp.app()).getTbId());
    }

    /** blockAppAccess in the user's properties logs the account out again with a notice. */
    @Test
    public void blockedAccessIsLoggedOutAgain() {
        // User 1002 is the account that logs in below as bob.
        TestApp.server().getStore().users.get(1002).properties.put("blockAppAccess", "Y");
        LoginActivity login = openLogin();
        TestApp.pickOrganisation(login, "NORTH");
        Dialog before = ShadowDialog.getLatestDialog();
        submit(login, "bob", "bob-pass");
        waitForAlert(before);
        assertEquals(login.getString(R.string.err_security_access_blocked), latestDialogMessage());
        assertEquals(AccountState.Unlinked, TestApp.app().getAccountState());
    }

    /** The other error answers: 241 enrols, 301 shows the message, 232 wipes the device. */
    @Test
    public void errorAnswersTakeTheirBranch() throws Exception {
        LoginActivity login = openLogin();
        LoginCredential credential = new LoginCredential("alice", "alice-pass");

        // onUpdate is called directly with a failed result, so no server is involved; code 241
        // carries enrollUrl in its extra info.
        login.onUpdate(credential, failure(241, null, new JSONObject().put("enrollUrl", "https://localhost/enrol")));
        TestApp.idle();
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag(EnrollDialog.class.getSimpleName()));

        login.onUpdate(credential, failure(301, "https://localhost/update", null));
        TestApp.idle();
        // The alert shows the session message built by failure, not the URL in extMessage.
        assertEquals("Please update", latestDialogMessage());

        login.onUpdate(credential, failure(232, null, null));
        TestApp.idle();
        // Code 232 is checked both in preferences and by the DeviceWipeActivity start that
        // follows.
        assertTrue(SessionPreferences.isNeedWipeDevice(TestApp.app()));
        TestApp.follow(DeviceWipeActivity.class);
    }

    private static LoginResult failure(int code, String extMessage, JSONObject extraInfo) {
        // Builds a failed LoginResult with no data. Its LoginSession always carries the message
        // "Please update" and a null fourth argument; only the code, extMessage and extraInfo
        // vary.
        return new LoginResult(false, null, new LoginSession("Please update", code, extMessage, null, extraInfo));
    }

    private static LoginActivity openLogin() {
        // follow requires the launcher to start LoginActivity, as it does when no account is
        // linked.
        TestApp.launch();
        return TestApp.follow(LoginActivity.class);
    }

    private static void submit(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_editor_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_editor_password)).setText(password);
        // The tap goes to the submit container view, and the following idle lets validation show
        // its dialog before the caller reads it.
        login.findViewById(R.id.login_editor_submit_container).performClick();
        TestApp.idle();
    }

    /** Waits for a new alert (the progress dialog that shows meanwhile is not one). */
    private static void waitForAlert(Dialog before) {
        // When no dialog had been shown before, before is null, so any AlertDialog that appears
        // satisfies the first condition.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message view that AlertDialog fills; this fails with a NullPointerException if
        // no dialog has been shown yet.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
