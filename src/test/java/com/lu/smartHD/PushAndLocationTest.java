package com.lu.smartHD;

import static com.lu.smartHD.TestDevice.engineLog;
import static com.lu.smartHD.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.NewToken;
import com.lu.smartHD.sdk.service.ConnectionState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Location fixes, push tokens and "be first" events, from the start. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLocationTest {

    private AppRunner app;
    private MainActivity main;

    @After
    public void close() {
        if (app != null) app.close();
    }

    private void start() throws Exception {
        app = AppRunner.start();
        started();
    }

    private void started() throws Exception {
        main = app.waitFor(MainActivity.class, 30000);
        app.run(1000);
        if (app.current() instanceof TourActivity) {
            app.back();
            app.run(1000);
        }
        assertTrue(waitFor(() -> main.sdkApi != null && main.sdkApi.getService() == ConnectionState.ONLINE_NO_LICENSE));
    }

    private static int fixes;

    /** A fix a few minutes after the one before, as the app asks for them at most each minute. */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(++fixes * 180_000_000_000L);
        return location;
    }

    private boolean backendGot(String text) throws InterruptedException {
        return waitFor(() -> TestDevice.backend.requests.stream().anyMatch(r -> r.contains(text)));
    }

    @Test
    public void fixesReachTheBackendNotTheEngineOutsideALiveSessionAndLocationOffStopsThem() throws Exception {
        LocationManager locations = TestDevice.app().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the first start: the user grants what the app asks for, location included
        app = AppRunner.launch(AppRunner.launcherIntent());
        app.run(500);
        app.answerPermissions(true);
        started();
        shadowOf(locations).simulateLocation(fix(48.1, 11.6));
        assertTrue(backendGot("\"lat\":\"48.1\""));

        // the engine gets fixes only in a live session, which an unlicensed unit can't start
        app.run(1000);
        assertFalse(engineLog().contains("latitude"));

        main.sdkApi.setLocationSetting(0);
        app.run(500);
        int sent = TestDevice.backend.requests.size();
        shadowOf(locations).simulateLocation(fix(48.3, 11.8));
        app.run(1000);
        assertEquals(sent, TestDevice.backend.requests.size());
    }

    @Test
    public void aNewTokenIsStoredAndAnnounced() throws Exception {
        app = AppRunner.idle();
        List<Intent> announced = new ArrayList<>();
        Context context = TestDevice.app();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("registrationComplete"));

        // Firebase gets a new token from its server and hands it to the app
        NewToken.deliver(context, "token-1");
        assertTrue(waitFor(() -> {
            app.run(0);
            return announced.size() == 1;
        }));
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(context).getString("fcm_key", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false));
    }

    private void beFirst() {
        TestDevice.app().sendBroadcast(new Intent("com.lu.smartHD.pushnotification.BE_FIRST")
                .setPackage(TestDevice.app().getPackageName())
                .putExtra("showInfoTitle", "Breaking news").putExtra("showInfo2", "Be first on air")
                .putExtra("notificationCode", "EV-42"));
        app.run(1000);
    }

    private void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        app.run(1000);
    }

    @Test
    public void aBeFirstEventInFrontIsAskedAndAcceptedOrDeclined() throws Exception {
        start();
        beFirst();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(backendGot("eventCode=EV-42") && backendGot("acceptEvent=true"));

        beFirst();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(backendGot("acceptEvent=false"));
    }

    @Test
    public void aBeFirstEventInTheBackgroundOpensTheAppWithTheNotification() throws Exception {
        // the app has been used before (its tour seen) and is not running
        PreferenceManager.getDefaultSharedPreferences(TestDevice.app()).edit().putBoolean("firstTimeRun", false).commit();
        app = AppRunner.idle();
        beFirst();
        app.waitFor(MainActivity.class, 30000);
        app.run(2000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Be first on air", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }
}
