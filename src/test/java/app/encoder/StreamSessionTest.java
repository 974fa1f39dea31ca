package app.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.camera.VideoFrame;

import com.lu.smartHD.sdk.liveandstore.LiveManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class StreamSessionTest {

    /** The device's H.264 encoder: hands out the first tenth of each frame as its "encoded" data. */
    public static void addAvcEncoder() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // buffers that hold a 1080p NV12 frame
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 1920 * 1080 * 3 / 2, (in, out) -> {
            int length = in.remaining() / 10;
            in.limit(in.position() + length);
            out.put(in);
        }));
        CodecSelector.reset();
    }

    /** A frame that fills the size asked for with one byte value. */
    static class Frame implements VideoFrame {
        final List<String> sizes = new ArrayList<>();
        byte value;

        @Override
        public void fillBuffer(ByteBuffer buffer, int width, int height) {
            sizes.add(width + "x" + height);
            for (int i = 0; i < width * height * 3 / 2; i++) {
                buffer.put(value);
            }
        }

        @Override
        public void fillNV12(ByteBuffer buffer) {
        }

        @Override
        public long getTimestamp() {
            return 0;
        }
    }

    @Test
    public void encodesEachFrameAtTheResizeSizeForTheSink() {
        addAvcEncoder();
        LiveManager.EncoderParams params = new LiveManager.EncoderParams();
        params.videoFps = 30;
        params.iFrameInterval = 2;
        params.videoResizeWidth = 64;
        params.videoResizeHeight = 36;
        List<byte[]> data = new ArrayList<>();
        List<Long> pts = new ArrayList<>();
        StreamSession session = new StreamSession((bytes, flags, ptsUs) -> {
            data.add(bytes);
            pts.add(ptsUs);
        }, params, CodecSelector.getSelectedEncoder(), false);
        assertTrue(session.isReady());

        Frame frame = new Frame();
        frame.value = 7;
        session.sendVideoFrame(frame, 0);
        frame.value = 8;
        session.sendVideoFrame(frame, 33333);
        // A new resize size from the bitrate starts the encoder again at that size.
        params.videoResizeWidth = 32;
        params.videoResizeHeight = 18;
        session.setBitrate(400);
        session.sendVideoFrame(frame, 66666);
        session.close();

        assertEquals(List.of("64x36", "64x36", "32x18"), frame.sizes);
        assertEquals(List.of(0L, 33333L, 66666L), pts);
        assertEquals(64 * 36 * 3 / 2 / 10, data.get(0).length);
        assertEquals(7, data.get(0)[0]);
        assertEquals(8, data.get(1)[0]);
        assertEquals(32 * 18 * 3 / 2 / 10, data.get(2).length);
        assertEquals(400, session.getTargetBitrate());
    }
}
