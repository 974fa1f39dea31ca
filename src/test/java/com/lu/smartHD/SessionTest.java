package com.lu.smartHD;

import static com.lu.smartHD.CameraScreenTest.await;
import static com.lu.smartHD.TestDevice.engineLog;
import static com.lu.smartHD.TestDevice.engineSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.VideoFormat;
import app.ui.Id;

import com.lu.smartHD.customs.CustomRecordButton;
import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.RecordingMode;

import app.metadata.FileUtils;

import java.io.File;
import java.io.IOException;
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

    /**
     * Licensed (the hub's answer for a licensed unit; the main screen's licence check, once it runs
     * in READY, turns guest interview mode on, and with it the front camera) and given the channel
     * list "Studio A" by the engine.
     */
    static void licensedWithAChannel(AppRunner app, MainActivity main) throws IOException {
        await(app, () -> engineLog().contains("getLicenseStatus"));
        engineSays("getLicenseStatusResponse:[{\"type\":\"permanent\"}]");
        await(app, () -> main.sdkApi.getService() == ConnectionState.READY);
        // the hub's answer to the engine's next check: the main screen's own check, run again on
        // it, finds READY
        engineSays("getLicenseStatusResponse:[{\"type\":\"permanent\"}]");
        await(app, () -> CameraScreenTest.cameraOpen("1"));
        engineSays("channelListUpdate:[{\"name\":\"Studio A\",\"type\":\"regular\",\"ids\":[101]}]");
        await(app, () -> main.sdkApi.getKeys().size() == 1);
    }

    /**
     * Started, licensed with a channel list, and on its channel "Studio A", which the engine reports
     * ready.
     */
    void startLicensedOnAChannel() throws IOException {
        app = AppRunner.start();
        main = CameraScreenTest.startPastTheTour(app);
        licensedWithAChannel(app, main);
        click(Id.channelLabel);
        RecyclerView channels = main.findViewById(Id.channelRecycler);
        app.run(100);
        for (int i = 0; i < channels.getChildCount(); i++) {
            TextView name = channels.getChildAt(i).findViewById(Id.channelName);
            if (name != null && name.getText().toString().equals("Studio A")) channels.getChildAt(i).performClick();
        }
        await(app, () -> text(Id.channelLabel).equals("Studio A"));
        engineSays("InitiationResponse:Studio A:true");
        await(app, () -> main.findViewById(Id.recordButton).isEnabled());
        await(app, () -> CameraHardware.repeating() != null);
    }

    @Test
    public void liveTheEngineStreamsTheEncodedCameraAndMicrophoneOnAirWithTimeAndBitrateUntilStopped() throws Exception {
        startLicensedOnAChannel();
        List<byte[]> video = listen(13400);
        List<byte[]> audio = listen(13402);

        click(Id.recordButton);
        await(app, () -> engineLog().contains("stream = "));
        await(app, () -> main.sdkApi.getService() == ConnectionState.RECORDING);
        CameraHardware.frames(10);
        await(app, () -> video.size() >= 10 && !audio.isEmpty());
        assertEquals(96, video.get(0)[1] & 0x7f);
        assertEquals(97, audio.get(0)[1] & 0x7f);
        // the camera's picture, encoded (the device's encoder keeps the start of each frame)
        assertEquals(CameraHardware.sceneLuma, video.get(0)[12] & 0xff);

        assertTrue(shown(Id.liveIndicator));
        assertTrue(!shown(Id.offlineLabel));
        app.run(3000);
        assertEquals("00:03", text(Id.elapsedLabel));
        engineSays("CellBdw:1500");
        engineSays("WifiBdw:500");
        await(app, () -> text(Id.timeLabelA).equals("Total 2.0 s"));

        click(Id.recordButton);
        await(app, () -> engineLog().contains("stop = "));
        await(app, () -> !shown(Id.liveIndicator) && shown(Id.offlineLabel));
    }

    private static String dialogMessage() {
        return ((TextView) AppRunner.latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void engineMessagesReachTheMainScreenTallyWhenEnabledDelayPopupDefaultsUnitNameMetadata() throws Exception {
        startLicensedOnAChannel();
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
        engineSays("updateDelay:1500");
        await(app, () -> text(Id.delayLabel).equals("1.5"));
        engineSays("PopupMessage:x:info:Studio:Audio is low:0");
        await(app, () -> AppRunner.latestDialog() != null && dialogMessage().equals("Audio is low"));
        assertTrue(shown(Id.liveIndicator));
        click(Id.recordButton);
        await(app, () -> main.sdkApi.getService() == ConnectionState.READY);

        engineSays("channelListUpdate:[{\"name\":\"Studio A\",\"type\":\"regular\",\"ids\":[101]},"
                + "{\"name\":\"Studio B\",\"type\":\"regular\",\"ids\":[102]}]");
        await(app, () -> main.sdkApi.getKeys().size() == 2);
        CaptureRequest before = CameraHardware.repeating();
        engineSays("defaultConfigurationUpdate:{\"mode\":\"liveAndStore\",\"quality\":\"low\",\"delayMs\":2500,"
                + "\"resolution\":\"SD576p50\",\"channel\":\"Studio B\"}");
        engineSays("unitNameUpdate:Cam-7");
        engineSays("metadataUpdated:1:1:{\"event\":\"Final\",\"reporter\":\"Ann\"}");
        await(app, () -> main.sdkApi.getServiceInfo() == RecordingMode.LIVE_AND_STORE && text(Id.delayLabel).equals("2.5"));
        await(app, () -> main.findViewById(Id.metadataView).isSelected() && text(Id.channelLabel).equals("Studio B"));
        // the camera restarts with the format the engine gave
        await(app, () -> main.sdkApi.getController() == VideoFormat.SD_PAL
                && CameraHardware.repeating() != before && CameraHardware.repeating() != null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("2", prefs.getString("recordquality", null));
        assertEquals("Cam-7", prefs.getString("deviceName", null));
        assertEquals("Ann", prefs.getString("metadata_reporter", null));
    }

    @Test
    public void anErrorPopupAbortsTheRecordingAndItsFileIsDeleted() throws Exception {
        startLicensedOnAChannel();
        engineSays("defaultConfigurationUpdate:{\"mode\":\"store\"}");
        await(app, () -> main.sdkApi.getServiceInfo() == RecordingMode.STORE_ONLY);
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
