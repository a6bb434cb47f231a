/*
 * Checks that alice's app, logged in through TestApp and connected before each test, receives what
 * another client sends. carol signs in directly through the stub server and either creates a group
 * over the API or connects with her own TeamworkService connection to send a text. The tests then
 * wait for alice's group store or conversation database to show the result, and for the server
 * store to record state 2 for alice.
 */
package com.allara.teamwork.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.allara.teamwork.TestApp;
import com.allara.teamwork.TestServer;
import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import unnamed.AccessToken;
import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.CloudAck;
import unnamed.Connection;
import unnamed.ConnectionOptions;
import unnamed.Message;
import unnamed.MessageContent;
import unnamed.MessageResultFactory;
import unnamed.StarredMessage;
import unnamed.TextContent;

/**
 * Job 14 from the app's start: alice logs in through the login screen (full sync, TCP connection
 * with handshake and heartbeat); carol, a second client on the packet protocol, sends her a text;
 * it lands in alice's conversation store, and alice's app reports it delivered to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveOverTcpTest extends TestApp.Case {

    private static final int ALICE = 1001;
    private static final int CAROL = 2001;

    @Before
    public void login() {
        // Every test starts with alice logged in and her TCP connection up, so pushes reach her
        // app.
        TestApp.loginAlice();
        TestApp.waitConnected();
    }

    /** carol signs in on another device over the API (her client needs no app). */
    private static AccountInfo loginCarol() throws Exception {
        Map<String, String> device = TestServer.signIn("carol", "carol-device");
        return new AccountInfo(CAROL, device.get("appKey"), "SOUTH",
                new AccessToken(CAROL, device.get("token")), null, null, null, "127.0.0.1", false, new ArrayList<>());
    }

    /** Job 23: a group another user creates with alice reaches alice's group store by the type-40 push. */
    @Test
    public void groupCreatedElsewhereIsPushedIntoTheGroupStore() throws Exception {
        AccountInfo carol = loginCarol();

        Map<String, String> params = new HashMap<>();
        params.put("appKey", carol.getAppKey());
        params.put("clientType", "1");
        params.put("token", carol.getAccessToken().getToken());
        params.put("groupName", "Joint trip");
        params.put("tbId", String.valueOf(ALICE));
        int groupId = ApiClient.post(ApiEndpoints.buildUrl("api/group/add"), params).getData()
                .getJSONObject("data").getInt("groupId");

        // The push arrives asynchronously, so the test waits until the group becomes visible in
        // alice's store before reading its name.
        TestApp.waitFor(() -> app.getGroupStore().getVisibleGroups(ALICE).containsKey(groupId));
        assertEquals("Joint trip", app.getGroupStore().getGroup(ALICE, groupId).getName());
    }

    @Test
    public void textFromAnotherClientLandsInTheConversationStore() throws Exception {
        // The contact must already exist from the login sync before carol's text can arrive from a
        // known user.
        assertNotNull("the full sync stored carol as a contact", app.getUserStore().getContactMap(ALICE).get(CAROL));

        AccountInfo carol = loginCarol();
        Connection carolConnection = Robolectric.setupService(TeamworkService.class)
                .connect(carol, new ConnectionOptions(false, true, true, 1));
        BlockingQueue<CloudAck> carolPackets = new LinkedBlockingQueue<>();
        carolConnection.addMessageListener(carolPackets::add);
        carolConnection.connect();
        // carol must be connected before she sends, or the send has nowhere to go.
        TestApp.waitFor(carolConnection::isConnected);

        StarredMessage text = new StarredMessage(null, 5, CAROL, ALICE, ALICE, false, 2, (short) 0, new Date(),
                new MessageContent("{\"type\":1,\"text\":\"hello from carol\"}"), null, false);
        carolConnection.send(MessageResultFactory.createResultAck(text));
        CloudAck answer;
        // Reads carol's packets until the one carrying the server id arrives; a 10-second timeout
        // gives null and fails the check below.
        do {
            answer = carolPackets.poll(10, TimeUnit.SECONDS);
        } while (answer != null && answer.getType() != 47);
        assertNotNull(answer);
        BigInteger serverId = answer.getMessageId();

        // The text is stored under carol's one-to-one conversation using the server id.
        TestApp.waitFor(() -> app.getConversationDb().findMessage(CAROL, false, serverId) != null);
        Message stored = app.getConversationDb().findMessage(CAROL, false, serverId);
        assertEquals(CAROL, stored.getSenderId());
        assertTrue(stored.getMeta() instanceof TextContent);
        assertEquals("hello from carol", ((TextContent) stored.getMeta()).getText());

        Store.Message onServer = TestApp.server().getStore().messages.get(serverId.longValue());
        // State 2 on the server shows that alice's app reported the text delivered without the
        // test sending anything.
        TestApp.waitFor(() -> Integer.valueOf(2).equals(onServer.state.get(ALICE)));
        // Closes carol's connection; alice's connection is left to TestApp.
        carolConnection.handleError(null);
    }
}
