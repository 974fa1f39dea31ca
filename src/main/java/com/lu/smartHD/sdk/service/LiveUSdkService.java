/*
 * Android service that builds a settings store, a camera controller and a SmartManager in onCreate
 * and hands itself to bound clients as a FullPlayer through a local binder. Most public methods
 * forward to one of those three objects; some write a setting first and then push it to the
 * SmartManager only once it reports initialized. onStartCommand reads intent extras to validate
 * the app id, set up solo or non-solo mode, store a backend address and the location setting, and
 * then calls startCore. Core start and stop are guarded by the starting and stopping flags, while
 * address changes go through restartCore, which kills the process after an async stop.
 * resumeSession and closeSession count clients, and closeSession arms a shutdown timer that polls
 * until streaming and forwarding are both idle before stopping the core.
 */
package com.lu.smartHD.sdk.service;

import app.camera.Camera1Manager;
import app.camera.Camera2Controller;
import app.camera.CameraControl;
import app.camera.CameraUiState;
import app.camera.PhysicalBackCamera;
import app.camera.VideoFormat;

import app.events.Callback;
import app.events.Status;

import app.db.BackendAddress;
import app.db.ReportInfo;
import app.encoder.CodecSelector;
import app.metadata.AppIdValidator;
import app.player.FullPlayer;
import app.upload.UploadItem;
import app.upload.UploadListener;

import audio.AudioRouter;

import app.config.ChannelConfig;

import licensing.LicenseSendCallback;
import licensing.LicenseStateListener;

import app.log.Logger;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.lu.smartHD.sdk.location.LocationProvider;
import com.lu.smartHD.sdk.location.LocationService;
import com.lu.smartHD.sdk.python.PythonControl;

import java.io.IOException;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;

/**
 * Bound and started service that is the single FullPlayer entry point. Each call is forwarded to
 * the stored settings, the camera or the SmartManager. It runs in the foreground from onCreate so
 * streaming can go on without a visible activity.
 */
public class LiveUSdkService extends Service implements FullPlayer {
    /**
     * Created in onCreate from the application context. Every preference read and write in this
     * service goes through it, and onDestroy closes its channel database last.
     */
    PreferenceSettings settings;
    /**
     * Chosen in onCreate: a Camera2Controller when the CodecSelector device config returns true,
     * otherwise a Camera1Manager. Only the Camera2 path is given the handler.
     */
    CameraControl camera;

    /**
     * Built in onCreate after the camera and settings, because it takes both plus the handler.
     * Methods that use it must not run before onCreate, since it is null until then.
     */
    SmartManager smartManager;

    /**
     * Used in two ways: as the delegate holder for camera UI events (setUiState), and as the
     * scheduler whose postDelayed and removeCallbacks drive the shutdown timer.
     */
    ListenerBroadcaster handler;

    /**
     * Incremented by resumeSession and decremented by closeSession, both synchronized. The
     * shutdown timer is armed only when a decrement lands exactly on zero. Nothing stops the count
     * going below zero, and at -1 no timer is armed.
     */
    int clientCount;

    /**
     * Delay passed to handler.postDelayed for the shutdown timer. It is seeded from the stored
     * shutdown timer in onCreate and replaced by setShutdownTimer. A value of zero or less keeps
     * closeSession from arming the timer.
     */
    long pollDelay;

    /**
     * The single LocalBinder returned by onBind for every client.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Holds the result of AppIdValidator.getBossId from the last onStartCommand that carried an
     * intent. It is assigned before the null check, so it keeps a null even when that call then
     * throws.
     */
    private String bundleId;

    private final Object lock = new Object();

    /**
     * Set by stopCore and cleared only in onCoreStopped. While it is true, startCore and further
     * stopCore calls return without doing anything.
     */
    private boolean stopping = false;

    private boolean starting = false;

    /**
     * Read and cleared only in onCoreStopped. When it is true at that point, startCore runs once
     * more after the flags are reset.
     */
    private volatile boolean restartPending = false;

    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    private enum ServiceState {
        STOPPED,
        STARTING,
        RUNNING,
        STOPPING,
        RESTART_PENDING
    }

    private volatile ServiceState state =
            ServiceState.STOPPED;

    private boolean released = false;

    /**
     * Builds the notification passed to startForeground in onCreate. The channel id string must
     * match between the channel and the builder, because on API 26 and above a notification posted
     * to a channel that does not exist is not shown. Below API 26 no channel is created and the
     * builder's id is ignored.
     */
    private Notification createNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel(
                            "location_service_channel",
                            "Location Service",
                            NotificationManager.IMPORTANCE_DEFAULT
                    );

            NotificationManager manager =
                    getSystemService(NotificationManager.class);

            // getSystemService can return null. In that case the channel is simply not registered
            // and the notification is still built.
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        return new NotificationCompat.Builder(this, "location_service_channel")
                .setContentTitle("Location Tracking")
                .setContentText("Location service is running")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
    /**
     * Ends this process by its own pid. Nothing here starts a new process; any relaunch comes from
     * the system, and for this START_STICKY service a relaunch arrives in onStartCommand with a
     * null intent, which calls startCore.
     */
    private static void killProcessNow() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * Static so that it can be passed as a method reference to stopCoreAsync. The kill is posted
     * to the main looper 300 ms later instead of running inline, so it happens after the stop
     * callback returns, whatever thread calls it.
     */
    private static void restartProcess() {
        Logger.info("LiveUSdkService", "stopCore completed \u2014 restarting process");
        new Handler(Looper.getMainLooper()).postDelayed(
                LiveUSdkService::killProcessNow,
                300L
        );
    }

