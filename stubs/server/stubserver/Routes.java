/*
 * register binds each path to a handler, either with api.open or with api.route; the handlers
 * bound through route read c.session. Handlers read and change the store. They pass each change on
 * through PacketServer: relay for new messages, stateChanged for recalls, replay for voice
 * messages that are retrieved again, provision for user and group changes, and disconnectDevice
 * for device actions. Errors are thrown as ApiServer.ApiError with a code and a message.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the replacement server: the API paths the app calls (stands in for the organisation's
 * API server). Each route reads the form fields the app's code posts and answers the "data" that
 * the app's parsers (unnamed.ApiJsonParser, ApiJsonParser2, the module screens) read. Routes run
 * with the store locked.
 */
class Routes {

    private final Store store;
    private final PacketServer packets;
    private final ApiServer api;

    Routes(Store store, PacketServer packets, ApiServer api) {
        this.store = store;
        this.packets = packets;
        this.api = api;
    }

    void register() {
        // organisations and login
        api.open("organization/api/school/list", this::schoolList);
        api.open("api/login", this::login);
        api.open("api/login/verificationMethod", this::verificationMethod);
        api.open("api/login/verification", this::verification);
        api.open("api/user/authenticate", this::authenticate);
        api.open("teamwork/public-api/password/change", this::passwordReset);
        api.open("api/user/logout", this::logout);
        // full sync
        api.route("api/application", c -> application(c));
        api.route("api/network", this::networks);
        api.route("api/group", this::groups);
        api.route("api/user", this::users);
        api.route("api/user/me", c -> Json.map("user", userJson(store.users.get(c.session.tbId), true)));
        api.route("api/connector", this::connector);
        // profile and groups
        api.route("api/user/update", this::updateUser);
        api.route("api/user/setting", c -> Json.map());
        api.route("api/group/add", this::addGroup);
        api.route("api/group/update", this::updateGroup);
        api.route("api/group/leave", this::leaveGroup);
        api.route("api/group/delete", this::deleteGroup);
        // messages
        api.route("api/message/sendFile", this::sendFile);
        api.route("api/message/sendMsg", this::sendMsg);
        api.route("api/message/ids", this::messageIds);
        api.route("api/message/retrieve", this::retrieve);
        api.route("api/message/msgState", this::messageState);
        api.route("api/message/recall", this::recall);
        // devices and push
        api.route("api/device/list", this::deviceList);
        api.route("api/device/disconnect", c -> deviceAction(c, "disconnect"));
        api.route("api/device/block", c -> deviceAction(c, "block"));
        api.route("api/device/unblock", c -> deviceAction(c, "unblock"));
        api.route("api/device/logout", c -> deviceAction(c, "logout"));
        api.open("api/android_push/registerToken", this::registerToken);
        // modules
        new ModuleRoutes(store, api).register();
    }

    // ---------------------------------------------------------------- organisations and login

    private Object schoolList(ApiServer.Call c) {
        List<Object> list = new ArrayList<>();
        for (Store.Organisation org : store.organisations.values()) {
            list.add(Json.map("code", org.code, "name", org.info.get("name"),
                    "type", org.info.getOrDefault("type", 1), "join", org.info.getOrDefault("join", 0)));
        }
        return Json.map("fid", store.listVersion, "list", list);
    }

    private Object login(ApiServer.Call c) throws ApiServer.ApiError {
        Store.User user;
        String authToken = c.get("authToken");
        if (authToken != null && !authToken.isEmpty()) {
            Store.Session old = store.authTokens.get(authToken);
            if (old == null) {
                throw new ApiServer.ApiError(102, "The sign-in has expired, please sign in again.");
            }
            user = store.users.get(old.tbId);
        } else {
            user = store.findUser(c.get("comID"), c.get("username") != null ? c.get("username") : "");
            if (user == null || !user.password.equals(c.get("password"))) {
                throw new ApiServer.ApiError(102, "Invalid username or password.");
            }
        }
        checkUserStatus(user);
        String udId = udId(c);
        Store.Device device = store.device(user.tbId, udId);
        if (device != null && device.wiped) {
            throw new ApiServer.ApiError(232, "This device has been wiped.");
        }
        if (device != null && device.block) {
            throw new ApiServer.ApiError(233, "This device has been blocked.");
        }
        if (user.twoStep && (authToken == null || authToken.isEmpty())) {
            String verificationToken = store.newToken();
            store.verifications.put(verificationToken, Json.map("tbId", user.tbId, "udId", udId,
                    "passcode", "123456", "params", new LinkedHashMap<>(c.params)));
            throw new ApiServer.ApiError(242, "Two-step verification is required.", null,
                    Json.map("verificationToken", verificationToken, "type", "otp",
                            "availableMethods", List.of("sms", "phone"), "passcodeRequired", true,
                            "requestSent", false, "waitSeconds", 60));
        }
        return session(user, udId, c);
    }

