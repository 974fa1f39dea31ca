package app.ifb;

import static app.ifb.IfbService.await;
import static app.ifb.IfbService.ifbConfig;
import static app.ifb.IfbService.notified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.audio.CallManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import studio.SipPeer;

/** IFB over SIP, from the engine's commands to the app's registration, call and playback at the studio peer. */
@RunWith(RobolectricTestRunner.class)
public class IfbSipTest {
    private final IfbService app = new IfbService();
    private SipPeer peer;

    @After
    public void tearDown() throws Exception {
        app.stop();
        if (peer != null) peer.stop();
        CallManager.T1 = 500;
    }

    @Test
    public void ifbConfigFromTheEngineRegistersTheAppWithDigest() throws Exception {
        peer = new SipPeer("reporter", "secret", null, false);
        int port = peer.start(0, "udp");
        app.start();

        app.engine("setIfbCfg:" + ifbConfig("reporter@127.0.0.1", "secret", port, "udp"));

        await("Registered", () -> notified("STATUS,-1,Registered"), 10000);
        assertEquals("challenged, then registered with credentials", 2, peer.count("REGISTER"));
    }

    @Test
    public void liveSessionCallsTheChannelsIfbAccountAndPlaysTheStudio() throws Exception {
        peer = new SipPeer("reporter", "secret", new File("stubs/sip/ifb.opus"), false);
        int port = peer.start(0, "udp");
        app.preference("KEY_activeChannelIdentifier", "Studio A");
        app.start();
        // the reporter wears headphones, so the studio is heard
        app.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.engine("setIfbCfg:" + ifbConfig("reporter@127.0.0.1", "secret", port, "udp"));
        await("Registered", () -> notified("STATUS,-1,Registered"), 10000);
        app.engine("channelListUpdate:[{\"name\":\"Studio A\",\"type\":\"regular\",\"ids\":[101],"
                + "\"audioInterfaces\":[{\"account\":\"studio@127.0.0.1\"}]}]");
        await("channel list", () -> IfbService.logged("LuSmartManager", "updating gui on channel list change"), 5000);

        app.engine("startIfb");
        await("CallConnect", () -> notified("STATUS,1,CallConnect"), 10000);
        await("a second of studio audio", () -> app.played().length >= 8000, 10000);
        app.engine("stopIfb");
        await("BYE at the studio", () -> peer.count("BYE") == 1, 5000);
        await("CallDisconnect", () -> notified("STATUS,1,CallDisconnect"), 5000);

        assertEquals("challenged, then answered", 2, peer.count("INVITE"));
        // decoded speech in 20 ms frames of 8 kHz, not silence
        short[] pcm = app.played();
        assertEquals(0, pcm.length % 160);
        double energy = 0;
        for (short sample : pcm) energy += sample * (double) sample;
        assertTrue("rms " + Math.sqrt(energy / pcm.length), Math.sqrt(energy / pcm.length) > 300);
    }

    @Test
    public void tlsWithoutLicenceKeyRegistersOverTcp() throws Exception {
        peer = new SipPeer("reporter", "secret", null, false);
        int port = peer.start(0, "tcp");
        app.start();

        app.engine("setIfbCfg:" + ifbConfig("reporter@127.0.0.1", "secret", port, "tls"));

        await("Registered", () -> notified("STATUS,-1,Registered"), 10000);
        assertEquals(2, peer.count("REGISTER"));
    }

    @Test
    public void wrongPasswordIsReportedAsRefusedAndNotRetried() throws Exception {
        peer = new SipPeer("reporter", "secret", null, false);
        int port = peer.start(0, "udp");
        app.start();

        app.engine("setIfbCfg:" + ifbConfig("reporter@127.0.0.1", "wrong", port, "udp"));

        await("refusal", () -> notified("STATUS,-1,Register failed: 403 Forbidden"), 10000);
        Thread.sleep(300);
        assertFalse(notified("STATUS,-1,Registered"));
        assertEquals(2, peer.count("REGISTER"));
    }

    @Test
    public void registrarThatDoesNotAnswerIsReportedAndRegisteredAgain() throws Exception {
        CallManager.T1 = 20;
        peer = new SipPeer("reporter", "secret", null, true);
        int port = peer.start(0, "udp");
        app.start();

        app.engine("setIfbCfg:" + ifbConfig("reporter@127.0.0.1", "secret", port, "udp"));

        await("No response", () -> IfbService.logged("IfbManager_SIPN", "--- dup NotRegistered"), 10000);
        // resent while unanswered, then registered anew (a new transaction: next CSeq)
        await("a new REGISTER", () -> registerNumbers().size() >= 2, 5000);
        assertTrue(peer.count("REGISTER") > registerNumbers().size());
    }

    private Set<String> registerNumbers() {
        Set<String> numbers = new HashSet<>();
        synchronized (peer.requests) {
            for (String r : peer.requests) {
                if (r.startsWith("REGISTER ")) numbers.add(r);
            }
        }
        return numbers;
    }
}
