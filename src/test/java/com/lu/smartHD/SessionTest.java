package com.lu.smartHD;

import static com.lu.smartHD.CameraScreenTest.await;
import static com.lu.smartHD.TestDevice.engineLog;
import static com.lu.smartHD.TestDevice.engineSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.camera.CameraControl;
import app.camera.VideoFormat;
import app.ui.Id;
import app.ui.Strings;

import audio.AudioRouter;

import com.lu.smartHD.customs.CustomRecordButton;
import com.lu.smartHD.sdk.liveandstore.LiveManager;
import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.RecordingMode;

import app.metadata.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Live and recorded sessions from the main screen's stream button. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    AppRunner app;
    MainActivity main;
    private final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        for (DatagramSocket socket : sockets) socket.close();
        app.close();
    }

    private void click(int id) {
        assertTrue(main.findViewById(id).performClick());
        app.run(300);
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** What reaches a port of the engine on this machine, one datagram an entry. */
    List<byte[]> listen(int port) throws SocketException {
        DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        sockets.add(socket);
        List<byte[]> received = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    received.add(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        reader.setDaemon(true);
        reader.start();
        return received;
    }

    /** Started past the tour; the engine's hub answers no licence, so the unit is unlicensed. */
    void start() {
        app = AppRunner.start();
        main = CameraScreenTest.startPastTheTour(app);
        await(app, () -> main.sdkApi.getService() == ConnectionState.ONLINE_NO_LICENSE);
    }

    /** The mode chosen from the main screen's mode label. */
    static void choose(AppRunner app, MainActivity main, RecordingMode mode) {
        assertTrue(main.findViewById(Id.modeLabel).performClick());
        app.run(300);
        ((ListView) main.findViewById(Id.channelList)).performItemClick(null, mode.ordinal(), 0);
        await(app, () -> main.sdkApi.getRecordingMode() == mode);
    }

    /** Started unlicensed, in store only, which records without a licence. */
    void startInStoreOnly() {
        start();
        choose(app, main, RecordingMode.STORE_ONLY);
        await(app, () -> main.findViewById(Id.recordButton).isEnabled());
        await(app, () -> CameraHardware.repeating() != null);
    }

    @Test
    public void withoutALicenceLiveLiveAndStoreAndStoreAndForwardAreRefused() throws Exception {
        start();
        await(app, () -> main.getString(Strings.licenseMissing).equals(ShadowToast.getTextOfLatestToast()));
        for (RecordingMode mode : new RecordingMode[] {RecordingMode.LIVE_AND_STORE, RecordingMode.STORE_AND_FORWARD, RecordingMode.LIVE}) {
            choose(app, main, mode);
            app.run(500);
            assertFalse(main.findViewById(Id.recordButton).isEnabled());
            // what the stream button asks for
            main.sdkApi.toggleStreaming();
            app.run(500);
            assertEquals(ConnectionState.ONLINE_NO_LICENSE, main.sdkApi.getService());
        }
        assertFalse(engineLog().contains("stream = ") || engineLog().contains("stopRecording"));
        assertEquals(0, new File(FileUtils.getLiveUPath(main)).list().length);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * The live session's own parts, which need no licence, joined as a live start joins them: the
     * camera's frames (converted) and the microphone reach the engine's ports encoded.
     */
    @Test
    public void withoutALicenceTheLiveEncoderAndSenderStreamTheCameraAndMicrophoneToTheEnginesPorts() throws Exception {
        start();
        await(app, () -> CameraHardware.repeating() != null);
        List<byte[]> video = listen(13400);
        List<byte[]> audio = listen(13402);
        Object manager = field(main.sdkApi, "smartManager");
        LiveManager live = field(manager, "liveManager");
        CameraControl camera = field(manager, "camera");
        AudioRouter microphone = field(manager, "audioRouter");
        live.start(camera.getVideoFormat(), camera.getFps());
        camera.addSink(live);
        microphone.addSink(live);
        CameraHardware.frames(10);
        await(app, () -> video.size() >= 10 && !audio.isEmpty());
        assertEquals(96, video.get(0)[1] & 0x7f);
        assertEquals(97, audio.get(0)[1] & 0x7f);
        // the camera's picture, encoded (the device's encoder keeps the start of each frame)
        assertEquals(CameraHardware.sceneLuma, video.get(0)[12] & 0xff);
        camera.removeSink(live);
        microphone.removeSink(live);
        live.stop();
    }

    private static String dialogMessage() {
        return ((TextView) AppRunner.latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void engineMessagesReachTheMainScreenInStoreOnlyTallyWhenEnabledDelayPopupDefaultsUnitNameMetadata() throws Exception {
        startInStoreOnly();
        click(Id.recordButton);
        await(app, () -> main.sdkApi.getService() == ConnectionState.RECORDING);
        engineSays("updateTallyStatus:{\"onAir\":true}");
        app.run(500);
        assertTrue(!shown(Id.onAirView)); // tally is off unless enabled
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("tallyLight", true).commit();
        engineSays("updateTallyStatus:{\"onAir\":true}");
        await(app, () -> shown(Id.onAirView) && !shown(Id.offAirView));
        engineSays("updateTallyStatus:{\"onAir\":false}");
        await(app, () -> shown(Id.offAirView) && !shown(Id.onAirView));
        // the delay is kept; store only shows none
        engineSays("updateDelay:1500");
        await(app, () -> main.sdkApi.getVideoDelay() == 1500);
        engineSays("PopupMessage:x:info:Studio:Audio is low:0");
        await(app, () -> AppRunner.latestDialog() != null && dialogMessage().equals("Audio is low"));
        assertEquals(ConnectionState.RECORDING, main.sdkApi.getService());
        click(Id.recordButton);
        await(app, () -> main.sdkApi.getService() == ConnectionState.READY);

        engineSays("channelListUpdate:[{\"name\":\"Studio A\",\"type\":\"regular\",\"ids\":[101]},"
                + "{\"name\":\"Studio B\",\"type\":\"regular\",\"ids\":[102]}]");
        await(app, () -> main.sdkApi.getChannels().size() == 2);
        CaptureRequest before = CameraHardware.repeating();
        engineSays("defaultConfigurationUpdate:{\"quality\":\"low\",\"delayMs\":2500,"
                + "\"resolution\":\"SD576p50\",\"channel\":\"Studio B\"}");
        engineSays("unitNameUpdate:Cam-7");
        engineSays("metadataUpdated:1:1:{\"event\":\"Final\",\"reporter\":\"Ann\"}");
        await(app, () -> main.sdkApi.getVideoDelay() == 2500);
        await(app, () -> main.findViewById(Id.metadataView).isSelected() && text(Id.channelLabel).equals("Studio B"));
        // the camera restarts with the format the engine gave
        await(app, () -> main.sdkApi.getVideoFormat() == VideoFormat.SD_PAL
                && CameraHardware.repeating() != before && CameraHardware.repeating() != null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("2", prefs.getString("recordquality", null));
        assertEquals("Cam-7", prefs.getString("deviceName", null));
        assertEquals("Ann", prefs.getString("metadata_reporter", null));
    }

    @Test
    public void anErrorPopupAbortsTheRecordingAndItsFileIsDeleted() throws Exception {
        start();
        engineSays("defaultConfigurationUpdate:{\"mode\":\"store\"}");
        await(app, () -> main.sdkApi.getRecordingMode() == RecordingMode.STORE_ONLY);
        File store = new File(FileUtils.getLiveUPath(main));
        click(Id.recordButton);
        await(app, () -> main.sdkApi.getService() == ConnectionState.RECORDING);
        CameraHardware.frames(10);
        app.run(500);
        assertEquals(1, store.list((dir, name) -> name.endsWith(".mp4")).length);

        engineSays("PopupMessage:x:error:Storage:Disk full:12");
        await(app, () -> main.sdkApi.getService() == ConnectionState.READY);
        assertEquals("Disk full", dialogMessage());
        assertEquals(0, store.list((dir, name) -> name.endsWith(".mp4")).length);
        await(app, () -> !((CustomRecordButton) main.findViewById(Id.recordButton)).isRecording());
    }
}
