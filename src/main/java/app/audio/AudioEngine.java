package app.audio;

import android.content.Context;
import android.media.AudioManager;

import java.util.Locale;

import app.sip.VoipClient;

/**
 * The engine behind VoipClient: holds the account, runs AccountInitializer on start, keeps the
 * event lines that getCallInfo hands out, and drives CallManager for registration and calls.
 */
public final class AudioEngine {
    public static int stopMode = 0;
    public static int exitState = 0;

    public AppContext appContext = null;
    public Context context = null;
    public VoipClient client = null;
    public CallManager callManager = null;
    public WebphoneMainThread maintThread = null;
    public Locale locale = null;
    public int[] counters = null;
    public int initState = 0;
    public int initSource = 0;
    public int shutdownLevel = 0;
    public long lastResetTime = 0;
    public boolean started = false;
    public boolean stopRequested = false;
    /** The received (played) audio is muted. */
    public boolean playbackMuted = false;

    public String serverAddress = "";
    public String server = "";
    public String userName = "";
    public String authUserName = "";
    public String sipUserName = "";
    public String displayName = "";
    public String password = "";
    public String callTo = "";
    public String destination = "";
    public String callerId = "";
    public String lastError = "";
    public String preferredCodec = "";
    public String codecList = "";
    public String callOption = "";
    public String boundAddress = "";
    public String outboundProxy = "";
    public String proxyAddress = "";
    public String proxy = "";
    public String proxyIp = "";
    public String proxyName = "";
    public int proxyPort = 0;
    public String currentServer = "";
    public String currentServerIp = "";
    public int currentServerPort = 0;
    public String secondaryHost = "";
    public String secondaryIp = "";
    public int secondaryPort = 0;
    public String tunnelHost = "";
    public String tunnelIp = "";
    public int tunnelPort = 0;
    public String firstOverride = "";
    public String secondOverride = "";
    public String thirdOverride = "";
    public String fourthOverride = "";
    public boolean hasAutoCall = false;
    public boolean compact = false;
    public boolean compactEffective = false;
    public boolean capabilityRequest = false;
    public boolean natKeepAlive = false;
    public boolean specialMode = false;
    public int registerMode = 0;
    public String key = "";
    public String localHost = "";
    public int localPort = 0;
    public String remoteHost = "";
    public int remotePort = 0;

    private final StringBuilder events = new StringBuilder();
    private final Object lock = new Object();
    private volatile int runGeneration = 0;

    public AudioEngine(Context context, VoipClient client) {
        this.context = context;
        this.client = client;
    }

    /** Queues one event line for getCallInfo. */
    public final void postEvent(String line) {
        synchronized (events) {
            events.append(line).append(",NEOL \n");
        }
    }

    /** Returns the queued event lines; with clear, they are handed out only once. */
    public final String getCallInfo(boolean clear) {
        synchronized (events) {
            String s = events.toString();
            if (clear) events.setLength(0);
            return s;
        }
    }

    public final boolean setParameter(String key, String value) {
        if (appContext == null || key == null || key.trim().length() < 1) return false;
        appContext.putSetting(key, value == null ? "" : value);
        if (started) appContext.updateSettings();
        return true;
    }

    /** Reads the settings into the engine (AccountInitializer) and starts the main thread. */
    public final void start(boolean fromService) {
        if (started) return;
        if (appContext == null) {
            appContext = new AppContext(context);
            appContext.attachStack(this);
        }
        started = true;
        stopRequested = false;
        stopMode = 0;
        appContext.terminating = false;
        initSource = fromService ? 2 : 1;
        postEvent("STATUS,-1,Starting");
        new AccountInitializer(this, appContext).initialize();
        if (callManager == null) callManager = new CallManager(appContext);
        maintThread = new WebphoneMainThread(this);
        maintThread.start();
    }

    /** Main loop: registers once when an account is set, then runs the SIP timers until stop. */
    public final void runMain() {
        final int generation = runGeneration;
        appContext.registerThread("webphonemain");
        postEvent("STATUS,-1,Started");
        if (registerMode > 0 || (serverAddress.length() > 0 && userName.length() > 0)) register();
        synchronized (lock) {
            while (!stopRequested && generation == runGeneration) {
                try { lock.wait(Math.max(10, CallManager.T1 / 5)); } catch (InterruptedException e) { break; }
                if (!stopRequested && generation == runGeneration && callManager != null) callManager.onTimer();
            }
        }
        writeLog(3, "EVENT,main loop finished");
    }

    public final void stop(int mode) {
        if (!started) return;
        if (stopMode < mode) stopMode = mode;
        appContext.terminating = true;
        if (callManager != null) {
            callManager.hangupAll("stop");
            callManager.close();
        }
        synchronized (lock) {
            stopRequested = true;
            runGeneration++;
            lock.notifyAll();
        }
        started = false;
        initState = 0;
        postEvent("STATUS,-1,Stopped");
    }

