package app.encoder;

/**
 * Receives each encoded buffer with its MediaCodec buffer flags and presentation time in
 * microseconds.
 */
public interface EncodedSink {
    void onEncodedData(byte[] data, int infoFlags, long ptsUs);
}
