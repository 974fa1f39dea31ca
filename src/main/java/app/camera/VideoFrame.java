package app.camera;

import java.nio.ByteBuffer;

/**
 * The latest camera frame, read as NV12 (Y plane, then interleaved U and V).
 */
public interface VideoFrame {
    /** Writes the frame scaled to width x height. */
    void fillBuffer(ByteBuffer buffer, int width, int height);

    /** Writes the frame at its own size. */
    void fillNV12(ByteBuffer buffer);

    /** SystemClock.elapsedRealtime() in ms when the frame arrived. */
    long getTimestamp();
}