    private Object session(Store.User user, String udId, ApiServer.Call c) {
        Store.Session s = store.newSession(user, udId);
        store.touchDevice(user.tbId, udId, c.params);
        Store.Organisation org = store.organisations.get(user.organisation);
        Map<String, Object> data = Json.map("user", userJson(user, true), "appKey", org.appKey,
                "token", s.token, "host", "127.0.0.1", "sslEnabled", false,
                "connectionList", List.of(Json.map("ip", "127.0.0.1", "tcp", packets.getPort(), "udp", 0)));
        // With the SSO re-check on, the password is checked again by the app's alarm: no auth token is given.
        Object sso = ((Map<?, ?>) store.application.get("configuration")).get("enableSSOReverifyCredential");
        if ((!"false".equals(c.get("getAuthToken")) || c.get("authToken") != null) && !"Y".equals(sso)) {
            data.put("authToken", s.authToken);
        }
        if (org.info.get("tnc") != null) {
            data.put("tnc", org.info.get("tnc"));
        }
        return data;
    }

    private void checkUserStatus(Store.User user) throws ApiServer.ApiError {
        switch (user.status) {
            case "suspended":
                throw new ApiServer.ApiError(213, "This account is suspended.");
            case "deleted":
                throw new ApiServer.ApiError(217, "This account has been deleted.");
            default:
        }
    }

    private static String udId(ApiServer.Call c) {
        for (String key : new String[]{"udId", "udid", "deviceId", "uuid"}) {
            if (c.get(key) != null && !c.get(key).isEmpty()) {
                return c.get(key);
            }
        }
        return "unknown-device";
    }

    /**
     * "sms" and "code" send a passcode (always 123456 here) to be typed; "push" and "phone" would
     * wait for an approval on another device, which never comes here.
     */
    private Object verificationMethod(ApiServer.Call c) throws ApiServer.ApiError {
        Map<String, Object> pending = store.verifications.get(c.get("verificationToken"));
        if (pending == null) {
            throw new ApiServer.ApiError(243, "The verification has expired.");
        }
        String method = String.valueOf(c.get("verificationMethod"));
        pending.put("method", method);
        return Json.map("verificationToken", c.get("verificationToken"), "method", method,
                "requirePasscode", method.equals("sms") || method.equals("code"));
    }

    @SuppressWarnings("unchecked")
    private Object verification(ApiServer.Call c) throws ApiServer.ApiError {
        Map<String, Object> pending = store.verifications.get(c.get("verificationToken"));
        if (pending == null) {
            throw new ApiServer.ApiError(243, "The verification has expired.");
        }
        if (c.get("passcode") == null) {
            throw new ApiServer.ApiError(244, "The sign-in has not been approved yet.");
        }
        if (!c.get("passcode").equals(pending.get("passcode"))) {
            throw new ApiServer.ApiError(245, "The passcode is not correct.");
        }
        store.verifications.remove(c.get("verificationToken"));
        Store.User user = store.users.get(((Number) pending.get("tbId")).intValue());
        ApiServer.Call original = new ApiServer.Call();
        original.params.putAll((Map<String, String>) pending.get("params"));
        return session(user, (String) pending.get("udId"), original);
    }

    private Object authenticate(ApiServer.Call c) throws ApiServer.ApiError {
        for (Store.User u : store.users.values()) {
            if (u.username.equalsIgnoreCase(String.valueOf(c.get("username"))) && u.password.equals(c.get("password"))) {
                checkUserStatus(u);
                return Json.map("tbId", u.tbId);
            }
        }
        throw new ApiServer.ApiError(102, "Invalid username or password.");
    }

