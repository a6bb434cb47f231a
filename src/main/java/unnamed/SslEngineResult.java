/*
 * Holds, fixed at construction, the handshake status one engine step reached and the number of
 * bytes that step wrote; callers read both back through the two getters.
 */
package unnamed;

/**
 * The state of the handshake after a step of SslEngine, with the bytes that step wrote.
 */
public class SslEngineResult {

    public enum HandshakeStatus {
        NOT_HANDSHAKING,
        FINISHED,
        NEED_WRAP,
        NEED_UNWRAP
    }

    private final HandshakeStatus handshakeStatus;
    /**
     * Taken as given by the constructor; no range is checked.
     */
    private final int bytesProduced;

    public SslEngineResult(HandshakeStatus handshakeStatus, int bytesProduced) {
        this.handshakeStatus = handshakeStatus;
        this.bytesProduced = bytesProduced;
    }

    public HandshakeStatus getHandshakeStatus() {
        return handshakeStatus;
    }

    public int getBytesProduced() {
        return bytesProduced;
    }
}