    /**
     * Runs when an async stop started by stopCore completes. It clears both guards so startCore
     * is accepted again. A restart requested while stopping is honoured exactly once here.
     */
    private void onCoreStopped() {

        Logger.info("LiveUSdkService", "stopCore END");

        // Both flags are cleared together. If only stopping were reset, the starting flag left by
        // the earlier start would keep rejecting startCore.
        stopping = false;
        starting = false;

        if (restartPending) {

            Logger.info("LiveUSdkService", "Restart pending \u2192 starting core");

            restartPending = false;
            startCore();
        }
    }
    /**
     * Unlike stopCore, this does not set the stopping flag. Completion ends in a process kill
     * instead of onCoreStopped.
     */
    private void restartCore() {

        Logger.info("LiveUSdkService", "restartCore called");

        // Neither flag is touched, so while this stop runs, whether startCore is accepted depends
        // only on the flags left by earlier calls.
        smartManager.stopCoreAsync(
                LiveUSdkService::restartProcess
        );
    }
    /**
     * Performs the same forwarding as cancelItem but is not part of the FullPlayer interface.
     */
    public void cancelUpload(UploadItem item) {
        smartManager.cancelItem(item);
    }

    @Override
    public boolean importUri(Uri uri) {
        return smartManager.importUri(uri);
    }

    @Override
    public void declineBeFirstEvent() {
        Logger.info("LiveUSdkService", "decline befirst event");
        smartManager.declineBeFirstEvent();
    }

    @Override
    public void setWhiteBalance(int mode) {
        camera.setWhiteBalance(mode);
    }

    /**
     * Reads the boss id from settings, not from the bundleId field.
     */
    public String getBundleId () {
        return settings.getBossId();
    }

    /**
     * The limit is always stored. It is pushed to a running SmartManager only once isInitialized
     * is true; before that, only the stored value changes and nothing here replays it later.
     */
    @Override
    public void setWifiBandwidthLimit(int limit) {
        settings.setWifiBandwidthLimit(limit);
        if (smartManager.isInitialized()) {
            smartManager.updateBandwidth();
        }
    }

    @Override
    public int getStatusCode() {
        return smartManager.getStatusCode();
    }

    /**
     * Returns the stored profile.
     */
    public ReportInfo getStoredProfile() {
        return settings.loadMetadata();
    }

    /**
     * The prefix goes both to the live SmartManager and to the "storePrefix" key, which
     * getStorePrefix reads back with "" as the default.
     */
    @Override
    public void setStorePrefix(String title) {
        Logger.error("LiveUSdkService", "setupload prefix" + title);
        smartManager.setStorePrefix(title);
        settings.putString2("storePrefix", title);
    }

    /**
     * When the layout is detached (null) while streaming is active, the preview is turned on
     * before the layout is removed. Audio monitoring then follows whether a layout is attached.
     * Example: layout null and isActive true gives setPreviewEnabled(true), then
     * setPreviewLayout(null), then setAudioMonitoring(false).
     */
    @Override
    public void setPreviewLayout(FrameLayout layout) {
        Logger.verbose("LiveUSdkService", "setPreviewLayout");

        if (layout == null && smartManager.isActive()) {
            camera.setPreviewEnabled(true);
        }

        camera.setPreviewLayout(layout);
        smartManager.setAudioMonitoring(layout != null);
    }

    public String getSettingOrDefault (String key, String defValue) {
        return settings.getStringPref(key, defValue);
    }


    @Override
    public void toggleStreaming() {
        Logger.verbose("LiveUSdkService", "onStreamButtonPressed");
        smartManager.toggleStreaming();
    }

    @Override
    public void setMobileBandwidthLimit(int limit) {
        settings.setMobileBandwidthLimit(limit);
        if (smartManager.isInitialized()) {
            smartManager.updateBandwidth();
        }
    }

    /**
     * Returns the stored shutdown timer, not the pollDelay field. onCreate uses it to seed that
     * field, so later changes made through setShutdownTimer show up here only through settings.
     */
    public int getPollDelay () {
        return settings.getShutdownTimer();
    }

    @Override
    public void updateFavourite(ChannelConfig iFBChannelConfig) {
        settings.updateFavourite(iFBChannelConfig);
    }

    @Override
    public void setSingleFocus() {
        camera.setSingleFocus();
    }

    /**
     * True only for RecordingMode.LIVE_AND_STORE; every other mode gives false.
     */
    public boolean isLiveAndStore() {
        return smartManager.getRecordingMode() == RecordingMode.LIVE_AND_STORE;
    }

    @Override
    public ChannelConfig getConfig() {
        return smartManager.getConfig();
    }

    @Override
    public String getActiveChannelId() {
        return settings.getActiveChannelId();
    }

    /**
     * Returns the stored transparent-stream flag.
     */
    public boolean isSettingEnabled () {
        return settings.isTransparentStreamEnabled();
    }