    private Object passwordReset(ApiServer.Call c) throws ApiServer.ApiError {
        for (Store.User u : store.users.values()) {
            // The app sends the signed-in username under "email"; an address is taken too.
            String email = String.valueOf(c.get("email"));
            if ((u.email.equalsIgnoreCase(email) || u.username.equalsIgnoreCase(email))
                    && (c.get("comID") == null || c.get("comID").equalsIgnoreCase(u.organisation))) {
                return Json.map("email", u.email);
            }
        }
        throw new ApiServer.ApiError(234, "No account uses this e-mail address.");
    }

    /**
     * Ends the session of the token, or without one the sessions of the device (udId, tbId, appKey).
     * Their connections stay: the app closes its own on the answer, and a new handshake is refused.
     */
    private Object logout(ApiServer.Call c) {
        List<Store.Session> ended = new ArrayList<>();
        Store.Session byToken = store.session(c.get("token"));
        Store.User user = c.get("tbId") == null ? null : store.users.get(Integer.valueOf(c.get("tbId")));
        if (byToken != null) {
            ended.add(byToken);
        } else if (user != null && store.organisations.get(user.organisation).appKey.equals(c.get("appKey"))) {
            for (Store.Session s : store.sessions.values()) {
                if (s.valid && s.tbId == user.tbId && s.udId.equals(udId(c))) {
                    ended.add(s);
                }
            }
        }
        for (Store.Session s : ended) {
            s.valid = false;
            store.authTokens.remove(s.authToken);
            Store.Device d = store.device(s.tbId, s.udId);
            if (d != null) {
                d.loggedOut = true;
            }
        }
        return Json.map();
    }

    // ---------------------------------------------------------------- full sync

    private Object application(ApiServer.Call c) {
        Store.User user = store.users.get(c.session.tbId);
        Store.Organisation org = store.organisations.get(user.organisation);
        Map<String, Object> data = new LinkedHashMap<>(store.application);
        data.put("name", org.info.get("appName"));
        data.put("logo", org.info.getOrDefault("logo", ""));
        return data;
    }

    private Object networks(ApiServer.Call c) {
        Set<Integer> wanted = ids(c.get("networkId"));
        List<Object> list = new ArrayList<>();
        for (Store.Circle n : store.networks.values()) {
            boolean member = n.members.containsKey(c.session.tbId);
            if (wanted.isEmpty() ? member && n.members.get(c.session.tbId) > 0 : wanted.contains(n.id) && member) {
                list.add(circleJson(n, "networkId"));
            }
        }
        return list;
    }

    private Object groups(ApiServer.Call c) {
        Set<Integer> wanted = ids(c.get("groupId"));
        List<Object> list = new ArrayList<>();
        for (Store.Circle g : store.groups.values()) {
            boolean member = g.members.containsKey(c.session.tbId);
            if (wanted.isEmpty() ? member : wanted.contains(g.id) && member) {
                list.add(circleJson(g, "groupId"));
            }
        }
        return list;
    }

    private Object users(ApiServer.Call c) {
        Set<Integer> visible = store.visibleUsers(c.session.tbId);
        Set<Integer> wanted = ids(c.get("tbId"));
        List<Object> list = new ArrayList<>();
        for (Integer id : wanted.isEmpty() ? visible : wanted) {
            Store.User u = store.users.get(id);
            if (u != null && visible.contains(id)) {
                list.add(userJson(u, false));
            }
        }
        return list;
    }

    private Object connector(ApiServer.Call c) {
        return Json.map("connectionList", List.of(Json.map("ip", "127.0.0.1", "tcp", packets.getPort())));
    }

