/*
 * Ends alice's live session in two ways and checks what the app does. In the first test a second
 * device signs in and posts a logout for this phone's own device id, after which the app must
 * start the session-inactive screen. In the second test a DISCONNECTED state carrying error code 4
 * goes straight to the app's connection listener, after which the saved session must be gone and a
 * notification posted. Both tests log in and wait for the connection first, so there is a live
 * session to end.
 */
package com.allara.teamwork.account;

import android.app.NotificationManager;
import android.content.Context;

import com.allara.teamwork.R;
import com.allara.teamwork.TestApp;
import com.allara.teamwork.TestServer;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.Connection;
import unnamed.DeviceInfo;
import unnamed.ApiException2;
import unnamed.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Session errors on the connection. Unlinked from another device while the app is open,
 * the connection reports the invalid session and the screen asks to log in again; in the
 * background the codes end the session with a system notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConnectionTest extends TestApp.Case {

    @Test
    public void unlinkedFromAnotherDeviceAsksToLogInAgain() throws Exception {
        TestApp.login("NORTH", "alice", "alice-pass");
        TestApp.waitConnected();

        Map<String, String> unlink = TestServer.signIn("alice", "laptop-1");
        // The request from signIn is for "laptop-1", but udId is replaced with this phone's UUID,
        // so the logout targets the device running the app.
        unlink.put("udId", DeviceInfo.getDeviceUuid(TestApp.app()));
        unlink.put("deviceClientType", "1");
        assertTrue(ApiClient.post(ApiEndpoints.buildUrl("api/device/logout"), unlink).isSuccess());

        // The app reacts asynchronously, so this polls until any activity start is queued; follow
        // then requires it to be SessionInactiveActivity.
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        TestApp.follow(SessionInactiveActivity.class);
    }

    /** In the background, code 4 (account blocked) ends the session and tells it in a notification. */
    @Test
    public void inTheBackgroundACodeEndsTheSessionWithANotification() {
        TestApp.login("NORTH", "alice", "alice-pass");
        TestApp.waitConnected();
        // Enabled before the listener call because the notification is read afterwards.
        TestApp.app().setNotificationsEnabled(true);
        // Calls the listener directly with a built exception instead of dropping the server
        // connection, so only the listener's handling of the code is exercised.
        TestApp.app().getConnectionListener().onStateChanged(TestApp.app().getConnection(),
                Connection.ConnectionState.DISCONNECTED, new ApiException2(4));
        // Runs the main-thread work the listener posted before anything is asserted.
        TestApp.idle();
        assertEquals(null, SessionPreferences.getCurrentSessionInfo(TestApp.app()));
        NotificationManager notifications = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) requires at least one posted notification, and the first must carry the
        // blocked-account text.
        assertEquals(TestApp.app().getString(R.string.notice_account_blocked),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }
}
