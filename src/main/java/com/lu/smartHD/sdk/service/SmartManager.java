/*
 * Runs one capture-and-stream session: it starts an embedded Python engine, a command socket
 * reader and a connection manager on a worker thread, then turns engine commands and network
 * changes into state machine transitions. The state machine's listener reacts to each state. It
 * attaches the camera and audio router to the live streamer and the file recorder, tracks upload
 * records and metadata files, and pushes status to the UI through a ListenerBroadcaster. startCore
 * posts initSession to the worker, and stopCoreAsync tears the same pieces down. The coreRunning
 * and stopping flags are guarded by stateLock, and firstOnline, coreReady and initialized are
 * cleared when a run stops so that the next run repeats its first-online work.
 */
package com.lu.smartHD.sdk.service;

import app.camera.CameraControl;
import app.camera.CameraUiState;
import app.camera.VideoFormat;

import app.events.Callback;
import network.NetworkPolicy;
import network.StateListener;
import app.events.Status;

import app.metadata.FileUtils;
import app.metadata.MetadataCreator;

import licensing.LicenseCheckCallback;
import licensing.LicenseSendCallback;
import licensing.LicenseStateListener;
import licensing.LicensingManager;
import licensing.LicensingMode;

import app.player.PlayerSession;

import app.python.CommandListener;
import app.python.CommandSocketReader;

import app.upload.UploadItem;
import app.upload.UploadListener;
import app.upload.UploadManager;

import audio.AudioCallback;
import audio.AudioRouter;

import app.connection.ConnectionListener;
import app.connection.ConnectionManager;
import app.connection.ConnectionType;

import app.config.ChannelConfig;
import channel.ChannelManager;

import app.db.ReportInfo;

import app.encoder.CodecSelector;

import app.log.Logger;

import params.ArrayBuilder;
import params.ParamsBuilder;

import app.ui.Strings;

import app.server.ServerInterface;

import request.ServerRequestThread;

import recorder.FileRecorder;

import com.lu.smartHD.sdk.liveandstore.LiveManager;
import com.lu.smartHD.sdk.pushnotifications.RegistrationIntentService;
import com.lu.smartHD.sdk.python.PythonControl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the session through the implemented interfaces. The constructor builds the
 * components that live as long as this object, and initSession rebuilds the engine, the command
 * reader and the connection manager on each start.
 */
public class SmartManager implements PlayerSession, FileRecorder.Listener, CameraUiState, NetworkPolicy, LicenseStateListener {
    private final LiveUSdkService service;
    private final Context context;
    /**
     * Replaced whenever it is found dead, in dispatchOnWorker or startCore, and set to null by
     * stopCoreAsync. Each replacement must also be handed to stateMachine.setDispatcher so that
     * state work runs on the same thread.
     */
    private WorkerThread workerThread;
    private final PreferenceSettings settings;
    private final ListenerBroadcaster uiCallbacks;
    private final CameraControl camera;

    private final ChannelManager channelManager;
    private final LicensingManager licenseManager;

    private final UploadManager storageManager;
    private final FileRecorder mediaSink;

    private final LiveManager liveManager;
    private final MetadataCreator metadataManager;

    /**
     * Created in initStateMachine during construction and never replaced. Only reset is called on
     * it between runs.
     */
    private StateMachine stateMachine;
    private AudioRouter audioRouter;
    /**
     * Built in initCoreCallbacks during each initSession and set to null by stopCoreAsync. It is
     * null before the first session has been set up.
     */
    private CommandSocketReader coreController;
    /**
     * Built in initConnectionManager on each initSession. It stays null until then, which is why
     * applyProfile, startUpload and isConnected check for null.
     */
    private ConnectionManager coreSession;

    /**
     * Passed to updateStreamButton along with the readiness flag. The state listener sets it to 0
     * on ready and on recording start, to 2 or 1 on idle and offline depending on
     * coreSession.isConnected(), and to 3 on no license.
     */
    private int statusCode = 0;

    /**
     * Set to true by onlineInitTask when no IFB configuration is stored, and set to false once the
     * engine delivers one. onStartRecording sends onIfbChanged(false) only while it is true.
     */
    private boolean audioEnabled;

    /**
     * Guards only the coreRunning and stopping pair, so that startCore and stopCoreAsync cannot
     * both claim a transition at the same time.
     */
    private final Object stateLock = new Object();

    private boolean coreRunning;
    private boolean stopping = false;
    private LicenseStateListener inventoryListener;

    /**
     * Becomes true at the end of initSession and false in stopCoreAsync. While it is false,
     * parseChannelList neither persists channels nor sends the selected channel ids to the engine.
     */
    private boolean initialized;
    private int viewerCount;

    private int bytesSent;
    /**
     * Set when an engine error popup arrives during a recording. onStopRecording then deletes the
     * recorded file and skips the metadata write. onStartRecording clears it.
     */
    private boolean recordingAborted;
    /**
     * elapsedRealtime at the moment recording starts. getTimestamp subtracts it, so the timer is
     * not affected by wall-clock changes.
     */
    private long sessionStart;
    /**
     * In hub licensing mode, a callback passed to addObserver or removeObserver before the first
     * online state is parked here. pendingInitTask consumes it later and sets this field back to
     * null.
     */
    private LicenseSendCallback pendingAction = null;

    /**
     * Only the first ONLINE readiness of a run wins compareAndSet and triggers checkLicense2.
     * stopCoreAsync resets it so the next run checks again.
     */
    private final AtomicBoolean coreReady = new AtomicBoolean(false);

    /**
     * The code received with the last "be first" event. It is sent back by both acceptBeFirstEvent
     * and declineBeFirstEvent.
     */
    private String streamUrl;

    /**
     * Posted to the worker by setReadiness in hub mode while firstOnline is still true and no
     * callback is parked. It runs a license check with no callback, and only if an engine instance
     * exists.
     */
    private final Runnable licenseCheckTask = new Runnable() {
        @Override
        public void run() {
            if (PythonControl.getInstance() != null) {
                licenseManager.checkLicense(null);
            }
        }
    };

    /**
     * Applies the parked callback. A non-empty "adhoc" preference removes it as an observer and an
     * empty one adds it, whichever of addObserver or removeObserver parked it. The field is then
     * cleared.
     */
    private final Runnable pendingInitTask = new Runnable() {
        @Override
        public void run() {
            if (PythonControl.getInstance() != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
                String licenseKey = preferences.getString("adhoc", "");
                if (!licenseKey.isEmpty()) {
                    licenseManager.removeObserver(pendingAction);
                } else {
                    licenseManager.addObserver(pendingAction);
                }
                pendingAction = null;
            }
        }
    };

