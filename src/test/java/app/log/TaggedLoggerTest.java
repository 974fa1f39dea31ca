package app.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaggedLoggerTest {

    @Test
    public void logsFromTheTagsLowestLoggableLevelWithItsPrefix() {
        ShadowLog.setLoggable("Cam", Log.DEBUG);
        TaggedLogger logger = new TaggedLogger("Cam", "a", "b");
        logger.verbose("not %s", "shown");
        logger.debug("fps %d", 30);
        logger.warn("low light");
        logger.error("failed %s", "open");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cam");
        assertEquals(3, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("[a,b] fps 30", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("[a,b] low light", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("[a,b] failed open", logs.get(2).msg);
    }
}
