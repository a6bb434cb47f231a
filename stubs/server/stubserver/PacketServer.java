/*
 * One accept thread starts a daemon reader thread for each socket. serve checks and answers the
 * handshake, then loops over packets. Every packet and the delivery on connect run with the store
 * locked, so the maps shared here (openContainers, pendingStates, pendingProvisioning, sentKeys)
 * only change under that lock. A connection becomes ready on the client's first bytes after the
 * handshake, which triggers deliverOnConnect. Container ids from containerIds are also used as
 * push ids, and acks of types 46 and 59 both look them up in openContainers.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the replacement server: stands in for the app's packet server (plain TCP on
 * 127.0.0.1; the login answer says sslEnabled false). It checks the handshake, echoes heartbeats,
 * relays 1:1 and group messages with server ids and per-recipient states, acks senders (47),
 * keeps undelivered messages and delivers them as a type-45 container once a client has sent
 * its first bytes (a heartbeat) after the handshake, relays state changes to senders (57 for 1:1, 58 for
 * groups), pushes provisioning changes (40) and passes voice streams through (52, 53, 56, 10;
 * replays as 55).
 *
 * Types from clients: 1 handshake, 41 provisioning ack, 46 container ack, 50 private message,
 * 51 group message, 54 file-reference message, 52 voice start, 53 voice part, 56 voice end,
 * 10 voice cancel, 57 state changes, 59 state-change ack.
 */
public class PacketServer {

    /** One client socket after a successful handshake. */
    class Conn {
        final Socket socket;
        final OutputStream out;
        Store.Session session;
        int syncMode = 1;
        /** Nothing but the handshake answer goes out until the client's first bytes after it came in. */
        volatile boolean ready;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(Packet packet) {
            write(packet.encode());
        }

        void write(byte[] bytes) {
            synchronized (out) {
                try {
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private final Store store;
    private final ServerSocket serverSocket;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** Every socket accepted and still open, handshaken or not: stop() closes them all. */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicLong containerIds = new AtomicLong(1);
    /** Containers sent and not yet acked: container id -> the message ids it carried. */
    private final Map<Long, Set<Long>> openContainers = new HashMap<>();
    /** State changes not yet acked by the sender: user -> message ids. */
    private final Map<Integer, Set<Long>> pendingStates = new HashMap<>();
    /** Provisioning pushes not yet acked: user -> (push id -> payload). */
    private final Map<Integer, Map<Long, String>> pendingProvisioning = new HashMap<>();
    /** Messages by "tbId/udId/localId", so a resent message gets its first id again. */
    private final Map<String, Long> sentKeys = new HashMap<>();
    private volatile boolean running = true;

    public PacketServer(Store store, int port) throws IOException {
        this.store = store;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    sockets.add(socket);
                    if (!running) {
                        socket.close();
                    }
                    Thread reader = new Thread(() -> serve(socket), "stubserver-tcp");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stubserver-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closed
        }
        for (Conn c : conns) {
            c.close();
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Conn conn = null;
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            conn = new Conn(socket);
            Packet hello = Packet.read(in);
            if (hello == null || hello.type != 1) {
                socket.close();
                return;
            }
            int status = handshake(conn, hello);
            // One write of less than 1024 bytes: the client reads its answer in a single read.
            conn.write(Packet.handshake(2, Json.write(Json.map("status", status,
                    "time", System.currentTimeMillis()))).encode());
            if (status != 0) {
                socket.close();
                return;
            }
            conns.add(conn);
            while (true) {
                Packet p = Packet.read(in);
                if (p == null) {
                    conn.write(new byte[]{0, 0});
                }
                // the client writes only after reading the handshake answer: from here on it reads
                if (!conn.ready) {
                    conn.ready = true;
                    deliverOnConnect(conn);
                }
                if (p != null) {
                    synchronized (store) {
                        handle(conn, p);
                    }
                }
            }
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                e.printStackTrace();
            }
        } finally {
            if (conn != null) {
                conns.remove(conn);
                conn.close();
            }
            sockets.remove(socket);
        }
    }

    /**
     * The handshake JSON carries unnamed.HandshakeInfo: userId holds the access token,
     * protocolVersion the tbId, deviceId the device id, retryCount the sync mode (1 unread
     * containers, 2 all). Answers 0, or the code the app shows: 1 session invalid, 3 suspended,
     * 4 deleted, 5 device wiped, 7 device blocked.
     */
    private int handshake(Conn conn, Packet hello) {
        Map<String, Object> info;
        try {
            info = Json.parseObject(hello.payloadText());
        } catch (Exception e) {
            return 1;
        }
        synchronized (store) {
            Store.Session s = store.session((String) info.get("userId"));
            Object tbId = info.get("protocolVersion");
            if (s == null || !(tbId instanceof Number) || ((Number) tbId).intValue() != s.tbId) {
                return 1;
            }
            Store.User user = store.users.get(s.tbId);
            Store.Organisation org = store.organisations.get(user.organisation);
            if (!org.appKey.equals(info.get("appKey"))) {
                return 1;
            }
            if (user.status.equals("suspended")) {
                return 3;
            }
            if (user.status.equals("deleted")) {
                return 4;
            }
            String udId = String.valueOf(info.get("deviceId"));
            Store.Device device = store.device(s.tbId, udId);
            if (device != null && device.wiped) {
                return 5;
            }
            if (device != null && device.block) {
                return 7;
            }
            store.touchDevice(s.tbId, udId, null);
            conn.session = s;
            conn.syncMode = info.get("retryCount") instanceof Number ? ((Number) info.get("retryCount")).intValue() : 1;
            return 0;
        }
    }

    private List<Conn> connsOf(int tbId) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns) {
            if (c.session != null && c.session.tbId == tbId) {
                list.add(c);
            }
        }
        return list;
    }

