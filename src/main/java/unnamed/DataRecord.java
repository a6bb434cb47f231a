/*
 * Encodes and decodes a fixed-layout binary record: a one-byte header, then four 4-byte time
 * fields (start, end, created, modified), with any further bytes carried as an opaque payload.
 * parse takes the header value as the record length, rejects input shorter than that, and slices
 * the fields at the offset constants. toByteBuffer writes the same fields in the same order and
 * appends the payload. Records are ordered by start time alone.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DataRecord implements Comparable, Encodable {
    /* Fixed header size: 1 length byte followed by four 4-byte fields */
    public final static short TOTAL_SIZE = 17;

    private final static short OFFSET_HEADER = 0;
    /**
     * Each offset is the previous offset plus that field's length, so M starts at 1, N at 5, O at
     * 9 and P at 13, and P ends at 13 + 4 = 17, which matches TOTAL_SIZE.
     */
    private final static short OFFSET_M = OFFSET_HEADER + 1;
    private final static short LENGTH_HEADER = 1;
    private final static short LENGTH_M = 4;
    private final static short OFFSET_N = OFFSET_M + LENGTH_M;
    private final static short LENGTH_N = 4;
    private final static short OFFSET_O = OFFSET_N + LENGTH_N;
    private final static short LENGTH_O = 4;
    private final static short OFFSET_P = OFFSET_O + LENGTH_O;
    private final static short LENGTH_P = 4;

    private long startTime;
    private long endTime;
    private long createdTime;
    private long modifiedTime;
    /**
     * Stored and returned by reference; null means no bytes follow the fixed part, and
     * toByteBuffer then writes none.
     */
    private byte[] payload;

    @Override
    public int compareTo(Object o) {
        // A non-DataRecord argument throws ClassCastException, and records with equal start times
        // compare as 0 whatever their other fields hold.
        return compareByStartTime((DataRecord) o);
    }

    public static DataRecord parse(byte[] bytes) {
        assert bytes != null;
        DataRecord ret = null;
        // Empty input returns null before the header is read; with assertions disabled, a null
        // array fails here with NullPointerException.
        if (bytes.length < 1) {
            return ret;
        }

        byte[] totalBytes = new byte[LENGTH_HEADER];
        System.arraycopy(bytes, OFFSET_HEADER, totalBytes, 0, LENGTH_HEADER);
        short total = ByteUtils.readShort(totalBytes);

        // The header value is the declared record length; shorter input is rejected with null
        // rather than partly parsed.
        if (bytes.length < total) {
            return ret;
        }

        byte[] mBytes = new byte[LENGTH_M];
        byte[] nBytes = new byte[LENGTH_N];
        byte[] oBytes = new byte[LENGTH_O];
        byte[] pBytes = new byte[LENGTH_P];

        System.arraycopy(bytes, OFFSET_M, mBytes, 0, LENGTH_M);
        System.arraycopy(bytes, OFFSET_N, nBytes, 0, LENGTH_N);
        System.arraycopy(bytes, OFFSET_O, oBytes, 0, LENGTH_O);
        System.arraycopy(bytes, OFFSET_P, pBytes, 0, LENGTH_P);

        ret = new DataRecord();
        ret.setStartTime(ByteUtils.readUnsignedInt(mBytes));
        ret.setEndTime(ByteUtils.readUnsignedInt(nBytes));
        ret.setCreatedTime(ByteUtils.readUnsignedInt(oBytes));
        ret.setModifiedTime(ByteUtils.readUnsignedInt(pBytes));

        // Bytes past the declared length become the payload. For example, a 20-byte input with
        // length 17 gives a 3-byte payload copied from index 17, and input of exactly the declared
        // length leaves payload null.
        if (bytes.length > total) {
            byte[] payload = new byte[bytes.length - total];
            System.arraycopy(bytes, total, payload, 0, bytes.length - total);
            ret.setPayload(payload);
        }
        return ret;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        // The fixed 17 bytes plus the payload, e.g. 17 + 3 = 20 for a 3-byte payload, or 17 when
        // payload is null.
        int capacity = TOTAL_SIZE + (payload != null ? payload.length : 0);
        ByteBuffer buffer = ByteUtils.allocateBuffer(capacity);

        // Writes the header and the four times in the order parse reads them.
        ByteWriter.writeShort(buffer, TOTAL_SIZE);
        ByteWriter.writeUnsignedInt(buffer, startTime);
        ByteWriter.writeUnsignedInt(buffer, endTime);
        ByteWriter.writeUnsignedInt(buffer, createdTime);
        ByteWriter.writeUnsignedInt(buffer, modifiedTime);

        if (payload != null) {
            buffer.put(payload);
        }

        ((Buffer) buffer).position(0);

        // Position was reset to 0 above, so callers read from the header rather than from the end
        // of the written data.
        return buffer;
    }

    @Override
    public byte[] toBytes() {
        // Builds a fresh buffer on each call, so the array reflects the current field values.
        return toByteBuffer().array();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int compareByStartTime(DataRecord other) {
        // Compares instead of subtracting the longs, which would overflow an int result; 5 against
        // 9 gives -1, and 9 against 5 gives 1.
        return this.startTime < other.startTime ? -1 : this.startTime > other.startTime ? 1 : 0;
    }

}