    /**
     * Posted on the first ONLINE readiness and again on onLicenseActivated. It sends the device
     * information, then requests the unit name, unit details, channel list, and optionally the
     * default configuration and the IFB configuration.
     */
    private final Runnable onlineInitTask = new Runnable() {
        @Override
        public void run() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String deviceName = ServerInterface.buildDeviceInfo(preferences);
            if (PythonControl.getInstance() != null) {
                PythonControl.getInstance().sendSmr(deviceName);

                PythonControl.getInstance().requestUnitName();
                PythonControl.getInstance().requestUnitDetails();
                PythonControl.getInstance().requestChannelList();
                if (settings.isDefaultConfigurationEnabled()) {
                    PythonControl.getInstance().requestDefaultConfiguration();
                }
                SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(context);
                String ifbConfig = PreferenceSettings.getIfbConfig(preferences2);
                // For example, a stored value of "" or "none" gives true, so the engine is asked
                // for an IFB configuration. Any other stored value skips that request.
                audioEnabled = ifbConfig.isEmpty() || ifbConfig.equalsIgnoreCase("None");
                if (audioEnabled) {
                    PythonControl.getInstance().requestIfbConfiguration();
                }
            }
        }
    };

    /**
     * True from the start of a run until the first ONLINE readiness. While true, it routes hub
     * license callbacks into pendingAction and lets onOnline start the registration service.
     * stopCoreAsync sets it back to true.
     */
    private boolean firstOnline = true;
    /**
     * Changes from NOT_SUPPORTED only through tally updates received during RECORDING.
     * onStopRecording resets it to NOT_SUPPORTED.
     */
    private Status onAirStatus = Status.NOT_SUPPORTED;

    private String recordingName = "";

    /**
     * Cleared when a default configuration brings its own resolution. The JSON error path in
     * onDefaultConfiguration applies it only when it is non-null and the state is READY.
     */
    private VideoFormat pendingResolution = null;
    private boolean forwardingMode = false;

    /**
     * True while ipTimeoutTask is pending on the worker. The first non-zero cell byte count
     * cancels the task and clears this flag.
     */
    private boolean cellIpTimeout = false;

    /**
     * Posted 3000 ms after recording or forwarding starts in dual-IP mode. It cycles the mobile IP
     * unless setCellBandwidth cancels it first because traffic was seen.
     */
    private Runnable ipTimeoutTask = new Runnable() {
        @Override
        public void run() {
            coreSession.cycleMobileIp();
        }
    };

    /**
     * Accumulates "//partial//" chunks of a channel list. It is touched only inside
     * parseChannelList, which runs on the worker, and is emptied after each complete list.
     */
    private String channelBuffer = "";

    /**
     * Posted 11 s after the engine is asked to start a stream. If the state is still READY at that
     * point, no start confirmation has arrived, so it shows the busy popup. onStartRecording and
     * engine error popups remove it.
     */
    private final Runnable busyTask = new Runnable() {
        @Override
        public void run() {
            if (stateMachine.getState() == ConnectionState.READY) {
                Logger.info("LuSmartManager", "Session not started yet, show busy msg");
                uiCallbacks.showPopup(true, "Unable to start channel", "Channel appears to be busy. Please retry");
                uiCallbacks.updateStreamButton(isReadyToStream() || isActive(), statusCode);
            }
        }
    };

    /**
     * Order matters here. The state machine must exist before LicensingManager receives it, and
     * the audio router must exist before any profile is applied.
     */
    SmartManager(LiveUSdkService service, ListenerBroadcaster uiCallbacks, CameraControl camera, PreferenceSettings settings) {
        this.service = service;
        this.context = service.getApplicationContext();
        this.settings = settings;
        this.camera = camera;
        this.uiCallbacks = uiCallbacks;
        // The worker is constructed here but not started. Its handler stays null and it reports
        // not alive until startCore or dispatchOnWorker starts it.
        this.workerThread = new WorkerThread();
        // The state machine receives the unstarted worker as its dispatcher. startCore and
        // dispatchOnWorker rebind it once a started worker exists.
        initStateMachine();
        initAudioRouter();

        this.channelManager = new ChannelManager(service, this);
        this.licenseManager = new LicensingManager(service, this.stateMachine, this);
        this.storageManager = new UploadManager(this, service);
        // This runs before any engine exists in this session. The engine call inside
        // setStorePrefix is behind a getInstance null check, so only the storage prefix is
        // guaranteed to be set here.
        setStorePrefix(settings.getString("storePrefix"));

        this.mediaSink = new FileRecorder(service, this);
        this.liveManager = new LiveManager(service);

        this.metadataManager = new MetadataCreator(context, service);
        // The camera reports UI state back to this object, which implements CameraUiState.
        camera.setUiState(this);
        Logger.info("LuSmartManager", "smartManager created");
    }

    /**
     * Posts work to the worker and restarts the worker when needed. A dead or unstarted worker is
     * replaced and started, and the state machine is rebound to it. runOnWorker is the public
     * entry point.
     */
    private void dispatchOnWorker(Runnable runnable) {
        try {
            WorkerThread currentThread;
            // A worker that was never started, or that has already quit, is not alive and gets
            // replaced. A null worker, as left by stopCoreAsync, throws here and is rebuilt in the
            // catch block.
            if (workerThread.isAlive()) {
                currentThread = workerThread;
            } else {
                workerThread = new WorkerThread();
                workerThread.startThread();
                // The state machine dispatches through this worker, so rebinding keeps state
                // callbacks on the same thread as the runnable posted below.
                stateMachine.setDispatcher(workerThread);
                currentThread = workerThread;
            }
            currentThread.post(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            if (workerThread != null) workerThread.quitSafely();
            workerThread = new WorkerThread();
            workerThread.startThread();
            stateMachine.setDispatcher(workerThread);
            workerThread.post(runnable);
        }
    }

    private void applyProfile(RecordingMode recordingMode, boolean isDeviceProfile) {
        // The mode is stored as the string form of its ordinal, for example "2". initSession reads
        // it back with parseInt and values()[index], so reordering RecordingMode changes what
        // stored values mean.
        settings.putString2("profile_mode", "" + recordingMode.ordinal());
        // Before initSession builds coreSession, the connection flag passed here is false.
        stateMachine.setProfile(recordingMode, coreSession != null ? coreSession.isConnected() : false, licenseManager.isLicensed());
        // The engine is told after the state machine holds the new profile, so the engine's
        // echo of it is taken as the same profile.
        PythonControl pythonControl = getPythonControl();
        // Only device-initiated changes are sent to the engine. When the engine's own
        // updateProfile calls this with false, the mode is not echoed back.
        if (isDeviceProfile && pythonControl != null) {
            pythonControl.setProfile(recordingMode.getProfileName());
        }
        audioRouter.setProfile(recordingMode);
        // Recomputes the engine's video standard or file mode for the new profile before the UI is
        // refreshed.
        updateStreamingState();

        uiCallbacks.onServiceInfoUpdated(recordingMode);
        uiCallbacks.updateStreamButton(isReadyToStream(), statusCode);
    }

    /**
     * Has two entry paths. With true, as from the stream button, it only asks the engine to start
     * and arms busyTask, and the state changes later when the engine calls startStreaming, which
     * comes back here with false. With false, it moves the state machine to RECORDING_STARTED.
     */
    private void startRecording(boolean videoOverride) {
        Logger.error("LuSmartManager", "StartRecording" + videoOverride);
        if (videoOverride) {
            if (PythonControl.getInstance() != null) {
                PythonControl.getInstance().startStream(recordingName);
            }
            this.uiCallbacks.postDelayed(this.busyTask, 11000);
            return;
        }
        stateMachine.setState(ConnectionState.RECORDING_STARTED);
    }

    /**
     * Used by onDestroyCore. It stops the connection manager, then the command reader, then shuts
     * the engine down, skipping any part that was never created.
     */
    private void releaseCore() {
        if (coreSession != null) {
            coreSession.stop(service);
            Logger.info("LuSmartManager", "stop core executing");
        }
        if (coreController != null) {
            coreController.stop();
        }
        stopPythonEngine();
        Logger.info("LuSmartManager", "stop core finished");
    }

    private void stopPythonEngine() {
        if (getPythonControl() != null) {

            PythonControl.getInstance().shutdown();
        }
    }

    /**
     * Message for the stream-button popup when the state is neither active nor READY. States
     * outside the two listed groups fall through to the generic error text.
     */
    private String getStatusMessage() {
        switch (stateMachine.getState()) {
            case NONE:
            case OFFLINE:
            case OFFLINE_LICENSED:
                return context.getResources().getString(Strings.OFFLINE_MESSAGE);
            case ONLINE:
            case CHECK_LICENSE:
            case ONLINE_NO_LICENSE:
                return context.getResources().getString(Strings.ONLINE_MESSAGE);
            default:
                return "Internal error. Please try again!";
        }
    }

    private void initAudioRouter() {
        // Audio route changes and levels are forwarded directly to the UI broadcaster. The codec
        // comes from the device's encoder configuration.
        audioRouter = new AudioRouter(service, this,
                new AudioCallback() {
                    @Override
                    public void onRouteChanged(AudioRouter.RouteState preset, int errorCode) {
                        uiCallbacks.onAudioRouteChanged(preset, errorCode);
                    }

                    @Override
                    public void onLevel(int level) {
                        uiCallbacks.onAudioLevel(level);
                    }
                }, CodecSelector.getDeviceConfig().getCodec());
    }

    private void initCoreCallbacks() {

        // Every command the engine sends through the socket reader lands in one of these methods.
        // They update settings, managers and the state machine, and most of them forward the
        // result to the UI.
        CommandListener commandListener = new CommandListener() {
            @Override
            public void onTallyStatusUpdate(String result) {
                // Tally updates are ignored unless the tally light setting is on and the state is
                // RECORDING.
                if (!settings.getTallyLight()) {
                    return;
                }

                if (stateMachine.getState() != ConnectionState.RECORDING) {
                    return;
                }

                try {
                    JSONObject object = new JSONObject(result);
                    Status status = Status.OFF_AIR;
                    // A payload without "onAir", or with it set to false, counts as off air.
                    if (object.has("onAir") && object.getBoolean("onAir")) {
                        status = Status.ON_AIR;
                    }
                    onAirStatus = status;
                    uiCallbacks.onSdkStatusChanged(status);
                } catch (JSONException ex) {
                    Logger.debug("LuSmartManager", "Failed to parse tally status: " + ex.toString());
                }
            }

            @Override
            public void setWifiBandwidth(int version) {
                // The received value is stored as the viewer count and forwarded to the UI under
                // onPersistedTimeChanged.
                viewerCount = version;
                uiCallbacks.onPersistedTimeChanged(version);
            }

            @Override
            public void setDelay(int version) {
                // The delay is always persisted, but the UI hears about it only in modes with live
                // enabled.
                settings.putInt("videodelay", version);
                if (getRecordingMode().isLiveEnabled()) {
                    uiCallbacks.onDelayChanged(version);
                }
            }

            @Override
            public void onDefaultConfiguration(String str) {
                // The JSON payload starts after a fixed 27-character prefix.
                Logger.debug("LuSmartManager", "Received default configuration message from server: " + str.substring(27));

                try {
                    // Keys are applied in the order mode, quality, delay, resolution, channel. A
                    // JSONException at any key stops the rest, while the keys already applied keep
                    // their effect.
                    JSONObject json = new JSONObject(str.substring(27));
                    if (json.has("mode")) {
                        service.switchProfile(RecordingMode.fromKey(json.getString("mode")));
                    }
                    if (json.has("quality")) {
                        String quality = json.getString("quality");
                        // The quality string is matched by its hash and then confirmed with
                        // equals: "high" maps to 0, "standard" to 1 and "low" to 2. For example,
                        // "standard" hits case 1312628413, sets c to 1 and calls
                        // setVideoQuality(1). An unknown string leaves c at 65535, which matches
                        // no case, so the quality is unchanged.
                        char c = 65535;
                        switch (quality.hashCode()) {
                            case 107348:
                                if (quality.equals("low")) {
                                    c = 2;
                                }
                                break;
                            case 3202466:
                                if (quality.equals("high")) {
                                    c = 0;
                                }
                                break;
                            case 1312628413:
                                if (quality.equals("standard")) {
                                    c = 1;
                                }
                                break;
                        }
                        switch (c) {
                            case 0:
                                service.setVideoQuality(0);
                                break;
                            case 1:
                                service.setVideoQuality(1);
                                break;
                            case 2:
                                service.setVideoQuality(2);
                                break;
                        }
                    }
                    if (json.has("delayMs")) {
                        service.setVideoDelay(json.getInt("delayMs"));
                    }
                    if (json.has("resolution")) {
                        // The parsed format is applied one second later on the UI handler.
                        pendingResolution = null;
                        final VideoFormat format = VideoFormat.parse(json.getString("resolution"));
                        uiCallbacks.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                service.setVideoFormat(format);
                            }
                        }, 1000);
                    }
                    if (json.has("channel")) {
                        String channel = json.getString("channel");
                        // "No channel" is treated as no selection and leaves the current channel
                        // alone.
                        if (channel != null && !"No channel".equals(channel)) {
                            onChannelChanged(channel);
                        }
                    }
                } catch (JSONException ex) {
                    Logger.debug("LuSmartManager", "Failed to apply default configuration: " + ex.getLocalizedMessage());
                    Logger.debug("LuSmartManager", "LUSmartState is: " + getService().name());
                    // On a parse failure, a resolution parked in pendingResolution is still
                    // applied, but only if the state is READY.
                    if (pendingResolution != null && getService() == ConnectionState.READY) {
                        uiCallbacks.post(new Runnable() {
                            @Override
                            public void run() {
                                service.setVideoFormat(pendingResolution);
                            }
                        });
                    }
                }
            }

            @Override
            public void setCellBandwidth(int bytesSentValue) {
                // In dual-IP mode, the first non-zero byte count on cell proves that the link
                // carries traffic, so the pending IP cycle is cancelled.
                if (bytesSentValue != 0 && cellIpTimeout) {
                    Logger.debug("LuSmartManager", "Detected bytes sent on cell, removing cycle ip timeout");
                    cancelWorkerCallback(ipTimeoutTask);
                    cellIpTimeout = false;
                }

                bytesSent = bytesSentValue;
                // The byte count is kept for getBytesSent and forwarded to the UI as
                // onElapsedTimeChanged.
                uiCallbacks.onElapsedTimeChanged(bytesSentValue);
            }

            @Override
            public void updateDeviceName(String name) {
                Logger.debug("LuSmartManager", "onUpdateDeviceAliasCmdRecv: " + name);
                settings.setDeviceAlias(name);
            }

            @Override
            public void closeCellSocket() {
                coreSession.updateConnectivity();
            }

            @Override
            public void showPopup(boolean isError, String title, String message, int operation) {
                Logger.info("LuSmartManager", "onPopupMsgCmd recv: is error " + isError + " title: " + title + " msg: " + message);
                uiCallbacks.showPopup(isError, title, message);
                uiCallbacks.updateStreamButton(isReadyToStream(), statusCode);

                // An error popup also means a stream start will not arrive, so the busy timer is
                // cancelled and forwarding is stopped.
                if (isError) {
                    uiCallbacks.removeCallbacks(busyTask);
                    storageManager.stopForwarding();
                }

                // An error during a recording marks it aborted before the stop transition, so
                // onStopRecording deletes the file instead of keeping it.
                if (isError && isActive()) {
                    recordingAborted = true;
                    stateMachine.setState(ConnectionState.RECORDING_STOPPED);
                }
            }

            @Override
            public void onMetadataUpdated(boolean isEnabled, boolean connectionState, String deviceInfo) {
                Logger.debug("LuSmartManager", "Recevied update metadata from core - enabled: " + isEnabled + " prompt?: " + connectionState + " value: " + deviceInfo);

                // Both flags are saved before the dictionary is parsed. A bad dictionary leaves
                // the flags updated and the stored metadata unchanged, and the UI is notified in
                // both cases.
                settings.setMetadataEnabled(isEnabled);
                settings.setMetadataRequired(connectionState);
                try {
                    ReportInfo info = ReportInfo.parse(deviceInfo);
                    settings.saveMetadata(info);
                } catch (JSONException ex) {
                    Logger.debug("LuSmartManager", "Failed to parse Metadata dictionary: " + ex.getLocalizedMessage());
                }
                uiCallbacks.onMetadataStateChanged();
            }

            @Override
            public void onPermanentLicenseResponse(String licenseKey) {
                // Permanent and ad hoc license responses both go to handleHubSendResponse.
                licenseManager.handleHubSendResponse(licenseKey);
            }

            @Override
            public void setHipriAddress(String str) {
                coreSession.onHubChanged(str);
            }

            @Override
            public void onAdhocLicenseResponse(String str) {
                licenseManager.handleHubSendResponse(str);
            }

            // The engine supplies the recording path. The recorder starts on it with the current
            // rotation and becomes a sink of both camera and audio before the state turns to
            // RECORDING.
            @Override
            public void generateMovieFilePath(String path) {
                mediaSink.start(path, camera.getRotation());

                camera.addSink(mediaSink);
                audioRouter.addSink(mediaSink);
                final UploadItem uploadItem = FileUtils.createRecordFromFile(context, new File(path));
                if (uploadItem != null) {
                    // The upload record is reset to progress 0, active and status 0, and then
                    // added on the UI handler rather than on this thread.
                    getHandler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    uploadItem.setProgress(0);
                                    uploadItem.setActive(true);
                                    uploadItem.setStatus(0);
                                    storageManager.addRecord(uploadItem);
                                }
                            }
                    );
                }
                metadataManager.setItem(uploadItem);
                metadataManager.setStartTime(SystemClock.uptimeMillis());
                // With the "Metadata" key present, an initial metadata file is written right away
                // with zero duration. The active flag is toggled around the write.
                if (settings.hasKey("Metadata")) {
                    metadataManager.updateInfo();
                    metadataManager.setActive(true);
                    metadataManager.setDuration(0);
                    metadataManager.write(service, service.getStoredProfile());
                    metadataManager.setActive(false);
                }
                stateMachine.setState(ConnectionState.RECORDING);
            }

            @Override
            public void onChannelList(final String str) {
                Logger.debug("LuSmartManager", "Channel list updated from core: " + str);
                // Parsing runs on the worker, so chunked lists are concatenated into channelBuffer
                // on one thread, in the order they were posted.
                runOnWorker(new Runnable() {
                    public void run() {
                        parseChannelList(str);
                    }
                });
            }

            @Override
            public void listUploadDirectory(String path) {
                ParamsBuilder jSONObject = new ParamsBuilder();
                File directory = new File(path);
                // Only the app's own upload folder is listed. Its children are the upload records
                // from findItemsByTags(null), not a directory scan, with times converted to
                // seconds.
                if (path.equals(FileUtils.getLiveUPath(context)) && directory.exists() && directory.isDirectory()) {
                    jSONObject.putNumber("errorCode", 0);
                    jSONObject.putString("name", path);
                    jSONObject.putNumber("lastModified", directory.lastModified() / 1000);
                    List<UploadItem> listAll = storageManager.findItemsByTags(null);
                    ArrayBuilder jSONArray = new ArrayBuilder();
                    for (UploadItem uploadItem : listAll) {
                        ParamsBuilder jSONObject2 = new ParamsBuilder();
                        jSONObject2.putString("name", uploadItem.getFileName());
                        jSONObject2.putNumber("lastModified", new File(uploadItem.getPath()).lastModified() / 1000);
                        jSONObject2.putNumber("size", uploadItem.getTotalBytes());
                        jSONArray.add(jSONObject2);
                    }
                    jSONObject.putArray("children", jSONArray);
                } else {
                    // A path that does not exist is also not a directory, so it reports 1035. An
                    // existing directory other than the upload folder falls through to 500.
                    jSONObject.putNumber("errorCode", !directory.isDirectory() ? 1035 : !directory.exists() ? 404 : 500);
                }
                PythonControl.getInstance().listDirectoryResponse(jSONObject.toString());
            }

            @Override
            public void bindCellSocket(int i) {
                coreSession.bindCellSocket(i);
            }

            @Override
            public void openCellSocket(String host, int port) {
                coreSession.openCellSocket(host, port);
            }

            @Override
            public void confirmDestinationChange(String str) {
                Logger.log(str);
            }

            @Override
            public void stopStreaming() {
                // An engine-initiated stop passes false, so it moves straight to RECORDING_STOPPED
                // instead of asking the engine to stop.
                SmartManager.this.stopRecording(false);
            }

            @Override
            public void setIfbEnabled(boolean state) {
                // The IFB URL always comes from the currently selected channel.
                audioRouter.setIfb(state, channelManager.getSelected().getIfbUrl());
            }

            @Override
            public void updateVideoQuality(String quality) {
                int index = settings.getRecordQualityIndex(quality);

                // The quality index is computed every time, but the UI is told only in modes
                // without live streaming.
                if (!getRecordingMode().isLiveEnabled()) {
                    uiCallbacks.onQualityChanged(index);
                }
            }

            @Override
            public void updateUploadingInfo(String title) {
                storageManager.onUpdateCommand(title);
            }

            @Override
            public void startStreaming() {
                SmartManager.this.startRecording(false);
            }

            @Override
            public void onLicenseStatus(String licenseKey) {
                licenseManager.handleHubCheckResponse(licenseKey);
            }

            @Override
            public void confirmChannelChange(String str) {
                uiCallbacks.onMessage(str);
            }

            @Override
            public void onHubConnectionFailed(String address) {
                // The literal "not registered" clears the registration id. Any other string is
                // stored as the id.
                if (address.equals("not registered")) {
                    settings.setRegistrationId("");
                } else {
                    settings.setRegistrationId(address);
                }
            }

            @Override
            public void onUnitDetails(String str) {
                settings.setCoreInfo(str);
                settings.saveCoreInfo(str);
            }

            // The engine's readiness report drives most startup steps, in this order: the license
            // check on the first ONLINE, hub callback handling, the first-online init, the dual-IP
            // timer, the storage notification, and finally the state change itself.
            @Override
            public void setReadiness(ConnectionState newState, boolean state) {
                Logger.debug("LuSmartManager", "Core readiness changed. New State: " + newState.name() + " isForwarding: " + state);
                if (newState == ConnectionState.ONLINE) {
                    if (coreReady.compareAndSet(false, true)) {
                        Logger.info("LuSmartManager", "Core fully ready → calling checkLicense()");
                        checkLicense2(null);
                    }
                }
                // In hub mode this runs on every readiness report until the first ONLINE, not only
                // on ONLINE itself, so the license task can be posted more than once.
                if (LicensingMode.isHub(service) && firstOnline) {
                    if (pendingAction != null) {
                        runOnWorker(pendingInitTask);
                    } else {
                        runOnWorker(licenseCheckTask);
                    }
                }
                // firstOnline is cleared here, before the state is set at the end of this method.
                // When onOnline runs for this transition, it therefore sees false and does not
                // start the registration service.
                if (newState == ConnectionState.ONLINE && firstOnline) {
                    Logger.debug("LuSmartManager", "Init on first online");
                    firstOnline = false;
                    runOnWorker(onlineInitTask);
                }

                // Recording, or a forwarding flag from the engine, in dual-IP mode arms the 3 s IP
                // cycle timer.
                if ((newState == ConnectionState.RECORDING || state) && coreSession.isDualIpReady()) {
                    Logger.debug("LuSmartManager", "Detected multiple IP mode. Starting cycle ip timeout");
                    cellIpTimeout = true;
                    postDelayedOnWorker(ipTimeoutTask, 3000);
                }

                // Storage is told about core state only when the engine is online and not
                // forwarding, or when it is offline.
                if ((newState == ConnectionState.ONLINE && !state)
                        || newState == ConnectionState.OFFLINE
                        || newState == ConnectionState.OFFLINE_LICENSED) {
                    storageManager.onCoreStateChanged();
                }

                // While a stop is in progress, RECORDING_STOPPED is held until onStopRecording
                // posts READY. Only OFFLINE can replace it earlier.
                if (stateMachine.getState() == ConnectionState.RECORDING_STOPPED && newState != ConnectionState.OFFLINE) {
                    return;
                }
                stateMachine.setState(newState);
            }

            @Override
            public void uploadFiles(String str) {
                Logger.error("LuSmartManager", "Files upload - Files to upload: " + str);
                // Each listed path is looked up as an upload record and passed to this class's
                // startUpload, which applies the connection and license checks.
                List<String> filesToUpload = parseFileList(str);
                for (String file : filesToUpload) {
                    UploadItem item = storageManager.getRecordByPath(file);
                    startUpload(item);
                }
            }

            @Override
            public void cancelUpload(String str) {
                Logger.error("LuSmartManager", "Files upload - File to cancel uploading: " + str);
                if (str != null && !str.isEmpty()) {
                    // The name is the text between the first pair of double quotes. For example,
                    // ["clip.3gp"] splits into [, clip.3gp and ], so clip.3gp is appended to the
                    // upload folder path.
                    UploadItem item = storageManager.getRecordByPath(FileUtils.getLiveUPath(context) + "/" + str.split("\"")[1]);
                    cancelItem(item);
                }
            }

            @Override
            public void updateProfile(RecordingMode mode) {
                Logger.info("LuSmartManager", "onUpdate profile " + mode);
                RecordingMode modeFromMachine = stateMachine.getMode();
                // During an active stream, the engine is told to keep the current mode and the
                // requested one is dropped.
                if (isActive() && getPythonControl() != null) {
                    PythonControl.getInstance().setProfile(modeFromMachine.getProfileName());
                    return;
                }

                // Outside a stream, the engine's mode is applied only if the current mode allows
                // the transition, and with false so that it is not echoed back.
                if (modeFromMachine.canTransitionTo(mode)) {
                    applyProfile(mode, false);
                }
            }

            @Override
            public void setIfbConfig(String connectionState) {
                audioRouter.setIfbConfig(connectionState);
                uiCallbacks.onIfbChanged(true);
                // Once a configuration has arrived, onStartRecording no longer sends
                // onIfbChanged(false).
                audioEnabled = false;
            }

            @Override
            public void deleteUploadFiles(String str) {
                Logger.error("LuSmartManager", "Files upload - Files to delete: " + str);
                List<String> filesToDelete = parseFileList(str);
                for (String file : filesToDelete) {
                    UploadItem item = storageManager.getRecordByPath(file);
                    // deleteItem deletes the file, its thumbnail, sidecar and row.
                    deleteItem(item);
                }
            }

            @Override
            public void onUploadComplete(String str) {
                storageManager.finishUpload(str);
            }

            @Override
            public void setBitrate(int i) {
                // Bitrate updates are ignored unless the live streamer is running.
                if (liveManager.isActive()) {
                    liveManager.update(i);
                }
            }

            @Override
            public void setMmhVersion(String str) {
                // The stored version is part of the metadata, so the metadata file is rewritten
                // straight away.
                settings.putString2("mmh_version", str);
                metadataManager.write(service, service.getStoredProfile());
            }


            @Override
            public void setActiveChannel(String str, String str2) {
                // The selection is persisted and the bandwidth limits are recomputed, because a
                // virtual channel caps them. Then the channel's ids are sent back to the engine.
                channelManager.select(str);
                ChannelConfig selectedConfig = channelManager.getSelected();
                settings.setActiveChannelIdentifier(str);
                updateBandwidth();

                if (PythonControl.getInstance() != null) {
                    PythonControl.getInstance().setChannelId(selectedConfig.getIds());
                }
                uiCallbacks.onActiveChannelChanged(selectedConfig);
            }

            @Override
            public void updateUnitName(String str) {
                Logger.debug("LuSmartManager", "Unit name updated from core: " + str + "= " + PreferenceManager.getDefaultSharedPreferences(context).getString("deviceName", null));
                settings.setDeviceName(str);

            }

            @Override
            public void onInitiationResponse(String channel, boolean isActive) {
                channelManager.setActive(channel, isActive);
            }

            @Override
            public void generateSessionId(String sessionId) {
                Logger.info("LuSmartManager", "session id set:" + sessionId);
                // In live modes with metadata on, the session id names the metadata file. For
                // example, id abc gives abc_active.xml under the current store prefix.
                if (getRecordingMode().isLiveEnabled()) {
                    if (settings.hasKey("Metadata")) {
                        metadataManager.setFileName(sessionId + "_active.xml");
                        metadataManager.setPrefix(storageManager.getStorePrefix());
                        metadataManager.setActive(true);
                        metadataManager.write(service, service.getStoredProfile());
                        metadataManager.setActive(false);
                    }
                }
            }

        };
        // The reader is started right after it is created, so engine commands can reach the
        // listener from this point in initSession onward.
        coreController = new CommandSocketReader(commandListener);
        coreController.start();
    }

    private void initConnectionManager() {
        // Network changes are ignored unless a session is running and an engine exists. Otherwise
        // the engine gets the new interface addresses and availability, and the state becomes
        // OFFLINE for NONE and ONLINE for any other type.
        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public void onConnectionUpdated(ConnectionType newType, String[] addresses) {

                if (!coreRunning)
                {
                    return;
                }

                if (getPythonControl() == null) {
                    return;
                }

                PythonControl.getInstance().setInterfaces(addresses);
                PythonControl.getInstance().sendAvailabilityChange(newType);
                stateMachine.setState(newType == ConnectionType.NONE ?
                        ConnectionState.OFFLINE : ConnectionState.ONLINE);
            }
        };

        // Whether several network links are bonded is fixed at creation from the current setting,
        // and takes effect only on the next initSession.
        coreSession = new ConnectionManager(service, connectionListener,
                settings.isEnableBonding(), this, settings);
    }

    private void initPythonEngine() {
        try {

            // Any exception is only logged, and initSession goes on without an engine. Later
            // engine calls throughout the class are guarded by getInstance null checks.
            PythonControl.init(service);
            PythonControl.getInstance().start();
            // The one-second sleep delays the rest of initSession, including the command reader
            // and the connection manager, after the engine is started.
            Thread.sleep(1000);
            Logger.info("LuSmartManager", "initPythonEngine");
        } catch (IllegalThreadStateException e) {
            Logger.error("LuSmartManager", e.toString());
            Logger.error("LuSmartManager", "Python initialisation failed1. Why? Because: " + e.toString());
        } catch (IOException e) {
            Logger.error("LuSmartManager", "Python initialisation failed. Why? Because: " + e.toString());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initStateMachine() {
        // Each state the machine enters calls one of these methods. Several of them move the
        // machine on to a further state right away.
        StateListener stateListener = new StateListener() {
            @Override
            public void onIdle() {
                statusCode = coreSession.isConnected() ? 2 : 1;
                uiCallbacks.updateStreamButton(isReadyToStream(), statusCode);
            }

            @Override
            public void onCheckLicense() {
                // Only managed licensing checks here. Hub mode checks from the tasks that
                // setReadiness posts.
                if (LicensingMode.isManaged(service)) {
                    licenseManager.checkLicense(null);
                }
            }

            @Override
            public void onReady() {
                statusCode = 0;
                uiCallbacks.updateStreamButton(true, statusCode);
            }

            // ONLINE is passed through immediately, to READY when licensed and to CHECK_LICENSE
            // otherwise.
            @Override
            public void onOnline() {
                Logger.debug("LuSmartManager", "Entered online state");
                updateStreamingState();
                // The registration service starts only if ONLINE is entered while firstOnline is
                // still true, as happens when the connection listener sets ONLINE before the first
                // readiness report.
                if (firstOnline) {
                    startRegistrationService();
                }
                if (licenseManager.isLicensed()) {
                    stateMachine.setState(ConnectionState.READY);
                } else {
                    stateMachine.setState(ConnectionState.CHECK_LICENSE);
                }
            }

            @Override
            public void onStatusRefresh() {
                uiCallbacks.onStreamStarted();
            }

            // Without a license, the channel list is emptied and the UI gets an empty list and the
            // empty selection, with status code 3.
            public void onNoLicense() {
                channelManager.clear();
                uiCallbacks.onChannelListChanged(channelManager.getChannels());
                uiCallbacks.onActiveChannelChanged(channelManager.getSelected());

                statusCode = 3;
                uiCallbacks.updateStreamButton(isReadyToStream(), statusCode);
            }

            @Override
            public void onOffline() {
                Logger.debug("LuSmartManager", "Entered offline state");
                statusCode = coreSession.isConnected() ? 2 : 1;
                uiCallbacks.updateStreamButton(isReadyToStream(), statusCode);
            }

            // Entry point for every recording start. It resets the abort flag and the session
            // timer, cancels busyTask, and disables the stream button before any sinks are
            // attached.
            @Override
            public void onStartRecording() {
                recordingAborted = false;
                sessionStart = SystemClock.elapsedRealtime();
                uiCallbacks.removeCallbacks(busyTask);

                statusCode = 0;
                uiCallbacks.updateStreamButton(false, statusCode);
                RecordingMode mode = SmartManager.this.stateMachine.getMode();
                // Store-and-forward attaches nothing here. In the shown code, the recorder for a
                // path supplied by the engine is started in generateMovieFilePath.
                if (mode == RecordingMode.STORE_AND_FORWARD) {
                    return;
                }
                if (mode.isLiveEnabled()) {
                    liveManager.start(camera.getVideoFormat(), camera.getFps());
                    camera.addSink(liveManager);
                    audioRouter.addSink(liveManager);
                    metadataManager.setPrefix(storageManager.getStorePrefix());
                    boolean ifbEnable = service.getFlag("enableIfb", true);
                    String ifbUrl = channelManager.getSelected().getIfbUrl();
                    // IFB starts only if the "enableIfb" flag, which defaults to true, is set and
                    // the selected channel has a non-empty IFB URL.
                    if (ifbEnable && ifbUrl != null && !ifbUrl.isEmpty()) {
                        audioRouter.setIfb(true, channelManager.getSelected().getIfbUrl());
                        if (audioEnabled) {
                            uiCallbacks.onIfbChanged(false);
                        }
                    }
                }
                if (mode.isStoreEnabled()) {
                    // The file name takes the store prefix, whether the mode is also live, and the
                    // camera format. The record is added before the recorder writes to the file.
                    final UploadItem item = FileUtils.createStoreFile(context,
                            storageManager.getStorePrefix(), mode.isLiveEnabled(), camera.getVideoFormat());
                    storageManager.addRecord(item);
                    mediaSink.start(item.getPath(), camera.getRotation());
                    camera.addSink(mediaSink);
                    audioRouter.addSink(mediaSink);

                }

                // STORE_ONLY needs no engine confirmation, so the engine is put in file mode and
                // RECORDING is set here. Other modes reach RECORDING through engine callbacks.
                if (mode == RecordingMode.STORE_ONLY) {
                    if (PythonControl.getInstance() != null) {
                        ensurePythonFileMode();
                    }
                    stateMachine.setState(ConnectionState.RECORDING);
                }
            }

            @Override
            public void onStopRecording() {
                Logger.info("LuSmartManager", "onStopRecording called");
                // Cleared so the UI shows no on-air status once the stream ends.
                onAirStatus = Status.NOT_SUPPORTED;
                RecordingMode currentMode = SmartManager.this.stateMachine.getMode();
                if (currentMode.isLiveEnabled()) {
                    liveManager.stop();
                    audioRouter.removeSink(liveManager);
                    audioRouter.setIfb(false, channelManager.getSelected().getIfbUrl());
                    camera.removeSink(liveManager);
                }

                if (currentMode.isStoreEnabled()) {
                    audioRouter.removeSink(mediaSink);
                    camera.removeSink(mediaSink);
                    // The path is read before stop, so the finished file can be matched to its
                    // upload record.
                    String finishedFilePath = mediaSink.getPath();
                    mediaSink.stop();
                    if (currentMode.equals(RecordingMode.STORE_AND_FORWARD)) {
                        storageManager.setForwarding(true);
                    }

                    final UploadItem storeItem = storageManager.getRecordByPath(finishedFilePath);
                    // An aborted recording's file is deleted. A complete one gets its final byte
                    // size saved, and in store-and-forward mode the engine is told that recording
                    // stopped.
                    if (recordingAborted) {
                        storageManager.deleteByPath(finishedFilePath);
                    } else {
                        if (currentMode == RecordingMode.STORE_AND_FORWARD) {
                            if (getPythonControl() != null) {
                                PythonControl.getInstance().stopRecording();
                            }
                        }
                        if (storeItem != null) {
                            storeItem.setTotalBytes(new File(finishedFilePath).length());
                            storageManager.saveRecord(storeItem);
                        }
                    }
                    // Live modes that also store a file hand it to scheduleUpload, even after an
                    // abort, when the record may be gone.
                    if (currentMode.isLiveEnabled()) {
                        scheduleUpload(storeItem);
                    }
                }

                if (!recordingAborted) {
                    if (settings.hasKey("Metadata")) {
                        metadataManager.setEndTime(SystemClock.uptimeMillis());
                        if (currentMode.isLiveEnabled()) {
                            metadataManager.setDuration(liveManager.getDuration());
                        }
                        if (currentMode == RecordingMode.STORE_AND_FORWARD) {
                            File f = new File(mediaSink.getPath());
                            metadataManager.setFileSize(f.length());
                            metadataManager.updateInfo();
                        }
                        // The final metadata file is written for every mode except STORE_ONLY and
                        // LIVE.
                        if (currentMode != RecordingMode.STORE_ONLY && currentMode != RecordingMode.LIVE) {
                            metadataManager.write(service, service.getStoredProfile());
                        }
                    }
                }
                Logger.info("LuSmartManager", "onStopRecording finished");
                // READY comes 100 ms later on the worker. Until then, setReadiness holds
                // RECORDING_STOPPED against anything but OFFLINE.
                postDelayedOnWorker(new Runnable() {
                    public void run() {
                        uiCallbacks.onStreamStopped();
                        stateMachine.setState(ConnectionState.READY);
                    }
                }, 100);
            }
        };
        // The machine is built with the worker from the constructor, which is not started yet.
        stateMachine = new StateMachine(stateListener, workerThread);
    }

    private void initSession() {
        // Runs on the worker posted by startCore. It starts the engine, the command reader, the
        // connection manager and audio in that order, then applies limits, the stored profile and
        // the metadata flag.
        resetState();
        initPythonEngine();
        initCoreCallbacks();
        Logger.info("LuSmartManager", "commandListener initialized");
        initConnectionManager();
        audioRouter.start();
        updateBandwidth();


        Logger.info("LuSmartManager", "LuSmart service initialized");
        // The second reset clears any state or license flag that callbacks set while the engine
        // and connection manager were coming up.
        resetState();
        initialized = true;
        // Runs after initialized is set, so the first network callback finds the session marked
        // ready.
        coreSession.updateConnectivity();

        int modeIndex = Integer.parseInt(settings.getStringPref("profile_mode", "0"));
        // For example, a stored "2" selects values()[2]. A value outside the enum's range throws
        // here and ends initSession.
        RecordingMode mode = RecordingMode.values()[modeIndex];
        applyProfile(mode, true);
        audioRouter.setProfile(mode);
        if (PythonControl.getInstance() != null) {
            PythonControl.getInstance().setMetadata(settings.hasKey("Metadata"));
        }

        // stopCoreAsync may have cleared coreRunning while setup was running, so the UI is reset
        // only if the session is still running.
        synchronized (stateLock) {
            if (coreRunning) {
                uiCallbacks.onReset();
            }
        }
    }

    /**
     * The "uploadLiveSessions" preference picks the action. "1" hands the item to the UI handler
     * after 4 s, "2" starts the storage upload directly after 5 s without the connection checks in
     * startUpload, and any other value schedules nothing.
     */
    private void scheduleUpload(final UploadItem item) {
        int mode = Integer.parseInt(settings.getStringPref("uploadLiveSessions", "0"));
        Runnable task;
        long delayMillis;
        switch (mode) {
            case 1:
                task = new Runnable() {
                    @Override
                    public void run() {
                        getHandler().onUploadItem(item);
                    }
                };
                delayMillis = 4000;
                break;
            case 2:
                task = new Runnable() {
                    @Override
                    public void run() {
                        storageManager.startUpload(item);
                    }
                };
                delayMillis = 5000;
                break;
            default:
                return;
        }
        // If no live worker exists at that moment, the task is dropped.
        postDelayedOnWorker(task, delayMillis);
    }

    private void parseChannelList(String channelList) {
        if (channelList == null) {
            return;
        }
        // Long channel lists arrive in chunks marked "//partial//" and closed with "//final//".
        if (channelList.endsWith("//partial//")) {
            // Strips the 11-character marker and keeps waiting for the rest. For example,
            // [{a}//partial// followed by ,{b}]//final// builds [{a},{b}], with the 9-character
            // final marker stripped the same way.
            channelBuffer += channelList.substring(0, channelList.length() - 11);

            return;
        }

        // A chunk with neither marker replaces the buffer, so any partial data received earlier is
        // discarded.
        channelBuffer = channelList.endsWith("//final//") ? channelBuffer + channelList.substring(0, channelList.length() - 9) : channelList;
        // An empty list triggers a license check, but parsing continues and the channel list is
        // still cleared.
        if (channelBuffer.equalsIgnoreCase("[]")) {
            Logger.warn("LuSmartManager", " checkLicense parseChannelUpdateInBackground");
            checkLicense2(null);
        }

        try {
            JSONArray array = new JSONArray(channelBuffer);
            channelManager.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject channel = array.getJSONObject(i);
                String channelName = channel.getString("name");
                String channelIds = channel.has("ids") ? channel.getJSONArray("ids").toString() : "[]";
                // The whole channel object is kept as extra data only when it has a
                // destination_name. The account comes from the first audio interface, if there is
                // one.
                String channelExtra = channel.has("destination_name") ? channel.toString() : "";
                String account = "";
                if (channel.has("audioInterfaces")){
                    JSONArray audioInterfacesArray = channel.getJSONArray("audioInterfaces");
                    if (audioInterfacesArray.length() > 0) {
                        JSONObject audioInterfacesObj = audioInterfacesArray.getJSONObject(0);
                        if (audioInterfacesObj.has("account")) {
                            account = audioInterfacesObj.getString("account");
                        }
                    }
                }

                // Channels of type videoReturn are logged and left out of the list.
                if (!channel.getString("type").equals("videoReturn")) {
                    ChannelConfig configToUpdate = null;
                    configToUpdate = new ChannelConfig(channelName, channel.getString("type"), channelIds, channelExtra, account);
                    channelManager.add(configToUpdate);
                } else {
                    Logger.error("LuSmartManager", channelName + " " + channel.getString("type"));
                }
            }
            // The saved active channel is selected and the new list committed. Any parse or lookup
            // failure restores the previous list instead.
            channelManager.select(settings.getActiveChannelId());
            channelManager.commit();
        } catch (Exception exception) {
            Logger.error("LuSmartManager", "Failed to parse channel list: " + exception.getLocalizedMessage());
            channelManager.restore();
        }

        // Cleared on success and on failure, so the next list starts from nothing.
        channelBuffer = "";
        Logger.debug("LuSmartManager", "updating gui on channel list change after parse");
        uiCallbacks.onChannelListChanged(channelManager.getChannels());
        String defaultChannel = settings.getActiveChannelId();
        // The default is selected again after the UI update. An empty saved id leaves the
        // selection as it is.
        if (!defaultChannel.isEmpty()) {
            channelManager.select(defaultChannel);
        }

        if (initialized) {
            settings.saveChannels(channelManager.getChannelData());
            if (PythonControl.getInstance() != null) {
                PythonControl.getInstance().setChannelId(channelManager.getSelected().getIds());
            }
        }
    }

    /**
     * Turns a bracketed, quoted list into plain names. For example, ["x.mp4", "y.mp4"] loses its
     * first character and last two, which gives "x.mp4", "y.mp4. The text is split on comma-space
     * and the quotes are removed, giving x.mp4 and y.mp4. A null or empty input gives an empty
     * list.
     */
    private List parseFileList(String json) {
        List<String> files = new ArrayList();
        if (json != null && !json.isEmpty()) {
            json = json.substring(1, json.length() - 2);
            String[] file = json.split(", ");
            for (String f : file) {
                files.add(f.replace("\"", ""));
            }
        }
        return files;
    }

    private void ensurePythonFileMode() {
        if (PythonControl.getInstance() == null) {
            return;
        }
        // Used when no live video standard applies: in STORE_ONLY, while forwarding, or before the
        // camera is configured.
        PythonControl.getInstance().setVideoStandard(PythonControl.QUALITY_NONE);
    }


    private void requestChannels() {
        Logger.debug("LuSmartManager", "Get channels from core called");
        if (PythonControl.getInstance() != null) {
            PythonControl.getInstance().requestChannelList();
        }
    }

    private void startRegistrationService() {
        Intent intent = new Intent(service, RegistrationIntentService.class);
        try {
            // A failure to start the service is only logged.
            service.startService(intent);
        } catch (Exception exception) {
            Logger.error("LuSmartManager", "Could not start SMR IntentService, error: " + exception.toString());
        }
    }

    private void resetState() {
        // Clears both the connection state and the cached license, so the next ONLINE goes through
        // CHECK_LICENSE unless the license is confirmed again.
        stateMachine.reset();
        licenseManager.clearLicensed();
    }

    @Override
    public void loadThumbnail(UploadItem item) {
        storageManager.loadThumbnail(item);
    }

    @Override
    public boolean importUri(Uri uri) {
        return storageManager.importUri(uri);
    }

    /**
     * Public wrapper that creates a new worker when needed, unlike postDelayedOnWorker.
     */
    public void runOnWorker(Runnable runnable) {
        dispatchOnWorker(runnable);
    }

    @Override
    public void declineBeFirstEvent() {
        // Sends the stored event code with "false" on its own request thread.
        new ServerRequestThread(getContext(), streamUrl, "false").start();
    }

    /**
     * Does not start a worker. A delayed task posted while no live worker exists is silently
     * dropped.
     */
    public void postDelayedOnWorker(Runnable runnable, long j) {
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.postDelayed(runnable, j);
        }
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStorePrefix(String prefix) {
        // A null prefix is ignored. A non-empty one gets a trailing underscore, so "cam1" becomes
        // "cam1_", while "" stays empty.
        if (prefix == null) {
            return;
        }
        if (!prefix.isEmpty()) {
            prefix = prefix + "_";
        }
        storageManager.setStorePrefix(prefix);
        String mmhqID = camera.getVideoFormat().getStoreId();
        String storePath = FileUtils.getLiveUPath(context) + File.separator;
        String infoFilePath = FileUtils.getInfoFilePath(context);
        if (PythonControl.getInstance() != null) {
            // The engine builds file names from the prefix plus "_store", the camera's store id
            // and ".3gp", inside the upload folder with a trailing separator.
            PythonControl.getInstance().setStorePaths(prefix, "_store" + mmhqID + ".3gp", storePath, infoFilePath);
        }
    }

    public void updateChannelList(List list) {
        settings.saveFavourites(list);
    }

    @Override
    public void toggleStreaming() {
        Logger.info("LuSmartManager", "onStreamButtonPressed");
        if (isActive()) {
            stopRecording(true);
        } else if (isReadyToStream()) {
            if (getRecordingMode() == RecordingMode.STORE_ONLY) {
                stateMachine.setState(ConnectionState.RECORDING_STARTED);
            } else {

                if (channelManager.getCount() == 0) {
                    uiCallbacks.showPopup(true, "Licence",
                            "Your device is not associated to any group.");
                    // Code 6 is sent to the button directly and is not stored in statusCode.
                    uiCallbacks.updateStreamButton(true, 6);
                    refreshChannels();
                    return;
                }
                startRecording(true);
            }
        } else {
            uiCallbacks.showPopup(true, "Stream", getStatusMessage());
        }
    }

    void onLocationChanged(Location location) {
        if (isActive()) {
            // Location goes to the engine only during an active stream in a live mode, formatted
            // with latitude, longitude and "None".
            if (getRecordingMode().isLiveEnabled()) {
                String msg = String.format(PythonControl.LOCATION_UPDATE_FORMAT,
                        location.getLatitude(),
                        location.getLongitude(), "None");
                if (PythonControl.getInstance() != null) {
                    PythonControl.getInstance().sendMetadataUpdate(msg);
                }
            }
        }
    }

    void setAudioMonitoring(final boolean isMonitoringEnabled) {
        runOnWorker(new Runnable() {
            // Monitoring changes are posted to the worker so they follow any audio work already
            // queued there.
            public void run() {
                audioRouter.setMonitoring(isMonitoringEnabled);
            }
        });
    }

    @Override
    public ChannelConfig getConfig() {
        return channelManager.getSelected();
    }

    public void setHipriEnabled(boolean enabled) {
        coreSession.setHipriEnabled(enabled);
    }

    /**
     * Takes the general limit and caps it at 700 on a virtual channel unless unlimited is set, and
     * at 5000 when transparent streaming is on. For example, 2000 on a limited virtual channel
     * becomes 700, and the transparent cap keeps it at 700. The mobile and wifi limits are passed
     * through unchanged.
     */
    void updateBandwidth() {
        int generalBandwidth = settings.getGeneralBandwidthLimit();
        Logger.debug("BANDWIDTH", "generalBandwidth: general: " + generalBandwidth);
        if (channelManager.isVirtual()) {
            if (!settings.isVirtualUnlimited()) {
                generalBandwidth = Math.min(generalBandwidth, 700);
                Logger.debug("BANDWIDTH", "generalBandwidth: virt: " + generalBandwidth);
            }
        }

        if (settings.isTransparentStreamEnabled()) {
            generalBandwidth = Math.min(generalBandwidth, 5000);
            Logger.debug("BANDWIDTH", "generalBandwidth: tranp: " + generalBandwidth);
        }
        if (PythonControl.getInstance() != null) {
            PythonControl.getInstance().setBandwidthLimit(generalBandwidth, settings.getMobileBandwidthLimit(), settings.getWifiBandwidthLimit());
        }
    }

    @Override
    public int getViewerCount() {
        return viewerCount;
    }

    @Override
    public boolean isActive() {
        // Only RECORDING_STARTED and RECORDING count as active. RECORDING_STOPPED does not.
        switch (getService()) {
            case RECORDING_STARTED:
            case RECORDING:
                return true;
            default:
                return false;
        }
    }

    void configureEncoder(boolean isEncoding) {
        PythonControl pythonControl = getPythonControl();
        if (pythonControl != null) {
            // Sends the metadata flag, then the prompt setting and the saved metadata as JSON.
            pythonControl.setMetadata(isEncoding);
            pythonControl.sendMetadataDetails(isEncoding, settings.isMetadataPrompt(),
                    ReportInfo.toJson(settings.loadMetadata()));
        }
    }

    @Override
    public ConnectionState getService() {
        return stateMachine.getState();
    }

    /**
     * Claims the running flag under the lock, then starts a worker unless one is already alive.
     * The worker must be started so it has a handler before initSession is posted.
     */
    public void startCore() {
        Logger.info("LuSmartManager", "start core called");
        // Both flags are checked and set under the lock. A start during a stop, or a second start,
        // is refused.
        synchronized (stateLock) {
            if (stopping) {
                Logger.warn("LuSmartManager", "start blocked: stop in progress");
                return;
            }
            if (coreRunning) {
                Logger.warn("LuSmartManager", "start already called");
                return;
            }
            coreRunning = true;
        }
        // A live worker is reused. startThread ignores a worker that is already started, and only
        // a new worker is started here.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new WorkerThread();
            workerThread.startThread();
        }
        // The machine is reset and rebound before initSession is posted, so no state work lands on
        // an old dispatcher.
        stateMachine.reset();

        stateMachine.setDispatcher(workerThread);
        // Returns before setup finishes. initSession runs later on the worker.
        workerThread.post(() -> initSession());
    }

    /**
     * Despite its name, this runs the whole teardown on the calling thread and blocks in
     * stopThread's join until the worker exits. onFinish runs on the caller afterwards.
     */
    void stopCoreAsync(Runnable onFinish) {
        boolean needStop;
        synchronized (stateLock) {
            if (!coreRunning) {
                // When no session is running, the flags are cleared and onFinish still runs.
                needStop = false;
            } else {
                if (stopping) {
                    // A second call made while a stop is in progress returns without running its
                    // own onFinish.
                    return;
                }
                stopping = true;
                needStop = true;
            }
        }

        if (!needStop) {
            synchronized (stateLock) {
                coreRunning = false;
                stopping = false;
            }
            if (onFinish != null) {
                onFinish.run();
            }
            return;
        }

        Logger.info("LuSmartManager", "STOP BEGIN");
        // The worker is captured before teardown so that the same thread is stopped and joined
        // below.
        final WorkerThread wt = workerThread;

        PythonControl pythonControl = getPythonControl();
        if (pythonControl != null) {
            pythonControl.stopPython();
        }

        if (coreController != null) {
            coreController.stop();
            coreController = null;
        }
        if (coreSession != null) {
            coreSession.stop(service);
        }
        // Reset before the worker stops, so state work queued by the reset is discarded along with
        // the rest of the queue.
        stateMachine.reset();

        if (wt != null) {
            // stopThread removes every queued and delayed message, which includes busyTask-style
            // timers such as ipTimeoutTask.
            wt.stopThread();
            workerThread = null;
        }
        synchronized (stateLock) {
            coreRunning = false;
            stopping = false;
        }
        Logger.info("LuSmartManager", "STOP DONE");
        // Cleared so the next run's first ONLINE triggers a licence check and the first-online
        // init again.
        this.coreReady.set(false);
        firstOnline = true;
        // parseChannelList stops persisting channels until the next initSession finishes.
        initialized = false;
        if (onFinish != null) {
            onFinish.run();
        }
    }

    @Override
    public boolean isMicMuted() {
        return audioRouter.isMicMuted();
    }

    public void checkLicense2(LicenseCheckCallback licenseCheckListener) {
        Logger.warn("LuSmartManager", " checkLicense checkLicense");
        // Logs, then delegates. Passing null means nobody is called back.
        licenseManager.checkLicense(licenseCheckListener);
    }

    public void updateStreamingState() {
        // A live video standard and store paths are sent only outside STORE_ONLY, with a
        // configured camera and no forwarding. Otherwise the engine is put in file mode.
        if (getRecordingMode() != RecordingMode.STORE_ONLY
                && camera.isConfigured() && !storageManager.isForwarding()) {
            VideoFormat format = camera.getVideoFormat();
            String mmmhFormatString = format.getMmhFormat();
            String mmhqStoreID = format.getStoreId();
            // The storage folder follows the camera's store id, so a format change moves new files
            // to a different folder.
            storageManager.setFolder(mmhqStoreID);
            Logger.info("LuSmartManager", "compute mmh format string: " + mmmhFormatString);
            if (PythonControl.getInstance() != null) {
                PythonControl.getInstance().setVideoStandard(mmmhFormatString);

                String mmhqParams = "_store" + mmhqStoreID + ".3gp";
                String folderPath = FileUtils.getLiveUPath(context) + File.separator;
                String logFilePath = FileUtils.getInfoFilePath(context);
                PythonControl.getInstance().setStorePaths(storageManager.getStorePrefix(), mmhqParams, folderPath, logFilePath);
            }
        } else {
            ensurePythonFileMode();
        }
    }

    void stopRecording(boolean fromUserInteraction) {
        Logger.info("LuSmartManager", "Stop recording");
        // A user stop in a mode with streaming only asks the engine to stop. The engine then calls
        // stopStreaming, which comes back with false and sets RECORDING_STOPPED. Engine or
        // STORE_ONLY stops change the state immediately.
        if (!fromUserInteraction || getRecordingMode() == RecordingMode.STORE_ONLY) {

            stateMachine.setState(ConnectionState.RECORDING_STOPPED);
        } else {
            if (getPythonControl() != null) {
                PythonControl.getInstance().stopStream();
            }
        }
        // Runs after either path, so the engine's mode or paths follow the current profile.
        updateStreamingState();
    }

    @Override
    public void setForwardingMode(boolean z) {
        this.forwardingMode = z;
    }

    void setChannel(ChannelConfig config) {
        channelManager.setChannel(config);
    }

    public String getDefaultChannel() {
        return settings.getActiveChannelId();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void setAudioSource(int audioSource) {
        audioRouter.setAudioSource(audioSource);
    }

    public List getChannelSet() {
        return settings.getFavourites();
    }

    @Override
    public void addCallback(Callback callback) {
        uiCallbacks.addListener(callback);
    }

    @Override
    public boolean isForwardingMode() {
        return forwardingMode;
    }

    @Override
    public void setItemStorage(UploadItem item, int index) {
        storageManager.setItemStorage(item, index);
    }

    public PythonControl getPythonControl() {
        return PythonControl.getInstance();
    }

    @Override
    public Status getStatus() {
        return onAirStatus;
    }

    @Override
    public void setMicGain(float gain) {
        audioRouter.setMicGain(gain);
    }

    @Override
    public void cancelItem(UploadItem item) {
        storageManager.cancelItem(item);
    }

    @Override
    public void addObserver(LicenseSendCallback licenseSendCallback) {

        // Until the first online state, the callback is kept and applied later.
        if (LicensingMode.isHub(service) && firstOnline) {
            pendingAction = licenseSendCallback;
        } else if (LicensingMode.isHub(service) || LicensingMode.isManaged(service)) {

            licenseManager.addObserver(licenseSendCallback);
        }
    }

    public ListenerBroadcaster getHandler() {
        return uiCallbacks;
    }

    @Override
    public void onLicenseActivated() {
        // License activation repeats the online init, so the channel list and configuration are
        // requested again.
        runOnWorker(onlineInitTask);
    }

    @Override
    public int getCount() {
        return storageManager.getCount();
    }

    @Override
    public void setItemListener(UploadListener listener) {
        storageManager.setItemListener(listener);
    }

    @Override
    public void onFileLimitReached() {
        // Both sinks are detached first, so nothing more is written to the full file. Then the
        // stream is stopped through the user path if the mode stores files.
        audioRouter.removeSink(mediaSink);
        camera.removeSink(mediaSink);
        if (stateMachine.getMode().isStoreEnabled()) {
            stopRecording(true);
        }
        uiCallbacks.showPopup(true, "File Storage", "File size limit has been reached");
    }

    @Override
    public RecordingMode getRecordingMode() {
        return stateMachine.getMode();
    }

    @Override
    public void onInventoryNameChanged(final String name) {
        Logger.info("LuSmartManager", "onInventoryChange");
        Logger.debug("LuSmartManager", "Get channels from core from oninventorychange " + name);
        // The listener set by setPolicy is called on the UI handler. If none is set, only the
        // upload queue check runs.
        uiCallbacks.post(new Runnable() {
            public void run() {
                if (inventoryListener != null) {
                    inventoryListener.onInventoryNameChanged(name);
                }
            }
        });

        storageManager.triggerQueueCheck();
    }

    @Override
    public UploadItem findItemById(long id) {
        return storageManager.findItemById(id);
    }

    @Override
    public void removeObserver(LicenseSendCallback licenseSendCallback) {

        // Follows the same parking rule as addObserver. pendingInitTask decides from the "adhoc"
        // preference whether the parked callback is added or removed.
        if (LicensingMode.isHub(service) && firstOnline) {
            pendingAction = licenseSendCallback;
        } else if (LicensingMode.isHub(service) || LicensingMode.isManaged(service)) {

            licenseManager.removeObserver(licenseSendCallback);
        }
    }

    @Override
    public int getBytesSent() {
        return bytesSent;
    }

    @Override
    public boolean deleteItem(UploadItem item) {
        return storageManager.deleteItem(item);
    }

    @Override
    public void saveRecord(UploadItem item) {
        storageManager.saveRecord(item);
    }

    @Override
    public void setPortrait(boolean enable) {
        this.liveManager.setPortraitMode(enable);
        uiCallbacks.setPortrait(enable);
    }

    @Override
    public void setFrontCamera(boolean front) {
        uiCallbacks.setFrontCamera(front);
    }

    @Override
    public List findItemsByTags(HashMap tags) {
        return storageManager.findItemsByTags(tags);
    }

    @Override
    public int getStorageSizeGb() {
        return storageManager.getStorageSizeGb();
    }

    /**
     * The stream is stopped before resources are released. The audio router is released on the worker
     * so it follows queued audio work.
     */
    void onDestroyCore() throws IOException {
        // The engine stop comes first, then stopRecording(false) sets RECORDING_STOPPED directly,
        // so the recorder and live streamer are detached by the state listener.
        if (isActive()) {
            if (getPythonControl() != null) {
                PythonControl.getInstance().stopStream();
            }
            stopRecording(false);
        }

        Logger.info("LuSmartManager", "onDestroy");
        channelManager.release();
        metadataManager.release();
        storageManager.shutdown();

        // The release is posted through dispatchOnWorker, which creates a worker if none is alive.
        // quitSafely below still lets it run, because messages already due are delivered before
        // the looper exits.
        runOnWorker(new Runnable() {
            public void run() {
                audioRouter.release();
            }
        });

        // coreRunning is cleared before releaseCore, so network callbacks that arrive during
        // teardown are ignored.
        if (coreRunning) {
            coreRunning = false;
            releaseCore();
        }
        workerThread.quitSafely();
    }

    @Override
    public void setItemFolder(UploadItem uploadItem, String str) {

        storageManager.setItemFolder(uploadItem, str);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setMicMuted(boolean muted) {
        audioRouter.setMicMuted(muted);
    }

    @Override
    public void setIfbEnabled(boolean enabled) {
        audioRouter.setIfbEnabled(enabled);
    }

    @Override
    public void onChannelChanged(String channelName) {
        // The engine is told first, then the upload queue is rechecked and the selection
        // persisted. Bandwidth is recomputed because a virtual channel caps it.
        if (getPythonControl() != null) {
            PythonControl.getInstance().selectChannel(channelName);
        }
        storageManager.triggerQueueCheck();

        channelManager.select(channelName);
        settings.setActiveChannelIdentifier(channelName);
        updateBandwidth();
        uiCallbacks.onActiveChannelChanged(channelManager.getSelected());
    }

    @Override
    public void switchProfile(RecordingMode recordingMode) {
        Logger.info("LuSmartManager", "onSwitchProfilePressed");

        // Profile switches are ignored during an active stream.
        if (isActive()) {
            return;
        }

        applyProfile(recordingMode, true);
        uiCallbacks.onServiceInfoUpdated(getRecordingMode());
    }

    @Override
    public void setPolicy(LicenseStateListener licenseStateListener) {
        inventoryListener = licenseStateListener;
    }

    @Override
    public void setConfigOverride(ChannelConfig config) {
        channelManager.setOverride(config);
    }

    @Override
    public void removeCallback(Callback callback) {
        uiCallbacks.removeListener(callback);
    }

    @Override
    public boolean isForwarding() {
        return storageManager.isForwarding();
    }

    @Override
    public void acceptBeFirstEvent() {
        // An active stream is stopped through the user path before the stored code is sent with
        // "true".
        if (isActive()) {
            stopRecording(true);
        }
        new ServerRequestThread(getContext(), streamUrl, "true").start();
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        updateStreamingState();
        uiCallbacks.onNetworkChanged(connected);
    }

    @Override
    public Set getChannels() {
        return channelManager.getChannels();
    }

    @Override
    public int getAudioSource() {
        return audioRouter.getAudioSource();
    }

    @Override
    public void refreshChannels() {
        Logger.debug("LuSmartManager", "Get channels from core from API");
        requestChannels();
    }

    /** Whole seconds since the session started, as the main screen's timer shows them. */
    @Override
    public long getTimestamp() {
        // For example, a session that started 125500 ms ago shows 125, because integer division
        // drops the fraction. Outside an active stream it shows 0.
        return isActive() ? (SystemClock.elapsedRealtime() - sessionStart) / 1000 : 0;
    }

    @Override
    public void setIfbLowDelay(boolean lowDelay) {
        audioRouter.setIfbLowDelay(lowDelay);
    }

    @Override
    public boolean startUpload(UploadItem item) {
        // Refuses an upload with no connection manager, with no connection, or while the license
        // is missing or still being checked. Otherwise the storage manager's result is returned.
        if (coreSession == null) {
            return false;
        }
        if (!coreSession.isConnected()) {
            return false;
        }
        if (stateMachine.getState() == ConnectionState.ONLINE_NO_LICENSE || stateMachine.getState() == ConnectionState.CHECK_LICENSE) {
            return false;
        }
        return storageManager.startUpload(item);
    }

    @Override
    public AudioRouter.RouteState getRouteState() {
        return audioRouter.getRouteState();
    }

    public void cancelWorkerCallback(Runnable runnable) {
        // Expects a worker to exist. Removes only queued runs of this exact runnable.
        workerThread.cancelCallback(runnable);
    }

    @Override
    public boolean isReadyToStream() {
        // Only READY counts. CHECK_LICENSE, ONLINE and the recording states do not.
        switch (getService()) {
            case READY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isConnected() {
        return coreSession != null && coreSession.isConnected();
    }

    @Override
    public void stopCore() {
        stopCoreAsync(null);
    }

    @Override
    public void disconnect() {
        if (isActive()) {
            stopRecording(true);
        }
    }

    /** A "be first" event: its code is what accept (refresh) and decline (clearSession) answer. */
    @Override
    public void onBeFirstEvent(String title, String info, String code) {
        // The code is kept until the user answers. acceptBeFirstEvent sends it with "true" and
        // declineBeFirstEvent with "false".
        streamUrl = code;
        uiCallbacks.onBeFirstEvent(title, info);
    }

    /** The user confirmed the channel change the engine asked about. */
    @Override
    public void confirmVirtualChannel(String channel) {
        if (PythonControl.getInstance() != null) {
            PythonControl.getInstance().confirmVirtualChannel(channel);
        }
    }

    @Override
    public String getStorePrefix() {
        return storageManager.getStorePrefix();
    }

    public int getBitrate() {
        return liveManager.getMeasuredBitrate();
    }

    /**
     * A HandlerThread whose Handler exists only after startThread. post, postDelayed and
     * cancelCallback do nothing while the handler is null, so work posted before the start, or
     * after the stop, is dropped.
     */
    static class WorkerThread extends HandlerThread {
        private Handler handler;

        private boolean started = false;

        WorkerThread() {
            // The second argument is the thread priority of the looper thread.
            super("BackgroundHandlerThread", -4);
        }

        void cancelCallback(Runnable runnable) {
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }

        void post(Runnable runnable) {
            if (handler != null) {
                handler.post(runnable);
            }
        }

        void postDelayed(Runnable runnable, long j) {
            if (handler != null) {
                handler.postDelayed(runnable, j);
            }
        }

        /**
         * Synchronized with startThread, so a stop cannot interleave with a start. Queued work is
         * cleared first, so quitSafely has nothing left to deliver.
         */
        synchronized void stopThread() {
            if (!started) {
                return;
            }

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            quitSafely();
            try {
                // Waits for the looper thread to exit. An interrupt ends the wait early without
                // being reported.
                join();
            } catch (InterruptedException ignored) {

            }
            handler = null;
            // A Java thread cannot be started a second time, so after this a new WorkerThread must
            // be created. dispatchOnWorker and startCore both do that rather than restart this
            // one.
            started = false;
        }

        synchronized void startThread() {
            if (started) {
                return;
            }
            start();
            // getLooper blocks until the started thread has prepared its looper, so the handler is
            // bound to a live queue.
            handler = new Handler(getLooper());
            started = true;
        }
    }
}
