/*
 * Static helpers that turn big-endian byte arrays into numbers and allocate the buffers that
 * ByteWriter fills.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Big-endian reads of the binary records (DataRecord's frame header) and the buffers they are
 * written into.
 */
public class ByteUtils {

    /**
     * The bytes as one big-endian number, e.g. {0x11} gives 17 and {0x01, 0x02} gives 258.
     */
    public static short readShort(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Masking with 0xff stops a negative byte such as -1 from sign-extending over the bits
            // already shifted in.
            value = (value << 8) | (b & 0xff);
        }
        // Only the low 16 bits survive the cast, so {0x80, 0x00} gives -32768.
        return (short) value;
    }

    /**
     * Four big-endian bytes as an unsigned value, e.g. {0, 0, 1, 0} gives 256 and {-1, -1, -1, -1}
     * gives 4294967295.
     */
    public static long readUnsignedInt(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // In a long, four bytes never reach the sign bit, which keeps 0xFFFFFFFF positive.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * A big-endian buffer of exactly capacity bytes, so that array() holds only what is written.
     */
    public static ByteBuffer allocateBuffer(int capacity) {
        return ByteBuffer.allocate(capacity);
    }
}
