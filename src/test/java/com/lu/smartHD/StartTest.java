package com.lu.smartHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import app.ui.Id;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppRunner app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void grantedPermissionsLeadThroughTheSplashAndTheServiceToTheCameraScreen() {
        app = AppRunner.start();
        assertTrue(app.current() instanceof SplashScreenActivity);

        MainActivity main = app.waitFor(MainActivity.class, 30000);
        // a first run shows the tour over it; the user leaves the tour
        app.waitFor(TourActivity.class, 5000);
        app.back();
        app.run(1000);
        assertEquals(main, app.current());
        assertTrue(main.sdkApi.isConnected());
        FrameLayout preview = main.findViewById(Id.previewContainer);
        assertTrue("camera preview attached", preview.getChildCount() > 0);
    }

    @Test
    public void refusedPermissionsShowTheDialogThatLeadsToTheAppSettings() {
        app = AppRunner.launch(AppRunner.launcherIntent());
        app.answerPermissions(false);

        AlertDialog dialog = (AlertDialog) AppRunner.latestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(0);

        Intent settings = app.otherApps.get(app.otherApps.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lu.smartHD", settings.getDataString());
        assertTrue(app.current() instanceof SplashScreenActivity);
    }
}