    /**
     * Stores the address. Only when it is the active one is it re-activated and the process
     * restarted through restartCore. This path calls settings.activateAddress directly, so unlike
     * activateAddress it does no id or hub comparison and does not clear the stored channel id or
     * IFB config.
     */
    @Override
    public void updateAddress(BackendAddress address) {


        Logger.info(
                "LiveUSdkService",
                "!!!!!!!!!!!onStartCommand: 3"
        );

        settings.updateAddress(address);

        if (address.isActive()) {

            settings.activateAddress(address);

            restartCore();
        }
    }

    @Override
    public boolean selectBackCamera(PhysicalBackCamera physicalBackCamera) {
        return camera.selectBackCamera(physicalBackCamera);
    }

    @Override
    public int getViewerCount() {
        return smartManager.getViewerCount();
    }

    @Override
    public boolean isActive() {
        return smartManager.isActive();
    }

    @Override
    public boolean isSingleFocus() {
        return camera.isSingleFocus();
    }

    @Override
    public VideoFormat getVideoFormat() {
        return camera.getVideoFormat();
    }

    @Override
    public int getLocationSetting() {
        return settings.getLocationSetting();
    }

    @Override
    public ConnectionState getService() {
        return smartManager.getService();
    }

    public void drainQueue () {
        handler.onUserProfileUpdated();
    }

    @Override
    public void setToken(String uniqueId) {
        settings.setToken(uniqueId);
    }

    /**
     * The region is stored before the license check, so checkLicense2 (called with a null
     * argument) runs after the new value is in settings.
     */
    @Override
    public void setRegion(String pinCode) {
        settings.setRegion(pinCode);
        Logger.warn("LiveUSdkService", " checkLicense setPinCode");
        smartManager.checkLicense2(null);
    }

    @Override
    public boolean isTorchOn() {
        return camera.isTorchOn();
    }

    /**
     * Applied to the running SmartManager and also persisted, so both the live state and the
     * stored setting change in one call.
     */
    @Override
    public void setBondingEnabled(boolean enabled) {
        smartManager.setHipriEnabled(enabled);
        settings.setBondingEnabled(enabled);
    }

    /**
     * Calls made while a start or stop is in flight are dropped, not queued. The starting flag is
     * cleared only in onCoreStopped, so after one successful start every further call is ignored
     * until the core has been stopped through stopCore.
     */
    public synchronized void startCore() {

        if (starting || stopping) {
            Logger.info("LiveUSdkService", "startCore ignored");
            return;
        }

        Logger.info("LiveUSdkService", "startCore BEGIN");

        starting = true;

        smartManager.startCore();
    }

    /**
     * Asks the SmartManager's isConnected. The isConnected method of this service reports
     * SmartManager initialization instead.
     */
    public boolean isOnline() {
        return smartManager.isConnected();
    }

    @Override
    public int getWhiteBalance() {
        return camera.getWhiteBalance();
    }

    /**
     * Returns the stored useSpeakerForIfb flag.
     */
    public boolean hasSavedConfig () {
        return settings.useSpeakerForIfb();
    }

    @Override
    public int getVideoDelay() {
        return settings.getVideoDelay();
    }

    @Override
    public void setForwardingMode(boolean debug) {
        smartManager.setForwardingMode(debug);
    }

    @Override
    public List getOverlays() {
        return camera.getOverlays();
    }

    @Override
    public void setExposure(int volumeLevel) {
        camera.setExposure(volumeLevel);
    }

    @Override
    public Cursor queryAddresses() {
        return settings.queryAddresses();
    }

    @Override
    public int getRecordQuality() {
        return settings.getRecordQuality();
    }

    @Override
    public void clearLogs() {
        settings.clearLogs();
    }

    /**
     * Applied live and stored as a decimal string under "audioSource", for example 5 is stored as
     * "5".
     */
    @Override
    public void setAudioSource(int audioSource) {
        smartManager.setAudioSource(audioSource);
        settings.putString2("audioSource", String.valueOf(audioSource));
    }

    /**
     * Persisted under "gridOverlay" before the camera is told, so the stored flag is set even if
     * the camera call throws.
     */
    @Override
    public void setGridVisible(boolean visible) {
        settings.setFlag("gridOverlay", visible);

        camera.setGridVisible(visible);
    }

    @Override
    public void addCallback(Callback callback) {
        Logger.verbose("LiveUSdkService", "registerStreamEventListener");
        smartManager.addCallback(callback);
    }

    @Override
    public boolean isForwardingMode() {
        return smartManager.isForwardingMode();
    }

    @Override
    public void setItemStorage(UploadItem item, int index) {
        smartManager.setItemStorage(item, index);
    }

    @Override
    public boolean hasKey(String key) {
        return settings.hasKey(key);
    }

    /**
     * Returns "" when no prefix has been stored.
     */
    @Override
    public String getStorePrefix () {
        return settings.getStringPref("storePrefix", "" );
    }

    @Override
    public void zoomBy(float speed) {
        camera.zoomBy(speed);
    }

    @Override
    public Status getStatus() {
        return smartManager.getStatus();
    }

    @Override
    public void setMicGain(float gain) {
        smartManager.setMicGain(gain);
    }

    @Override
    public void setPreviewEnabled(boolean autoPlay) {
        camera.setPreviewEnabled(autoPlay);
    }

    @Override
    public void cancelItem(UploadItem item) {
        smartManager.cancelItem(item);
    }

    @Override
    public void addObserver (LicenseSendCallback licenseCallback) {
        smartManager.addObserver(licenseCallback);
    }

