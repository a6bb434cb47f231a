/*
 * Drives the SSO re-check from start to end in Robolectric. The test turns the re-check on in the
 * server's stored application configuration, logs alice in, then finds the alarm the app scheduled
 * and fires it by hand. latest picks the alarm due last from the shadow AlarmManager. ring replays
 * that alarm's saved broadcast, checks that the broadcast started AdHocAlarmService, and runs the
 * service's start command itself. The scheduled-alarm list is shared by every step, so each step
 * reads the newest alarm after the step before it has finished.
 */
package com.allara.teamwork.account;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.app.TeamworkApplication.AccountState;
import com.allara.teamwork.receiver.AdHocAlarmService;
import com.allara.teamwork.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SSO credential re-check. With the re-check on, the login answers no auth token, and
 * the account is checked again by alarm after ssoReverifyCredentialPeriod; success schedules the next
 * check, error 102 signs the account out and the screen asks to log in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SsoTest extends TestApp.Case {

    @Test
    @SuppressWarnings("unchecked")
    public void rechecksTheCredentialByAlarm() {
        // The map is changed in place before the login, so the login's answer carries the re-check
        // switch and its period of 600000 ms, which is ten minutes.
        Map<String, Object> config = (Map<String, Object>) TestApp.server().getStore().application.get("configuration");
        config.put("enableSSOReverifyCredential", "Y");
        config.put("ssoReverifyCredentialPeriod", "600000");
        // Taken before login so it is a lower bound: an alarm scheduled at any time t ≥ before,
        // for t + 600000, triggers at or after before + 600000.
        long before = System.currentTimeMillis();
        MainActivity main = TestApp.login("NORTH", "alice", "alice-pass");

        // the login answered no auth token: the login screen scheduled the check
        assertTrue(TextUtils.isEmpty(SessionPreferences.getCurrentSessionInfo(TestApp.app()).getAuthToken()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = latest(alarms);
        // For example, with before = 1000 the alarm must trigger at 601000 or later.
        assertTrue(alarm.getTriggerAtMs() >= before + 600000);

        // the alarm fires with the right password: the next check is scheduled
        ring(alarm);
        // The fired alarm can stay in the list, but a successful check schedules one that triggers
        // later. latest then returns a different object, which shows the service has finished.
        TestApp.waitFor(() -> latest(alarms) != alarm);
        assertEquals(AccountState.Linked, TestApp.app().getAccountState());

        // the password changed on the server: error 102 ends the session
        TestApp.server().getStore().users.get(1001).password = "changed";
        ring(latest(alarms));
        // Signing out removes the stored session entirely, so the wait is for null rather than for
        // a session without a token.
        TestApp.waitFor(() -> SessionPreferences.getCurrentSessionInfo(TestApp.app()) == null);
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.error_session_invalid),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Keeps the alarm with the greatest trigger time. Because the comparison is >=, a later alarm
     * in the list wins a tie. With nothing scheduled it answers null, and the caller's first
     * getTriggerAtMs then throws.
     */
    private static ShadowAlarmManager.ScheduledAlarm latest(ShadowAlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm latest = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (latest == null || a.getTriggerAtMs() >= latest.getTriggerAtMs()) {
                latest = a;
            }
        }
        return latest;
    }

    /** The alarm's broadcast reaches AdHocAlarmReceiver, which starts AdHocAlarmService. */
    private static void ring(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Cleared first, so getNextStartedService answers the service this broadcast started and
        // not one left over from the login.
        shadowOf(TestApp.app()).clearStartedServices();
        TestApp.app().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        // Idling lets the receiver run and start the service before the started-service queue is
        // read.
        TestApp.idle();
        Intent service = shadowOf(TestApp.app()).getNextStartedService();
        assertNotNull(service);
        assertEquals(AdHocAlarmService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built here and its start
        // command run with flags 0 and start id 1.
        Robolectric.buildService(AdHocAlarmService.class, service).create().startCommand(0, 1);
    }
}
