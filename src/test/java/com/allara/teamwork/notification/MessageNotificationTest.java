/*
 * Tests message notifications end to end. Bob signs in through the test server as a second device
 * and sends texts, which reach alice's app over its TCP connection. What the app posted is then
 * read from Robolectric's shadow notification manager. Ids come from
 * NotificationHelper.makeNotificationId over account, peer and group flag, so the app and the
 * assertions agree on one id per conversation. Robolectric does not run services started by a
 * broadcast, so the dismiss and reply tests take the queued start intent and run the service on
 * the test thread. The app's notification queue, its conversation database and the server's store
 * confirm effects beyond the visible notification.
 */
package com.allara.teamwork.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.TestApp;
import com.allara.teamwork.TestServer;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.chat.ChatActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Store;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.ConversationId;
import unnamed.SessionPreferences;
import unnamed.TextContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Message notifications from the app's start (alice logged in, push off, bob writing from his own
 * device): a message over TCP is notified (and rewritten when recalled), its tap opens the
 * chat, dismissing it drops its stored lines, a reply typed in it is sent, the heads-up
 * setting and the popup window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MessageNotificationTest extends TestApp.Case {

    /**
     * The test accounts and group; calls pass receiver type 0 with group flag false for a person,
     * and 1 with true for TEAM.
     */
    private static final int ALICE = 1001;
    private static final int BOB = 1002;
    private static final int TEAM = 100;

    /**
     * Built with the same helper the app uses, so posted(bobId) finds exactly the notification for
     * bob's direct chat.
     */
    private final int bobId = NotificationHelper.makeNotificationId(ALICE, BOB, false);

    @Before
    public void login() {
        // Messages can only reach the app over the live TCP connection, so each test waits for it.
        TestApp.loginAlice();
        TestApp.waitConnected();
    }

    /** Bob, logged in on his own phone, sends a text to alice or to the group (relayed over TCP); answers its id. */
    private static String bobSays(int receiverId, int receiverType, String text) throws Exception {
        // Signs bob in again for every message; the server's answer is the new message's id, which
        // the recall test keeps.
        return TestServer.send(TestServer.signIn("bob", "bobs-phone"), receiverId, receiverType, new JSONObject().put("text", text));
    }

    private Notification posted(int id) {
        // Null when no notification with this id is posted; tests rely on that to prove a cancel
        // or a suppressed repost.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static List<String> lines(Notification notification) {
        List<String> lines = new ArrayList<>();
        // Each line becomes "sender: text", so assertions use endsWith on the text without fixing
        // how the sender is shown.
        for (NotificationCompat.MessagingStyle.Message m
                : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages()) {
            lines.add(m.getSender() + ": " + m.getText());
        }
        return lines;
    }

    /** Runs the service that the last broadcast started, as the system does (its worker thread). */
    private void runStartedService(Class<? extends Service> expected) {
        // Runs onCreate and then onStartCommand on the test thread, using the start intent the app
        // queued.
        Robolectric.buildService(expected, TestApp.startedService(expected)).create().startCommand(0, 1);
    }

    @Test
    public void bobsMessageIsNotifiedItsTapOpensTheChatWhichIsThenNotNotified() throws Exception {
        bobSays(ALICE, 0, "lunch at noon?");
        // A group message is also posted, so two separate notifications must coexist.
        bobSays(TEAM, 1, "team news");

        // with the group's notification shown after it, bob's still opens bob's chat
        TestApp.waitFor(() -> posted(bobId) != null && posted(NotificationHelper.makeNotificationId(ALICE, TEAM, true)) != null);
        Notification notification = posted(bobId);
        assertTrue(lines(notification).get(0).endsWith(": lunch at noon?"));
        // The posted notification carries the default popup setting as PRIORITY_HIGH; the dismiss
        // test shows PRIORITY_DEFAULT once the setting is off.
        assertEquals("the popup setting (on by default) makes it a heads-up", Notification.PRIORITY_HIGH, notification.priority);

        // Fires the notification as a tap would; the main screen starts first.
        notification.contentIntent.send();
        TestApp.follow(MainActivity.class);
        // the main screen follows the deep link: its back stack ends in the chat
        while (!shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(ChatActivity.class.getName())) {
            // Discards the activities the main screen starts until the chat is next; if the chat
            // never comes, peek yields null and the loop throws.
            shadowOf(app).getNextStartedActivity();
        }
        ChatActivity chat = TestApp.follow(ChatActivity.class);
        // The default is true, so a missing extra fails this check just as a group chat would.
        assertFalse(chat.getIntent().getBooleanExtra("EXTRA_IS_GROUP", true));
        // The participant extra is JSON text; finding "tbId":1002 ties the chat to bob.
        assertTrue(chat.getIntent().getStringExtra("EXTRA_PARTICIPANT").contains("\"tbId\":" + BOB));

        // the chat is open: bob's next message is stored but not shown again
        bobSays(ALICE, 0, "ok?");
        // The queue holds both of bob's messages, so the second one was stored even though the
        // open chat suppresses showing it.
        TestApp.waitFor(() -> app.getNotificationQueue().queryNotifications(ALICE, BOB, false).size() == 2);
        // The pause and the idle give any late repost a chance, so the null check cannot pass
        // early.
        Thread.sleep(300);
        TestApp.idle();
        assertNull(posted(bobId));
    }

    @Test
    public void messageRecalledByBobIsShownAsDeleted() throws Exception {
        bobSays(ALICE, 0, "first");
        String second = bobSays(ALICE, 0, "wrong chat, sorry");
        // Both lines must be shown first, so the recall can be seen rewriting the second line in
        // place.
        TestApp.waitFor(() -> posted(bobId) != null && lines(posted(bobId)).size() == 2);

        Map<String, String> recall = TestServer.signIn("bob", "bobs-phone");
        recall.put("messageId", second);
        assertTrue(ApiClient.post(ApiEndpoints.buildUrl("api/message/recall"), recall).isSuccess());

        final String deleted = app.getString(com.allara.teamwork.R.string.deleted_message);
        // Only the recalled second line switches to the deleted text; the first keeps "first".
        TestApp.waitFor(() -> lines(posted(bobId)).get(1).endsWith(": " + deleted));
        assertTrue(lines(posted(bobId)).get(0).endsWith(": first"));
    }

    @Test
    public void popupShowsTheMessageAndItsTapOpensItAndClearsTheNotification() throws Exception {
        bobSays(ALICE, 0, "lunch at noon?");
        TestApp.waitFor(() -> posted(bobId) != null);
        // Builds by hand the start intent the popup service reads, reusing the posted content
        // intent for the bubble's tap.
        Intent intent = new Intent(app, PopupNotificationService.class)
                .putExtra(PopupNotificationService.EXTRA_ID, bobId)
                .putExtra(PopupNotificationService.EXTRA_TITLE, "Bob")
                .putExtra(PopupNotificationService.EXTRA_CONTENT, "lunch at noon?")
                .putExtra(PopupNotificationService.EXTRA_ACCOUNT_TBID, ALICE)
                .putExtra(PopupNotificationService.EXTRA_CONTENT_INTENT, posted(bobId).contentIntent);
        PopupNotificationService popup = Robolectric.buildService(PopupNotificationService.class, intent)
                .create().startCommand(0, 1).get();

        View shown = null;
        // Scans every window the shadow window manager holds. The last one with the bubble wins,
        // and shown stays null if none has it.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(popup.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            shown = window.findViewById(com.allara.teamwork.R.id.popup_notification_bubble) != null ? window : shown;
        }
        assertEquals("Bob", ((TextView) shown.findViewById(com.allara.teamwork.R.id.popup_notification_title)).getText().toString());
        shown.findViewById(com.allara.teamwork.R.id.popup_notification_bubble).performClick();
        TestApp.follow(MainActivity.class);
        // The bubble's tap opens the main screen and also cancels bob's notification.
        assertNull(posted(bobId));
    }

    @Test
    public void dismissDropsTheLinesOfThatConversationOnly() throws Exception {
        bobSays(ALICE, 0, "one");
        bobSays(TEAM, 1, "team news");
        TestApp.waitFor(() -> posted(bobId) != null
                && posted(NotificationHelper.makeNotificationId(ALICE, TEAM, true)) != null);

        // The system fires the delete intent on a swipe; here it only queues the dismiss service,
        // which runs next.
        posted(bobId).deleteIntent.send();
        runStartedService(com.allara.teamwork.notification.operation.NotificationDismissIntentService.class);

        TestApp.waitFor(() -> app.getNotificationQueue().queryNotifications(ALICE, BOB, false).isEmpty());
        // The group's single stored line survives, so the dismiss affects bob's conversation only.
        assertEquals(1, app.getNotificationQueue().queryNotifications(ALICE, TEAM, true).size());
        // With the popup setting off, the next notification is posted at PRIORITY_DEFAULT instead
        // of PRIORITY_HIGH.
        SessionPreferences.setNotificationPopup(app, false);
        bobSays(ALICE, 0, "two");
        // The repost shows only "two", so the dismissed line "one" is not replayed.
        TestApp.waitFor(() -> lines(posted(bobId)).size() == 1 && lines(posted(bobId)).get(0).endsWith(": two"));
        assertEquals(Notification.PRIORITY_DEFAULT, posted(bobId).priority);
    }

    @Test
    public void replyFromTheNotificationIsSentStoredAndShown() throws Exception {
        bobSays(ALICE, 0, "lunch at noon?");
        TestApp.waitFor(() -> posted(bobId) != null);

        // Action 0 takes the reply. The typed text is packed into the fill-in intent with
        // RemoteInput under the helper's key, as the system does for an inline reply.
        NotificationCompat.Action reply = NotificationCompat.getAction(posted(bobId), 0);
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(NotificationHelper.REMOTE_REPLY_EXTRA, "yes, at noon");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        // The fill-in intent's extras merge into the action's pending intent, which starts the
        // reply service.
        reply.getActionIntent().send(app, 0, typed);
        runStartedService(com.allara.teamwork.notification.operation.NotificationReplyIntentService.class);

        // The reply shows up as a second line, under the app's own reply sender name.
        TestApp.waitFor(() -> lines(posted(bobId)).size() == 2);
        assertEquals(app.getString(com.allara.teamwork.R.string.new_message_reply_name) + ": yes, at noon",
                lines(posted(bobId)).get(1));
        boolean sent = false;
        synchronized (TestApp.server().getStore()) {
            for (Store.Message m : TestApp.server().getStore().messages.values()) {
                // The server must hold a message from alice to bob with this text in its meta.
                sent |= m.senderId == ALICE && m.receiverId == BOB && "yes, at noon".equals(m.meta.get("text"));
            }
        }
        assertTrue("the server has alice's reply", sent);
        // The reply is also the last message of alice's local conversation with bob.
        assertEquals("yes, at noon",
                ((TextContent) app.getConversationDb().getLastMessage(new ConversationId(BOB, false)).getMeta()).getText());
    }
}