    @Override
    public boolean isFlashSupported() {
        return camera.isFlashSupported();
    }

    @Override
    public boolean getFlag(String key, boolean value) {
        return settings.getFlag(key, value);
    }

    @Override
    public void setUiState(CameraUiState cameraUiState) {
        // The screen's camera listener gets the camera events through the service handler.
        handler.setDelegate(cameraUiState);
    }

    /**
     * Set only in onServiceConnected. It stays null until the LocationService bind completes and
     * is set back to null when location is turned off. Every use in this class checks it for null
     * first.
     */
    private LocationProvider locationClient;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    ServiceConnection locationConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to LocationService: get the provider and register for location updates.
            LocationService.LocationBinder binder = (LocationService.LocationBinder) service;
            // The binder is cast to LocationService.LocationBinder, so this works only for the
            // in-process LocationService bound in this class.
            locationClient = binder.getService();
            locationClient.addLocationListener(locationListener);
        }

        // Left empty, so locationClient keeps its last reference after an unexpected disconnect.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Every non-zero value starts and binds LocationService. The bind uses flags 0, without
     * BIND_AUTO_CREATE, so it connects only because startService runs first. Each non-zero call
     * issues another start and bind. Zero unbinds only when a client was connected, but always
     * stops the service.
     */
    @Override
    public void setLocationSetting (int locationSetting) {
        settings.setLocationSetting(locationSetting);
        final Intent intent = new Intent(this, LocationService.class);
        if (locationSetting != 0) {
            startService(intent);
            bindService(intent, locationConnection, 0);
        } else {
            if (locationClient != null) {
                locationClient.removeLocationListener(locationListener);
                unbindService(locationConnection);
            }
            stopService(intent);
            locationClient = null;
        }
    }

    /**
     * A listener added before the bind has connected is dropped without a trace; it is not queued
     * for later.
     */
    @Override
    public void addLocationListener(LocationService.LocationUpdateListener listener) {
        if (locationClient != null) {
            locationClient.addLocationListener(listener);
        }
    }

    @Override
    public List getBackCameras() {
        return camera.getBackCameras();
    }

    /**
     * Passes each location fix to the SmartManager. It is registered in onServiceConnected and
     * removed when location is turned off and in onDestroy.
     */
    LocationService.LocationUpdateListener locationListener = new LocationService.LocationUpdateListener() {
        @Override
        public void onLocationUpdate(Location location) {
            Logger.info("LiveUSdkService", "updateLocation: Received location update: " + location.toString());
            smartManager.onLocationChanged(location);
        }
    };

    /**
     * Passes null as the default, so a missing key yields null.
     */
    @Override
    public String getString (String key) {
        return getSettingOrDefault(key, null);
    }

    public int getBitrate() {
        return smartManager.getBitrate();
    }

    @Override
    public void removeLocationListener(LocationService.LocationUpdateListener locationUpdateListener) {
        if (locationClient != null) {
            locationClient.removeLocationListener(locationUpdateListener);
        }
    }

    @Override
    public void setItemListener(UploadListener uploadListener) {
        smartManager.setItemListener(uploadListener);
    }

    @Override
    public int getAudioSource() {
        return smartManager.getAudioSource();
    }

    @Override
    public int getZoom() {
        return camera.getZoom();
    }

    @Override
    public void setVideoQuality(int quality) {
        settings.setVideoQuality(quality);
    }

    /**
     * Always stored. The PythonControl singleton gets the new delay only once the SmartManager is
     * initialized.
     */
    @Override
    public void setVideoDelay(int sortOrder) {
        settings.setVideoDelay(sortOrder);
        if (smartManager.isInitialized()) {
            PythonControl.getInstance().setDelay(sortOrder);
        }
    }

    @Override
    public RecordingMode getRecordingMode() {
        return smartManager.getRecordingMode();
    }

    @Override
    public void setZoom(int seekPos) {
        camera.setZoom(seekPos);
    }

    @Override
    public UploadItem findItemById(long id) {
        return smartManager.findItemById(id);
    }

    @Override
    public void removeObserver (LicenseSendCallback licenseCallback) {
        smartManager.removeObserver(licenseCallback);
    }

    @Override
    public BackendAddress getActiveAddress() {
        return settings.getActiveAddress();
    }

    /**
     * When the address being deleted is the active one, the channel stored under id 1 is activated
     * first, which can start restartCore. So the replacement is stored before the old active entry
     * is removed.
     */
    @Override
    public void deleteAddress(BackendAddress backendAddress) {
        if (backendAddress.isActive()) {
            Logger.info("LiveUSdkService", "!!!!!!!!!!!onStartCommand: 5");
            activateAddress(settings.getChannel(1L));
        }
        settings.deleteAddress(backendAddress);
    }

    @Override
    public boolean containsKey(String key) {
        return settings.containsKey(key);
    }

    @Override
    public void sendLogs() {
        settings.sendLogs();
    }

    @Override
    public boolean isPreviewEnabled() {
        return camera.isPreviewEnabled();
    }

    @Override
    public boolean isStabilizationSupported() {
        return camera.isStabilizationSupported();
    }

    /**
     * The stopping flag turns repeated calls into no-ops until onCoreStopped clears it. The
     * callback passed here is the only path in this class that re-enables startCore.
     */
    @Override
    public void stopCore() {
        if (stopping) {
            return;
        }
        stopping = true;
        Logger.info("LiveUSdkService", "stopCore BEGIN");
        smartManager.stopCoreAsync(this::onCoreStopped);
    }

    @Override
    public int getBytesSent() {
        return smartManager.getBytesSent();
    }

    @Override
    public void onBeFirstEvent(String event, String info, String data) {
        Logger.info("LiveUSdkService", "onBeFirstEventReceived(" + event + ", info, " + data + ")");
        smartManager.onBeFirstEvent(event, info, data);
    }

    @Override
    public void putInt(String key, int value) {
        settings.putInt(key, value);
    }

    @Override
    public void toggleTorch() {
        Logger.verbose("LiveUSdkService", "toggleFlash");
        camera.toggleTorch();
    }

    @Override
    public boolean deleteItem(UploadItem item) {
        return smartManager.deleteItem(item);
    }

    @Override
    public void saveRecord(UploadItem item) {
        smartManager.saveRecord(item);
    }

    @Override
    public void setGeneralBandwidthLimit(int limit) {
        settings.setGeneralBandwidthLimit(limit);
        if (smartManager.isInitialized()) {
            smartManager.updateBandwidth();
        }
    }

    /**
     * The field changes at once. A shutdown timer already posted keeps its old delay for the
     * current wait and picks up the new value the next time it re-posts itself.
     */
    @Override
    public void setShutdownTimer(int shutdownDelay) {
        settings.setShutdownTimer(shutdownDelay);
        pollDelay = shutdownDelay;
    }

    @Override
    public List findItemsByTags(HashMap tags) {
        return smartManager.findItemsByTags(tags);
    }

    @Override
    public int getStorageSizeGb() {
        return smartManager.getStorageSizeGb();
    }

    /**
     * Returns null while no location client is bound.
     */
    @Override
    public Location getLastLocation() {
        if (locationClient != null) {
            return locationClient.getLastLocation();
        } else {
            return null;
        }
    }

    @Override
    public void selectChannel(String channel) {
        settings.selectChannel(channel);
    }

    /**
     * Clients cast the IBinder from onBind to this class and call getService to reach the service
     * through its FullPlayer interface.
     */
    public class LocalBinder extends Binder {
        public FullPlayer getService() {
            // Return this service so clients can call public methods
            return LiveUSdkService.this;
        }
    }

    @Override
    public synchronized void resumeSession() {
        // A pending shutdown timer is cancelled, so a client that comes back within pollDelay
        // keeps the core running.
        handler.removeCallbacks(shutdownTimer);
        clientCount++;
        Logger.info("LiveUSdkService", "onClient Connected " + clientCount);
    }

    @Override
    public void setChannelId(String channelId) {
        settings.setChannelId(channelId);
    }

    /**
     * Moves an existing item into a folder.
     *
     * @param item    The existing {@link UploadItem}.
     * @param folder The folder name to move it to.
     */
    @Override
    public void setItemFolder(UploadItem item, String folder) {
        smartManager.setItemFolder(item, folder);
    }

    @Override
    public void ensureAddress(BackendAddress environment) {
        settings.ensureAddress(environment);
    }

    /**
     * Reports only whether the SmartManager is initialized, not whether it is online; isOnline
     * covers that.
     */
    @Override
    public boolean isConnected() {
        return smartManager.isInitialized();
    }

    @Override
    public void setMicMuted(boolean muted) {
        smartManager.setMicMuted(muted);
    }

    @Override
    public void setFlag(String key, boolean value) {
        settings.setFlag(key, value);
    }

    @Override
    public void setIfbEnabled(boolean enabled) {
        smartManager.setIfbEnabled(enabled);
    }

    /**
     * Reads the same state as isTorchOn.
     */
    public boolean isFlashOn() {
        return camera.isTorchOn();
    }

    /**
     * Only toggles the camera preview; nothing is stored in settings.
     */
    public void setBackgroundStreaming(boolean enabled) {
        camera.setPreviewEnabled(enabled);
    }

    @Override
    public void confirmVirtualChannel(String name) {
        smartManager.confirmVirtualChannel(name);
    }

    @Override
    public void switchProfile(RecordingMode mode) {
        Logger.verbose("LiveUSdkService", "onSwitchProfilePressed");
        smartManager.switchProfile(mode);
    }

    @Override
    public void setVideoFormat(VideoFormat format) {
        camera.setVideoFormat(format);
    }

    /**
     * Every bind receives the same binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.info("LiveUSdkService", "on rebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // startForeground runs before anything else in onCreate, ahead of settings and camera
        // setup.
        super.onCreate();

        // From API 34 the foreground service type must be passed explicitly; here it is media
        // playback. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                    1001,
                    createNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            startForeground(
                    1001,
                    createNotification()
            );
        }


        Logger.info("LiveUSdkService", "On create");
        // Creation order matters: settings must exist before the location check reads them, the
        // handler before the camera, and all three before the SmartManager, which receives them.
        handler = new ListenerBroadcaster();
        settings = new PreferenceSettings(getApplicationContext());

        // Without fine-location permission the stored setting is forced to 0, so later reads skip
        // LocationService.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (settings.getLocationSetting() != 0) {
                final Intent intent = new Intent(this, LocationService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                bindService(intent, locationConnection, 0);
            }
        } else {
            settings.setLocationSetting(0);
        }

        camera = CodecSelector.getDeviceConfig().selectDeviceConfig() ? new Camera2Controller(this, handler) : new Camera1Manager(this);
        smartManager = new SmartManager(this, handler, camera, settings);

        // pollDelay is read last, from settings already created above.
        pollDelay = getPollDelay();
    }

    /**
     * Tear-down order: the SmartManager first, then location, then the camera, then the channel
     * database. An IOException from the SmartManager is logged and the remaining steps still run.
     */
    @Override
    public void onDestroy() {

        try {
            smartManager.onDestroyCore();
        } catch (IOException e) {
            Logger.error("LiveUSdkService", "onDestroyCore failed: " + e);
        }
        if (locationClient != null) {
            locationClient.removeLocationListener(locationListener);
            unbindService(locationConnection);
        }

        // LocationService is stopped here only when the stored setting equals 2. Any other
        // non-zero value leaves it started after the unbind above.
        if (settings.getLocationSetting() == 2) {
            stopService(new Intent(this, LocationService.class));
        }

        camera.onDestroy();

        settings.closeChannelDatabase();

        Logger.info("LiveUSdkService", "service destroyed");


        super.onDestroy();
    }



    @Override
    public boolean consumeFirstRun() {
        return settings.consumeFirstRun();
    }

    @Override
    public int getExposure() {
        return camera.getExposure();
    }

    @Override
    public void setPolicy(LicenseStateListener licenseListener) {
        smartManager.setPolicy(licenseListener);
    }

    @Override
    public void setContinuousFocus() {
        camera.setContinuousFocus();
    }

    /**
     * Does not touch the SmartManager, the client count or the core flags. It only asks
     * PythonControl for the default configuration and unit details, and does nothing when the
     * singleton is null.
     */
    @Override
    public void disconnect() {
        if (PythonControl.getInstance() != null) {
            PythonControl.getInstance().requestDefaultConfiguration();
            PythonControl.getInstance().requestUnitDetails();
        }
    }

    @Override
    public void setConfigOverride(ChannelConfig iFBChannelConfig) {
        smartManager.setConfigOverride(iFBChannelConfig);
    }

    @Override
    public void removeCallback(Callback streamCallback) {
        smartManager.removeCallback(streamCallback);
    }

    @Override
    public boolean isForwarding() {
        return smartManager.isForwarding();
    }

    /**
     * Re-posts itself every pollDelay while streaming is active or forwarding is on, and calls
     * stopCore once both are idle, ending the polling. Example: with pollDelay 60000 and streaming
     * that ends 150 s after the last client leaves, the checks at 60 s and 120 s re-post and the
     * check at 180 s stops the core.
     */
    public Runnable shutdownTimer = new Runnable() {
        @Override
        public void run() {
            if (smartManager.isActive() || isForwarding()) {
                handler.postDelayed(this, pollDelay);
            } else {
                stopCore();
            }
        }
    };

    @Override
    public void switchCamera() {
        camera.switchCamera();
    }

    @Override
    public void acceptBeFirstEvent() {
        Logger.info("LiveUSdkService", "accept befirst event");
        smartManager.acceptBeFirstEvent();
    }

    @Override
    public Set getChannels() {
        return smartManager.getChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every start command, including system restarts with a null intent.
        Logger.init();

        // Call superclass ONCE
        super.onStartCommand(intent, flags, startId);

        // Handle null intent (system restart)
        if (intent == null) {
            Logger.warn(
                    "LiveUSdkService",
                    "onStartCommand: intent == null (system restart)"
            );

            // A null intent skips every extra, the app id check and the location block, so the
            // core starts with whatever settings are already stored.
            startCore();

            return START_STICKY;
        }

        Logger.info(
                "LiveUSdkService",
                "!!!!!!!!!!!onStartCommands: " + flags
        );

        // ---------------------------------------------------------------------
        // Location service
        // ---------------------------------------------------------------------

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            // Same location start as in onCreate. Each start command with location on issues
            // another start and bind, on top of the bind made in onCreate.
            if (settings.getLocationSetting() != 0) {

                final Intent locationIntent =
                        new Intent(this, LocationService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(locationIntent);
                } else {
                    startService(locationIntent);
                }

                bindService(
                        locationIntent,
                        locationConnection,
                        0
                );
            }

        } else {

            settings.setLocationSetting(0);
        }

        // ---------------------------------------------------------------------
        // Validate bundle id
        // ---------------------------------------------------------------------

        if (!intent.hasExtra("extra_bundle_id")) {

            // The exception leaves onStartCommand, so startCore below is never reached for such an
            // intent.
            throw new IllegalArgumentException(
                    "LUConstants.EXTRA_APP_BUNDLE_ID must be included in intent " +
                            "and must contain the calling app bundle id"
            );
        }

        String bundleId =
                intent.getStringExtra(
                        "extra_bundle_id"
                );

        // If the provider at index 0 is named BC, it is removed before the id is checked. The
        // error below reports whichever provider is first after that removal.
        if (Security.getProviders()[0].getName().equals("BC")) {
            Security.removeProvider("BC");
        }

        bundleId =
                AppIdValidator.getBossId(
                        bundleId,
                        this
                );

        // Assigned before the null check, so a rejected id still ends up in this field.
        this.bundleId = bundleId;

        // Runs before the null check, so a null id is also passed to setCompleteBossId together
        // with the default shared preferences.
        PreferenceSettings.setCompleteBossId(
                bundleId,
                PreferenceManager.getDefaultSharedPreferences(this)
        );

        if (bundleId == null) {

            throw new IllegalArgumentException(
                    "LUConstants.EXTRA_APP_BUNDLE_ID contains unauthorized app bundle" +
                            " - with provider " +
                            Security.getProviders()[0].getName()
            );
        }

        // ---------------------------------------------------------------------
        // SOLO MODE
        // ---------------------------------------------------------------------

        if (intent.hasExtra("extra_is_solo")) {

            // Only a non-empty custom id replaces "UNIQUE_ID". commit writes synchronously before
            // the next step runs.
            if (intent.hasExtra("extra_custom_unique_id") &&
                    intent.getStringExtra("extra_custom_unique_id") != null &&
                    intent.getStringExtra("extra_custom_unique_id").length() > 0) {

                PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()
                        )
                        .edit()
                        .putString(
                                "UNIQUE_ID",
                                intent.getStringExtra(
                                        "extra_custom_unique_id"
                                )
                        )
                        .commit();
            }

            // The extra is known to be present, so the default of true applies only when its value
            // is not a boolean.
            settings.setSolo(
                    intent.getBooleanExtra(
                            "extra_is_solo",
                            true
                    )
            );

            // In solo mode the serial number is stored without checking the extra, so when it is
            // missing null is stored. Non-solo mode stores it only when the extra is present.
            settings.setSerialNumber(
                    intent.getStringExtra(
                            "serialNumber"
                    )
            );

            Logger.info(
                    "LiveUSdkService",
                    "!!!!!!!!!!!onStartCommand: " +
                            settings.isSolo()
            );

            BackendAddress env =
                    new BackendAddress();

            // All three env extras must be present; otherwise the stored active address stays as
            // it is. settings.activateAddress is called directly, so unlike activateAddress there
            // is no restart and no clearing of the stored channel id.
            if (intent.hasExtra("extra_env_name") &&
                    intent.hasExtra("extra_env_backend") &&
                    intent.hasExtra("extra_env_hub")) {

                env.setTitle(
                        intent.getStringExtra(
                                "extra_env_name"
                        )
                );

                env.setLuc(
                        intent.getStringExtra(
                                "extra_env_backend"
                        )
                );

                env.setHub(
                        intent.getStringExtra(
                                "extra_env_hub"
                        )
                );

                Logger.info(
                        "LiveUSdkService",
                        "!!!!!!!!!!!onStartCommand: 1"
                );

                // ensureAddress runs first, so the address is stored before it is made active.
                settings.ensureAddress(env);
                settings.activateAddress(env);
            }

        } else {

            // -----------------------------------------------------------------
            // NON-SOLO MODE
            // -----------------------------------------------------------------

            if (intent.hasExtra("extra_env_name") &&
                    intent.hasExtra("extra_env_backend") &&
                    intent.hasExtra("extra_env_hub")) {

                // Same address setup as solo mode, but the unique id and serial number are handled
                // afterwards.
                BackendAddress env =
                        new BackendAddress();

                env.setTitle(
                        intent.getStringExtra(
                                "extra_env_name"
                        )
                );

                env.setLuc(
                        intent.getStringExtra(
                                "extra_env_backend"
                        )
                );

                env.setHub(
                        intent.getStringExtra(
                                "extra_env_hub"
                        )
                );

                Logger.info(
                        "LiveUSdkService",
                        "!!!!!!!!!!!onStartCommand: 2"
                );

                settings.ensureAddress(env);
                settings.activateAddress(env);

                Logger.debug(
                        "LiveUSdkService",
                        "Updating Env to " + env.getTitle()
                );
            }

            if (intent.hasExtra("extra_custom_unique_id") &&
                    intent.getStringExtra("extra_custom_unique_id") != null &&
                    intent.getStringExtra("extra_custom_unique_id").length() > 0) {

                PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()
                        )
                        .edit()
                        .putString(
                                "UNIQUE_ID",
                                intent.getStringExtra(
                                        "extra_custom_unique_id"
                                )
                        )
                        .commit();
            }

            if (intent.hasExtra("serialNumber")) {

                settings.setSerialNumber(
                        intent.getStringExtra(
                                "serialNumber"
                        )
                );
            }
        }

        // ---------------------------------------------------------------------
        // Crashlytics
        // ---------------------------------------------------------------------

        String carrier =
                (
                        (TelephonyManager)
                                getSystemService(TELEPHONY_SERVICE)
                )
                        .getNetworkOperatorName();

        // Read after the env extras may have replaced the active address, so Crashlytics gets the
        // address just set from the intent.
        BackendAddress backendAddress =
                settings.getActiveAddress();

        if (backendAddress != null) {

            Logger.setupCrashlytics(
                    backendAddress.getLuc(),
                    backendAddress.getHub(),
                    settings.getBossId(),
                    carrier
            );

        } else {

            Logger.error(
                    "LiveUSdkService",
                    "No backend address in use, skipping Crashlytics setup"
            );
        }

        // ---------------------------------------------------------------------
        // Location Setting
        // ---------------------------------------------------------------------

        if (intent.hasExtra(
                "extra_location_setting")) {

            // The default of 0 applies only when the extra is not an int. Passing the value
            // through setLocationSetting can start or stop LocationService, overriding the
            // location block above.
            final int locationSetting =
                    intent.getIntExtra(
                            "extra_location_setting",
                            0
                    );

            Logger.debug(
                    "LiveUSdkService",
                    "Bundle location setting: " +
                            locationSetting
            );

            setLocationSetting(locationSetting);
        }

        // ---------------------------------------------------------------------
        // Start Core
        // ---------------------------------------------------------------------

        startCore();

        // START_STICKY lets the system recreate the service after it is killed; the recreated call
        // comes in with a null intent and goes through the branch above.
        return START_STICKY;
    }

    /**
     * The backend is switched only when the id or the hub differs. The stored channel id and IFB
     * config are cleared first, because they belong to the previous backend. Then the process is
     * restarted. A missing stored address counts as a difference. This assumes that the new hub
     * is non-null.
     */
    @Override
    public void activateAddress(BackendAddress environment) {

        // Example: with the stored address at id 3 and hub "a", activating id 3 with hub "a" does
        // nothing. Activating id 4, or id 3 with hub "b", clears both keys, stores the new address
        // and calls restartCore.
        BackendAddress currentAddress = settings.getActiveAddress();

        if (currentAddress == null ||
                environment.getId() != currentAddress.getId() ||
                !environment.getHub().equals(currentAddress.getHub())) {

            // Both keys are overwritten with empty strings rather than removed, so containsKey
            // still reports them as present.
            settings.putString2(
                    "KEY_activeChannelIdentifier",
                    ""
            );

            settings.putString2(
                    "ifb_v2_config",
                    ""
            );

            settings.activateAddress(environment);

            Logger.info(
                    "LiveUSdkService",
                    "!!!!!!!!!!!onStartCommand: 4"
            );

            restartCore();
        }
    }

    @Override
    public synchronized void closeSession() {

        // Example: with pollDelay 30000 and two clients, the first close leaves 1 and arms
        // nothing; the second leaves 0 and posts the timer. With pollDelay 0 the timer is never
        // armed and the core stays up.
        clientCount--;

        Logger.info(
                "LiveUSdkService",
                "onClient Disconnected " + clientCount
        );

        // start shutdown timer
        if (pollDelay > 0 && clientCount == 0) {

            Logger.info(
                    "LiveUSdkService",
                    "started shutdown timer"
            );

            handler.postDelayed(
                    shutdownTimer,
                    pollDelay
            );
        }
    }

    @Override
    public void refreshChannels() {
        smartManager.refreshChannels();
    }

    @Override
    public boolean isFrontCamera() {
        return camera.isFrontCamera();
    }

    @Override
    public void reloadCamera() {
        Logger.verbose("LiveUSdkService", "onCamera Res Changed");
        camera.reloadCamera();
    }

    @Override
    public void setOverlays(List list) {
        camera.setOverlays(list);
    }

    @Override
    public long getTimestamp() {
        return smartManager.getTimestamp();
    }

    /**
     * Unlike the bandwidth setters, configureEncoder is called whether or not the SmartManager is
     * initialized.
     */
    @Override
    public void setMetadataEnabled (boolean enabled) {
        settings.setMetadataEnabled(enabled);
        smartManager.configureEncoder(enabled);
    }

    @Override
    public void setIfbLowDelay(boolean lowDelay) {
        smartManager.setIfbLowDelay(lowDelay);
    }

    /**
     * Same store-then-update-bandwidth pattern as setWifiBandwidthLimit, since the
     * transparent-stream flag feeds into the bandwidth update.
     */
    @Override
    public void setTransparentStreamEnabled (boolean enabled) {
        settings.setTransparentStreamEnabled(enabled);
        if (smartManager.isInitialized()) {
            smartManager.updateBandwidth();
        }
        Logger.info("LiveUSdkService", "Transparrent stream is set to: " + enabled);
    }

    @Override
    public void putString2(String key, String value) {
        settings.putString2(key, value);
    }

    @Override
    public boolean isMetadataRequired() {
        return settings.isMetadataRequired();
    }

    /**
     * Asks the item itself instead of the SmartManager, so it reflects only the state held in that
     * object.
     */
    public boolean isItemPending(UploadItem item) {
        return item.isPending();
    }

    @Override
    public AudioRouter.RouteState getRouteState() {
        return smartManager.getRouteState();
    }

    @Override
    public boolean isReadyToStream() {
        return smartManager.isReadyToStream();
    }

    @Override
    public boolean isMicMuted() {
        return smartManager.isMicMuted();
    }

    @Override
    public int getFps() {
        return camera.getFps();
    }

    @Override
    public boolean isPreviewAttached() {
        return camera.isPreviewAttached();
    }

    @Override
    public boolean isExposureLocked() {
        return camera.isExposureLocked();
    }

    @Override
    public void setExposureLocked(boolean locked) {
        camera.setExposureLocked(locked);
    }

    @Override
    public void loadThumbnail(UploadItem item) {
        smartManager.loadThumbnail(item);
    }

    @Override
    public int getCount() {
        return smartManager.getCount();
    }

    /**
     * Returns the SmartManager's answer unchanged.
     */
    @Override
    public boolean startUpload(UploadItem item) {
        return smartManager.startUpload(item);
    }
}
