/*
 * Decodes the 48-byte field block at the start of a packet body, and any bytes after it as
 * payload, then hands the result to the listener. dispatch works on a framed TcpPacket.
 * decode(byte[]) first strips and checks the header of a whole encoded packet, then uses the same
 * field decoder. PacketEncoder writes these fields in the same order, so the two must change
 * together.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Turns received packets into CloudAcks (a CloudContainer when the packet has a payload) for its
 * listener, on the reading thread. TcpPacket has the layout.
 */
public class PacketDispatcher {

    /**
     * Told of each packet read, in order.
     */
    public interface PacketListener {
        void onMessageReceived(CloudAck cloudAck);
    }

    /**
     * The 48 bytes are 4+4+1+1+2+8+4+4+8+4+4+4: sender, receiver, receiver type, flag, kind,
     * message id, local id, sequence, timestamp, session, batch token and batch size.
     */
    static final int FIELDS_LENGTH = 48;

    private PacketListener listener;

    public PacketDispatcher(PacketListener listener) {
        this.listener = listener;
    }

    /**
     * A body too short for the field block is not this format: ApiException2 102, as for a bad
     * header.
     */
    public void dispatch(TcpPacket packet) throws ApiException2 {
        CloudAck ack = decode(packet.getType(), packet.getBody());
        if (ack == null) {
            throw new ApiException2(102);
        }
        if (listener != null) {
            listener.onMessageReceived(ack);
        }
    }

    /**
     * A whole encoded packet (header and body), as a type-48 payload holds one; null when the
     * bytes are not one.
     */
    static CloudAck decode(byte[] bytes) {
        if (bytes == null || bytes.length < TcpPacket.HEADER_LENGTH) {
            return null;
        }
        byte[] header = new byte[TcpPacket.HEADER_LENGTH];
        System.arraycopy(bytes, 0, header, 0, header.length);
        TcpPacket packet = TcpPacket.parseHeader(header);
        // The header's body length must match the bytes that are left exactly, so a truncated or
        // padded buffer yields null rather than an ack.
        if (packet == null || packet.getBodyLength() != bytes.length - TcpPacket.HEADER_LENGTH) {
            return null;
        }
        byte[] body = new byte[packet.getBodyLength()];
        System.arraycopy(bytes, TcpPacket.HEADER_LENGTH, body, 0, body.length);
        return decode(packet.getType(), body);
    }

    static CloudAck decode(int type, byte[] body) {
        if (body == null || body.length < FIELDS_LENGTH) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(body);
        // Any byte past the field block makes this a CloudContainer. A body of exactly 48 bytes
        // gives a plain CloudAck with no payload.
        CloudAck ack = body.length > FIELDS_LENGTH ? new CloudContainer() : new CloudAck();
        ack.setType((short) type);
        ack.setSenderId(buffer.getInt());
        ack.setReceiverId(buffer.getInt());
        ack.setReceiverType(buffer.get());
        ack.setFlag(buffer.get());
        ack.setKind(buffer.getShort());
        long messageId = buffer.getLong();
        // A zero id is stored as null, and PacketEncoder writes null back as 0, so the id survives
        // a round trip.
        ack.setMessageId(messageId != 0 ? BigInteger.valueOf(messageId) : null);
        ack.setLocalMessageId(buffer.getInt());
        ack.setSequence(buffer.getInt());
        ack.setTimestamp(new Date(buffer.getLong()));
        ack.setSessionId(buffer.getInt());
        ack.setBatchToken(buffer.getFloat());
        ack.setBatchSize(buffer.getFloat());
        if (body.length > FIELDS_LENGTH) {
            // A 60-byte body gives a 12-byte payload, taken from offset 48.
            byte[] payload = new byte[body.length - FIELDS_LENGTH];
            buffer.get(payload);
            ack.setPayload(payload);
        }
        return ack;
    }
}
