package com.allara.teamwork.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.app.TeamworkApplication.AccountState;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.Map;

import unnamed.AccountInfo;
import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Resuming or re-verifying a saved account on the session-inactive screen, and the app lock
 * after an idle period, where the device has no fingerprint sensor unless a test enrols one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SavedAccountTest extends TestApp.Case {

    /** A start that needs a refresh re-verifies the saved account, then opens main. */
    @Test
    public void reverifiesTheSavedAccountOnAStartThatNeedsARefresh() {
        TestApp.login("NORTH", "alice", "alice-pass");
        TestApp.app().setRefreshRequired(true);
        TestApp.launch();
        TestApp.follow(SessionInactiveActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        TestApp.follow(MainActivity.class);
        assertEquals(AccountState.Linked, TestApp.app().getAccountState());
        assertTrue(!TestApp.app().isStartupBlocked());
    }

    /**
     * An invalid session shows the alert; continuing logs in again, and a suspended
     * account (213) is dropped, which leaves the login screen.
     */
    @Test
    public void invalidSessionAlertsAndASuspendedAccountIsDropped() {
        TestApp.login("NORTH", "alice", "alice-pass");
        AccountInfo session = SessionPreferences.getCurrentSessionInfo(TestApp.app());
        session.getAccessToken().setValid(false);
        SessionPreferences.setCurrentSessionInfo(TestApp.app(), session);
        TestApp.launch();
        SessionInactiveActivity inactive = TestApp.follow(SessionInactiveActivity.class);
        assertEquals(inactive.getString(R.string.message_reconnect_session), message());
        button(DialogInterface.BUTTON_POSITIVE);

        TestApp.server().getStore().users.get(1001).status = "suspended";
        inactive.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestApp.waitFor(() -> SessionPreferences.getAccounts(TestApp.app()).isEmpty()
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(inactive.getString(R.string.notice_account_blocked), message());
        button(DialogInterface.BUTTON_POSITIVE);
        TestApp.follow(LoginActivity.class);
    }

    /**
     * After more than normalUserReverifyCredentialPeriod in the background the app locks; the
     * login screen asks to verify, and without a fingerprint sensor the form stays. A shorter
     * absence does not lock.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void locksAfterTheIdlePeriod() {
        Map<String, Object> config = (Map<String, Object>) TestApp.server().getStore().application.get("configuration");
        config.put("enableNormalUserReverifyCredential", "Y");
        config.put("normalUserReverifyCredentialPeriod", "60000");
        TestApp.login("NORTH", "alice", "alice-pass");
        Intent intent = new Intent(TestApp.app(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        away(main, 30000);
        assertEquals(AccountState.Linked, TestApp.app().getAccountState());

        away(main, 90000);
        assertEquals(AccountState.DeviceInactive, TestApp.app().getAccountState());
        LoginActivity login = TestApp.follow(LoginActivity.class);
        assertEquals(login.getString(R.string.app_inactive_message), message());
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AccountState.DeviceInactive, TestApp.app().getAccountState());
        assertEquals(null, shadowOf(TestApp.app()).peekNextStartedActivity());
    }

    /**
     * With a fingerprint enrolled, OK on the lock asks for it. A prompt re-created with the turned
     * screen closes, as nothing waits for its answer; the new screen asks again and the finger
     * unlocks.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aFingerprintUnlocksAndAPromptRecreatedWithTheScreenCloses() {
        ShadowFingerprintManager sensor = Shadow.extract(TestApp.app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Map<String, Object> config = (Map<String, Object>) TestApp.server().getStore().application.get("configuration");
        config.put("enableNormalUserReverifyCredential", "Y");
        config.put("normalUserReverifyCredentialPeriod", "60000");
        TestApp.login("NORTH", "alice", "alice-pass");
        away(Robolectric.buildActivity(MainActivity.class, new Intent(TestApp.app(), MainActivity.class)).setup(), 90000);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(TestApp.app()).getNextStartedActivity()).setup();
        TestApp.idle();
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(login.get().getSupportFragmentManager().findFragmentByTag("PromptDialog"));

        LoginActivity turned = login.recreate().get();
        TestApp.idle();
        assertEquals(null, turned.getSupportFragmentManager().findFragmentByTag("PromptDialog"));
        // the lock shows again on the new screen
        ((AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).reduce((a, b) -> b).get())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        sensor.authenticationSucceeds();
        TestApp.idle();
        TestApp.follow(MainActivity.class);
        assertEquals(AccountState.Linked, TestApp.app().getAccountState());
    }

    /** The app goes to the background and comes back after millis. */
    private static void away(ActivityController<MainActivity> main, long millis) {
        main.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        SessionPreferences.setLastForegroundTime(TestApp.app(), System.currentTimeMillis() - millis);
        while (shadowOf(TestApp.app()).getNextStartedActivity() != null) {
            // only what happens on the return is followed
        }
        main.resume();
        TestApp.idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestApp.idle();
    }
}
