/*
 * Builds an in-memory model from one parsed JSON map: the constructor turns the seed's lists into
 * Organisation, User and Circle objects keyed by id, and every list or map it reads must be
 * present, since a missing one throws. Sessions, devices and messages are added at run time
 * through newSession, touchDevice and newMessage, using counters that start after the seeded ids.
 * Membership levels above 0 decide networksOf and groupsOf, and these feed visibleUsers,
 * mayMessage and recipients, which check levels against lists in the application map. Only the
 * message id counter is atomic, so callers must hold the store's lock across compound updates.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the replacement server (stands in for the organisation's account, directory and message
 * store, which cannot be had here). Everything lives in memory, loaded from the seed file
 * (stubserver/seed.json): organisations, users with passwords, networks and groups with
 * membership levels, the application configuration, workflow and payment records. Messages,
 * tokens, devices and uploads are made while the server runs. Callers lock on the store.
 */
public class Store {

    public static class Organisation {
        public String code;
        public String appKey;
        public Map<String, Object> info;
    }

    public static class User {
        public int tbId;
        public String organisation;
        public String username;
        public String password;
        public String email;
        public String displayName;
        public String profilePic = "";
        public boolean twoStep;
        /** The server asks this user to change the password after login. */
        public boolean requireUpdatePwd;
        public String status = "active";
        public Map<String, Object> properties = new LinkedHashMap<>();
        public Map<String, Object> customFields = new LinkedHashMap<>();
        public Map<String, Object> configure = new LinkedHashMap<>();
    }

    /** A network or a group: an id, a name and members with their permission level. */
    public static class Circle {
        public int id;
        public String name;
        public String logo = "";
        public boolean deleted;
        public Map<String, Object> properties = new LinkedHashMap<>();
        public Map<String, Object> customFields = new LinkedHashMap<>();
        public Map<Integer, Integer> members = new LinkedHashMap<>();
    }

    public static class Session {
        public String token;
        public String authToken;
        public int tbId;
        public String udId;
        public boolean valid = true;
    }

    public static class Device {
        public int id;
        public int tbId;
        public String udId;
        public String name;
        public String deviceModel;
        public String os = "Android";
        public String version;
        public String appVersion;
        public String lang;
        public long createDate;
        public long lastActivity;
        public boolean block;
        public boolean wiped;
        public boolean loggedOut;
        public String pushToken;
    }

    public static class Message {
        public long id;
        public int type;
        public int senderId;
        public int receiverId;
        public int receiverType;
        public int localId;
        public long timestamp;
        public Map<String, Object> meta;
        /** Per recipient: 1 sent, 2 delivered, 3 read, 4 deleted for all (recalled), 5 removed by that user. */
        public Map<Integer, Integer> state = new TreeMap<>();
        /** Voice parts after the start part (index 2 onwards), kept for replays. */
        public List<byte[]> parts = new ArrayList<>();
        public boolean complete;
    }

    public static class Upload {
        public String id;
        public String name;
        public String contentType;
        public Path path;
    }

    public final Map<String, Organisation> organisations = new LinkedHashMap<>();
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Circle> networks = new LinkedHashMap<>();
    public final Map<Integer, Circle> groups = new LinkedHashMap<>();
    public final Map<String, Object> application;
    public final Map<String, Object> payment;
    public final List<Map<String, Object>> workflows = new ArrayList<>();
    /** Payment records per user: "pending" (pre-transactions), "history", "cards", "customer". */
    public final Map<Integer, Map<String, Object>> payments = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Session> authTokens = new HashMap<>();
    public final Map<String, Map<String, Object>> verifications = new HashMap<>();
    public final List<Device> devices = new ArrayList<>();
    public final Map<Long, Message> messages = new LinkedHashMap<>();
    /** Undelivered message ids per user, delivered as a type-45 container on connect. */
    public final Map<Integer, Set<Long>> offline = new HashMap<>();
    public final Map<String, Upload> uploads = new HashMap<>();
    public final Path uploadDir;
    /** Card payments are declined unless a test's own call sets this. */
    public volatile boolean cardPaymentsAccepted;
    public final String listVersion;