    public boolean isOnline(int tbId, String udId) {
        for (Conn c : connsOf(tbId)) {
            if (c.session.udId.equals(udId)) {
                return true;
            }
        }
        return false;
    }

    /** Closes a device's connections; its next handshake answers its new state. */
    public void disconnectDevice(int tbId, String udId) {
        for (Conn c : connsOf(tbId)) {
            if (c.session.udId.equals(udId)) {
                c.close();
            }
        }
    }

    // ---------------------------------------------------------------- packets from clients

    private void handle(Conn conn, Packet p) {
        int me = conn.session.tbId;
        switch (p.type) {
            case 50:
            case 51:
            case 54:
                receiveMessage(conn, p);
                break;
            case 52:
                startVoice(conn, p);
                break;
            case 53:
            case 56:
            case 10:
                continueVoice(conn, p);
                break;
            case 57:
                receiveStates(conn, p);
                break;
            case 46: {
                Set<Long> ids = openContainers.remove(p.messageId);
                Set<Long> offline = store.offline.get(me);
                if (ids != null && offline != null) {
                    offline.removeAll(ids);
                }
                break;
            }
            case 59: {
                Set<Long> ids = openContainers.remove(p.messageId);
                Set<Long> pending = pendingStates.get(me);
                if (ids != null && pending != null) {
                    pending.removeAll(ids);
                }
                break;
            }
            case 60:
                relayTyping(conn, p);
                break;
            case 41: {
                Map<Long, String> pending = pendingProvisioning.get(me);
                if (pending != null) {
                    pending.remove(p.messageId);
                }
                break;
            }
            default:
        }
    }

    private String sentKey(Conn conn, Packet p) {
        return conn.session.tbId + "/" + conn.session.udId + "/" + p.localId + "/" + p.receiverType + "/" + p.receiverId;
    }

    private void receiveMessage(Conn conn, Packet p) {
        String key = sentKey(conn, p);
        Long known = sentKeys.get(key);
        Store.Message m = known != null ? store.messages.get(known) : null;
        if (m == null) {
            Collection<Integer> to = store.recipients(conn.session.tbId, p.receiverId, p.receiverType == 1 ? 1 : 0);
            if (to.isEmpty()) {
                return;
            }
            Map<String, Object> meta;
            try {
                meta = Json.parseObject(p.payloadText());
            } catch (Exception e) {
                return;
            }
            m = store.newMessage(p.type == 54 ? 54 : p.receiverType == 1 ? 51 : 50, conn.session.tbId,
                    p.receiverId, p.receiverType == 1 ? 1 : 0, p.localId, meta, to);
            m.complete = true;
            sentKeys.put(key, m.id);
            relay(m, conn);
        }
        sendAck(conn, m, p.localId);
    }

