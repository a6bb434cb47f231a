/*
 * Robolectric tests, at SDK 35, of what alice's app does on an alarm and on boot. login signs
 * alice in and waits for the connection, so bob's messages reach her. The recall test has bob send
 * a text and then a timed delete of it, finds the alarm by its RecallTaskReceiver target, fires it
 * and runs the recall service by hand. recallAlarm is polled both for the alarm to appear and for
 * it to go.
 */
package com.allara.teamwork.receiver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.allara.teamwork.TestApp;
import com.allara.teamwork.TestServer;
import com.allara.teamwork.base.service.TeamworkService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.math.BigInteger;

import unnamed.ConversationDatabaseAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start with alice logged in: a timed recall from bob sets an alarm whose
 * firing recalls the target message; the boot broadcast starts the connection service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlarmAndBootTest extends TestApp.Case {

    private static final int ALICE = 1001;
    private static final int BOB = 1002;

    @Before
    public void login() {
        TestApp.loginAlice();
        TestApp.waitConnected();
    }

    /** Bob sends alice a text with the given meta fields; answers the server's message id. */
    private static String bobSends(JSONObject meta) throws Exception {
        // Bob signs in on every call; the caller parses the returned id as a decimal number.
        return TestServer.send(TestServer.signIn("bob", "bobs-phone"), ALICE, 0, meta);
    }

    @Test
    public void timedRecallFiresByAlarmAndRecallsTheMessage() throws Exception {
        final ConversationDatabaseAdapter db = app.getConversationDb();
        final BigInteger target = new BigInteger(bobSends(new JSONObject().put("text", "read this quickly")));
        long time = System.currentTimeMillis() + 60000;
        // An empty text carrying a timertask that deletes the id plus ;0, one minute ahead.
        bobSends(new JSONObject().put("text", "").put("timertask",
                new JSONObject().put("type", "delete").put("target", target + ";0").put("time", time)));

        TestApp.waitFor(() -> recallAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = recallAlarm();
        // The trigger must equal the task's time to the millisecond, and the message keeps status
        // 1 until the alarm fires.
        assertEquals(time, alarm.getTriggerAtMs());
        assertEquals(1, db.findMessage(BOB, false, target).getStatus());

        // Firing the alarm's PendingIntent leads to a start of RecallTaskIntentService, which
        // Robolectric records but does not run, so the next lines build it and call onHandleIntent
        // directly.
        alarm.operation.send();
        Intent started = TestApp.startedService(RecallTaskIntentService.class);
        Robolectric.buildService(RecallTaskIntentService.class, started).create().get().onHandleIntent(started);

        // Status 6 after handling; the alarm is then expected to be gone.
        TestApp.waitFor(() -> db.findMessage(BOB, false, target).getStatus() == 6);
        TestApp.waitFor(() -> recallAlarm() == null);
    }

    /** The alarm set for RecallTaskReceiver, if any. */
    private ShadowAlarmManager.ScheduledAlarm recallAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Other alarms are skipped; the match is on the saved intent's component class.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RecallTaskReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void bootStartsTheConnectionService() {
        // Drains the services the login already started, so the one read after the broadcast comes
        // from boot.
        while (shadowOf(app).getNextStartedService() != null) {
            // services started before the reboot
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TeamworkService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
