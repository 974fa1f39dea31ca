package com.lu.smartHD.sdk.python;

import app.log.Logger;

import app.db.BackendAddress;
import app.db.BackendPreset;
import app.connection.ConnectionType;
import app.metadata.FileUtils;
import app.python.DeviceIdentity;
import app.python.PythonFileUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lu.smartHD.sdk.service.LiveUSdkService;

import java.io.IOException;

public class PythonControl {

    private static PythonControl instance;

    static {
        try {
            System.loadLibrary("native");
        } catch (Exception | UnsatisfiedLinkError e) {
        }
    }

    public static String TAG = "PythonControl";
    private String pythonPath;
    private Thread pythonThread;
    private String mainScript;
    private PythonFileUtils pythonFiles;
    private PythonBatteryLevelListener batteryListener;
    private DeviceIdentity pythonBridge;

    public static String STANDARD_PAL = "PAL";

    public static String STANDARD_NTSC = "NTSC";

    public static String QUALITY_HD720P50 = "HD720p50";
    public static String QUALITY_HD720P60 = "HD720p60";
    public static String QUALITY_HD1080P50 = "HD1080p50";
    public static String QUALITY_HD1080P60 = "HD1080p60";
    public static String QUALITY_HD1080I50 = "HD1080i50";
    public static String QUALITY_HD1080I60 = "HD1080i60";
    public static String QUALITY_SDHD720P50 = "SDHD720p50";
    public static String QUALITY_SDHD720P60 = "SDHD720p60";
    public static String QUALITY_NONE = "NONE";

    public static String LOCATION_UPDATE_FORMAT = "{ 'update': { \"location\" : { \"latitude\": %1$f, \"longitude\": %2$f, \"address\": %3$s}} }";

    public void setProfile(String profile) {
        executeCommand("import boss100.ipc ; boss100.ipc.setProfile( boss100.tongue." + profile + " )");
    }

    public void sendLicense(boolean isAdhoc, String license) {
        if (isAdhoc) {
            executeCommand("import boss100.ipc; boss100.ipc.sendAdhocLicense( adhocLicense = " + license + ")");
        } else {
            executeCommand("import boss100.ipc; boss100.ipc.sendPermanentLicense( permanentLicense = " + license + ")");
        }
    }

    public void sendMetadataDetails(boolean enabled, boolean promptEnabled, String metadataValues) {
        executeCommand("import boss100.ipc; boss100.ipc.setMetadataDetails( enabled= " + (enabled ? "True" : "False")
                + ", promptEnabled= " + (promptEnabled ? "True" : "False") + ", metadataValues= " + metadataValues + " )");
    }

    public void sendMmhMessage(String message, String username, String name, String phone) {
        sendMMHFormat(message, username, name, phone);
    }

    public void sendInitiationRequest(String clientName) {
        executeCommand("import boss100.ipc; boss100.ipc.sendInitiationRequest( " + clientName + ")");
    }

    public void sendMetadataUpdate(String metadata) {
        Logger.info(TAG, "sendMetadataUpdate: sending update: " + metadata);
        executeCommand("import boss100.ipc; boss100.ipc.sendMetadataUpdated( metadataUpdate= " + metadata + ")");
    }

    public void sendSmr(String smr) {
        Logger.debug(TAG, "sendSMR: sending smr: " + smr);
        executeCommand("import boss100.ipc; boss100.ipc.sendSMR( smr = " + smr + ")");
    }

    public void setBandwidthLimit(int min, int start, int max) {
        executeCommand("from profiles.iosconfig import setLimitBandwith; " + "setLimitBandwith( " + min + ", " + start +
                ", " + max + " );");
    }

    public void setChannelId(String channel) {
        Logger.info(TAG, "set channelId" + channel);
        setChannelIds(channel);
    }

    public void setDelay(int delay) {
        executeCommand("import boss100.ipc; boss100.ipc.setDelay( " + delay + " )");
    }

    public void setFilesUploadQueue(String upload_queue) {
        executeCommand("import boss100.ipc; boss100.ipc.setFilesUploadFilesInQueue ( filesInQueue = " + pythonString(upload_queue) + " )");
    }

    public void setHeadset(boolean isHeadset) {
        setHeadsetStatus(isHeadset);
    }

    public void setIfbDelay(String ifbDelay) {
        executeCommand("import boss100.ipc; boss100.ipc.setIfbDelay( " + ifbDelay + " )");
    }

    public void setMetadata(boolean isEnabled) {
        setMetadataOn(isEnabled);
    }

    public void setVirtualChannel(String channelName) {
        executeCommand("import ios.gui.ipc; import boss100.actions; boss100.ipc.setVirtualChannel(" + pythonString(channelName) + ")");
    }

    public void setDestination(String destination) {
        executeCommand("import ios.gui.ipc; import boss100.actions; boss100.ipc.setDestination(" + pythonString(destination) + ")");
    }

    public void setVideoQuality(String videoQuality) {
        executeCommand("import boss100.ipc ; boss100.ipc.setVideoQuality(" + pythonString(videoQuality) + ")");
    }

