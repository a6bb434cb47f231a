/*
 * Each HTTPS request runs on a cached daemon thread pool through handle. A GET under /files/
 * streams a stored upload and honours one byte range. Any other path has its query and its
 * url-encoded or multipart body read into a Call, then finds its route: first among token-free
 * routes, then among exact token routes, then among routes whose key ends in "/" and prefixes the
 * path, where the last path segment becomes "pathId". Token routes need a session found for
 * "token" or "appToken". Every route runs while holding the store's lock. An ApiError becomes an
 * HTTP 200 error envelope and any other exception a 500. Routes fills both route tables from the
 * constructor.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Part of the replacement server: stands in for the app's HTTPS API (the paths the app posts to
 * under its base URL, answered in the {timestamp, data, error{message, msgCode, extMsg, value,
 * extraInfo}} envelope that unnamed.ApiClient parses) and serves uploaded files back with byte
 * ranges. Listens on 127.0.0.1 only.
 */
public class ApiServer {

    /** An error answer: HTTP 200 with an "error" object, which the app reads as a failed call. */
    static class ApiError extends Exception {
        final int code;
        final Map<String, Object> extraInfo;
        final String extMsg;

        ApiError(int code, String message) {
            this(code, message, null, null);
        }

        ApiError(int code, String message, String extMsg, Map<String, Object> extraInfo) {
            super(message);
            this.code = code;
            this.extMsg = extMsg;
            this.extraInfo = extraInfo;
        }
    }

    /** One API call: its form fields (url-encoded or multipart) and uploaded file parts. */
    static class Call {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Multipart.Part> files = new LinkedHashMap<>();
        Store.Session session;

        String get(String key) {
            return params.get(key);
        }

        int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (Exception e) {
                return fallback;
            }
        }
    }

    interface Route {
        Object handle(Call call) throws Exception;
    }

    private final Store store;
    private final PacketServer packets;
    private final HttpsServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> openRoutes = new HashMap<>();

    public ApiServer(Store store, PacketServer packets, SSLContext sslContext, int port) throws IOException {
        this.store = store;
        this.packets = packets;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        new Routes(store, packets, this).register();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + getPort() + "/";
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** A route that needs a valid access token ("token" or "appToken"). */
    void route(String path, Route route) {
        routes.put(path, route);
    }

    /** A route that needs no token (login, organisation list, password reset...). */
    void open(String path, Route route) {
        openRoutes.put(path, route);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/") && exchange.getRequestMethod().equals("GET")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            path = path.startsWith("/") ? path.substring(1) : path;
            Call call = readCall(exchange);
            Object data;
            int status = 200;
            try {
                Route route = openRoutes.get(path);
                if (route == null) {
                    route = routes.get(path);
                    if (route == null) {
                        // e.g. payment/api/app/transaction/history/<id>: the id comes as "pathId"
                        route = prefixRoute(path);
                        call.params.put("pathId", path.substring(path.lastIndexOf('/') + 1));
                    }
                    if (route == null) {
                        throw new ApiError(404, "Unknown API: " + path);
                    }
                    String token = call.get("token") != null ? call.get("token") : call.get("appToken");
                    synchronized (store) {
                        call.session = store.session(token);
                    }
                    if (call.session == null) {
                        throw new ApiError(100, "Session expired, please login again.");
                    }
                }
                synchronized (store) {
                    data = route.handle(call);
                }
                respond(exchange, status, Json.map("timestamp", System.currentTimeMillis(), "data", data));
            } catch (ApiError e) {
                Map<String, Object> error = Json.map("message", e.getMessage(), "msgCode", e.code,
                        "extMsg", e.extMsg != null ? e.extMsg : "", "value", "");
                if (e.extraInfo != null) {
                    error.put("extraInfo", e.extraInfo);
                }
                respond(exchange, 200, Json.map("timestamp", System.currentTimeMillis(), "error", error));
            }
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, Json.map("timestamp", System.currentTimeMillis(),
                    "error", Json.map("message", String.valueOf(e), "msgCode", 500)));
        } finally {
            exchange.close();
        }
    }

    private Route prefixRoute(String path) {
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            if (e.getKey().endsWith("/") && path.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private Call readCall(HttpExchange exchange) throws IOException {
        Call call = new Call();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, call.params);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            for (Multipart.Part part : Multipart.parse(type, body)) {
                if (part.fileName != null) {
                    call.files.put(part.name, part);
                } else {
                    call.params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        }
        return call;
    }

    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void respond(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * GET /files/<id>/<name>: 200 with the whole file, or for "Range: bytes=N-" (or N-M) 206 with
     * Content-Range "bytes N-M/T", as unnamed.DownloadWorker reads it.
     */
    private void serveFile(HttpExchange exchange, String rest) throws IOException {
        String id = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        Store.Upload upload;
        synchronized (store) {
            upload = store.uploads.get(id);
        }
        if (upload == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(upload.path);
        int from = 0;
        int to = data.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Integer.parseInt(parts[0].trim());
            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                to = Math.min(to, Integer.parseInt(parts[1].trim()));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            partial = true;
        }
        exchange.getResponseHeaders().set("Content-Type", upload.contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        int length = to - from + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, length);
        }
        exchange.close();
    }

    /** The download URL of an upload, as put into message metas and profile pictures. */
    String fileUrl(Store.Upload upload) {
        return baseUrl() + "files/" + upload.id + "/" + upload.name;
    }

    Store.Upload saveUpload(Multipart.Part part) throws IOException {
        Store.Upload upload = new Store.Upload();
        upload.id = store.newToken();
        upload.name = part.fileName.isEmpty() ? "file" : part.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        upload.contentType = part.contentType != null ? part.contentType : "application/octet-stream";
        upload.path = store.uploadDir.resolve(upload.id);
        Files.write(upload.path, part.data);
        store.uploads.put(upload.id, upload);
        return upload;
    }

    static List<Object> list(Collection<?> items) {
        return new ArrayList<>(items);
    }
}
