package com.lu.smartHD;

import static com.lu.smartHD.CameraScreenTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.metadata.FileUtils;
import app.ui.Id;
import app.upload.UploadItem;

import com.lu.smartHD.filesmanager.FileDetailsActivity;
import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.RecordingMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recording to a file from the main screen's stream button. Robolectric's MediaMuxer writes the
 * samples it is given one after the other (no mp4 boxes), so the file shows what the encoders gave.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** The 720p frame's encoded sample: the device's encoder keeps the first tenth of the frame. */
    private static final int VIDEO_SAMPLE = 1280 * 720 * 3 / 2 / 10;

    private AppRunner app;
    private MainActivity main;
    private File media;

    @After
    public void close() {
        app.close();
    }

    private void click(int id) {
        assertTrue(main.findViewById(id).performClick());
        app.run(300);
    }

    /** Started past the tour, with this event entered in the main screen's metadata dialog. */
    private void startWithMetadata(String event) {
        app = AppRunner.start();
        main = CameraScreenTest.startPastTheTour(app);
        media = new File(FileUtils.getLiveUPath(TestDevice.app()));
        click(Id.metadataView);
        Dialog metadata = AppRunner.latestDialog();
        ((EditText) metadata.findViewById(Id.metadataEvent)).setText(event);
        metadata.findViewById(Id.metadataCancel).performClick();
        app.run(300);
    }

    private void chooseMode(RecordingMode mode) {
        SessionTest.choose(app, main, mode);
        await(app, () -> main.findViewById(Id.recordButton).isEnabled());
        await(app, () -> CameraHardware.repeating() != null);
    }

    /** Records this many camera frames (and the microphone meanwhile) with the stream button. */
    private File record(int frames) throws InterruptedException {
        click(Id.recordButton);
        await(app, () -> main.sdkApi.getService() == ConnectionState.RECORDING);
        File file = media.listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        feed(file, frames);
        click(Id.recordButton);
        await(app, () -> main.sdkApi.getService() == ConnectionState.READY);
        return file;
    }

    /** Feeds camera frames until the file holds this many (one the recorder is not yet given is not its). */
    private void feed(File file, int frames) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (file.length() <= (long) frames * VIDEO_SAMPLE) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            CameraHardware.frames(1);
            app.run(50);
        }
    }

    /** The file holds the encoded samples of at least this many frames (scene luma) and the encoded microphone. */
    private static void assertHoldsVideoAndAudio(File file, int frames) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        int video = 0;
        for (byte b : data) {
            if ((b & 0xff) == CameraHardware.sceneLuma) video++;
        }
        assertTrue(video >= (long) frames * VIDEO_SAMPLE);
        // the rest is the microphone's 16-bit stereo, as the microphone hears it: +level, -level
        int audio = data.length - video;
        assertTrue(audio > 0 && audio % 4 == 0);
        String microphone = new String(new byte[] {(byte) 0xe8, 0x03, 0x18, (byte) 0xfc}, StandardCharsets.ISO_8859_1);
        assertTrue(new String(data, StandardCharsets.ISO_8859_1).contains(microphone));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storeOnlyRecordsTheCameraAndMicrophoneToAnMp4ThatAppearsInUploadsWithItsMetadata() throws Exception {
        startWithMetadata("Harbour fire");
        chooseMode(RecordingMode.STORE_ONLY);
        File file = record(30);
        assertTrue(file.getName().endsWith("_store_HD720p60.mp4"));
        assertHoldsVideoAndAudio(file, 30);

        click(Id.uploadsButton);
        UploadsActivity uploads = app.waitFor(UploadsActivity.class, 5000);
        app.run(500);
        ListView list = uploads.findViewById(Id.uploads_list);
        assertEquals(1, list.getAdapter().getCount());
        UploadItem item = (UploadItem) list.getAdapter().getItem(0);
        assertEquals(file.getPath(), item.getPath());
        assertEquals(file.length(), item.getTotalBytes());
        list.getChildAt(0).performClick();
        FileDetailsActivity details = app.waitFor(FileDetailsActivity.class, 5000);
        app.run(500);
        assertEquals(file.getName(), text(details, Id.infoName));
        assertEquals("Harbour fire", text(details, Id.d0));
    }
}
