package app.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.audio.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's entry points as IfbManager drives them. */
@RunWith(RobolectricTestRunner.class)
public class VoipClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VoipClient client;

    @After
    public void stopEngine() throws InterruptedException {
        if (client != null && client.stack != null && client.stack.maintThread != null) {
            client.shutdown(true);
            client.stack.maintThread.join(5000);
        }
    }

    @Test
    public void initCreatesTheEngineAndItsContextWithoutStarting() {
        client = new VoipClient();
        assertTrue(client.init(context));
        assertSame(client.stack.appContext, client.engine);
        assertSame(context, client.engine.getContext());
        assertSame(client.stack, client.engine.audioEngine);
        assertEquals(Thread.currentThread().getId(), client.engine.apiThreadId);
        assertEquals("", client.getCallInfo());
    }

    @Test
    public void parametersSetBeforeStartAreReadIntoTheEngine() {
        client = new VoipClient();
        client.init(context);
        client.setStringParameter("serveraddress", "127.0.0.1:5070");
        client.setStringParameter("username", "reporter");
        client.setStringParameter("password", "secret");
        client.setIntParameter("transport", 1);
        client.setIntParameter("playring", 0);
        client.setBooleanParameter("useaudiodevicerecord", true);
        assertTrue(client.start());

        assertEquals("127.0.0.1:5070", client.stack.serverAddress);
        assertEquals("reporter", client.stack.getUsername());
        assertEquals("secret", client.stack.password);
        assertEquals(1, client.engine.transport);
        assertEquals(0, client.engine.playRing);
        assertTrue(client.engine.useAudioDeviceRecord);
    }

    @Test
    public void tlsWithoutLicenceKeyFallsBackToTcp() {
        client = new VoipClient();
        client.init(context);
        client.setIntParameter("transport", 2);
        client.start();
        assertEquals(0, AppContext.featureLevel);
        assertEquals(1, client.engine.transport);
    }

    @Test
    public void startAndStopRunAndEndTheMainThread() throws InterruptedException {
        client = new VoipClient();
        client.init(context);
        assertTrue(client.start());
        Thread main = client.stack.maintThread;
        assertTrue(main.isAlive());
        assertTrue(AppContext.current == client.engine);

        client.shutdown(true);
        main.join(5000);
        assertFalse(main.isAlive());
        assertFalse(client.call(-1, "studio"));
    }

    @Test
    public void callInfoHandsOutEachStatusLineOnceInNotifierForm() throws InterruptedException {
        client = new VoipClient();
        client.init(context);
        client.start();
        client.stack.maintThread.join(200);
        client.shutdown(true);
        client.stack.maintThread.join(5000);

        String info = client.getCallInfo();
        String[] lines = info.split(",NEOL \n");
        assertEquals("STATUS,-1,Starting", lines[0]);
        assertEquals("STATUS,-1,Stopped", lines[lines.length - 1]);
        assertTrue(info.endsWith(",NEOL \n"));
        assertEquals("", client.getCallInfo());
    }
}
