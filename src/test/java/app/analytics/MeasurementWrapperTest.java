package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import com.google.android.gms.internal.measurement.zzds;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementWrapperTest {

    @Test
    public void forwardsEventsAndUserPropertiesToTheClient() {
        zzds client = new zzds();
        MeasurementWrapper wrapper = new MeasurementWrapper(client);
        Bundle params = new Bundle();
        params.putString("channel", "C1");

        wrapper.logEvent("app", "stream_start", params);
        wrapper.logEventRaw("fcm", "notify", new Bundle());
        wrapper.setUserProperty("app", "plan", "pro");
        wrapper.setUserProperty("app", "_internal", 1);

        assertEquals(Arrays.asList("app/stream_start", "fcm/notify raw"), client.events);
        assertSame(params, client.eventParams.get(0));
        assertEquals(Collections.singletonMap("plan", "pro"), wrapper.getUserProperties("app", "", false));
        assertEquals(2, wrapper.getUserProperties("app", "", true).size());
    }
}