    public final void shutdown(int level) {
        if (shutdownLevel < level) shutdownLevel = level;
        stop(level);
    }

    /** Sends a REGISTER through CallManager; the server's answer comes later as a STATUS line. */
    public final boolean register() {
        if (!started || callManager == null) return false;
        if (serverAddress.length() < 1 || userName.length() < 1) {
            setError("Serveraddress or username is not configured");
            return false;
        }
        callManager.sendRegister(1, null, -1, serverAddress, userName);
        return callManager.registered;
    }

    public final boolean unregister(int line) {
        if (callManager == null || !callManager.registered) return false;
        callManager.sendRegister(0, null, line, serverAddress, userName);
        return !callManager.registered;
    }

    public final boolean call(int line, String number) {
        if (!started || callManager == null || number == null || number.length() < 1) return false;
        return callManager.call(line, number);
    }

    public final boolean hangup(int line, String reason) {
        if (callManager == null) return false;
        return callManager.hangup(line, reason);
    }

    /** Mutes the given line (-1 all lines) in a direction: 0 both, 1 the played audio, 2 the microphone. */
    public final boolean setMute(int line, boolean mute, int direction) {
        if (appContext == null) return false;
        if (direction != 1) appContext.muted = mute;
        if (direction != 2) playbackMuted = mute;
        appContext.muteVolume = direction;
        writeLog(5, "EVENT,mute " + AppContext.boolToString(mute) + " line " + line + " direction " + direction);
        return true;
    }

    public final boolean setSpeakerMode(boolean on) {
        if (context == null) return false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        am.setSpeakerphoneOn(on);
        return true;
    }

    // main logic entry points used by DelayedTask
    public final void preInit() {
        if (appContext != null && appContext.logLevel >= 5) writeLog(5, "EVENT,main logic preinit");
    }

    public final void requestWhitelist() {
        if (appContext != null && AppContext.askForWhitelist > 0) new DelayedTask(appContext, DelayedTask.MATASK_ASKFORWHITELIST);
    }

    public final void restartStack(boolean keepRegistration, int reason) {
        writeLog(2, "EVENT,restart stack (" + reason + ")");
        boolean wasRegistered = callManager != null && callManager.registered;
        stop(1);
        start(false);
        if (keepRegistration && wasRegistered) register();
    }

    public final void sendEvent(int type, Object obj, int line, String s1, String s2) {
        if (callManager != null) callManager.handleEvent(type, obj, line, s1, s2);
    }

    // account values
    public final void setServerAddress(String address, int source) {
        serverAddress = address == null ? "" : address.trim();
        server = serverAddress;
        writeLog(5, "EVENT,server address set to " + serverAddress + " (" + source + ")");
    }

    public final void setServer(String address, int source) {
        setServerAddress(address, source);
    }

    public final String getServerAddress() { return serverAddress; }

    public final String getServer() { return server; }

    public final String getUsername() { return userName; }

    public final void setUsername(String name) { userName = name == null ? "" : name; }

    public final String getSipUsername() { return sipUserName.length() > 0 ? sipUserName : userName; }

    public final void setSipUser(String name) { sipUserName = name == null ? "" : name; }

    public final String getAuthUser() { return authUserName; }

    public final String getAuthUsername() { return authUserName; }

    public final void setAuthUsername(String name) { authUserName = name == null ? "" : name; }

    public final String getDisplayName() { return displayName; }

    public final void setDisplayName(String name) { displayName = name == null ? "" : name; }

    public final String getCallerId() { return callerId.length() > 0 ? callerId : userName; }

    public final String getCallTo() { return callTo; }

    public final void setDestination(String dest) {
        destination = dest == null ? "" : dest;
        callTo = destination;
    }

    public final void setError(String error) {
        lastError = error;
        writeLog(2, "ERROR," + error);
        postEvent("STATUS,-1," + error);
    }

    public final int getInt(String key, int def) { return appContext.getInt(key, def); }

    public final void enableSpecialMode() { specialMode = true; }

    public final void disableSpecialMode() { specialMode = false; }

    /** Keeps the codec list; false when it names nothing. */
    public final boolean loadCodecs(String list) {
        codecList = list == null ? "" : list.trim();
        return codecList.length() > 0;
    }

    public final void setPreferredCodec(String codec) { preferredCodec = codec == null ? "" : codec.trim(); }

    public final void applySettings() {
        if (appContext != null) appContext.updateSettings();
    }

    public final void loadSettings() {
        if (appContext != null) appContext.loadSettings();
    }

    public final void initLogFrame() {
        writeLog(5, "EVENT,log level " + (appContext == null ? 0 : appContext.logLevel));
    }

    public final void writeLog(int level, String msg) {
        if (appContext != null) appContext.log(level, msg, false);
    }

    public final void log(int level, String msg) { writeLog(level, msg); }

    public final void logEvent(int level, String msg) { writeLog(level, msg); }
}
