package app.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import app.camera.VideoFrame;
import app.log.Logger;

import com.lu.smartHD.sdk.liveandstore.LiveManager;

import java.nio.ByteBuffer;

/**
 * The live H.264 encoder. Each frame is scaled to the resize size in the parameters, encoded by the
 * chosen MediaCodec encoder and every encoded buffer goes to the sink, on the caller's thread. When
 * the resize size in the parameters changes, the encoder is started again at the new size.
 */
public class StreamSession {

    private static final String TAG = "StreamSession";
    /** The rate LiveManager starts a session at, in kbit/s. */
    private static final int START_BITRATE_KBPS = 1000;
    private static final long INPUT_TIMEOUT_US = 10000;

    private final EncodedSink sink;
    private final LiveManager.EncoderParams params;
    private final EncoderInfo encoder;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private int width;
    private int height;
    private int bitrateKbps = START_BITRATE_KBPS;

    /**
     * liveAndStore is not used here: the live encoder works the same way whether or not a file is
     * recorded at the same time.
     */
    public StreamSession(EncodedSink sink, LiveManager.EncoderParams params, EncoderInfo encoder, boolean liveAndStore) {
        this.sink = sink;
        this.params = params;
        this.encoder = encoder;
        startCodec();
    }

    public synchronized boolean isReady() {
        return codec != null;
    }

    /** In kbit/s. */
    public synchronized int getTargetBitrate() {
        return bitrateKbps;
    }

    /** In kbit/s; a running encoder takes it at once. */
    public synchronized void setBitrate(int kbps) {
        bitrateKbps = kbps;
        if (codec != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, kbps * 1000);
            codec.setParameters(bundle);
        }
    }

    public synchronized void sendVideoFrame(VideoFrame frame, long ptsUs) {
        if (codec != null && (params.videoResizeWidth != width || params.videoResizeHeight != height)) {
            stopCodec();
            startCodec();
        }
        if (codec == null) {
            return;
        }
        try {
            int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                frame.fillBuffer(input, width, height);
                codec.queueInputBuffer(index, 0, width * height * 3 / 2, ptsUs, 0);
            } else {
                Logger.w(TAG, "encoder busy, frame dropped");
            }
            drain();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "encoder failed", e);
            stopCodec();
        }
    }

    public synchronized void close() {
        stopCodec();
    }

    private void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                continue; // output format or buffers changed
            }
            ByteBuffer output = codec.getOutputBuffer(index);
            byte[] data = new byte[info.size];
            output.position(info.offset);
            output.get(data, 0, info.size);
            codec.releaseOutputBuffer(index, false);
            sink.onEncodedData(data, info.flags, info.presentationTimeUs);
        }
    }

    private void startCodec() {
        if (encoder == null) {
            Logger.e(TAG, "no H.264 encoder on this device");
            return;
        }
        width = params.videoResizeWidth;
        height = params.videoResizeHeight;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoder.getColorFormat());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, params.videoFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, params.iFrameInterval);
        try {
            codec = MediaCodec.createByCodecName(encoder.getName());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            Logger.i(TAG, "encoder " + encoder.getName() + " started at " + width + "x" + height);
        } catch (Exception e) {
            Logger.e(TAG, "could not start encoder " + encoder.getName(), e);
            if (codec != null) {
                codec.release();
            }
            codec = null;
        }
    }

    private void stopCodec() {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "encoder stop failed", e);
        }
        codec.release();
        codec = null;
    }
}
