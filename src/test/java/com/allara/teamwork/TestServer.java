/*
 * Owns the JVM's one server instance behind synchronized static methods, so start, get and stop
 * always share the same field. It also acts as another device of a seed user through the app's own
 * ApiClient. signIn returns the parameters that send copies into each message request. Both read
 * the server's JSON answers and let any failure propagate as an exception.
 */
package com.allara.teamwork;

import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import stubserver.Store;
import stubserver.TeamworkServer;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;

/**
 * Shared test support: starts the replacement server (stubs/server) on free ports of 127.0.0.1,
 * makes this JVM trust its certificate (the javax.net.ssl.trustStore properties, read by the
 * default trust manager that OkHttp and HttpsURLConnection use, and the default SSL context) and
 * points the app at it through ApiEndpoints.setBaseUrl.
 *
 * Robolectric creates the Application (whose onCreate builds the OkHttp client and sets the base
 * URL from the manifest) after @BeforeClass and before @Before. So: call trust() in @BeforeClass
 * (before the client is built), start() in @Before (after onCreate: its base URL wins), stop()
 * in @After.
 *
 * Seed users (password = name + "-pass"): alice 1001, bob 1002, erin 1003 (two-step, passcode
 * 123456) of organisation NORTH; carol 2001, dave 2002 of SOUTH. alice, bob and carol share the
 * network "Joint Project" and the group 100 "Project Team".
 */
public final class TestServer {

    private static TeamworkServer server;

    private TestServer() {
    }

    /** Starts a fresh server (a running one is stopped first) and returns it. */
    public static synchronized TeamworkServer start() {
        // Stopping first keeps a single server running even when a test never called stop.
        stop();
        try {
            // Run again so a class that skipped trustServer still trusts the certificate; it only
            // resets the same properties and defaults.
            trust();
            // The address actually bound is only known afterwards, through getBaseUrl.
            server = TeamworkServer.create(0, 0).start();
        } catch (Exception e) {
            throw new IllegalStateException("The replacement server did not start", e);
        }
        ApiEndpoints.setBaseUrl(server.getBaseUrl());
        return server;
    }

    public static synchronized TeamworkServer get() {
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            // Nulling the field lets later calls see that nothing is running.
            server.stop();
            server = null;
        }
    }

    /**
     * Signs a seed user in on another device of theirs (api/login, password = name + "-pass", the
     * user's own organisation) and answers the form that device's API calls take: clientType,
     * appKey, token.
     */
    public static Map<String, String> signIn(String username, String udId) throws Exception {
        String organisation = null;
        // The organisation of the last stored user with this name is kept; for a name that no user
        // has it stays null and is sent as comID.
        for (Store.User user : get().getStore().users.values()) {
            organisation = username.equals(user.username) ? user.organisation : organisation;
        }
        Map<String, String> login = new HashMap<>();
        login.put("username", username);
        login.put("password", username + "-pass");
        login.put("comID", organisation);
        login.put("clientType", "1");
        login.put("udId", udId);
        // The login answer nests the fields inside a data object; a missing appKey or token throws
        // JSONException out of signIn.
        JSONObject data = ApiClient.post(ApiEndpoints.buildUrl("api/login"), login).getData().getJSONObject("data");
        Map<String, String> device = new HashMap<>();
        device.put("clientType", "1");
        device.put("appKey", data.getString("appKey"));
        device.put("token", data.getString("token"));
        return device;
    }

    /**
     * That device sends a message (api/message/sendMsg) to a user (receiverType 0) or a group (1):
     * the meta's fields, with type 1 and kind tb_text unless the meta has its own. Answers the
     * server's message id.
     */
    public static String send(Map<String, String> device, int receiverId, int receiverType, JSONObject meta) throws Exception {
        // Works on a copy, so the caller's device map stays unchanged for the next send.
        Map<String, String> send = new HashMap<>(device);
        send.put("receiverId", Integer.toString(receiverId));
        send.put("receiverType", Integer.toString(receiverType));
        send.put("dataType", "1");
        // Defaults go in first and the meta's keys overwrite them: meta {kind: x, text: hi} gives
        // {type: 1, kind: x, text: hi}.
        JSONObject full = new JSONObject().put("type", 1).put("kind", "tb_text");
        for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
            String key = keys.next();
            full.put(key, meta.get(key));
        }
        send.put("meta", full.toString());
        return ApiClient.post(ApiEndpoints.buildUrl("api/message/sendMsg"), send).getData()
                .getJSONObject("data").getString("messageId");
    }

    /** Makes this JVM trust the server's certificate; harmless to repeat. */
    public static synchronized void trust() throws Exception {
        Path trustStore = TeamworkServer.trustStore();
        // The properties cover trust managers built later from the defaults. The context below
        // replaces the default SSLContext and the HttpsURLConnection socket factory right away.
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TeamworkServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The trust manager is built from this store alone, so its certificates are the only trust
        // anchors of the new context.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(trustStore)) {
            keyStore.load(in, TeamworkServer.STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // With null key managers no client certificate is offered; a null SecureRandom takes the
        // default.
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
