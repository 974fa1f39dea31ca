package com.lu.smartHD.sdk.service;

import static com.lu.smartHD.TestDevice.engineLog;
import static com.lu.smartHD.TestDevice.engineSays;
import static com.lu.smartHD.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.encoder.StreamSessionTest;

import com.lu.smartHD.AppRunner;
import com.lu.smartHD.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The service as the app starts it: startForegroundService with the bundle id, then bound. */
@RunWith(RobolectricTestRunner.class)
public class LiveUSdkServiceTest {

    private ServiceController<LiveUSdkService> controller;
    private LiveUSdkService service;

    private static Intent start(String bundleId) {
        Intent intent = new Intent(TestDevice.app(), LiveUSdkService.class);
        if (bundleId != null) {
            intent.putExtra("extra_bundle_id", bundleId);
        }
        return intent;
    }

    @Before
    public void startService() throws Exception {
        TestDevice.prepare();
        controller = Robolectric.buildService(LiveUSdkService.class, start("com.lu.smartHD")).create().startCommand(0, 1);
        service = controller.get();
        service.onBind(start("com.lu.smartHD"));
        service.resumeSession();
        assertTrue(waitFor(() -> service.getService() == ConnectionState.ONLINE_NO_LICENSE));
    }

    @After
    public void stopService() throws Exception {
        controller.destroy();
        AppRunner.awaitTeardown(service);
        // the command socket is free again once the core has let go of it
        assertTrue(waitFor(() -> {
            try (java.net.DatagramSocket free = new java.net.DatagramSocket(49556)) {
                return true;
            } catch (java.net.SocketException e) {
                return false;
            }
        }));
    }

    @Test
    public void startsTheEngineGoesOnlineAndWithoutLicenceEndsUnlicensedWithNoChannels() throws Exception {
        assertTrue(service.isConnected());
        assertTrue(waitFor(() -> engineLog().contains("getLicenseStatus")));
        assertTrue(service.getChannels().isEmpty());
        assertEquals("", service.getConfig().getName());
    }

    @Test
    public void unlicensedItListsAndSelectsChannelsAndSwitchesProfileButStaysUnlicensed() throws Exception {
        service.refreshChannels();
        assertTrue(waitFor(() -> service.getChannels().size() == 2));
        service.selectChannel("Web");
        assertTrue(waitFor(() -> "Web".equals(service.getConfig().getName())));
        assertTrue(waitFor(() -> engineLog().contains("setVirtualChannel = 'Web'")));

        service.switchProfile(RecordingMode.STORE_AND_FORWARD);
        assertTrue(waitFor(() -> engineLog().contains("setProfile = boss100.tongue.PROFILE_STORE_AND_FORWARD")));
        assertEquals(RecordingMode.STORE_AND_FORWARD, service.getRecordingMode());
        assertEquals(ConnectionState.ONLINE_NO_LICENSE, service.getService());
    }

    @Test
    public void aSecondClientKeepsTheServiceUntilTheShutdownTimer() throws Exception {
        service.setShutdownTimer(100);
        service.resumeSession();
        service.closeSession();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(service.isConnected());
        service.closeSession();
        assertTrue(waitFor(() -> !service.isConnected()));
    }

    @Test
    public void stoppingTheCoreStopsTheEngineAndAStartAgainWorks() throws Exception {
        service.stopCore();
        assertTrue(waitFor(() -> !service.isConnected()));
        assertTrue(waitFor(() -> engineLog().contains("stopEgg")));
        assertEquals(ConnectionState.NONE, service.getService());

        service.startCore();
        assertTrue(waitFor(() -> service.getService() == ConnectionState.ONLINE_NO_LICENSE));
    }

    @Test
    public void storeOnlyNeedsNoLicenceAndTheStreamButtonRecordsLocally() throws Exception {
        StreamSessionTest.addAvcEncoder();
        service.switchProfile(RecordingMode.STORE_ONLY);
        assertTrue(waitFor(() -> service.getService() == ConnectionState.READY));
        service.toggleStreaming();
        assertTrue(waitFor(() -> service.getService() == ConnectionState.RECORDING));
        service.toggleStreaming();
        assertTrue(waitFor(() -> service.getService() == ConnectionState.READY));
    }

    @Test
    public void anIntentWithoutOrWithAForeignBundleIdIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> service.onStartCommand(start(null), 0, 2));
        assertThrows(IllegalArgumentException.class, () -> service.onStartCommand(start("com.example.other"), 0, 3));
    }

    @Test
    public void networkChangesReachTheEngineAndTheState() throws Exception {
        assertTrue(waitFor(() -> engineLog().contains("updateBattProperties = 0,80")));
        ConnectivityManager connectivity = TestDevice.app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestDevice.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> service.getService() == ConnectionState.OFFLINE));
        assertTrue(waitFor(() -> engineLog().contains("availabilityChange = 'none'")));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestDevice.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> service.getService() == ConnectionState.CHECK_LICENSE
                || service.getService() == ConnectionState.ONLINE_NO_LICENSE));
        assertTrue(waitFor(() -> engineLog().contains("availabilityChange = 'wifi'")));

        // bonding: the engine asks for a socket bound to the cellular network
        service.setBondingEnabled(true);
        engineSays("bindCellSocket:7");
        assertTrue(waitFor(() -> engineLog().contains("modemSocketBounded")));
    }
}
