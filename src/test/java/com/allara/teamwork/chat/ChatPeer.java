/*
 * Signs a second account in through the server's login API, then builds that account's
 * conversation database, message sender, push handler and sync manager on a Robolectric-created
 * TeamworkService. It opens a connection whose incoming events are handed to those workers by
 * type. Case wires this into every chat test: alice signs in through the app and bob through
 * signIn before each test, and bob's connection and service are stopped after it. waitFor pumps
 * the app's main looper between checks, so work queued by the connection gets to run while a test
 * waits.
 */
package com.allara.teamwork.chat;

import android.app.Application;

import com.allara.teamwork.TestApp;
import com.allara.teamwork.base.service.TeamworkService;
import com.allara.teamwork.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.AccessToken;
import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.CloudMessageManager;
import unnamed.Connection;
import unnamed.ConnectionOptions;
import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.DeviceIdProvider;
import unnamed.Message;
import unnamed.MessageTaskManager;
import unnamed.TeamworkMessageSender;
import unnamed.TextContent;

/**
 * The other user of a chat test: a second signed-in account on its own device, with the chat's
 * workers of the app (sender, push receiver, sync) wired and its packets routed as the application
 * routes them.
 */
public class ChatPeer {

    /**
     * Base of a chat test class: the app as in TestApp.Case, alice signed in through it
     * ({@link #main}) and bob on his own device ({@link #bob}), who signs off after the test.
     */
    public abstract static class Case extends TestApp.Case {
        /**
         * Account ids of the two users; TO_BOB and TO_ALICE are the one-to-one conversations keyed
         * by the other side's id, so TO_BOB is alice's view and TO_ALICE is bob's.
         */
        public static final int ALICE = 1001, BOB = 1002;
        public static final ConversationId TO_BOB = new ConversationId(BOB, false);
        public static final ConversationId TO_ALICE = new ConversationId(ALICE, false);

        protected MainActivity main;
        protected ChatPeer bob;

        @Before
        public void signInAliceAndBob() throws Exception {
            // alice is the app's own signed-in user, and main is the activity her login leaves
            // open, from which chats are started.
            main = TestApp.loginAlice();
            bob = ChatPeer.signIn("bob", "NORTH");
        }

        @After
        public void signOffBob() {
            // Runs after every test, so bob's connection stops reconnecting and his service is
            // stopped before the next test signs in again.
            bob.close();
        }
    }

    public AccountInfo account;
    public Connection connection;
    public ConversationDatabaseAdapter db;
    public TeamworkMessageSender sender;
    public CloudMessageManager push;
    public MessageTaskManager sync;
    TeamworkService service;

    /**
     * The password is derived from the username, e.g. "bob" gives "bob-pass", and "-bob" is
     * appended to the device uuid so each peer presents its own udId.
     */
    public static ChatPeer signIn(String username, String organisation) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", username + "-pass");
        params.put("comID", organisation);
        params.put("clientType", "1");
        params.put("udId", DeviceIdProvider.getDeviceUuid(RuntimeEnvironment.getApplication()) + "-" + username);
        // The login reply's "data" object supplies the user's tbId, appKey, token, authToken and
        // host for AccountInfo; a missing key throws a JSONException and fails the test's setup.
        JSONObject data = ApiClient.post(ApiEndpoints.buildUrl("api/login"), params).getData().getJSONObject("data");
        int tbId = data.getJSONObject("user").getInt("tbId");
        final ChatPeer peer = new ChatPeer();
        peer.account = new AccountInfo(tbId, data.getString("appKey"), organisation, new AccessToken(tbId, data.getString("token")),
                null, null, data.getString("authToken"), data.getString("host"), false, new ArrayList<>());
        Application app = RuntimeEnvironment.getApplication();
        // The workers are built in dependency order, each on the same service, account and
        // database: the sender first, push on the sender, and sync on push.
        TeamworkService service = Robolectric.setupService(TeamworkService.class);
        peer.service = service;
        peer.db = new ConversationDatabaseAdapter(app, tbId);
        peer.sender = new TeamworkMessageSender(app, peer.account, service, peer.db);
        peer.push = new CloudMessageManager(app, peer.account, service, peer.sender, peer.db);
        peer.sync = new MessageTaskManager(app, peer.account, service, peer.push, peer.db);
        peer.connection = service.connect(peer.account, new ConnectionOptions(false, true, true, 1));
        // The listener is registered before connect(), so events that arrive as soon as the link
        // is up already reach a worker.
        peer.connection.addMessageListener(event -> {
            // Each event goes to exactly one worker, and any type not listed here falls through to
            // sync.
            switch (event.getType()) {
                case 47:
                    peer.sender.handleSendAck(event);
                    break;
                case 45:
                    peer.push.handleContainer(event);
                    break;
                case 57:
                case 58:
                    peer.push.handleStateChange(event);
                    break;
                default:
                    peer.sync.handleMessage(event);
            }
        });
        peer.connection.connect();
        // Blocks for up to 20 seconds while pumping the main looper, and fails with an
        // AssertionError if the link never comes up.
        waitFor(() -> peer.connection.isConnected());
        // the server sends nothing until the first heartbeat came in
        Thread.sleep(300);
        return peer;
    }

    /**
     * Calls createMessageHistory for the conversation before reading, as storeFromBob does before
     * inserting, then returns the last stored message.
     */
    public Message last(ConversationId conversation) {
        db.createMessageHistory(conversation);
        return db.getLastMessage(conversation);
    }

    /**
     * The cast throws ClassCastException for non-text content, which is why indexOf checks
     * getMetaType() == 1 before calling this.
     */
    public static String text(Message message) {
        return ((TextContent) message.getMeta()).getText();
    }

    /** Signs the device off: no reconnecting after the test. */
    public void close() {
        // Each field is checked on its own, so close also works on a peer whose connection or
        // service was never set.
        if (connection != null) {
            connection.setAutoReconnect(false);
        }
        if (service != null) {
            service.stop();
        }
    }

    /** Waits while the app's main thread goes on with its work (as TestApp.waitFor). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one last check still runs after 20000
        // ms have passed; between rounds the thread idles the app and sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            com.allara.teamwork.TestApp.idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