    private void sendAck(Conn conn, Store.Message m, int localId) {
        Packet ack = new Packet(47);
        ack.senderId = m.senderId;
        ack.receiverId = m.receiverId;
        ack.receiverType = m.receiverType;
        ack.messageId = m.id;
        ack.localId = localId;
        ack.timestamp = m.timestamp;
        if (conn.ready) {
            conn.send(ack);
        }
    }

    private Packet messagePacket(Store.Message m, int type) {
        Packet p = new Packet(type);
        p.senderId = m.senderId;
        p.receiverId = m.receiverId;
        p.receiverType = m.receiverType;
        p.messageId = m.id;
        p.localId = m.localId;
        p.sequence = 1;
        p.timestamp = m.timestamp;
        p.text(Json.write(m.meta));
        return p;
    }

    /**
     * Sends a new message to every ready connection of its recipients and to the sender's other
     * connections (except: the sending connection, or for an HTTP send the access token of the
     * sending device, which has the answer already). Recipients keep it in their offline queue
     * until they report it delivered (or ack a container holding it).
     */
    public void relay(Store.Message m, Object except) {
        for (Integer id : m.state.keySet()) {
            store.offline.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(m.id);
        }
        Packet packet = messagePacket(m, m.type);
        Set<Integer> targets = new LinkedHashSet<>(m.state.keySet());
        targets.add(m.senderId);
        for (Integer id : targets) {
            for (Conn c : connsOf(id)) {
                if (c != except && !c.session.token.equals(except) && c.ready) {
                    c.send(packet);
                }
            }
        }
    }

    private void startVoice(Conn conn, Packet p) {
        String key = sentKey(conn, p);
        if (sentKeys.containsKey(key)) {
            return;
        }
        Collection<Integer> to = store.recipients(conn.session.tbId, p.receiverId, p.receiverType == 1 ? 1 : 0);
        if (to.isEmpty()) {
            return;
        }
        Map<String, Object> meta;
        try {
            meta = Json.parseObject(p.payloadText());
        } catch (Exception e) {
            meta = Json.map("type", 2);
        }
        Store.Message m = store.newMessage(52, conn.session.tbId, p.receiverId, p.receiverType == 1 ? 1 : 0,
                p.localId, meta, to);
        sentKeys.put(key, m.id);
        streamPart(m, p, conn);
    }

    private void continueVoice(Conn conn, Packet p) {
        Long id = sentKeys.get(sentKey(conn, p));
        Store.Message m = id == null ? null : store.messages.get(id);
        if (m == null || m.complete) {
            if (m != null && p.type == 56) {
                sendAck(conn, m, p.localId);
            }
            return;
        }
        if (p.type == 53) {
            m.parts.add(p.payload);
            streamPart(m, p, conn);
        } else if (p.type == 56) {
            m.complete = true;
            streamPart(m, p, conn);
            for (Integer r : m.state.keySet()) {
                store.offline.computeIfAbsent(r, k -> new LinkedHashSet<>()).add(m.id);
            }
            sendAck(conn, m, p.localId);
        } else {
            streamPart(m, p, conn);
            store.messages.remove(m.id);
            sentKeys.remove(sentKey(conn, p));
        }
    }

    /**
     * Someone typing or recording (packet 60): passed on as it is, with its sender, to the other
     * participants' ready connections; not stored and not acked.
     */
    private void relayTyping(Conn from, Packet p) {
        Packet out = p.copy(p.type);
        out.senderId = from.session.tbId;
        for (Integer id : store.recipients(from.session.tbId, p.receiverId, p.receiverType == 1 ? 1 : 0)) {
            for (Conn c : connsOf(id)) {
                if (c.ready) {
                    c.send(out);
                }
            }
        }
    }

