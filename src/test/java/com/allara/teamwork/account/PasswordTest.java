/*
 * Marks user 1001 (alice) as required to change her password before each test, then logs in
 * through the form with submit. With CHANGE_PWD_TYPE "instantly" the login must open
 * ChangePasswordActivity with EXTRA_MODE 1. Otherwise a chain of alerts must follow: a prompt, a
 * confirmation naming the user, and a success message, stepped through with ok. alert, message and
 * ok all work on the latest showing AlertDialog, so each step acts on whichever alert appeared
 * last.
 */
package com.allara.teamwork.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.profile.ChangePasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A password change the server requires after login, and the password reset mail requested
 * instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PasswordTest extends TestApp.Case {

    @Before
    public void requirePasswordUpdate() {
        // @Before runs ahead of each test, so both tests log in with the requirement set.
        TestApp.server().getStore().users.get(1001).requireUpdatePwd = true;
    }

    /** CHANGE_PWD_TYPE "instantly": the change-password screen opens at once, in its forced mode. */
    @Test
    @SuppressWarnings("unchecked")
    public void instantlyOpensTheForcedPasswordChange() {
        ((Map<String, Object>) TestApp.server().getStore().application.get("configuration")).put("CHANGE_PWD_TYPE", "instantly");
        submit();
        ChangePasswordActivity change = TestApp.follow(ChangePasswordActivity.class);
        // The default 0 makes a missing extra fail the check against 1.
        assertEquals(1, change.getIntent().getIntExtra("EXTRA_MODE", 0));
    }

    /** Otherwise the user is asked, confirms, and the reset mail is requested for the username. */
    @Test
    public void otherwiseARequestedResetMailIsSent() {
        LoginActivity login = submit();
        // submit returns on either an activity start or an alert, so this test waits specifically
        // for the alert.
        TestApp.waitFor(() -> alert() != null);
        assertEquals(login.getString(R.string.message_prompt_password_reset_when_session_invalid), message());
        ok();
        assertEquals(login.getString(R.string.message_confirm_password_reset, "alice"), message());
        // The confirmation is remembered so the wait below recognises the success alert as a
        // different dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ok();
        TestApp.waitFor(() -> alert() != null && alert() != confirm);
        assertEquals(login.getString(R.string.message_password_reset_request_success), message());
    }

    private static LoginActivity submit() {
        TestApp.launch();
        LoginActivity login = TestApp.follow(LoginActivity.class);
        TestApp.pickOrganisation(login, "NORTH");
        ((EditText) login.findViewById(R.id.login_editor_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_editor_password)).setText("alice-pass");
        login.findViewById(R.id.login_editor_submit_container).performClick();
        // Returns once either a started activity is queued (the instantly case) or an alert shows;
        // each test then checks for the one it expects.
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null || alert() != null);
        return login;
    }

    private static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is no longer showing, so
        // waits on alert() skip progress dialogs and dismissed alerts.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String message() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        // Throws if no alert is showing, so ok is only called after a wait or check has found one.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }
}
