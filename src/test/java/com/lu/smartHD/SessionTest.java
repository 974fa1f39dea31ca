package com.lu.smartHD;

import static com.lu.smartHD.CameraScreenTest.await;
import static com.lu.smartHD.TestDevice.engineLog;
import static com.lu.smartHD.TestDevice.engineSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.Id;

import com.lu.smartHD.sdk.service.ConnectionState;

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
     * Started, licensed (the hub's answer for a licensed unit), given a channel list by the engine
     * and on its channel "Studio A", which the engine reports ready.
     */
    void startLicensedOnAChannel() throws IOException {
        app = AppRunner.start();
        main = CameraScreenTest.startPastTheTour(app);
        await(app, () -> engineLog().contains("getLicenseStatus"));
        engineSays("getLicenseStatusResponse:[{\"type\":\"permanent\"}]");
        await(app, () -> main.sdkApi.getService() == ConnectionState.READY);
        engineSays("channelListUpdate:[{\"name\":\"Studio A\",\"type\":\"regular\",\"ids\":[101]}]");
        await(app, () -> main.sdkApi.getKeys().size() == 1);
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
}