    private void streamPart(Store.Message m, Packet p, Conn from) {
        Packet out = p.copy(p.type);
        out.messageId = m.id;
        out.senderId = m.senderId;
        out.timestamp = m.timestamp;
        Set<Integer> targets = new LinkedHashSet<>(m.state.keySet());
        targets.add(m.senderId);
        for (Integer id : targets) {
            for (Conn c : connsOf(id)) {
                if (c != from && c.ready) {
                    c.send(out);
                }
            }
        }
    }

    /** Streams a stored voice message again to one session: 55 (index 1, its own time), 53..., 56. */
    public void replay(Store.Message m, String token) {
        if (m.type != 52 || !m.complete) {
            return;
        }
        List<Packet> packets = new ArrayList<>();
        Packet first = messagePacket(m, 55);
        first.kind = 1;
        packets.add(first);
        int index = 2;
        for (byte[] part : m.parts) {
            Packet p = messagePacket(m, 53);
            p.sequence = index++;
            p.kind = 0;
            p.payload = part;
            packets.add(p);
        }
        Packet end = messagePacket(m, 56);
        end.sequence = index;
        end.payload = new byte[0];
        packets.add(end);
        for (Conn c : conns) {
            if (c.session != null && c.session.token.equals(token) && c.ready) {
                for (Packet p : packets) {
                    c.send(p);
                }
            }
        }
    }

    /**
     * A state-change container from a client (unnamed.CloudMessageFactory): payload
     * {"changes":[{"id":"<server id>","old":1,"new":2}, ...]}. A recipient sets its own state
     * (2 delivered, 3 read, 4 deleted, 5 removed for itself); the sender's 4 recalls the message
     * for everyone. The other side hears of it through 57/58.
     */
    @SuppressWarnings("unchecked")
    private void receiveStates(Conn conn, Packet p) {
        int me = conn.session.tbId;
        List<Object> changes;
        try {
            changes = (List<Object>) Json.parseObject(p.payloadText()).get("changes");
        } catch (Exception e) {
            return;
        }
        if (changes == null) {
            return;
        }
        for (Object o : changes) {
            Map<String, Object> change = (Map<String, Object>) o;
            Store.Message m;
            try {
                m = store.messages.get(Long.parseLong(String.valueOf(change.get("id"))));
            } catch (NumberFormatException e) {
                continue;
            }
            int newState = change.get("new") instanceof Number ? ((Number) change.get("new")).intValue() : 0;
            if (m == null || newState < 2 || newState > 5 || !store.involves(m, me)) {
                continue;
            }
            if (m.senderId == me) {
                if (newState == 4) {
                    m.state.replaceAll((k, v) -> 4);
                    stateChanged(m, me);
                }
            } else if (m.state.get(me) < newState || newState == 5) {
                m.state.put(me, newState);
                Set<Long> offline = store.offline.get(me);
                if (offline != null) {
                    offline.remove(m.id);
                }
                stateChanged(m, me);
            }
        }
    }

    /**
     * Tells the other side of a message about its new state: the sender when a recipient
     * changed it, every recipient and the sender when the sender recalled it. Offline users get
     * it on connect.
     */
    public void stateChanged(Store.Message m, int changedBy) {
        Set<Integer> notify = new LinkedHashSet<>();
        if (changedBy == m.senderId) {
            // a recall: the recipients, and the sender's own devices, which show it from this push
            notify.addAll(m.state.keySet());
            notify.add(m.senderId);
        } else {
            notify.add(m.senderId);
        }
        for (Integer id : notify) {
            pendingStates.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(m.id);
            for (Conn c : connsOf(id)) {
                if (c.ready) {
                    sendStates(c, List.of(m.id));
                }
            }
        }
    }

