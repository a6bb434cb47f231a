/*
 * Static writers that put numbers into a ByteBuffer at its current position, advancing it by one
 * or four bytes.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Big-endian writes of the binary records; the counterpart of ByteUtils.
 */
public class ByteWriter {

    /**
     * Writes a record's length field, which DataRecord keeps in one byte (LENGTH_HEADER 1,
     * read back by ByteUtils.readShort over that byte), so only the low byte goes out: 17 is
     * written as 0x11.
     */
    public static void writeShort(ByteBuffer buffer, short value) {
        buffer.put((byte) value);
    }

    /**
     * The low 32 bits of value as four big-endian bytes.
     */
    public static void writeUnsignedInt(ByteBuffer buffer, long value) {
        // Masking and then casting keeps the bit pattern, so 4294967295 goes out as FF FF FF FF
        // and readUnsignedInt reads it back unchanged.
        buffer.putInt((int) (value & 0xffffffffL));
    }
}
