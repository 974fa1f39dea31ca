package app.audio;

/** 16-bit PCM samples in little-endian byte order, as Android's AudioRecord and AudioTrack use. */
public abstract class ByteUtil {
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
    }

    public static void writeShort(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
