package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * This class encapsulates a file download process and can be used in any type of java Threads.
 * It has following features:
 * - Listening to download threads
 * - Resume interrupted downloads (uses Http Range header)
 * - Encrypts the downloaded data while writing it to the file (a resumed file is written again
 *   whole, since its encrypted form cannot be appended to)
 */
public class DownloadWorker implements Runnable
{
    // states reported through WorkerCallbacks.setState()
    static final int STATE_ERROR_CODE = -1;
    static final int STATE_IDLE      = 0;
    static final int STATE_CONNECTED = 1;
    static final int STATE_WRITING   = 2;
    static final int STATE_FINISHED  = 3;
    static final int STATE_STOPPED   = 4;

    /**
     * Implemented by DownloadTask. The worker reads the URL and path through it and reports sizes
     * and states back.
     */
    interface WorkerCallbacks {
        void        setState (int state);
        void        setThread (Thread         th);

        URL         getUrl();
        String      getFilePath();

        long        getTotalSize();
        void        setTotalSize(long size);
        long        getDownloadedSize();
        void        setDownloadedSize(long size);
    }

    final WorkerCallbacks task;

    /* Constants */
    private static final int BUFFER_SIZE = 2048;
    /**
     * Progress is reported at most once per 125 ms, about 8 times a second, however many 2048-byte
     * reads happen in between.
     */
    private static final int PROGRESS_INTERVAL_MS = 125;

    /**
     * Constructor
     */
    DownloadWorker(WorkerCallbacks task) {
        this.task = task;
    }

    @Override
    public void run()
    {
        // Published first so cancelTask can interrupt this thread.
        task.setThread(Thread.currentThread());

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try
        {
            if (Thread.interrupted())
                throw new InterruptedException();

            InputStream       in   = null;
            try
            {
                task.setState(STATE_IDLE);

                // open connection
                BufferedInputStream bis  = null;
                FileOutputStream    fos  = null;
                OutputStream        out  = null;
                try
                {
                    HttpURLConnection conn;
                    File outfile;
                    String  hdr;
                    long startPos = 0;
                    byte[] received = null;

                    conn = HttpHelper.openConnection(task.getUrl());
                    outfile = new File(task.getFilePath());

                    // check for supporting resume
                    if (outfile.exists()) {
                        // The partial file is encrypted, so the download resumes after the plain
                        // bytes it holds: 1000 received bytes send "Range: bytes=1000-".
                        received = SecureFileCrypto.readFile(outfile, true);
                        startPos = received != null ? received.length : 0;
                        conn.setAllowUserInteraction(true);
                        conn.setRequestProperty("Range", "bytes=" + startPos + "-");
                    }

                    // check for interruption here
                    if (Thread.interrupted())
                        throw new InterruptedException();

                    // identify data
                    in = conn.getInputStream();

                    // check for interruption here
                    if (Thread.interrupted())
                        throw new InterruptedException();

                    // get the true start position
                    hdr = conn.getHeaderField("content-range");
                    if (hdr != null) {
                        // The prefix is cut by its length only, 6 characters. For "bytes
                        // 1000-1999/2000" the remainder "1000-1999/2000" gives startPos 1000. A
                        // header that doesn't fit this form throws and ends as STATE_ERROR_CODE.
                        String temp = hdr.substring("bytes=".length());
                        startPos = Long.valueOf(temp.split("-")[0]);
                    }
                    // remove old file if no 206 Partial Content set
                    if (hdr == null && outfile.exists()) {
                        // Without Content-Range the server sent the whole file, so the partial
                        // file is removed before writing.
                        outfile.delete();
                        received = null;
                    }

                    // getContentLength counts only the bytes of this response and is -1 when
                    // unknown. With 1000 bytes already on disk and 1000 sent, the total is 2000.
                    long totalSize = startPos + conn.getContentLength();
                    task.setTotalSize(totalSize);

                    // connection established
                    task.setState(STATE_CONNECTED);

                    // prepare streams
                    bis = new BufferedInputStream(in);
                    // One encrypted stream holds the whole file, so a resumed download writes the
                    // bytes received before again, then the rest.
                    fos = new FileOutputStream (task.getFilePath());

                    Cipher cipher = SecureFileCrypto.createCipher(
                            SecureFileCrypto.getMasterKey(), Cipher.ENCRYPT_MODE);

                    out = new CipherOutputStream(fos, cipher);
                    if (received != null && startPos > 0) {
                        out.write(received, 0, (int) Math.min(startPos, received.length));
                    }

                    byte data[] = new byte[BUFFER_SIZE];

                    int read;
                    long lastUpdateTime = System.currentTimeMillis();

                    while ((read = bis.read(data, 0, BUFFER_SIZE)) >= 0)
                    {
                        out.write(data, 0, read);
                        // startPos becomes the absolute offset including resumed bytes. With 1000
                        // resumed and 500 read, progress reports 1500.
                        startPos += read;

                        long timstamp = System.currentTimeMillis();
                        if (timstamp - lastUpdateTime >= PROGRESS_INTERVAL_MS)
                        {
                            task.setDownloadedSize(startPos);
                            task.setState(STATE_WRITING);
                            lastUpdateTime = timstamp;
                        }

                        // The interrupt flag is polled between reads, so a cancel takes effect
                        // after the current read returns.
                        if (Thread.interrupted())
                            throw new InterruptedException();
                    }
                    out.flush();
                    out.close();
                    out = null;
                } finally {
                    // Closing the CipherOutputStream finishes the cipher, writing its final block,
                    // and closes fos with it.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A cancel that arrives during the last read is reported as STATE_STOPPED rather
                // than STATE_FINISHED.
                if (Thread.interrupted())
                    throw new InterruptedException();
            } finally {
                try { if (in != null) in.close(); } catch (Exception e) {e.printStackTrace();}
            }

            task.setState(STATE_FINISHED);
        } catch (Exception ex) {
            // Any other exception, including I/O errors and header parse failures, is reported as
            // an error.
            if (ex instanceof InterruptedException) {
                task.setState(STATE_STOPPED);
            } else {
                // error occurred
                task.setState(STATE_ERROR_CODE);
            }
        } finally {
            // Cleared so a later cancelTask cannot interrupt this pool thread while it runs
            // another task. Clearing the flag also keeps a late interrupt from reaching the next
            // task.
            task.setThread(null);

            Thread.interrupted();  // Clears interrupted status.
        }
    }
}
