/*
 * Turns packets into bytes and back. encode sizes the buffer from the header, the field block
 * (left out for types 1 and 2) and the payload, then writes the fields in the same order that read
 * takes them out again. read blocks in readFully until each part has fully arrived, so a body
 * split over several TCP reads still decodes whole. copy shares the payload array with the
 * original rather than duplicating it.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Part of the replacement server: the server's side of the packet wire format (stands in for
 * the app's packet server). The format is the one written at the top of the app's
 * unnamed/TcpPacket.java: an 8-byte header (0x54, version 1, unsigned short type, int body
 * length, big-endian), then for every type but the handshake (1, 2) a 48-byte field block and the
 * payload. The two bytes 00 00 between packets are a heartbeat.
 */
public class Packet {

    public static final int MAGIC = 0x54;
    public static final int VERSION = 1;
    public static final int HEADER_LENGTH = 8;
    public static final int FIELDS_LENGTH = 48;

    public int type;
    public int senderId;
    public int receiverId;
    public int receiverType;
    public int flag;
    public int kind;
    public long messageId;
    public int localId;
    public int sequence;
    public long timestamp;
    public int sessionId;
    public float batchToken;
    public float batchSize;
    public byte[] payload = new byte[0];

    public Packet() {
    }

    public Packet(int type) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }

    public String payloadText() {
        return new String(payload, StandardCharsets.UTF_8);
    }

    public Packet text(String text) {
        payload = text.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public Packet copy(int newType) {
        Packet p = new Packet();
        p.type = newType;
        p.senderId = senderId;
        p.receiverId = receiverId;
        p.receiverType = receiverType;
        p.flag = flag;
        p.kind = kind;
        p.messageId = messageId;
        p.localId = localId;
        p.sequence = sequence;
        p.timestamp = timestamp;
        p.sessionId = sessionId;
        p.batchToken = batchToken;
        p.batchSize = batchSize;
        p.payload = payload;
        return p;
    }

    public byte[] encode() {
        boolean handshake = type == 1 || type == 2;
        int bodyLength = (handshake ? 0 : FIELDS_LENGTH) + payload.length;
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + bodyLength);
        buffer.put((byte) MAGIC).put((byte) VERSION).putShort((short) type).putInt(bodyLength);
        if (!handshake) {
            buffer.putInt(senderId).putInt(receiverId).put((byte) receiverType).put((byte) flag)
                    .putShort((short) kind).putLong(messageId).putInt(localId).putInt(sequence)
                    .putLong(timestamp).putInt(sessionId).putFloat(batchToken).putFloat(batchSize);
        }
        buffer.put(payload);
        return buffer.array();
    }

    public static Packet handshake(int type, String json) {
        Packet p = new Packet(type);
        return p.text(json);
    }

    /**
     * Reads the next heartbeat or packet from the stream: null for a heartbeat, a packet
     * otherwise. Throws at the end of the stream or on a header that is not the format's.
     */
    public static Packet read(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            throw new IOException("closed");
        }
        if (first == 0) {
            if (in.read() != 0) {
                throw new IOException("broken heartbeat");
            }
            return null;
        }
        byte[] header = new byte[HEADER_LENGTH];
        header[0] = (byte) first;
        readFully(in, header, 1, HEADER_LENGTH - 1);
        ByteBuffer h = ByteBuffer.wrap(header);
        if ((h.get() & 0xff) != MAGIC || (h.get() & 0xff) != VERSION) {
            throw new IOException("not a packet header");
        }
        Packet p = new Packet();
        p.type = h.getShort() & 0xffff;
        int length = h.getInt();
        if (length < 0) {
            throw new IOException("negative body length");
        }
        byte[] body = new byte[length];
        readFully(in, body, 0, length);
        ByteBuffer b = ByteBuffer.wrap(body);
        if (p.type != 1 && p.type != 2) {
            if (length < FIELDS_LENGTH) {
                throw new IOException("short packet body");
            }
            p.senderId = b.getInt();
            p.receiverId = b.getInt();
            p.receiverType = b.get();
            p.flag = b.get();
            p.kind = b.getShort();
            p.messageId = b.getLong();
            p.localId = b.getInt();
            p.sequence = b.getInt();
            p.timestamp = b.getLong();
            p.sessionId = b.getInt();
            p.batchToken = b.getFloat();
            p.batchSize = b.getFloat();
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(body, b.position(), body.length - b.position());
        p.payload = rest.toByteArray();
        return p;
    }

    private static void readFully(InputStream in, byte[] into, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(into, offset, length);
            if (n < 0) {
                throw new IOException("closed");
            }
            offset += n;
            length -= n;
        }
    }

    @Override
    public String toString() {
        return "Packet{type=" + type + ", sender=" + senderId + ", receiver=" + receiverId + "/" + receiverType
                + ", id=" + messageId + ", local=" + localId + ", seq=" + sequence + ", payload=" + payload.length + "}";
    }
}
