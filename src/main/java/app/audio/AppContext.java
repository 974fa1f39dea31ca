package app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.lanmelio.mizudroid.sipstack.Mediaench;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The engine's shared context: its settings store (what VoipClient.setParameter puts in and the
 * AccountInitializer reads), the settings and state fields of every engine part, logging, and the
 * string, number, address and file helpers the engine files call, under the names they call.
 * Licence and feature levels start at the values of a build with no key.
 */
public final class AppContext {
    /** This device as a discovered peer. */
    public static final class Peer {
        public int id = 0;
        public String name = "";
        public String address = "";

        public final String describe(boolean full) {
            return full ? name + "," + address + "," + id : name;
        }
    }

    /** When the engine state last changed. */
    public static final class State {
        public long modifiedAt = 0;
    }

    private static final String TAG = "VoipEngine";

    public Context androidContext = null;
    public SharedPreferences prefs = null;
    public boolean muted = false;
    public int muteVolume = 0;
    public String lastCheckpoint = "";
    private final Map<String, String> settings = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> addressCache = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<Long, String> threadNames = Collections.synchronizedMap(new HashMap<Long, String>());
    private String knownHosts = ",";
    private String badAddresses = ",";
    private String ownAddresses = ",";
    private String peers = ",";
    private long uniqueCounter = 0;
    public static String platformName = "";
    public static String generatedKeys = "";
    public String lastLogLine = "";
    public String boundServer = "";
    public boolean tlsConnected = false;
    public int socketSelection = 0;
    public int contactAddressMode = 0;
    public int networkLatency = 0;
    public int udpReceiveBufferSize = 0;
    public int udpSendBufferSize = 0;
    public int appState = 0;
    public int udpState = 0;
    public long lastMediaTime = 0;
    public long lastVideoTime = 0;
    public int noticeMode = 0;
    public int videoBandwidth = 0;
    public int videoFps = 0;
    public int videoQuality = 0;