    public void setVideoStandard(String videoStandard) {
        executeCommand("import boss100.actions; boss100.actions.setVideoStandard(" + pythonString(videoStandard) + ")");
    }

    public void startStream(String session_id) {
        if ((session_id != null) && !session_id.isEmpty()) {
            executeCommand("import boss100.ipc; boss100.ipc.stream(externalInformation={'session-id':" + pythonString(session_id) + "})");
        } else {
            executeCommand("import boss100.ipc; boss100.ipc.stream(externalInformation={})");
        }
    }

    public static PythonControl getInstance() {
        return instance;
    }

    public synchronized void start() {
        createPythonThread();
        pythonThread.start();
    }

    public void stopStream() {
        executeCommand("import boss100.ipc; boss100.ipc.stop()");
    }

    public void stopRecording() {
        executeCommand("import boss100.actions; boss100.actions.stopRecording()");
    }

    public void stopPlayback() {
        stopStream();
    }

    public void setInterfaces(String[] interfaces) {
        updateInterfaces(interfaces);
    }

    public void confirmVirtualChannel(String channel) {
        Logger.info(TAG, "confirmSetVirtual channel " + channel);
        executeCommand("import boss100.ipc; boss100.ipc.virtualChannelChangeConfirmed( " + pythonString(channel) + ")");
    }

    public void listDirectoryResponse(String serviceToken) {
        executeCommand("import boss100.ipc; boss100.ipc.filesUploadListDirectoryResponse ( listDirectory = " + serviceToken + " )");
    }

    public void requestChannelList() {
        executeCommand("import boss100.ipc; boss100.ipc.getChannelList()");
    }

    public void requestDefaultConfiguration() {
        executeCommand("import boss100.ipc; boss100.ipc.getDefaultConfiguration()");
    }

    public void requestIfbConfiguration() {
        executeCommand("import boss100.ipc; boss100.ipc.getIfbConfiguration()");
    }

    public void requestLicenseStatus() {
        executeCommand("import boss100.ipc; boss100.ipc.getLicenseStatus()");
    }

    public void requestUnitDetails() {
        executeCommand("import boss100.ipc; boss100.ipc.getUnitDetails()");
    }

    public void requestUnitName() {
        executeCommand("import boss100.ipc; boss100.ipc.getUnitName()");
    }

    public void setDeviceName(String unitName) {
        executeCommand("import boss100.ipc; boss100.ipc.setDeviceName( " + pythonString(unitName) + " )");
    }

    public void selectChannel(String channelName) {
        executeCommand("import boss100.ipc; boss100.ipc.setActiveChannelIdentifier( " + pythonString(channelName) + " )");
    }

    public void setStorePaths(String prefix, String suffix, String directory, String infoFile) {
        executeCommand("import boss100.ipc; boss100.ipc.setStorePaths( prefix= " + pythonString(prefix) + ", suffix= "
                + pythonString(suffix) + ", directory= " + pythonString(directory) + ", infoFile= " + pythonString(infoFile) + " )");
    }

    public void cancelUpload() {
        executeCommand("import boss100.ipc; boss100.ipc.cancelTransferFileToMMH()");
    }

    public void requestFileTransfer(String filename) {
        executeCommand("import boss100.ipc ; boss100.ipc.requestTransferFileToMMH( " + pythonString(filename) + " )");
    }

    public void sendAvailabilityChange(ConnectionType connectionType) {
        executeCommand("import ios.beehive.ipc; ios.beehive.ipc.availabilityChange( " + pythonString(connectionType.toString()) + " )");
    }

