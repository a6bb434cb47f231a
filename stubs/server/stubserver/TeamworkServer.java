/*
 * Wires one Store into a PacketServer and an ApiServer: the packet server is built first because
 * the API takes it, start runs the packet server before the API, and stop reverses that order. TLS
 * files live in a per-user temp directory. loadKeyStore runs the JDK's keytool once to make the
 * key pair, and trustStore exports its certificate. Both write to a temporary name and rename it
 * atomically, so a second process keeps whichever file arrived first. main takes optional ports
 * and a seed path, then blocks forever.
 */
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The replacement server (stands in for the organisation's API and packet servers, which cannot
 * be had here): an HTTPS API on 127.0.0.1 with a self-signed certificate for "localhost" made at
 * the first start with the JDK's keytool, and the plain-TCP packet server its login answer points
 * at. Data comes from the seed file stubserver/seed.json (on the class path, or a path given).
 *
 * Start: java -cp CLASSES stubserver.TeamworkServer [httpsPort [tcpPort [seed.json]]]
 * (defaults 8443 and 8444, as the manifest's api_domain "localhost:8443/" expects). The trust
 * store for clients (PKCS12, password "changeit") is printed at start.
 */
public class TeamworkServer {

    public static final String STORE_PASSWORD = "changeit";

    private final Store store;
    private final PacketServer packets;
    private final ApiServer api;

    public TeamworkServer(int httpsPort, int tcpPort, InputStream seed) throws Exception {
        store = Store.fromSeed(seed);
        packets = new PacketServer(store, tcpPort);
        api = new ApiServer(store, packets, sslContext(), httpsPort);
    }

    /** A server with the seed file from the class path. */
    public static TeamworkServer create(int httpsPort, int tcpPort) throws Exception {
        try (InputStream seed = TeamworkServer.class.getResourceAsStream("/stubserver/seed.json")) {
            if (seed == null) {
                throw new IOException("stubserver/seed.json is not on the class path");
            }
            return new TeamworkServer(httpsPort, tcpPort, seed);
        }
    }

    public TeamworkServer start() {
        packets.start();
        api.start();
        return this;
    }

    public void stop() {
        api.stop();
        packets.stop();
    }

    public Store getStore() {
        return store;
    }

    public String getBaseUrl() {
        return api.baseUrl();
    }

    public int getHttpsPort() {
        return api.getPort();
    }

    public int getTcpPort() {
        return packets.getPort();
    }

    /** The directory holding the server's key store and the clients' trust store. */
    static Path tlsDirectory() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "stubserver-tls-" + System.getProperty("user.name"));
    }

    /** The clients' trust store (PKCS12, password "changeit"), holding the server's certificate. */
    public static Path trustStore() throws Exception {
        Path trust = tlsDirectory().resolve("truststore.p12");
        if (!Files.exists(trust)) {
            KeyStore keyStore = loadKeyStore();
            Certificate certificate = keyStore.getCertificate("stubserver");
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("stubserver", certificate);
            Path tmp = Files.createTempFile(tlsDirectory(), "trust", ".p12");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                trustStore.store(out, STORE_PASSWORD.toCharArray());
            }
            moveInto(tmp, trust);
        }
        return trust;
    }

    /** Makes (once, with keytool) and loads the key store with the "localhost" certificate. */
    private static KeyStore loadKeyStore() throws Exception {
        Path dir = tlsDirectory();
        Files.createDirectories(dir);
        Path keys = dir.resolve("server.p12");
        if (!Files.exists(keys)) {
            Path tmp = dir.resolve("server-" + ProcessHandle.current().pid() + ".p12");
            Files.deleteIfExists(tmp);
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubserver",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", tmp.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            moveInto(tmp, keys);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        return keyStore;
    }

    /** Renames tmp to target unless another process made target first. */
    private static void moveInto(Path tmp, Path target) throws IOException {
        try {
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            if (!Files.exists(target)) {
                throw e;
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(), STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8444;
        TeamworkServer server;
        if (args.length > 2) {
            try (InputStream seed = Files.newInputStream(Paths.get(args[2]))) {
                server = new TeamworkServer(httpsPort, tcpPort, seed);
            }
        } else {
            server = create(httpsPort, tcpPort);
        }
        server.start();
        System.out.println("Replacement server: API " + server.getBaseUrl() + ", packets 127.0.0.1:" + server.getTcpPort());
        System.out.println("Trust store for clients: " + trustStore() + " (PKCS12, password " + STORE_PASSWORD + ")");
        Thread.currentThread().join();
    }
}