    public static boolean addressChanged = false;
    public static int allow_online_tunnel_selection = 0;
    public static int allowCallRedirect = 0;
    public static boolean allowSimpleUdpEncrypt = false;
    public static String alternateLocalPorts = "";
    public static int alwaysAllowLowCodec = 0;
    public static String aorPrefix = "";
    public static String apiSalt = "";
    public static String appName = "";
    public static int askForWhitelist = 0;
    public static int audioManagerMode = 0;
    public static int audioPlayerUsage = 0;
    public static int audioUsage = 0;
    public static int autoProvisioning = 0;
    public static boolean autoTransportDetect = false;
    public static boolean autoTransportHttp = false;
    public static long autoUnregister = 0;
    public static String backupServer = "";
    public static String backupServerDomain = "";
    public static int base64Chat = 0;
    public static int brandId = 0;
    public static String brandName = "";
    public static int callExtraFields = 0;
    public static Locale caseLocale = Locale.ROOT;
    public static int changeSystemSettings = 0;
    public static String charsetBytes = "";
    public static String charsetMedia = "";
    public static String charsetSip = "";
    public static int chatAcceptAsOk = 0;
    public static int checkVolumeLevel = 0;
    public static int checkVolumeSettings = 0;
    public static boolean closeSockets = false;
    public static int configVersion = 0;
    public static String contactExportFtp = "";
    public static AppContext current = null;
    public static boolean debug = false;
    public static String defaultServerAddr = "";
    public static String defaultServerAddress = "";
    public static int defaultTransportMode = 0;
    public static boolean diagnosticMode = false;
    public static String directServerAddress = "";
    public static String directServerDomain = "";
    public static int disableSameCall = 0;
    public static int displayChat = 0;
    public static int enable3pcc = 0;
    public static int enableBlf = 0;
    public static int enablePresence = 0;
    public static int encryptionFailCount = 0;
    public static int encryptionMethod = 0;
    public static int encryptionSeries = 0;
    public static long extClockDiff = 0;
    public static int extraHeaders = 0;
    public static String fastEncryptKey = "";
    public static int fastExit = 0;
    public static String fcmClientId = "";
    public static String fcmGateway = "";
    public static int fcmSent = 0;
    public static int featureLevel = 0;
    public static String fileTransferFtp = "";
    public static String fileTransferUrl = "";
    public static String fileTransferWeb = "";
    public static String forcedServer = "";
    public static boolean fromExe = false;
    public static boolean fullStopRequested = false;
    public static String gateway = "";
    public static String gatewayAddr = "";
    public static int handleExceptions = 0;
    public static boolean hasGui = false;
    public static String httpServerAddress = "";
    public static int ims3gpp = 0;
    public static int ims3gppAuthUname = 0;
    public static int ims3gppMinPhoneLen = 0;
    public static int ims3gppPhoneNum = 0;
    public static int ims3gppSms = 0;
    public static String ims3gppSmsc = "";
    public static int ims3gppSmsMultipart = 0;
    public static int ims3gppUssd = 0;
    public static boolean initialized = false;
    public static int instanceCount = 0;
    public static boolean isDesktop = false;
    public static boolean isRestricted = false;
    public static boolean isSdk = false;
    public static boolean isService = false;
    public static boolean isUnixService = false;
    public static boolean isWeb = false;
    public static int keyMode = 0;
    public static byte keyOffset = 0;
    public static String knownDomain = "";
    public static String knownIp = "";
    public static String language = "";
    public static int languageIndex = 0;
    public static int lastHasFcm = 0;
    public static String licenseId = "";
    public static Locale locale = Locale.ROOT;
    public static boolean logcat = false;
    public static int logQueueSize = 0;
    public static int logToConsole = 0;
    public static int logView = 0;
    public static int maxLogLevel = 0;
    public static int mediaStreamingEnabled = 0;
    public static int minLogLevel = 0;
    public static int natDetectLevel = 0;
    public static int nativeAudioLevel = 0;
    public static int nativeCallIntegration = 0;
    public static int natTraversal = 0;
    public static int networkQualityMode = 0;
    public static int normalizeNumber = 0;
    public static int notifyChatId = 0;
    public static int offlineChat = 0;
    public static String offlineChatText = "";
    public static int operationMode = 0;
    public static int p2pDiscovery = 0;
    public static int p2pLevel = 0;
    public static int p2pRtp = 0;
    public static int p2pRtpEncrypt = 0;
    public static int p2pSignaling = 0;
    public static String packageName = "";
    public static String passPhrase = "";
    public static boolean permissionBlocked = false;
    public static int platform = 0;
    public static boolean preferSingleCall = false;
    public static int premiumLevel = 0;
    public static String presetDestination = "";
    public static String presetPassword = "";
    public static String presetServer = "";
    public static String presetServerAddress = "";
    public static String presetUsername = "";
    public static int prevConfigVersion = 0;
    public static String profilePicDownloadUrl = "";
    public static String profilePicFtp = "";
    public static int provLevel = 0;
    public static String proxyAddress = "";
    public static String proxyDefault = "";
    public static int ptrtDefault = 0;
    public static int ptrtLevel = 0;
    public static int ptrtMinimum = 0;
    public static int ptrtMode = 0;
    public static int pushNotifications = 0;
    public static String pushPackageName = "";
    public static int pushState = 0;
    public static int pushSupport = 0;
    public static int remoteHttpPort = 0;
    public static int remoteTunnelTlsPort = 0;
    public static boolean resetCountersEnabled = false;
    public static int rtpStun = 0;
    public static int runService = 0;
    public static int scheduledWakeup = 0;
    public static int scheduledWakeupStarted = 0;
    public static boolean scramblePackets = false;
    public static int sdkVersion = 0;
    public static String sdpSessionName = "";
    public static String secureTargetHost = "";
    public static int sendChatIsComposing = 0;
    public static int sendSessionProgress = 0;
    public static int separateChatDiag = 0;
    public static String serverAddress = "";
    public static String serverAddressOverride = "";
    public static int serverType = 0;
    public static String serviceClassName = "";
    public static Random sharedRandom = new Random();
    public static int showServerInput = 0;
    public static String sipProto = "";
    public static int sockVersion = 0;
    public static String ssidCode = "";
    public static int ssidMatched = 0;
    public static String ssidVal = "";
    public static int stopMode = 0;
    public static boolean stopping = false;
    public static int stunEnabled = 0;
    public static String stunServer1 = "";
    public static String stunServer2 = "";
    public static int stunServerPort = 0;
    public static int stunServerPort1 = 0;
    public static int stunServerPort2 = 0;
    public static int stunServerPortAlt = 0;
    public static int systemExit = 0;
    public static boolean systemOut = false;
    public static String systemUsername = "";
    public static int textMessaging = 0;
    public static int totalReceived = 0;
    public static int transportMode = 0;
    public static int transportVersion = 0;
    public static String tunneledServer = "";
    public static boolean tunnelingActive = false;
    public static String tunnelServer = "";
    public static String tunnelServerAddress = "";
    public static boolean ucMode = false;
    public static int uploadCounter = 0;
    public static int upnpMode = 0;
    public static int upnpNat = 0;
    public static String upperProxy = "";
    public static String upperServer = "";
    public static String upperServer2 = "";
    public static String upperServerDomain = "";
    public static String upperServerIp = "";
    public static int upperServerLevel = 0;
    public static String upperServers = "";
    public static int upperServerTransport = 0;
    public static int use_tunneling = 0;
    public static int useCommDevice = 0;
    public static boolean useEncryption = false;
    public static int useLoggerThread = 0;
    public static String userAgent = "";
    public static int useStun = 0;
    public static boolean verbose = false;
    public static boolean verboseLogging = false;
    public static String voicemailNum = "";
    public static int voiceRecordFeature = 0;
    public static int waveHeaderLen = 0;
    public static String webphoneAppUrl = "";
    public static String webPhoneForVideoUrl = "";
    public static String webRtcServerAddress = "";
    public static boolean wideRandomPortDefault = false;
    public static int wpApiForceTls = 0;
    public static int xdidChange = 0;
    public String acceptHeader = "";
    public int acceptHoldChange = 0;
    public int acceptSettingsFromSip = 0;
    public int acceptSrvExpire = 0;
    public String acceptText = "";
    public boolean accessDenied = false;
    public String accountLabel = "";
    public int ackForAuthRequest = 0;
    public boolean active = false;
    public int activeCalls = 0;
    public float actualRegisterExpiresDiv = 0;
    public long actualRegisterExpiresVal = 0;
    public int addContactToRoute = 0;
    public int addressChangeCount = 0;
    public int aec = 0;
    public int aecBias = 0;
    public int aecCalculated = 0;
    public int aecFast = 0;
    public int aecFastManual = 0;
    public int aecFilterLength = 0;
    public int aecMode = 0;
    public int aecNative = 0;
    public int aecRecBuffCount = 0;
    public String aecType = "";
    public int aecVolume = 0;
    public int aecVolumeChange = 0;
    public int agc = 0;
    public int agcFast = 0;
    public int agcLevel = 0;
    public int allCallCount = 0;
    public int allowEcho = 0;
    public String allowEventsHeader = "";
    public int allowFirstDrop = 0;
    public boolean allowHttpUserInteraction = false;
    public String allowList = "";
    public int allowMizuServices = 0;
    public int allowMultiple = 0;
    public int allowRecall = 0;
    public int allowRecordRouteComma = 0;
    public int allowReinit = 0;
    public int allowReplace = 0;
    public int allowRuntimeCodecChange = 0;
    public int allowShortPackets = 0;
    public int allowSpeedup = 0;
    public boolean allowTransferNotConnectedCalls = false;
    public int allSuccCallCount = 0;
    public boolean almostgone = false;
    public int altExternPublicIp = 0;
    public int answerWithAllCodec = 0;
    public int apiConnectPort = 0;
    public String apiKey = "";
    public int apiListenPort = 0;
    public int apiPublicPort = 0;
    public int apiState = 0;
    public long apiThreadId = 0;
    public int aqTest = 0;
    public String archive = "";
    public int aSpeakerMode = 0;
    public int asyncAudioOpen = 0;
    public int asyncFileSave = 0;
    public int audioBufferLength = 0;
    public int audioDeviceHash = 0;
    public int audioDeviceHash2 = 0;
    public String audioDeviceIn = "";
    public String audioDeviceOut = "";
    public String audioDeviceRing = "";
    public AudioEngine audioEngine = null;
    public int audioPlayer = 0;
    public int audioPlayThread = 0;
    public int audioPlayThread2 = 0;
    public int audioRecorder = 0;
    public int audioRecThread = 0;
    public String authPassword = "";
    public int authType = 0;
    public int autoAcceptDelay = 0;
    public String autoAcceptHeader = "";
    public int autoAcceptPresenceRequests = 0;
    public boolean autoAnswer = false;
    public boolean autoApply = false;
    public int autoCfgSave = 0;
    public int autoConfigSave = 0;
    public int autoDisableCodec = 0;
    public int autoHold = 0;
    public int autoIgnore = 0;
    public int autoMute = 0;
    public int autoPosition = 0;
    public int autoProvMode = 0;
    public String autoProvUrl = "";
    public boolean autoReregister = false;
    public boolean autoServerSelect = false;
    public boolean autoStartEnabled = false;
    public int autoStartMode = 0;
    public boolean autoTransportProxyConnect = false;
    public boolean autoTransportRemoteProxyConnect = false;
    public boolean autoTransportRemoteTunnel = false;
    public boolean autoTransportTcpDirect = false;
    public boolean autoTransportTcpDirect2 = false;
    public boolean autoTransportTcpProxy = false;
    public boolean autoTransportTcpProxySocks = false;
    public boolean autoTransportTcpRemoteProxySocks = false;
    public boolean autoTransportTls = false;
    public boolean autoTransportUdp = false;
    public int autoTransportUdpPacketLoss1 = 0;
    public int autoTransportUdpPacketLoss2 = 0;
    public int autoUseBluetooth = 0;
    public String bargeInHeader = "";
    public int basicOption = 0;
    public int beepOnConnect = 0;
    public int beepOnIncoming = 0;
    public int beepType = 0;
    public String bindAddress = "";
    public String bindHint = "";
    public String bindHintAlt = "";
    public String bindIp = "";
    public int bindMode = 0;
    public int bindToLocalIp = 0;
    public String blacklist = "";
    public String blfUserList = "";
    public int blockMode = 0;
    public int blockRejectCode = 0;
    public int burstCount = 0;
    public int bytesReceived = 0;
    public String callDestination = "";
    public int callerIdDisplay = 0;
    public String callForwardAlways = "";
    public String callForwardOnBusy = "";
    public String callForwardOnNoAnswer = "";
    public int callForwardOnNoAnswerTimeout = 0;
    public String callForwardTarget = "";
    public int callReceiver = 0;
    public int callRetryOnReject = 0;
    public Object callState = null;
    public int callTimeout = 0;
    public int canCloseAudioLine = 0;
    public int canCreateMultipleTcpClients = 0;
    public int canLoadG729 = 0;
    public int canLoadGsm = 0;
    public int canLogToFile = 0;
    public boolean canTransportSwitch = false;
    public boolean canTryUdpDirectEp = false;
    public int canUseUdpNotifications = 0;
    public boolean changeAudioDevImmediate = false;
    public int changeCodecForConf = 0;
    public String changedPublicIp = "";
    public int changedPublicPort = 0;
    public int changeSpToRing = 0;
    public boolean checkHeadset = false;
    public int checkIfSdpReceived = 0;
    public int checkLastSdpConnect = 0;
    public int checkMicrophone = 0;
    public int checkMultiARecords = 0;
    public int checkNativeCall = 0;
    public int checkPermissions = 0;
    public int checkSrvRecords = 0;
    public int checkSubscriptionState = 0;
    public long checksum = 0;
    public long checksumMode = 0;
    public int checkTargetBranch = 0;
    public int checkViaAddress = 0;
    public int ciscoTest = 0;
    public int clearCredentialsOnUnreg = 0;
    public String clientCertPassword = "";
    public String clientCertPath = "";
    public int clientMode = 0;
    public int clientType = 0;
    public int closingPort = 0;
    public int codecBackup = 0;
    public int codecDefault = 0;
    public int codecFrameCount = 0;
    public int codecG7221 = 0;
    public int codecG7221Uwb = 0;
    public int codecG729 = 0;
    public int codecIlbc = 0;
    public int codecOptional = 0;
    public int codecOpus = 0;
    public int codecOpusSwb = 0;
    public int codecOpusUwb = 0;
    public int codecOpusWb = 0;
    public boolean codecRetry = false;
    public int codecSpeex = 0;
    public int codecSpeexUwb = 0;
    public int codecSpeexWb = 0;
    public boolean compactDefault = false;
    public int conferenceAddAllLines = 0;
    public int conferenceTrackLines = 0;
    public String configFileName = "";
    public String configFileNameEx = "";
    public int configuredMediaEncryption = 0;
    public int configuredRtpPort = 0;
    public int connType = 0;
    public String contactAddress = "";
    public int contactAddressFailback = 0;
    public int contactAddressTransport = 0;
    public boolean contactCheckEnabled = false;
    public String contactCheckList = "";
    public String contactList = "";
    public String continuousCallTo = "";
    public boolean cpuAlwaysPartialLock = false;
    public int cpuGuard = 0;
    public boolean cpuPartialLock = false;
    public int cpuReport = 0;
    public int cpuSpeed = 0;
    public boolean credentialsProvided = false;
    public int credentialState = 0;
    public boolean cropIpv6ScopeId = false;
    public String currentDirectory = "";
    public String currentFile = "";
    public String customSdpFields = "";
    public String customSdpMediaFields = "";
    public String customSipHeaders = "";
    public int debug_level = 0;
    public int debugLevel = 1;
    public int debugStreaming = 0;
    public String defaultPassword = "";
    public int defaultPlayType = 0;
    public String defaultStunServer = "";
    public int defaultTransport = 0;
    public int defMute = 0;
    public int defPtt = 0;
    public int defSetHolded = 0;
    public int defSetHoldedVideo = 0;
    public int defSetMuted = 0;
    public boolean delayedStartDisabled = false;
    public int denoise = 0;
    public int denoiseLevel = 0;
    public int detectDtmf = 0;
    public int detectLanPeers = 0;
    public String deviceAddress = "";
    public String deviceId = "";
    public int directConnectMode = 0;
    public boolean directDisabled = false;
    public int disableLocalhostQuery = 0;
    public int disableNagle = 0;
    public int disableTransferRequests = 0;
    public int disableWbForPstn = 0;
    public int disableWbOnMac = 0;
    public int disableWriteToDesktop = 0;
    public int discCode = 0;
    public int discMode = 0;
    public int disconIncomingRefer = 0;
    public int disconnectEd137RtpTimeout = 0;
    public int disconTransfer = 0;
    public int disconUnregister = 0;
    public boolean displayDisplayName = false;
    public int displayLogLevel = 0;
    public boolean displaySipUsername = false;
    public String dndExceptions = "";
    public int dnsALookups = 0;
    public int dnsAReady = 0;
    public int dnsCanFailover = 0;
    public int dnsCount = 0;
    public int dnsLookup = 0;
    public int dnsMode = 0;
    public int dnsRecordTimeout = 0;
    public int dnsSrvLookups = 0;
    public int dnsSrvReady = 0;
    public String domain = "";
    public int doubleSendRtp = 0;
    public int dropDuplicates = 0;
    public int dtmfDuration = 0;
    public int dtmfMode = 0;
    public int dtmfPayload = 0;
    public int dtmfWait = 0;
    public int earlyMedia = 0;
    public int ed137 = 0;
    public String email = "";
    public boolean enableAecOnMac = false;
    public int enableAudioStreams = 0;
    public int enableAutoAccept = 0;
    public int enableDirectCalls = 0;
    public int enableNoMicVoiceWarning = 0;
    public boolean enablePrack = false;
    public int enablePresenceSip = 0;
    public boolean enableRtcp = false;
    public int enableTransferToOtherDomains = 0;
    public int encProxyMode = 0;
    public String encryptionKey = "";
    public int encryptionMode = 0;
    public int encryptionRetryCount = 0;
    public boolean encryptMedia = false;
    public boolean encryptV2 = false;
    public int encTransportMode = 0;
    public int errorCount = 0;
    public int eventLogLevel = 0;
    public int events = 0;
    public String exContactList = "";
    public String existingContacts = "";
    public boolean exiting = false;
    public int exitMethod = 0;
    public String exitUrl = "";
    public int extCheckLocalIp = 0;
    public String extraRegisterAccounts = "";
    public boolean fastEncrypt = false;
    public String fastEncryptKeyData = "";
    public boolean fastPoll = false;
    public String favLocalIp = "";
    public int favorizeContactAddr = 0;
    public Object ffLock = new Object();
    public String ffmpegCmdScreen = "";
    public String ffmpegCmdWebcam = "";
    public BufferedReader ffmpegErr = null;
    public BufferedReader ffmpegOut = null;
    public Process ffmpegProcess = null;
    public int ffmpegStopParam = 0;
    public String ffplayCmdLocal = "";
    public String ffplayCmdPreview = "";
    public String ffplayCmdRemote = "";
    public int ffplayStopParam = 0;
    public DelayedTask fileTask = null;
    public String fineTuneHistory = "";
    public long firstConnectTime = 0;
    public String firstOverride = "";
    public String fixedBindAddress = "";
    public int fixTheContactPort = 0;
    public int focusAudio = 0;
    public int forceGc = 0;
    public boolean forcePushSettings = false;
    public int forceReregister = 0;
    public int forceSingleAudioStream = 0;
    public int forceVad = 0;
    public int forceWifi = 0;
    public String fourthOverride = "";
    public byte frameMarker = 0;
    public byte frameMask2 = 0;
    public byte frameMask3 = 0;
    public byte frameMask4 = 0;
    public byte frameMask5 = 0;
    public String ftpAddress = "";
    public String ftpAutoProvisioning = "";
    public String ftpContacts = "";
    public String ftpUrl = "";
    public int g7221Bitrate = 0;
    public int g7221Payload = 0;
    public int g7221UwbBitrate = 0;
    public int g7221UwbPayload = 0;
    public int g729LoadState = 0;
    public int geolocation = 0;
    public int getSockLocalIp = 0;
    public String h264Extra = "";
    public String h264Level = "";
    public String h264PixFmt = "";
    public String h264Profile = "";
    public boolean handleAppletStop = false;
    public int handleSipAlg = 0;
    public int hardwareAgc = 0;
    public int hardwareDenoise = 0;
    public int hardwareMedia = 0;
    public boolean hasAudio = false;
    public int hasCall = 0;
    public boolean hasConference = false;
    public boolean hasConnect = false;
    public boolean hasHold = false;
    public boolean hasIpv4 = false;
    public boolean hasIpv6 = false;
    public boolean hasLogo = false;
    public boolean hasMute = false;
    public boolean hasRedial = false;
    public int hasVolume = 0;
    public byte headerByte = 0;
    public int hideAutoCalls = 0;
    public boolean hideUsernamePwdInput = false;
    public int holdExplicit = 0;
    public int holdOnTransfer = 0;
    public int holdType = 0;
    public int honorAirplane = 0;
    public int honorDataSaver = 0;
    public int honorDnd = 0;
    public String hostAddress = "";
    public String httpAddress = "";
    public int httpChunkedModeSizeOnOutputstream0 = 0;
    public int httpContentLength = 0;
    public int httpMode = 0;
    public int httpRecStreaming = 0;
    public long httpSessionTimeout = 0;
    public int httpUploadMode = 0;
    public String httpUploadUrl = "";
    public String httpUploadUrlOld = "";
    public long idleSeconds = 0;
    public long idleTimeout = 0;
    public int ignorePrevHoldState = 0;
    public int ilbcPayload = 0;
    public int incCodecFrameCount = 0;
    public int incCodecFrameCountHttp = 0;
    public int incomingCallAlert = 0;
    public int incomingCallPopup = 0;
    public boolean increasePriority = false;
    public int incRtpPort = 0;
    public int inet = 0;
    public String infoContentType = "";
    public int initTime = 0;
    public int inverseTransfer = 0;
    public long invisibleSince = 0;
    public boolean invRecordRoute = false;
    public int ipCheckMode = 0;
    public boolean ipv4Checked = false;
    public boolean ipv6Checked = false;
    public boolean ipvDualStack = false;
    public boolean isClosing = false;
    public boolean isTerminated = false;
    public int jHour = 0;
    public int jitterSize = 0;
    public int jMin = 0;
    public int jsAsyncSend = 0;
    public String jTime = "";
    public int keepAliveInterval = 0;
    public int keepAliveMode = 0;
    public long keepAliveReplies = 0;
    public int keepAliveType = 0;
    public int keepDeviceAwakeInCall = 0;
    public boolean keepExistingServer = false;
    public int keepModeSetting = 0;
    public int keepOldCustomValues = 0;
    public int keepRecFiles = 0;
    public int keepVideoSdpOnHold = 0;
    public byte keyA = 0;
    public byte keyB = 0;
    public byte keyC = 0;
    public long keyCheckTime = 0;
    public byte keyD = 0;
    public int keyMonth = 0;
    public String keyStoreType = "";
    public int keyYear = 0;
    public long lastActivityMs = 0;
    public long lastActivityTime = 0;
    public long lastAddressChange = 0;
    public String lastAHost = "";
    public String lastAResult = "";
    public int lastBoundPort = 0;
    public int lastBurstTime = 0;
    public int lastCallTime = 0;
    public int lastCodecUsed = 0;
    public int lastEpVoiceRecording = 0;
    public long lastErrorTime = 0;
    public String lastOpcode = "";
    public long lastPacketTime = 0;
    public String lastPresence = "";
    public long lastReceiveTime = 0;
    public long lastReconnectTime = 0;
    public long lastRegisterTime = 0;
    public long lastSendErrorLogTime = 0;
    public long lastSignalingTime = 0;
    public String lastSrvHost = "";
    public String lastSrvResult = "";
    public long lastUdpErrorTime = 0;
    public long lastUploadStart = 0;
    public long lastWarnMs = 0;
    public String levelOverride = "";
    public String licenseInfo = "(no licence key)";
    public String lineSeparator = "";
    public boolean listenOnIpv6 = false;
    public int lllId = 0;
    public int loadContacts = 0;
    public int localAddrFromSock = 0;
    public String localIp = "";
    public String localIpFromGoogle = "";
    public int localIpLookups = 0;
    public Peer localPeer = null;
    public boolean localPlayActive = false;
    public BufferedReader localPlayErr = null;
    public BufferedReader localPlayOut = null;
    public Process localPlayProcess = null;
    public int localPlayState = 0;
    public String localPlayTitle = "";
    public int localPort = 0;
    public String localPreviewTitle = "";
    public boolean localQuitSent = false;
    public String localSdpIp = "";
    public int localSdpPort = 0;
    public int localVideoPort = 0;
    public int logLevel = 1;
    public String logPath = "";
    public int logPolling = 0;
    public int lostCount = 0;
    public AudioEngine mainLogic = null;
    public int mainLogicWaitMultiplier = 0;
    public int mainTimer = 0;
    public String mappedHost = "";
    public int mappedPort = 0;
    public long maxCallDuration = 0;
    public int maxForwards = 0;
    public int maxJitterPackets = 0;
    public int maxLines = 0;
    public int maxLinesEx = 0;
    public int maxLocalAddressChecks = 0;
    public long maxLogSize = 0;
    public int maxMaxSipMessageSize = 0;
    public int maxQueueSize = 0;
    public int maxSimCalls = 0;
    public int maxSipMessageSize = 0;
    public int maxVoiceRecDiff = 0;
    public String md5 = "";
    public String md5Password = "";
    public Mediaench mediaench = null;
    public String mediaEncHeader = "";
    public int mediaenchTimeout = 0;
    public int mediaEncryption = 0;
    public byte[] mediaKey = null;
    public int mediaOpenRst = 0;
    public long mediaOpenTimeout = 0;
    public int mediaPaused = 0;
    public int mediaPort = 0;
    public int mediaTimeout = 0;
    public int mediaTimeoutNotify = 0;
    public int mediaTrafficClass = 0;
    public String missingContacts = "";
    public int mode = 0;
    public boolean multilineGui = false;
    public int multipleRtp = 0;
    public boolean multipleSockets = false;
    public int musicOnHold = 0;
    public String musicOnHoldFile = "";
    public boolean mustConnect = false;
    public int muteOnHold = 0;
    public int natBindPort = 0;
    public int natCheckState = 0;
    public NatCheckThread natCheckThread = null;
    public long natCheckTime = 0;
    public int nativeAudioEnabled = 0;
    public int nativeAudioMode = 0;
    public int natLocalPort = 0;
    public int natMatch = 0;
    public int natOpenPackets = 0;
    public int natOpenPacketsAlways = 0;
    public int natOpenPacketType = 0;
    public int natType = 0;
    public boolean needUnregister = false;
    public long networkChangeTime = 0;
    public int networkChecks = 0;
    public String networkChecksDomain = "";
    public int networkSpeed = 0;
    public int networkState = 0;
    public int networkSubtype = 0;
    public int networkType = 0;
    public int networkUnreachable = 0;
    public int newDialogForRefer = 0;
    public int noDelay = 0;
    public int noNetwork = 0;
    public int noStopRing = 0;
    public int notificationEventThread = 0;
    public int notificationsSingleton = 0;
    public String numberRewriteRules = "";
    public String numberRewriteRulesAdv = "";
    public String oldFcmAccounts = "";
    public int optimizeCodecOnConf = 0;
    public int optionalLoadState = 0;
    public int optionsAnswer = 0;
    public int opusAnyRate = 0;
    public int opusAutoBandwidth = 0;
    public int opusBandwidth = 0;
    public int opusBitrate = 0;
    public int opusChannels = 0;
    public int opusComplexity = 0;
    public int opusDtx = 0;
    public String opusExt = "";
    public int opusFec = 0;
    public int opusLoss = 0;
    public boolean opusOnMac32Bit = false;
    public int opusPayload = 0;
    public int opusReopenCount = 0;
    public int opusReopenRate = 0;
    public int opusSampleRate = 0;
    public int opusSwbPayload = 0;
    public int opusUwbPayload = 0;
    public int opusVbr = 0;
    public int opusWbPayload = 0;
    public String originalServer = "";
    public boolean p2pFound = false;
    public int packetTimeoutCount = 0;
    public String pAssertedIdentity = "";
    public int passwordEncodingMode = 0;
    public int passwordState = 0;
    public int pastMaxCallCount = 0;
    public String pathSeparator = File.separator;
    public int pcmaEncMode = 0;
    public int peerDiscovery = 0;
    public String peerName = "";
    public int pendingCalls = 0;
    public int pendingConnects = 0;
    public String pendingDns = "";
    public String pendingFiles = "";
    public String pendingLookups = "";
    public Process pendingProcess = null;
    public String pendingUploads = "";
    public String pendingUsername = "";
    public int permissiveSrtpDecode = 0;
    public String pixFmtOverride = "";
    public int playbackStreamFormat = 0;
    public String playCodec = "";
    public int playDisc = 0;
    public int playDtmfSound = 0;
    public int playHeight = 0;
    public int playLeft = 0;
    public int playPort = 0;
    public int playRing = 0;
    public int playSideAec = 0;
    public int playTop = 0;
    public int playWidth = 0;
    public int plc = 0;
    public boolean plcActive = false;
    public boolean plcEnabled = false;
    public int polling = 0;
    public int pollingDefault = 0;
    public int preferIpv = 0;
    public String pReferredIdentity = "";
    public boolean preferUserSettings = false;
    public int preinitWinAudio = 0;
    public long presenceExpire = 0;
    public String presenceUserList = "";
    public int previewHeight = 0;
    public int previewLeft = 0;
    public boolean previewPlayActive = false;
    public BufferedReader previewPlayErr = null;
    public BufferedReader previewPlayOut = null;
    public Process previewPlayProcess = null;
    public int previewPlayState = 0;
    public String previewPlayTitle = "";
    public int previewPort = 0;
    public boolean previewQuitSent = false;
    public String previewStreamTitle = "";
    public int previewTop = 0;
    public int previewWidth = 0;
    public int primaryState = 0;
    public String privacy = "";
    public int processMutedRtp = 0;
    public boolean proFeature = false;
    public String profileOverride = "";
    public String profileStatusText = "";
    public boolean proOption = false;
    public String provisionedServer = "";
    public int proximitySensor = 0;
    public Proxy proxy = null;
    public String proxyAuthorization = "";
    public int proxyBackoff = 0;
    public String proxyHost = "";
    public int proxyMode = 0;
    public String proxyPassword = "";
    public int proxyPort = 0;
    public String proxyUser = "";
    public int ptime = 0;
    public int pttId = 0;
    public String publicHost = "";
    public String publicIp = "";
    public int publicPort = 0;
    public boolean pushApiCalled = false;
    public boolean pushConfigured = false;
    public String pushInfo = "";
    public int pushType = 0;
    public int pwdEncrypted = 0;
    public boolean quietErrors = false;
    public Random random = new Random();
    public boolean randomLowDelay = false;
    public String rDeviceId = "";
    public boolean ready = false;
    public String realm = "";
    public int realtimePlayback = 0;
    public int recAudioBuffers = 0;
    public int recAudioMode = 0;
    public int receivedCount = 0;
    public int reconnectOnNoKeepAlive = 0;
    public int reconnectReason = 0;
    public boolean recordActive = false;
    public String recordCodec = "";
    public int recordHeight = 0;
    public Endpoint recordingEndpoint = null;
    public int recordPort = 0;
    public boolean recordQuitSent = false;
    public int recordState = 0;
    public int recordWidth = 0;
    public int refreshMixers = 0;
    public String regAddress = "";
    public String regContact = "";
    public int regCounter = 0;
    public long registerInterval = 0;
    public int registerMode = 0;
    public int registerStatus = 0;
    public int registrationState = 0;
    public int regMode = 0;
    public String regRoute = "";
    public int regState = 0;
    public int regTestState = 0;
    public int rejectAction = 0;
    public int rejectCallsFromUnknown = 0;
    public int rejectCallTo = 0;
    public int rejectCount = 0;
    public boolean rejectOnBusy = false;
    public int rejectOnPhoneBusy = 0;
    public String rejectText = "";
    public int relayMode = 0;
    public boolean releaseAfterWidebandCheck = false;
    public String remotePartyId = "";
    public boolean remotePlayActive = false;
    public BufferedReader remotePlayErr = null;
    public BufferedReader remotePlayOut = null;
    public Process remotePlayProcess = null;
    public int remotePlayState = 0;
    public String remotePlayTitle = "";
    public String remoteProxyPassword = "";
    public String remoteProxyUsername = "";
    public boolean remoteQuitSent = false;
    public String remoteSdpFile = "";
    public int remoteTcpTunnelingPort = 0;
    public String remoteVideoTitle = "";
    public int reopenWithDifferentSampleRate = 0;
    public int replaceType = 0;
    public boolean resetReconnect = false;
    public int resetSettingsOnVersionChange = 0;
    public String resolvedLookups = "";
    public String resolvedServer = "";
    public boolean restartPending = false;
    public boolean restartRunning = false;
    public int restartTime = 0;
    public int retryCount = 0;
    public int reusePort = 0;
    public int ringCode = 0;
    public int ringInCall = 0;
    public boolean ringMuted = false;
    public long ringTimeout = 0;
    public String ringtone = "";
    public String ringtoneOut = "";
    public int rrOrder = 0;
    public int rtpClientPort = 0;
    public String rtpExtraHeader = "";
    public int rtpExtraHeaderNotify = 0;
    public int rtpExtraHeaderProfile = 0;
    public long rtpKeepAliveInterval = 0;
    public long rtpKeepAliveMultiplier = 0;
    public int rtpPort = 0;
    public int rtpServerPort = 0;
    public int rtpStat = 0;
    public TcpSocket rtspServer = null;
    public int runCount = 0;
    public boolean rxVadActive = false;
    public int rxVadCount = 0;
    public int rxVadMax = 0;
    public int rxVadSum = 0;
    public int satProvLevel = 0;
    public int saveDnsResults = 0;
    public int savedOpus = 0;
    public int savedOpusSwb = 0;
    public int savedOpusUwb = 0;
    public int savedOpusWb = 0;
    public int savedSpeex = 0;
    public int savedSpeexUwb = 0;
    public int savedSpeexWb = 0;
    public byte scrambleKey1 = 0;
    public byte scrambleKey2 = 0;
    public byte scrambleKey3 = 0;
    public byte scrambleKey4 = 0;
    public byte scrambleMark = 0;
    public String sdp = "";
    public int sdpMode = 0;
    public int searchForLocalAddress = 0;
    public int secondaryLocalPort = 0;
    public int secondaryState = 0;
    public String secondOverride = "";
    public int secureMode = 0;
    public long sendBlockedTime = 0;
    public int sendBlockNotifications = 0;
    public int sendEarlyAck = 0;
    public int sendEarlyDtmf = 0;
    public int sendHighLoadNotifications = 0;
    public byte sendKey = 0;
    public boolean sendMac = false;
    public int sendMediaDir = 0;
    public int sendMediaFrom = 0;
    public int sendMediaInConf = 0;
    public int sendMediaInTo = 0;
    public int sendMediaLine = 0;
    public int sendMediaMarks = 0;
    public int sendMediaMode = 0;
    public int sendMediaMType = 0;
    public int sendMediaOutTo = 0;
    public int sendMediaSeq = 0;
    public String sendMediaToIp = "";
    public int sendMediaType = 0;
    public int sendRegisterNotifications = 0;
    public boolean sendRegistrationEvent = false;
    public int sendReinviteOnNoAudio = 0;
    public int sendRtpOnDisabled = 0;
    public int sendRtpOnFailed = 0;
    public boolean sendRtpOnMuted = false;
    public String sendSipLine = "";
    public int sentCount = 0;
    public int separateAudioPlayerForEp = 0;
    public String serverApiKey = "";
    public String serverApiUrl = "";
    public String serverDomain = "";
    public boolean serverLocked = false;
    // No marker is set: a value no server address holds, so the marker branch of applyConfig never raises the feature level.
    public String serverMarker = "\n";
    public int sessionId = 0;
    public int setFinalCodec = 0;
    public int setInstanceId = 0;
    public int setQos = 0;
    public int setRInstance = 0;
    public int setRoutePath = 0;
    public int setServerFromTarget = 0;
    public int settingsVersion = 0;
    public String shortUserDirectory = "";
    public boolean showToasts = false;
    public boolean signalingAlive = false;
    public long signalingErrorTime = 0;
    public int signalingLocalPort = 0;
    public int signalingPort = 0;
    public int signalingTrafficClass = 0;
    public int silenceSuppress = 0;
    public int silenceSuppressFast = 0;
    public int silenceSuppressForce = 0;
    public boolean simulateLoss = false;
    public int singleAudioStream = 0;
    public boolean singleInstance = false;
    public String sipDomain = "";
    public SipEngine sipEngine = null;
    public int sipMsgNotifications = 0;
    public int sipRecSrc = 0;
    public int sipRecSrcStart = 0;
    public int sipRecSrs = 0;
    public int sipRecSrsHide = 0;
    public String sipRecSrsUri = "";
    public String sipUui = "";
    public boolean skipAudioDevFail = false;
    public int skippedPackets = 0;
    public int slowSendCount = 0;
    public int speakerMode = 0;
    public int speakerphoneOutput = 0;
    public int speakerphonePlayer = 0;
    public int speexPayload = 0;
    public int speexUwbPayload = 0;
    public int speexWbPayload = 0;
    public String srtpSuite = "";
    public int srvAllWeight = 0;
    public javax.net.ssl.SSLContext sslContext = null;
    public int startCount = 0;
    public boolean startRecordingFirst = false;
    public int startSipStack = 0;
    public State state = new State();
    public int statJitterAll = 0;
    public int statJitterStart = 0;
    public int stats = 0;
    public boolean stereoMode = false;
    public boolean stopRequested = false;
    public int stopRingBeforePlay = 0;
    public String storageDir = "";
    public int streamSoundIsRtp = 0;
    public int strictAudioCheck = 0;
    public boolean strictIp = false;
    public int strictSrtp = 0;
    public int strictSsrc = 0;
    public String stunIp = "";
    public int stunLocalPort = 0;
    public int stunNotOkCount = 0;
    public int stunNotOkCount2 = 0;
    public int stunNotOkCount3 = 0;
    public int stunPort = 0;
    public String stunServerIp = "";
    public int subMode = 0;
    public int subsCount = 0;
    public int subscribeFailures = 0;
    public int subscribeForTransfer = 0;
    public int subsOkCount = 0;
    public String supportList = "";
    public int syncVoiceRec = 0;
    public String techPrefix = "";
    public boolean terminating = false;
    public String thirdOverride = "";
    public int timeoutCount = 0;
    public int timer = 0;
    public int timer2 = 0;
    public int timer3 = 0;
    public String tlsContext = "";
    public String tlsForMusicContentUpload = "";
    public int tlsPolicy = 0;
    public int tlsPort = 0;
    public String tlsProtocol = "";
    public int tlsVerifyLevel = 0;
    public int tonePlayerMode = 0;
    public int traceLevel = 0;
    public int trafficClass = 0;
    public int transferDelay = 0;
    public int transferType = 0;
    public int transferWithReplace = 0;
    public int translateMode = 0;
    public int transport = 0;
    public int transportSetting = 0;
    public int transportType = 0;
    public TunnelServer tunnel = null;
    public boolean tunnelActive = false;
    public int tunneledCallCount = 0;
    public boolean tunnelEnabled = false;
    public UdpTransport tunnelTransport = null;
    public boolean txVadActive = false;
    public int txVadCount = 0;
    public int txVadMax = 0;
    public int txVadSum = 0;
    public int udpConnect = 0;
    public int udpTimeout = 0;
    public int unbindBeforeReregister = 0;
    public int unholdOnTransfer = 0;
    public boolean unlockPhone = false;
    public int unregExtraAccounts = 0;
    public int uploadRetryMode = 0;
    public String upperServerAddr = "";
    public boolean useAudioDevicePlayback = false;
    public boolean useAudioDeviceRecord = false;
    public int useG7221 = 0;
    public int useG7221Uwb = 0;
    public int useG729 = 0;
    public int useGsm = 0;
    public int useH261 = 0;
    public int useH263 = 0;
    public int useH264 = 0;
    public int useH265 = 0;
    public int useHttpProxy = 0;
    public int useIlbc = 0;
    public int[] useketchup = null;
    public int useLastRecvFrameCount = 0;
    public int useMpeg1 = 0;
    public int useMpeg2 = 0;
    public int useMpeg4 = 0;
    public int useNativeAudio = 0;
    public int useNativeAudioTurnedOffAt = 0;
    public int useOpus = 0;
    public int useOpusSwb = 0;
    public int useOpusUwb = 0;
    public int useOpusWb = 0;
    public int usePcma = 0;
    public int usePcmu = 0;
    public boolean useRandomPort = false;
    public String userDirectory = "";
    public int userDirType = 0;
    public int useRoutingApi = 0;
    public int useRport = 0;
    public int userRejectDiscCode = 0;
    public int useServerDomainForRefer = 0;
    public int useSpeex = 0;
    public int useSpeexUwb = 0;
    public int useSpeexWb = 0;
    public boolean useSystemProxy = false;
    public int useTheora = 0;
    public int useVp8 = 0;
    public int useVp9 = 0;
    public int vad = 0;
    public int vadByLine = 0;
    public int vadStat = 0;
    public long vadStatInterval = 0;
    public int vibrate = 0;
    public int vibrateOnCall = 0;
    public int videoBorder = 0;
    public String videoDeviceName = "";
    public Endpoint videoEndpoint = null;
    public int videoGop = 0;
    public String videoInputFile = "";
    public int videoPort = 0;
    public int videoPortFfmpegSendTo = 0;
    public int videoPortFfplayListen = 0;
    public String videoSessionId = "";
    public int videoSource = 0;
    public String videoTargetIp = "";
    public int voicemail = 0;
    public int voicemailFailed = 0;
    public int voiceRecFileName = 0;
    public String voiceRecFileNamePrefix = "";
    public int voiceRecFormat = 0;
    public String voiceRecFtpAddr = "";
    public String voiceRecHttpAddr = "";
    public int voiceRecording = 0;
    public int voiceRecordingBuff = 0;
    public int voiceRecordingUploadSec = 0;
    public int volumeIcons = 0;
    public int waitForClose = 0;
    public int waitForMediaEnc = 0;
    public int waitForStun = 0;
    public int waitForTransferNotify = 0;
    public long waitForUnregister = 0;
    public int webphoneToJsMode = 0;
    public String whitelist = "";
    public boolean wideRandomPort = false;
    public String workDir = "";
    public int wpApiCache = 0;
    public String wpApiConnectAddress = "";
    public int wpApiConnectPort = 0;
    public String wpApiListenIp = "";
    public int wpApiListenPort = 0;
    public int wpApiListenPortTls = 0;
    public int wpApiUdpListenPort = 0;
    public String wpNotificationPrefix = "";
    public int wrongPubRegDetected = 0;

