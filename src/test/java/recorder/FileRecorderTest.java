package recorder;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import android.os.Environment;
import android.os.SystemClock;

import app.camera.VideoFormat;
import app.camera.VideoFrame;
import app.encoder.StreamSessionTest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileRecorderTest {

    @Test
    public void writesFramesAndAudioToThePathUntilTheStorageLimit() throws Exception {
        StreamSessionTest.addAvcEncoder();
        // The AAC encoder gives an eighth of its input.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            in.limit(in.position() + in.remaining() / 8);
            out.put(in);
        }));
        // 4096 bytes above the 50 MiB that FileUtils.getFreeBytes keeps free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 20000, 12801, 12801);
        VideoFormat.HD_NTSC.setPreviewSize(64, 36);
        int[] limitCalls = {0};
        FileRecorder recorder = new FileRecorder(RuntimeEnvironment.getApplication(), () -> limitCalls[0]++);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip_store_HD720p60.mp4");

        recorder.start(file.getPath(), 0);
        long start = SystemClock.elapsedRealtime();
        VideoFrame frame = new VideoFrame() {
            @Override
            public void fillBuffer(ByteBuffer buffer, int width, int height) {
            }

            @Override
            public void fillNV12(ByteBuffer buffer) {
                buffer.put(new byte[64 * 36 * 3 / 2]);
            }

            @Override
            public long getTimestamp() {
                return SystemClock.elapsedRealtime();
            }
        };
        recorder.onAudioData(new byte[4096], 4096, start);
        for (int i = 0; i < 5; i++) {
            recorder.feedFrame(frame);
        }
        // 512 bytes of audio and 5 frames of 345 bytes.
        assertEquals(512 + 5 * 345, file.length());
        for (int i = 0; i < 10; i++) {
            recorder.feedFrame(frame);
        }
        recorder.stop();

        assertEquals(1, limitCalls[0]);
        assertEquals(512 + 10 * 345, Files.size(file.toPath()));
        assertEquals(file.getPath(), recorder.getPath());
    }
}
