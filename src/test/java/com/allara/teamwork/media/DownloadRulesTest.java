/*
 * Starts TestServer before each test, puts an upload into its Store and asks DownloadManager2 to
 * fetch it into the app's cache. A listener writes the download events to a queue that awaitEnd
 * reads until completion or failure. The first download is checked by decrypting the file with
 * SecureFileCrypto and comparing it with the raw bytes on disk. The second starts from an
 * encrypted 30000-byte partial file and checks that the decrypted result keeps those bytes
 * followed by the server's remaining ones.
 */
package com.allara.teamwork.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.allara.teamwork.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.Store;
import stubserver.TeamworkServer;
import unnamed.DownloadManager2;
import unnamed.DownloadTask;
import unnamed.SecureFileCrypto;

/**
 * Downloads of attachments (DownloadManager2/DownloadWorker) from the replacement server: the
 * cached file is written encrypted, an interrupted download resumes with an HTTP range for the
 * bytes it lacks, and the listeners hear "completed" only at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadRulesTest {

    private TeamworkServer server;
    /**
     * A blocking queue lets awaitEnd wait for events added by whichever thread calls the listener.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final DownloadManager2.DownloadListener2 listener = new DownloadManager2.DownloadListener2() {
        public void onTaskStarted(DownloadTask task) { events.add("started"); }
        public void onTaskPaused(DownloadTask task) { }
        public void onTaskProgress(DownloadTask task) { events.add("progress"); }
        public void onTaskCompleted(DownloadTask task) { events.add("completed " + task.getFilePath()); }
        public void onTaskCanceled(DownloadTask task) { events.add("canceled"); }
        public void onTaskFailed(DownloadTask task) { events.add("failed"); }
        public void onTaskRecycled(DownloadTask task) { }
    };

    @Before
    public void setUp() {
        // SecureFileCrypto.context is set before any download, since the test reads and writes
        // encrypted files with it.
        SecureFileCrypto.context = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        // The listener is registered on DownloadManager2 itself, so tearDown removes it to keep
        // later tests from feeding this queue.
        DownloadManager2.addListener(listener);
    }

    @After
    public void tearDown() {
        DownloadManager2.removeListener(listener);
        TestServer.stop();
    }

    private String serve(byte[] data) throws Exception {
        Store.Upload upload = new Store.Upload();
        // nanoTime makes each upload id unique; the returned URL is the base URL followed by
        // "files/<id>/report.pdf".
        upload.id = "media" + System.nanoTime();
        upload.name = "report.pdf";
        upload.contentType = "application/pdf";
        upload.path = Files.createTempFile("upload", ".bin");
        Files.write(upload.path, data);
        server.getStore().uploads.put(upload.id, upload);
        return server.getBaseUrl() + "files/" + upload.id + "/" + upload.name;
    }

    private String awaitEnd() throws InterruptedException {
        String event;
        do {
            // started, progress and canceled are skipped; the result is the first completed or
            // failed event, or null once 20 seconds pass with no event at all.
            event = events.poll(20, TimeUnit.SECONDS);
        } while (event != null && !event.startsWith("completed") && !event.equals("failed"));
        return event;
    }

    @Test
    public void downloadIsStoredEncryptedAndResumesWithARange() throws Exception {
        byte[] data = new byte[100000];
        // A fixed seed of 7 makes the 100000 bytes the same on every run.
        new Random(7).nextBytes(data);
        String url = serve(data);
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "attachment.pdf");

        DownloadManager2.startDownload(url, url, target.getPath(), null, null);
        assertEquals("completed " + target.getPath(), awaitEnd());
        assertArrayEquals(data, SecureFileCrypto.readFile(target, true));
        // The raw file on disk must differ from the data, so it is not stored in plain form.
        assertFalse(Arrays.equals(data, Files.readAllBytes(target.toPath())));
        // No marker file is left once the download has completed.
        assertFalse(DownloadTask.getMarkerFile(target.getPath()).exists());

        // An interrupted download left 30000 bytes (here marked so that the test sees them kept):
        // only the rest is fetched, and the file decrypts whole.
        byte[] partial = new byte[30000];
        // Filling with 1s marks the kept bytes, so the check below can tell them from the
        // server's.
        Arrays.fill(partial, (byte) 1);
        File plain = new File(target.getPath() + ".plain");
        Files.write(plain.toPath(), partial);
        // Writes the partial bytes encrypted into the target, as an interrupted download would
        // have left it.
        SecureFileCrypto.encryptFile(plain, target);
        // Drops the first run's events so awaitEnd sees only the second download.
        events.clear();

        DownloadManager2.startDownload(url, url, target.getPath(), null, null);
        assertEquals("completed " + target.getPath(), awaitEnd());
        // Expected: bytes 0 to 29999 are the kept 1s and bytes 30000 to 99999 are the server's, so
        // only the range from 30000 was fetched.
        byte[] expected = data.clone();
        System.arraycopy(partial, 0, expected, 0, partial.length);
        assertArrayEquals(expected, SecureFileCrypto.readFile(target, true));
    }
}
