package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingPingTest {

    @Test
    public void beaconPingsItsParametersAndTimeoutFiresOnlyWhenTimeRunsOut() throws Exception {
        AtomicInteger timeouts = new AtomicInteger();
        TrackingClient client = timeouts::incrementAndGet;

        // The ping goes through a local proxy port that nobody listens on, so it fails here
        // whether or not the machine has a network.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("ad", "x y");
            params.put("n", "1");
            new BeaconThread(client, params).run();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UrlPinger");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith(
                "https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps&ad=x%20y&n=1"));
        assertTrue(logs.get(0).throwable instanceof IOException);

        TimeoutThread late = new TimeoutThread(client, 20);
        late.join();
        TimeoutThread answered = new TimeoutThread(client, 60_000);
        answered.latch.countDown();
        answered.join();
        assertTrue(late.timedOut);
        assertFalse(answered.timedOut);
        assertEquals(1, timeouts.get());
    }
}
