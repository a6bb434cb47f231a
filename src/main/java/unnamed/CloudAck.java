/*
 * A mutable holder for one packet in which each header field has a single backing field. Every
 * alias getter and setter reads or writes that same field, so setChunkNumber also changes what
 * getSequence, getIndex and getSequenceId return. getMessageKey builds the chat message key from
 * the server and local ids, and getMessage unwraps an embedded packet through PacketDispatcher.
 * compareTo looks only at sequence, so packets with equal sequence compare as 0 even when other
 * fields differ.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Date;

/**
 * One packet of the connection (TcpPacket has the wire layout): its type and header fields and an
 * optional payload. Packets with a payload are CloudContainers. The callers use several names for
 * some fields: type = command = msgType = dataType = code; messageId = msgId = id; localId =
 * localMessageId; sequence = sequenceId = index = chunkNumber; timestamp = time = createDate;
 * kind = ackType = resendType; receiverType = encryptFlag (1 = group). Ordered by sequence, so
 * the parts of a stream sort by index.
 */
public class CloudAck implements Comparable<CloudAck> {

    private short type;
    private int senderId;
    private int receiverId;
    private byte receiverType;
    private int flag;
    private short kind;
    /**
     * Stays null until set; getMessageKey turns null into "null".
     */
    private BigInteger messageId;
    private int localId;
    private int sequence;
    /**
     * Each new packet starts with its creation time until a setter replaces it.
     */
    private Date timestamp = new Date();
    private int sessionId;
    private float batchToken;
    private float batchSize;
    /**
     * The array is stored as given, not copied.
     */
    private byte[] payload;

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getCommand() {
        return type;
    }

    public void setCommand(short command) {
        this.type = command;
    }

    public short getMsgType() {
        return type;
    }

    public short getDataType() {
        return type;
    }

    public void setDataType(short dataType) {
        this.type = dataType;
    }

    public short getCode() {
        return type;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public byte getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(byte receiverType) {
        this.receiverType = receiverType;
    }

    public byte getEncryptFlag() {
        return receiverType;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public short getKind() {
        return kind;
    }

    public void setKind(short kind) {
        this.kind = kind;
    }

    public short getAckType() {
        return kind;
    }

    public short getResendType() {
        return kind;
    }

    public void setResendType(short resendType) {
        this.kind = resendType;
    }

    public BigInteger getMessageId() {
        return messageId;
    }

    public void setMessageId(BigInteger messageId) {
        this.messageId = messageId;
    }

    public BigInteger getMsgId() {
        return messageId;
    }

    public BigInteger getId() {
        return messageId;
    }

    public int getLocalId() {
        return localId;
    }

    public int getLocalMessageId() {
        return localId;
    }

    public void setLocalMessageId(int localMessageId) {
        this.localId = localMessageId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequenceId() {
        return sequence;
    }

    public int getIndex() {
        return sequence;
    }

    public int getChunkNumber() {
        return sequence;
    }

    public void setChunkNumber(int chunkNumber) {
        this.sequence = chunkNumber;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTime() {
        return timestamp;
    }

    public Date getCreateDate() {
        return timestamp;
    }

    public void setCreateDate(Date createDate) {
        this.timestamp = createDate;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public float getBatchToken() {
        return batchToken;
    }

    public void setBatchToken(float batchToken) {
        this.batchToken = batchToken;
    }

    public float getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(float batchSize) {
        this.batchSize = batchSize;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * "id;localId" as Message.MessageId writes it, with "null" for a missing or zero server id:
     * id 42 and local id 3 give "42;3".
     */
    public String getMessageKey() {
        // Negative ids count as missing too, so id -1 with local id 5 gives "null;5".
        BigInteger id = messageId != null && messageId.signum() > 0 ? messageId : null;
        return new Message.MessageId(id, localId).toString();
    }

    /**
     * The packet a type-48 packet carries in its payload (an encoded packet), to be kept as
     * pending; this packet itself when the payload holds none.
     */
    public CloudAck getMessage() {
        CloudAck inner = PacketDispatcher.decode(payload);
        // Falling back to this means callers always get a packet, never null.
        return inner != null ? inner : this;
    }

    @Override
    public int compareTo(CloudAck other) {
        // Integer.compare avoids the overflow that subtraction would hit, so Integer.MIN_VALUE
        // still sorts before 1.
        return Integer.compare(sequence, other.sequence);
    }
}
