/*
 * Pairs one message attachment with its download state, which starts as Normal and may be read and
 * changed from different threads.
 */
package unnamed;

public class AttachmentItem {
    public enum DownloadState {
        Normal,
        Queued,
        Started,
        Prepared,
        Downloading,
        Completed,
        Paused
    }

    private BlastMetaData.MessageAttachment attachment;
    private DownloadState state;

    public AttachmentItem(BlastMetaData.MessageAttachment attachment) {
        this.attachment = attachment;
        this.state = DownloadState.Normal;
    }

    public BlastMetaData.MessageAttachment getAttachment() {
        return attachment;
    }

    /**
     * The getter and setter synchronize on the same item, so each thread sees the latest state.
     */
    public synchronized DownloadState getState() {
        return state;
    }

    public synchronized void setState(DownloadState state) {
        this.state = state;
    }
}