    public AppContext(Context context) {
        this.androidContext = context;
        if (context != null) {
            prefs = context.getSharedPreferences("voipengine", Context.MODE_PRIVATE);
            workDir = context.getFilesDir().getAbsolutePath();
            packageName = context.getPackageName();
        }
        sdkVersion = Build.VERSION.SDK_INT;
        if (current == null) current = this;
        initialized = true;
    }

    public static AppContext getInstance() {
        if (current == null) current = new AppContext(null);
        return current;
    }

    public final void attach(AudioEngine engine) {
        audioEngine = engine;
        mainLogic = engine;
        sipEngine = new SipEngine(engine);
    }

    public final void attachStack(AudioEngine engine) { attach(engine); }

    public final Context getContext() { return androidContext; }

    // ---- settings store ----

    private static String key(String k) { return k == null ? "" : k.trim().toLowerCase(Locale.ROOT); }

    public final void putSetting(String k, String v) { settings.put(key(k), v == null ? "" : v); }

    public final void setSetting(String k, String v) { putSetting(k, v); }

    public final String getRawSetting(String k) {
        String v = settings.get(key(k));
        return v == null ? "" : v;
    }

    public final String getSetting(String k, String def, boolean trim) {
        String v = settings.get(key(k));
        if (v == null) return def;
        return trim ? v.trim() : v;
    }