    /** One 57 container for 1:1 messages and one 58 container for group messages. */
    private void sendStates(Conn c, Collection<Long> ids) {
        for (int group = 0; group <= 1; group++) {
            List<Store.Message> list = new ArrayList<>();
            for (Long id : ids) {
                Store.Message m = store.messages.get(id);
                if (m != null && m.receiverType == group) {
                    list.add(m);
                }
            }
            if (!list.isEmpty()) {
                c.send(container(group == 1 ? 58 : 57, c.session.tbId, list, false));
            }
        }
    }

    /**
     * {"user":{"<peer>":[message...]}, "group":{"<group id>":[message...]}}, as
     * unnamed.CloudContainerHandler reads it; the container's messageId is the id its ack returns.
     * With meta, only the newest 40 of each conversation carry it (messages come oldest first):
     * the older ones come without, and the app keeps them as cloud placeholders (meta type 5).
     */
    private Packet container(int type, int tbId, Collection<Store.Message> messages, boolean withMeta) {
        Map<String, Object> user = new LinkedHashMap<>();
        Map<String, Object> group = new LinkedHashMap<>();
        Set<Long> ids = new LinkedHashSet<>();
        Map<String, Integer> left = new HashMap<>();
        for (Store.Message m : messages) {
            left.merge(m.receiverType + "/" + conversationOf(m, tbId), 1, Integer::sum);
        }
        for (Store.Message m : messages) {
            String conversation = conversationOf(m, tbId);
            Map<String, Object> target = m.receiverType == 1 ? group : user;
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) target.computeIfAbsent(conversation, k -> new ArrayList<>());
            list.add(store.messageJson(m, withMeta && left.merge(m.receiverType + "/" + conversation, -1, Integer::sum) < 40));
            ids.add(m.id);
        }
        Packet p = new Packet(type);
        p.receiverId = tbId;
        p.messageId = containerIds.getAndIncrement();
        p.text(Json.write(Json.map("user", user, "group", group)));
        openContainers.put(p.messageId, ids);
        return p;
    }

    /** The other side of the message for tbId: the group, or the peer. */
    private static String conversationOf(Store.Message m, int tbId) {
        return String.valueOf(m.receiverType == 1 ? m.receiverId : m.senderId == tbId ? m.receiverId : m.senderId);
    }

    /** After the first bytes from the client: the offline container (45), pending states, pending provisioning. */
    private void deliverOnConnect(Conn c) {
        synchronized (store) {
            int me = c.session.tbId;
            List<Store.Message> list = new ArrayList<>();
            if (c.syncMode == 2) {
                for (Store.Message m : store.messages.values()) {
                    if (m.complete && store.involves(m, me) && !Integer.valueOf(5).equals(m.state.get(me))) {
                        list.add(m);
                    }
                }
            } else {
                for (Long id : store.offline.getOrDefault(me, Set.of())) {
                    Store.Message m = store.messages.get(id);
                    if (m != null && m.complete) {
                        list.add(m);
                    }
                }
            }
            if (!list.isEmpty()) {
                c.send(container(45, me, list, true));
            }
            Set<Long> states = pendingStates.get(me);
            if (states != null && !states.isEmpty()) {
                sendStates(c, new ArrayList<>(states));
            }
            Map<Long, String> provisioning = pendingProvisioning.get(me);
            if (provisioning != null) {
                for (Map.Entry<Long, String> e : provisioning.entrySet()) {
                    c.send(provisioningPacket(me, e.getKey(), e.getValue()));
                }
            }
        }
    }

    private Packet provisioningPacket(int tbId, long id, String json) {
        Packet p = new Packet(40);
        p.receiverId = tbId;
        p.messageId = id;
        return p.text(json);
    }

    /**
     * Pushes a provisioning change (type 40, payload {"group"|"network"|"user"|"application":
     * {id: {field: {timestamp, opt, value}}}}) to the users; kept until each acks it with 41.
     */
    public void provision(Collection<Integer> users, Map<String, Object> payload) {
        String json = Json.write(payload);
        for (Integer id : new ArrayList<>(users)) {
            long pushId = containerIds.getAndIncrement();
            pendingProvisioning.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(pushId, json);
            for (Conn c : connsOf(id)) {
                if (c.ready) {
                    c.send(provisioningPacket(id, pushId, json));
                }
            }
        }
    }
}
