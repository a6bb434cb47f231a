/*
 * Writes a CloudAck's 48 field bytes, then its payload, into one buffer allocated at exactly that
 * size, and wraps it as a TcpPacket.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * The sending side of PacketDispatcher: a CloudAck as a TcpPacket of exactly its size.
 */
public class PacketEncoder {

    public static TcpPacket encode(CloudAck ack) {
        byte[] payload = ack.getPayload() != null ? ack.getPayload() : new byte[0];
        ByteBuffer body = ByteBuffer.allocate(PacketDispatcher.FIELDS_LENGTH + payload.length);
        body.putInt(ack.getSenderId());
        body.putInt(ack.getReceiverId());
        body.put(ack.getReceiverType());
        body.put((byte) ack.getFlag());
        body.putShort(ack.getKind());
        // A null message id or timestamp is written as 0. decode turns a 0 id back into null, but
        // turns a 0 timestamp into the epoch date.
        body.putLong(ack.getMessageId() != null ? ack.getMessageId().longValue() : 0L);
        body.putInt(ack.getLocalId());
        body.putInt(ack.getSequence());
        body.putLong(ack.getTimestamp() != null ? ack.getTimestamp().getTime() : 0L);
        body.putInt(ack.getSessionId());
        body.putFloat(ack.getBatchToken());
        body.putFloat(ack.getBatchSize());
        body.put(payload);
        // The mask reads the short type as unsigned, so a type stored as -1 becomes 65535 instead
        // of a negative int.
        return new TcpPacket(ack.getType() & 0xffff, body.array());
    }
}
