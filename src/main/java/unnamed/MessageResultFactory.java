/*
 * Every builder goes through packet, which fills the fields shared by all message packets, and
 * most of them take their payload from meta. The voice builders chain start, chunk and end packets
 * by sequence. The live-recorder methods forward to those builders with their own positions.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Builds the packets that send a message (TcpPacket lists the types): one packet for text,
 * location and forwarded files, a start / parts / end stream for voice. Each carries the
 * conversation (receiver and group flag), the sender's local id (the message's id type), so the
 * server's 47 answer can be matched, and the message's meta as JSON where there is one.
 */
public class MessageResultFactory {

    private static CloudAck packet(Message message, int type, byte[] payload) {
        // A payload selects CloudContainer; packets without one (end, cancel, or a message with no
        // meta) are a plain CloudAck.
        CloudAck ack = payload != null ? new CloudContainer() : new CloudAck();
        ack.setType((short) type);
        ack.setSenderId(message.getSenderId());
        ack.setReceiverId(message.getSenderType());
        // The receiver type is 1 when the message is encrypted and 0 otherwise.
        ack.setReceiverType((byte) (message.isEncrypted() ? 1 : 0));
        ack.setLocalMessageId(message.getIdType());
        // A message without a timestamp is stamped with the current time.
        ack.setTimestamp(message.getTimestamp() != null ? message.getTimestamp() : new Date());
        ack.setPayload(payload);
        return ack;
    }

    private static byte[] meta(Message message) {
        // No meta means no payload, which also makes packet choose a plain CloudAck.
        if (message.getMeta() == null) {
            return null;
        }
        return message.getMeta().toJson().toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A new message: type 51 in a group, 50 otherwise.
     */
    public static CloudAck createResultAck(StarredMessage message) {
        // The choice reads isEncrypted, the same flag that sets receiver type 1 in packet. A type
        // 51 packet therefore always has receiver type 1, and a type 50 packet receiver type 0.
        return packet(message, message.isEncrypted() ? 51 : 50, meta(message));
    }

    /**
     * A message whose files are already on the server (a forward): type 54.
     */
    public static CloudAck createNotifyAck(StarredMessage message) {
        return packet(message, 54, meta(message));
    }

    /**
     * The first part of a voice stream: type 52, index 1, the meta, with kind.
     */
    public static CloudAck createStartAck(StarredMessage message, int kind) {
        CloudAck ack = packet(message, 52, meta(message));
        // Both the kind and the packet type are narrowed to short.
        ack.setKind((short) kind);
        ack.setSequence(1);
        return ack;
    }

    /**
     * A voice part (type 53): frames, each a 17-byte DataRecord header and its data.
     */
    public static CloudAck createChunkAck(StarredMessage message, byte[] data, int sequence) {
        CloudAck ack = packet(message, 53, data);
        ack.setSequence(sequence);
        return ack;
    }

    /**
     * The end of a voice stream (type 56); its index is the number of parts.
     */
    public static CloudAck createEndAck(StarredMessage message, int sequence) {
        CloudAck ack = packet(message, 56, null);
        ack.setSequence(sequence);
        return ack;
    }

    /**
     * The live recorder's first result: the start of the stream, as createStartAck with kind 1.
     */
    public static CloudAck createDecodeResult(StarredMessage message, int position) {
        CloudAck ack = createStartAck(message, 1);
        // position replaces the sequence 1 that createStartAck set.
        ack.setSequence(position);
        return ack;
    }

    /**
     * An encoded frame of the live recorder, as createChunkAck.
     */
    public static CloudAck createDataResult(StarredMessage message, byte[] data, int sequence) {
        return createChunkAck(message, data, sequence);
    }

    /**
     * The live recorder finished: the end of the stream, as createEndAck.
     */
    public static CloudAck createSeekResult(StarredMessage message, int position) {
        return createEndAck(message, position);
    }

    /**
     * The live recorder was stopped without finishing: cancel the stream (type 10).
     */
    public static CloudAck createFlushResult(StarredMessage message) {
        // Carries no payload, so it is a plain CloudAck holding only the message's ids and
        // timestamp.
        return packet(message, 10, null);
    }
}
