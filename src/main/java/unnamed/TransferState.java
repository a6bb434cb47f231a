/*
 * Tracks a message's file transfer: its status, which starts at Normal, plus total and transferred
 * byte counts.
 */
package unnamed;

public class TransferState extends MessageFlags {
    private TransferState.TransferStatus transferState;
    private long totalBytes;
    private long transferredBytes;

    public TransferState() {
        transferState = TransferStatus.Normal;
    }

    /**
     * Status access is synchronized on the instance, while the byte counts are plain fields.
     */
    public synchronized TransferState.TransferStatus getTransferState() {
        return transferState;
    }

    public synchronized void setTransferState(TransferState.TransferStatus newState) {
        this.transferState = newState;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    /**
     * FileBubbleHandler branches on Normal, Completed and Downloading; Sending has no branch
     * there.
     */
    public static enum TransferStatus {
        Normal,
        Downloading,
        Completed,
        Sending
    }
}
