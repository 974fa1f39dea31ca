package recorder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.camera.VideoFormat;
import app.camera.VideoFrame;
import app.encoder.CodecSelector;
import app.encoder.EncoderInfo;
import app.encoder.FrameFeeder;
import app.log.Logger;
import app.metadata.FileUtils;
import audio.AudioSink;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the camera frames and microphone audio it is fed to an .mp4: H.264 video at the chosen
 * format's size, frame rate and record quality, AAC audio (48 kHz stereo), muxed by MediaMuxer.
 * The muxer starts once both encoders have given their output format; samples that come earlier
 * wait for it. When the file would pass the free storage (FileUtils.getFreeBytes) or the 4 GiB a
 * 32-bit mp4 size can hold, writing stops and the listener is told.
 */
public class FileRecorder implements FrameFeeder, AudioSink {

    private static final String TAG = "FileRecorder";
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;
    private static final int AUDIO_BITRATE = 128000;
    private static final long MAX_MP4_BYTES = 0xFFFFFFFFL;
    private static final long TIMEOUT_US = 10000;

    public interface Listener {
        void onFileLimitReached();
    }

    private final Context context;
    private final Listener listener;
    private String path;
    private long startTime;
    private boolean recording;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private final List<Sample> pending = new ArrayList<>();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int frameWidth;
    private int frameHeight;
    private long limitBytes;
    private long writtenBytes;
    private boolean limitReached;
    private long audioStartUs = -1;
    private long audioSamples;
    private long lastVideoUs = -1;

    public FileRecorder(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts a file at path for the format in the "videoformat" setting at the "recordquality"
     * setting. rotation is the rotation of the frames it will be fed: 90 and 270 are portrait, so
     * width and height swap.
     */
    public synchronized void start(String path, int rotation) {
        if (recording) {
            Logger.e(TAG, "already recording " + this.path);
            return;
        }
        this.path = path;
        VideoFormat format = VideoFormat.values()[Integer.parseInt(setting("videoformat", VideoFormat.DEFAULT))];
        int quality = Integer.parseInt(setting("recordquality", "1"));
        boolean portrait = rotation == 90 || rotation == 270;
        frameWidth = portrait ? format.getOutputHeight() : format.getOutputWidth();
        frameHeight = portrait ? format.getOutputWidth() : format.getOutputHeight();
        limitBytes = Math.min(FileUtils.getFreeBytes(), MAX_MP4_BYTES);
        writtenBytes = 0;
        limitReached = false;
        audioStartUs = -1;
        audioSamples = 0;
        lastVideoUs = -1;
        videoTrack = -1;
        audioTrack = -1;
        muxerStarted = false;
        pending.clear();
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoCodec = createVideoEncoder(format.getFps(), format.getBitrate(quality));
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioCodec.start();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "could not start recording to " + path, e);
            release();
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        recording = true;
        Logger.i(TAG, "recording " + frameWidth + "x" + frameHeight + " to " + path);
    }

