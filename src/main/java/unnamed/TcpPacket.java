/*
 * Builds packets from a type and a body, parses the 8-byte header when reading, and encodes header
 * plus body into one buffer. A packet made by parseHeader has a type and a length but no body
 * until setBody is called with the bytes read, and setBody also resets the length to their count.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * One packet of the connection's wire format. TcpConnection fixes the frame (an 8-byte header,
 * then getBodyLength() bytes; a header never starts with 00 00, the two-byte heartbeat both
 * sides send between packets); the rest is this layout, shared with the replacement server
 * (stubs/server/stubserver/Packet.java). All numbers big-endian.
 *
 * Header (8 bytes): 0x54 ('T'), version 0x01, type (unsigned short), body length (int).
 *
 * Body of the handshake (types 1 client hello, 2 server answer): UTF-8 JSON. The hello carries
 * HandshakeInfo under its field names (TcpConnection puts the access token in userId, the tbId in
 * protocolVersion, the sync mode 1/2 in retryCount); the answer is {"status": 0 or an
 * ApiException2 code: 1 session invalid, 3 suspended, 4 deleted, 5 device wiped, 7 blocked}.
 *
 * Body of every other type (CloudAck): a 48-byte field block, then the payload (the rest):
 *   0 int senderId, 4 int receiverId, 8 byte receiverType (1 group), 9 byte flag, 10 short kind,
 *   12 long messageId (0 = none), 20 int localId, 24 int sequence, 28 long timestamp (ms),
 *   36 int sessionId, 40 float batchToken, 44 float batchSize.
 * A packet whose payload is not empty is read as a CloudContainer.
 *
 * Types, server to client: 40 provisioning (JSON), 45 offline/unread container (JSON), 47 ack of
 * a sent message (messageId = server id, localId = the sender's local id, receiver = the
 * conversation), 48 a packet to keep as pending (payload = an encoded packet), 50 private and
 * 51 group message, 54 file-reference message (payload = meta JSON), 52 voice start (index 1,
 * meta), 53 voice part, 55 replayed voice start, 56 voice end (index = part count), 10 voice
 * cancel, 57 / 58 state changes of 1:1 / group messages (same JSON as 45, without meta).
 * Client to server: 41 provisioning ack (copy of the 40), 46 container ack and 59 state-change
 * ack (messageId = the container's), 50 / 51 / 54 new messages, 52 / 53 / 56 / 10 voice stream,
 * 57 state changes {"changes":[{"id": server id, "old": n, "new": n}]}.
 */
public class TcpPacket implements Encodable {

    /**
     * Magic, version, a two-byte type and a four-byte body length: 1 + 1 + 2 + 4 = 8.
     */
    public static final int HEADER_LENGTH = 8;
    public static final byte MAGIC = 0x54;
    public static final byte VERSION = 1;

    private int type;
    private int bodyLength;
    private byte[] body;

    public TcpPacket(int type, byte[] body) {
        this.type = type;
        setBody(body);
    }

    /**
     * Leaves body null and is used only by parseHeader, so the caller must read and set the body
     * before the packet is encoded.
     */
    private TcpPacket(int type, int bodyLength) {
        this.type = type;
        this.bodyLength = bodyLength;
    }

    /**
     * Null when the 8 bytes are not this format's header. The body length is taken as written,
     * so a negative one comes back for the caller to reject.
     */
    public static TcpPacket parseHeader(byte[] header) {
        // Rejects short arrays and any other magic or version byte; the type and the length are
        // not checked.
        if (header == null || header.length < HEADER_LENGTH || header[0] != MAGIC || header[1] != VERSION) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(header);
        buffer.position(2);
        // Bytes 2 and 3 are read as unsigned, so 00 32 gives type 50 and FF FF gives 65535 rather
        // than -1.
        int type = buffer.getShort() & 0xffff;
        return new TcpPacket(type, buffer.getInt());
    }

    public int getType() {
        return type;
    }

    public int getBodyLength() {
        return bodyLength;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        // A null body becomes empty, so bodyLength always matches the array and a body-less packet
        // encodes as just the 8-byte header.
        this.body = body != null ? body : new byte[0];
        this.bodyLength = this.body.length;
    }

    /**
     * Header and body: the number of bytes this packet takes on the wire.
     */
    public int getLength() {
        // A 48-byte field block with a 10-byte payload gives 8 + 58 = 66.
        return HEADER_LENGTH + bodyLength;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(getLength());
        // The type is cut to its low 16 bits; the length comes from bodyLength, which setBody
        // keeps equal to body.length.
        buffer.put(MAGIC).put(VERSION).putShort((short) type).putInt(bodyLength).put(body);
        // Back to position 0 so the caller reads the whole packet from its start.
        buffer.rewind();
        return buffer;
    }

    @Override
    public byte[] toBytes() {
        // The buffer was allocated at exactly getLength bytes, so its backing array is the full
        // encoded packet with nothing extra.
        return toByteBuffer().array();
    }
}
