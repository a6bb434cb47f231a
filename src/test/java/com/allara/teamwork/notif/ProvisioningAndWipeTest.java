/*
 * Drives two commands that the server pushes to alice's logged-in phone, in a Robolectric app that
 * is already connected. Each test first waits for the app's own state. It then acts as another
 * signed-in device through ApiClient, and polls until the app's stores or screens show the
 * command. The wipe test moves the main looper forward in simulated seconds and also sleeps in
 * real time. That way the app's alarms and its background threads both get to run.
 */
package com.allara.teamwork.notif;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.allara.teamwork.TestApp;
import com.allara.teamwork.TestServer;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.setting.device.DeviceWipeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.Contact;
import unnamed.DeviceInfo;
import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Commands the server sends a logged-in device (alice's phone): provisioning (packet 40) brings
 * a colleague's profile change into the stores; a remote wipe from alice's other device erases
 * this one and sends it to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProvisioningAndWipeTest extends TestApp.Case {

    /**
     * Account ids on the test server; they key the contact map and prefix the per-account database
     * name.
     */
    private static final int ALICE = 1001;
    private static final int BOB = 1002;

    @Before
    public void login() {
        TestApp.loginAlice();
        TestApp.waitConnected();
    }

    @Test
    public void colleaguesProfileChangeReachesTheContactStore() throws Exception {
        // Waits for bob's first load, so the later check sees his name change arrive and not the
        // initial sync.
        TestApp.waitFor(() -> app.getUserStore().getContactMap(ALICE).get(BOB) != null);
        Map<String, String> bob = TestServer.signIn("bob", "bobs-phone");
        bob.put("displayName", "Robert");
        assertTrue(ApiClient.post(ApiEndpoints.buildUrl("api/user/update"), bob).isSuccess());

        TestApp.waitFor(() -> {
            Contact contact = app.getUserStore().getContactMap(ALICE).get(BOB);
            return contact != null && "Robert".equals(contact.getDisplayName());
        });
    }

    @Test
    public void remoteWipeErasesThisDeviceAndGoesToLogin() throws Exception {
        // The database must exist now so that its absence after the wipe proves the erase.
        File database = app.getDatabasePath(ALICE + "_conversations.db");
        assertTrue(database.exists());
        Map<String, String> tablet = TestServer.signIn("alice", "alices-tablet");
        // Names this phone's device id, so the block targets this device and not the tablet that
        // sends it.
        tablet.put("udId", DeviceInfo.getDeviceUuid(app));
        tablet.put("wipe", "true");
        assertTrue(ApiClient.post(ApiEndpoints.buildUrl("api/device/block"), tablet).isSuccess());

        // the server drops the connection; the app's reconnect alarm (3-5 s) meets the wipe
        for (int i = 0; i < 30 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            // Each round adds one simulated second plus 100 ms of real time, for at most 30
            // rounds, and stops early once any activity has been started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // The wipe screen's alert appears only after it runs, so the erase checks below come after
        // it.
        TestApp.follow(DeviceWipeActivity.class);
        TestApp.waitFor(() -> TestApp.alert() != null);
        assertFalse(database.exists());
        // The saved accounts and the current session are both cleared, which leaves nothing to log
        // back in with.
        assertTrue(SessionPreferences.getAccountsMap(app).isEmpty());
        assertNull(SessionPreferences.getCurrentSessionInfo(app));

        ((AlertDialog) TestApp.alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // the login screen stays (no upgrade screen), and nothing of the wiped session starts the wipe again
        LoginActivity login = TestApp.follow(LoginActivity.class);
        // Five more simulated seconds let any leftover reconnect alarm fire. A restarted wipe
        // would finish the login screen or queue another activity.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