    private static String pythonString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x7f) {
                        sb.append(String.format("\\x%02x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    public void sendModemSocketBounded() {
        executeCommand("import ios.beehive.ipc; ios.beehive.ipc.modemSocketBounded( )");
    }

    private void initPlaceholder() {
    }

    private void createPythonThread() {
        this.pythonThread = new Thread(() -> runPython(), "LuPythonThread");
    }

    private void runPython() {
        try {
            startPython(pythonFiles.getPythonHomeZipPath(), pythonFiles.getDir("pythonhome"), mainScript, pythonPath, pythonBridge.serviceToken);
        } catch (Exception e) {
            Logger.error(TAG, "Python start failed", e);
        }
    }

    public synchronized void stopPython() {
        executeCommand("import ios.launcher.ipc; ios.launcher.ipc.stopEgg()");
        executeCommand("terminate");
        pythonThread = null;
    }

    private static BackendAddress getBackendAddress(LiveUSdkService sdkService) {
        BackendAddress backendAddress = null;
        try {
            backendAddress = sdkService.getActiveAddress();
        } catch (Exception e) {
            // Continue with fallback defaults.
        }
        if (backendAddress == null) {
            Logger.warning(TAG, "BackendAddress is null, using fallback defaults");
            backendAddress = new BackendAddress();
            backendAddress.setLuc(BackendPreset.CENTRAL.url);
            backendAddress.setHub(BackendPreset.CENTRAL.hubs);
        }
        return backendAddress;
    }

    private void initPythonFiles(Context context) throws IOException {
        Logger.info(TAG, "Init python files&dirs");
        pythonFiles = new PythonFileUtils(context);
        pythonFiles.extractZips();
        pythonFiles.copyPythonHome();
        pythonFiles.copyCaCertificates();
        Logger.info(TAG, "All python files&dirs initialized");
    }

    private void initPythonBridge(Context context) {
        pythonBridge = new DeviceIdentity(context);
    }

    private void initBatteryListener(Context context) {
        batteryListener = PythonBatteryLevelListener.create(context);
    }

    public static void init(LiveUSdkService context) throws IOException {
        if (instance == null) {
            instance = new PythonControl(context);
        }
    }

    private PythonControl(LiveUSdkService sdkService) throws IOException {
        stopPython();
        initPythonFiles(sdkService);
        configurePython(sdkService);
        initPythonBridge(sdkService);
        initPlaceholder();
        initBatteryListener(sdkService);
    }

    public static String QUALITY_HD1080P = "HD1080p";

    private void configurePython(LiveUSdkService sdkService) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sdkService);
        BackendAddress backendAddress = getBackendAddress(sdkService);
        String luc = backendAddress.getLuc();
        String hub = backendAddress.getHub();
        if (luc == null || luc.trim().isEmpty()) {
            luc = BackendPreset.CENTRAL.url;
        }
        if (hub == null || hub.trim().isEmpty()) {
            hub = BackendPreset.CENTRAL.hubs;
        }

        StringBuffer commandBuilder = new StringBuffer();
        commandBuilder.append("PYTHON_EMBEDDER_DOCUMENTS_DIRECTORY='")
                .append(pythonFiles.getDir("docs"))
                .append("'\n")
                .append("PYTHON_EMBEDDER_TEMPORARY_DIRECTORY='")
                .append(pythonFiles.getDir("temp"))
                .append("'\n")
                .append("PYTHON_EMBEDDER_LOGS_DIRECTORY='")
                .append(pythonFiles.getDir("logs"))
                .append("'\n")
                .append("PYTHON_EMBEDDER_RELAY_PORT=")
                .append(49555)
                .append("\n")
                .append("PYTHON_EMBEDDER_PYTHONPATH=[");
        for (String path : pythonFiles.getZipPaths()) {
            commandBuilder.append("'").append(path).append("',");
        }
        commandBuilder.deleteCharAt(commandBuilder.length() - 1);

        commandBuilder
                .append("]\n")
                .append("PYTHON_EMBEDDER_MAIN=\"\"\"")
                .append("import ios.main;")
                .append("ios.main.Main(documentsDirectory=PYTHON_EMBEDDER_DOCUMENTS_DIRECTORY,")
                .append("temporaryDirectory=PYTHON_EMBEDDER_TEMPORARY_DIRECTORY,")
                .append("logsDirectory=PYTHON_EMBEDDER_LOGS_DIRECTORY,")
                .append("audioPort=").append(13402).append(",")
                .append("videoPort=").append(13400).append(",")
                .append("videoFormat='").append(QUALITY_HD720P60).append("',")
                .append("phoneModel='").append(android.os.Build.MODEL).append("',")
                .append("backend_url='").append(FileUtils.getOrigin(luc)).append("',")
                .append("hubsAddressesOverride='").append(hub).append("',");

        String liveuPath = FileUtils.getLiveUPath(sdkService);
        if (liveuPath == null || liveuPath.trim().isEmpty()) {
            liveuPath = sdkService.getFilesDir().getAbsolutePath();
            Logger.warning(TAG, "LiveU folder not ready, fallback=" + liveuPath);
        }
        liveuPath = liveuPath.replace("'", "\\'");

        commandBuilder.append("storeAndForwardDirectory='").append(liveuPath).append("'")
                .append(",pythonLoggerLevel='logging.DEBUG')")
                .append("\"\"\"");

        mainScript = commandBuilder.toString();
        pythonPath = pythonFiles.readEmbedderScript();
        Logger.info(TAG, "Python init backend luc=" + luc + " hub=" + hub);
    }

    public synchronized boolean shutdown() {
        if (pythonThread == null) {
            return true;
        }
        // stopPython() clears the thread field, so keep a reference to wait on
        Thread thread = pythonThread;

        batteryListener.stop();

        stopPython();
        try {
            thread.join(15 * 1000);
        } catch (InterruptedException e) {
            Logger.error(TAG, "Interrupted while waiting for python shutdown");
        }

        if (thread.isAlive()) {
            Logger.error(TAG, "Python did not shutdown cleanly");
            pythonThread = thread;
            return false;
        } else {
            pythonThread = null;
            instance = null;
            Logger.info(TAG, "Python fully terminated");
            return true;
        }
    }

    public void executeCommand(String command) {
        sendCommand(command);
    }

    private native void startPython(String pythonHomeZipPath, String pythonHomeDir, String entryScript, String embedderScript, String hexEncodedAddress);

    private native int sendCommand(String command);

    private native void updateInterfaces(String[]  interfaces);

    private native void setChannelIds(String channelId);

    private native void setMetadataOn(boolean metadata);

    private native void setHeadsetStatus(boolean headset);

    private native int sendMMHFormat(String message, String username, String name, String phone);

}
