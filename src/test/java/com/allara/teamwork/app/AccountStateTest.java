/*
 * Checks the rules TeamworkApplication starts by, with no login and no server: unlike the other
 * tests it does not extend TestApp.Case. Each step writes SessionPreferences directly and reads
 * the outcome. session builds an AccountInfo for user 1001 with a chosen organisation, username,
 * auth token and token validity. One test reads getAccountState after each change, one launches
 * MainActivity and reads which activity it started, and the cold-start test calls onCreate again
 * with a chosen last active time. Preferences set in one step stay set for the next step, so each
 * step clears or overrides the flag that would otherwise win over the next case.
 */
package com.allara.teamwork.app;

import android.content.Context;
import android.content.Intent;

import com.allara.teamwork.TestApp;
import com.allara.teamwork.app.TeamworkApplication.AccountState;
import com.allara.teamwork.migration.adhoc.AdhocMigrationActivity;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.disclaimer.DisclaimerActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;
import com.allara.teamwork.ui.setting.device.DeviceWipeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import unnamed.AccessToken;
import unnamed.AccountInfo;
import unnamed.DeviceInfo;
import unnamed.Segment;
import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the start rests on: the account state from the stored session, where the launcher
 * sends each state, and the 5-minute rule that makes a cold start re-verify the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountStateTest {

    private static AccountInfo session(String comId, String username, String authToken, boolean validToken) {
        // The refresh date is set to now. The first two cases below differ only in setValid, which
        // alone decides between Linked and SessionInvalid.
        AccessToken token = new AccessToken(1001, "token-1001");
        token.setLastRefreshDate(System.currentTimeMillis());
        token.setValid(validToken);
        // Only comId, username and authToken vary between calls. The password is alice's and the
        // segment list is empty.
        return new AccountInfo(1001, "north-app-key", comId, token, username, "alice-pass", authToken,
                "127.0.0.1", false, new ArrayList<Segment>());
    }

    @Test
    public void accountStateFollowsTheStoredSession() {
        TeamworkApplication app = TestApp.app();
        Context context = app.getApplicationContext();
        // A fresh app with no stored session starts Unlinked.
        assertEquals(AccountState.Unlinked, app.getAccountState());

        SessionPreferences.setCurrentSessionInfo(context, session("NORTH", "alice", null, true));
        assertEquals(AccountState.Linked, app.getAccountState());
        SessionPreferences.setCurrentSessionInfo(context, session("NORTH", "alice", null, false));
        assertEquals(AccountState.SessionInvalid, app.getAccountState());
        // neither organisation and username nor an auth token
        SessionPreferences.setCurrentSessionInfo(context, session(null, "alice", null, true));
        assertEquals(AccountState.Unlinked, app.getAccountState());

        // With the app marked inactive, a session holding only an auth token reads as
        // DeviceInactive.
        SessionPreferences.setAppInactive(context, true);
        SessionPreferences.setCurrentSessionInfo(context, session(null, null, "auth-1001", true));
        assertEquals(AccountState.DeviceInactive, app.getAccountState());
        // The inactive flag is still set, yet the wipe flag decides the state.
        SessionPreferences.setNeedWipeDevice(context, true);
        assertEquals(AccountState.DeviceNeedWipe, app.getAccountState());
    }

    /** Where BaseActivity.redirectByAppState sends the launcher, state by state. */
    @Test
    public void launcherSendsEachStateToItsScreen() {
        Context context = TestApp.app().getApplicationContext();
        // An invalid token sends the launcher to SessionInactiveActivity with EXTRA_ACTION 1.
        // Below, a valid token with refresh required gets action 0; -1 is the default, so a
        // missing extra fails.
        SessionPreferences.setCurrentSessionInfo(context, session("NORTH", "alice", null, false));
        Intent next = launchAndGetNext();
        assertEquals(SessionInactiveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("EXTRA_ACTION", -1));

        SessionPreferences.setCurrentSessionInfo(context, session("NORTH", "alice", null, true));
        TestApp.app().setRefreshRequired(true);
        next = launchAndGetNext();
        assertEquals(SessionInactiveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("EXTRA_ACTION", -1));

        TestApp.app().setRefreshRequired(false);
        // Stored version 2 against agreed version 1 sends the launcher to the disclaimer. Agreeing
        // to version 2 below clears this case for the next step.
        SessionPreferences.setDisclaimerVersion(context, 2);
        SessionPreferences.setDisclaimerAgreeVersion(context, 1);
        assertEquals(DisclaimerActivity.class.getName(), launchAndGetNext().getComponent().getClassName());

        SessionPreferences.setDisclaimerAgreeVersion(context, 2);
        // With the disclaimer settled, the wipe flag routes to DeviceWipeActivity.
        SessionPreferences.setNeedWipeDevice(context, true);
        assertEquals(DeviceWipeActivity.class.getName(), launchAndGetNext().getComponent().getClassName());

        SessionPreferences.setNeedWipeDevice(context, false);
        // A stored version code one below the installed one routes to the migration screen.
        SessionPreferences.setAppVersionCode(context, DeviceInfo.getAppVersionCode(context) - 1);
        assertEquals(AdhocMigrationActivity.class.getName(), launchAndGetNext().getComponent().getClassName());
    }

    /**
     * The launcher finishes itself once it redirects, and the redirect is read as the app's next
     * started activity, which also removes it from the queue.
     */
    private static Intent launchAndGetNext() {
        MainActivity main = TestApp.launch();
        assertTrue(main.isFinishing());
        return shadowOf(TestApp.app()).getNextStartedActivity();
    }

    /**
     * A linked account must re-verify on a cold start unless the app was active less than
     * 5 minutes ago (UrlOpener records that time before it opens another app).
     */
    @Test
    public void coldStartReverifiesUnlessActiveWithinFiveMinutes() {
        TeamworkApplication app = TestApp.app();
        Context context = app.getApplicationContext();
        SessionPreferences.setCurrentSessionInfo(context, session("NORTH", "alice", null, true));

        SessionPreferences.setLastActiveTime(context, System.currentTimeMillis() - 2 * 60 * 1000);
        // onCreate runs again on the same app object, so it reads the last active time set just
        // before.
        app.onCreate();
        assertFalse(app.isStartupBlocked());

        // Two minutes ago fell inside the 5-minute window. Six minutes is past it, so startup is
        // blocked and the stored time is reset to -1.
        SessionPreferences.setLastActiveTime(context, System.currentTimeMillis() - 6 * 60 * 1000);
        app.onCreate();
        assertTrue(app.isStartupBlocked());
        assertEquals(-1, SessionPreferences.getLastActiveTime(context));
    }
}
