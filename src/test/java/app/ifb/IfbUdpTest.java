package app.ifb;

import static app.ifb.IfbService.await;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.lu.smartHD.TestDevice;
import com.lu.smartHD.sdk.ifb.opus.OpusDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import audio.AudioRouter;
import studio.SipPeer;

/** IFB without a SIP account: Opus RTP on UDP port 13702, played with the IFB gain while headphones or Bluetooth are on. */
@RunWith(RobolectricTestRunner.class)
public class IfbUdpTest {
    private final IfbService app = new IfbService();
    private final List<byte[]> opus;
    private int sent;

    public IfbUdpTest() throws Exception {
        opus = SipPeer.readOggOpus(new File("stubs/sip/ifb.opus"));
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    private void sendRtp(int count) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < count; i++, sent++) {
                byte[] packet = new byte[12 + opus.get(sent).length];
                packet[0] = (byte) 0x80;
                packet[1] = 111;
                packet[3] = (byte) sent;
                System.arraycopy(opus.get(sent), 0, packet, 12, packet.length - 12);
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 13702));
                Thread.sleep(5);
            }
        }
    }

    @Test
    public void opusOverUdpIsPlayedWithTheIfbGainWhileHeadphonesOrBluetoothAreOn() throws Exception {
        // what a decoder makes of the first 40 packets, and the gain of ifbGain 7: 10^(-3/10)
        OpusDecoder reference = new OpusDecoder(8000, 1, 480);
        short[] expected = new short[40 * 160];
        short[] frame = new short[1280];
        for (int i = 0; i < 40; i++) {
            assertEquals(160, reference.decode(opus.get(i), frame));
            System.arraycopy(frame, 0, expected, i * 160, 160);
        }
        reference.release();
        float gain = (float) Math.pow(10, 2 * -3 / 20F);
        app.preference("ifbGain", 7);
        app.start();
        AudioRouter router = app.router();

        // the selected channel has no IFB account
        app.engine("startIfb");
        await("UDP IFB", () -> IfbService.logged("IfbManager", "connectudp -> state changed -> started"), 5000);
        sendRtp(5);
        Thread.sleep(300);
        assertEquals("no headphones: not played", 0, app.played().length);

        app.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(AudioRouter.RouteState.HEADPHONES_CONNECTED, router.getRouteState());
        sent = 0;
        sendRtp(30);
        await("30 frames", () -> app.played().length == 30 * 160, 5000);

        app.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(AudioRouter.RouteState.INTERNAL_MIC, router.getRouteState());
        sendRtp(5);
        Thread.sleep(300);
        assertEquals("unplugged: paused", 30 * 160, app.played().length);

        app.broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        assertEquals(AudioRouter.RouteState.BLUETOOTH_CONNECTED, router.getRouteState());
        // the router takes the Bluetooth route a second later
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1100));
        await("Bluetooth route", () -> IfbService.logged("IfbManager", "setCanStreamtrue"), 5000);
        Thread.sleep(200);
        sent = 30;
        sendRtp(10);
        await("40 frames", () -> app.played().length == 40 * 160, 5000);

        short[] played = app.played();
        for (int i = 0; i < played.length; i++) {
            assertEquals("sample " + i, (short) Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE, (int) (expected[i] * gain))), played[i]);
        }

        router.setIfbLowDelay(true);
        await("low delay at the engine", () -> TestDevice.engineLog().contains("setIfbDelay = 0.35"), 5000);
        router.setIfbLowDelay(false);
        await("normal delay at the engine", () -> TestDevice.engineLog().contains("setIfbDelay = 0.7"), 5000);
        app.engine("stopIfb");
        await("UDP IFB stop", () -> IfbService.logged("IfbManager", "on disconnect"), 5000);
    }
}