    /** Ends both streams and closes the file. */
    public synchronized void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            endStream(videoCodec, true);
            endStream(audioCodec, false);
            if (muxerStarted) {
                muxer.stop();
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "could not finish " + path, e);
        }
        release();
        Logger.i(TAG, "recording stopped, " + writtenBytes + " bytes of samples");
    }

    /** The file of the current or last recording. */
    public String getPath() {
        return path;
    }

    /** The listener is called outside the lock, so it may remove this sink from the camera. */
    @Override
    public void feedFrame(VideoFrame frame) {
        if (encodeFrame(frame)) {
            listener.onFileLimitReached();
        }
    }

    /** 16-bit stereo PCM at 48 kHz; time is taken from the sample count after the first buffer. */
    @Override
    public void onAudioData(byte[] data, int size, long captureTime) {
        if (encodeAudio(data, size, captureTime)) {
            listener.onFileLimitReached();
        }
    }

    /** Returns true when this frame reached the file limit. */
    private synchronized boolean encodeFrame(VideoFrame frame) {
        if (!recording) {
            return false;
        }
        long ptsUs = Math.max(lastVideoUs + 1, (frame.getTimestamp() - startTime) * 1000);
        lastVideoUs = ptsUs;
        int index = videoCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            frame.fillNV12(videoCodec.getInputBuffer(index));
            videoCodec.queueInputBuffer(index, 0, frameWidth * frameHeight * 3 / 2, ptsUs, 0);
        }
        drain(videoCodec, true, false);
        return takeLimitReached();
    }

    private synchronized boolean encodeAudio(byte[] data, int size, long captureTime) {
        if (!recording || size <= 0) {
            return false;
        }
        if (audioStartUs < 0) {
            // captureTime is when the read ended, so the buffer began its own length earlier.
            audioStartUs = (captureTime - startTime) * 1000 - bytesToUs(size);
        }
        int offset = 0;
        while (offset < size) {
            int index = audioCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                break;
            }
            ByteBuffer input = audioCodec.getInputBuffer(index);
            int length = Math.min(size - offset, input.remaining());
            input.put(data, offset, length);
            long ptsUs = Math.max(0, audioStartUs + audioSamples * 1000000L / SAMPLE_RATE);
            audioCodec.queueInputBuffer(index, 0, length, ptsUs, 0);
            audioSamples += length / (2 * CHANNELS);
            offset += length;
            drain(audioCodec, false, false);
        }
        return takeLimitReached();
    }

    private boolean takeLimitReached() {
        boolean reached = limitReached;
        limitReached = false;
        return reached;
    }

    private MediaCodec createVideoEncoder(int fps, int bitrate) throws IOException {
        EncoderInfo encoder = CodecSelector.getSelectedEncoder();
        if (encoder == null) {
            throw new IOException("no H.264 encoder on this device");
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, frameWidth, frameHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoder.getColorFormat());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createByCodecName(encoder.getName());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    private void endStream(MediaCodec codec, boolean video) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            long ptsUs = video ? lastVideoUs + 1 : Math.max(0, audioStartUs + audioSamples * 1000000L / SAMPLE_RATE);
            codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(codec, video, true);
        }
    }

    /** Hands the encoder's output to the muxer; at the end waits for the end-of-stream buffer. */
    private void drain(MediaCodec codec, boolean video, boolean toEnd) {
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, toEnd ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end, gives the encoder a second to hand out what it still holds.
                if (!toEnd || ++waits > 100) {
                    return;
                }
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(codec.getOutputFormat(), video);
                continue;
            }
            if (index < 0) {
                continue;
            }
            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                output.position(info.offset);
                output.limit(info.offset + info.size);
                write(new Sample(video, output, info));
            }
            codec.releaseOutputBuffer(index, false);
            if (end) {
                return;
            }
        }
    }

    private void addTrack(MediaFormat format, boolean video) {
        if (video) {
            videoTrack = muxer.addTrack(format);
        } else {
            audioTrack = muxer.addTrack(format);
        }
        if (videoTrack >= 0 && audioTrack >= 0) {
            muxer.start();
            muxerStarted = true;
            for (Sample sample : pending) {
                write(sample);
            }
            pending.clear();
        }
    }

    private void write(Sample sample) {
        if (!muxerStarted) {
            pending.add(sample);
            return;
        }
        if (writtenBytes >= limitBytes) {
            return;
        }
        if (writtenBytes + sample.info.size >= limitBytes) {
            writtenBytes = limitBytes;
            limitReached = true;
            Logger.e(TAG, "file limit reached: " + limitBytes + " bytes");
            return;
        }
        muxer.writeSampleData(sample.video ? videoTrack : audioTrack, sample.data, sample.info);
        writtenBytes += sample.info.size;
    }

    private void release() {
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        pending.clear();
    }

    private static long bytesToUs(int bytes) {
        return bytes / (2L * CHANNELS) * 1000000L / SAMPLE_RATE;
    }

    private String setting(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /** An encoded buffer copied out of its codec, so it can wait for the muxer. */
    private static class Sample {
        final boolean video;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Sample(boolean video, ByteBuffer source, MediaCodec.BufferInfo sourceInfo) {
            this.video = video;
            data = ByteBuffer.allocate(sourceInfo.size);
            data.put(source);
            data.flip();
            info.set(0, sourceInfo.size, sourceInfo.presentationTimeUs, sourceInfo.flags);
        }
    }
}