    public final String getSetting(String k, String def) { return getSetting(k, def, true); }

    public final String getSetting(String k) { return getSetting(k, "", true); }

    /** A setting stored under a numeric id. */
    public final String getSetting(int id) { return getSetting(Integer.toString(id), "", true); }

    public final String getParam(String k) { return getSetting(k, "", true); }

    public final String getParam(int id) { return getSetting(id); }

    public final String getValue(String k) { return getSetting(k, "", true); }

    public final String getString(String k, String def) { return getSetting(k, def, true); }

    public final String getStringSetting(String k, String def) { return getSetting(k, def, true); }

    public final int getInt(String k, int def) {
        String v = getSetting(k, "", true);
        if (v.equalsIgnoreCase("true")) return 1;
        if (v.equalsIgnoreCase("false")) return 0;
        return parseInt(v, def);
    }

    public final int getInt(String k, String def) { return getInt(k, parseInt(def, 0)); }

    public final int getIntSetting(String k, int def) { return getInt(k, def); }

    public final int getIntSetting(String k, boolean def) { return getInt(k, def ? 1 : 0); }

    public final int getIntParam(String k, int def) { return prefs == null ? def : prefs.getInt(key(k), def); }

    public final void setIntParam(String k, int v) { saveInt(k, v); }

    public final boolean getBoolean(String k, boolean def) { return parseBoolean(getSetting(k, "", true), def); }

    public final boolean getBooleanSetting(String k, boolean def) { return getBoolean(k, def); }

    public final long getLong(String k, long def) {
        try { return Long.parseLong(getSetting(k, "", true)); } catch (NumberFormatException e) { return def; }
    }

    public final int getLong(String k, int def) { return (int) getLong(k, (long) def); }

    public final long getLongSetting(String k, long def) { return getLong(k, def); }

    /** The setting's value, else the current one. */
    public final String resolveOption(String k, String current) {
        String v = getSetting(k, "", true);
        return v.length() > 0 ? v : current;
    }

    public final boolean hasValue(String s) { return s != null && s.trim().length() > 0; }

    /** Persistent values (survive a restart of the engine). */
    public final void saveInt(String k, int v) {
        putSetting(k, Integer.toString(v));
        if (prefs != null) prefs.edit().putInt(key(k), v).apply();
    }

    public final void saveIntSetting(String k, int v) { saveInt(k, v); }

    public final void saveString(String k, String v) {
        putSetting(k, v);
        if (prefs != null) prefs.edit().putString(key(k), v == null ? "" : v).apply();
    }

    public final void setNote(String k, String v) { saveString(k, v); }

    public final String loadLastValue(String k) {
        if (prefs == null) return "";
        try { return prefs.getString(key(k), ""); } catch (ClassCastException e) { return ""; }
    }

