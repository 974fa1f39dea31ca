package app.analytics;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static List<String> sent() {
        return ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void flushHandsOnTheKeptEventsOnceAndStoppedTrackingKeepsNone() {
        Analytics analytics = Analytics.getInstance();
        analytics.trackChannel("News");
        analytics.trackMute(true);
        analytics.stopTracking();
        analytics.trackShare();
        analytics.startTracking();
        analytics.flush();
        assertEquals(List.of("channel News", "mute true"), sent());

        analytics.flush();
        assertEquals(2, sent().size());
    }
}
