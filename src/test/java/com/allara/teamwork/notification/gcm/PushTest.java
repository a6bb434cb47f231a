/*
 * Feeds GCM pushes into the app the way the system would. push() broadcasts a RECEIVE intent for
 * alice with string extras given as key/value pairs. It lets GcmBroadcastReceiver run on the
 * looper, takes the service start it queued, and calls GcmIntentService.onHandleIntent directly on
 * the test thread. Results are read from the shadow notification manager, from a local broadcast
 * receiver, and from the server's device list. The After hook sets Play services back to
 * SERVICE_MISSING after every test, so the SUCCESS set by the token test does not carry into the
 * next one.
 */
package com.allara.teamwork.notification.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.allara.teamwork.TestApp;
import com.allara.teamwork.notification.NotificationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;
import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push (GCM) from the app's start with alice logged in: a push intent as the system delivers it
 * goes through GcmBroadcastReceiver and GcmIntentService; the device registers its push token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushTest extends TestApp.Case {

    private static final int ALICE = 1001;
    private static final int BOB = 1002;

    @After
    public void playServicesGoneAgain() {
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
    }

    /** A push for alice as Google's service broadcasts it; the service the receiver started runs. */
    private void push(String... extras) {
        // The receiver listens for this action; tbId goes as a string, like every push value.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("tbId", Integer.toString(ALICE));
        // Extras are read in pairs, key then value; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Drains the started-service queue, so the next read can only be what this push starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // services started before the push
        }
        app.sendBroadcast(intent);
        TestApp.idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The receiver must have started GcmIntentService and nothing else.
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        // Called directly, so the work is done before push returns and the assertions need no
        // wait.
        service.onHandleIntent(started);
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static List<String> lines(Notification notification) {
        List<String> lines = new ArrayList<>();
        for (NotificationCompat.MessagingStyle.Message m
                : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages()) {
            // Only each line's text is kept, so whole lists can be compared as strings such as
            // "[are you in?]".
            lines.add(m.getText().toString());
        }
        return lines;
    }

    @Test
    public void chatPushIsNotifiedAndItsRecallRewritesIt() {
        TestApp.loginAlice();
        // Push handling is switched on here; the home test shows that nothing is shown while it is
        // off.
        SessionPreferences.setGcmEnableSetting(app, true);
        int id = NotificationHelper.makeNotificationId(ALICE, BOB, false);

        // Message 501 from bob to alice becomes the single line "are you in?" in bob's chat
        // notification.
        push("senderId", Integer.toString(BOB), "receiverId", Integer.toString(ALICE), "senderName", "Bob",
                "messageId", "501", "pushContent", "tb_text", ":{content}", "are you in?");

        assertEquals("[are you in?]", lines(posted(id)).toString());

        // This state change for 501 names BOB as receiver; the app still finds the line and
        // replaces it with the recall text.
        push("eventType", "[\"messageStateChange\"]", "senderId", Integer.toString(BOB), "receiverId", Integer.toString(BOB),
                "receiverType", "0", "messageStateChange", "{\"messageId\":\"501\",\"state\":4}");

        String recalled = app.getString(com.allara.teamwork.R.string.item_message_recall_notification);
        assertEquals("[" + recalled + "]", lines(posted(id)).toString());

        // A recall that names the message's own receiver (alice) still finds bob's chat.
        push("senderId", Integer.toString(BOB), "receiverId", Integer.toString(ALICE), "senderName", "Bob",
                "messageId", "502", "pushContent", "tb_text", ":{content}", "see you");
        // Here the receiver is ALICE. Message 502 is matched too, so both lines read the recall
        // text: "[r, r]".
        push("eventType", "[\"messageStateChange\"]", "senderId", Integer.toString(BOB), "receiverId", Integer.toString(ALICE),
                "receiverType", "0", "messageStateChange", "{\"messageId\":\"502\",\"state\":4}");

        assertEquals("[" + recalled + ", " + recalled + "]", lines(posted(id)).toString());
    }

    @Test
    public void homePushIsBroadcastAndNotifiedAndNothingComesWithPushOff() {
        TestApp.loginAlice();
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra(GcmIntentService.BROADCAST_DATA_EXTRA));
            }
        }, new IntentFilter(GcmIntentService.HOME_BROADCAST_ACTION));
        // Home pushes go under the account's system notification id, not a conversation id.
        int id = NotificationHelper.makeSystemNotificationId(ALICE);
        String home = "{\"instanceName\":\"Notices\",\"url\":\"https://localhost/notice/1\"}";

        push("eventType", "[\"home\"]", "home", home, "pushContent", "A new notice");
        // With the setting off nothing is posted. The later count of exactly one broadcast shows
        // that this push sent none either.
        assertNull("push is off: nothing is shown", posted(id));

        SessionPreferences.setGcmEnableSetting(app, true);
        push("eventType", "[\"home\"]", "home", home, "pushContent", "A new notice");
        // Local broadcasts are delivered on the main looper, so it is idled before counting.
        TestApp.idle();

        assertEquals(1, broadcasts.size());
        Notification notification = posted(id);
        // The title comes from the home JSON's instanceName and the text from pushContent.
        assertEquals("Notices", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new notice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deviceRegistersItsPushTokenWhenPlayServicesAreThere() {
        // With Play services present, logging in makes the app fetch and register a token.
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        TestApp.loginAlice();

        TestApp.waitFor(() -> SessionPreferences.getValidGcmRegistrationId(app) != null);
        String token = SessionPreferences.getValidGcmRegistrationId(app);
        boolean found = false;
        for (Store.Device device : TestApp.server().getStore().devices) {
            // The token must be stored on the server for one of alice's devices, matching the one
            // saved locally.
            found |= device.tbId == ALICE && token.equals(device.pushToken);
        }
        assertTrue("the server keeps this device's token", found);
    }
}
