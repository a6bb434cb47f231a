/*
 * Two ChatPeer sessions, alice and carol, exchange messages through a TestServer that setUp starts
 * before every test and tearDown stops after it. Delivery and status changes happen
 * asynchronously, so every check on a status or on the other side first goes through waitFor. The
 * sender's copy is a StarredMessage and the receiver's copy is a FlaggedMessage. The read round
 * trip is observed through isFlagged on the reader's copy and isStarred on the sender's copy. The
 * recall test calls the server's HTTP endpoint through ApiClient, using each peer's account
 * credentials.
 */
package com.allara.teamwork.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.allara.teamwork.TestServer;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.ConversationId;
import unnamed.FlaggedMessage;
import unnamed.Message;
import unnamed.SecureFileCrypto;
import unnamed.StarredMessage;
import unnamed.TextContent;

/**
 * The chat's data layer between two accounts through the replacement server, wired as the
 * application wires it: a text's way out (stored with status 2, the server's id and status 1
 * from packet 47), its way in (stored for the other side), the read state going back (the
 * sender's copy turns received), a resend of a failed message, and a recall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatExchangeTest {

    /**
     * Account ids the two users address each other by, so they must be the ids the server gives
     * alice and carol. The false flag builds one-to-one conversation ids; the group conversation
     * in ChatJobsTest uses true.
     */
    private static final int ALICE = 1001;
    private static final int CAROL = 2001;

    @Before
    public void setUp() {
        // The server must be up before ApiClient is configured and before any peer signs in.
        TestServer.start();
        // ApiClient is set up through a static call, so each test configures it again with a new
        // builder.
        ApiClient.configure(new OkHttpClient.Builder());
        // as the application does on start
        SecureFileCrypto.context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the server is stopped after every test.
        TestServer.stop();
    }

    /**
     * Polls the condition every 50 ms and fails with "timed out" once 15000 ms have passed. A
     * condition that is already true returns at once without sleeping, and an exception thrown by
     * the condition fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void textGoesOutGetsItsIdArrivesAndComesBackRead() throws Exception {
        final ChatPeer alice = ChatPeer.signIn("alice", "NORTH");
        final ChatPeer carol = ChatPeer.signIn("carol", "SOUTH");
        final ConversationId toAlice = new ConversationId(ALICE, false);
        final ConversationId toCarol = new ConversationId(CAROL, false);

        carol.sender.sendText(toAlice, "hello alice", null, null, null);

        // The null check comes first because the sender stores the row asynchronously and
        // getLastMessage returns null until it exists.
        waitFor(() -> carol.db.getLastMessage(toAlice) != null && carol.db.getLastMessage(toAlice).getStatus() == 1);
        StarredMessage sent = (StarredMessage) carol.db.getLastMessage(toAlice);
        assertEquals("hello alice", ChatPeer.text(sent));
        // The local id is replaced only once the server has answered, so a positive id shows the
        // server's id arrived.
        assertTrue("the server's id replaces the local one", sent.getId().signum() > 0);
        assertEquals(0, sent.getIdType());
        assertEquals("tb_text", sent.getMeta().getKind());

        waitFor(() -> alice.db.getLastMessage(toCarol) != null);
        Message arrived = alice.db.getLastMessage(toCarol);
        assertTrue(arrived instanceof FlaggedMessage);
        // Both copies carry the same server id, which later lets a recall or read state find the
        // matching row on the other side.
        assertEquals(sent.getId(), arrived.getId());
        assertEquals("hello alice", ChatPeer.text(arrived));
        // Before alice reports the conversation state, the arrived message is the conversation's
        // only unread row.
        assertEquals(1, alice.db.getUnreadMessages(toCarol).size());

        // alice reads it: her copy is read, and carol's copy turns received
        alice.push.sendConversationState(toCarol);
        // The two sides update independently, so each flag gets its own wait and neither ordering
        // is assumed.
        waitFor(() -> ((FlaggedMessage) alice.db.getLastMessage(toCarol)).isFlagged());
        waitFor(() -> ((StarredMessage) carol.db.getLastMessage(toAlice)).isStarred());
        assertEquals(0, alice.db.getUnreadMessages(toCarol).size());
    }

    @Test
    public void failedMessageIsSentAgainInItsOwnRow() throws Exception {
        final ChatPeer carol = ChatPeer.signIn("carol", "SOUTH");
        final ConversationId toAlice = new ConversationId(ALICE, false);
        TextContent content = new TextContent("tb_text", null);
        content.setText("try again");
        // A row that never reached the server, stored with local id 42 and the same zero status
        // that tapOnAFailedMessageSendsItAgain checks as 0.
        StarredMessage failed = new StarredMessage(null, 42, CAROL, ALICE, ALICE, false, 0, (short) 0, new Date(),
                content, null, false);
        carol.db.insertMessage(toAlice, failed);

        // The resend is given the stored object itself, so the server's answer updates that row.
        carol.sender.sendMessage(toAlice, failed, false);

        waitFor(() -> carol.db.getLastMessage(toAlice).getStatus() == 1);
        // A count of 1 shows the resend updated the existing row instead of inserting a second
        // one.
        assertEquals(1, carol.db.countMessages(toAlice));
        assertNull("the local id is gone once the server's id is stored",
                carol.db.findMessage(ALICE, false, 42));
        assertEquals("try again", ChatPeer.text(carol.db.getLastMessage(toAlice)));
    }

    @Test
    public void recalledMessageTurnsRecalledOnTheOtherSide() throws Exception {
        final ChatPeer alice = ChatPeer.signIn("alice", "NORTH");
        final ChatPeer carol = ChatPeer.signIn("carol", "SOUTH");
        final ConversationId toAlice = new ConversationId(ALICE, false);
        final ConversationId toCarol = new ConversationId(CAROL, false);
        carol.sender.sendText(toAlice, "oops", null, null, null);
        waitFor(() -> alice.db.getLastMessage(toCarol) != null);
        // Carol's copy holds the same server id as alice's copy, so one id addresses both.
        BigInteger id = carol.db.getLastMessage(toAlice).getId();

        // The recall request is authenticated by carol's app key and access token, so only her own
        // message qualifies.
        Map<String, String> params = new HashMap<>();
        params.put("appKey", carol.account.getAppKey());
        params.put("token", carol.account.getAccessTokenValue());
        params.put("clientType", "1");
        params.put("messageId", id.toString());
        assertTrue(ApiClient.post(ApiEndpoints.buildUrl("api/message/recall"), params).isSuccess());

        // Status 6 marks the recalled message on the receiving side.
        waitFor(() -> alice.db.getLastMessage(toCarol).getStatus() == 6);
        // another's message cannot be recalled: the server answers 218
        params.put("appKey", alice.account.getAppKey());
        // Only the credentials change; messageId still names carol's message, so alice is trying
        // to recall someone else's message.
        params.put("token", alice.account.getAccessTokenValue());
        assertEquals(218, ApiClient.post(ApiEndpoints.buildUrl("api/message/recall"), params).getError().getMessageCode());
        // The refused recall leaves alice's copy in place.
        assertNotNull(alice.db.findMessage(CAROL, false, id));
    }
}
