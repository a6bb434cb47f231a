/*
 * Runs two accounts against the stub server using real HTTP login and TCP connections made by
 * TeamworkService, and checks the packets each side receives. login posts to api/login and builds
 * an AccountInfo from the response. connect creates a connection in its own service, adds
 * listeners that feed per-account queues, and blocks until the states CONNECTING and then
 * CONNECTED arrive. next reads an account's queue until a packet of the requested type arrives,
 * dropping the others, so the order of next calls in a test matters. tearDown closes every
 * connection with handleError(null) before it stops the server.
 */
package com.allara.teamwork.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import com.allara.teamwork.TestServer;
import com.allara.teamwork.base.service.TeamworkService;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Store;
import unnamed.AccessToken;
import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.CloudAck;
import unnamed.CloudContainer;
import unnamed.CloudMessageFactory;
import unnamed.Connection;
import unnamed.ConnectionOptions;
import unnamed.DeviceIdProvider;
import unnamed.FlaggedMessage;
import unnamed.Message;
import unnamed.MessageContent;
import unnamed.MessageResultFactory;
import unnamed.StarredMessage;

/**
 * The packet layer end to end: two accounts log in over HTTPS, connect through TeamworkService's
 * TcpConnection (handshake, heartbeat) and exchange packets built by the app's factories through
 * the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketRelayTest {

    /**
     * The tbIds the tests expect for alice and carol; login reads the real tbId from the response,
     * but queues and assertions are keyed by these values.
     */
    private static final int ALICE = 1001;
    private static final int CAROL = 2001;

    /**
     * One packet queue per tbId, created once and reused when the same account connects again, so
     * packets from every connection of an account end up in the same queue.
     */
    private final Map<Integer, BlockingQueue<CloudAck>> received = new HashMap<>();
    /**
     * Replaced on each connect, so it holds only the state changes of the account's latest
     * connection.
     */
    private final Map<Integer, BlockingQueue<Connection.ConnectionState>> states = new HashMap<>();
    /**
     * Every connection made, so tearDown can close all of them, including ones a test has already
     * dropped.
     */
    private final List<Connection> connections = new ArrayList<>();

    @Before
    public void setUp() {
        TestServer.start();
        // ApiClient is given a fresh OkHttp builder for each test, after the server has started.
        ApiClient.configure(new OkHttpClient.Builder());
    }

    @After
    public void tearDown() {
        // handleError(null) is how these tests drop a connection, both here and partway through a
        // test.
        for (Connection connection : connections) {
            connection.handleError(null);
        }
        TestServer.stop();
    }

    private AccountInfo login(String username, String organisation) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        // Each stub account's password is its username plus "-pass".
        params.put("password", username + "-pass");
        params.put("comID", organisation);
        params.put("clientType", "1");
        // Both accounts run in the same app, so they send the same device id.
        params.put("udId", DeviceIdProvider.getDeviceUuid(RuntimeEnvironment.getApplication()));
        // The fields needed for the account sit in the "data" object of the response body.
        JSONObject data = ApiClient.post(ApiEndpoints.buildUrl("api/login"), params).getData().getJSONObject("data");
        int tbId = data.getJSONObject("user").getInt("tbId");
        return new AccountInfo(tbId, data.getString("appKey"), organisation, new AccessToken(tbId, data.getString("token")),
                null, null, data.getString("authToken"), data.getString("host"), false, new ArrayList<>());
    }

    /** A connected connection of the account, made by its own TeamworkService. */
    private Connection connect(AccountInfo account, int syncMode) throws Exception {
        TeamworkService service = Robolectric.setupService(TeamworkService.class);
        // The last option is the sync mode; every test passes 1.
        Connection connection = service.connect(account, new ConnectionOptions(false, true, true, syncMode));
        connections.add(connection);
        BlockingQueue<CloudAck> packets = received.computeIfAbsent(account.getTbId(), k -> new LinkedBlockingQueue<>());
        BlockingQueue<Connection.ConnectionState> changes = new LinkedBlockingQueue<>();
        states.put(account.getTbId(), changes);
        // Listeners are added before connect so no early state change or packet is missed.
        connection.addMessageListener(packets::add);
        connection.addStateListener((c, state, e) -> changes.add(state));
        connection.connect();
        // poll returns null after 10 seconds of silence, which fails these checks instead of
        // hanging the test.
        assertEquals(Connection.ConnectionState.CONNECTING, changes.poll(10, TimeUnit.SECONDS));
        assertEquals(Connection.ConnectionState.CONNECTED, changes.poll(10, TimeUnit.SECONDS));
        return connection;
    }

    /**
     * Returns the first packet of the given type, or null if 10 seconds pass with nothing
     * arriving; packets of other types read along the way are lost.
     */
    private CloudAck next(int tbId, int type) throws InterruptedException {
        while (true) {
            CloudAck ack = received.get(tbId).poll(10, TimeUnit.SECONDS);
            if (ack == null || ack.getType() == type) {
                return ack;
            }
        }
    }

    private static StarredMessage text(int sender, int conversation, int localId, String text) {
        // A new text has no server id yet; it carries the sender's local id, with the conversation
        // used as both the receiver and the conversation id.
        StarredMessage message = new StarredMessage(null, localId, sender, conversation, conversation, false, 2,
                (short) 0, new Date(), new MessageContent("{\"type\":1,\"text\":\"" + text + "\"}"), null, false);
        return message;
    }

    @Test
    public void textReachesTheOtherAccountWithServerIdAndStates() throws Exception {
        AccountInfo alice = login("alice", "NORTH");
        AccountInfo carol = login("carol", "SOUTH");
        Connection aliceConnection = connect(alice, 1);
        Connection carolConnection = connect(carol, 1);

        // createResultAck wraps carol's text as the packet she sends to the server.
        carolConnection.send(MessageResultFactory.createResultAck(text(CAROL, ALICE, 7, "hello alice")));

        // The packet waited for here carries back carol's local id 7 and a positive server id.
        CloudAck sent = next(CAROL, 47);
        assertNotNull("the sender gets the server id", sent);
        assertEquals(7, sent.getLocalId());
        BigInteger serverId = sent.getMessageId();
        assertTrue(serverId.signum() > 0);

        // alice receives carol's text as a container with the same id, and its payload contains
        // the text.
        CloudAck arrived = next(ALICE, 50);
        assertTrue(arrived instanceof CloudContainer);
        assertEquals(CAROL, arrived.getSenderId());
        assertEquals(serverId, arrived.getId());
        assertTrue(new String(arrived.getPayload(), StandardCharsets.UTF_8).contains("hello alice"));
        Store.Message stored = TestServer.get().getStore().messages.get(serverId.longValue());
        // The server records state 1 for alice once the text has been passed on.
        assertEquals(Integer.valueOf(1), stored.state.get(ALICE));

        // alice reports it delivered: the server keeps state 2 and tells carol (57)
        FlaggedMessage delivered = new FlaggedMessage(serverId, 0, CAROL, ALICE, CAROL, false, 1, (short) 0,
                new Date(), new MessageContent(arrived.getPayload()), null, false);
        // Maps the message to its old and new state, 1 to 2, which is what alice sends to report
        // delivery.
        Map<Message, Pair<Integer, Integer>> change = new HashMap<>();
        change.put(delivered, Pair.create(1, 2));
        aliceConnection.send(CloudMessageFactory.create(false, 1, ALICE, CAROL, false, change));
        CloudAck state = next(CAROL, 57);
        assertNotNull(state);
        JSONObject states = new JSONObject(new String(state.getPayload(), StandardCharsets.UTF_8));
        assertEquals(2, states.getJSONObject("user").getJSONArray(String.valueOf(ALICE)).getJSONObject(0)
                .getJSONObject("state").getInt(String.valueOf(ALICE)));
        // stored refers to the live entry in the server store, so it already shows the updated
        // state without being read again.
        assertEquals(Integer.valueOf(2), stored.state.get(ALICE));
    }

    @Test
    public void offlineMessagesComeAsOneContainerOnConnectUntilAcked() throws Exception {
        AccountInfo alice = login("alice", "NORTH");
        AccountInfo carol = login("carol", "SOUTH");
        // Only carol is connected, so the text is held on the server for alice.
        Connection carolConnection = connect(carol, 1);
        carolConnection.send(MessageResultFactory.createResultAck(text(CAROL, ALICE, 8, "while you were away")));
        BigInteger serverId = next(CAROL, 47).getMessageId();

        Connection aliceConnection = connect(alice, 1);
        // When alice connects, the held messages arrive together in one container, keyed under
        // "user" by the sender's tbId.
        CloudAck container = next(ALICE, 45);
        assertNotNull("undelivered messages come in a container", container);
        JSONObject messages = new JSONObject(new String(container.getPayload(), StandardCharsets.UTF_8));
        JSONObject first = messages.getJSONObject("user").getJSONArray(String.valueOf(CAROL)).getJSONObject(0);
        assertEquals(serverId.toString(), first.getString("id"));
        assertEquals("while you were away", first.getJSONObject("meta").getString("text"));

        // not acked: it comes again on the next connect; acked: never again
        aliceConnection.handleError(null);
        aliceConnection = connect(alice, 1);
        container = next(ALICE, 45);
        assertNotNull(container);
        aliceConnection.send(CloudMessageFactory.createContainerAck((CloudContainer) container));
        // Gives the server time to handle the ack before the connection is dropped.
        Thread.sleep(300);
        aliceConnection.handleError(null);
        connect(alice, 1);
        // After the ack, a third connect brings nothing within one second on alice's queue, which
        // is shared across all her connects.
        assertNull(received.get(ALICE).poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void newGroupIsPushedToItsMembersAndCarriesGroupMessages() throws Exception {
        AccountInfo alice = login("alice", "NORTH");
        AccountInfo carol = login("carol", "SOUTH");
        Connection aliceConnection = connect(alice, 1);
        connect(carol, 1);

        Map<String, String> params = new HashMap<>();
        params.put("appKey", alice.getAppKey());
        params.put("clientType", "1");
        params.put("token", alice.getAccessToken().getToken());
        params.put("groupName", "Trip");
        // Two members are asked for: carol and 2002.
        params.put("tbId", CAROL + ",2002");
        int groupId = ApiClient.post(ApiEndpoints.buildUrl("api/group/add"), params).getData()
                .getJSONObject("data").getInt("groupId");
        // carol, already connected, receives a push whose data lists the new group's id under
        // "group".
        CloudAck push = next(CAROL, 40);
        assertNotNull("members hear of the new group", push);
        assertTrue(new JSONObject(new String(((CloudContainer) push).getData(), StandardCharsets.UTF_8))
                .getJSONObject("group").has(String.valueOf(groupId)));
        // dave shares no network with alice: not added
        assertNull(TestServer.get().getStore().groups.get(groupId).members.get(2002));

        // A group text: the group is both the receiver and the conversation, and the group flag is
        // set; the short value 1 comes back as the arrived packet's encrypt flag.
        StarredMessage toGroup = new StarredMessage(null, 9, ALICE, groupId, groupId, true, 2, (short) 1,
                new Date(), new MessageContent("{\"type\":1,\"text\":\"trip on friday\"}"), null, false);
        aliceConnection.send(MessageResultFactory.createResultAck(toGroup));
        CloudAck arrived = next(CAROL, 51);
        assertNotNull(arrived);
        assertEquals(groupId, arrived.getReceiverId());
        assertEquals(1, arrived.getEncryptFlag());
        // The server id that alice receives for her own send equals the id of the copy delivered
        // to carol.
        assertEquals(next(ALICE, 47).getMessageId(), arrived.getId());
    }

    @Test
    public void voiceStreamIsPassedThroughUnderOneIdAndReplayed() throws Exception {
        AccountInfo alice = login("alice", "NORTH");
        AccountInfo carol = login("carol", "SOUTH");
        connect(alice, 1);
        Connection carolConnection = connect(carol, 1);
        StarredMessage voice = new StarredMessage(null, 11, CAROL, ALICE, ALICE, false, 2, (short) 0, new Date(),
                new MessageContent("{\"type\":2}"), null, false);
        // A voice message is sent as a start, one chunk and an end packet, with 1, 2 and 3 as
        // their last arguments; the checks below read these back as the start's kind and the
        // chunk's and end's index.
        carolConnection.send(MessageResultFactory.createStartAck(voice, 1));
        carolConnection.send(MessageResultFactory.createChunkAck(voice, new byte[]{17, 1, 2, 3}, 2));
        carolConnection.send(MessageResultFactory.createEndAck(voice, 3));

        CloudAck start = next(ALICE, 52);
        CloudAck part = next(ALICE, 53);
        CloudAck end = next(ALICE, 56);
        // All three parts are delivered under the single server id the sender is given.
        BigInteger id = next(CAROL, 47).getMessageId();
        assertEquals(id, start.getId());
        assertEquals(id, part.getId());
        assertEquals(id, end.getId());
        assertEquals(1, start.getKind());
        assertEquals(3, end.getIndex());
        // The chunk's four bytes arrive unchanged as its audio data.
        assertEquals(4, ((CloudContainer) part).getAudioData().length);

        Map<String, String> params = new HashMap<>();
        params.put("appKey", alice.getAppKey());
        params.put("clientType", "1");
        params.put("token", alice.getAccessToken().getToken());
        params.put("messageId", id.toString());
        // Asking the API to retrieve the message makes the server send the stream again over
        // alice's connection, starting with a packet carrying the same id, then the chunk with
        // index 2 and the end with index 3.
        assertTrue(ApiClient.post(ApiEndpoints.buildUrl("api/message/retrieve"), params).isSuccess());
        assertEquals(id, next(ALICE, 55).getId());
        assertEquals(2, next(ALICE, 53).getIndex());
        assertEquals(3, next(ALICE, 56).getIndex());
    }

    @Test
    public void handshakeOfABlockedDeviceIsRefusedWithCode7() throws Exception {
        AccountInfo alice = login("alice", "NORTH");
        // Marks the server's device record for alice and this app's device id as blocked before
        // the handshake.
        TestServer.get().getStore().device(ALICE,
                DeviceIdProvider.getDeviceUuid(RuntimeEnvironment.getApplication())).block = true;
        TeamworkService service = Robolectric.setupService(TeamworkService.class);
        Connection connection = service.connect(alice, new ConnectionOptions(false, true, true, 1));
        BlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
        // Only the states that carry an exception are kept, so the first poll gets the handshake's
        // failure.
        connection.addStateListener((c, state, e) -> {
            if (e != null) {
                errors.add(e);
            }
        });
        connection.connect();
        Exception error = errors.poll(10, TimeUnit.SECONDS);
        // The error itself is the failure message, so an unexpected type or a timeout (null) is
        // shown.
        assertTrue(String.valueOf(error), error instanceof unnamed.ApiException2);
        assertEquals(7, ((unnamed.ApiException2) error).getErrorCode());
        // Closes the refused connection, which was not added to any list that tearDown closes.
        connection.handleError(null);
    }
}
