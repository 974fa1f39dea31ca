package com.lu.smartHD;

import static com.lu.smartHD.CameraScreenTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import app.metadata.FileUtils;
import app.ui.Id;

import com.lu.smartHD.customs.AudioBar;
import com.lu.smartHD.sdk.service.ConnectionState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The microphone from the main screen: mute, gain, the audio bar and the audio source. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private final SessionTest session = new SessionTest();

    @After
    public void close() {
        session.close();
    }

    private void click(int id) {
        assertTrue(session.main.findViewById(id).performClick());
        session.app.run(300);
    }

    /** The level the audio bar draws, 0..100. */
    private int bar() {
        try {
            java.lang.reflect.Field level = AudioBar.class.getDeclaredField("level");
            level.setAccessible(true);
            return level.getInt(session.main.findViewById(Id.audioBar));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger put down and lifted at a part (0..1) of the slider's length. */
    private void touch(SeekBar slider, float part) {
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * part;
        long now = SystemClock.uptimeMillis();
        assertTrue(slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0)));
        assertTrue(slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0)));
        session.app.run(300);
    }

    @Test
    public void muteAndGainChangeTheLevelTheBarShowsAndWhatIsRecordedAndTheChosenSourceIsCaptured() throws Exception {
        session.startInStoreOnly();
        TestDevice.micLevel = 16384; // half of full scale
        await(session.app, () -> bar() == 50);

        // the mic gain slider in the "more" menu: a quarter of it is half the gain
        click(Id.moreToggle);
        SeekBar gain = session.main.findViewById(Id.delaySeekBar);
        touch(gain, 0.25f);
        assertEquals(25, gain.getProgress());
        await(session.app, () -> bar() == 25);

        click(Id.muteButton);
        await(session.app, () -> bar() == 0);
        click(Id.muteButton);
        await(session.app, () -> bar() == 25);

        // the source the device captured from so far, then the user's choice of the microphone
        assertEquals(MediaRecorder.AudioSource.DEFAULT, (int) TestDevice.micSources.get(TestDevice.micSources.size() - 1));
        click(Id.micIcon);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        sources.getListView().performItemClick(null, 1, 1);
        sources.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(session.app, () -> TestDevice.micSources.get(TestDevice.micSources.size() - 1) == MediaRecorder.AudioSource.MIC);
        await(session.app, () -> bar() == 25);

        // recorded at the gain chosen: 8192, -8192 (16-bit, little-endian)
        click(Id.recordButton);
        await(session.app, () -> session.main.sdkApi.getService() == ConnectionState.RECORDING);
        CameraHardware.frames(5);
        session.app.run(1000);
        click(Id.recordButton);
        await(session.app, () -> session.main.sdkApi.getService() == ConnectionState.READY);
        File file = new File(FileUtils.getLiveUPath(session.main)).listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        String recorded = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(recorded.contains(new String(new byte[] {0, 0x20, 0, (byte) 0xe0, 0, 0x20}, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void aLoudMicrophoneAtFullGainIsHeldAtFullScale() {
        session.app = AppRunner.start();
        session.main = CameraScreenTest.startPastTheTour(session.app);
        TestDevice.micLevel = 20000;
        click(Id.moreToggle);
        SeekBar gain = session.main.findViewById(Id.delaySeekBar);
        touch(gain, 1);
        assertEquals(100, gain.getProgress());
        // twice 20000 does not fit in 16 bits: the samples stop at full scale, not wrap around
        await(session.app, () -> bar() == 100);
    }
}
