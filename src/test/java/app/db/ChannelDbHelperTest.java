package app.db;

import static org.junit.Assert.assertEquals;

import app.config.ChannelConfig;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelDbHelperTest {

    @Test
    public void channelsFromTheEngineListSurviveTheDatabase() {
        ChannelDbHelper db = new ChannelDbHelper(RuntimeEnvironment.getApplication());
        Set<ChannelConfig> channels = new LinkedHashSet<>();
        channels.add(new ChannelConfig("News", "t", "[1,2]", "{\"destination_name\":\"D\"}", "sip:ifb@studio"));
        channels.add(new ChannelConfig("Virt", "virtual", "[7]", "", ""));
        db.replaceAll(channels);

        List<ChannelConfig> stored = db.getChannels();
        assertEquals(2, stored.size());
        ChannelConfig news = stored.get(0);
        assertEquals("News", news.getName());
        assertEquals(ChannelConfig.VirtualType.REGULAR, news.getVirtualType());
        assertEquals("[1,2]", news.getIds());
        assertEquals("sip:ifb@studio", news.getIfbUrl());
        assertEquals(ChannelConfig.VirtualType.VIRTUAL, stored.get(1).getVirtualType());
        assertEquals("{\"destination_name\":\"D\"}", db.getDestinationDetails("News"));
    }
}
