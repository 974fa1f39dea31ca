package com.lu.smartHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.lu.smartHD.sdk.service.ConnectionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    private AppRunner app;

    @After
    public void close() {
        app.close();
    }

    private MainActivity startPastTheTour() {
        app = AppRunner.start();
        MainActivity main = app.waitFor(MainActivity.class, 30000);
        app.waitFor(TourActivity.class, 5000);
        app.back();
        app.run(1000);
        return main;
    }

    @Test
    public void backTwiceWithinFourSecondsStopsTheServiceAndLeavesTheApp() {
        MainActivity main = startPastTheTour();

        app.back();
        assertEquals("Press back again to close this app", ShadowToast.getTextOfLatestToast());
        assertEquals(main, app.current());

        app.back();
        assertTrue(AppRunner.latestDialog() instanceof ProgressDialog);
        assertTrue(AppRunner.latestDialog().isShowing());
        app.run(10000);
        assertTrue(main.isDestroyed());
        assertNull(app.current());
        // the service's core was stopped
        assertEquals(ConnectionState.NONE, main.sdkApi.getService());
    }
}
