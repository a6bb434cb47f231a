/*
 * Defines a handshake engine as three steps: read the current result, write the next outgoing
 * bytes, and consume incoming ones.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * The connection's handshake, stepped by TcpConnection.performHandshake: wrap while the result
 * says NEED_WRAP (the bytes go to the socket), unwrap what one read brought while it says
 * NEED_UNWRAP, until FINISHED.
 */
public interface SslEngine {
    SslEngineResult getResult();

    SslEngineResult wrap(ByteBuffer out);

    SslEngineResult unwrap(ByteBuffer in) throws ApiException2;
}
