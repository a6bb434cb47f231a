/*
 * Two forms of one encoding: a ByteBuffer for the socket writer and a plain byte array.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Something written to the wire or to a file as bytes: TcpPacket (the sending thread writes the
 * whole backing array of toByteBuffer(), so it must wrap exactly the bytes to send) and
 * DataRecord.
 */
public interface Encodable {
    ByteBuffer toByteBuffer();

    byte[] toBytes();
}
