package app.ifb;

import static app.ifb.IfbService.await;
import static app.ifb.IfbService.ifbConfig;
import static app.ifb.IfbService.notified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioFormat;

import app.audio.CallManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

import studio.SipPeer;

/** IFB over SIP, from the engine's commands to the app's registration, call and playback at the studio peer. */
@RunWith(RobolectricTestRunner.class)
public class IfbSipTest {
    private final IfbService app = new IfbService();
    private SipPeer peer;

    @After
    public void tearDown() {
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
}
