/*
 * Exercises attachment sending end to end between two accounts on a local test server. setUp
 * starts the server, configures ApiClient and the crypto context, then signs in both users; each
 * sign-in builds its own database, sender, push manager and sync manager and routes its
 * connection's events to them. A test makes carol send through her sender, sentAndReceived polls
 * until the message is settled on carol's side and present on alice's, and the test then checks
 * alice's meta, downloads the file, or reads what the server stored. tearDown stops the server
 * after every test.
 */
package com.allara.teamwork.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.allara.teamwork.TestServer;
import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.AccessToken;
import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.AudioConfig;
import unnamed.AudioPlayer;
import unnamed.AudioContent;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.CloudMessageManager;
import unnamed.Connection;
import unnamed.ConnectionOptions;
import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.DeviceIdProvider;
import unnamed.DownloadManager2;
import unnamed.FileInfo;
import unnamed.FilePaths;
import unnamed.LocationMetaData;
import unnamed.Message;
import unnamed.MessageTaskManager;
import unnamed.SecureFileCrypto;
import unnamed.StarredMessage;
import unnamed.TeamworkMessageSender;

/**
 * Attachments between two seed users through the replacement server, with the workers wired as
 * the application wires them: carol sends, the server stores the files, alice receives the
 * message and fetches its file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaExchangeTest {

    private static final int ALICE = 1001;
    private static final int CAROL = 2001;
    /**
     * Conversations are keyed by the peer: carol files her messages to alice under TO_ALICE and
     * alice files those from carol under TO_CAROL, which is how sentAndReceived finds one message
     * on both sides.
     */
    private static final ConversationId TO_ALICE = new ConversationId(ALICE, false);
    private static final ConversationId TO_CAROL = new ConversationId(CAROL, false);

    static class Side {
        AccountInfo account;
        ConversationDatabaseAdapter db;
        TeamworkMessageSender sender;
    }

    private Side alice;
    private Side carol;

    @Before
    public void setUp() throws Exception {
        // Order matters: the server has to be running before signIn posts to it, and ApiClient is
        // configured before its first post.
        TestServer.start();
        ApiClient.configure(new OkHttpClient.Builder());
        SecureFileCrypto.context = RuntimeEnvironment.getApplication();
        alice = signIn("alice", "NORTH");
        carol = signIn("carol", "SOUTH");
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * Logs one user in with the fixture password pattern, the username plus "-pass", builds the
     * AccountInfo from the login response's data object, then wires that user's database, sender,
     * push and sync handlers to a fresh service connection and waits until it reports connected.
     */
    private Side signIn(String username, String organisation) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", username + "-pass");
        params.put("comID", organisation);
        params.put("clientType", "1");
        // Appending the username makes the two sign-ins on this one emulated device send different
        // device ids.
        params.put("udId", DeviceIdProvider.getDeviceUuid(RuntimeEnvironment.getApplication()) + username);
        JSONObject data = ApiClient.post(ApiEndpoints.buildUrl("api/login"), params).getData().getJSONObject("data");
        int tbId = data.getJSONObject("user").getInt("tbId");
        Side side = new Side();
        side.account = new AccountInfo(tbId, data.getString("appKey"), organisation, new AccessToken(tbId, data.getString("token")),
                null, null, data.getString("authToken"), data.getString("host"), false, new ArrayList<>());
        Application app = RuntimeEnvironment.getApplication();
        TeamworkService service = Robolectric.setupService(TeamworkService.class);
        side.db = new ConversationDatabaseAdapter(app, tbId);
        side.sender = new TeamworkMessageSender(app, side.account, service, side.db);
        CloudMessageManager push = new CloudMessageManager(app, side.account, service, side.sender, side.db);
        MessageTaskManager sync = new MessageTaskManager(app, side.account, service, push, side.db);
        // The listener is added before connect(), so events arriving as soon as the connection
        // opens are routed: type 47 to the sender's ack handler, 45 to the push manager's
        // container handler, everything else to the sync manager.
        final Connection connection = service.connect(side.account, new ConnectionOptions(false, true, true, 1));
        connection.addMessageListener(event -> {
            if (event.getType() == 47) {
                side.sender.handleSendAck(event);
            } else if (event.getType() == 45) {
                push.handleContainer(event);
            } else {
                sync.handleMessage(event);
            }
        });
        connection.connect();
        waitFor(connection::isConnected);
        Thread.sleep(300);
        return side;
    }

    /**
     * Polls the condition every 50 ms for up to 20 s and fails with "timed out" only when a check
     * comes back false after the deadline; an exception thrown by the condition ends the wait and
     * the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Waits first for carol's newest message to alice to reach status 1, then for alice to hold
     * one from carol, and asserts both rows share an id and carol stored only one, so a duplicated
     * send fails here. Returns alice's copy.
     */
    private Message sentAndReceived() throws Exception {
        waitFor(() -> carol.db.getLastMessage(TO_ALICE) != null && carol.db.getLastMessage(TO_ALICE).getStatus() == 1);
        waitFor(() -> alice.db.getLastMessage(TO_CAROL) != null);
        Message received = alice.db.getLastMessage(TO_CAROL);
        assertEquals(carol.db.getLastMessage(TO_ALICE).getId(), received.getId());
        assertEquals("one row on each side", 1, carol.db.countMessages(TO_ALICE));
        return received;
    }

    /**
     * Writes the bytes to a file of that name in the cache directory, replacing any earlier one,
     * and returns it.
     */
    private static File file(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void photoIsSentAsAnImageAlbumAndFetchedByTheReceiver() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<FileInfo> files = new ArrayList<>();
        files.add(new FileInfo("image/jpeg", photo.getPath(), null, null, null, null));

        carol.sender.sendFiles(TeamworkMessageSender.MessageFileType.IMAGE, TO_ALICE, files, null);

        Message received = sentAndReceived();
        AlbumMeta.AttachmentItem item = ((AlbumMeta) received.getMeta()).getItems().get(0);
        assertTrue(item.getMimeType().startsWith("image"));
        // Alice's image path for item 0 of the received message is where the download is written.
        String target = FilePaths.getImagePath(RuntimeEnvironment.getApplication(), ALICE, received, 0);
        DownloadManager2.startDownload(item.getUrl(), item.getUrl(), target, received, null);
        // The download counts as finished once the target exists and its ".marker" sibling is
        // gone.
        waitFor(() -> new File(target).exists() && !new File(target + ".marker").exists());
        assertTrue(SecureFileCrypto.readFile(new File(target), true).length > 0);
    }

    @Test
    public void documentIsSentAsAFileAlbum() throws Exception {
        File pdf = file("report.pdf", "%PDF-1.4 report".getBytes());
        ArrayList<FileInfo> files = new ArrayList<>();
        files.add(new FileInfo("application/pdf", pdf.getPath(), "report.pdf", null, null, null));

        carol.sender.sendFiles(TeamworkMessageSender.MessageFileType.FILE, TO_ALICE, files, null);

        AlbumMeta.AttachmentItem item = ((AlbumMeta) sentAndReceived().getMeta()).getItems().get(0);
        assertEquals("application/pdf", item.getMimeType());
        assertEquals("report.pdf", item.getFileName());
    }

    @Test
    public void locationArrivesWithItsPlace() throws Exception {
        carol.sender.sendLocation(TO_ALICE, "Harbour", "1 Pier Road", null, 22.28f, 114.16f, null);

        LocationMetaData meta = (LocationMetaData) sentAndReceived().getMeta();
        assertEquals("Harbour", meta.getTitle());
        assertEquals("1 Pier Road", meta.getAddress());
        // Latitude and longitude go in as 22.28 and 114.16; only the longitude is checked, with a
        // 0.001 tolerance for float rounding.
        assertEquals(114.16f, meta.getLocation().longitude, 0.001f);
    }

    /** A file as the app keeps it in its cache (the editor's and the card screen's output). */
    private static File cached(String name, byte[] data) throws Exception {
        // The plaintext stays beside the result under the same name plus ".plain", and encryptFile
        // writes the cached copy the sender is given.
        File plain = file(name + ".plain", data);
        File cached = new File(plain.getParent(), name);
        SecureFileCrypto.encryptFile(plain, cached);
        return cached;
    }

    @Test
    public void contactCardGoesOutDecryptedAndComesBackToTheReceiversCache() throws Exception {
        String card = "BEGIN:VCARD\nVERSION:3.0\nFN:Bob Lee\nTEL:+852 5555 0101\nEND:VCARD\n";
        // Sent from an encrypted cache file, the card must still arrive as its plaintext: the
        // final assertion compares alice's stored copy, read back through readFile, with this
        // exact string.
        File vcf = cached("_teamwork_temp_CON_1.vcf", card.getBytes());
        ArrayList<FileInfo> files = new ArrayList<>();
        files.add(new FileInfo("text/vcard", vcf.getPath(), null, null, "Bob Lee", null));

        carol.sender.sendFiles(TeamworkMessageSender.MessageFileType.CONTACT, TO_ALICE, files, null);

        Message received = sentAndReceived();
        AlbumMeta.AttachmentItem item = ((AlbumMeta) received.getMeta()).getItems().get(0);
        assertEquals("text/vcard", item.getMimeType());
        String target = FilePaths.getContactPath(RuntimeEnvironment.getApplication(), ALICE, received, 0);
        DownloadManager2.startDownload(item.getUrl(), item.getUrl(), target, received, null);
        waitFor(() -> new File(target).exists() && !new File(target + ".marker").exists());
        assertEquals(card, new String(SecureFileCrypto.readFile(new File(target), true)));
    }

    @Test
    public void recordedVideoIsSentWithItsPreview() throws Exception {
        File video = cached("_teamwork_temp_VID_1.mp4", "video frames".getBytes());
        // The preview is a second encrypted cache file, passed as FileInfo's fourth argument, and
        // comes back to alice as the item's preview URL.
        File preview = cached("_teamwork_temp_IMG_1.jpg", "preview".getBytes());
        ArrayList<FileInfo> files = new ArrayList<>();
        files.add(new FileInfo("video/mp4", video.getPath(), null, preview.getPath(), null, null));

        carol.sender.sendFiles(TeamworkMessageSender.MessageFileType.VIDEO, TO_ALICE, files, null);

        AlbumMeta.AttachmentItem item = ((AlbumMeta) sentAndReceived().getMeta()).getItems().get(0);
        assertEquals("video/mp4", item.getMimeType());
        assertTrue(item.getPreviewUrl().startsWith("https://"));
        // each part went out decrypted, as itself
        assertEquals("video frames", uploaded(item.getUrl()));
        assertEquals("preview", uploaded(item.getPreviewUrl()));
    }

    /** What the server stored under this download url. */
    private static String uploaded(String url) throws Exception {
        for (stubserver.Store.Upload upload : TestServer.get().getStore().uploads.values()) {
            if (url.endsWith("/files/" + upload.id + "/" + upload.name)) {
                return new String(java.nio.file.Files.readAllBytes(upload.path));
            }
        }
        throw new AssertionError("no upload for " + url);
    }

    @Test
    public void heldRecordingStreamsAsVoiceAndIsKeptByTheReceiver() throws Exception {
        // A null result means the recorder did not start; the 1.5 s sleep is how long is recorded
        // before stopVoice ends it.
        StarredMessage recording = carol.sender.sendVoice(TO_ALICE, null);
        assertNotNull("the recorder started", recording);
        Thread.sleep(1500);
        carol.sender.stopVoice(TO_ALICE, recording);

        Message received = sentAndReceived();
        assertEquals(2, received.getMetaType());
        assertTrue(((AudioContent) received.getMeta()).getDuration() > 0);
        String path = FilePaths.getVoicePath(RuntimeEnvironment.getApplication(), ALICE, received);
        waitFor(() -> new File(path).length() > 0);

        // alice plays it: the stored frames decode to the end
        final int[] played = {-1};
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication(), received, path, AudioConfig.opusCodec,
                AudioPlayer.PlayMode.STREAMING, new AudioPlayer.PlaybackListener() {
                    public void onStarted(Message source, int playedFrames, int totalFrames, int position) { }
                    public void onPaused(Message source, int playedFrames, int totalFrames, int position) { }
                    public void onStopped(Message source, int playedFrames, int totalFrames, int position) { }
                    public void onProgress(Message source, int playedFrames, int totalFrames, int position) {
                        played[0] = playedFrames;
                    }
                    public void onFinished(Message source) {
                        played[0] = Math.max(played[0], 0) + 1000000;
                    }
                });
        assertTrue(player.play(AudioPlayer.StreamType.MUSIC));
        waitFor(() -> played[0] > 1000000);
    }
}