    private final AtomicLong messageIds = new AtomicLong(7000000000L);
    private int nextGroupId = 500;
    private int nextDeviceId = 1;
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    public Store(Map<String, Object> seed) throws IOException {
        uploadDir = Files.createTempDirectory("stubserver-files");
        listVersion = String.valueOf(seed.getOrDefault("listVersion", "1"));
        for (Object o : (List<Object>) seed.get("organisations")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Organisation org = new Organisation();
            org.code = (String) m.get("code");
            org.appKey = (String) m.get("appKey");
            org.info = m;
            organisations.put(org.code, org);
        }
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.tbId = ((Number) m.get("tbId")).intValue();
            u.organisation = (String) m.get("organisation");
            u.username = (String) m.get("username");
            u.password = (String) m.get("password");
            u.email = (String) m.getOrDefault("email", "");
            u.displayName = (String) m.get("displayName");
            u.twoStep = Boolean.TRUE.equals(m.get("twoStep"));
            u.requireUpdatePwd = Boolean.TRUE.equals(m.get("requireUpdatePwd"));
            u.status = (String) m.getOrDefault("status", "active");
            if (m.get("properties") != null) u.properties.putAll((Map<String, Object>) m.get("properties"));
            if (m.get("customFields") != null) u.customFields.putAll((Map<String, Object>) m.get("customFields"));
            if (m.get("configure") != null) u.configure.putAll((Map<String, Object>) m.get("configure"));
            users.put(u.tbId, u);
        }
        for (Object o : (List<Object>) seed.get("networks")) {
            Circle c = circle((Map<String, Object>) o, "networkId");
            networks.put(c.id, c);
        }
        for (Object o : (List<Object>) seed.get("groups")) {
            Circle c = circle((Map<String, Object>) o, "groupId");
            groups.put(c.id, c);
            nextGroupId = Math.max(nextGroupId, c.id + 1);
        }
        application = (Map<String, Object>) seed.get("application");
        payment = (Map<String, Object>) seed.get("payment");
        for (Object o : (List<Object>) seed.get("workflows")) {
            workflows.add((Map<String, Object>) o);
        }
        Map<String, Object> paymentRecords = (Map<String, Object>) seed.get("paymentRecords");
        for (Map.Entry<String, Object> e : paymentRecords.entrySet()) {
            payments.put(Integer.valueOf(e.getKey()), (Map<String, Object>) e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static Circle circle(Map<String, Object> m, String idKey) {
        Circle c = new Circle();
        c.id = ((Number) m.get(idKey)).intValue();
        c.name = (String) m.get("name");
        c.logo = (String) m.getOrDefault("logo", "");
        if (m.get("properties") != null) c.properties.putAll((Map<String, Object>) m.get("properties"));
        if (m.get("customFields") != null) c.customFields.putAll((Map<String, Object>) m.get("customFields"));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) m.get("members")).entrySet()) {
            c.members.put(Integer.valueOf(e.getKey()), ((Number) e.getValue()).intValue());
        }
        return c;
    }

    public static Store fromSeed(InputStream in) throws IOException {
        return new Store(Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }

    public String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public long nextMessageId() {
        return messageIds.incrementAndGet();
    }

    /** Stores a new message under the next id, sent (state 1) to each of the given recipients. */
    public Message newMessage(int type, int senderId, int receiverId, int receiverType, int localId,
                              Map<String, Object> meta, Collection<Integer> to) {
        Message m = new Message();
        m.id = nextMessageId();
        m.type = type;
        m.senderId = senderId;
        m.receiverId = receiverId;
        m.receiverType = receiverType;
        m.localId = localId;
        m.timestamp = System.currentTimeMillis();
        m.meta = meta;
        for (Integer id : to) {
            m.state.put(id, 1);
        }
        messages.put(m.id, m);
        return m;
    }

    public int nextGroupId() {
        return nextGroupId++;
    }

    public User findUser(String organisation, String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)
                    && (organisation == null || organisation.isEmpty() || organisation.equalsIgnoreCase(u.organisation))) {
                return u;
            }
        }
        return null;
    }

    /** The session of a valid access token, else null. */
    public Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s != null && s.valid ? s : null;
    }

    public Session newSession(User user, String udId) {
        Session s = new Session();
        s.token = newToken();
        s.authToken = newToken();
        s.tbId = user.tbId;
        s.udId = udId;
        sessions.put(s.token, s);
        authTokens.put(s.authToken, s);
        return s;
    }

    public Device device(int tbId, String udId) {
        for (Device d : devices) {
            if (d.tbId == tbId && d.udId.equals(udId)) {
                return d;
            }
        }
        return null;
    }

    public Device touchDevice(int tbId, String udId, Map<String, String> params) {
        Device d = device(tbId, udId);
        long now = System.currentTimeMillis();
        if (d == null) {
            d = new Device();
            d.id = nextDeviceId++;
            d.tbId = tbId;
            d.udId = udId;
            d.createDate = now;
            devices.add(d);
        }
        d.loggedOut = false;
        d.lastActivity = now;
        if (params != null) {
            d.deviceModel = params.getOrDefault("deviceModel", d.deviceModel != null ? d.deviceModel : "Android device");
            d.name = params.getOrDefault("deviceName", d.deviceModel);
            d.version = params.getOrDefault("osVersion", d.version != null ? d.version : "");
            d.appVersion = params.getOrDefault("appVersion", d.appVersion != null ? d.appVersion : "");
            d.lang = params.getOrDefault("lang", d.lang != null ? d.lang : "en");
        }
        return d;
    }

    /** Networks in which the user is an active member (level above 0). */
    public List<Circle> networksOf(int tbId) {
        List<Circle> list = new ArrayList<>();
        for (Circle n : networks.values()) {
            Integer level = n.members.get(tbId);
            if (level != null && level > 0) {
                list.add(n);
            }
        }
        return list;
    }

    public List<Circle> groupsOf(int tbId) {
        List<Circle> list = new ArrayList<>();
        for (Circle g : groups.values()) {
            Integer level = g.members.get(tbId);
            if (level != null && level > 0) {
                list.add(g);
            }
        }
        return list;
    }

    /** Users this user can see: members of its active networks and groups, and itself. */
    public Set<Integer> visibleUsers(int tbId) {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(tbId);
        for (Circle n : networksOf(tbId)) {
            ids.addAll(n.members.keySet());
        }
        for (Circle g : groupsOf(tbId)) {
            ids.addAll(g.members.keySet());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    public boolean levelAllows(String levelsKey, int level, String permission) {
        Map<String, Object> permissions = (Map<String, Object>) application.get(levelsKey);
        List<Object> levels = permissions == null ? null : (List<Object>) permissions.get(permission);
        if (levels == null) {
            return false;
        }
        for (Object l : levels) {
            if (((Number) l).intValue() == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * A private message may go from sender to receiver when both are active members of one
     * network where the sender's level allows SEND_PRIVATE_MSG and the receiver's level allows
     * ALLOW_INCOMING_MSG.
     */
    public boolean mayMessage(int sender, int receiver) {
        for (Circle n : networksOf(sender)) {
            Integer receiverLevel = n.members.get(receiver);
            if (receiverLevel != null && receiverLevel > 0
                    && levelAllows("networkPermissions", n.members.get(sender), "SEND_PRIVATE_MSG")
                    && levelAllows("networkPermissions", receiverLevel, "ALLOW_INCOMING_MSG")) {
                return true;
            }
        }
        return false;
    }

    /** The users a message goes to, the sender left out; empty when the sender may not send it. */
    public Collection<Integer> recipients(int sender, int receiverId, int receiverType) {
        List<Integer> list = new ArrayList<>();
        if (receiverType == 1) {
            Circle g = groups.get(receiverId);
            Integer level = g == null || g.deleted ? null : g.members.get(sender);
            if (level != null && level > 0) {
                for (Map.Entry<Integer, Integer> e : g.members.entrySet()) {
                    if (e.getKey() != sender && e.getValue() > 0) {
                        list.add(e.getKey());
                    }
                }
            }
        } else if (users.containsKey(receiverId) && mayMessage(sender, receiverId)) {
            list.add(receiverId);
        }
        return list;
    }

    /** Whether the user took part in the message: its sender, or a recipient in its state map. */
    public boolean involves(Message m, int tbId) {
        return m.senderId == tbId || m.state.containsKey(tbId);
    }

    public Map<String, Object> messageJson(Message m, boolean withMeta) {
        Map<String, Object> state = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : m.state.entrySet()) {
            state.put(String.valueOf(e.getKey()), e.getValue());
        }
        Map<String, Object> json = Json.map("id", String.valueOf(m.id), "senderId", m.senderId,
                "receiverId", m.receiverId, "receiverType", m.receiverType, "timestamp", m.timestamp,
                "state", state);
        if (withMeta && m.meta != null) {
            json.put("meta", m.meta);
        }
        return json;
    }
}
