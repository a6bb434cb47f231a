/*
 * A single callback without arguments, so only the fact of the timeout is passed on.
 */
package unnamed;

/**
 * Told by HandshakeController when the handshake did not finish in time.
 */
public interface MessageListener2 {
    void onHandshakeTimeout();
}
