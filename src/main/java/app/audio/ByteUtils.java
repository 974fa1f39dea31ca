/*
 * Static helpers that read and write big-endian integers through ByteBuffer, plus a table of
 * low-bit masks.
 */
package app.audio;

import java.nio.ByteBuffer;

public abstract class ByteUtils {
    public static long[] bitMasks = new long[64];

    static {
        // Entry i has its lowest i bits set, so bitMasks[3] is 7; entry 0 stays 0.
        for (int i = 1; i < 64; i++) {
            bitMasks[i] = (1L << i) - 1L;
        }
    }

    /**
     * Reads only the first four bytes; a shorter array throws BufferUnderflowException.
     */
    public static int decodeInt(byte[] buf) {
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        int int32 = buffer.getInt();
        return int32;
    }

    public static byte[] encodeInt(int num) {
        ByteBuffer res = ByteBuffer.allocate(4);
        res.putInt(num);
        return res.array();
    }

    public static int decodeIntValue(byte[] buf) {
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        int int32 = buffer.getInt();
        return int32;
    }

    public static long decodeLong(byte[] buf) {
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        long int64 = buffer.getLong();
        return int64;
    }
}