    static Set<Integer> ids(String csv) {
        Set<Integer> set = new LinkedHashSet<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    set.add(Integer.valueOf(s.trim()));
                }
            }
        }
        return set;
    }

    private static Map<String, Object> circleJson(Store.Circle circle, String idKey) {
        List<Object> members = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : circle.members.entrySet()) {
            members.add(Json.map("tbId", e.getKey(), "permissionLevel", e.getValue()));
        }
        Map<String, Object> json = Json.map(idKey, circle.id, "name", circle.name, "logo", circle.logo,
                "properties", circle.properties, "customFields", circle.customFields, "user", members);
        if (idKey.equals("groupId")) {
            json.put("deleted", circle.deleted);
        }
        return json;
    }

    private static Map<String, Object> userJson(Store.User u, boolean self) {
        Map<String, Object> json = Json.map("tbId", u.tbId, "username", u.username, "displayName", u.displayName,
                "profilePic", u.profilePic, "properties", u.properties, "customFields", u.customFields);
        if (self) {
            json.put("permission", 1);
            json.put("configure", u.configure);
            json.put("requireUpdatePwd", u.requireUpdatePwd);
        }
        return json;
    }

    // ---------------------------------------------------------------- profile and groups

    private Object updateUser(ApiServer.Call c) throws Exception {
        Store.User u = store.users.get(c.session.tbId);
        long now = System.currentTimeMillis();
        Map<String, Object> changes = new LinkedHashMap<>();
        if (c.get("password") != null) {
            if (!u.password.equals(c.get("oldPassword"))) {
                throw new ApiServer.ApiError(240, "The current password is not correct.");
            }
            u.password = c.get("password");
            return Json.map();
        }
        if (c.get("displayName") != null) {
            u.displayName = c.get("displayName");
            changes.put("displayName", ModuleRoutes.configValue(now, u.displayName));
        }
        if (c.get("customFieldsJson") != null) {
            Map<String, Object> fields = Json.parseObject(c.get("customFieldsJson"));
            Map<String, Object> changed = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                u.customFields.put(e.getKey(), e.getValue());
                changed.put(e.getKey(), ModuleRoutes.configValue(now, String.valueOf(e.getValue())));
            }
            changes.put("customFields", changed);
        }
        Multipart.Part photo = c.files.get("profilePic");
        if (photo != null) {
            u.profilePic = api.fileUrl(api.saveUpload(photo));
            changes.put("profilePic", ModuleRoutes.configValue(now, u.profilePic));
        }
        if (!changes.isEmpty()) {
            packets.provision(store.visibleUsers(u.tbId),
                    Json.map("user", Json.map(String.valueOf(u.tbId), changes)));
        }
        return Json.map("user", userJson(u, true));
    }

    private Object addGroup(ApiServer.Call c) throws Exception {
        int me = c.session.tbId;
        Set<Integer> members = ids(c.get("tbId"));
        long now = System.currentTimeMillis();
        if (c.get("groupId") != null) {
            // add members to an existing group
            Store.Circle g = store.groups.get(c.getInt("groupId", -1));
            if (g == null || g.deleted || !g.members.containsKey(me)) {
                throw new ApiServer.ApiError(250, "The group cannot be found.");
            }
            if (!isGroupAdmin(g, me)) {
                throw new ApiServer.ApiError(251, "Only group admins can add members.");
            }
            Map<String, Object> added = new LinkedHashMap<>();
            for (Integer id : members) {
                if (store.users.containsKey(id) && store.visibleUsers(me).contains(id)) {
                    g.members.put(id, 1);
                    added.put(String.valueOf(id), ModuleRoutes.configValue(now, "1"));
                }
            }
            packets.provision(g.members.keySet(),
                    Json.map("group", Json.map(String.valueOf(g.id), Json.map("user", added))));
            return Json.map("groupId", g.id);
        }
        String name = c.get("groupName");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiServer.ApiError(252, "A group needs a name.");
        }
        boolean allowed = false;
        for (Store.Circle n : store.networksOf(me)) {
            allowed |= store.levelAllows("networkPermissions", n.members.get(me), "CREATE_GROUP");
        }
        if (!allowed) {
            throw new ApiServer.ApiError(253, "You may not create groups.");
        }
        Store.Circle g = new Store.Circle();
        g.id = store.nextGroupId();
        g.name = name.trim();
        g.members.put(me, 2);
        Set<Integer> visible = store.visibleUsers(me);
        for (Integer id : members) {
            if (id != me && store.users.containsKey(id) && visible.contains(id)) {
                g.members.put(id, 1);
            }
        }
        if (c.get("propertiesJson") != null) {
            for (Map.Entry<String, Object> e : Json.parseObject(c.get("propertiesJson")).entrySet()) {
                g.properties.put(e.getKey(), e.getValue() instanceof String ? e.getValue() : Json.write(e.getValue()));
            }
        }
        if (c.get("customFieldsJson") != null) {
            g.customFields.putAll(Json.parseObject(c.get("customFieldsJson")));
        }
        Multipart.Part logo = c.files.get("logo");
        if (logo != null) {
            g.logo = api.fileUrl(api.saveUpload(logo));
        }
        store.groups.put(g.id, g);
        packets.provision(g.members.keySet(), Json.map("group",
                Json.map(String.valueOf(g.id), Json.map("name", ModuleRoutes.configValue(now, g.name)))));
        return Json.map("groupId", g.id);
    }

    private Object updateGroup(ApiServer.Call c) throws ApiServer.ApiError {
        Store.Circle g = ownGroup(c, true);
        long now = System.currentTimeMillis();
        Map<String, Object> changes = new LinkedHashMap<>();
        if (c.get("groupName") != null) {
            g.name = c.get("groupName");
            changes.put("name", ModuleRoutes.configValue(now, g.name));
        }
        if (c.get("customFieldsJson") != null) {
            Map<String, Object> changed = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : Json.parseObject(c.get("customFieldsJson")).entrySet()) {
                g.customFields.put(e.getKey(), e.getValue());
                changed.put(e.getKey(), ModuleRoutes.configValue(now, String.valueOf(e.getValue())));
            }
            changes.put("customFields", changed);
        }
        if (c.get("propertiesJson") != null) {
            Map<String, Object> changed = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : Json.parseObject(c.get("propertiesJson")).entrySet()) {
                String value = e.getValue() instanceof String ? (String) e.getValue() : Json.write(e.getValue());
                g.properties.put(e.getKey(), value);
                changed.put(e.getKey(), ModuleRoutes.configValue(now, value));
            }
            changes.put("properties", changed);
        }
        // the old members stay in the push, so that those taken out hear of it
        Set<Integer> told = new LinkedHashSet<>(g.members.keySet());
        if (c.get("tbId") != null) {
            // the whole new member list: others leave (level 0), new ones join as members
            Set<Integer> members = ids(c.get("tbId"));
            members.add(c.session.tbId);
            Map<String, Object> changed = new LinkedHashMap<>();
            Set<Integer> visible = store.visibleUsers(c.session.tbId);
            for (Integer id : new ArrayList<>(g.members.keySet())) {
                if (!members.contains(id) && g.members.get(id) > 0) {
                    g.members.put(id, 0);
                    changed.put(String.valueOf(id), ModuleRoutes.configValue(now, "0"));
                }
            }
            for (Integer id : members) {
                Integer level = g.members.get(id);
                if ((level == null || level <= 0) && store.users.containsKey(id) && visible.contains(id)) {
                    g.members.put(id, 1);
                    changed.put(String.valueOf(id), ModuleRoutes.configValue(now, "1"));
                }
            }
            changes.put("user", changed);
            told.addAll(g.members.keySet());
        }
        packets.provision(told, Json.map("group", Json.map(String.valueOf(g.id), changes)));
        return Json.map("groupId", g.id);
    }

    private Object leaveGroup(ApiServer.Call c) throws ApiServer.ApiError {
        Store.Circle g = ownGroup(c, false);
        if (!"Y".equals(g.properties.get("allowLeaveGroup"))) {
            throw new ApiServer.ApiError(254, "Members may not leave this group.");
        }
        g.members.put(c.session.tbId, 0);
        packets.provision(g.members.keySet(), Json.map("group", Json.map(String.valueOf(g.id),
                Json.map("user", Json.map(String.valueOf(c.session.tbId),
                        ModuleRoutes.configValue(System.currentTimeMillis(), "0"))))));
        return Json.map();
    }

    private Object deleteGroup(ApiServer.Call c) throws ApiServer.ApiError {
        Store.Circle g = ownGroup(c, true);
        g.deleted = true;
        packets.provision(g.members.keySet(), Json.map("group", Json.map(String.valueOf(g.id),
                Json.map("deleted", ModuleRoutes.configValue(System.currentTimeMillis(), "true")))));
        return Json.map();
    }

    private Store.Circle ownGroup(ApiServer.Call c, boolean admin) throws ApiServer.ApiError {
        Store.Circle g = store.groups.get(c.getInt("groupId", -1));
        Integer level = g == null || g.deleted ? null : g.members.get(c.session.tbId);
        if (level == null || level <= 0) {
            throw new ApiServer.ApiError(250, "The group cannot be found.");
        }
        if (admin && !isGroupAdmin(g, c.session.tbId)) {
            throw new ApiServer.ApiError(251, "Only group admins can change the group.");
        }
        return g;
    }

    /**
     * A group admin: listed in the group's groupAdminIDs property (a JSON array of ids), its
     * creator (groupCreatorID), or a member whose level has MANAGE_UPDATE.
     */
    private boolean isGroupAdmin(Store.Circle g, int tbId) {
        Integer level = g.members.get(tbId);
        if (level == null || level <= 0) {
            return false;
        }
        if (String.valueOf(tbId).equals(String.valueOf(g.properties.get("groupCreatorID")))) {
            return true;
        }
        Object admins = g.properties.get("groupAdminIDs");
        if (admins != null) {
            try {
                for (Object id : (List<?>) Json.parse(String.valueOf(admins))) {
                    if (String.valueOf(tbId).equals(String.valueOf(id))) {
                        return true;
                    }
                }
            } catch (RuntimeException e) {
                // not a JSON array: only the level counts
            }
        }
        return store.levelAllows("groupPermissions", level, "MANAGE_UPDATE");
    }

    // ---------------------------------------------------------------- messages

    private Store.Message newMessage(ApiServer.Call c, Map<String, Object> meta) throws ApiServer.ApiError {
        int receiverType = c.getInt("receiverType", 0) == 1 ? 1 : 0;
        int receiverId = c.getInt("receiverId", -1);
        Collection<Integer> to = store.recipients(c.session.tbId, receiverId, receiverType);
        if (to.isEmpty()) {
            throw new ApiServer.ApiError(218, "You may not send messages to this conversation.");
        }
        Store.Message m = store.newMessage(receiverType == 1 ? 51 : 50, c.session.tbId, receiverId, receiverType, 0,
                meta, to);
        m.complete = true;
        return m;
    }

    private Object sendMsg(ApiServer.Call c) throws ApiServer.ApiError {
        Map<String, Object> meta = c.get("meta") != null ? Json.parseObject(c.get("meta")) : Json.map("type", 1);
        Store.Message m = newMessage(c, meta);
        packets.relay(m, c.session.token);
        return Json.map("messageId", String.valueOf(m.id), "timestamp", m.timestamp);
    }

    /**
     * Stores file_0, file_1... (with previewFile_i, previewName_i, previewDescription_i) and
     * answers the message id and its meta: {"type":3, "file":[{name: download URL, fileName,
     * mimeType, size, preview: preview URL, previewName, previewDescription}], plus the fields of
     * the posted "meta" (e.g. "reply")}.
     */
    private Object sendFile(ApiServer.Call c) throws Exception {
        List<Object> files = new ArrayList<>();
        for (int i = 0; c.files.containsKey("file_" + i); i++) {
            Multipart.Part part = c.files.get("file_" + i);
            Store.Upload upload = api.saveUpload(part);
            Map<String, Object> item = Json.map("name", api.fileUrl(upload), "fileName", part.fileName,
                    "mimeType", upload.contentType, "size", part.data.length);
            Multipart.Part preview = c.files.get("previewFile_" + i);
            item.put("preview", preview != null ? api.fileUrl(api.saveUpload(preview)) : "");
            item.put("previewName", c.params.getOrDefault("previewName_" + i, ""));
            item.put("previewDescription", c.params.getOrDefault("previewDescription_" + i, ""));
            files.add(item);
        }
        if (files.isEmpty()) {
            throw new ApiServer.ApiError(219, "No file was uploaded.");
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        if (c.get("meta") != null && !c.get("meta").isEmpty()) {
            meta.putAll(Json.parseObject(c.get("meta")));
        }
        meta.put("type", 3);
        meta.put("file", files);
        Store.Message m = newMessage(c, meta);
        packets.relay(m, c.session.token);
        return Json.map("messageId", String.valueOf(m.id), "meta", meta, "file", files);
    }

    private Object messageIds(ApiServer.Call c) {
        List<Object> list = new ArrayList<>();
        for (String s : String.valueOf(c.get("messageId")).split(",")) {
            try {
                Store.Message m = store.messages.get(Long.parseLong(s.trim()));
                if (m != null && store.involves(m, c.session.tbId)) {
                    list.add(store.messageJson(m, true));
                }
            } catch (NumberFormatException e) {
                // not a message id
            }
        }
        return list;
    }

    private Store.Message ownMessage(ApiServer.Call c) throws ApiServer.ApiError {
        try {
            Store.Message m = store.messages.get(Long.parseLong(c.get("messageId").trim()));
            if (m != null && store.involves(m, c.session.tbId)) {
                return m;
            }
        } catch (Exception e) {
            // fall through
        }
        throw new ApiServer.ApiError(220, "The message cannot be found.");
    }

    private Object retrieve(ApiServer.Call c) throws ApiServer.ApiError {
        Store.Message m = ownMessage(c);
        packets.replay(m, c.session.token);
        return Json.map("messageId", String.valueOf(m.id));
    }

    private Object messageState(ApiServer.Call c) throws ApiServer.ApiError {
        Store.Message m = ownMessage(c);
        Map<String, Object> states = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : m.state.entrySet()) {
            states.put(String.valueOf(e.getKey()), e.getValue());
        }
        return states;
    }

    private Object recall(ApiServer.Call c) throws ApiServer.ApiError {
        List<Store.Message> recalled = new ArrayList<>();
        for (String s : String.valueOf(c.get("messageId")).split(",")) {
            Store.Message m;
            try {
                m = store.messages.get(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                m = null;
            }
            if (m == null || m.senderId != c.session.tbId) {
                throw new ApiServer.ApiError(218, "Only your own messages can be recalled.");
            }
            recalled.add(m);
        }
        for (Store.Message m : recalled) {
            for (Integer id : m.state.keySet()) {
                m.state.put(id, 4);
            }
            packets.stateChanged(m, c.session.tbId);
        }
        return Json.map();
    }

    // ---------------------------------------------------------------- devices and push

    private Object deviceList(ApiServer.Call c) {
        List<Object> list = new ArrayList<>();
        for (Store.Device d : store.devices) {
            if (d.tbId == c.session.tbId) {
                list.add(Json.map("id", d.id, "name", d.name, "deviceModel", d.deviceModel, "udId", d.udId,
                        "createDate", d.createDate, "lastActivity", d.lastActivity, "clientType", "Android",
                        "clientTypeInt", 1, "os", d.os, "version", d.version, "appVersion", d.appVersion,
                        "lang", d.lang, "online", packets.isOnline(d.tbId, d.udId), "authorized", !d.loggedOut,
                        "block", d.block, "wiped", d.wiped));
            }
        }
        return list;
    }

    private Object deviceAction(ApiServer.Call c, String action) throws ApiServer.ApiError {
        Store.Device d = store.device(c.session.tbId, String.valueOf(c.get("udId")));
        if (d == null) {
            throw new ApiServer.ApiError(260, "The device cannot be found.");
        }
        switch (action) {
            case "block":
                d.block = true;
                d.wiped |= "true".equals(c.get("wipe")) || "1".equals(c.get("wipe"));
                break;
            case "unblock":
                d.block = false;
                d.wiped = false;
                break;
            case "logout":
                d.loggedOut = true;
                for (Store.Session s : store.sessions.values()) {
                    if (s.tbId == d.tbId && s.udId.equals(d.udId)) {
                        s.valid = false;
                    }
                }
                break;
            default:
        }
        packets.disconnectDevice(d.tbId, d.udId);
        return Json.map();
    }

    /** Open: its "token" is the push token. Every signed-in device with this udid keeps it. */
    private Object registerToken(ApiServer.Call c) throws ApiServer.ApiError {
        boolean found = false;
        for (Store.Device d : store.devices) {
            if (d.udId.equals(c.get("udid")) && !d.loggedOut) {
                d.pushToken = c.get("token");
                found = true;
            }
        }
        if (!found) {
            throw new ApiServer.ApiError(260, "The device cannot be found.");
        }
        return Json.map();
    }
}
