/*
 * A FILE-tagged attachment that tracks a byte size, a download progress value and a download
 * state. The state starts as Normal, and callers move it between states.
 */
package unnamed;

public class FileAttachment extends Attachment {
    private long size;
    private long progress;

    // Download
    private DownloadState state;

    public FileAttachment(Message message) {
        super(MessageType.FILE, message);

        // Default
        state = DownloadState.Normal;
    }

    /**
     * State reads and writes are synchronized on this object; the size and progress accessors are
     * not synchronized.
     */
    public synchronized DownloadState getState() {
        return state;
    }

    public synchronized void setState(DownloadState state) {
        this.state = state;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * Nothing here enforces an order of states; each transition is set directly through setState.
     */
    public enum DownloadState {
        Normal,
        Downloading,
        Completed,
    }
}