    /** Takes persisted string values into the settings where none is set. */
    public final void loadSettings() {
        if (prefs == null) return;
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getValue() instanceof String && !settings.containsKey(e.getKey())) settings.put(e.getKey(), (String) e.getValue());
        }
    }

    /** Brings the level fields other parts read in line with logLevel. */
    public final void updateSettings() {
        logLevel = getInt("loglevel", logLevel);
        debugLevel = logLevel;
        debug_level = logLevel;
        traceLevel = logLevel;
        displayLogLevel = logLevel;
    }

    public final void resetSettings(boolean memory, boolean stored, int reason) {
        if (memory) settings.clear();
        if (stored && prefs != null) prefs.edit().clear().apply();
        log(3, "EVENT,settings reset (" + reason + ")", false);
    }

    public final String getSettingsSuffix() { return accountLabel.length() > 0 ? "_" + accountLabel : ""; }

    public static void applyChanges(boolean restart) {
        if (current != null) current.updateSettings();
    }

    public static void disableSystemSettingsChanges() { changeSystemSettings = 0; }

    public static void loadGeneratedKeys(String keys, int from) {
        generatedKeys = keys == null ? "" : keys;
    }

    // ---- licence and feature gates: start with nothing granted ----

    public static boolean isProVersion() { return premiumLevel > 0 && featureLevel >= 50; }

    /** Licence checks go to the licence server, which is not part of this build: the state stays unlicensed. */
    public final void checkLicense(String key) {
        log(3, "WARNING,licence check not available, features stay at level " + featureLevel, false);
    }

    public final void userLicenseKeyInput(String key) { checkLicense(key); }

    public final void showLicenseError() { showMessage("ERROR: " + licenseInfo); }

    public final void checkGeo(boolean force) { log(5, "EVENT,geo check not available", false); }

    public final boolean isIlbcAllowed() { return featureLevel >= 50; }

    /** The NAT reply's key is hidden; it is not decoded here, so no key date is taken from it. */
    public final String decodeKey(String encoded) { return ""; }

    /** Hidden literal: not decoded; the empty string stands in. */
    public final String decrypt(String encoded) { return ""; }

    /** String-table value: returned as it is, not decoded. */
    public final String decodeString(String s) { return s; }

    /** Hidden string table: no lookup here; empty. */
    public final String lookupString(int id) { return ""; }

    /** Encoded credentials stay as given; no decoder here. */
    public final String decodeValue(String s) { return s; }

    public final String decodePassword(String s) { return s; }

    public static String convertEncryptKey(String key) { return key == null ? "" : key.trim(); }

    // ---- logging ----

    public final void log(int level, String msg, boolean flag) {
        if (level > 1 && level > logLevel) return;
        if (level <= 1) Log.w(TAG, msg);
        else Log.i(TAG, msg);
        lastLogLine = msg;
    }

    public final void log(int level, String msg) { log(level, msg, false); }

    public final void logEvent(int level, String msg, boolean flag) { log(level, msg, flag); }

    public final void logEvent(int level, String msg) { log(level, msg, false); }

    public final void putToDebugLog(int level, String msg, boolean flag) { log(level, msg, flag); }

    public final void logStatus(int level, String msg, boolean flag) { log(level, msg, flag); }

    public final void putLog(int level, String msg, boolean flag) { log(level, msg, flag); }

    public final void logFlagged(int level, String msg, boolean flag) { log(level, msg, flag); }

    public final void writeLog(int level, String msg, boolean flag) { log(level, msg, flag); }

    public final void logMessage(int level, String msg) { log(level, msg, false); }

    public final void logLine(String msg) { log(1, msg, false); }

    public final void addLog(String msg) { log(2, msg, false); }

    public final void trace(String msg) { log(5, msg, false); }

    public final void dump(String where) { log(5, "EVENT,dump " + where + " " + describeThreads(), false); }

    public final void dumpThread(AudioQueue thread, String where) {
        log(5, "EVENT,thread " + (thread == null ? "-" : thread.getName() + " " + thread.getState()) + " at " + where, false);
    }

    public final void reportIssue(String msg) { log(2, msg, false); }

    public final void logThrowable(int level, String msg, Throwable t) {
        if (level > 1 && level > logLevel + 1) return;
        Log.w(TAG, "ERROR," + msg, t);
        lastLogLine = msg;
    }

    public final void logException(int level, String msg, Throwable t) { logThrowable(level, msg, t); }

    public final void logException(String msg, Throwable t) { logThrowable(2, msg, t); }

    public final void logError(int level, String msg, Throwable t) { logThrowable(level, msg, t); }

    public final void reportError(int level, String msg, Throwable t) { logThrowable(level, msg, t); }

    public final void logWarning(int level, String msg, Throwable t) { logThrowable(level, msg, t); }

    public final void logWarning(String msg) { log(2, msg, false); }

    public final void logReceiveError(int level, String msg, Throwable t) { logThrowable(level, msg, t); }

    public final void putToDebugLogException(int level, String msg, Throwable t) { logThrowable(level, msg, t); }

    public static void logStaticError(String msg, Throwable t) { Log.e(TAG, msg, t); }

    public static void fatal(String msg) { Log.e(TAG, msg); }

    public static void logFatal(String msg) { Log.e(TAG, msg); }

    public final void showMessage(String msg) { log(1, "MESSAGE," + msg, false); }

    public final void showMessage(String title, String msg, boolean modal) { log(1, "MESSAGE," + title + " " + msg, false); }

    /** An event line for the API user (getCallInfo). */
    public final void sendNotification(String line) {
        if (audioEngine != null) audioEngine.postEvent(line);
    }

    public final void postStatus(String line) { sendNotification(line); }

    public final void handleJsEvent(String event, boolean fromJs) {
        log(5, "EVENT,js " + event, false);
        sendNotification(event);
    }

    // ---- threads and checkpoints ----

    public final void registerThread(String name) { threadNames.put(Thread.currentThread().getId(), name); }

    public final void threadStart(String name) { registerThread(name); }

    public final void threadStarted(String name) { registerThread(name); }

    public final void setThreadTag(String name) { registerThread(name); }

    public final void traceThread(String name) { registerThread(name); }

    public static void onThreadStarted(String name) { if (current != null) current.registerThread(name); }

    public static void tagThread(String name) { onThreadStarted(name); }

    public final void checkpoint(String where) { lastCheckpoint = where; }

    public final void traceStep(String where) { lastCheckpoint = where; }

    public final void threadCheckpoint(String where) { lastCheckpoint = where; }

    public final void threadStep(String where) { lastCheckpoint = where; }

    public final void threadLoop(String where) { lastCheckpoint = where; }

    public final void threadLongRunning(String where) { log(5, "EVENT,long running " + where, false); }

    public final void enterOp(String where) { lastCheckpoint = where; }

    public final void onTaskStart(String task) { lastCheckpoint = task; }

    public final void startState(String where) { lastCheckpoint = where; }

    public final void holdState(String where) { lastCheckpoint = where; }

    public final void idleState(String where) { lastCheckpoint = where; }

    private String describeThreads() {
        synchronized (threadNames) { return threadNames.values().toString(); }
    }

    // ---- time ----

    public static long now() { return System.currentTimeMillis(); }

    public static long currentTime() { return System.currentTimeMillis(); }

    /** True when the whole time passed. */
    public static boolean sleep(long ms) {
        try { Thread.sleep(Math.max(0, ms)); return true; } catch (InterruptedException e) { return false; }
    }

    public static boolean sleep(int ms) { return sleep((long) ms); }

    public static void pause(long ms) { sleep(ms); }

    public static void pause(int ms) { sleep((long) ms); }

    public static void sleepMs(long ms) { sleep(ms); }

    private static String format(String pattern) { return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date()); }

    public static String dateString() { return format("yyyyMMdd"); }

    public static String timeString() { return format("HHmmss"); }

    public static String dateTimeString() { return format("yyyyMMdd_HHmmss"); }

    public static String currentTimestamp() { return format("yyyyMMdd'T'HHmmss"); }

    public static String formatDuration(long ms) {
        if (ms < 1000) return ms + " ms";
        long s = ms / 1000;
        return s < 120 ? s + " sec" : (s / 60) + " min";
    }

    public final long uniqueNumber() { return now() * 1000 + (uniqueCounter++ % 1000); }

    // ---- numbers and text ----

    public static String intToString(int v) { return Integer.toString(v); }

    public static String intToString(byte v) { return Integer.toString(v); }

    public static String intToStr(int v) { return Integer.toString(v); }

    public static String numToStr(int v) { return Integer.toString(v); }

    public static String formatNumber(int v) { return Integer.toString(v); }

    public static String longToStr(long v) { return Long.toString(v); }

    public static String longToString(long v) { return Long.toString(v); }

    public static String boolToString(boolean v) { return v ? "true" : "false"; }

    public static String boolToStr(boolean v) { return boolToString(v); }

    public static String flagToString(boolean v) { return boolToString(v); }

    public static int parseInt(String s, int def) {
        if (s == null) return def;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    public static int parseIntDef(String s, int def) { return parseInt(s, def); }

    public static int parseIntValue(String s, int def) { return parseInt(s, def); }

    public static int parseIntOr(String s, int def) { return parseInt(s, def); }

    public static int parseNumber(String s) { return parseInt(s, -1); }

    public final long parseLong(String s, int def) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return def; }
    }

    public static float parseFloatValue(String s, float def) {
        try { return Float.parseFloat(s.trim()); } catch (RuntimeException e) { return def; }
    }

    public final boolean parseBoolean(String s, boolean def) {
        if (s == null) return def;
        String v = s.trim().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) return true;
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) return false;
        return def;
    }

    public final boolean toBoolean(String s, boolean def) { return parseBoolean(s, def); }

    public final boolean isTrue(String s) { return parseBoolean(s, false); }

    public static String stateToString(int state) {
        switch (state) {
            case -1: return "none";
            case 0: return "normal";
            case 1: return "timeout";
            case 2: return "closed";
            case 3: return "error";
            default: return "state " + state;
        }
    }

    public static String pushStateName(int state) {
        switch (state) {
            case -1: return "unknown";
            case 0: return "disabled";
            case 1: return "enabled";
            case 2: return "blocked";
            case 3: return "gateway";
            default: return "invalid " + state;
        }
    }

    public static String inetToString(int inet) { return inet == 4 ? "ipv4" : inet == 6 ? "ipv6" : inet == 46 ? "dual" : "auto"; }

    public static String ipVersionToString(int v) { return v == 1 ? "ipv4" : v == 2 ? "ipv6" : "any"; }

    public final String describeCode(int code) { return "code " + code; }

    public static byte[] toBytes(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1); }

    public static byte[] stringToBytes(String s) { return toBytes(s); }

    public static String bytesToString(byte[] b, int off, int len) {
        if (b == null || len < 1) return "";
        return new String(b, off, Math.min(len, b.length - off), StandardCharsets.ISO_8859_1);
    }

    public static String bytesToString(byte[] b, int len) { return bytesToString(b, 0, len); }

    public static String bytesToText(byte[] b, int off, int len) { return bytesToString(b, off, len); }

    public static boolean bytesEqual(byte[] a, byte[] b, int len) {
        if (a == null || b == null || a.length < len || b.length < len) return false;
        for (int i = 0; i < len; i++) if (a[i] != b[i]) return false;
        return true;
    }

    public static String hexDump(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; b != null && i < Math.min(len, b.length); i++) sb.append(String.format(Locale.ROOT, "%02x", b[i] & 0xff));
        return sb.toString();
    }

    public static String printableDump(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; b != null && i < Math.min(len, b.length); i++) {
            char c = (char) (b[i] & 0xff);
            sb.append(c >= 32 && c < 127 || c == '\r' || c == '\n' ? c : '.');
        }
        return sb.toString();
    }

    public static long computeChecksum(byte[] b, int len) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(b, 0, len);
        return crc.getValue();
    }

    public static int sdkInt() { return Build.VERSION.SDK_INT; }

    public static int getApiLevel() { return Build.VERSION.SDK_INT; }

    public static String getSystemProperty(String k) {
        try { String v = System.getProperty(k); return v == null ? "" : v; } catch (SecurityException e) { return ""; }
    }

    public static boolean setSystemProperty(String k, String v) {
        try { System.setProperty(k, v); return true; } catch (SecurityException e) { return false; }
    }

    // ---- random ----

    public final int randomInt(int min, int max) { return max <= min ? min : min + random.nextInt(max - min + 1); }

    public final int random(int min, int max) { return randomInt(min, max); }

    public final int randomBetween(int min, int max) { return randomInt(min, max); }

    public final int randomInRange(int min, int max) { return randomInt(min, max); }

    public final int randomRange(int min, int max) { return randomInt(min, max); }

    // ---- string helpers: the boolean is case sensitive matching; "before" parts give the whole
    // string when the separator is missing, "after" parts give ""; a negative index starts at 0 ----

    private static int find(String s, String sep, boolean caseSensitive, int from) {
        if (s == null || sep == null) return -1;
        int start = Math.max(from, 0);
        return caseSensitive ? s.indexOf(sep, start) : s.toLowerCase(Locale.ROOT).indexOf(sep.toLowerCase(Locale.ROOT), start);
    }

    public final String substringBefore(String s, String sep, boolean caseSensitive, int from) {
        int i = find(s, sep, caseSensitive, from);
        return s == null ? "" : i < 0 ? s : s.substring(0, i);
    }

    public final String substringBefore(String s, String sep) { return substringBefore(s, sep, true, -1); }

    public final String substringAfter(String s, String sep, boolean caseSensitive, int from) {
        int i = find(s, sep, caseSensitive, from);
        return i < 0 ? "" : s.substring(i + sep.length());
    }

    public final String substringAfter(String s, String sep) { return substringAfter(s, sep, true, -1); }

    public final String substringBetween(String s, String from, String to, boolean caseSensitive) {
        int i = find(s, from, caseSensitive, 0);
        if (i < 0) return "";
        String rest = s.substring(i + from.length());
        int j = find(rest, to, caseSensitive, 0);
        return j < 0 ? rest : rest.substring(0, j);
    }

    public final String substringBetween(String s, String from, String to) { return substringBetween(s, from, to, true); }

    public final String extractBetween(String s, String from, String to, boolean caseSensitive) { return substringBetween(s, from, to, caseSensitive); }

    public final String extract(String s, String from, String to, boolean caseSensitive) { return substringBetween(s, from, to, caseSensitive); }

    public final String between(String s, String from, String to) { return substringBetween(s, from, to, true); }

    public final String before(String s, String sep, boolean caseSensitive) { return substringBefore(s, sep, caseSensitive, -1); }

    public final String after(String s, String sep, boolean caseSensitive) { return substringAfter(s, sep, caseSensitive, -1); }

    public final String splitHead(String s, String sep, boolean caseSensitive, int from) { return substringBefore(s, sep, caseSensitive, from); }

    public final String splitTail(String s, String sep, boolean caseSensitive, int from) { return substringAfter(s, sep, caseSensitive, from); }

    public final String firstToken(String s, String sep, boolean caseSensitive, int from) { return substringBefore(s, sep, caseSensitive, from); }

    public final String removeFirstToken(String s, String sep, boolean caseSensitive, int from) { return substringAfter(s, sep, caseSensitive, from); }

    /** The part before sep; without sep, the whole string when keep is set, else "". */
    public final String cutAt(String s, String sep, boolean keep) {
        int i = s == null ? -1 : s.indexOf(sep);
        return i >= 0 ? s.substring(0, i) : (keep && s != null ? s : "");
    }

    /** Strips one pair of enclosing marks. */
    public final String unwrap(String s, String open, String close) {
        if (s != null && s.startsWith(open) && s.endsWith(close) && s.length() >= open.length() + close.length())
            return s.substring(open.length(), s.length() - close.length());
        return s;
    }

    public final String replaceText(String s, String what, String with, boolean caseSensitive) {
        if (s == null || what == null || what.length() < 1) return s;
        if (caseSensitive) return s.replace(what, with);
        StringBuilder sb = new StringBuilder();
        int pos = 0, i;
        while ((i = find(s, what, false, pos)) >= 0) {
            sb.append(s, pos, i).append(with);
            pos = i + what.length();
        }
        return sb.append(s.substring(pos)).toString();
    }

    public final String replaceText(String s, String what, String with) { return replaceText(s, what, with, true); }

    public final String replaceToken(String s, String token, String value) { return replaceText(s, token, value == null ? "" : value, true); }

    public final String replaceChars(String s, String what, String with, boolean all) {
        if (s == null) return null;
        return all ? s.replace(what, with) : replaceFirst(s, what, with);
    }

    private static String replaceFirst(String s, String what, String with) {
        int i = s.indexOf(what);
        return i < 0 ? s : s.substring(0, i) + with + s.substring(i + what.length());
    }

    /** Replaces what stands between from and to (both kept) by value. */
    public final String replaceBetween(String s, String from, String to, String value) {
        int i = s == null ? -1 : s.indexOf(from);
        if (i < 0) return s;
        int start = i + from.length();
        int j = s.indexOf(to, start);
        if (j < 0) return s;
        return s.substring(0, start) + value + s.substring(j);
    }

    public final String joinFrom(String[] parts, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (i > from) sb.append(',');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** Splits a command line on spaces, keeping "quoted parts" together. */
    public final String[] splitCommand(String cmd) {
        ArrayList<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : cmd.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (c == ' ' && !quoted) { if (cur.length() > 0) out.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /** Commas and line breaks would split an event line; they are replaced. */
    public final String escape(String s) {
        if (s == null) return "";
        return s.replace(",", ";").replace("\r", " ").replace("\n", " ");
    }

    /** A user or display name without quotes, angle brackets or a sip: prefix. */
    public final String cleanName(String s) {
        if (s == null) return "";
        String v = s.trim().replace("\"", "").replace("<", "").replace(">", "");
        if (v.toLowerCase(Locale.ROOT).startsWith("sip:")) v = v.substring(4);
        return v.trim();
    }

    public final String normalizeKey(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    public final String normalizeHost(String s) {
        if (s == null) return "";
        String v = s.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("sip:")) v = v.substring(4);
        if (v.startsWith("sips:")) v = v.substring(5);
        int semi = v.indexOf(';');
        if (semi >= 0) v = v.substring(0, semi);
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }

    public final String normalizePath(String s) {
        if (s == null) return "";
        String v = s.trim();
        while (v.length() > 1 && (v.endsWith("/") || v.endsWith("\\"))) v = v.substring(0, v.length() - 1);
        return v;
    }

    /** A leading ~ or WORKDIR stands for the engine's work folder. */
    public final String expandPath(String s) {
        if (s == null) return "";
        if (s.startsWith("~")) return workDir + s.substring(1);
        return s.replace("WORKDIR", workDir);
    }

    /** name.ext becomes name_ex.ext. */
    public final String getExtendedFileName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf(File.separatorChar) ? name.substring(0, dot) + "_ex" + name.substring(dot) : name + "_ex";
    }

    public final String extractFileName(String path) {
        if (path == null) return "";
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    public final String fallbackFileName(String path) {
        String n = extractFileName(path);
        return n.length() > 0 ? n : "upload_" + dateTimeString();
    }

    public final String replaceExtension(String file, String ext) {
        int dot = file.lastIndexOf('.');
        return (dot > 0 ? file.substring(0, dot) : file) + "." + ext;
    }

    /** Adds the new name=value entries to a ';' separated list; with replace, an entry of the same name is replaced. */
    public final String mergeCustomValues(String list, String add, boolean replace) {
        String result = list == null ? "" : list;
        for (String entry : add.split(";")) {
            String e = entry.trim();
            if (e.length() < 1) continue;
            String name = substringBefore(e, "=", true, -1).trim();
            if (replace) {
                StringBuilder kept = new StringBuilder();
                for (String old : result.split(";")) {
                    if (old.trim().length() > 0 && !substringBefore(old, "=", true, -1).trim().equalsIgnoreCase(name)) kept.append(old.trim()).append(';');
                }
                result = kept.toString();
            }
            if (result.length() > 0 && !result.endsWith(";")) result = result + ";";
            result = result + e;
        }
        return result;
    }

    /** Extra RTP header as hex digits only. */
    public final String parseRtpExtraHeader(String s) { return s.replaceAll("[^0-9a-fA-F]", ""); }

    public final String getDefaultFilters() { return numberRewriteRules; }

    // ---- files ----

    private File file(String name) {
        File f = new File(name);
        return f.isAbsolute() || workDir.length() < 1 ? f : new File(workDir, name);
    }

    public final boolean fileExists(String name) { return name != null && name.length() > 0 && file(name).exists(); }

    public final long fileSize(String name) { return file(name).length(); }

    public final void deleteFile(String name) {
        if (fileExists(name) && !file(name).delete()) log(4, "WARNING,cannot delete " + name, false);
    }

    public final void ensureDirectory(String dir) {
        File d = file(dir);
        if (!d.isDirectory() && !d.mkdirs()) log(3, "WARNING,cannot create " + dir, false);
    }

    public final String readFile(String name) {
        try (InputStream in = new FileInputStream(file(name))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            logException(4, "readfile " + name, t);
            return "";
        }
    }

    public final void writeTextFile(String name, String text, boolean append) {
        try (OutputStream out = new FileOutputStream(file(name), append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            logException(3, "writefile " + name, t);
        }
    }

    public final void writeFile(String text, String name) { writeTextFile(name, text, false); }

    public final void writeBinaryFile(byte[] data, int len, String name) {
        try (OutputStream out = new FileOutputStream(file(name))) {
            out.write(data, 0, len);
        } catch (Throwable t) {
            logException(3, "writebinary " + name, t);
        }
    }

    /** Waits until the file exists and its size stops growing, at most timeout ms. */
    public final void waitForFile(String name, long timeout) {
        long end = now() + timeout, last = -1;
        while (now() < end) {
            long size = fileExists(name) ? fileSize(name) : -1;
            if (size > 0 && size == last) return;
            last = size;
            if (!sleep(200L)) return;
        }
    }

    /** A downloaded provisioning file: its lines are name=value settings. */
    public final void handleDownloadedFile(String name) {
        for (String line : readFile(name).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) putSetting(line.substring(0, eq), line.substring(eq + 1).trim());
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    // ---- processes (ffmpeg / ffplay) ----

    public final boolean isProcessAlive(Process p) { return p != null && p.isAlive(); }

    public final void destroyProcess(Process p, boolean force) {
        if (p == null) return;
        if (force) p.destroyForcibly(); else p.destroy();
    }

    /** Asks the process to quit ("q" on its input, as ffmpeg takes it), then waits up to waitMs before destroying it. */
    public final void stopProcess(Process p, int waitMs) {
        if (p == null) return;
        try {
            p.getOutputStream().write('q');
            p.getOutputStream().flush();
            if (!p.waitFor(Math.max(waitMs, 0), java.util.concurrent.TimeUnit.MILLISECONDS)) p.destroy();
        } catch (Throwable t) {
            p.destroy();
        }
    }

    public final void killProcessByName(String name) {
        try {
            Runtime.getRuntime().exec(new String[] {"pkill", "-x", name});
        } catch (Throwable t) {
            logException(4, "kill " + name, t);
        }
    }

    /** The ffmpeg or ffplay binary: a set path, else the name on the PATH. */
    public final String getFfPath(boolean ffmpeg, boolean quoted) {
        String p = getSetting(ffmpeg ? "ffmpegpath" : "ffplaypath", ffmpeg ? "ffmpeg" : "ffplay", true);
        return quoted ? "\"" + p + "\"" : p;
    }

    public final String getAppName() { return appName.length() > 0 ? appName : packageName; }

    // ---- video (the SDP of the video endpoint) ----

    private String fmtpOf(Endpoint ep, int payload) {
        if (ep == null) return "";
        String sdp = ep.getRemoteVideoSdp();
        return substringBetween(sdp, "a=fmtp:" + payload + " ", "\r", true);
    }

    public final String getFmtp(Endpoint ep, int payload) { return fmtpOf(ep, payload).trim(); }

    public final String getPacketizationMode(Endpoint ep, int payload) {
        return substringBefore(extract(fmtpOf(ep, payload), "packetization-mode=", ";", false), "\r", true, -1).trim();
    }

    public final String getProfileLevelId(Endpoint ep, int payload, boolean local) {
        return extract(fmtpOf(ep, payload), "profile-level-id=", ";", false).trim();
    }

    /** A profile-level-id of six hex digits. */
    public final boolean parseH264Profile(String id) { return id != null && id.matches("[0-9a-fA-F]{6}"); }

    public final int getVideoBandwidth(Endpoint ep, int payload) {
        String sdp = ep == null ? "" : ep.getRemoteVideoSdp();
        return parseInt(substringBetween(sdp, "b=AS:", "\r", true), videoBandwidth);
    }

    public final int getVideoFps(Endpoint ep, int payload) {
        String sdp = ep == null ? "" : ep.getRemoteVideoSdp();
        return parseInt(substringBetween(sdp, "a=framerate:", "\r", true), videoFps);
    }

    public final int getVideoQuality(Endpoint ep) { return videoQuality; }

    /** The RTP payload type given for a codec name, from the codec=payload video setting. */
    public final int getVideoPayload(String codec) {
        return getInt("videopayload_" + normalizeKey(codec), codec != null && codec.equalsIgnoreCase("vp8") ? 100 : 96);
    }

    public final int getVideoCodecId(String codec) {
        if (codec == null) return 0;
        String c = codec.toLowerCase(Locale.ROOT);
        return c.contains("264") ? 1 : c.contains("vp8") ? 2 : c.contains("vp9") ? 3 : 0;
    }

    public final String getCodecName(int id) { return id == 1 ? "H264" : id == 2 ? "VP8" : id == 3 ? "VP9" : ""; }

    public final String mediaTypeName(int type) { return type == 1 ? "audio" : type == 2 ? "video" : type == 3 ? "screen" : "media"; }

    public final void getVideoDevices() { videoDeviceName = getSetting("videodevice", videoDeviceName, true); }

    /** Writes the local video SDP for a self view to a file in the work folder. */
    public final void prepareSdp(Endpoint ep, String name) {
        String sdp = ep != null ? ep.getLocalVideoSdp() : videoEndpoint != null ? videoEndpoint.getLocalVideoSdp() : "";
        remoteSdpFile = name + ".sdp";
        writeTextFile(workDir + pathSeparator + remoteSdpFile, sdp, false);
    }

    /** The c= address of an SDP. */
    public final String parseAddress(String sdp) {
        return substringBefore(substringAfter(sdp, "c=IN IP4 ", true, -1), "\r", true, -1).trim();
    }

    /** The port of the m=video line of an SDP, else def. */
    public final int parsePort(String sdp, int def) {
        return parseInt(substringBefore(substringAfter(sdp, "m=video ", true, -1), " ", true, -1), def);
    }

    public final void prepareStream(CallEndpoint ep, String reason) {
        if (rtpServerPort < 1) rtpServerPort = randomInt(15020, 16000);
        String ip = localAddress();
        sdp = "v=0\r\no=- " + uniqueNumber() + " 1 IN IP4 " + ip + "\r\ns=stream\r\nc=IN IP4 " + ip
                + "\r\nt=0 0\r\nm=audio " + rtpServerPort + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
        log(5, "EVENT,stream prepared for " + reason + (ep == null ? "" : " ep " + ep.id), false);
    }

    // ---- network and addresses ----

    public static boolean isIpv4(String s) { return s != null && s.matches("\\d{1,3}(\\.\\d{1,3}){3}"); }

    public final boolean isIpAddress(String s) { return isIpv4(s) || (s != null && s.indexOf(':') != s.lastIndexOf(':') && s.matches("[0-9a-fA-F:.\\[\\]]+")); }

    public final boolean isValidIp(String s) { return isIpAddress(s) && !s.equals("0.0.0.0"); }

    public final boolean isLoopback(String s) { return s != null && (s.startsWith("127.") || s.equals("::1") || s.equalsIgnoreCase("localhost")); }

    public final boolean isPrivateAddress(String s) {
        if (!isIpv4(s)) return s != null && s.toLowerCase(Locale.ROOT).matches("f[cd].*|fe80.*");
        int b = parseInt(s.substring(s.indexOf('.') + 1, s.indexOf('.', s.indexOf('.') + 1)), 0);
        return s.startsWith("10.") || s.startsWith("192.168.") || s.startsWith("169.254.") || (s.startsWith("172.") && b >= 16 && b <= 31);
    }

    public final boolean isLanAddress(String s) { return isPrivateAddress(s); }

    public final boolean isPublicIp(String s) { return isValidIp(s) && !isPrivateAddress(s) && !isLoopback(s); }

    public final boolean isLocalAddress(String s) { return s != null && s.length() > 0 && (getLocalIpList().contains("," + s + ",") || ownAddresses.contains("," + s + ",")); }

    /** ",a,b," of this device's interface addresses. */
    public final String getLocalIpList() {
        StringBuilder sb = new StringBuilder(",");
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(ni.getInetAddresses())) sb.append(addressToString(a)).append(',');
        } catch (Throwable t) {
            logException(5, "local addresses", t);
        }
        return sb.toString();
    }

    /** The configured local address, else the first IPv4 interface address that is not loopback. */
    public final String getLocalIp() {
        if (localIp.length() > 0) return localIp;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
        } catch (Throwable t) {
            logException(5, "local address", t);
        }
        return "127.0.0.1";
    }

    public final String getLocalIp(int port) { return getLocalIp(); }

    public final String getDefaultLocalAddress(int port) { return getLocalIp(); }

    public final String findLocalIp(boolean ipv4, boolean nonLoopback, int port) { return getLocalIp(); }

    public final String localAddress() { return getLocalIp(); }

    public final String getLocalIpFromGoogle() { return getLocalIp(); }

    public final void setLocalIp(String ip) { localIp = ip == null ? "" : ip.trim(); }

    public final String addressToString(InetAddress a) {
        if (a == null) return "";
        String s = a.getHostAddress();
        int pct = s.indexOf('%');
        return cropIpv6ScopeId && pct > 0 ? s.substring(0, pct) : s;
    }

    public final String hostOf(InetAddress a) { return addressToString(a); }

    public final String hostOf(InetSocketAddress a) { return a == null ? "" : a.getAddress() != null ? addressToString(a.getAddress()) : a.getHostString(); }

    public final int addressType(String s) { return s == null || s.length() < 1 ? 0 : s.indexOf(':') >= 0 && !hasPort(s) ? 6 : 4; }

    public final int resolveAddressType(String host, int fallback) {
        if (host == null || host.length() < 1) return fallback;
        if (isIpAddress(host)) return addressType(host);
        InetAddress a = resolve(host, 0);
        return a == null ? fallback : a instanceof Inet4Address ? 4 : 6;
    }

    public final boolean addressMatches(String a, String b) { return a != null && b != null && a.trim().equalsIgnoreCase(b.trim()); }

    public final String formatAddress(String host, int port) {
        String h = host != null && host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        return port > 0 ? h + ":" + port : h;
    }

    public final String hostPort(String host, int port) { return formatAddress(host, port); }

    public final boolean hasPort(String s) {
        if (s == null) return false;
        int i = s.lastIndexOf(':');
        return i > 0 && s.indexOf(':') == i && parseInt(s.substring(i + 1), -1) > 0 || s.startsWith("[") && s.contains("]:");
    }

    public final int extractPort(String s, int def) {
        if (!hasPort(s)) return def;
        return parseInt(s.substring(s.lastIndexOf(':') + 1), def);
    }

    public final int getPort(String s) { return extractPort(s, 0); }

    public final String removePort(String s) {
        if (!hasPort(s)) return s == null ? "" : s;
        String h = s.substring(0, s.lastIndexOf(':'));
        return h.startsWith("[") && h.endsWith("]") ? h.substring(1, h.length() - 1) : h;
    }

    public final String getHostPart(String s) {
        String h = normalizeHost(s);
        int at = h.indexOf('@');
        return removePort(at >= 0 ? h.substring(at + 1) : h);
    }

    public final String withPort(String s, int port) {
        if (s == null || s.length() < 1 || hasPort(s)) return s;
        return formatAddress(s, port);
    }

    /** An address cut to its first max characters after trimming. */
    public final String trimAddress(String s, int max) {
        if (s == null) return "";
        String v = s.trim();
        return max > 0 && v.length() > 15 + max ? v.substring(0, 15 + max) : v;
    }

    public final String getSubnet(String ip) { return isIpv4(ip) ? ip.substring(0, ip.lastIndexOf('.')) : ""; }

    public final boolean isSameSubnet(String subnet, String ip) { return subnet.length() > 0 && getSubnet(ip).equals(subnet); }

    public final InetAddress resolve(String host, int tag) {
        try {
            return InetAddress.getByName(removePort(host));
        } catch (Throwable t) {
            logException(5, "resolve " + host + " (" + tag + ")", t);
            return null;
        }
    }

    public final String resolveHost(String host, int tag) {
        if (host == null || host.length() < 1) return "";
        if (isIpAddress(host)) return host;
        InetAddress a = resolve(host, tag);
        String ip = a == null ? "" : addressToString(a);
        if (ip.length() > 0) addressCache.put(host.toLowerCase(Locale.ROOT), ip);
        return ip;
    }

    public final String resolveHost(String host) { return resolveHost(host, 0); }

    public final String resolveAddress(String host) { return resolveHost(host, 0); }

    public final String resolveAddress(String host, int line, int mode, boolean cache) {
        String ip = resolveHost(host, line);
        return ip.length() > 0 || !cache ? ip : getCachedAddress(host, false);
    }

    public final String resolveA(String host, boolean forced, int line) {
        if (!forced) {
            String c = getCachedAddress(host, false);
            if (c.length() > 0) return c;
        }
        return resolveHost(host, line);
    }

    /** All A records of the host, comma separated. */
    public final String resolveAAlt(String host, boolean forced, int line) {
        try {
            StringBuilder sb = new StringBuilder();
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (sb.length() > 0) sb.append(',');
                sb.append(addressToString(a));
            }
            return sb.toString();
        } catch (Throwable t) {
            logException(5, "dns " + host, t);
            return "";
        }
    }

    /** The _sip._udp SRV target of the domain as host:port, through the platform's JNDI DNS provider where there is one. */
    public final String resolveSrv(String domain, boolean forced, int line) {
        try {
            java.util.Hashtable<String, String> env = new java.util.Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            javax.naming.directory.Attribute a = new javax.naming.directory.InitialDirContext(env)
                    .getAttributes("_sip._udp." + domain, new String[] {"SRV"}).get("SRV");
            if (a == null) return "";
            String[] f = a.get(0).toString().trim().split(" ");
            String host = f[3].endsWith(".") ? f[3].substring(0, f[3].length() - 1) : f[3];
            return host + ":" + f[2];
        } catch (Throwable t) {
            logException(5, "dns srv " + domain, t);
            return "";
        }
    }

    public final int parseLookupMode(String s) { return s == null || s.length() < 1 ? 0 : s.equalsIgnoreCase("srv") ? 1 : s.equalsIgnoreCase("a") ? 2 : parseInt(s, 0); }

    public final String getCachedAddress(String host, boolean resolveIfMissing) {
        String c = host == null ? null : addressCache.get(host.toLowerCase(Locale.ROOT));
        if (c == null) return resolveIfMissing ? resolveHost(host, 0) : "";
        return c;
    }

    public final void updateServerAddress(String host, String address, boolean keep) {
        addressCache.put(host.toLowerCase(Locale.ROOT), address);
        lastAddressChange = now();
    }

    /** DnsThread's lookup: resolves and caches. */
    public final void getIP(String host, boolean forced, boolean store, int line) {
        dnsCount++;
        String ip = forced ? resolveHost(host, line) : resolveA(host, false, line);
        if (store && ip.length() > 0) addressCache.put(host.toLowerCase(Locale.ROOT), ip);
    }

    public final boolean isValidAddress(String s) { return s != null && s.length() > 1 && !s.equals("-") && (isIpAddress(s) || s.indexOf('.') > 0); }

    private String serverHost() { return audioEngine == null ? "" : getHostPart(audioEngine.getServerAddress()); }

    public final boolean isServerHost(String host) { return host != null && host.length() > 0 && host.equalsIgnoreCase(serverHost()); }

    public final boolean isServerIp(String ip) { return ip != null && ip.length() > 0 && ip.equals(getCachedAddress(serverHost(), false)); }

    public final String getServerAddress(int tag, boolean resolved) {
        String h = serverHost();
        return resolved ? resolveHost(h, tag) : h;
    }

    /** The SIP domain: the set domain, else the server's host. */
    public final String serverDomain(int port, boolean withPort) {
        String d = domain.length() > 0 ? domain : serverHost();
        return withPort && port > 0 ? d + ":" + port : d;
    }

    public final String formatHost(String host, int tag) { return formatAddress(host, 0); }

    public final boolean isKnownHost(String hostPort) { return knownHosts.contains("," + hostPort + ","); }

    public final void addKnownAddress(String a) { if (!isKnownHost(a)) knownHosts = knownHosts + a + ","; }

    public final void markBadAddress(String a) { if (!badAddresses.contains("," + a + ",")) badAddresses = badAddresses + a + ","; }

    public final boolean isExcludedAddress(String a) { return a != null && badAddresses.contains("," + a + ","); }

    public final boolean acceptLocalAddress(String a) { return bindIp.length() < 1 || bindIp.equals(a); }

    public final void addOwnAddress(String a) { if (!ownAddresses.contains("," + a + ",")) ownAddresses = ownAddresses + a + ","; }

    public final void addPeer(String p) { if (!peers.contains("," + p + ",")) peers = peers + p + ","; }

    /** Another address known for the same host (the NAT-mapped one for our own address), else "". */
    public final String alternateAddress(String a) {
        if (a != null && a.equals(getLocalIp()) && publicIp.length() > 0) return publicIp;
        return "";
    }

    public final void bindServer(String address) { boundServer = address == null ? "" : address; }

    public final int getConnectionType() { return connType; }

    public final int getNetworkState() { return networkState; }

    public final int networkType() { return networkType; }

    public final boolean isNetworkUp() { return networkState >= 1 || noNetwork == 0; }

    public final void checkNetwork() { networkState = getLocalIp().equals("127.0.0.1") ? 0 : 1; }

    public final boolean isRestrictedNetwork() { return networkState == 2; }

    public final int getNetworkLatency() { return networkLatency; }

    public final int getTransportType() { return AppContext.transportMode; }

    public final boolean isStunAllowed() { return stunEnabled > 0 && !tunnelActive; }

    public final boolean isUpnpEnabled() { return upnpMode > 0 && mediaench != null; }

    public final boolean preferShortTimeout() { return networkState < 1; }

    public final int getKeepAliveInterval(int line, boolean udp, boolean signaling) { return keepAliveInterval; }

    public final int getReceiveBufferSize() { return udpReceiveBufferSize > 0 ? udpReceiveBufferSize : 65536; }

    public final int getSendBufferSize() { return udpSendBufferSize > 0 ? udpSendBufferSize : 65536; }

    public final int receiveBufferSize() { return getReceiveBufferSize(); }

    public final int sendBufferSize() { return getSendBufferSize(); }

    public final String getUserName() { return audioEngine == null ? "" : audioEngine.getUsername(); }

    public final void setConnected(boolean connected) { tlsConnected = connected; }

    public final int sessionIdFor(String address, int current) { return current > 0 ? current : Math.abs(address.hashCode() % 100000) + 1; }

    public final boolean ownSocketSelected() { return socketSelection == 1; }

    public final boolean otherSocketAvailable() { return socketSelection != 2; }

    public final void selectOwnSocket(String where) { socketSelection = 1; }

    public final void selectOtherSocket(String where) { socketSelection = 2; }

    public final void selectDefaultSocket(String where) { socketSelection = 0; }

    public final String proxyHostFor(String proxyHost, String address) { return proxyHost != null && proxyHost.length() > 0 ? proxyHost : removePort(address); }

    public final int proxyPortFor(int proxyPort, String address) { return proxyPort > 0 ? proxyPort : extractPort(address, 5061); }

    public final String basicAuthorization(String challenge, String user, String pass) {
        return "Proxy-Authorization: Basic " + android.util.Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    /** Digest needs the request URI, which the caller does not pass: no answer is made, so no retry is sent. */
    public final String digestAuthorization(String challenge, String user, String pass) {
        log(3, "WARNING,digest proxy authorization not supported", false);
        return "";
    }

    public final void installTrustedCert() { log(5, "EVENT,platform trust store in use", false); }

    public final void downloadTlsCert(boolean force) { log(5, "EVENT,tls certificate download not available", false); }

    public final void prepareHttps() { setSystemProperty("https.protocols", "TLSv1.2,TLSv1.3"); }

    /** GET (or POST with data) of the URL; the answer body, or "" on failure. */
    public final String httpRequest(String url, String data) {
        URLConnection c = null;
        try {
            c = new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (data != null && data.length() > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8).trim();
            }
        } catch (Throwable t) {
            logException(4, "http request", t);
            return "";
        } finally {
            if (c instanceof HttpURLConnection) ((HttpURLConnection) c).disconnect();
        }
    }

    /** An API request to the server's API address; "" when none is set. */
    public final String apiRequest(String request) {
        if (httpServerAddress.length() < 1) return "";
        return httpRequest(httpServerAddress + (httpServerAddress.endsWith("/") ? "" : "/") + request, "");
    }

    /** Provisioning from a server: settings lines of the answer are taken in. */
    public final void autoProvision(String server, boolean first, boolean retry, int step) {
        if (ftpAutoProvisioning.length() < 1 && httpAddress.length() < 1) return;
        String url = httpAddress.length() > 0 ? httpAddress : ftpAutoProvisioning;
        String answer = httpRequest(replaceText(url, "SERVER", server == null ? "" : server), "");
        for (String line : answer.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) putSetting(line.substring(0, eq), line.substring(eq + 1).trim());
        }
    }

    // ---- packet codecs ----

    /** RTP version 2 header. */
    public final boolean isRtp(byte[] b, int len) { return b != null && len >= 12 && (b[0] & 0xc0) == 0x80; }

    public final boolean isEncrypted(byte[] b, int len) { return b != null && len > 6 && b[0] == 0x44 && b[1] == 0x61 && b[2] == 0x36 && b[3] == 0x41; }

    private void xor(byte[] dst, int doff, byte[] src, int soff, int len, byte[] key) {
        for (int i = 0; i < len; i++) dst[doff + i] = (byte) (src[soff + i] ^ key[i % key.length]);
    }

    /** Media payload XORed with mediaKey after a "Da6A" marker; 0 without a key. */
    public final int encrypt(byte[] src, int len, byte[] dst) {
        if (mediaKey == null || mediaKey.length < 1 || dst.length < len + 4) return 0;
        dst[0] = 0x44; dst[1] = 0x61; dst[2] = 0x36; dst[3] = 0x41;
        xor(dst, 4, src, 0, len, mediaKey);
        return len + 4;
    }

    public final int decrypt(byte[] src, int len, byte[] dst) {
        if (!isEncrypted(src, len) || mediaKey == null || mediaKey.length < 1) return 0;
        xor(dst, 0, src, 4, len - 4, mediaKey);
        return len - 4;
    }

    /** SockData's form: src XORed with the 4 packet keys into dst at off. */
    public final int encrypt(byte[] dst, int off, byte[] src, int len) {
        xor(dst, off, src, 0, len, new byte[] {keyA, keyB, keyC, keyD});
        return len;
    }

    public final int scramble(byte[] dst, int off, byte[] src, int len) {
        xor(dst, off, src, 0, len, new byte[] {scrambleKey1, scrambleKey2, scrambleKey3, scrambleKey4});
        return len;
    }

    public final int unscramble(byte[] dst, int off, byte[] src, int len) { return scramble(dst, off, src, len); }

    /** TLS stream form: src XORed with the receive key into dst; returns the length. */
    public final int decode(byte[] dst, int off, byte[] src, int len) {
        xor(dst, off, src, 0, len, new byte[] {(byte) (sendKey + keyOffset)});
        return len;
    }

    /** Text XORed with the key, in base64. */
    public final String encodePeer(String text, String k) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        xor(b, 0, b, 0, b.length, k.getBytes(StandardCharsets.UTF_8));
        return android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
    }

    public final String decodePeer(String text, String k) {
        try {
            byte[] b = android.util.Base64.decode(text.trim(), android.util.Base64.DEFAULT);
            xor(b, 0, b, 0, b.length, k.getBytes(StandardCharsets.UTF_8));
            return new String(b, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public final String decode(String text, String k) { return decodePeer(text, k); }

    /** A key announcement packet: marker, type and key byte. */
    public final int buildKeyPacket(byte[] buf, byte k, boolean request, boolean reply) {
        buf[0] = 0x44; buf[1] = 0x61; buf[2] = 0x36; buf[3] = 0x4b;
        buf[4] = (byte) (request ? 1 : reply ? 2 : 3);
        buf[5] = k;
        return 6;
    }

    public final int keyPacketType(byte[] buf, int len) {
        if (len < 6 || buf[0] != 0x44 || buf[1] != 0x61 || buf[2] != 0x36 || buf[3] != 0x4b) return 0;
        return buf[4];
    }

    public final void updateEncryption() { encryptMedia = useEncryption && mediaKey != null && mediaKey.length > 8; }

    // ---- call and app state ----

    public final boolean isInCall() { return sipEngine != null && sipEngine.activeCalls > 0 || audioEngine != null && audioEngine.callManager != null && audioEngine.callManager.hasCallInProgress(); }

    public final boolean isCallActive() { return isInCall(); }

    public final boolean isActive() { return isInCall(); }

    public final boolean isIdle() { return !isInCall(); }

    public final boolean isRegistered() { return audioEngine != null && audioEngine.callManager != null && audioEngine.callManager.registered; }

    public final int getAppState() { return appState; }

    public final void onUdpActive(String where) { udpState = 1; }

    public final void onUdpIdle(String where) { udpState = 0; }

    public final void onUdpMedia(String where) { lastMediaTime = now(); }

    public final void onUdpVideo(String where) { lastVideoTime = now(); }

    public final void onServerAddressChanged() { addressChangeCount++; }

    public final void commonInit2() { log(5, "EVENT,common init 2", false); }

    public final int getCpuScore() { return Runtime.getRuntime().availableProcessors() * 250; }

    public final int getNoticeMode() { return noticeMode; }

    // ---- push ----

    public final void setPushState(int state, int source) {
        pushState = state;
        log(5, "EVENT,push state " + pushStateName(state) + " (" + source + ")", false);
    }

    public final void setPushNotifications(int state, int source) { setPushState(state, source); }

    /** Push as the runtime sees it: 0 without support or without a client id. */
    public final int getRuntimePushState() {
        if (pushSupport < 1 || pushState < 1 || fcmClientId.length() < 1) return 0;
        return pushState;
    }

    public final int getEffectivePushState(boolean runtime) { return runtime ? getRuntimePushState() : pushState; }

    public final boolean isGatewayReady() { return fcmGateway.length() > 0 && fcmClientId.length() > 0; }

    public final String resolvePackageName(boolean fromContext) {
        if (pushPackageName.length() > 0) return pushPackageName;
        return androidContext != null ? androidContext.getPackageName() : "";
    }

    // ---- configuration steps of AccountInitializer ----

    public final void applyServicePorts() {
        apiListenPort = 18622;
        apiPublicPort = 18622;
        apiConnectPort = 18621;
    }

    public final void configureInet(String inetS, String v4, String v6, String prefer, String listen6, String bind, String server, String proxyAddr) {
        inet = parseInt(inetS, inet);
        hasIpv4 = parseBoolean(v4, hasIpv4);
        hasIpv6 = parseBoolean(v6, hasIpv6);
        preferIpv = parseInt(prefer, preferIpv);
        listenOnIpv6 = parseBoolean(listen6, listenOnIpv6);
        if (bind != null && bind.length() > 0) bindIp = bind;
        if (addressType(getHostPart(server)) == 6 || addressType(getHostPart(proxyAddr)) == 6) hasIpv6 = true;
        ipv4Checked = true;
        ipv6Checked = true;
    }

    public final void setLocale(String tag) { if (tag != null && tag.length() > 0) locale = Locale.forLanguageTag(tag); }

    public final void setLanguage(String lang) { if (lang != null && lang.length() > 0) language = lang.trim(); }

    public final void applyEd137() { if (ed137 > 0 && maxForwards < 1) maxForwards = 70; }

    public final void applyIms3gpp() { if (ims3gpp > 0 && ims3gppPhoneNum < 1) ims3gppPhoneNum = 1; }

    public final void applyBrand() { if (brandName.length() > 0 && appName.length() < 1) appName = brandName; }

    public final void setupScheduledTime() { scheduledWakeupStarted = scheduledWakeup > 0 ? 1 : 0; }

    public final void setVoiceRecUpload(String url) { httpUploadUrl = url == null ? "" : url.trim(); }

    public final void setOption(String k, String v) { putSetting(k, v); }

    public final String formatCallDetails(String details) { return details == null ? "" : details; }
}
