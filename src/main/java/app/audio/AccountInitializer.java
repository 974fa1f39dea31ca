/*
 * Runs a one-time startup of a telephony engine by filling an AudioEngine and an AppContext from
 * named settings (server, credentials, transport, codecs, audio processing). initialize() guards
 * against re-entry, then calls initCore, loadConfig, load, setupAccount, applyConfig,
 * applyCodecSettings and runAutoActions in that fixed order, each in its own try/catch, so a
 * failing stage is logged and the next one still runs. The stages share state through the two
 * fields and through many static AppContext fields that act as process-wide configuration. Most
 * reads pass the current value as the fallback, so an absent key keeps the earlier value and a
 * later alias key overrides an earlier one. Later stages consume what earlier ones set: initCore
 * may create the context every other stage uses, and setupAccount and applyConfig build on the
 * server, user and register values filled in by loadConfig and load.
 */
package app.audio;
import java.nio.charset.Charset;

import app.sip.BuilderFactory;
import java.util.Locale;

/**
 * Holds the engine and context one startup pass works on; an instance is meant for one pass,
 * because initStarted makes a second initialize() on the same object return at once.
 */
public final class AccountInitializer {
  /**
   * Set once this instance has been added to the static AppContext.instanceCount, so repeated runs
   * of the final step can never count the same initializer twice.
   */
  public boolean instanceRegistered = false;
  /**
   * Re-entry guard for initialize(); set before any stage runs and never cleared anywhere in this
   * class, so it stays true after a failed run as well.
   */
  public boolean initStarted = false;

  /**
   * Engine that receives the server, credentials, register mode and runtime flags; the stages read
   * and write its public fields directly rather than through setters in most places.
   */
  public AudioEngine account;

  /**
   * Shared configuration context; it may be null when the initializer is built, in which case
   * initCore creates one from the engine's context and stores it both here and on the engine.
   */
  public AppContext settings;

  /**
   * Only stores the two references; no settings are read and no state changes until initialize()
   * is called, and either argument may be null at this point.
   */
  public AccountInitializer(AudioEngine account, AppContext settings) {
    this.account = account;
    this.settings = settings;
  }

  /**
   * Создание класса упрвления объектами и изменение на инициализированное состояние.
   */
  public final void initialize() {
    try {

      // A second call on the same instance returns here, so the stage sequence below runs at most
      // once per initializer object even if the caller retries.
      if (initStarted) {
        return;
      }

      // Пометка о том что инициализация началась
      this.initStarted = true;

      // ready is cleared while the stages run and set back to true at the end, so code that checks
      // it during startup sees an unfinished context; the step is skipped when no context exists
      // yet.
      if (this.settings != null) {
        this.settings.ready = false;
      }
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn000", e);
    }


    // Обнаружение активного потока
    if (this.account != null && this.account.maintThread != null) {
      // Only a warning: an engine that still has a maintenance thread does not stop
      // initialization; loadConfig repeats the same check later under a second tag.
      this.account.writeLog(3, "EVENT, (warn) maint thread is not null on init a");
    }

    // Инициализация основного объекта настроек
    try {
      // Each stage has its own try/catch and its own log tag, so one stage throwing does not
      // prevent the following stages from running in the order shown.
      this.initCore();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn1", e);
    }
    try {
      // Must follow initCore, because initCore is the place that creates the context when none was
      // passed in, and every read in loadConfig goes through that context.
      this.loadConfig();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn2", e);
    }

    try {
      // Reads the per-feature settings and decides the register mode from the register option and
      // the credentials it finds; setupAccount relies on what it leaves in the context and engine.
      this.load();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn3", e);
    }
    try {
      // Chooses the final server, proxy, autoprovisioning level and user names for the engine,
      // after all raw settings have been read by the earlier stages.
      this.setupAccount();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn4", e);
    }
    try {
      // Tunneling and encryption decisions read the engine's server and user names, so this stage
      // has to run after setupAccount has applied them.
      this.applyConfig();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn5", e);
    }
    try {
      // Codec and echo-cancellation decisions; this stage may end with engine.applySettings() when
      // autoApply is set, so everything it depends on must already be loaded.
      this.applyCodecSettings();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn6", e);
    }
    try {
      // Last stage: password, auto-dial target, preset account values, a delayed task, and the
      // move of initState to 2.
      this.runAutoActions();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn7", e);
    }
    // Отметка о готовности и подсчёт экземпляров в одном загрузчике классов
    try {
      // Runs even when earlier stages failed: the context is marked ready and published as
      // AppContext.current, the shared reference other code can use to reach it.
      this.settings.ready = true;
      AppContext.current = this.settings;
      // The count is static, so it spans every initializer loaded by the same class loader.
      // Example: the first initializer to finish sees instanceCount 1 and logs only at debugLevel
      // 5 or more; a second sees 2 and logs at level 2 when debugLevel is at least 2.
      if (!this.instanceRegistered) {
        this.instanceRegistered = true;
        AppContext.instanceCount++;
        if (AppContext.instanceCount > 1) {
          if (this.settings.debugLevel >= 2) {
            this.settings.logEvent(2, "EVENNT, conncurrent instances in the same classloader: " + Integer.toString(AppContext.instanceCount), false);
          }
        } else {
          if (this.settings.debugLevel >= 5) {
            this.settings.logEvent(5, "EVENT, conncurrent instances in the same classloader: " + Integer.toString(AppContext.instanceCount), false);
          }
        }
      }
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn888", e);
    }
  }

  public final void initCore() {
    // Состояния 5..9 означают, что инициализация уже выполнена
    if (this.account.initState >= 5 && this.account.initState < 10) {
      // Init states 5 to 9 leave the method at once with the state unchanged; the engine, context
      // and counters are not touched in that case.
      this.account.writeLog(5, ("EVENT,on init already done " + Integer.toString(this.account.initState)));
      return;
    } else if (this.account.initState < 1 || this.account.initState >= 5) {
      // Reached only for values below 1 or at 10 and above, which are reset to 1; values 1 to 4
      // are kept. Example: 0 or 12 become 1, while 3 stays 3.
      this.account.initState = 1;
    }

    // Создание общего контекста, если его ещё нет
    try {
      // When a context was passed in, none of this runs. A new one is stored on this initializer
      // and on the engine, and attach links it back to the engine so both sides point at each
      // other.
      if (this.settings == null) {
        this.settings = new AppContext(this.account.context);
        this.account.appContext = this.settings;
        this.settings.attach(this.account);
        this.account.writeLog(4, "EVENT,common initialized1");
      }
    } catch (final Throwable e) {
      // Logged through a static method because no instance context could be built to log with.
      AppContext.logStaticError("ERROR: err424", e);
    }

    this.settings.registerThread("wmain");


    this.account.writeLog(5, "EVENT,on init");

    try {
      // A locale the engine already has is kept; only a null locale is replaced by the JVM default
      // locale.
      if (this.account.locale == null) {
        this.account.locale = Locale.getDefault();
      }
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.setlocaledef", e);
    }

    try {
      // A fresh six-element array replaces any earlier counters on every run of this method, so
      // all six counters start at zero.
      this.account.counters = new int[6];
      for (int i = 1; i <= 4; i++) {
        this.account.counters[i] = 0;
      }
    } catch (final Throwable e) {
    }

    this.settings.getClass();
  }

  /**
   * Reads process-wide and context settings in dependency order: exception handling, reset and
   * version checks, config file and directory paths, logging, platform and API ports, language,
   * server and upper server addresses, IP stack, provisioning, engine settings, cached login
   * values and the periodic counter reset.
   */
  public final void loadConfig() {
    // Exception handling and system-setting changes are read before anything else, so later steps
    // already run under the configured behaviour.
    AppContext.handleExceptions = this.settings.getIntSetting("handleexceptions", AppContext.handleExceptions);
    AppContext.changeSystemSettings = this.settings.getIntSetting("changesystemsettings", AppContext.changeSystemSettings);
    // A value of 0 turns system setting changes off immediately, before any later step in this
    // method could make one.
    if (AppContext.changeSystemSettings == 0) {
      AppContext.disableSystemSettingsChanges();
    }
    // A negative handleexceptions value is not kept and falls back to 1; zero and positive values
    // pass through unchanged.
    if (AppContext.handleExceptions < 0) {
      AppContext.handleExceptions = 1;
    }

    this.settings.singleInstance = this.settings.getBooleanSetting("singleinstance", this.settings.singleInstance);

    // Read here because the reset decision below needs autoConfigSave to be positive; the same key
    // is read again further down.
    this.settings.autoConfigSave = this.settings.getIntSetting("autocfgsave", this.settings.autoConfigSave);

    boolean reset = false;
    // The reset flag starts from the resetsettings text parsed as a boolean and can be forced on
    // by a config version change.
    final String str = this.settings.getStringSetting("resetsettings", "");
    reset = this.settings.parseBoolean(str, reset);
    AppContext.configVersion = this.settings.getIntSetting("configversion", AppContext.configVersion);
    AppContext.prevConfigVersion = this.settings.getIntSetting("prevconfigversion", AppContext.prevConfigVersion);
    // When configversion differs from the stored prevconfigversion, the new version is saved so
    // the next start sees them equal; a positive new version also requests a reset. Example:
    // stored 3 and configured 4 give reset true and save 4; configured 0 saves 0 without a reset.
    if (AppContext.prevConfigVersion != AppContext.configVersion) {
      if (AppContext.configVersion > 0) {
        reset = true;
      }
      this.settings.saveIntSetting("prevconfigversion", AppContext.configVersion);
    }

    // A reset request is dropped unless automatic config saving is enabled.
    if (reset && this.settings.autoConfigSave > 0) {
      this.settings.resetSettings(true, true, 20);
    }

    // An empty configfilename leaves both config file fields untouched; otherwise the extended
    // name derived from it can still be replaced by configfilenameex before it is normalized and
    // stored.
    String cfgName = this.settings.normalizePath(this.settings.getStringSetting("configfilename", ""));
    if (cfgName.length() > 0) {
      this.settings.configFileName = cfgName;
      cfgName = this.settings.getExtendedFileName(cfgName);
      cfgName = this.settings.getStringSetting("configfilenameex", cfgName);
      this.settings.configFileNameEx = this.settings.normalizePath(cfgName);
    }

    AppContext.passPhrase = this.settings.getStringSetting("passPhrase", AppContext.passPhrase);

    // Each path is expanded, normalized and falls back to the current field. An empty user
    // directory keeps the old user and current directory, while the short user directory, storage
    // dir and log path below are assigned even when empty.
    String userdirectory = this.settings.expandPath(this.settings.getStringSetting("userdirectory", this.settings.userDirectory));
    userdirectory = this.settings.normalizePath(userdirectory);
    if (userdirectory.length() > 0) {
      this.settings.userDirectory = userdirectory;
      this.settings.currentDirectory = this.settings.userDirectory;
    }

    userdirectory = this.settings.expandPath(this.settings.getStringSetting("shortuserdirectory", this.settings.shortUserDirectory));
    userdirectory = this.settings.normalizePath(userdirectory);
    this.settings.shortUserDirectory = userdirectory;

    userdirectory = this.settings.expandPath(this.settings.getStringSetting("storagedir", this.settings.storageDir));
    userdirectory = this.settings.normalizePath(userdirectory);
    this.settings.storageDir = userdirectory;
    // The storage and log directories are created only when their path is non-empty.
    if (this.settings.storageDir.length() > 0) {
      this.settings.ensureDirectory(this.settings.storageDir);
    }

    userdirectory = this.settings.expandPath(this.settings.getStringSetting("logpath", this.settings.logPath));
    userdirectory = this.settings.normalizePath(userdirectory);
    this.settings.logPath = userdirectory;
    if (this.settings.logPath.length() > 0) {
      this.settings.ensureDirectory(this.settings.logPath);
    }

    try {

      // canopenlogview is read first and logview second, so logview wins when both are present.
      AppContext.logView = this.settings.getIntSetting("canopenlogview", AppContext.logView);
      AppContext.logView = this.settings.getIntSetting("logview", AppContext.logView);
      AppContext.maxLogLevel = this.settings.getIntSetting("maxloglevel", AppContext.maxLogLevel);
      AppContext.minLogLevel = this.settings.getIntSetting("minloglevel", AppContext.minLogLevel);
      this.settings.logLevel = this.settings.getIntSetting("loglevel", this.settings.logLevel);

      AppContext.useLoggerThread = this.settings.getIntSetting("useloggerthread", AppContext.useLoggerThread);

      this.settings.logPolling = this.settings.getIntSetting("logpolling", this.settings.logPolling);

      // Called after the log levels are read so it sees the new values; it is called again later,
      // after the provisioning settings.
      this.settings.updateSettings();

      AppContext.extClockDiff = this.settings.getLongSetting("extclockdiff", AppContext.extClockDiff);


      AppContext.fromExe = this.settings.getBooleanSetting("fromexe", AppContext.fromExe);


      String s = "";

      // The platform name is lowercased with the fixed case locale and trimmed; an empty value
      // leaves platformName and all platform flags as they were.
      s = this.settings.getStringSetting("platform", s).toLowerCase(AppContext.caseLocale).trim();
      if (s.length() > 0) {
        this.settings.getClass();
        AppContext.platformName = s;
        // web selects web mode and the eight desktop and service names select desktop mode; any
        // other name only updates platformName.
        if (s.equals("web")) {
          AppContext.isWeb = true;
          AppContext.isDesktop = false;
        } else if (s.equals("desktop") || s.equals("windesktop") || s.equals("winservice") || s.equals("winsdk") || s.equals("linmacservice") || s.equals("macservice") ||
            s.equals("linservice") || s.equals("linwinservice")) {
          AppContext.isWeb = false;
          AppContext.isDesktop = true;
        }
        // This block only sets flags to true: winservice marks a service, the four Unix-like
        // service names also mark a Unix service, and winsdk marks both a service and an SDK.
        if (s.equals("winservice")) {
          AppContext.isService = true;
        }
        if (s.equals("linmacservice") || s.equals("macservice") || s.equals("linservice") || s.equals("linwinservice")) {
          AppContext.isService = true;
          AppContext.isUnixService = true;
        }
        if (s.equals("winsdk")) {
          AppContext.isService = true;
          AppContext.isSdk = true;
        }
      }

      // Выбор портов API в зависимости от платформы
      if (AppContext.isUnixService) {
        AppContext.isService = true;
        this.settings.applyServicePorts();
        // The ports themselves come from applyServicePorts on the context; only the chosen connect
        // port is logged.
        this.account.writeLog(5, "EVENT, wpapiconnectport set to i1 " + AppContext.intToString(this.settings.apiConnectPort));
      } else if (AppContext.isSdk) {
        this.settings.apiListenPort = 18622;
        this.settings.apiPublicPort = 18622;
        this.settings.apiConnectPort = 18621;
        this.account.writeLog(5, "EVENT, wpapiconnectport set to na " + AppContext.intToString(this.settings.apiConnectPort));
        // Only the SDK branch resets apiState.
        this.settings.apiState = 0;
      } else if (AppContext.isService) {


        // Fixed service ports are set first; the platform name then decides whether
        // applyServicePorts replaces them.
        this.settings.apiListenPort = 18522;
        this.settings.apiPublicPort = 18522;
        this.settings.apiConnectPort = 18521;
        if (s.equals("linmacservice") || s.equals("macservice") || s.equals("linservice") || s.equals("winlinservice") || s.equals("linwinservice")) {
          AppContext.isUnixService = true;
          this.settings.applyServicePorts();
          this.account.writeLog(5, "EVENT, wpapiconnectport set to nba " + AppContext.intToString(this.settings.apiConnectPort));
        } else {
          this.account.writeLog(5, "EVENT, wpapiconnectport set to nbb " + AppContext.intToString(this.settings.apiConnectPort));
        }


      } else if (AppContext.isDesktop && (this.settings.apiListenPort == 19422 || this.settings.apiPublicPort == 0 || this.settings.apiPublicPort == 19422)) {
        this.settings.apiListenPort = 18422;
        this.settings.apiPublicPort = 18422;
        this.settings.apiConnectPort = 18421;
        this.account.writeLog(5, "EVENT, wpapiconnectport set to o " + AppContext.intToString(this.settings.apiConnectPort));
      } else if (AppContext.isWeb && this.settings.apiListenPort == 18422) {
        this.settings.apiListenPort = 19422;
        this.settings.apiPublicPort = 0;
        this.settings.apiConnectPort = 19421;
        this.account.writeLog(5, "EVENT, wpapiconnectport set to p " + AppContext.intToString(this.settings.apiConnectPort));
      }

      this.settings.encProxyMode = this.settings.getIntSetting("encv2_proxymode", this.settings.encProxyMode);
      this.settings.encTransportMode = this.settings.getIntSetting("encv2_tmode", this.settings.encTransportMode);

      // Above 9, standard JDK network debug system properties are set to full output for the whole
      // process.
      if (this.settings.logLevel > 9) {
        AppContext.setSystemProperty("javax.net.debug", "all");
        AppContext.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
      }

      // Above 7 turns on verbose logging. File logging is forced off below 2 and on above 4;
      // levels 2 to 4 keep the current value. Example: level 5 with canLogToFile 0 gives 1.
      if (this.settings.logLevel > 7) {
        AppContext.verboseLogging = true;
      }
      if (this.settings.logLevel < 2) {
        if (this.settings.canLogToFile > 0) {
          this.settings.canLogToFile = 0;
        }
      } else if (this.settings.logLevel > 4) {
        if (this.settings.canLogToFile < 1) {
          this.settings.canLogToFile = 1;
        }
      }

      AppContext.loadGeneratedKeys(this.settings.getStringSetting("generatedhkeys", ""), 0);

      this.account.getClass();

      // Read after the level-based choice above, so an explicit canlogtofile setting overrides it.
      this.settings.canLogToFile = this.settings.getIntSetting("canlogtofile", this.settings.canLogToFile);

      // Set up after every logging setting is final.
      this.account.initLogFrame();
    } catch (final Throwable e) {
      // A throw anywhere in the block above skips its remaining steps, so a failing platform read
      // also leaves the ports and the log frame as they were.
      this.settings.logException(1, "phone.wp.logframe", e);
    }

    try {
      this.settings.setLocale(this.settings.getStringSetting("locale", ""));
      this.settings.setLanguage(this.settings.getStringSetting("language", ""));

      // When no language index above 0 and no language name were set, the index is set to -1.
      if ((AppContext.languageIndex < 1) && (AppContext.language.length() < 1)) {
        AppContext.languageIndex = -1;
      }
    } catch (final Throwable e) {
      this.settings.logException(2, "phone.lang", e);
    }


    try {
      if (this.account.maintThread != null) {
        // Second check of the same condition as in initialize, with a different tag so the two log
        // lines can be told apart.
        this.account.writeLog(3, "EVENT, (warn) maint thread is not null on init b");
      }
    } catch (final Throwable e) {
    }

    this.settings.autoConfigSave = this.settings.getIntSetting("autocfgsave", this.settings.autoConfigSave);

    // Logs the initSource value and the final log level.
    this.account.writeLog(3, ("EVENT," + AppContext.appName) + (" init (from  " + Integer.toString(this.account.initSource)) + (" loglevel is " + AppContext.intToString(this.settings.logLevel)) + ")");

    // Server address fallback: serveraddress_orig (defaulting to the built-in default address),
    // then serveraddress_user, then serveraddress. The first non-empty value is pushed to the
    // engine with source 1 and the context is notified.
    String serveraddress = this.settings.getStringSetting("serveraddress_orig", AppContext.defaultServerAddress);
    if (serveraddress.length() < 1) {
      serveraddress = this.settings.getStringSetting("serveraddress_user", "");
    }
    if (serveraddress.length() < 1) {
      serveraddress = this.settings.getStringSetting("serveraddress", "");
    }

    if (serveraddress.length() > 0) {
      this.account.setServerAddress(serveraddress, 1);
      this.settings.onServerAddressChanged();
    }

    // upperserveraddress is read and normalized, then upperserver overrides it and is normalized
    // again, so the later key wins.
    this.settings.upperServer = this.settings.getStringSetting("upperserveraddress", this.settings.upperServer);
    this.settings.upperServer = this.settings.upperServer.toLowerCase(AppContext.caseLocale).trim();
    this.settings.upperServer = this.settings.getStringSetting("upperserver", this.settings.upperServer);
    this.settings.upperServer = this.settings.upperServer.toLowerCase(AppContext.caseLocale).trim();

    AppContext.upperServerDomain = this.settings.getStringSetting("upperserverdomain", AppContext.upperServerDomain);
    AppContext.upperServerDomain = AppContext.upperServerDomain.toLowerCase(AppContext.caseLocale).trim();
    AppContext.upperServerIp = this.settings.getStringSetting("upperserverip", AppContext.upperServerIp);
    AppContext.upperServerIp = AppContext.upperServerIp.toLowerCase(AppContext.caseLocale).trim();
    AppContext.upperProxy = this.settings.getStringSetting("upperproxy", AppContext.upperProxy);
    AppContext.upperProxy = AppContext.upperProxy.toLowerCase(AppContext.caseLocale).trim();
    AppContext.upperServerTransport = this.settings.getIntSetting("upperservertransport", AppContext.upperServerTransport);

    if (this.settings.upperServer.length() < 1 && AppContext.upperServerDomain.length() > 0) {
      this.settings.upperServer = AppContext.upperServerDomain;
    }
    if (this.settings.upperServer.length() < 1 && AppContext.upperServerIp.length() > 0) {
      this.settings.upperServer = AppContext.upperServerIp;
    }
    if (AppContext.upperServerDomain.length() < 1 && this.settings.upperServer.length() > 0) {
      AppContext.upperServerDomain = this.settings.upperServer;
    }

    if (this.settings.debugLevel >= 5) {
      this.settings.log(5, ("EVENT, upper server set0 to " + this.settings.upperServer + " / " + AppContext.upperServerDomain) + (" / " + AppContext.upperProxy));
    }

    // fawlocalip is read first and favlocalip second, so the second spelling wins when both are
    // set.
    this.settings.favLocalIp = this.settings.getStringSetting("fawlocalip", this.settings.favLocalIp);
    this.settings.favLocalIp = this.settings.favLocalIp.trim();
    this.settings.favLocalIp = this.settings.getStringSetting("favlocalip", this.settings.favLocalIp);
    this.settings.favLocalIp = this.settings.favLocalIp.trim();

    this.settings.localSdpIp = this.settings.getStringSetting("localsdpip", this.settings.localSdpIp);
    this.settings.localSdpPort = this.settings.getIntSetting("localsdpport", this.settings.localSdpPort);
    this.settings.localIp = this.settings.getStringSetting("localip", this.settings.localIp);
    this.settings.localIp = this.settings.localIp.trim();
    // Applied after trimming, using the value just read.
    this.settings.setLocalIp(this.settings.localIp);

    this.settings.bindToLocalIp = this.settings.getIntSetting("bindtolocalip", this.settings.bindToLocalIp);
    this.settings.bindIp = this.settings.getStringSetting("bindip", this.settings.bindIp);
    this.settings.handleSipAlg = this.settings.getIntSetting("handlesipalg", this.settings.handleSipAlg);

    // JVM stack preferences are applied first and can be overridden by settings below.
    // preferIPv4Stack turns IPv6 off; preferIPv6Addresses turns it on with preferIpv 2; when both
    // are true the IPv6 branch runs last, so hasIpv6 ends true.
    String s2 = AppContext.getSystemProperty("java.net.preferIPv4Stack");
    if (s2.equalsIgnoreCase("true")) {
      this.settings.hasIpv6 = false;
      this.settings.hasIpv4 = true;
    }
    s2 = AppContext.getSystemProperty("java.net.preferIPv6Addresses");
    if (s2.equalsIgnoreCase("true")) {
      this.settings.hasIpv6 = true;
      this.settings.preferIpv = 2;
    }

    this.settings.inet = this.settings.getIntSetting("inet", this.settings.inet);
    // enableipv6 is read first and hasipv6 second, so hasipv6 wins.
    this.settings.hasIpv6 = this.settings.getBooleanSetting("enableipv6", this.settings.hasIpv6);
    this.settings.hasIpv6 = this.settings.getBooleanSetting("hasipv6", this.settings.hasIpv6);
    this.settings.hasIpv4 = this.settings.getBooleanSetting("hasipv4", this.settings.hasIpv4);
    this.settings.preferIpv = this.settings.getIntSetting("preferipv", this.settings.preferIpv);
    this.settings.listenOnIpv6 = this.settings.getBooleanSetting("listenonipv6", this.settings.listenOnIpv6);
    this.settings.ipvDualStack = this.settings.getBooleanSetting("ipvdualstack", this.settings.ipvDualStack);
    this.settings.cropIpv6ScopeId = this.settings.getBooleanSetting("cropipv6scopeid", this.settings.cropIpv6ScopeId);

    // Both checked flags are cleared and the check mode set to 2 before configureInet, which
    // receives the raw text settings; unset keys arrive as empty strings, and the server and proxy
    // fall back to the engine's server and the static proxy.
    this.settings.ipv4Checked = false;
    this.settings.ipv6Checked = false;
    this.settings.ipCheckMode = 2;
    this.settings.configureInet(this.settings.getStringSetting("inet", AppContext.inetToString(this.settings.inet)), this.settings.getStringSetting("hasipv4", ""), this.settings.getStringSetting("hasipv6", ""),
        this.settings.getStringSetting("preferipv", ""), this.settings.getStringSetting("listenonipv6", ""), this.settings.getStringSetting("bindip", ""), this.settings.getStringSetting("serveraddress", this.account.getServerAddress()),
        this.settings.getStringSetting("proxyaddress", AppContext.proxyAddress));
    if (this.settings.debugLevel >= 5) {
      this.settings.log(5, "EVENT,ipv inet: " + AppContext.inetToString(this.settings.inet) + ", ipv4: " + AppContext.boolToString(this.settings.hasIpv4) + ", ipv6: " + AppContext.boolToString(this.settings.hasIpv6) + ", preferipv: " +
          AppContext.ipVersionToString(this.settings.preferIpv) + ", listenipv6: " + AppContext.boolToString(this.settings.listenOnIpv6) + ", cropscope: " + AppContext.boolToString(this.settings.cropIpv6ScopeId) + ", bindip: " + this.settings.bindIp);
    }

    // Created with code 9 only when delayed start is not disabled; the object is not stored, so
    // whatever it does is started from its constructor.
    if (!this.settings.delayedStartDisabled) {
      new DelayedTask(this.settings, 9);
    }

    this.settings.ftpAutoProvisioning = this.settings.getStringSetting("ftp_autoprovisioning", "");
    this.settings.ftpAutoProvisioning = this.settings.ftpAutoProvisioning.trim();
    this.settings.ftpAddress = this.settings.getStringSetting("ftp_addr", this.settings.ftpAddress);
    this.settings.ftpAddress = this.settings.ftpAddress.trim();
    this.settings.httpAddress = this.settings.getStringSetting("http_addr", this.settings.httpAddress);
    this.settings.httpAddress = this.settings.httpAddress.trim();
    this.settings.ftpContacts = this.settings.getStringSetting("ftp_contacts", this.settings.ftpContacts);
    this.settings.ftpContacts = this.settings.ftpContacts.trim();

    this.settings.autoProvisioning = this.settings.getIntSetting("fautoprovisioning", this.settings.autoProvisioning);
    this.settings.loadContacts = this.settings.getIntSetting("loadcontacts", this.settings.loadContacts);

    // The result is always 0 or 3: above 3, above 1 with an ftp address, or positive with an
    // ftp_autoprovisioning value give 3. Example: 2 with ftp_addr set gives 3; 2 with neither
    // address gives 0.
    if (this.settings.autoProvisioning > 3 || ((this.settings.autoProvisioning > 1) && (this.settings.ftpAddress.length() > 0))) {
      this.settings.autoProvisioning = 3;
    } else if (this.settings.autoProvisioning <= 0 || this.settings.ftpAutoProvisioning.length() <= 0) {
      this.settings.autoProvisioning = 0;
    } else {
      this.settings.autoProvisioning = 3;
    }


    // Above 4, or above 2 with an ftp address, becomes 4; 1 or less is kept; 2 to 4 without
    // ftp_contacts drop to 1; otherwise 4. Example: 3 without ftp_addr but with ftp_contacts gives
    // 4, and without either gives 1.
    if (this.settings.loadContacts > 4 || ((this.settings.loadContacts > 2) && (this.settings.ftpAddress.length() > 0))) {
      this.settings.loadContacts = 4;
    } else if (this.settings.loadContacts <= 1 || this.settings.ftpContacts.length() <= 0) {
      if (this.settings.loadContacts > 1) {
        this.settings.loadContacts = 1;
      }
    } else {
      this.settings.loadContacts = 4;
    }

    // Second call, after the provisioning values are normalized; the engine then loads its own
    // settings.
    this.settings.updateSettings();

    this.account.loadSettings();

    this.settings.ed137 = this.settings.getIntSetting("ed137", this.settings.ed137);

    // Applies the ed137 value read on the line before.
    this.settings.applyEd137();

    this.settings.maxForwards = this.settings.getIntSetting("maxforwards", this.settings.maxForwards);

    this.settings.defPtt = this.settings.getIntSetting("defptt", this.settings.defPtt);

    this.settings.processMutedRtp = this.settings.getIntSetting("processmutedrtp", this.settings.processMutedRtp);

    this.settings.pttId = this.settings.getIntSetting("pttid", this.settings.pttId);

    this.settings.disconnectEd137RtpTimeout = this.settings.getIntSetting("disconed137rtptimeout", this.settings.disconnectEd137RtpTimeout);


    this.settings.resetSettingsOnVersionChange = this.settings.getIntSetting("resetsettingsonversionchange", this.settings.resetSettingsOnVersionChange);

    if (this.settings.resetSettingsOnVersionChange > 1) {
      this.account.getClass();
      if (this.settings.settingsVersion != 0) {
        this.account.getClass();
      }

    }




    this.account.getClass();
    // A non-empty static override replaces the engine's server address; otherwise an empty address
    // is filled from the last saved value.
    if (AppContext.serverAddressOverride.length() > 0) {
      this.account.serverAddress = AppContext.serverAddressOverride;
    }

    if (this.account.serverAddress.length() < 1) {
      this.account.serverAddress = this.settings.loadLastValue("lastserveraddress");
    }
    // conflag is true when the engine already has a user name or auth user name.
    boolean conflag = false;
    if (this.account.userName.length() >= 1 || this.account.authUserName.length() >= 1) {
      conflag = true;
    }
    // User name, auth user name and display name are restored from the last saved values only when
    // empty and either credentials were not provided or neither name is present; password and call
    // target are restored whenever empty.
    if (this.account.userName.length() < 1 && (!this.settings.credentialsProvided || !conflag)) {
      this.account.userName = this.settings.loadLastValue("lastusername");
    }
    if (this.account.authUserName.length() < 1 && (!this.settings.credentialsProvided || !conflag)) {
      this.account.authUserName = this.settings.loadLastValue("lastauthusername");
    }
    if (this.account.password.length() < 1) {
      this.account.password = this.settings.loadLastValue("lastpassword");
    }
    if (this.account.callTo.length() < 1) {
      this.account.callTo = this.settings.loadLastValue("lastcallto");
    }
    if (this.account.displayName.length() < 1 && (!this.settings.credentialsProvided || !conflag)) {
      this.account.displayName = this.settings.loadLastValue("lastdisplayname");
    }


    try {
      // startCount rises once per run of this method. When resets are enabled, counters reset on
      // every 101st start or after more than 30 subscribe failures. Example: startCount 202 gives
      // 202 % 101 == 0 and a reset logged as subs runs.
      this.settings.startCount++;

      if (AppContext.resetCountersEnabled &&
          (
              ((this.settings.startCount % 101) == 0) ||
                  (this.settings.subscribeFailures > 30)
          )
      ) {

        if (this.settings.subscribeFailures > 30) {
          this.account.writeLog(3, "EVENT,reset counter because subs fails");
        } else {
          this.account.writeLog(3, "EVENT,reset counter because subs runs");
        }

        // Registration goes back to mode 6 with test state -1 and empty address, contact and
        // route; all traffic counters become 0, including subscribeFailures, so the failure
        // trigger does not fire again on the next start.
        this.settings.regMode = 6;
        this.settings.regTestState = -1;
        this.settings.regCounter = 0;
        this.settings.regState = 0;
        this.settings.regAddress = "";
        this.settings.regContact = "";
        this.settings.regRoute = "";
        this.settings.subsCount = 0;
        this.settings.subsOkCount = 0;
        this.settings.sentCount = 0;
        this.settings.receivedCount = 0;
        this.settings.lostCount = 0;
        this.settings.errorCount = 0;
        this.settings.retryCount = 0;
        this.settings.timeoutCount = 0;
        this.settings.rejectCount = 0;
        this.settings.subscribeFailures = 0;

        // The tunnel is reset only when tunneling is enabled and a tunnel object exists.
        if (this.settings.tunnelEnabled && this.settings.tunnel != null) {
          this.settings.tunnel.reset();
        }

        // Records when the counters were last reset.
        this.account.lastResetTime = AppContext.now();

      }
    } catch (final Throwable e) {
      this.settings.logException(1, "jbinit", e);
    }


  }


    /**
     * Reads a long list of feature settings into the context and engine. Nearly every line is
     * getX(key, currentValue), so an absent key keeps the value and a later alias overrides an
     * earlier one. A throw inside the large last block sets initState 3 and skips every setting
     * after the failing line.
     */
    public final void load() {
        int sel;

        try {
            // The default depends on compactDefault; Boolean.valueOf yields true only for the text
            // true in any case, so any other text gives false.
            if ((settings != null) && (settings.compactDefault == true)) {
                account.compact = Boolean.valueOf(settings.getString("compact", "true"));
            } else {
                account.compact = Boolean.valueOf(settings.getString("compact", "false"));
            }

            account.compactEffective = account.compact;

            // Restricted mode forces the effective compact flag off while keeping the configured
            // value in compact.
            if ((AppContext.isRestricted == true)) {
                account.compactEffective = false;
            }

        } catch (Throwable exc) {}

        try {
            settings.getString("serveraddress", AppContext.serverAddress);

            settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
            settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);

            settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
            AppContext.fastEncryptKey = settings.getString("fastencryptkey", AppContext.fastEncryptKey);

            // The key data is derived after the key text is read, so it always matches the current
            // key.
            settings.fastEncryptKeyData = AppContext.convertEncryptKey(AppContext.fastEncryptKey);
        } catch (Throwable exc) {
            settings.reportError(3, "cannot load displayauthname", exc);
        }

        try {
            AppContext.debug = settings.getBoolean("debug", AppContext.debug);

            settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction", settings.allowHttpUserInteraction);
        } catch (Throwable exc) {
        }

        try {
            settings.startSipStack = settings.getInt("startsipstack", settings.startSipStack);

            // The register option is used twice: first as a boolean that raises or clears both
            // register modes, then by exact text. false or 0 clear registration and mustConnect;
            // true or 2 ensure mode at least 1, and 2 also sets mustConnect.
            String regdata = settings.getString("register", "");
            boolean autoReg = settings.toBoolean(regdata, false);

            if ((autoReg == true)) {
                if (account.registerMode < 1) {
                    account.registerMode = 1;
                }

                if (settings.registerMode < 1) {
                    settings.registerMode = 1;
                }
            } else {
                // A non-true value first clears both modes; credentials found below can raise them
                // again.
                account.registerMode = 0;
                settings.registerMode = 0;
            }

            if (regdata.equals("false") || regdata.equals("0")) {
                account.registerMode = 0;
                settings.registerMode = 0;
                settings.mustConnect = false;
            } else if (regdata.equals("true") || regdata.equals("2")) {
                if (account.registerMode < 1) {
                    account.registerMode = 1;
                }

                if (settings.registerMode < 1) {
                    settings.registerMode = 1;
                }

                if (regdata.equals("2")) {
                    settings.mustConnect = true;
                }
            } else {
                // Any other text, including empty, falls through to credential detection. The user
                // name comes from the first non-empty source: engine user name, engine SIP user
                // name, then the keys username, t47r41, sipusername, authusername, sipuser, user,
                // usr, callerid; all but user and usr pass through decodeValue.
                settings.credentialState = 0;
                String username = account.getUsername();

                if (username.length() < 1) {
                    username = account.getSipUsername();
                }

                if (username.length() < 1) {
                    username = settings.getString("username", username);
                    username = settings.decodeValue(username);
                }

                if (username.length() < 1) {
                    username = settings.getString("t47r41", username).trim();
                    username = settings.decodeValue(username);
                }


                if (username.length() < 1) {
                    username = settings.getString("sipusername", username);
                    username = settings.decodeValue(username);

                    if (username.length() < 1) {
                        username = settings.getString("authusername", username);
                        username = settings.decodeValue(username);
                    }

                    if (username.length() < 1) {
                        username = settings.getString("sipuser", username);
                        username = settings.decodeValue(username);
                    }

                    if (username.length() < 1) {
                        username = settings.getString("user", username);
                    }

                    if (username.length() < 1) {
                        username = settings.getString("usr", username);
                    }

                    if (username.length() < 1) {
                        username = settings.getString("callerid", username);
                        username = settings.decodeValue(username);
                    }
                }

                // Password order: password (default defaultPassword), sippassword, pwd,
                // f83bgg63sp, md5; the first non-empty wins, and password, sippassword and
                // f83bgg63sp are decoded.
                settings.passwordState = -1;

                String password = settings.getString("password", settings.defaultPassword);
                password = settings.decodeValue(password);

                if (password.length() < 1) {
                    password = settings.getString("sippassword", password);
                    password = password.trim();
                    password = settings.decodeValue(password);
                }

                if (password.length() < 1) {
                    password = settings.getString("pwd", password).trim();
                }

                if (password.length() < 1) {
                    password = settings.getString("f83bgg63sp", password).trim();
                    password = settings.decodeValue(password);
                }

                if (password.length() < 1) {
                    password = settings.getString("md5", password);
                }

                if ((AppContext.isRestricted == false)) {
                    boolean changeDigestAuth = false;

                    // In unrestricted mode a real user name plus a context md5Password enables
                    // registration; the placeholders USERNAME and MD5AUTH do not count.
                    if (((username != null) && (settings.md5Password != null))) {
                        if ((username.length() > 0) && (settings.md5Password.length() > 0)
                                && (!username.equals("USERNAME")) && (!settings.md5Password.equalsIgnoreCase("MD5AUTH"))) {
                            if (account.registerMode < 1) {
                                account.registerMode = 1;
                            }

                            if (settings.registerMode < 1) {
                                settings.registerMode = 1;
                            }

                            changeDigestAuth = true;
                        }
                    }

                    // Without the MD5 case, a non-empty user name and password enable registration
                    // unless both are USERNAME and PASSWORD; otherwise modes below 2 drop to 0 and
                    // a mode of 2 or more survives. Example: user 1001 with an empty password and
                    // mode 1 gives 0; mode 2 stays 2.
                    if (changeDigestAuth == false) {
                        if ((username != null) && (password != null)
                                && (username.length() > 0) && (password.length() > 0)
                                && !(username.equals("USERNAME") && password.equals("PASSWORD"))) {
                            if (account.registerMode < 1) {
                                account.registerMode = 1;
                            }

                            if (settings.registerMode < 1) {
                                settings.registerMode = 1;
                            }
                        } else {
                            if (account.registerMode < 2) {
                                account.registerMode = 0;
                            }

                            if (settings.registerMode < 2) {
                                settings.registerMode = 0;
                            }
                        }
                    }
                } else {
                    // In restricted mode credentials are ignored: modes below 2 become 0.
                    if (account.registerMode < 2) {
                        account.registerMode = 0;
                    }

                    if (settings.registerMode < 2) {
                        settings.registerMode = 0;
                    }
                }
            }

            // The engine's mode is copied to the context so both agree after this step.
            settings.registerMode = account.registerMode;

            // Both flags are true only when the text is true in any case.
            account.capabilityRequest = Boolean.valueOf(settings.getString("capabilityrequest", "false"));
            account.natKeepAlive = Boolean.valueOf(settings.getString("natkeepalive", "false"));
        } catch (Throwable exc) {
        }

        try {
            settings.wpApiCache = settings.getInt("wpapicahche", settings.wpApiCache);
            settings.wpApiConnectAddress = settings.getString("wpapiconnecttoaddress", settings.wpApiConnectAddress).trim();
            settings.wpApiListenIp = settings.getString("wpapilistenip", settings.wpApiListenIp);
            settings.wpApiListenPort = settings.getInt("wpapilistenport", settings.wpApiListenPort);
            settings.wpApiListenPortTls = settings.getInt("wpapilistenporttls", settings.wpApiListenPortTls);
            AppContext.wpApiForceTls = settings.getInt("wpapiforcetls", AppContext.wpApiForceTls);
            settings.wpApiUdpListenPort = settings.getInt("wpapiudplistenport", settings.wpApiUdpListenPort);
            settings.maxLogSize = settings.getLong("maxlogsize", settings.maxLogSize);
            AppContext.waveHeaderLen = settings.getInt("waveheaderlen", AppContext.waveHeaderLen);

            settings.wpApiConnectPort = settings.getInt("wpapiconnectport", settings.wpApiConnectPort);
            settings.canUseUdpNotifications = settings.getInt("canuseudpnotifications", settings.canUseUdpNotifications);

            settings.techPrefix = settings.getString("techprefix", settings.techPrefix).trim();

            // Rewrite rules start from the built-in defaults and are overridden by filters,
            // numpxrewrite and numrewriterules in that order, each trimmed, so the last present
            // key wins.
            settings.numberRewriteRules = settings.getDefaultFilters();
            settings.numberRewriteRules = settings.getString("filters", settings.numberRewriteRules).trim();
            settings.numberRewriteRules = settings.getString("numpxrewrite", settings.numberRewriteRules).trim();
            settings.numberRewriteRules = settings.getString("numrewriterules", settings.numberRewriteRules).trim();

            settings.numberRewriteRulesAdv = settings.getString("numrewriterulesadv", settings.numberRewriteRulesAdv).trim();

            // Logged only when level 5 or more is set and at least one rule set is non-empty.
            if ((settings.logLevel >= 5) && ((settings.numberRewriteRules.length() > 0) || (settings.numberRewriteRulesAdv.length() > 0))) {
                account.log(5, "EVENT, number rewrite rules: " + settings.numberRewriteRules
                        + " / " + settings.numberRewriteRulesAdv);
            }

            settings.blacklist = settings.getString("blacklist", settings.blacklist).trim();
            settings.whitelist = settings.getString("whitelist", settings.whitelist).trim();
            settings.blockMode = settings.getInt("blockmode", settings.blockMode);
            settings.mediaEncHeader = settings.getString("mediaenchext", settings.mediaEncHeader).trim();

            AppContext.brandId = settings.getInt("brandid", AppContext.brandId);
            // Applied right after brandId is read.
            settings.applyBrand();

            // Read from settings only while below 3, so a value of 3 or more set earlier is never
            // lowered here; -1 then becomes 1.
            if (AppContext.enablePresence < 3) {
                AppContext.enablePresence = settings.getInt("enablepresence", AppContext.enablePresence);
            }

            if (AppContext.enablePresence == -1) {
                AppContext.enablePresence = 1;
            }

            settings.enablePresenceSip = settings.getInt("enablepresencesip", settings.enablePresenceSip);

            // With presence at 1, a per-key variant named enablepresencesip_ plus the normalized
            // text of getParam(75149) may override the general value read just above.
            if ((AppContext.enablePresence == 1) || (AppContext.enablePresence == -1)) {
                settings.enablePresenceSip = settings.getInt("enablepresencesip_" + settings.normalizeKey(settings.getParam(75149)), settings.enablePresenceSip);
            }

            // Same rule as presence: BLF is read only while the current value is below 3.
            if (AppContext.enableBlf < 3) {
                AppContext.enableBlf = settings.getInt("enableblf", AppContext.enableBlf);
            }

            String sn = settings.getString("systemusername", "").trim();

            // The system user name is stored and saved only when non-empty, different from the
            // current one and not the placeholder USERNAME, which avoids saving the same value
            // again.
            if (((sn.length() > 0) && (!AppContext.systemUsername.equals(sn))) && (!sn.equals("USERNAME"))) {
                AppContext.systemUsername = sn;
                settings.saveString("systemusername", sn);
            }

            settings.jTime = settings.getString("jtime", settings.jTime);
            // Hour and minute fall back to -1 rather than the current values, so they reset on
            // each run; the schedule is set up only when a minute of 0 or more is present.
            settings.jHour = settings.getInt("jhour", -1);
            settings.jMin = settings.getInt("jmin", -1);

            if (settings.jMin >= 0) {
                settings.setupScheduledTime();
            }

            AppContext.packageName = settings.getString("packagename", AppContext.packageName).trim();

            AppContext.fcmClientId = settings.getString("fcmclientid", AppContext.fcmClientId).trim();
            AppContext.fcmGateway = settings.getString("fcmgateway", AppContext.fcmGateway).trim();

            // lasthasfcm is read only while the static value still equals -5.
            if ((AppContext.lastHasFcm == -5)) {
                AppContext.lastHasFcm = settings.getInt("lasthasfcm", AppContext.lastHasFcm);
            }

            // Push settings are applied unless push is already configured and not forced; the
            // empty branch is the skip case.
            if ((settings.forcePushSettings == false) && (settings.pushConfigured == true)) {
            } else {
                settings.setPushNotifications(settings.getInt("pushnotifications", AppContext.pushNotifications), 7);
            }

            // brandnamestr is read first and brandname second, so brandname wins.
            AppContext.brandName = settings.getString("brandnamestr", AppContext.brandName).trim();

            AppContext.brandName = settings.getString("brandname", AppContext.brandName).trim();

            AppContext.licenseId = settings.getString("licenseid", AppContext.licenseId).trim();
            AppContext.tunnelServerAddress = settings.getString("tunnelserveraddress", AppContext.tunnelServerAddress).trim();
            AppContext.serverAddress = settings.getString("preconfig_serveraddress", AppContext.serverAddress).trim();
            settings.opusExt = settings.getString("opusext", settings.opusExt).trim();
            settings.dropDuplicates = settings.getInt("dropduplicatepackets", settings.dropDuplicates);

            String tmpPresence = settings.getString("lastpresence", settings.lastPresence);

            // Only a non-empty value replaces lastPresence; invisible (any case) stores the
            // current time in invisibleSince, and any other status clears it to 0.
            if (tmpPresence.length() > 0) {
                settings.lastPresence = tmpPresence;

                if (!tmpPresence.equalsIgnoreCase("invisible")) {
                    settings.invisibleSince = 0;
                } else {
                    settings.invisibleSince = AppContext.now();
                }
            }

            settings.proxyUser = settings.getString("proxyusername", settings.proxyUser).trim();
            settings.proxyPassword = settings.getString("proxypassword", settings.proxyPassword).trim();
            settings.remoteProxyUsername = settings.getString("remoteproxyusername", settings.remoteProxyUsername).trim();
            settings.remoteProxyPassword = settings.getString("remoteproxypassword", settings.remoteProxyPassword).trim();

            settings.acceptText = settings.getString("accepttext", settings.acceptText).trim();
            settings.rejectText = settings.getString("rejecttext", settings.rejectText).trim();

            settings.getSockLocalIp = settings.getInt("getsocklocalip", settings.getSockLocalIp);

            settings.g7221Payload = settings.getInt("g7221payload", settings.g7221Payload);
            settings.g7221UwbPayload = settings.getInt("g7221uwbpayload", settings.g7221UwbPayload);
            settings.ilbcPayload = settings.getInt("ilbcpayload", settings.ilbcPayload);
            settings.speexPayload = settings.getInt("speexpayload", settings.speexPayload);

            settings.speexWbPayload = settings.getInt("speexwbpayload", settings.speexWbPayload);
            settings.speexUwbPayload = settings.getInt("speexuwbpayload", settings.speexUwbPayload);

            settings.opusPayload = settings.getInt("opuspayload", settings.opusPayload);
            settings.opusWbPayload = settings.getInt("opuswbpayload", settings.opusWbPayload);
            settings.opusUwbPayload = settings.getInt("opusuwbpayload", settings.opusUwbPayload);
            settings.opusSwbPayload = settings.getInt("opusswbpayload", settings.opusSwbPayload);

            // A positive opusallpayload sets all four Opus payload numbers to the same value,
            // overriding the individual keys just read; 0 or a negative value leaves them.
            sel = settings.getInt("opusallpayload", 0);

            if (sel > 0) {
                settings.opusPayload = sel;
                settings.opusWbPayload = sel;
                settings.opusUwbPayload = sel;
                settings.opusSwbPayload = sel;
            }

            settings.opusChannels = settings.getInt("opuschannels", settings.opusChannels);

            settings.g7221Bitrate = settings.getInt("g7221bitrate", settings.g7221Bitrate);
            settings.g7221UwbBitrate = settings.getInt("g7221uwbbitrate", settings.g7221UwbBitrate);

            AppContext.userAgent = settings.getString("useragent", AppContext.userAgent).trim();
            AppContext.sdpSessionName = settings.getString("sdpsessionname", AppContext.sdpSessionName).trim();

            settings.rDeviceId = settings.getString("rdeviceid", settings.rDeviceId).trim();
            settings.supportList = settings.getString("supportlist", settings.supportList).trim();
            settings.deviceAddress = settings.getString("deviceaddress", settings.deviceAddress).trim();
            settings.email = settings.getString("email", settings.email).trim();

            AppContext.sipProto = settings.getString("sipproto", AppContext.sipProto).trim();

            // A non-empty SIP protocol prefix is made to end with a colon. Example: sips becomes
            // sips:, while sip: is unchanged.
            if (AppContext.sipProto.length() > 0) {
                if (AppContext.sipProto.charAt(AppContext.sipProto.length() - 1) != ':') {
                    AppContext.sipProto += ":";
                }
            }

            // The 3GPP mode is read and applied only when either spelling is present; ims3gpp is
            // read after ims3gp, so it wins.
            if ((settings.getString("ims3gpp", "").length() > 0)
                    || (settings.getString("ims3gp", "").length() > 0)) {
                AppContext.ims3gpp = settings.getInt("ims3gp", AppContext.ims3gpp);
                AppContext.ims3gpp = settings.getInt("ims3gpp", AppContext.ims3gpp);
                settings.applyIms3gpp();
            }

            AppContext.ims3gppMinPhoneLen = settings.getInt("ims3gpp_minphonelen", AppContext.ims3gppMinPhoneLen);
            AppContext.ims3gppPhoneNum = settings.getInt("ims3gpp_phonenum", AppContext.ims3gppPhoneNum);
            AppContext.ims3gppAuthUname = settings.getInt("ims3gpp_authuname", AppContext.ims3gppAuthUname);
            AppContext.ims3gppSms = settings.getInt("ims3gpp_sms", AppContext.ims3gppSms);
            AppContext.ims3gppSmsMultipart = settings.getInt("ims3gpp_sms_multipart", AppContext.ims3gppSmsMultipart);
            AppContext.ims3gppSmsc = settings.getString("ims3gpp_smsc", AppContext.ims3gppSmsc);
            AppContext.ims3gppUssd = settings.getInt("ims3gpp_ussd", AppContext.ims3gppUssd);

            // With SMS enabled, negative composing and offline chat values become 0; the
            // sendchatiscomposing setting read below can still override the first.
            if (((AppContext.ims3gppSms > 0) && (AppContext.sendChatIsComposing < 0))) {
                AppContext.sendChatIsComposing = 0;
            }

            if ((AppContext.ims3gppSms > 0) && (AppContext.offlineChat < 0)) {
                AppContext.offlineChat = 0;
            }

            AppContext.sendChatIsComposing = settings.getInt("sendchatiscomposing", AppContext.sendChatIsComposing);

            AppContext.enable3pcc = settings.getInt("3pcc", AppContext.enable3pcc);
            AppContext.enable3pcc = settings.getInt("enable_3pcc", AppContext.enable3pcc);

            // 3PCC above 1 needs feature level 40; otherwise it drops to 1 with a warning. TLS,
            // streaming, voice recording and SIPREC use the same gating with a licence warning.
            if ((AppContext.enable3pcc > 1) && (AppContext.featureLevel < 40)) {
                AppContext.enable3pcc = 1;
                settings.logWarning("WARNING, 3PCC " + settings.licenseInfo);
            }

            settings.tlsProtocol = settings.getString("tlsversion", settings.tlsProtocol).trim();

            // itransport is read first and transport second as numbers. A negative result falls
            // back to defaultTransport, then to the current transport, then to 0. Example:
            // transport unset at -1, defaultTransport -1 and current transport 1 give 1.
            settings.transportSetting = settings.getInt("itransport", settings.transportSetting);
            settings.transportSetting = settings.getInt("transport", settings.transportSetting);
            sel = settings.transportSetting;

            if (sel < 0) {
                sel = settings.defaultTransport;
            }

            if (sel < 0) {
                sel = settings.transport;
            }

            if (sel < 0) {
                sel = 0;
            }

            settings.transport = sel;

            // TLS is value 2; without feature level 40 it is lowered to TCP (1) and a warning is
            // logged.
            if ((settings.transport == 2) && (AppContext.featureLevel < 40)) {
                settings.transport = 1;
                settings.logWarning("WARNING, TLS " + settings.licenseInfo);
            }

            // The same key read as text: udp, tcp or tls in any case set both fields to 0, 1 or 2;
            // numeric or other text leaves them.
            String transport = settings.getString("transport", "");

            if (transport.equalsIgnoreCase("udp")) {
                settings.transport = 0;
                settings.transportSetting = 0;
            } else if (transport.equalsIgnoreCase("tcp")) {
                settings.transport = 1;
                settings.transportSetting = 1;
            } else if (transport.equalsIgnoreCase("tls")) {
                settings.transport = 2;
                settings.transportSetting = 2;
            }

            settings.mediaEncryption = settings.getInt("mediaenc", settings.mediaEncryption);
            settings.mediaEncryption = settings.getInt("mediaencryption", settings.mediaEncryption);
            // Keeps the value exactly as read, so later code can compare against it if
            // mediaEncryption is changed.
            settings.configuredMediaEncryption = settings.mediaEncryption;
            settings.strictSrtp = settings.getInt("strictsrtp", settings.strictSrtp);
            settings.permissiveSrtpDecode = settings.getInt("permissivesrtpdecode", settings.permissiveSrtpDecode);
            settings.srtpSuite = settings.getString("srtp_suite", settings.srtpSuite);
            settings.canCreateMultipleTcpClients = settings.getInt("cancreatemultipletcpclients", settings.canCreateMultipleTcpClients);

            settings.autoTransportUdpPacketLoss1 = settings.getInt("autotransport_udppacketloss1", settings.autoTransportUdpPacketLoss1);
            settings.autoTransportUdpPacketLoss2 = settings.getInt("autotransport_udppacketloss2", settings.autoTransportUdpPacketLoss2);

            settings.translateMode = settings.getInt("translatemode", settings.translateMode);
            settings.udpTimeout = settings.getInt("udpreadtimeout", settings.udpTimeout);
            AppContext.showServerInput = settings.getInt("showserverinput", AppContext.showServerInput);
            AppContext.autoProvisioning = settings.getInt("autoprovisioning", AppContext.autoProvisioning);

            // Value 1 is resolved here: 0 when a preset server address exists, else 2.
            if ((AppContext.showServerInput == 1)) {
                if (AppContext.presetServerAddress.length() > 0) {
                    AppContext.showServerInput = 0;
                } else {
                    AppContext.showServerInput = 2;
                }
            }

            AppContext.autoTransportDetect = settings.getBoolean("autotransportdetect", AppContext.autoTransportDetect);

            settings.canTransportSwitch = settings.getBoolean("canstransportswitch", settings.canTransportSwitch);
            settings.canTryUdpDirectEp = settings.getBoolean("cantryudpdirectep", settings.canTryUdpDirectEp);

            AppContext.allowSimpleUdpEncrypt = settings.getBoolean("allowsimpleudpencrypt", AppContext.allowSimpleUdpEncrypt);

            // Set to 1 only on a case-insensitive match with a non-empty code; this method never
            // resets it.
            if ((AppContext.ssidCode.length() > 0) && (settings.getString("ssidcode", "").trim().equalsIgnoreCase(AppContext.ssidCode))) {
                AppContext.ssidMatched = 1;
            }

            settings.autoTransportUdp = settings.getBoolean("autotransport_udp", settings.autoTransportUdp);
            settings.autoTransportTcpDirect = settings.getBoolean("autotransport_tcpdirect", settings.autoTransportTcpDirect);
            settings.autoTransportTcpDirect2 = settings.getBoolean("autotransport_tcpdirect2", settings.autoTransportTcpDirect2);
            settings.autoTransportTcpProxy = settings.getBoolean("autotransport_tcpproxy", settings.autoTransportTcpProxy);
            settings.autoTransportTcpProxySocks = settings.getBoolean("autotransport_tcpproxysocks", settings.autoTransportTcpProxySocks);
            settings.autoTransportTcpRemoteProxySocks = settings.getBoolean("autotransport_tcpremoteproxysocks", settings.autoTransportTcpRemoteProxySocks);
            settings.autoTransportRemoteProxyConnect = settings.getBoolean("autotransport_remoteproxyconnect", settings.autoTransportRemoteProxyConnect);
            settings.autoTransportTls = settings.getBoolean("autotransport_tls", settings.autoTransportTls);
            settings.autoTransportRemoteTunnel = settings.getBoolean("autotransport_remotetunnel", settings.autoTransportRemoteTunnel);
            settings.autoTransportProxyConnect = settings.getBoolean("autotransport_proxyconnect", settings.autoTransportProxyConnect);
            AppContext.autoTransportHttp = settings.getBoolean("autotransport_http", AppContext.autoTransportHttp);

            AppContext.extraHeaders = settings.getInt("extraheaders", AppContext.extraHeaders);

            AppContext.directServerAddress = settings.getString("directserveraddress", AppContext.directServerAddress).trim();
            AppContext.directServerDomain = settings.getString("directserverdomain", AppContext.directServerDomain).trim();
            AppContext.backupServer = settings.getString("backupserver", AppContext.backupServer).trim();
            AppContext.backupServerDomain = settings.getString("backupserverdomain", AppContext.backupServerDomain).trim();
            // The direct server address falls back to serveraddressfirst when still empty.
            if (AppContext.directServerAddress.length() < 1) {
                AppContext.directServerAddress = settings.getString("serveraddressfirst", "").trim();
            }

            settings.audioDeviceIn = settings.getString("audiodevicein", settings.audioDeviceIn).trim();
            settings.audioDeviceOut = settings.getString("audiodeviceout", settings.audioDeviceOut).trim();
            settings.audioDeviceRing = settings.getString("audiodevicering", settings.audioDeviceRing).trim();
            settings.profileStatusText = settings.getString("profilestatustext", settings.profileStatusText).trim();

            settings.changeCodecForConf = settings.getInt("changecodecforconf", settings.changeCodecForConf);
            settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange", settings.allowRuntimeCodecChange);

            // Connection types 3, 4 or 5 without a direct server force proxy mode 2 and turn STUN
            // off unless useStun is 5 or more; the usestun keys read just below can switch it back
            // on.
            if (((settings.getConnectionType() == 3) || (settings.getConnectionType() == 4) || (settings.getConnectionType() == 5))
                    && (AppContext.directServerAddress.length() < 1)) {
                settings.proxyMode = 2;

                if (AppContext.useStun < 5) {
                    AppContext.useStun = 0;
                }
            }

            settings.useRport = settings.getInt("userport", settings.useRport);
            settings.useRport = settings.getInt("use_rport", settings.useRport);

            AppContext.useStun = settings.getInt("usestun", AppContext.useStun);
            AppContext.useStun = settings.getInt("use_stun", AppContext.useStun);
            AppContext.useStun = settings.getInt("use_fast_stun", AppContext.useStun);
            AppContext.useStun = settings.getInt("fast_stun", AppContext.useStun);

            // Values above 5 fall back to 2, e.g. 7 becomes 2; 5 itself is kept.
            if ((AppContext.useStun > 5)) {
                AppContext.useStun = 2;
            }

            // The engine's own usestun keys, defaulting to 1, decide whether RTP STUN is turned
            // off; the rtpstun keys read next can still switch it on.
            int sipStunEnabled = account.getInt("usestun", 1);
            sipStunEnabled = account.getInt("use_stun", sipStunEnabled);
            sipStunEnabled = account.getInt("use_fast_stun", sipStunEnabled);
            sipStunEnabled = account.getInt("fast_stun", sipStunEnabled);

            if (sipStunEnabled < 1) {
                AppContext.rtpStun = 0;
            }

            AppContext.rtpStun = settings.getInt("rtpstun", AppContext.rtpStun);
            AppContext.rtpStun = settings.getInt("use_rtpstun", AppContext.rtpStun);

            // RTP STUN value 1 becomes -1 when the address from getParam(45562) is a LAN address,
            // or when the subnet of the resolved getParam(45563) address matches that address.
            if (AppContext.rtpStun == 1) {
                if (((settings.isLanAddress(settings.getParam(45562)) == true))) {
                    AppContext.rtpStun = -1;

                    if ((settings.logLevel >= 5)) {
                        settings.log(5, "EVENT, turn off rtp stun on lan a " + settings.getParam(45562));
                    }
                } else {
                    String lnet = settings.getSubnet(settings.resolveAddress(settings.getParam(45563)));

                    if (settings.isSameSubnet(lnet, settings.getParam(45563)) == true) {
                        AppContext.rtpStun = -1;

                        if ((settings.logLevel >= 5)) {
                            settings.log(5, "EVENT, turn off rtp stun on same subnet a "
                                    + settings.getSubnet(settings.resolveAddress(settings.getParam(45563))) + " " + settings.getParam(45563));
                        }
                    }
                }
            }

            settings.dnsRecordTimeout = settings.getInt("dnsrecordtimeout", settings.dnsRecordTimeout);
            AppContext.p2pSignaling = settings.getInt("p2psignaling", AppContext.p2pSignaling);
            AppContext.p2pRtp = settings.getInt("p2prtp", AppContext.p2pRtp);
            AppContext.p2pRtp = settings.getInt("fast_ice", AppContext.p2pRtp);
            AppContext.p2pRtp = settings.getInt("use_fast_ice", AppContext.p2pRtp);

            AppContext.p2pRtpEncrypt = settings.getInt("p2prtpencryt", AppContext.p2pRtpEncrypt);

            if ((AppContext.p2pRtp < 1)) {
                settings.log(5, "EVENT, not using p2prtp");
            }

            settings.aqTest = settings.getInt("aqtest", settings.aqTest);

            // A positive aqtest turns off both peer-to-peer RTP and STUN, overriding the keys read
            // above.
            if (settings.aqTest > 0) {
                AppContext.p2pRtp = 0;
                AppContext.useStun = 0;
            }

            settings.waitForStun = settings.getInt("waitforstun", settings.waitForStun);
            settings.waitForMediaEnc = settings.getInt("waitformediaench", settings.waitForMediaEnc);
            settings.doubleSendRtp = settings.getInt("doublesendrtp", settings.doubleSendRtp);
            settings.disableNagle = settings.getInt("disablenagle", settings.disableNagle);
            settings.allowShortPackets = settings.getInt("allowshortpackets", settings.allowShortPackets);
            settings.allowEcho = settings.getInt("allowecho", settings.allowEcho);
            settings.useSystemProxy = settings.getBoolean("checksystemhttpproxy", settings.useSystemProxy);
            settings.pastMaxCallCount = settings.getInt("pastmaxcallcount", settings.pastMaxCallCount);
            settings.multipleRtp = settings.getInt("multiplertp", settings.multipleRtp);
            settings.userDirType = settings.getInt("userdirtype", settings.userDirType);

            settings.useGsm = settings.getInt("usegsm", settings.useGsm);
            settings.useGsm = settings.getInt("use_gsm", settings.useGsm);
            settings.useIlbc = settings.getInt("useilbc", settings.useIlbc);
            settings.useIlbc = settings.getInt("use_ilbc", settings.useIlbc);
            settings.useSpeex = settings.getInt("usespeex", settings.useSpeex);
            settings.useSpeex = settings.getInt("use_speex", settings.useSpeex);

            settings.useSpeexWb = settings.getInt("usespeexwb", settings.useSpeexWb);
            settings.useSpeexWb = settings.getInt("use_speexwb", settings.useSpeexWb);

            settings.useSpeexUwb = settings.getInt("usespeexuwb", settings.useSpeexUwb);
            settings.useSpeexUwb = settings.getInt("use_speexuwb", settings.useSpeexUwb);
            settings.useOpus = settings.getInt("useopus", settings.useOpus);
            settings.useOpus = settings.getInt("use_opus", settings.useOpus);

            settings.useOpusWb = settings.getInt("useopuswb", settings.useOpusWb);
            settings.useOpusWb = settings.getInt("use_opuswb", settings.useOpusWb);

            settings.useOpusUwb = settings.getInt("useopusuwb", settings.useOpusUwb);
            settings.useOpusUwb = settings.getInt("use_opusuwb", settings.useOpusUwb);

            settings.useOpusSwb = settings.getInt("useopusswb", settings.useOpusSwb);
            settings.useOpusSwb = settings.getInt("use_opusswb", settings.useOpusSwb);

            settings.useG7221 = settings.getInt("useg7221", settings.useG7221);
            settings.useG7221 = settings.getInt("use_g7221", settings.useG7221);

            settings.useG7221Uwb = settings.getInt("useg7221uwb", settings.useG7221Uwb);
            settings.useG7221Uwb = settings.getInt("use_g7221uwb", settings.useG7221Uwb);

            settings.opusFec = settings.getInt("opus_cfg_fec", settings.opusFec);
            settings.opusAnyRate = settings.getInt("opus_cfg_anyrate", settings.opusAnyRate);
            settings.opusAutoBandwidth = settings.getInt("opus_autobiw", settings.opusAutoBandwidth);
            settings.opusDtx = settings.getInt("opus_cfg_dtx", settings.opusDtx);
            settings.opusVbr = settings.getInt("opus_cfg_vbr", settings.opusVbr);
            settings.opusLoss = settings.getInt("opus_cfg_loss", settings.opusLoss);
            settings.opusComplexity = settings.getInt("opus_cfg_complexity", settings.opusComplexity);
            settings.opusSampleRate = settings.getInt("opus_cfg_samplerate", settings.opusSampleRate);
            settings.opusBitrate = settings.getInt("opus_cfg_bitrate", settings.opusBitrate);
            settings.opusBandwidth = settings.getInt("opus_cfg_bw", settings.opusBandwidth);
            settings.opusReopenCount = settings.getInt("opus_reopencount", settings.opusReopenCount);
            settings.opusReopenRate = settings.getInt("opus_reopenrate", settings.opusReopenRate);
            settings.wrongPubRegDetected = settings.getInt("wrongpubregdetected", settings.wrongPubRegDetected);
            settings.strictIp = settings.getBoolean("strictip", settings.strictIp);
            settings.needUnregister = settings.getBoolean("needunregister", settings.needUnregister);
            settings.showToasts = settings.getBoolean("showtoasts", settings.showToasts);
            settings.disableWbForPstn = settings.getInt("disablewbforpstn", settings.disableWbForPstn);
            settings.optimizeCodecOnConf = settings.getInt("optimizecodeconconf", settings.optimizeCodecOnConf);
            // The fallback here is the current detectLanPeers value.
            settings.detectLanPeers = settings.getInt("detectlanpeers", settings.detectLanPeers);
            settings.disableWbOnMac = settings.getInt("disablewbonmac", settings.disableWbOnMac);
            settings.releaseAfterWidebandCheck = settings.getBoolean("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
            settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);

            settings.callRetryOnReject = settings.getInt("callretryonreject", settings.callRetryOnReject);
            settings.canLoadG729 = settings.getInt("canloadg729", settings.canLoadG729);
            settings.canLoadGsm = settings.getInt("canloadgsm", settings.canLoadGsm);

            AppContext.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec", AppContext.alwaysAllowLowCodec);

            // alwaysAllowLowCodec 1 drops to 0 as soon as any listed codec key is present, so an
            // explicit codec choice disables it.
            if (AppContext.alwaysAllowLowCodec == 1) {
                if ((settings.getString("useg729", "").length() > 0)
                        || (settings.getString("use_g729", "").length() > 0)
                        || (settings.getString("use_pcmu", "").length() > 0)
                        || (settings.getString("usepcmu", "").length() > 0)
                        || (settings.getString("use_pcma", "").length() > 0)
                        || (settings.getString("use_opus", "").length() > 0)
                        || (settings.getString("use_opuswb", "").length() > 0)
                        || (settings.getString("use_opusuwb", "").length() > 0)
                        || (settings.getString("use_speexwb", "").length() > 0)
                        || (settings.getString("usespeex", "").length() > 0)
                        || (settings.getString("use_speexuwb", "").length() > 0)
                        || (settings.getString("use_gsm", "").length() > 0)
                        || (settings.getString("use_ilbc", "").length() > 0)) {
                    AppContext.alwaysAllowLowCodec = 0;
                }
            }

            settings.useG729 = settings.getInt("useg729", settings.useG729);
            settings.useG729 = settings.getInt("use_g729", settings.useG729);
            settings.playRing = settings.getInt("playring", settings.playRing);
            settings.tonePlayerMode = settings.getInt("toneplayermode", settings.tonePlayerMode);
            settings.playDisc = settings.getInt("playdisc", settings.playDisc);
            settings.idleSeconds = settings.getLong("idleseconds", settings.idleSeconds);
            settings.usePcmu = settings.getInt("usepcmu", settings.usePcmu);
            settings.usePcmu = settings.getInt("use_pcmu", settings.usePcmu);
            settings.usePcma = settings.getInt("usepcma", settings.usePcma);
            settings.usePcma = settings.getInt("use_pcma", settings.usePcma);

            settings.useH264 = settings.getInt("use_h264", settings.useH264);
            settings.useH265 = settings.getInt("use_h265", settings.useH265);
            settings.useH261 = settings.getInt("use_h261", settings.useH261);
            settings.useH263 = settings.getInt("use_h263", settings.useH263);
            settings.useMpeg4 = settings.getInt("use_mpeg4", settings.useMpeg4);
            settings.useMpeg2 = settings.getInt("use_mpeg2", settings.useMpeg2);
            settings.useMpeg1 = settings.getInt("use_mpeg1", settings.useMpeg1);
            settings.useVp8 = settings.getInt("use_v8", settings.useVp8);
            settings.useVp8 = settings.getInt("use_vp8", settings.useVp8);
            settings.useVp9 = settings.getInt("use_v9", settings.useVp9);
            settings.useVp9 = settings.getInt("use_vp9", settings.useVp9);
            settings.useTheora = settings.getInt("use_theora", settings.useTheora);

            // H.264 above 1 is capped at 1 when the API level is below 11.
            if ((settings.useH264 > 1) && (AppContext.getApiLevel() < 11)) {
                settings.useH264 = 1;
            }

            settings.maxJitterPackets = settings.getInt("maxjitterpackets", settings.maxJitterPackets);
            settings.codecRetry = settings.getBoolean("codecretry", settings.codecRetry);

            // redialonfail defaults to 2, which leaves allowRecall; 0 caps it at 1 and 1 raises it
            // to at least 3. The allowrecall key read next overrides both.
            sel = settings.getInt("redialonfail", 2);

            if (sel == 0) {
                if ((settings.allowRecall > 1)) {
                    settings.allowRecall = 1;
                }
            } else if (sel == 1) {
                if ((settings.allowRecall < 3)) {
                    settings.allowRecall = 3;
                }
            }

            settings.allowRecall = settings.getInt("allowrecall", settings.allowRecall);

            settings.jitterSize = settings.getInt("jittersize", settings.jitterSize);

            // A jitter size outside 0 to 6 becomes 3; e.g. 9 or -1 give 3.
            if ((settings.jitterSize < 0) || (settings.jitterSize > 6)) {
                settings.jitterSize = 3;
            }

            settings.allowSpeedup = settings.getInt("allowspeedup", settings.allowSpeedup);
            settings.allowFirstDrop = settings.getInt("allowfirstdrop", settings.allowFirstDrop);

            settings.rtpPort = settings.getInt("rtpport", settings.rtpPort);
            settings.incRtpPort = settings.getInt("incrtpport", settings.incRtpPort);

            settings.signalingPort = settings.getInt("signalingport", settings.signalingPort);

            settings.disableWriteToDesktop = settings.getInt("disablewritetodesktop", settings.disableWriteToDesktop);

            settings.natOpenPackets = settings.getInt("natopenpackets", settings.natOpenPackets);
            settings.natOpenPacketsAlways = settings.getInt("natopenpacketsalways", settings.natOpenPacketsAlways);
            settings.streamSoundIsRtp = settings.getInt("streamsoundisrtp", settings.streamSoundIsRtp);

            // Streaming settings are read only when media streaming is enabled; otherwise only a
            // warning is logged when one of three streaming keys is present.
            if ((AppContext.mediaStreamingEnabled >= 1)) {
                settings.sendMediaMode = settings.getInt("sendmedia_mode", settings.sendMediaMode);
                settings.sendMediaMType = settings.getInt("sendmedia_mtype", settings.sendMediaMType);
                settings.sendMediaDir = settings.getInt("sendmedia_dir", settings.sendMediaDir);
                settings.sendMediaType = settings.getInt("sendmedia_type", settings.sendMediaType);
                settings.sendMediaType = settings.getInt("sendmedia_atype", settings.sendMediaType);
                settings.sendMediaLine = settings.getInt("sendmediaout_line", settings.sendMediaLine);
                settings.sendMediaLine = settings.getInt("sendmedia_line", settings.sendMediaLine);
                settings.sendMediaMarks = settings.getInt("sendmedia_marks", settings.sendMediaMarks);
                settings.sendMediaInConf = settings.getInt("sendmediain_conf", settings.sendMediaInConf);
                settings.sendMediaInTo = settings.getInt("sendmediain_to", settings.sendMediaInTo);
                settings.sendMediaOutTo = settings.getInt("sendmediaout_to", settings.sendMediaOutTo);
                settings.sendMediaFrom = settings.getInt("sendmedia_from", settings.sendMediaFrom);
                settings.sendMediaToIp = settings.getString("sendmedia_to_ip", settings.sendMediaToIp);
                settings.sendMediaSeq = settings.getInt("sendmedia_seq", settings.sendMediaSeq);
            } else {
                if ((settings.getString("sendmediain_to", "").length() > 0)
                        || (settings.getString("sendmediaout_to", "").length() > 0)
                        || (settings.getString("sendmedia_mode", "").length() > 0)) {
                    settings.logWarning("WARNING,streaming " + settings.licenseInfo);
                }
            }

            settings.natOpenPacketType = settings.getInt("natopenpackettype", settings.natOpenPacketType);
            settings.rejectCallsFromUnknown = settings.getInt("rejectcallsfromunknown", settings.rejectCallsFromUnknown);
            settings.rejectCallTo = settings.getInt("rejectcallto", settings.rejectCallTo);
            settings.allowReinit = settings.getInt("allowreinit", settings.allowReinit);
            settings.setRInstance = settings.getInt("setrinstance", settings.setRInstance);
            settings.setInstanceId = settings.getInt("setinstanceid", settings.setInstanceId);
            settings.setRoutePath = settings.getInt("setroutepath", settings.setRoutePath);
            settings.ciscoTest = settings.getInt("ciscotest", settings.ciscoTest);

            // Extra register accounts and old FCM accounts are read only above feature level 30.
            if ((AppContext.featureLevel > 30)) {
                settings.extraRegisterAccounts = settings.getString("extraregisteraccounts", settings.extraRegisterAccounts);
                settings.oldFcmAccounts = settings.getString("oldfcmaccounts", settings.oldFcmAccounts);
            }

            settings.acceptSrvExpire = settings.getInt("acceptsrvexpire", settings.acceptSrvExpire);
            settings.registerInterval = settings.getLong("registerinterval", settings.registerInterval);
            settings.actualRegisterExpiresVal = settings.getLong("actualregisterexpires_val", settings.actualRegisterExpiresVal);
            // Parsed as a float with 2.0 as fallback, and only when the key is present; an absent
            // key keeps the current divisor.
            if (settings.getString("actualregisterexpires_div", "").length() > 0) {
                settings.actualRegisterExpiresDiv = AppContext.parseFloatValue(settings.getString("actualregisterexpires_div", ""), 2.0F);
            }
            settings.allowList = settings.getString("allowlist", settings.allowList);
            settings.blfUserList = settings.getString("blfuserlist", settings.blfUserList);
            settings.presenceUserList = settings.getString("presenceuserlist", settings.presenceUserList);
            settings.exContactList = settings.getString("excontactlist", settings.exContactList);

            settings.authType = settings.getInt("authtype", settings.authType);
            settings.newDialogForRefer = settings.getInt("newdialogforrefer", settings.newDialogForRefer);
            settings.useServerDomainForRefer = settings.getInt("useserverdomainforrefer", settings.useServerDomainForRefer);

            settings.allowRecordRouteComma = settings.getInt("allowrecordroutecomma", settings.allowRecordRouteComma);
            settings.rrOrder = settings.getInt("rrorder", settings.rrOrder);

            settings.maxLines = settings.getInt("maxlines", settings.maxLines);
            settings.maxLinesEx = settings.getInt("maxlinesex", settings.maxLinesEx);
            settings.maxLinesEx = settings.getInt("maxlineex", settings.maxLinesEx);

            settings.discMode = settings.getInt("discmode", settings.discMode);
            settings.checkLastSdpConnect = settings.getInt("checklastsdpconnect", settings.checkLastSdpConnect);
            settings.transferType = settings.getInt("transfertype", settings.transferType);
            settings.allowReplace = settings.getInt("allowreplace", settings.allowReplace);
            settings.replaceType = settings.getInt("replacetype", settings.replaceType);

            settings.enableDirectCalls = settings.getInt("enabledirectcalls", settings.enableDirectCalls);
            settings.setServerFromTarget = settings.getInt("setserverfromtarget", settings.setServerFromTarget);
            settings.enableTransferToOtherDomains = settings.getInt("enabletranfertootherdomains", settings.enableTransferToOtherDomains);

            settings.sendRegisterNotifications = settings.getInt("sendregisternotifications", settings.sendRegisterNotifications);
            settings.sendBlockNotifications = settings.getInt("sendblocknotifications", settings.sendBlockNotifications);

            settings.fineTuneHistory = settings.getString("finetunehistory", settings.fineTuneHistory);

            AppContext.askForWhitelist = settings.getInt("askforwhitelist", AppContext.askForWhitelist);

            AppContext.scheduledWakeupStarted = settings.getInt("scheduledwakeupstarted", AppContext.scheduledWakeupStarted);
            AppContext.serviceClassName = settings.getString("serviceclassname", AppContext.serviceClassName);
            AppContext.operationMode = settings.getInt("operation_mode", AppContext.operationMode);

            AppContext.runService = settings.getInt("runservice", AppContext.runService);

            AppContext.scheduledWakeup = settings.getInt("scheduledwakeup", AppContext.scheduledWakeup);

            settings.dtmfPayload = settings.getInt("dtmfpayload", settings.dtmfPayload);

            settings.checkViaAddress = settings.getInt("checkviaaddress", settings.checkViaAddress);

            settings.audioBufferLength = settings.getInt("audiobufferlength", settings.audioBufferLength);
            settings.enableAudioStreams = settings.getInt("enableaudiostreams", settings.enableAudioStreams);
            settings.debugStreaming = settings.getInt("debugstreaming", settings.debugStreaming);
            settings.hideUsernamePwdInput = settings.getBoolean("hideusernamepwdinput", settings.hideUsernamePwdInput);
            settings.transferDelay = settings.getInt("transferdelay", settings.transferDelay);

            settings.transferWithReplace = settings.getInt("transferwithreplace", settings.transferWithReplace);
            settings.transferWithReplace = settings.getInt("transfwithreplace", settings.transferWithReplace);

            settings.inverseTransfer = settings.getInt("inversetransfer", settings.inverseTransfer);
            settings.disconIncomingRefer = settings.getInt("disconincomingrefer", settings.disconIncomingRefer);
            settings.subscribeForTransfer = settings.getInt("subscribefortransfer", settings.subscribeForTransfer);
            AppContext.webRtcServerAddress = settings.getString("webrtcserveraddress", AppContext.webRtcServerAddress);
            settings.videoPortFfmpegSendTo = settings.getInt("video_port_ffmpegsendto", settings.videoPortFfmpegSendTo);
            settings.videoPortFfplayListen = settings.getInt("video_port_ffplaylisten", settings.videoPortFfplayListen);
            settings.holdOnTransfer = settings.getInt("holdontransfer", settings.holdOnTransfer);
            settings.unholdOnTransfer = settings.getInt("unholdontransfer", settings.unholdOnTransfer);
            settings.waitForTransferNotify = settings.getInt("waitfortransfernotify", settings.waitForTransferNotify);

            settings.musicOnHold = settings.getInt("musiconhold", settings.musicOnHold);
            settings.musicOnHoldFile = settings.getString("musiconholdfile", settings.musicOnHoldFile);

            settings.holdType = settings.getInt("holdtypeonhold", settings.holdType);
            settings.holdType = settings.getInt("holdtype", settings.holdType);
            settings.muteOnHold = settings.getInt("muteonhold", settings.muteOnHold);
            settings.holdExplicit = settings.getInt("holdexplicite", settings.holdExplicit);
            settings.defMute = settings.getInt("defmute", settings.defMute);
            settings.defSetMuted = settings.getInt("defsetmuted", settings.defSetMuted);
            settings.defSetHolded = settings.getInt("defsetholded", settings.defSetHolded);
            settings.defSetHoldedVideo = settings.getInt("defsetholdedvideo", settings.defSetHoldedVideo);
            settings.keepVideoSdpOnHold = settings.getInt("keepvideosdponhold", settings.keepVideoSdpOnHold);

            AppContext.allowCallRedirect = settings.getInt("allowcallredirect", AppContext.allowCallRedirect);
            AppContext.upnpNat = settings.getInt("upnpnat", AppContext.upnpNat);

            AppContext.checkVolumeLevel = settings.getInt("checkvolumelevel", AppContext.checkVolumeLevel);
            AppContext.useCommDevice = settings.getInt("usecommdevice", AppContext.useCommDevice);

            // Communication device 0 maps to focusAudio 1 and 1 maps to 2; the focusaudio key read
            // later overrides both.
            if ((AppContext.useCommDevice == 0)) {
                settings.focusAudio = 1;
            } else if ((AppContext.useCommDevice == 1)) {
                settings.focusAudio = 2;
            }

            // A negative disableSameCall is derived from preferSingleCall (1 or 0); the
            // disablesamecall key read next overrides it.
            if ((AppContext.disableSameCall < 0)) {
                if ((AppContext.preferSingleCall == true)) {
                    AppContext.disableSameCall = 1;
                } else {
                    AppContext.disableSameCall = 0;
                }
            }

            AppContext.disableSameCall = settings.getInt("disablesamecall", AppContext.disableSameCall);

            settings.forceReregister = settings.getInt("forcereregister", settings.forceReregister);

            settings.searchForLocalAddress = settings.getInt("searchforlocaladdress", settings.searchForLocalAddress);
            settings.acceptHoldChange = settings.getInt("acceptholdchange", settings.acceptHoldChange);
            settings.addContactToRoute = settings.getInt("addcontacttoroute", settings.addContactToRoute);

            settings.httpContentLength = settings.getInt("httpcontentlength", settings.httpContentLength);

            settings.playbackStreamFormat = settings.getInt("playbacksteamformat", settings.playbackStreamFormat);

            settings.realtimePlayback = settings.getInt("realtimeplayback", settings.realtimePlayback);
            settings.voiceRecording = settings.getInt("voicerecording", settings.voiceRecording);
            // Voice recording needs feature level 30 and the record feature; otherwise it becomes
            // 0 with a warning.
            if ((settings.voiceRecording > 0) && ((AppContext.featureLevel < 30) || (AppContext.voiceRecordFeature < 1))) {
                settings.voiceRecording = 0;
                settings.logWarning("WARNING,voice record " + settings.licenseInfo);
            }

            // When voicerecording is given, it is saved as lastepvoicerecording if changed. When
            // absent, the saved value is loaded, and a saved value below 1 is replaced by the
            // current voiceRecording and saved.
            if ((settings.getString("voicerecording", "").length() > 0)) {
                if ((settings.lastEpVoiceRecording != settings.voiceRecording)) {
                    settings.lastEpVoiceRecording = settings.voiceRecording;
                    settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
                }
            } else {
                settings.lastEpVoiceRecording = settings.getInt("lastepvoicerecording", settings.lastEpVoiceRecording);

                if (settings.lastEpVoiceRecording < 1) {
                    if ((settings.lastEpVoiceRecording != settings.voiceRecording)) {
                        settings.lastEpVoiceRecording = settings.voiceRecording;
                        settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
                    }
                }
            }

            settings.keepRecFiles = settings.getInt("keeprecfiles", settings.keepRecFiles);

            // When present, androidvoicerecording sets voiceRecording to 1 or 0 by its boolean
            // value.
            if ((settings.getString("androidvoicerecording", "").length() > 0)) {
                if ((settings.getBoolean("androidvoicerecording", false) == true)) {
                    settings.voiceRecording = 1;
                } else {
                    settings.voiceRecording = 0;
                }
            }

            String voicerecupload = settings.getString("voicerecupload", "").trim();

            if (voicerecupload.length() > 0) {
                settings.setVoiceRecUpload(voicerecupload);
            }

            settings.voiceRecFormat = settings.getInt("voicerecformat", settings.voiceRecFormat);

            settings.syncVoiceRec = settings.getInt("syncvoicerec", settings.syncVoiceRec);
            settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff", settings.maxVoiceRecDiff);

            // Synchronized recording needs enableAudioStreams of 3 or more and is turned off
            // otherwise.
            if ((settings.enableAudioStreams < 3)) {
                settings.syncVoiceRec = 0;
            }

            settings.voiceRecordingBuff = settings.getInt("voicerecordingbuff", settings.voiceRecordingBuff);
            settings.voiceRecFileName = settings.getInt("voicerecfilename", settings.voiceRecFileName);
            settings.voiceRecordingUploadSec = settings.getInt("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
            settings.uploadRetryMode = settings.getInt("ftpretry", settings.uploadRetryMode);
            settings.uploadRetryMode = settings.getInt("uploadretry", settings.uploadRetryMode);
            settings.httpUploadMode = settings.getInt("httpuploadmode", settings.httpUploadMode);
            settings.voiceRecFileNamePrefix = settings.getString("voicerecfilenameprefix", settings.voiceRecFileNamePrefix);

            settings.voiceRecFtpAddr = settings.getString("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
            settings.voiceRecHttpAddr = settings.getString("voicerechttp_addr", settings.voiceRecHttpAddr).trim();

            settings.httpRecStreaming = settings.getInt("httprecstreaming", settings.httpRecStreaming);

            settings.waitForUnregister = settings.getLong("waitforunregister", settings.waitForUnregister);

            settings.unregExtraAccounts = settings.getInt("unregextraccounts", settings.unregExtraAccounts);

            settings.clearCredentialsOnUnreg = settings.getInt("clearcredentialsonunreg", settings.clearCredentialsOnUnreg);

            settings.disconUnregister = settings.getInt("disconunregister", settings.disconUnregister);

            settings.callerIdDisplay = settings.getInt("calleriddisplay", settings.callerIdDisplay);

            AppContext.autoUnregister = settings.getLong("autounregister", AppContext.autoUnregister);

            settings.rejectAction = settings.getInt("rejectaction", settings.rejectAction);

            settings.useHttpProxy = settings.getInt("usehttpproxy", settings.useHttpProxy);
            settings.useHttpProxy = settings.getInt("use_httpproxy", settings.useHttpProxy);

            settings.httpMode = settings.getInt("httpmode", settings.httpMode);

            settings.favorizeContactAddr = settings.getInt("favorizecontactaddr", settings.favorizeContactAddr);
            settings.fixTheContactPort = settings.getInt("fixthecontactport", settings.fixTheContactPort);

            settings.checkTargetBranch = settings.getInt("checktargetbranch", settings.checkTargetBranch);

            settings.contactAddressMode = settings.getInt("contactaddress", settings.contactAddressMode);
            settings.contactAddressTransport = settings.getInt("contactaddresstransport", settings.contactAddressTransport);
            settings.contactAddressFailback = settings.getInt("contactaddressfailback", settings.contactAddressFailback);

            settings.unbindBeforeReregister = settings.getInt("unbindbeforereregister", settings.unbindBeforeReregister);

            settings.maxQueueSize = settings.getInt("audioqueuemaxsize", settings.maxQueueSize);
            settings.audioRecThread = settings.getInt("audiorecthread", settings.audioRecThread);
            settings.audioPlayThread = settings.getInt("audioplaythread", settings.audioPlayThread);

            settings.audioPlayThread2 = settings.getInt("audioplaythread2", settings.audioPlayThread2);

            settings.asyncAudioOpen = settings.getInt("asyncaudioopen", settings.asyncAudioOpen);

            settings.disconTransfer = settings.getInt("discontransfer", settings.disconTransfer);

            settings.allowMizuServices = settings.getInt("allowmizuservices", settings.allowMizuServices);
            settings.networkChecks = settings.getInt("networkchecks", settings.networkChecks);
            settings.networkChecksDomain = settings.getString("networkchecksdomain", settings.networkChecksDomain);

            settings.checkSubscriptionState = settings.getInt("checksubscriptionstate", settings.checkSubscriptionState);
            settings.ackForAuthRequest = settings.getInt("ackforauthrequest", settings.ackForAuthRequest);

            settings.timer = settings.getLong("timer", settings.timer);
            settings.timer2 = settings.getLong("timer2", settings.timer2);
            settings.timer3 = settings.getLong("timer3", settings.timer3);

            // timer and timer3 below 1 become 10; timer2 outside 1 to 1000 also becomes 10.
            if ((settings.timer < 1)) {
                settings.timer = 10;
            }

            if ((settings.timer3 < 1)) {
                settings.timer3 = 10;
            }

            if (settings.timer2 < 1) {
                settings.timer2 = 10;

            } else if (settings.timer2 > 1000) {
                settings.timer2 = 10;
            }

            // A timer2 other than 10 sets idleTimeout to timer2 times 12000 ms; e.g. 5 gives
            // 60000. The idletimeut key read later can override it.
            if (settings.timer2 != 10) {
                settings.idleTimeout = settings.timer2;
                settings.idleTimeout *= 12 * 1000L;
            }

            settings.mainLogicWaitMultiplier = settings.getInt("mainlogicwaitmultiplier", settings.mainLogicWaitMultiplier);

            settings.audioRecorder = settings.getInt("audiorecorder", settings.audioRecorder);
            settings.useRoutingApi = settings.getInt("useroutingapi", settings.useRoutingApi);
            settings.audioPlayer = settings.getInt("audioplayer", settings.audioPlayer);
            settings.speakerphonePlayer = settings.getInt("speakerphoneplayer", settings.speakerphonePlayer);
            settings.speakerphoneOutput = settings.getInt("speakerphoneoutput", settings.speakerphoneOutput);

            AppContext.audioManagerMode = settings.getInt("audiomanagermode", AppContext.audioManagerMode);
            AppContext.audioPlayerUsage = settings.getInt("audioplayerusage", AppContext.audioPlayerUsage);
            settings.incomingCallAlert = settings.getInt("incomingcallalert", settings.incomingCallAlert);

            settings.forceWifi = settings.getInt("forcewifi", settings.forceWifi);
            settings.honorDataSaver = settings.getInt("honordatasaver", settings.honorDataSaver);
            settings.honorDnd = settings.getInt("honordnd", settings.honorDnd);
            settings.dndExceptions = settings.getString("dndexceptions", settings.dndExceptions);
            settings.honorAirplane = settings.getInt("honorairplan", settings.honorAirplane);

            settings.aSpeakerMode = settings.getInt("aspeakermode", settings.aSpeakerMode);
            settings.autoUseBluetooth = settings.getInt("autousebluetooth", settings.autoUseBluetooth);

            settings.acceptHeader = settings.getString("acceptheader", settings.acceptHeader);
            settings.allowEventsHeader = settings.getString("alloweventsheader", settings.allowEventsHeader);

            AppContext.charsetSip = settings.getString("charset", AppContext.charsetSip);
            AppContext.charsetSip = settings.getString("charset_sip", AppContext.charsetSip);
            AppContext.charsetBytes = settings.getString("charset_bytes", AppContext.charsetBytes);
            AppContext.charsetMedia = settings.getString("charset_media", AppContext.charsetMedia);

            // An unsupported SIP charset falls back to UTF-8, or to ISO-8859-1 when UTF-8 itself
            // was unsupported; if the fallback is unsupported too the field becomes empty. An
            // empty name is not checked, and an illegal name makes isSupported throw, which is
            // logged and keeps the value.
            if ((AppContext.charsetSip.length() > 0)) {
                try {
                    if ((Charset.isSupported(AppContext.charsetSip) == false)) {
                        if ((AppContext.charsetSip.equalsIgnoreCase("UTF-8") == false)) {
                            AppContext.charsetSip = "UTF-8";
                        } else {
                            AppContext.charsetSip = "ISO-8859-1";
                        }

                        if ((Charset.isSupported(AppContext.charsetSip) == false)) {
                            AppContext.charsetSip = "";
                        }
                    }
                } catch (Throwable exc) {
                    settings.logException(5, "phone.charset_sip not supported", exc);
                }
            }

            // Same fallback chain for the byte charset; the media charset read above is not
            // checked.
            if ((AppContext.charsetBytes.length() > 0)) {
                try {
                    if ((Charset.isSupported(AppContext.charsetBytes) == false)) {
                        if ((AppContext.charsetBytes.equalsIgnoreCase("UTF-8") == false)) {
                            AppContext.charsetBytes = "UTF-8";
                        } else {
                            AppContext.charsetBytes = "ISO-8859-1";
                        }

                        if ((Charset.isSupported(AppContext.charsetBytes) == false)) {
                            AppContext.charsetBytes = "";
                        }
                    }
                } catch (Throwable exc) {
                    settings.logException(5, "phone.charset_bytes not supported", exc);
                }
            }

            settings.focusAudio = settings.getInt("focusaudio", settings.focusAudio);

            settings.speakerMode = settings.getInt("speakermode", settings.speakerMode);
            settings.enableRtcp = settings.getBoolean("enablertcp", settings.enableRtcp);
            settings.enableRtcp = settings.getBoolean("rtcp", settings.enableRtcp);

            settings.enablePrack = settings.getBoolean("enableprack", settings.enablePrack);
            settings.enablePrack = settings.getBoolean("prack", settings.enablePrack);

            settings.sessionId = settings.getInt("sessionid", settings.sessionId);
            settings.sessionId = settings.getInt("sendsessionid", settings.sessionId);

            settings.sendRegistrationEvent = settings.getBoolean("sendregistrationevent", settings.sendRegistrationEvent);
            AppContext.alternateLocalPorts = settings.getString("alternatelocalports", AppContext.alternateLocalPorts);
            settings.hasConnect = settings.getBoolean("hasconnect", settings.hasConnect);
            AppContext.hasGui = settings.getBoolean("hasgui", AppContext.hasGui);
            settings.localAddrFromSock = settings.getInt("localaddrfromsock", settings.localAddrFromSock);
            settings.udpConnect = settings.getInt("udpconnect", settings.udpConnect);
            settings.optionsAnswer = settings.getInt("optionsanswer", settings.optionsAnswer);
            settings.voicemail = settings.getInt("voicemail", settings.voicemail);
            settings.voicemailFailed = settings.getInt("voicemailfailed", settings.voicemailFailed);
            sel = settings.getInt("adbtlc", 0);
            // Only the exact values 741 and 914 call the engine; any other value, including the
            // default 0, does nothing.
            if (sel == 741) {
                account.enableSpecialMode();
            } else if (sel == 914) {
                account.disableSpecialMode();
            }
            // Voicemail is turned off below feature level 30 after its value is read.
            if ((AppContext.featureLevel < 30)) {
                settings.voicemail = 0;
            }
            AppContext.voicemailNum = settings.getString("voicemailnum", AppContext.voicemailNum);
            settings.mustConnect = settings.getBoolean("mustconnect", settings.mustConnect);
            settings.preferUserSettings = settings.getBoolean("preferusersettings", settings.preferUserSettings);
            settings.hasHold = settings.getBoolean("hashold", settings.hasHold);
            settings.hasMute = settings.getBoolean("hasmute", settings.hasMute);
            settings.checkSrvRecords = settings.getInt("checksrvrecords", settings.checkSrvRecords);
            settings.checkMultiARecords = settings.getInt("checkmultiarecords", settings.checkMultiARecords);
            settings.dnsCanFailover = settings.getInt("dnscanfailower", settings.dnsCanFailover);
            settings.dnsCanFailover = settings.getInt("srvcanfailower", settings.dnsCanFailover);
            settings.srvAllWeight = settings.getInt("srvallweight", settings.srvAllWeight);
            settings.hasRedial = settings.getBoolean("hasredial", settings.hasRedial);
            settings.refreshMixers = settings.getInt("refreshmixers", settings.refreshMixers);
            settings.mediaOpenRst = settings.getInt("mediaopenrst", settings.mediaOpenRst);
            settings.mediaOpenTimeout = settings.getLong("mediaopentimeout", settings.mediaOpenTimeout);
            settings.useAudioDevicePlayback = settings.getBoolean("useaudiodeviceplayback", settings.useAudioDevicePlayback);
            settings.checkMicrophone = settings.getInt("checkmicrophone", settings.checkMicrophone);

            // checkMicrophone 2 forces device recording on and -1 forces it off; other values
            // leave the flag.
            if ((settings.checkMicrophone == 2)) {
                settings.useAudioDeviceRecord = true;
            } else if ((settings.checkMicrophone == -1)) {
                settings.useAudioDeviceRecord = false;
            }

            // true or false in any case set the flag and adjust checkMicrophone (on with -1 gives
            // 0, off with 2 gives 1); the exact texts -1 to 2 set both fields through the switch.
            // Example: 1 gives recording on with checkMicrophone 1.
            if ((settings.getString("useaudiodevicerecord", "").length() > 0)) {
                settings.useAudioDeviceRecord = settings.getBoolean("useaudiodevicerecord", settings.useAudioDeviceRecord);

                String evsh = settings.getString("useaudiodevicerecord", "");

                if ((evsh.equalsIgnoreCase("false") == true) || (evsh.equalsIgnoreCase("true") == true)) {
                    if (((settings.useAudioDeviceRecord == true) && (settings.checkMicrophone == -1))) {
                        settings.checkMicrophone = 0;
                    } else if (((settings.useAudioDeviceRecord == false) && (settings.checkMicrophone == 2))) {
                        settings.checkMicrophone = 1;
                    }
                } else if ((evsh.equals("-1") == true) || (evsh.equals("0") == true)
                        || (evsh.equals("1") == true) || (evsh.equals("2") == true)) {
                    int tc = AppContext.parseIntValue(evsh, -2);

                    switch (tc) {
                        case -1: {
                            settings.useAudioDeviceRecord = false;
                            settings.checkMicrophone = 0;
                            break;
                        }
                        case 0: {
                            settings.useAudioDeviceRecord = true;
                            settings.checkMicrophone = 0;
                            break;
                        }
                        case 1: {
                            settings.useAudioDeviceRecord = true;
                            settings.checkMicrophone = 1;
                            break;
                        }
                        case 2: {
                            settings.useAudioDeviceRecord = true;
                            settings.checkMicrophone = 2;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }

            settings.hasConference = settings.getBoolean("hasconference", settings.hasConference);
            settings.conferenceAddAllLines = settings.getInt("conference_addalllines", settings.conferenceAddAllLines);
            settings.conferenceTrackLines = settings.getInt("conference_tracklines", settings.conferenceTrackLines);
            settings.hasAudio = settings.getBoolean("hasaudio", settings.hasAudio);

            AppContext.logToConsole = settings.getInt("logtoconsole", AppContext.logToConsole);
            AppContext.logcat = settings.getBoolean("logcat", AppContext.logcat);
            AppContext.systemOut = settings.getBoolean("systemout", AppContext.systemOut);
            AppContext.logQueueSize = settings.getInt("logquesize", AppContext.logQueueSize);

            settings.changeAudioDevImmediate = settings.getBoolean("changeaudiodevimmediate", settings.changeAudioDevImmediate);
            settings.autoAcceptPresenceRequests = settings.getInt("autoacceptpresencrequests", settings.autoAcceptPresenceRequests);

            settings.forceGc = settings.getInt("forcegc", settings.forceGc);

            settings.invRecordRoute = settings.getBoolean("invrecordroute", settings.invRecordRoute);
            settings.changeSpToRing = settings.getInt("changesptoring", settings.changeSpToRing);
            settings.ringCode = settings.getInt("ringcode", settings.ringCode);

            AppContext.sendSessionProgress = settings.getInt("sendsessionprogress", AppContext.sendSessionProgress);

            settings.discCode = settings.getInt("disccode", settings.discCode);
            settings.disableLocalhostQuery = settings.getInt("disablelocalhostquery", settings.disableLocalhostQuery);
            settings.userRejectDiscCode = settings.getInt("userrejectdisccode", settings.userRejectDiscCode);
            settings.blockRejectCode = settings.getInt("blockrejectcode", settings.blockRejectCode);

            settings.keepAliveInterval = settings.getLong("keepaliveival", settings.keepAliveInterval);

            // sipkeepalive false disables the SIP keep-alive interval by setting it to 0.
            if (settings.getBoolean("sipkeepalive", true) == false) {
                settings.keepAliveInterval = 0;
            }

            settings.rtpKeepAliveInterval = settings.getLong("rtpkeepaliveival", settings.rtpKeepAliveInterval);
            settings.rtpKeepAliveMultiplier = settings.getLong("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);
            settings.keepAliveType = settings.getInt("keepalivetype", settings.keepAliveType);
            settings.reconnectOnNoKeepAlive = settings.getInt("reconnectonnokeepalive", settings.reconnectOnNoKeepAlive);

            settings.presenceExpire = settings.getLong("presenceexpiresec", settings.presenceExpire);
            settings.presenceExpire = settings.getLong("presenceexpire", settings.presenceExpire);

            settings.ringTimeout = settings.getLong("ringtimeot", settings.ringTimeout);
            settings.ringTimeout = settings.getLong("ringtimeout", settings.ringTimeout);

            settings.callTimeout = settings.getLong("calltimeout", settings.callTimeout);

            // A call timeout below 1 means an 18-hour limit, 18*60*60*1000 = 64800000 ms;
            // otherwise the timeout itself is the limit.
            if ((settings.callTimeout < 1)) {
                settings.maxCallDuration = 18 * 60 * 60 * 1000L;
            } else {
                settings.maxCallDuration = settings.callTimeout;
            }

            settings.idleTimeout = settings.getLong("idletimeut", settings.idleTimeout);

            settings.incomingCallPopup = settings.getInt("hasincomigcall", settings.incomingCallPopup);
            settings.incomingCallPopup = settings.getInt("hasincomingcall", settings.incomingCallPopup);
            settings.incomingCallPopup = settings.getInt("hasincomingcallpopup", settings.incomingCallPopup);
            settings.incomingCallPopup = settings.getInt("incomingcallpopup", settings.incomingCallPopup);

            settings.hasLogo = settings.getBoolean("haslogo", settings.hasLogo);

            settings.stereoMode = settings.getBoolean("stereomode", settings.stereoMode);
            settings.startRecordingFirst = settings.getBoolean("startrecordingfirst", settings.startRecordingFirst);

            settings.enableAecOnMac = settings.getBoolean("enableaeconmac", settings.enableAecOnMac);
            settings.opusOnMac32Bit = settings.getBoolean("opusonmac32bit", settings.opusOnMac32Bit);
            settings.sendRtpOnMuted = settings.getBoolean("sendrtponmuted", settings.sendRtpOnMuted);
            settings.checkHeadset = settings.getBoolean("checkheadset", settings.checkHeadset);

            AppContext.fcmSent = settings.getInt("fcmsent", AppContext.fcmSent);
            settings.sendRtpOnFailed = settings.getInt("sendrtponfailed", settings.sendRtpOnFailed);
            settings.sendRtpOnDisabled = settings.getInt("sendrtpondisabled", settings.sendRtpOnDisabled);

            settings.getString("messagedlg", "");

            settings.sendMac = settings.getBoolean("sendmac", settings.sendMac);

            settings.sendSipLine = settings.getString("sendsipline", settings.sendSipLine);

            settings.ringtone = settings.getString("ringtone", settings.ringtone);
            settings.ringtoneOut = settings.getString("ringtoneout", settings.ringtoneOut);
            settings.playDtmfSound = settings.getInt("playdtmfsound", settings.playDtmfSound);

            settings.beepOnConnect = settings.getInt("beeponconnect", settings.beepOnConnect);
            settings.beepOnIncoming = settings.getInt("beeponincoming", settings.beepOnIncoming);
            settings.ringInCall = settings.getInt("ringincall", settings.ringInCall);
            settings.geolocation = settings.getInt("geolocation", settings.geolocation);
            settings.altExternPublicIp = settings.getInt("altexternpublicip", settings.altExternPublicIp);
            settings.extCheckLocalIp = settings.getInt("extchecklocalip", settings.extCheckLocalIp);
            settings.beepType = settings.getInt("beeptype", settings.beepType);

            settings.vadStatInterval = settings.getLong("vadstat_ival", settings.vadStatInterval);
            settings.enableNoMicVoiceWarning = settings.getInt("enablenomicvoicewarning", settings.enableNoMicVoiceWarning);
            settings.vadStat = settings.getInt("vadstat", settings.vadStat);

            // vadStat 1 becomes 2 when network latency exceeds 1500; vadStat above 1 raises vad
            // below 4 to 4 except a vad of 1. The vad keys read next override it.
            if ((settings.vadStat == 1) && (settings.getNetworkLatency() > 1500)) {
                settings.vadStat = 2;
            }

            if ((settings.vadStat > 1)) {
                if ((settings.vad < 4) && (settings.vad != 1)) {
                    settings.vad = 4;
                }
            }

            settings.vad = settings.getInt("alwaysvad", settings.vad);
            settings.vad = settings.getInt("vad", settings.vad);
            settings.forceVad = settings.getInt("forcevad", settings.forceVad);

            settings.vadByLine = settings.getInt("vadbyline", settings.vadByLine);

            settings.proximitySensor = settings.getInt("proximitysensor", settings.proximitySensor);
            settings.plc = settings.getInt("plc", settings.plc);

            settings.aec = settings.getInt("aec", settings.aec);
            // aec2 defaults to 1. Below 1 turns fast AEC off; above 1 sets it to 2, and above 2
            // also sets aecVolume 2; exactly 1 sets fast to 2 only when aec is above 2. aec_fast
            // and aec_volume then override.
            sel = settings.getInt("aec2", 1);

            if ((sel < 1)) {
                settings.aecFast = 0;
            } else if ((sel > 1)) {
                settings.aecFast = 2;

                if ((sel > 2)) {
                    settings.aecVolume = 2;
                }
            } else {
                if ((settings.aec > 2)) {
                    settings.aecFast = 2;
                }
            }

            settings.aecFast = settings.getInt("aec_fast", settings.aecFast);
            settings.aecVolume = settings.getInt("aec_volume", settings.aecVolume);
            settings.aecVolumeChange = settings.getInt("aecvolumechange", settings.aecVolumeChange);
            // Fast AEC 1 is cleared when AEC itself is below 1.
            if ((settings.aec < 1) && (settings.aecFast == 1)) {
                settings.aecFast = 0;
            }

            settings.denoise = settings.getInt("denoise", settings.denoise);

            settings.silenceSuppress = settings.getInt("silencesupress", settings.silenceSuppress);

            // -1 means automatic: it becomes 0, or 1 when latency exceeds 1000, network state is
            // below 1 and silenceSuppressForce is not 0.
            if ((settings.silenceSuppress == -1)) {
                settings.silenceSuppress = 0;

                if (settings.getNetworkLatency() > 1000) {
                    if ((settings.getNetworkState() < 1) && (settings.silenceSuppressForce != 0)) {
                        account.log(5, "EVENT, auto enable silence supress on slow network");
                        settings.silenceSuppress = 1;
                    }
                }
            }

            settings.silenceSuppressForce = settings.getInt("silencesupressforce", settings.silenceSuppressForce);

            // A force value of 0 or 1 overrides the automatic choice; other values leave it.
            if ((settings.silenceSuppressForce == 0)) {
                settings.silenceSuppress = 0;
            } else if ((settings.silenceSuppressForce == 1)) {
                settings.silenceSuppress = 1;
            }

            // A mode below 3 is raised to 3 when latency exceeds 2000.
            if ((AppContext.networkQualityMode < 3)) {
                if (settings.getNetworkLatency() > 2000) {
                    AppContext.networkQualityMode = 3;
                }
            }

            settings.agc = settings.getInt("agc", settings.agc);

            settings.denoise = settings.getInt("denoise", settings.denoise);
            // Falls back to silenceSuppress, not to its own current value.
            settings.silenceSuppressFast = settings.getInt("silencesupress_fast", settings.silenceSuppress);
            settings.agc = settings.getInt("agc", settings.agc);
            settings.agcFast = settings.getInt("agc_fast", settings.agcFast);

            sel = settings.aec;

            settings.codecFrameCount = settings.getInt("codecframecount", settings.codecFrameCount);
            settings.useLastRecvFrameCount = settings.getInt("uselastrecvframecount", settings.useLastRecvFrameCount);
            settings.ptime = settings.getInt("ptime", settings.ptime);

            settings.incCodecFrameCount = settings.getInt("inccodecframecount", settings.incCodecFrameCount);
            settings.incCodecFrameCountHttp = settings.getInt("inccodecframecounthttp", settings.incCodecFrameCountHttp);

            settings.autoServerSelect = settings.getBoolean("autoserverselect", settings.autoServerSelect);
            settings.hasVolume = settings.getInt("hasvolume", settings.hasVolume);
            // displayvolumecontrols false sets 0; true raises a value below 1 to 1; other text
            // leaves it.
            String s = settings.getString("displayvolumecontrols", "");

            if (s.equalsIgnoreCase("false")) {
                settings.hasVolume = 0;
            } else if (s.equalsIgnoreCase("true") && (settings.hasVolume < 1)) {
                settings.hasVolume = 1;
            }

            // textmessaging of -1 or more is used directly; otherwise haschat maps 1 to 3, 2 to 5,
            // 3 to 6, 0 to 0 and 4 to -1, and other values keep the current setting. The -2
            // defaults mark an absent key.
            int hasChat = settings.getInt("haschat", -2);

            sel = settings.getInt("textmessaging", -2);

            if ((sel >= -1)) {
                AppContext.textMessaging = sel;
            } else {
                if ((hasChat >= 0)) {
                    switch (hasChat) {
                        case 1: {
                            AppContext.textMessaging = 3;
                            break;
                        }
                        case 2: {
                            AppContext.textMessaging = 5;
                            break;
                        }
                        case 3: {
                            AppContext.textMessaging = 6;
                            break;
                        }
                        case 0: {
                            AppContext.textMessaging = 0;
                            break;
                        }
                        case 4: {
                            AppContext.textMessaging = -1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }

            AppContext.displayChat = settings.getInt("displaychat", AppContext.displayChat);

            // Negative displayChat becomes 0.
            if ((AppContext.displayChat < 0)) {
                AppContext.displayChat = 0;
            }

            settings.hasCall = settings.getInt("hascall", settings.hasCall);
            settings.volumeIcons = settings.getInt("volumeicons", settings.volumeIcons);
            settings.pwdEncrypted = settings.getInt("pwdencrypted", settings.pwdEncrypted);

            AppContext.encryptionMethod = settings.getInt("encryptionmethod", AppContext.encryptionMethod);
            AppContext.encryptionSeries = settings.getInt("encryptionseries", AppContext.encryptionSeries);

            // Encryption is updated only for a series above 1.
            if (AppContext.encryptionSeries > 1) {
                settings.updateEncryption();
            }

            settings.aecRecBuffCount = settings.getInt("aecrecbuffcount", settings.aecRecBuffCount);

            settings.stats = settings.getInt("stats", settings.stats);
            settings.stats = settings.getInt("jsscripstats", settings.stats);

            settings.rtpStat = settings.getInt("rtpstat", settings.rtpStat);
            settings.sipMsgNotifications = settings.getInt("sipmsgnotifications", settings.sipMsgNotifications);

            settings.webphoneToJsMode = settings.getInt("webphonetojsmode", settings.webphoneToJsMode);

            settings.keepDeviceAwakeInCall = settings.getInt("keepdeviceawakeincall", settings.keepDeviceAwakeInCall);

            settings.httpSessionTimeout = settings.getLong("httpsessiontimeout", settings.httpSessionTimeout);

            settings.aecFilterLength = settings.getInt("aecfilterlength", settings.aecFilterLength);

            settings.playSideAec = settings.getInt("playsideaec", settings.playSideAec);

            settings.checkIfSdpReceived = settings.getInt("checkifsdpreceived", settings.checkIfSdpReceived);

            settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

            settings.asyncFileSave = settings.getInt("asyncfilesave", settings.asyncFileSave);

            settings.unlockPhone = settings.getBoolean("unlockphone", settings.unlockPhone);
            settings.multilineGui = settings.getBoolean("multilinegui", settings.multilineGui);
            settings.handleAppletStop = settings.getBoolean("handleappletstop", settings.handleAppletStop);
            settings.cpuAlwaysPartialLock = settings.getBoolean("cpualwayspartiallock", settings.cpuAlwaysPartialLock);
            settings.cpuPartialLock = settings.getBoolean("cpupartiallock", settings.cpuPartialLock);

            settings.autoMute = settings.getInt("automute", settings.autoMute);

            settings.disableTransferRequests = settings.getInt("disabletransferrequests", settings.disableTransferRequests);

            settings.strictSsrc = settings.getInt("strictssrc", settings.strictSsrc);
            settings.acceptSettingsFromSip = settings.getInt("acceptsettingsfromsip", settings.acceptSettingsFromSip);

            settings.enableAutoAccept = settings.getInt("enableautoaccept", settings.enableAutoAccept);

            // autoaccept is used only when enableautoaccept is absent: true gives 3, anything else
            // 1.
            if ((settings.getString("autoaccept", "").length() > 0)
                    && (settings.getString("enableautoaccept", "").length() < 1)) {
                if ((settings.getBoolean("autoaccept", false) == true)) {
                    settings.enableAutoAccept = 3;
                } else {
                    settings.enableAutoAccept = 1;
                }
            }

            settings.autoAcceptDelay = settings.getInt("autoacceptdelay", settings.autoAcceptDelay);

            // Both header keys are lowercased with AppContext.locale; the second key wins.
            settings.autoAcceptHeader = settings.getString("autoacceptsipheader", settings.autoAcceptHeader).toLowerCase(AppContext.locale);
            settings.autoAcceptHeader = settings.getString("autoacceptheader", settings.autoAcceptHeader).toLowerCase(AppContext.locale);

            settings.autoIgnore = settings.getInt("autoignore", settings.autoIgnore);

            settings.checkNativeCall = settings.getInt("checknativecall", settings.checkNativeCall);

            AppContext.nativeCallIntegration = settings.getInt("nativecallintegration", AppContext.nativeCallIntegration);

            settings.hideAutoCalls = settings.getInt("hideautocalls", settings.hideAutoCalls);
            settings.hideAutoCalls = settings.getInt("hideautocall", settings.hideAutoCalls);

            settings.useNativeAudio = settings.getInt("usenativeaudio", settings.useNativeAudio);
            settings.preinitWinAudio = settings.getInt("preinitwinaudio", settings.preinitWinAudio);

            AppContext.checkVolumeSettings = settings.getInt("checkvolumesettings", AppContext.checkVolumeSettings);

            AppContext.separateChatDiag = settings.getInt("separatechatdiag", AppContext.separateChatDiag);

            AppContext.notifyChatId = settings.getInt("nitifychatid", AppContext.notifyChatId);
            AppContext.notifyChatId = settings.getInt("notifychatid", AppContext.notifyChatId);

            // voipBusyMode starts at 3 and changes only when rejectonvoipbusy is present; 3 there
            // means automatic: latency of 770 or more gives 1, else 0. Mode 0 sets rejectOnBusy,
            // anything else clears it, and rejectonbusy read below overrides.
            int voipBusyMode = 3;
            settings.rejectOnPhoneBusy = settings.getInt("rejectonphonebusy", settings.rejectOnPhoneBusy);

            if (settings.getString("rejectonvoipbusy", "").length() > 0) {
                voipBusyMode = settings.getInt("rejectonvoipbusy", voipBusyMode);

                if (voipBusyMode == 3) {
                    if ((settings.getNetworkLatency() >= 770)) {
                        voipBusyMode = 1;
                    } else {
                        voipBusyMode = 0;
                    }
                }

                if ((voipBusyMode == 0)) {
                    settings.rejectOnBusy = true;
                } else {
                    settings.rejectOnBusy = false;
                }
            }

            settings.callForwardOnBusy = settings.getString("callforwardonbusy", settings.callForwardOnBusy).trim();
            settings.callForwardAlways = settings.getString("callforwardalways", settings.callForwardAlways).trim();
            settings.callForwardOnNoAnswer = settings.getString("callforwardonnoanswer", settings.callForwardOnNoAnswer).trim();
            settings.callForwardOnNoAnswerTimeout = settings.getInt("callforwardonnoanswertimeout", settings.callForwardOnNoAnswerTimeout);
            settings.allowTransferNotConnectedCalls = settings.getBoolean("allowtransfernotconnectedcalls", settings.allowTransferNotConnectedCalls);
            settings.rejectOnBusy = settings.getBoolean("rejectonbusy", settings.rejectOnBusy);
            settings.maxSimCalls = settings.getInt("maxsimcalls", settings.maxSimCalls);
            settings.autoHold = settings.getInt("autohold", settings.autoHold);
            settings.detectDtmf = settings.getInt("detectdtmf", settings.detectDtmf);

            // Values 0 to 5 pick one incoming-call behaviour and clear conflicting options: 0 and
            // 1 clear forwarding with enableAutoAccept 1 or 3, 2 forwards always, 3 fills the
            // forward target, 4 and 5 set autoIgnore 1 or 2.
            sel = settings.getInt("autoanswer_forward", -1);

            if ((sel >= 0)) {
                switch (sel) {
                    case 0: {
                        settings.enableAutoAccept = 1;
                        settings.callForwardAlways = "";
                        settings.callForwardTarget = "";
                        settings.callForwardOnNoAnswer = "";
                        settings.autoIgnore = 0;
                        settings.autoAnswer = false;
                        break;
                    }
                    case 1: {
                        settings.enableAutoAccept = 3;
                        settings.callForwardAlways = "";
                        settings.callForwardTarget = "";
                        settings.callForwardOnNoAnswer = "";
                        settings.autoIgnore = 0;
                        settings.autoAnswer = true;
                        break;
                    }
                    case 2: {
                        // Forward-always borrows the busy address, then the target, then the
                        // no-answer address when still empty.
                        if ((settings.callForwardAlways.length() < 1)) {
                            settings.callForwardAlways = settings.callForwardOnBusy;
                        }

                        if ((settings.callForwardAlways.length() < 1)) {
                            settings.callForwardAlways = settings.callForwardTarget;
                        }

                        if ((settings.callForwardAlways.length() < 1)) {
                            settings.callForwardAlways = settings.callForwardOnNoAnswer;
                        }

                        settings.callForwardTarget = "";
                        settings.autoIgnore = 0;
                        settings.autoAnswer = false;
                        settings.enableAutoAccept = 0;
                        break;
                    }
                    case 3: {
                        // The target borrows the always address, then the busy address; the always
                        // address is cleared afterwards.
                        if ((settings.callForwardTarget.length() < 1)) {
                            settings.callForwardTarget = settings.callForwardAlways;
                        }

                        if ((settings.callForwardTarget.length() < 1)) {
                            settings.callForwardTarget = settings.callForwardOnBusy;
                        }

                        settings.callForwardAlways = "";
                        settings.autoIgnore = 0;
                        settings.autoAnswer = false;
                        settings.enableAutoAccept = 0;
                        break;
                    }
                    case 4: {
                        settings.callForwardAlways = "";
                        settings.callForwardTarget = "";
                        settings.autoIgnore = 1;
                        settings.autoAnswer = false;
                        settings.enableAutoAccept = 0;
                        break;
                    }
                    case 5: {
                        settings.callForwardAlways = "";
                        settings.callForwardTarget = "";
                        settings.autoIgnore = 2;
                        settings.autoAnswer = false;
                        settings.enableAutoAccept = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            // The busy forward address is kept only when rejectOnPhoneBusy or voipBusyMode is 2.
            if (((settings.rejectOnPhoneBusy != 2) && (voipBusyMode != 2))) {
                settings.callForwardOnBusy = "";
            }

            AppContext.xdidChange = settings.getInt("xdidchange", AppContext.xdidChange);

            // A positive value counts down once per run and is saved. Example: 3 is saved as 2
            // now, then 1 and 0 on the next two starts.
            if ((AppContext.xdidChange > 0)) {
                AppContext.xdidChange -= 1;
                settings.saveInt("xdidchange", AppContext.xdidChange);
            }

            settings.recAudioBuffers = settings.getInt("recaudiobuffers", settings.recAudioBuffers);

            settings.recAudioMode = settings.getInt("recaudiomode", settings.recAudioMode);

            // polling, jsscriptpoll and notificationevents are read in order, and the result is
            // also kept as pollingDefault.
            settings.polling = settings.getInt("polling", settings.polling);
            settings.polling = settings.getInt("jsscriptpoll", settings.polling);
            settings.polling = settings.getInt("notificationevents", settings.polling);
            settings.pollingDefault = settings.polling;

            settings.events = settings.getInt("events", settings.events);
            settings.events = settings.getInt("jsscriptevents", settings.events);
            settings.events = settings.getInt("jsscriptevent", settings.events);
            settings.events = settings.getInt("javascriptevents", settings.events);
            settings.notificationsSingleton = settings.getInt("notificationssingleton", settings.notificationsSingleton);
            settings.notificationEventThread = settings.getInt("notificationeventthread", settings.notificationEventThread);

            settings.mainTimer = settings.getInt("maintimer", settings.mainTimer);

            settings.setFinalCodec = settings.getInt("setfinalcodec", settings.setFinalCodec);
            settings.autoDisableCodec = settings.getInt("autodisablecodec", settings.autoDisableCodec);

            settings.sendHighLoadNotifications = settings.getInt("sendhighloadnotifications", settings.sendHighLoadNotifications);
            settings.checkPermissions = settings.getInt("checkpermissions", settings.checkPermissions);

            settings.answerWithAllCodec = settings.getInt("answerwithallcodec", settings.answerWithAllCodec);

            settings.ignorePrevHoldState = settings.getInt("ignoreprevholdstate", settings.ignorePrevHoldState);

            settings.dtmfMode = settings.getInt("dtmfmode", settings.dtmfMode);
            settings.dtmfWait = settings.getInt("dtmfwait", settings.dtmfWait);
            settings.dtmfDuration = settings.getInt("dtmfduration", settings.dtmfDuration);

            settings.callReceiver = settings.getInt("callreceiver", settings.callReceiver);

            sel = settings.getInt("backgroundcalls", -2);

            // backgroundcalls -1 sets callReceiver -1; 0 turns a non-zero receiver into 1 and
            // keeps 0; 1 sets 2; the default -2 leaves it.
            switch (sel) {
                case -1: {
                    settings.callReceiver = -1;
                    break;
                }
                case 0: {
                    if (settings.callReceiver != 0) {
                        settings.callReceiver = 1;
                    }

                    break;
                }
                case 1: {
                    settings.callReceiver = 2;
                    break;
                }
                default: {
                    break;
                }
            }

            settings.pushType = settings.getInt("pushtype", settings.pushType);

            settings.infoContentType = settings.getString("infocontenttype", settings.infoContentType);
            settings.infoContentType = settings.getString("contenttype", settings.infoContentType);
            settings.infoContentType = settings.getString("customcontenttype", settings.infoContentType);
            settings.sendEarlyDtmf = settings.getInt("sendearlydtmf", settings.sendEarlyDtmf);
            settings.pcmaEncMode = settings.getInt("pcmaencmode", settings.pcmaEncMode);

            settings.mediaTimeout = settings.getLong("mediatimeout", settings.mediaTimeout);

            // With media timeout below 1 the notify value falls back to 0; otherwise it falls back
            // to its current value.
            if ((settings.mediaTimeout < 1)) {
                settings.mediaTimeoutNotify = settings.getInt("mediatimeoutnotify", 0);
            } else {
                settings.mediaTimeoutNotify = settings.getLong("mediatimeoutnotify", settings.mediaTimeoutNotify);
            }

            settings.maxSipMessageSize = settings.getInt("maxsipmessagesize", settings.maxSipMessageSize);
            settings.maxMaxSipMessageSize = settings.getInt("maxmaxsipmessagesize", settings.maxMaxSipMessageSize);

            AppContext.normalizeNumber = settings.getInt("normalizenumber", AppContext.normalizeNumber);

            settings.canCloseAudioLine = settings.getInt("cancloseaudioline", settings.canCloseAudioLine);

            settings.noStopRing = settings.getInt("nostopring", settings.noStopRing);

            settings.stopRingBeforePlay = settings.getInt("stopringbeforeplay", settings.stopRingBeforePlay);
            settings.singleAudioStream = settings.getInt("singleaudiostream", settings.singleAudioStream);
            settings.forceSingleAudioStream = settings.getInt("forcesingleautiostream", settings.forceSingleAudioStream);

            settings.strictAudioCheck = settings.getInt("strictaudiocheck", settings.strictAudioCheck);

            settings.jsAsyncSend = settings.getInt("jsasyncsend", settings.jsAsyncSend);

            settings.separateAudioPlayerForEp = settings.getInt("separateaudioplayerforep", settings.separateAudioPlayerForEp);

            settings.dnsLookup = settings.getInt("dnslookup", settings.dnsLookup);
            settings.saveDnsResults = settings.getInt("savednsresults", settings.saveDnsResults);
            settings.waitForClose = settings.getInt("waitforclose", settings.waitForClose);

            settings.tlsPolicy = settings.getInt("tlspolicy", settings.tlsPolicy);
            settings.keyStoreType = settings.getString("tlsclientcerttype", settings.keyStoreType);
            settings.clientCertPath = settings.getString("tlsclientcertfile", settings.clientCertPath);
            settings.clientCertPassword = settings.getString("tlsclientcertpass", settings.clientCertPassword);
            settings.tlsContext = settings.getString("tlscontext", settings.tlsContext);
            settings.sipDomain = settings.getString("sipdomain", settings.sipDomain);

            AppContext.ssidVal = settings.getString("ssidval", AppContext.ssidVal);

            settings.increasePriority = settings.getBoolean("increasepriority", settings.increasePriority);

            // offlinechat is read both as a number and as text.
            int oc = settings.getInt("offlinechat", AppContext.offlineChat);
            AppContext.offlineChat = oc;
            AppContext.offlineChatText = settings.getString("offlinechat", AppContext.offlineChatText).trim();
            AppContext.chatAcceptAsOk = settings.getInt("chatacceptasok", AppContext.chatAcceptAsOk);

            AppContext.base64Chat = settings.getInt("base64chat", AppContext.base64Chat);

            settings.useNativeAudioTurnedOffAt = settings.getInt("usenativeaudioturnedoffat", settings.useNativeAudioTurnedOffAt);

            settings.sendEarlyAck = settings.getInt("sendearlyack", settings.sendEarlyAck);
            s = settings.getString("sendearlymedia", "");

            // Text true or false sets earlyMedia 5 or 2 and returns, skipping the numeric read and
            // the earlymedia key.
            if (s.equals("true")) {
                settings.earlyMedia = 5;
                return;
            } else if (s.equals("false")) {
                settings.earlyMedia = 2;
                return;
            }

            sel = settings.getInt("sendearlymedia", -1);

            // positive values are shifted past the built-in early media modes
            if (sel >= 0) {
                // Example: 0 stays 0, 1 becomes 4 and 2 becomes 5; negative or absent leaves
                // earlyMedia.
                if (sel > 0) {
                    sel += 3;
                }

                settings.earlyMedia = sel;
            }

            settings.earlyMedia = settings.getInt("earlymedia", settings.earlyMedia);

        } catch (Throwable exc) {
            // State 3 marks the failed load.
            account.initState = 3;
            settings.reportError(3, "init 0", exc);
        }
    }

// Account setup: picks the server address, runs autoprovisioning, resolves the proxy and the user names
// and applies them to the engine.
    public final void setupAccount(){
	  // Only feeds the log text of the first catch.
	  int initStep = 1;
	  try{
	  // A null engine ends the whole method here, before any server or name is chosen.
	  if (account == null){
	    initStep = 2;
	    settings.log(1,"ERROR, wp is null on init");
	    return;
	  }
	  } catch(Throwable t) {
	    settings.logError(3,BuilderFactory.create("init 43434 (").append(AppContext.intToString(initStep)).append(")").toString(),t);
	  }

	  try{
	   // call takes precedence over autocall when non-empty; on failure the option keeps its
	   // value.
	   if (settings.getString("call","").length() > 0){
		  account.callOption = settings.resolveOption("call",account.callOption);
	   }else
		  account.callOption = settings.resolveOption("autocall",account.callOption);
	  } catch(Throwable t) {
	    // the call option keeps its previous value
	  }

	  // The address is appended lowercased and comma-wrapped only when the list is non-empty,
	  // already holds the uppersrv marker and does not contain the address, so repeats are not
	  // added.
	  try{
	  // add the upper servers to the upper server list
	  if (
			 settings.upperServerAddr.length() > 0 &&
			 AppContext.upperServers.length() > 0 &&
			 AppContext.upperServers.indexOf(settings.upperServerAddr) < 0 &&
			 AppContext.upperServers.indexOf("uppersrv") >= 0)
	  {
		  AppContext.upperServers = AppContext.upperServers + "," + settings.upperServerAddr.toLowerCase(AppContext.locale) + ",";
	  }

	  if (
			 AppContext.upperServer.length() > 0 &&
			 AppContext.upperServers.length() > 0 &&
			 AppContext.upperServers.indexOf(AppContext.upperServer) < 0 &&
			 AppContext.upperServers.indexOf("uppersrv") >= 0)
	  {
		  AppContext.upperServers = AppContext.upperServers + "," + AppContext.upperServer.toLowerCase(AppContext.locale) + ",";
	  }

	  // The original address comes from serveraddress_orig, then serveraddress, then the user
	  // address.
	  String userAddress2 = settings.getString("serveraddress_user","").trim();

	  String origAddress2 = settings.getString("serveraddress_orig",AppContext.defaultServerAddr).trim();

	  if (origAddress2.trim().length() < 1)
	  {
		  origAddress2 = settings.getString("serveraddress",AppContext.defaultServerAddr).trim();

		  if (origAddress2.trim().length() < 1)
		  {
			  origAddress2 = userAddress2;
		  }
	  }

		// s63g45 overrides the chosen address; one literal value is replaced by the voip. host
		// under settings.domain.
		String serverAddress = settings.getString("s63g45",origAddress2).trim();

		if (serverAddress.length() > 0) {

			if (serverAddress.equalsIgnoreCase("acmevoip")) {
				serverAddress = "voip." + settings.domain;
			}

		}

	  // Placeholder addresses are rejected: an error is set and the address emptied.
	  if (
			serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM") ||
			serverAddress.equalsIgnoreCase("serveraddress") ||
			serverAddress.equalsIgnoreCase("YOURSIPDOMAIN") ||
			serverAddress.equalsIgnoreCase("mydomain.com") ||
			serverAddress.indexOf("ENTER ") == 0  ||
			serverAddress.indexOf("SERVERADDRESS") == 0 ||
			serverAddress.equalsIgnoreCase("yoursipdomain.com")  ||
			serverAddress.equalsIgnoreCase("SERVER_ADDRESS")  ||
			serverAddress.equalsIgnoreCase("VOIPSERVER") ||
			serverAddress.equalsIgnoreCase("SIPSERVER"))
	  {
		  settings.log(1,"ERROR, the serveraddress is not configured");
		  account.setError("Serveraddress is not configured");

		  serverAddress = "";
	  }

	  // Records which source gave a bare host with no dot or colon: 1 user, 2 server, 3 context
	  // upper, 4 static upper, 5 serveraddress, 6 upperserver, 7 upperserverdomain; 3 to 7 need
	  // upperServerLevel above 0. Example: user address pbx gives type 1.
	  int registerType2 = 0;

	  // a name without dots or colons may be suitable for autoprovisioning
	  if (userAddress2.length() > 0 &&
			userAddress2.indexOf(".") < 0 &&
			userAddress2.indexOf(":") < 0)
	  {
		  settings.resolvedServer = settings.normalizeHost(userAddress2);
		  registerType2 = 1;
	  }
	  else if (serverAddress.length() > 0 &&
			serverAddress.indexOf(".") < 0 &&
			serverAddress.indexOf(":") < 0)
	  {
		  settings.resolvedServer = settings.normalizeHost(serverAddress);
		  registerType2 = 2;
	  }
	  else
	  {
		  if (settings.upperServerAddr.length() > 0 &&
				settings.upperServerAddr.indexOf(".") < 0 &&
				settings.upperServerAddr.indexOf(":") < 0 &&
				AppContext.upperServerLevel > 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(settings.upperServerAddr);
			  registerType2 = 3;
		  }
		  else if (AppContext.upperServer.length() > 0 &&
				AppContext.upperServer.indexOf(".") < 0 &&
				AppContext.upperServer.indexOf(":") < 0 &&
				AppContext.upperServerLevel > 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(AppContext.upperServer);
			  registerType2 = 4;
		  }
		  else if (settings.getValue("serveraddress").length() > 0 &&
				settings.getValue("serveraddress").indexOf(".") < 0 &&
				settings.getValue("serveraddress").indexOf(":") < 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(settings.getValue("serveraddress"));
			  registerType2 = 5;
		  }
		  else if (settings.getValue("upperserver").length() > 0 &&
				settings.getValue("upperserver").indexOf(".") < 0 &&
				settings.getValue("upperserver").indexOf(":") < 0 &&
				AppContext.upperServerLevel > 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(settings.getValue("upperserver"));
			  registerType2 = 6;
		  }
		  else if (settings.getValue("upperserverdomain").length() > 0 &&
				settings.getValue("upperserverdomain").indexOf(".") < 0 &&
				settings.getValue("upperserverdomain").indexOf(":") < 0 &&
				AppContext.upperServerLevel > 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(settings.getValue("upperserverdomain"));
			  registerType2 = 7;
		  }
		  else if (userAddress2.length() > 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(userAddress2);
		  }
		  else if (serverAddress.length() > 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(serverAddress);
		  }
		  else if (settings.upperServerAddr.length() > 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(settings.upperServerAddr);
		  }
		  else if (AppContext.upperServer.length() > 0)
		  {
			  settings.resolvedServer = settings.normalizeHost(AppContext.upperServer);
		  }
	  }

	  // An empty server takes the user address; a forced server then wins unless the server is
	  // locked and non-empty; finally the default address fills any gap.
	  if (!settings.hasValue(serverAddress))
	  {
		  if (settings.hasValue(userAddress2))
		  {
			  serverAddress = userAddress2;
		  }
	  }

	  if (AppContext.forcedServer.length() > 0)
	  {
		  if (!settings.serverLocked || serverAddress.length() < 1)
		  {
			  serverAddress = AppContext.forcedServer;
		  }
	  }

	  if (!settings.hasValue(serverAddress))
	  {
		  if (settings.hasValue(AppContext.defaultServerAddr))
		  {
			  serverAddress = AppContext.defaultServerAddr;
		  }
	  }

	  // With an autoprovisioning URL, an empty upper server address takes the static upper server,
	  // or the second one when upperServerLevel exceeds 1.
	  if (settings.autoProvUrl.length() > 0 &&
			AppContext.upperServerLevel > 0)
	  {
		  if (!settings.hasValue(settings.upperServerAddr) &&
				settings.hasValue(AppContext.upperServer))
		  {
			  settings.upperServerAddr = AppContext.upperServer;
			  settings.log(5,"EVENT, upper server set1 to " + settings.upperServerAddr);
		  }
		  else if (!settings.hasValue(settings.upperServerAddr) &&
				settings.hasValue(AppContext.upperServer2) &&
				AppContext.upperServerLevel > 1)
		  {
			  settings.upperServerAddr = AppContext.upperServer2;
			  settings.log(5,"EVENT, upper server set2 to " + settings.upperServerAddr);
		  }
	  }

	  String proxyAddress2 = settings.getString("proxyaddress",AppContext.proxyDefault).trim();

	  // A bare server together with a proxy holding a dot or colon past the first character
	  // cancels the type with -1.
	  if (registerType2 > 0 &&
			serverAddress.length() > 0 &&
			serverAddress.indexOf(".") < 0 &&
			serverAddress.indexOf(":") < 0 &&
			proxyAddress2.length() > 0 &&
			(proxyAddress2.indexOf(".") > 0 || proxyAddress2.indexOf(":") > 0))
	  {
		  registerType2 = -1;
	  }

	  // 0 means no provisioning. With provLevel above 0 and a bare type, or provLevel 2 or more,
	  // it starts at 1.
	  settings.satProvLevel = 0;

	  if (AppContext.provLevel > 0 &&
			(registerType2 > 0 || AppContext.provLevel >= 2))
	  {
		  settings.satProvLevel = 1;

		  // autoProvMode 1 forces 0; no server and no proxy give 4; provLevel below 3 gives 3 when
		  // an upper server is missing or resolvedServer differs from a saved lastopcode;
		  // otherwise provLevel 3+ gives 3.
		  if (settings.autoProvMode == 1)
		  {
			  settings.satProvLevel = 0;
		  }
		  else if (!settings.hasValue(serverAddress) &&
			!settings.hasValue(proxyAddress2))
		  {
			  settings.satProvLevel = 4;
		  }
		  else if (AppContext.provLevel < 3)
		  {
			  if (settings.autoProvUrl.length() > 0 &&
					AppContext.upperServerLevel > 1 &&
					!settings.hasValue(settings.upperServerAddr))
			  {
				  settings.satProvLevel = 3;
			  }
			  else if (settings.resolvedServer.length() > 0)
			  {
				  settings.lastOpcode = (settings.getValue("lastopcode"));
				  if (settings.lastOpcode.length() > 0)
				  {
					  if (!settings.resolvedServer.equals(settings.lastOpcode))
					  {
						  settings.satProvLevel = 3;
					  }
				  }
			  }
		  }
		  else
		  {
			  settings.satProvLevel = 3;
		  }

		  // A 3 with an autoprovisioning URL is lowered to 2. Example: provLevel 1, type 2, saved
		  // lastopcode old and no URL give 3.
		  if (settings.satProvLevel == 3 &&
				settings.autoProvUrl.length() > 0)
		  {
			  settings.satProvLevel = 2;
		  }

		  settings.log(5,"EVENT, autoprovisioning check " + AppContext.intToString(AppContext.provLevel) +
			" " + AppContext.intToString(settings.satProvLevel) + " " + AppContext.intToString(registerType2) +
			" " + serverAddress + " " + settings.upperServerAddr);

		// Levels 3 and 4 provision with an error on an empty result; levels 1 and 2 only log. A
		// non-empty result replaces the address and caps the level at 1.
		if (settings.satProvLevel >= 3)
		{
			settings.autoProvision(settings.resolvedServer,true,false,1);

			if (settings.provisionedServer.length() <= 0)
			{
			  settings.log(1,"ERROR, autoprovisioning failed");
			  account.setError("Autoprovisioning failed");
			  settings.log(5,"EVENT, upperserver after autoprovisioning b is: " +
				serverAddress);
			}
			else
			{
			  if (settings.satProvLevel > 1) settings.satProvLevel = 1;
			  serverAddress = settings.provisionedServer;
			  settings.log(5,"EVENT, upperserver after autoprovisioning a is: " +
				serverAddress);
			}
		}
		else if (settings.satProvLevel >= 1)
		{

				settings.autoProvision(settings.resolvedServer,false,true,2);

				if (settings.provisionedServer.length() <= 0)
				{
				  settings.log(5,"EVENT, upperserver after autoprovisioning d is: " +
					serverAddress);
				}
				else
				{
				  if (settings.satProvLevel > 1) settings.satProvLevel = 1;

				  serverAddress = settings.provisionedServer;
				  settings.log(5,"EVENT, upperserver after autoprovisioning c is: " +
					serverAddress);
				}
		}
	  }

	  // A shorter placeholder list is checked again after provisioning.
	  if (serverAddress.length() > 0 &&
			(serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM") ||
			serverAddress.equalsIgnoreCase("serveraddress") ||
			serverAddress.equalsIgnoreCase("YOURSIPDOMAIN") ||
			serverAddress.equalsIgnoreCase("mydomain.com") ||
			serverAddress.indexOf("ENTER ") == 0  ||
			serverAddress.indexOf("SERVERADDRESS") == 0))
	  {
		  settings.log(1,"ERROR, the serveraddress is not configured correctly");
		  account.setError("Serveraddress is not configured correctly");

		  serverAddress = "";
	  }

	  // An empty domain matches every address, because indexOf of an empty string is 0.
	  if (serverAddress.indexOf(settings.domain) >= 0)
		{
		  // A level below 3 becomes 7, the mode 2 and the minimum at least 40; otherwise level 7
		  // returns to a non-negative default.
		  if (AppContext.ptrtLevel < 3) AppContext.ptrtLevel = 7;
		  AppContext.ptrtMode = 2;
		  if (AppContext.ptrtMinimum < 40) AppContext.ptrtMinimum = 40;
		  if (settings.debugLevel >= 5)settings.log(5,"EVENT,set iswsptrt1 to " + AppContext.intToString(AppContext.ptrtLevel));
		}
		else if (AppContext.ptrtLevel == 7 &&
			AppContext.ptrtDefault >= 0)
		{
		  AppContext.ptrtLevel = AppContext.ptrtDefault;
		  if (settings.debugLevel >= 5)settings.log(5,"EVENT,set iswsptrt2 to " + AppContext.intToString(AppContext.ptrtLevel));
		}

	  account.logEvent(5,"EVENT, serveraddress setting is " + serverAddress +
						   " (" + settings.describeCode(78498) + ")");

	  // Each second key of a pair wins when present.
	  AppContext.gateway = settings.getString("gateway",AppContext.gateway).trim();
	  AppContext.gateway = settings.getString("trough_serverdomainandport",AppContext.gateway).trim();
	  AppContext.gatewayAddr = settings.getString("gatewayaddr",AppContext.gatewayAddr).trim();
	  AppContext.gatewayAddr = settings.getString("trough_serveraddr",AppContext.gatewayAddr).trim();

	  AppContext.proxyDefault = settings.getString("proxyaddress",AppContext.proxyDefault).trim();
	  // Proxy order: proxyaddress, sipproxy, then proxyDefault.
	  account.proxyAddress = settings.getString("proxyaddress","").trim();

	  if (!(account.proxyAddress.length() > 0))
	  {
		  account.proxyAddress = settings.getString("sipproxy","").trim();
	  }

	  if (!(account.proxyAddress.length() > 0))
	  {
		  account.proxyAddress = AppContext.proxyDefault;
	  }

	  if (account.proxyAddress.length() > 0)
	  {
	    // Without a forced server, or with the default proxy, the proxy becomes both outbound
	    // proxy and server address.
	    if (!(AppContext.forcedServer.length() > 0) || account.proxyAddress.equalsIgnoreCase(AppContext.proxyDefault))
	    {
	      account.outboundProxy = account.proxyAddress;
		  account.serverAddress = account.proxyAddress;
		}
	  }

	  // Transport type 2 adds port 5061 when missing; the server gets it only when no proxy is
	  // set.
	  if (settings.transportType == 2)
	  {
	    if (account.proxyAddress.length() > 0 && !settings.hasPort(account.proxyAddress))
		{
	      account.proxyAddress = settings.withPort(account.proxyAddress,5061);
		}

	    if (account.outboundProxy.length() > 0 && !settings.hasPort(account.outboundProxy))
		{
	      account.outboundProxy = settings.withPort(account.outboundProxy,5061);
		}

	    if (serverAddress.length() > 0 &&
	    	  !settings.hasPort(serverAddress) && account.proxyAddress.length() < 1)
		{
	      serverAddress = settings.withPort(serverAddress,5061);
		}
	  }

	  // Applied with source 3 only without a forced server; bindServer runs when the stored
	  // serveraddress differs from the bound address.
	  if (serverAddress.length() > 0 &&
			AppContext.forcedServer.length() < 1)
	  {
	    account.setServerAddress(serverAddress,3);

	    if (!(settings.getString("serveraddress","").trim().equals(account.boundAddress)))
	    {
	      settings.bindServer(account.boundAddress);
		}
	  }

	  if (settings.pendingUsername.length() > 0)
	  {
		  account.setUsername(settings.pendingUsername);
	  }

	  String oldAccountName = "";
	  String oldSipUserName = "";

	  String accountName = settings.cleanName(settings.getString("username",""));

	  String sipUserName = settings.cleanName(settings.getString("sipusername",""));

	  oldAccountName = settings.getString("oldusername","");
	  oldSipUserName = (settings.getString("oldsipusername",""));

	  // When the two names differ but the saved old pair were equal, the current name still equal
	  // to the old one is stale and is cleared with its old copy. Example: old both 100, username
	  // 200, sipusername 100 clears sipusername.
	  if (accountName.length() > 0 &&
			sipUserName.length() > 0 &&
			!accountName.equals(sipUserName) &&
			oldAccountName.length() > 0 &&
			oldSipUserName.length() > 0 &&
			oldAccountName.equals(oldSipUserName))
	  {
		  // see if one of account name values is changed

		  if (oldAccountName.equals(sipUserName))
		  {
		    // user changed the account name, clear old sip user name
			account.logEvent(5, "EVENT,clear old cached sipusername " +
			  sipUserName);
		    settings.putSetting("sipusername", "");
		    settings.putSetting("oldsipusername", "");
		  }
		  else if (oldAccountName.equals(accountName))
		  {
		    // user changed the sip user name, clear old account name
			account.logEvent(5, "EVENT,clear old cached username " +
			  accountName);
		    settings.putSetting("username", "");
		    settings.putSetting("oldusername", "");
		  }
	  }

	  // The account name comes from username, falling back to callerid and then to the engine's
	  // caller ID.
	  String callerId = settings.cleanName(settings.getString("callerid",account.getCallerId()));
	  String accountName2 = settings.cleanName(settings.getString("username",callerId));

	  String defaultAuthUserName;

	  String registeredUsername = settings.getString("t47r41",accountName2).trim();

	  if (registeredUsername.equals("USERNAME") &&
			settings.getValue("password").equals("PASSWORD") &&
			settings.authPassword.length() < 1)
	  {
		  // user has removed the reg parameters, clear the local account name
		  registeredUsername = "";
	  }

	  account.setUsername(registeredUsername);
	  // Read after setUsername, so it reflects the name just set.
	  defaultAuthUserName = account.getAuthUser();

	  sipUserName = settings.cleanName(settings.getString("sipusername",defaultAuthUserName));

	  String authUserName = settings.cleanName(settings.getString("authusername",sipUserName));

	  // With placeholder credentials, a placeholder auth name becomes the account name.
	  if (authUserName.equals("USERNAME") &&
			settings.getValue("password").equals("PASSWORD") &&
			settings.authPassword.length() < 1)
	  {
		  // user has removed the reg parameters, use the account name
			authUserName = registeredUsername;
	  }

	  if (authUserName.equals("USERNAME") &&
			settings.getValue("password").equals("PASSWORD") &&
			settings.authPassword.length() < 1)
	  {
		  // user has removed the reg parameters, clear the sip user name
		  authUserName = "";
	  }

	  // When the auth name is empty or equals the account name and a caller ID exists, a differing
	  // caller ID becomes the user name and the account name authenticates. Example: account 100,
	  // callerid 5551234.
	  if ((authUserName.equals(registeredUsername) ||
		  authUserName.length() < 1) &&
			settings.getString("callerid",registeredUsername).length() > 0)
	  {
			accountName = settings.cleanName(settings.getString("callerid",registeredUsername));

			if (!accountName.equals(registeredUsername))
			{
			  account.setUsername(accountName);
			  // the caller id differs, so the account name authenticates
			  authUserName = registeredUsername;
			}
	  }
	  else
	  {
	    accountName = registeredUsername;
	  }

	  account.setSipUser(authUserName);

	  // Registration state is reset to -1.
	  settings.registrationState = -1;

	  account.logEvent(5,"EVENT,sipusername (auth) is " + authUserName);
	  account.logEvent(5,"EVENT,username (callerid) is " + accountName);
	  account.logEvent(5,"EVENT,callto is  " + account.getCallTo());

	  // The display name keeps the engine's value when the key is absent.
	  account.setDisplayName(settings.getString("displayname",account.getDisplayName()));
    } catch(Throwable t) {
      // setup stops at the first failure
    }

    }

    /**
     * Reads the tunneling, encryption, interoperability, RTP, SIPREC, STUN and file transfer
     * settings from the configuration and applies them.
     */
    public final void applyConfig() {
        // Each group of settings has its own try, so a failure skips only that group; applyChanges
        // runs last.
        AudioEngine engine = this.account; AppContext context = this.settings;
        String whatmessage = "";
        try
        {
            engine.log(5, "EVENT, "+context.accountLabel+" trigger txr");

            // Context settings are loaded before tunneling reads them.
            context.loadSettings();

            //TUNNELING
            int use_tunneling = AppContext.use_tunneling;
            // The local copy only serves as the default below: non-zero with over 102 tunneled
            // calls and no pro version gives 0; 2 or more gives 2.
            if(use_tunneling!=0 && context.tunneledCallCount>102 && !AppContext.isProVersion()) { use_tunneling = 0; }
            else if( AppContext.use_tunneling >= 2 ) { use_tunneling = 2; }

            //encryption
            if (context.encryptionMode == 1) {
                // encryptionMode 1 takes the first non-empty of four keys; 0 forces off and 2 on;
                // other modes keep the value.
                String tmp_encrypt = context.getSetting("encrypt", "");
                if(tmp_encrypt.length()<1) { tmp_encrypt = context.getSetting("encrypted", ""); }
                if(tmp_encrypt.length()<1) { tmp_encrypt = context.getSetting("useencryption", ""); }
                if(tmp_encrypt.length()<1) { tmp_encrypt = context.getSetting("use_encryption", ""); }
                AppContext.useEncryption = context.parseBoolean(tmp_encrypt.toLowerCase(AppContext.locale).trim(), AppContext.useEncryption);
            } else if (context.encryptionMode == 0) {
                AppContext.useEncryption = false;
            } else if (context.encryptionMode == 2) {
                AppContext.useEncryption = true;
            }

            // A fail count below 5 is reset to 0 when encryption is on without a tunneled server.
            if(AppContext.useEncryption && AppContext.tunneledServer.length()<1 && AppContext.encryptionFailCount<5) { AppContext.encryptionFailCount = 0; }

            context.tunneledCallCount = context.getIntSetting("currtunneledcall", context.tunneledCallCount);
            AppContext.use_tunneling = context.getIntSetting("cfgusetunneling", use_tunneling);
            AppContext.allow_online_tunnel_selection = context.getIntSetting("allowswitchtotunnel", AppContext.allow_online_tunnel_selection);
            AppContext.use_tunneling = context.getIntSetting("usetunneling", AppContext.use_tunneling);
            // The inner && binds first: tunneling 1 is dropped when no server, or neither user nor
            // auth user, is known, unless server type 21 with encryption and a key.
            if( (AppContext.use_tunneling==1 && (AppContext.serverType!=21 || !AppContext.useEncryption || context.encryptionKey.length()<1)) && AppContext.tunneledServer.length()<1 && (engine.getServer().length()<1 || engine.getUsername().length()<1 && engine.getAuthUsername().length()<1)) { engine.log(5, "EVENT,disable tunneling 1"); AppContext.use_tunneling = 0; }
            // 100 or more tunneled calls without pro disable tunneling, log a warning and show a
            // message.
            if(AppContext.use_tunneling>0 && context.tunneledCallCount>=100 && !AppContext.isProVersion()) { engine.log(5, "EVENT,disable tunneling 2"); AppContext.use_tunneling = 0; whatmessage = "You must upgrade to AcmePhone Premium ($39) if you wish to continue using the tunneling service (the Acmetel tunneling service was already used for "+AppContext.intToString(context.tunneledCallCount)+" calls)"; context.showMessage(whatmessage);
                engine.log(0, "WARNING,tunneling call limit reached. Upgrade to Pro needed."); }

            // Below 2 both tunneling and encryption go off, 2 or more both on, overriding the
            // encryptionMode result; later branches may turn them on for mode 1.
            if(AppContext.use_tunneling<2) { AppContext.tunnelingActive = false; AppContext.useEncryption = false; }
            else { engine.log(4, "EVENT,tunneling set to 1aaa"); AppContext.tunnelingActive = true; AppContext.useEncryption = true; }
            // Mode 1 with a tunneled server, no proxy, no tunnel server and directConnectMode not
            // 1 is activated.
            if(AppContext.use_tunneling==1 && AppContext.tunneledServer.length()>0 && engine.proxy.length()<1 && AppContext.tunnelServer.length()<1 && context.directConnectMode != 1)
            {
                engine.log(4, "EVENT,tunneling set to 1a");
                AppContext.tunnelingActive = true; AppContext.useEncryption = true;
            }
            else if(AppContext.use_tunneling>1)
            {
                engine.log(4, "EVENT,tunneling set to 2");
                AppContext.tunnelingActive = true; AppContext.useEncryption = true;
                // Runs only while originalServer is empty, so this rerouting happens once:
                // endpoints are cleared, the real server is saved and the tunnel server becomes
                // the engine server.
                if(AppContext.tunnelServer.length()>0 && engine.getServer().length()>0 && context.originalServer.length()<1)
                {
                    engine.log(4, "EVENT,tunneling set to 2b "+AppContext.tunnelServer);
                    engine.proxy = engine.proxyName = engine.currentServerIp = engine.currentServer = ""; engine.currentServerPort = 0;
                    engine.proxyIp = engine.proxy = ""; engine.proxyPort = 0;
                    engine.tunnelPort = 0; engine.tunnelIp = engine.tunnelHost = "";
                    engine.secondaryPort = 0; engine.secondaryIp = engine.secondaryHost = "";

                    AppContext.tunneledServer = engine.getServer(); context.originalServer = AppContext.tunneledServer;
                    engine.server = engine.tunnelHost = AppContext.tunnelServer;
                    engine.currentServer = engine.getServer();
                    engine.tunnelIp = context.resolveHost( context.getHostPart(AppContext.tunnelServer) );
                    engine.tunnelPort = context.getPort(AppContext.tunnelServer);

                    AppContext.tunneledServer = "";
                }
            } else if(AppContext.use_tunneling==1 && engine.proxy.length()<1 && AppContext.tunnelServer.length()>0 && context.directConnectMode != 1 && engine.getServer().length()>0 &&
                    context.domain.equals( context.getHostPart(engine.getServer()) ) &&
                    context.isValidAddress( context.resolveHost( context.getHostPart(engine.getServer()) ) )
                    )
            {
                // Mode 1 whose server host equals the domain and resolves to a valid address is
                // routed through the tunnel server; the secondary port becomes -1.
                engine.log(4, "EVENT,tunneling set to 1a");
                engine.proxy = engine.proxyName = engine.currentServerIp = engine.currentServer = ""; engine.currentServerPort = 0;
                engine.proxyIp = engine.proxy = ""; engine.proxyPort = 0;
                engine.tunnelPort = 0; engine.tunnelIp = engine.tunnelHost = "";
                engine.secondaryPort = 0; engine.secondaryIp = engine.secondaryHost = "";

                AppContext.tunnelingActive = true; AppContext.useEncryption = true;
                AppContext.tunneledServer = engine.getServer();
                engine.server = AppContext.tunnelServer;
                engine.tunnelHost = engine.getServer();
                context.originalServer = AppContext.tunneledServer;
                engine.tunnelIp = context.resolveHost( context.getHostPart(AppContext.tunnelServer) );
                engine.tunnelPort = context.getPort(AppContext.tunnelServer);
                engine.secondaryPort = -1; engine.secondaryIp = "";
            } else if(AppContext.use_tunneling==1)
                engine.log(4, "EVENT,tunneling set to 1b");
        }
        catch(Throwable e)
        {
        }

        try
        {
            // A server holding the marker raises the transport mode to 7 and feature level to at
            // least 40; otherwise mode 7 returns to a non-negative default.
            if(engine.getServer().indexOf(context.serverMarker)>=0) { if(AppContext.transportMode<3) { AppContext.transportMode = 7; } AppContext.transportVersion = 2; if(AppContext.featureLevel<40) { AppContext.featureLevel=40; } if(context.logLevel>=5) { context.log(5, "EVENT,set iswsptrt3 to "+AppContext.intToString(AppContext.transportMode)); } }
            else if(AppContext.transportMode==7 && AppContext.defaultTransportMode>=0) { AppContext.transportMode = AppContext.defaultTransportMode; if(context.logLevel>=5) { context.log(5, "EVENT,set iswsptrt4 to "+AppContext.intToString(AppContext.transportMode)); } }

            // Transport types 3 to 5 force encryption mode 2 and reset both failure counters.
            if(context.getTransportType()==3 || context.getTransportType()==4 || context.getTransportType()==5) { context.encryptionMode = 2; AppContext.encryptionFailCount = 0; context.encryptionRetryCount = 0;
            } else if(AppContext.useEncryption && AppContext.tunneledServer.length()<1) { context.encryptionRetryCount = 0; AppContext.encryptionFailCount=0; }

            // Each cfg key is read after the plain key, so it wins.
            context.networkSpeed = context.getIntSetting("networkspeed", context.networkSpeed);
            context.networkSpeed = context.getIntSetting("cfgnetworkspeed", context.networkSpeed);

            context.cpuSpeed = context.getIntSetting("cpuspeed", context.cpuSpeed);
            context.cpuSpeed = context.getIntSetting("cfgcpuspeed", context.cpuSpeed);

            context.setQos = context.getIntSetting("setqos", context.setQos);
        }
        catch(Throwable e)
        {
        }

        //Interoperability Parameters
        try
        {
            context.sipUui = context.getSetting("sip_uui", context.sipUui);
            context.keepOldCustomValues = context.getIntSetting("keepoldcustomvalues", context.keepOldCustomValues);
            context.lineSeparator = context.getSetting("lineseparator", context.lineSeparator);

            // Custom headers and SDP fields are merged into existing values rather than replaced;
            // SDP merges pass true.
            String tmpCustomSipHeader = context.getSetting("customsipheader", "").trim();
            if(tmpCustomSipHeader.length()>0) { context.customSipHeaders = context.mergeCustomValues(context.customSipHeaders, tmpCustomSipHeader, false); }
            tmpCustomSipHeader = context.getSetting("customsdpfield", "").trim();
            if(tmpCustomSipHeader.length()>0) { context.customSdpFields = context.mergeCustomValues(context.customSdpFields, tmpCustomSipHeader, true); }
            tmpCustomSipHeader = context.getSetting("customsdpmediafield", "").trim();
            if(tmpCustomSipHeader.length()>0) { context.customSdpMediaFields = context.mergeCustomValues(context.customSdpMediaFields, tmpCustomSipHeader, true); }
        }
        catch(Throwable e)
        {
        }

        try
        {
            //RTP extra header
            String rtpExtraHeader = context.getRawSetting("rtpextraheader");
            // Parsed only when the raw value is non-empty.
            if(rtpExtraHeader.length()>0) { context.rtpExtraHeader = context.parseRtpExtraHeader(rtpExtraHeader); }
            context.rtpExtraHeaderProfile = context.getIntSetting("rtpextraheader_profile", context.rtpExtraHeaderProfile);
            context.rtpExtraHeaderNotify = context.getIntSetting("rtpextraheadernotify", context.rtpExtraHeaderNotify);

            context.apiKey = context.getSetting("apikey", context.apiKey).trim();
            context.serverApiKey = context.getSetting("serverapikey", context.serverApiKey).trim();
            context.serverApiUrl = context.getSetting("serverapiurl", context.serverApiUrl).trim();
            context.archive = context.getSetting("archive", context.archive).trim();

            // apiv2md5salt is read last, so it wins.
            AppContext.apiSalt = context.getSetting("serversalt",  AppContext.apiSalt);
            AppContext.apiSalt = context.getSetting("serverapisalt",  AppContext.apiSalt);
            AppContext.apiSalt = context.getSetting("apiv2md5salt", AppContext.apiSalt);

            // Falls back to empty, not to the current value, unlike its neighbours; the STUN
            // servers below behave the same.
            AppContext.httpServerAddress = context.getSetting("httpserveraddress","").trim();
            context.bargeInHeader = context.getSetting("bargeinheader",context.bargeInHeader).trim();

            //SIPREC
            context.sipRecSrc = context.getIntSetting("siprec_src", context.sipRecSrc);
            context.sipRecSrsUri = context.getSetting("siprec_srs_uri", context.sipRecSrsUri);
            context.sipRecSrcStart = context.getIntSetting("siprec_src_start", context.sipRecSrcStart);
            context.sipRecSrs = context.getIntSetting("siprec_srs", context.sipRecSrs);
            context.sipRecSrsHide = context.getIntSetting("siprec_srs_hide",context.sipRecSrsHide);
            // SIPREC values above 1 need feature level 40, and below 50 also premiumLevel 1;
            // otherwise they are capped at 1 with a warning.
            if( (context.sipRecSrc>1 || context.sipRecSrs>1) ) {
                if( (AppContext.featureLevel<40 || (AppContext.featureLevel<50 && AppContext.premiumLevel<1)) )
                { if(context.sipRecSrc>1) { context.sipRecSrc = 1; } if(context.sipRecSrs>1) { context.sipRecSrs = 1; }
                    context.addLog("WARNING, SIPREC "+context.licenseInfo);
                }
            }

            context.wpNotificationPrefix = context.getSetting("wpnotificationprefix",context.wpNotificationPrefix).trim();
            context.continuousCallTo = context.getSetting("continouscallto","").trim();

            AppContext.stunServer1 = context.getSetting("stunserver", "").trim();
            AppContext.stunServer2 = context.getSetting("stunserver2","").trim();
            AppContext.remoteHttpPort = context.getIntSetting("remotehttpport", AppContext.remoteHttpPort);
            AppContext.remoteTunnelTlsPort = context.getIntSetting("remotetunneltlsport", AppContext.remoteTunnelTlsPort);

            // mediatos is read after udptos, so it wins.
            context.mediaTrafficClass = context.getIntSetting("udptos", context.mediaTrafficClass);
            context.mediaTrafficClass = context.getIntSetting("mediatos", context.mediaTrafficClass);
            context.signalingTrafficClass = context.getIntSetting("sigtos", context.signalingTrafficClass);

            context.aecFastManual = context.getIntSetting("doaec_fast_manual", context.aecFastManual);
            context.aecFastManual = context.getIntSetting("aec_fast_manual", context.aecFastManual);
            context.sendReinviteOnNoAudio = context.getIntSetting("sendreinviteonnoaudio", context.sendReinviteOnNoAudio);

            context.stunNotOkCount = context.getIntSetting("stunisnotokcount", context.stunNotOkCount);
            context.stunNotOkCount2 = context.getIntSetting("stunisnotokcount2", context.stunNotOkCount2);
            context.stunNotOkCount3 = context.getIntSetting("stunisnotokcount3", context.stunNotOkCount3);

            context.vibrate = context.getIntSetting("vibrate", context.vibrate);
            context.vibrateOnCall = context.getIntSetting("vibrateoncall", context.vibrateOnCall);

            context.allCallCount = context.getIntSetting("allcallcount", context.allCallCount);
            context.allSuccCallCount = context.getIntSetting("allsucccallcount", context.allSuccCallCount);
            context.lastCodecUsed = context.getIntSetting("lastcodecused", context.lastCodecUsed);

            context.audioDeviceHash = context.getIntSetting("audiodevicehash", context.audioDeviceHash);
            context.audioDeviceHash2 = context.getIntSetting("audiodevicehash2", context.audioDeviceHash2);
            context.statJitterStart = context.getIntSetting("stat_jitter_start", context.statJitterStart);
            context.statJitterAll = context.getIntSetting("stat_jitter_all",context.statJitterAll);

            context.exitMethod = context.getIntSetting("exitmethod", context.exitMethod);
            AppContext.fastExit = context.getIntSetting("fastexit", AppContext.fastExit);
            AppContext.systemExit = context.getIntSetting("systemexit", AppContext.systemExit);
            context.exitUrl = context.getSetting("exiturl", context.exitUrl).trim();

            AppContext.knownDomain = context.getSetting("knowndomain", AppContext.knownDomain).trim();
            AppContext.knownIp = context.getSetting("knownip", AppContext.knownIp).trim();

            context.skipAudioDevFail = context.getBooleanSetting("skipaudiodevfail", context.skipAudioDevFail);
            context.remoteTcpTunnelingPort = context.getIntSetting("remotetcptunnelingrport", context.remoteTcpTunnelingPort);

            //file transfer
            AppContext.fileTransferUrl = context.getSetting("filetransferurl", AppContext.fileTransferUrl);
            AppContext.fileTransferWeb = context.getSetting("filetransfer_web", AppContext.fileTransferWeb);
            // The two transfer addresses fill each other's gaps; a slash is appended unless the
            // web address ends with / or \, e.g. x/upload becomes x/upload/.
            if(AppContext.fileTransferUrl.length()>0 && AppContext.fileTransferWeb.length()<1) { AppContext.fileTransferWeb = AppContext.fileTransferUrl; }
            else if(AppContext.fileTransferWeb.length()>0 && AppContext.fileTransferUrl.length()<1) { AppContext.fileTransferUrl = AppContext.fileTransferWeb; }
            if(AppContext.fileTransferWeb.length()>0 && AppContext.fileTransferWeb.charAt(AppContext.fileTransferWeb.length()-1)!='/' && AppContext.fileTransferWeb.charAt(AppContext.fileTransferWeb.length()-1)!='\\') { AppContext.fileTransferWeb+="/"; }
            AppContext.fileTransferFtp = context.getSetting("filetransfer_ftp", AppContext.fileTransferFtp);

            AppContext.profilePicFtp = context.getSetting("profilepic_ftp", AppContext.profilePicFtp);
            AppContext.profilePicDownloadUrl = context.getSetting("profilepic_download_url", AppContext.profilePicDownloadUrl);

            AppContext.contactExportFtp = context.getSetting("contactexport_ftp", AppContext.contactExportFtp);

            AppContext.webPhoneForVideoUrl = context.getSetting("webphoneforvideo_url", AppContext.webPhoneForVideoUrl);
        }
        catch(Throwable e)
        {
        }

        try
        {
            // Applies the changed static values once every group has run.
            AppContext.applyChanges(false);
        }
        catch(Throwable e)
        {
        }
    }

/**
 * Loads codec and audio processing preferences and configures echo cancellation.
 */
    /**
     * Configures codec and audio processing preferences from app settings.
     * Maps quality levels, selects denoise/AGC/AEC modes based on
     * CPU performance, and disables codecs by feature level and previous encoder load.
     */
    public final void applyCodecSettings()
    {
        // Derives PLC, denoise, AGC and AEC levels from settings, bias values and getCpuScore(),
        // then disables codecs by feature level, load failures or high encode load, and applies
        // the result when autoApply is set.
        AppContext app = this.settings; AudioEngine engine = this.account;

        boolean codec_ok;
        int aec;

        boolean aec_isauto;
        boolean aec_isnone;
        boolean aec_issoftware;
        boolean aec_ishardware;
        boolean aec_isfast;
        boolean aec_isvolume;

        // decision codes, only written to the log
        int aec_decision;
        int fast_decision;
        int native_decision;
        int agc_decision = 7;

        app.codecG7221 = 0;
        app.codecG7221Uwb = 0;

        // codec_ok gates the high-load checks later.
        codec_ok = engine.loadCodecs(app.getSetting("codec"));
        engine.setPreferredCodec(app.getSetting("prefcodec"));

        try
        {
        // plc_orig of 0 or less disables PLC and above 1 enables it; exactly 1 enables at bias -9
        // or less, disables at 9 or more, otherwise needs a CPU score above 700. Example: bias 0,
        // score 800 enables.
        app.plc = app.getIntSetting("plc_orig", app.plc);
        if (app.plc>=1)
        {
            if (app.plc>1)
            {
                app.plcEnabled = true;
            }
            else
            {
                if (app.aecBias>-9)
                {
                    if (app.aecBias>=9)
                    {
                        app.plcEnabled = false;
                    }
                    else
                    {
                        if (app.getCpuScore()<=700)
                        {
                            app.plcEnabled = false;
                        }
                        else
                        {
                            app.plcEnabled = true;
                        }
                    }
                }
                else
                {
                    app.plcEnabled = true;
                }
            }
        }
        else
        {
            app.plcEnabled = false;
        }

        app.plcActive = app.plcEnabled;

        app.hardwareMedia = app.getIntSetting("hardwaremedia", app.hardwareMedia);

        // Values 1, 2 and 3 rotate to 2, 3 and 1; others are kept, and denoise_orig overrides.
        // Example: 3 becomes 1.
        app.denoise = app.getIntSetting("denoise", app.denoise);
        switch (app.denoise)
        {
            case 1:
                app.denoise = 2;
                break;
            case 2:
                app.denoise = 3;
                break;
            case 3:
                app.denoise = 1;
                break;
        }
        app.denoise = app.getIntSetting("denoise_orig", app.denoise);

        // AGC uses the same rotation, then agc_orig overrides.
        app.agc = app.getIntSetting("agc", app.agc);
        switch (app.agc)
        {
            case 1:
                app.agc = 2;
                break;
            case 2:
                app.agc = 3;
                break;
            case 3:
                app.agc = 1;
                break;
        }
        app.agc = app.getIntSetting("agc_orig", app.agc);

        app.aecCalculated = app.getIntSetting("doaeccalculated", app.aecCalculated);

        app.aec = app.getIntSetting("aec", app.aec);
        aec = app.aec;
        // AEC 0 maps to none, 1 and 2 to auto, 3 to software,hardware,fast; other values keep the
        // text.
        switch (app.aec)
        {
            case 0:
                app.aecType = "none";
                break;
            case 1:
            case 2:
                app.aecType = "auto";
                break;
            case 3:
                app.aecType = "software,hardware,fast";
                break;
        }
        app.aecType = app.getStringSetting("aec_orig", app.aecType);

        // string has priority over value
        app.aecType = app.getStringSetting("aectype", app.aecType);

        app.hardwareMedia = app.getIntSetting("hardwaremedia", app.hardwareMedia);

        // Comma wrapping lets indexOf match whole tokens, e.g. fast matches in
        // software,hardware,fast but not in fastest.
        String single_aec = "," + app.aecType + ",";
        aec_isauto = false;
        aec_isnone = false;
        aec_issoftware = false;
        aec_ishardware = false;
        aec_isfast = false;
        aec_isvolume = false;

        engine.log(5, "EVENT, selected aec is (" + app.intToStr(app.aec)+ ") " + single_aec);

        // empty value means auto
        if (single_aec.length()<3)
        {
            aec_isauto = true;
        }

        if (single_aec.indexOf(",-1,")>=0)
        {
            aec_isauto = true;
        }
        if (single_aec.indexOf(",auto,")>=0)
        {
            aec_isauto = true;
        }

        if (single_aec.indexOf(",0,")>=0)
        {
            aec_isnone = true;
        }
        if (single_aec.indexOf(",none,")>=0)
        {
            aec_isnone = true;
        }

        if (single_aec.indexOf(",1,")>=0)
        {
            aec_issoftware = true;
        }
        if (single_aec.indexOf(",software,")>=0)
        {
            aec_issoftware = true;
        }

        if (single_aec.indexOf(",2,")>=0)
        {
            aec_ishardware = true;
        }
        if (single_aec.indexOf(",hardware,")>=0)
        {
            aec_ishardware = true;
        }

        if (single_aec.indexOf(",3,")>=0)
        {
            aec_isfast = true;
        }
        if (single_aec.indexOf(",fast,")>=0)
        {
            aec_isfast = true;
        }

        if (single_aec.indexOf(",4,")>=0)
        {
            aec_isvolume = true;
        }
        if (single_aec.indexOf(",volume,")>=0)
        {
            aec_isvolume = true;
        }


        // Text with no recognized token counts as auto.
        if (!aec_isauto && !aec_isnone && !aec_issoftware && !aec_ishardware && !aec_isfast && !aec_isvolume)
        {
            aec_isauto = true;
        }

// set false values
        if (aec_isauto)
        {
            // Auto clears every other token.
            aec_isnone = false;

            aec_issoftware = false;
            aec_ishardware = false;
            aec_isfast = false;
            aec_isvolume = false;
        }


        // None loses to any other token.
        if (aec_isnone && (aec_isauto || aec_issoftware || aec_ishardware || aec_isfast || aec_isvolume))
        {
            aec_isnone = false;
        }


        // None gives 0/0, software 2/2, auto 1/1; hardware, fast or volume alone leave 0/0.
        app.aec = 0;
        app.aecMode = 0;
        if (aec_isnone)
        {
            app.aecMode = 0;
            app.aec = 0;
        }
        else if (aec_issoftware)
        {
            app.aecMode = 2;
            app.aec = 2;
        }
        else
        {
            if (aec_isauto)
            {
                app.aecMode = 1;
                app.aec = 1;
            }
        }
        // None clears fast, native and volume; fast wins over hardware, and volume is added on its
        // own.
        if (aec_isnone)
        {
            app.aecFast = 0;
            app.aecNative = 0;
            app.aecVolume = 0;
        }
        else if (aec_isfast)
        {
            app.aecFast = 2;
        }
        else if (aec_ishardware)
        {
            app.aecNative = 2;
        }

        if (aec_isvolume)
        {
            app.aecVolume = 2;
        }

        // set specific values

        if (app.aecMode>=1)
        {
            // Software forces AEC 1. Auto walks a ladder where the first match wins: calculation
            // and bias first, then CPU score above 850 with AGC or denoise above 1, else above
            // 1150. Example: bias 0, calc 0, agc 2, score 900 gives decision 11.
            if (app.aecMode>1)
            {
                aec_decision = 2;
                app.aec = 1;
            }
            else
            {
                boolean undercritical_volume;
                boolean undercritical_speed;

                undercritical_volume = ((app.aecBias>=0) && (app.aecCalculated==1));
                undercritical_speed = ((app.aecBias<=0) && (app.aecCalculated==2));
                if (undercritical_volume)
                {
                    aec_decision = 3;
                    app.aec = 0;
                }
                else
                {
                    if (undercritical_speed)
                    {
                        aec_decision = 4;
                        app.aec = 1;
                    }
                    else
                    {
                        if (app.aecBias<=-18)
                        {
                            aec_decision = 5;
                            app.aec = 1;
                        }
                        else
                        {
                            if (app.aecBias>=18)
                            {
                                aec_decision = 6;
                                app.aec = 0;
                            }
                            else
                            {
                                if (app.aecCalculated==1)
                                {
                                    aec_decision = 7;
                                    app.aec = 0;
                                }
                                else
                                {
                                    if (app.aecCalculated==2)
                                    {
                                        aec_decision = 8;
                                        app.aec = 1;
                                    }
                                    else if (app.aecBias<=-9)
                                    {
                                        aec_decision = 9;
                                        app.aec = 1;
                                    }
                                    else if (app.aecBias>=9)
                                    {
                                        aec_decision = 10;
                                        app.aec = 0;
                                    }
                                    else
                                    {
                                        if ((app.agc>1) || (app.denoise>1))
                                        {
                                            if (app.getCpuScore()>850)
                                            {
                                                aec_decision = 11;
                                                app.aec = 1;
                                            }
                                            else
                                            {
                                                aec_decision = 12;
                                                app.aec = 0;
                                            }
                                        }
                                        else
                                        {
                                            if (app.getCpuScore()>1150)
                                            {
                                                aec_decision = 13;
                                                app.aec = 1;
                                            }
                                            else
                                            {
                                                aec_decision = 14;
                                                app.aec = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }


        }
        else
        {
            // Mode 0 gives decision 1 and AEC off.
            aec_decision = 1;
            app.aec=0;
        }



        // In auto mode fast AEC 1 is refined by CPU score, e.g. AEC 1 at score 900 gives 0 and at
        // 1200 gives 2; native 1 needs a score above 550.
        if (aec_isauto)
        {
            if (app.aecFast==1)
            {
                if ((app.aec == 1) && (app.getCpuScore() < 1000))
                {
                    app.aecFast = 0;
                    fast_decision = 1;
                }
                else
                {
                    if ((app.aec>1) && (app.getCpuScore()<750))
                    {
                        app.aecFast = 0;
                        fast_decision = 2;
                    }
                    else
                    {
                        if (app.getCpuScore()>750)
                        {
                            app.aecFast=2;
                            fast_decision = 3;
                        }
                        else
                        {
                            app.aecFast = 0;
                            fast_decision = 4;
                        }
                    }
                }
            }
            else
            {
                fast_decision = 0;
            }
            if (app.aecNative==1)
            {
                if (app.getCpuScore()>550)
                {
                    app.aecNative=2;
                    native_decision = 1;
                }
                else
                {
                    app.aecNative = 0;
                    native_decision = 2;
                }
            }
            else
            {
                native_decision = 3;
            }
            // Volume AEC is always off in auto mode.
            app.aecVolume = 0;
        }
        else
        {
            fast_decision = 0;
            native_decision = 0;
        }

        // hardwareMedia 1 forces hardware denoise and AGC to 0, 2 sets them to 1; other values
        // keep them.
        if (app.hardwareMedia==1)
        {
            app.hardwareDenoise = 0;
        }
        else
        if (app.hardwareMedia==2)
        {
            app.hardwareDenoise = 1;
        }
        if (app.hardwareMedia==1)
        {
            app.hardwareAgc = 0;
        }
        else
        if (app.hardwareMedia==2)
        {
            app.hardwareAgc = 1;
        }

        // Below 1 turns denoise off; above 2 gives level 2 and 2 gives level 1, with hardware
        // unless hardwareMedia is 1.
        if (app.denoise<1)
        {
            app.denoiseLevel = 0;
            app.hardwareDenoise = 0;
        }
        else
        if (app.denoise>2)
        {
            app.denoiseLevel = 2;

            if (app.hardwareMedia!=1)
            {
                app.hardwareDenoise = 2;
            }
        }
        else
        if (app.denoise>1)
        {
            app.denoiseLevel = 1;

            if (app.hardwareMedia!=1)
            {
                app.hardwareDenoise = 1;
            }
        }
        else
        {

            // Denoise 1 is decided by CPU: with AEC or strong AGC, thresholds 1450 and 1250;
            // otherwise 1600 and 1350. Example: AEC on, score 1300 gives level 1.
            if ((app.aec>0) || (app.agc>1) || (app.aecMode>1))
            {
                if (app.getCpuScore() > 1450)
                {
                    app.denoiseLevel = 2;
                }
                else
                {
                    if (app.getCpuScore() > 1250)
                    {
                        app.denoiseLevel = 1;
                    }
                    else
                    {
                        app.denoiseLevel = 0;
                    }
                }
            }
            else
            {

                if (app.getCpuScore()>1600)
                {
                    app.denoiseLevel = 2;
                }
                else
                {
                    if (app.getCpuScore() > 1350)
                    {
                        app.denoiseLevel = 1;
                    }
                    else
                    {
                        app.denoiseLevel = 0;
                    }
                }
            }
        }


        // AGC above 2 gives level 2 and 2 gives level 1, with hardware AGC unless hardwareMedia is
        // 1.
        if (app.agc>=1)
        {
            if (app.agc>2)
            {
                if (app.hardwareMedia!=1)
                {
                    app.hardwareAgc = 2;
                }

                app.agcLevel=2;
                agc_decision = 2;
            }
            else
            {
                if (app.agc>1)
                {
                    if (app.hardwareMedia!=1)
                    {
                        app.hardwareAgc = 1;
                    }

                    app.agcLevel=1;
                    agc_decision = 3;
                }
                else
                {
                    // AGC 1 is decided by CPU: with AEC, above 1550 gives 2 and above 1100 gives
                    // 1; without it, 1550 and 1300.
                    if (app.aec>0)
                    {
                        if (app.denoiseLevel>1
                                && app.getCpuScore()>1400
                        )
                        {
                            app.agcLevel=2;
                        }


                        if (app.getCpuScore()>1550)
                        {
                            agc_decision = 6;
                            app.agcLevel=2;
                        }
                        else
                            if (app.getCpuScore()>1100)
                            {
                                // This rung leaves agc_decision at its initial 7.
                                app.agcLevel=1;
                            }
                            else
                            {
                                agc_decision = 8;
                                app.agcLevel=0;
                            }
                    }
                    else
                    {
                        if (app.getCpuScore()>1550)
                        {
                            agc_decision = 9;
                            app.agcLevel=2;
                        }
                        else
                        if (app.getCpuScore()>1300)
                        {
                            agc_decision = 10;
                            app.agcLevel=1;
                        }
                        else
                        {
                            agc_decision = 11;
                            app.agcLevel=0;
                        }
                    }
                }
            }
        }
        else
        {
            // AGC below 1 clears hardware AGC and the level.
            app.hardwareAgc = 0;
            agc_decision = 1;
            app.agcLevel=0;
        }

        engine.log(5, "EVENT, autovalues aec "
                    + app.intToStr(app.aec)
                    + ", aecfast: "
                    + app.intToStr(app.aecFast)
                    + ", aecvol: "
                    + app.intToStr(app.aecVolume)
                    + ", aecnative: "
                    + app.intToStr(app.aecNative)
                    + ", agc: "
                    + app.intToStr(app.agcLevel)
                    + " ("
                    + app.intToStr(app.agc)
                    + "), denoise: "
                    + app.intToStr(app.denoiseLevel)
                + ", plc: "
                    + app.boolToStr(app.plcEnabled)
                    + " (aecorigval: "
                    + aec
                    + "/"
                    + app.intToStr(app.aecMode)
                    + ", str: "
                    + app.aecType
                    + ", aeccalc: "
                    + app.intToStr(app.aecCalculated)
                    + ", hwmedia: "
                    + app.intToStr(app.hardwareMedia)
                    + ", aecdecision: "
                    + app.intToStr(aec_decision)
                    + "/"
                    + app.intToStr(fast_decision)
                    + "/"
                    + app.intToStr(native_decision)
                    + "/"
                    + app.intToStr(agc_decision)
                    +
                    ", "

                    + ((true == aec_isauto) ? ": auto" : ": notauto")
                    +
                    ") "

        );

        }
        catch (Throwable t)
        {
        }

        try
        {
            // Each override is copied only when non-empty.
            if (app.firstOverride.length() > 0)
            {
                engine.firstOverride = app.firstOverride;
            }
            if (app.secondOverride.length() > 0)
            {
                engine.secondOverride = app.secondOverride;
            }
            if (app.thirdOverride.length() > 0)
            {
                engine.thirdOverride = app.thirdOverride;
            }
            if (app.fourthOverride.length() > 0)
            {
                engine.fourthOverride = app.fourthOverride;
            }
        }
        catch (Throwable t)
        {
        }

        try
        {
        // Below 40, G.729, wideband Speex and Opus, G.722.1, iLBC and pro flags go off; 20 or less
        // also removes Speex, Opus and optional codecs.
        if (app.featureLevel < 40)
        {
            app.codecG729 = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecSpeexWb = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecSpeexUwb = 0;
        }
        if (app.featureLevel <= 20)
        {
            app.codecSpeex = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecOpusWb = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecOpusUwb = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecOpusSwb = 0;
        }
        if (app.featureLevel <= 20)
        {
            app.codecOpus = 0;
        }
        if (app.featureLevel < 40)
        {
            app.codecG7221 = 0;
            app.codecG7221Uwb = 0;
        }
        if (app.featureLevel <= 20)
        {
            app.codecOptional = 0;
        }

        if (app.featureLevel < 40)
        {
            app.proFeature = false;
        }

        if (app.featureLevel < 40)
        {
            app.codecIlbc = 0;
        }

        // From level 40 to 49 iLBC is also kept only when isIlbcAllowed agrees, except for client
        // mode 3, client type 4 and two brand names.
        if (app.featureLevel < 50
                && (app.codecIlbc > 0)
                && (app.clientMode != 3)
                && (app.clientType != 4)
                && (!app.brandName.equalsIgnoreCase("mizudroid"))
                && (!app.brandName.equalsIgnoreCase("mizuphone"))
        )
        {
            if (false == app.isIlbcAllowed())
            {
                app.codecIlbc = 0;
            }
        }

        if (app.featureLevel <= 20)
        {
            app.basicOption = 0;
        }


        if (app.featureLevel < 40)
        {
            app.proOption = false;
        }

        // Saved copies are taken after feature gating; the Speex and Opus high-load checks update
        // both copies.
        app.savedSpeex = app.codecSpeex;
        app.savedSpeexWb = app.codecSpeexWb;
        app.savedSpeexUwb = app.codecSpeexUwb;
        app.savedOpus = app.codecOpus;
        app.savedOpusWb = app.codecOpusWb;
        app.savedOpusUwb = app.codecOpusUwb;
        app.savedOpusSwb = app.codecOpusSwb;

        // Load state 3 disables G.729; the warning is logged only from the third run with notice
        // mode 0 or 1.
        if (app.g729LoadState == 3)
        {
            if ((app.runCount >= 3) && (1 == app.getNoticeMode() || 0 == app.getNoticeMode()))
            {
                engine.log(3, "WARNING," + "disabling codec because cannot load");
            }
            app.codecG729 = 0;
        }
        if (app.optionalLoadState == 3)
        {
            app.codecOptional = 0;
        }

        // A codec above 1 with a stored encode-load value of 2 is lowered to 1 when cpuGuard is
        // positive and either cpuGuard is 2+ or its use_ key is 1 or less; cpuReport adds a
        // report. Example: Opus 2, guard 1, use_opus 0 gives 1.
        if (codec_ok)
        {
            if (app.codecG729 > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-107),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_g729",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecG729 = 1;
                            engine.log(3, "WARNING," + "disabling codecG729 because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecG729 encode");
                        }
                    }
                }
            }
            if (app.codecIlbc > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-108),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_ilbc",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecIlbc = 1;
                            engine.log(3, "WARNING," + "disabling codecILBC because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecILBC encode");
                        }
                    }
                }
            }
            // Speex variants also lower their saved copies, so the saved value matches the lowered
            // one.
            if (app.codecSpeex > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-103),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_speex",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecSpeex = 1;
                            app.savedSpeex = 1;
                            engine.log(3, "WARNING," + "disabling codecSPEEX because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecSPEEX encode");
                        }
                    }
                }
            }
            if (app.codecSpeexWb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-104),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_speexwb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecSpeexWb = 1;
                            app.savedSpeexWb = 1;
                            engine.log(3, "WARNING," + "disabling codecSPEEXWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecSPEEXWB encode");
                        }
                    }
                }
            }
            if (app.codecSpeexUwb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-105),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_speexuwb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecSpeexUwb = 1;
                            app.savedSpeexUwb = 1;
                            engine.log(3, "WARNING," + "disabling codecSPEEXUWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecSPEEXUWB encode");
                        }
                    }
                }
            }
            if (app.codecOpus > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-109),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_opus",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecOpus = 1;
                            app.savedOpus = 1;
                            engine.log(3, "WARNING," + "disabling codecOPUS because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecOPUS encode");
                        }
                    }
                }
            }
            if (app.codecOpusWb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1011),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_opuswb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecOpusWb = 1;
                            app.savedOpusWb = 1;
                            engine.log(3, "WARNING," + "disabling codecOPUSWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecOPUSWB encode");
                        }
                    }
                }
            }
            if (app.codecOpusUwb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1013),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_opusuwb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecOpusUwb = 1;
                            app.savedOpusUwb = 1;
                            engine.log(3, "WARNING," + "disabling codecOPUSUWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecOPUSUWB encode");
                        }
                    }
                }
            }
            if (app.codecOpusSwb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1012),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_opusswb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecOpusSwb = 1;
                            app.savedOpusSwb = 1;
                            engine.log(3, "WARNING," + "disabling codecOPUSSWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecOPUSSWB encode");
                        }
                    }
                }
            }
            // G.722.1 has no saved copy, so only the live field is lowered.
            if (app.codecG7221 > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1014),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_g7221",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecG7221 = 1;
                            engine.log(3, "WARNING," + "disabling codecG7221 because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecG7221 encode");
                        }
                    }
                }
            }
            if (app.codecG7221Uwb > 1)
            {
                if (2 == app.getIntSetting("codecencodecputime" + app.intToStr(-1015),0))
                {
                    if ((app.cpuGuard >= 2) || (app.getIntSetting("use_g7221uwb",0) <= 1))
                    {
                        if (app.cpuGuard > 0)
                        {
                            app.codecG7221Uwb = 1;
                            engine.log(3, "WARNING," + "disabling codecG7221UWB because previous high load on encode");
                        }
                        if (app.cpuReport > 0)
                        {
                            app.reportIssue("HIGHLOAD,high cpu load at previous codecG7221UWB encode");
                        }
                    }
                }
            }
        }

        // no codec left enabled: fall back to the default codecs
        if ((app.codecIlbc<2)
            && (app.codecBackup<2)
            && (app.codecDefault<2)
            && (app.codecG729<2)
            && (app.codecSpeex<2)
            && (app.codecOptional<2)
            && (app.codecSpeexWb<2)
            && (app.codecSpeexUwb<2)
            && (app.codecOpus<2)
            && (app.codecOpusWb<2)
            && (app.codecOpusUwb<2)
            && (app.codecOpusSwb<2)
            && (app.codecG7221<2)
            && (app.codecG7221Uwb<2)
        )
        {
            // Values below 2 count as not enabled, so after downgrades every codec at 1 makes the
            // default codec 2 and the backup at least 1.
            app.codecDefault = 2;
            if (app.codecBackup<1)
            {
                app.codecBackup = 1;
            }
        }
        }
        catch (Throwable t)
        {
            // A failure skips the remaining gating, but autoApply below still runs.
            app.logError(3, "init 0002", t);
        }

        if (app.autoApply)
        {
            // Pushes the computed settings to the engine only when autoApply is set.
            engine.applySettings();
        }
    }

/**
 * Applies configuration settings to the phone account.
 */
    /**
     * Executes automatic actions based on configuration settings.
     * This includes credentials, the auto-dial destination, preset account values, a delayed task and the init event.
     */
    public final void runAutoActions() {
        // Process webphone app URL and identity settings
        try {

            // SIP identity settings fall back to their current values.
            AppContext acc = this.settings;
            AppContext.webphoneAppUrl = acc.getSetting("wphoneappurl", AppContext.webphoneAppUrl, true);
            acc.realm = acc.getSetting("realm", acc.realm, true);
            acc.privacy = acc.getSetting("privacy", acc.privacy, true);
            acc.pReferredIdentity = acc.getSetting("p_referred_identity", acc.pReferredIdentity, true);
            acc.pAssertedIdentity = acc.getSetting("p_asserted_identity", acc.pAssertedIdentity, true);
            acc.remotePartyId = acc.getSetting("remote_party_id", acc.remotePartyId, true);
            acc.md5 = acc.getParam("md5");

            // The MD5AUTH placeholder counts as no MD5 hash.
            if (acc.md5.equalsIgnoreCase("MD5AUTH")) acc.md5 = "";
            acc.getSetting("webphonetojs", "webphonetojs", true);

            // The password stays empty when an MD5 hash is configured
            String atxt2 = "";
            // password, then f83bgg63sp override; the placeholder pair is cleared, decoding
            // applies when enabled, and empty keeps the engine password.
            if (acc.md5.length() <= 0) {
                String atxt = acc.getSetting("password", acc.defaultPassword, true);
                atxt2 = acc.getSetting("f83bgg63sp", atxt, true).trim();

                if (atxt2 != null && atxt2.equals("PASSWORD") && acc.getParam("username").equals("USERNAME")) {
                    atxt2 = "";
                }

                if (atxt2 != null) atxt2 = atxt2.trim();
                if (acc.passwordEncodingMode > 0) atxt2 = acc.decodePassword(atxt2);
                if (atxt2 == null || (atxt2 + "").length() < 1) atxt2 = this.account.password;
            }
            this.account.password = atxt2;
        } catch (Throwable tttv3) {
            // Ignore errors in external configuration parsing
        }

        // Determine and process auto-dial destination
        try {
            // Start mode 1 resolves to 2 when auto start is enabled, else 3.
            if (this.settings.autoStartMode == 1) {
                if (this.settings.autoStartEnabled) this.settings.autoStartMode = 2;
                else this.settings.autoStartMode = 3;
            }

            // Target order: engine target, callDestination, callto, destination, to, nwn7a3plgt; a
            // non-empty target sets hasAutoCall, which this method never clears.
            String adest = this.account.destination;
            if (this.settings.callDestination.length() > 0) adest = this.settings.callDestination;
            adest = this.settings.getSetting("callto", adest, true);
            adest = this.settings.getSetting("destination", adest, true);
            adest = this.settings.getSetting("to", adest, true);
            adest = this.settings.getSetting("nwn7a3plgt", adest, true);

            if (adest.length() > 0) this.account.hasAutoCall = true;
            this.account.setDestination(adest);
        } catch (Throwable tttv2) {
            // Ignore errors in auto-dial configuration
        }

        // Apply preset account configuration to the account.
        try {
            // A preset server applies unless keepExistingServer is set and the engine already has
            // one; a preset username sets both user and auth user.
            if ((AppContext.presetServer.length() > 0) && (!this.settings.keepExistingServer || this.account.server.length() < 1)) {
                this.account.setServer(AppContext.presetServer, 4);
            }

            if (AppContext.presetUsername.length() > 0) {
                this.account.setUsername(AppContext.presetUsername);
                this.account.setAuthUsername(AppContext.presetUsername);
            }

            if (AppContext.presetPassword.length() > 0) {
                this.account.password = AppContext.presetPassword;
            }

            if (AppContext.presetDestination.length() > 0) {
                this.account.setDestination(AppContext.presetDestination);
            }

        } catch (Throwable tttvv) {
            // Ignore errors in account configuration
        }

        // Initiate delayed startup tasks.
        try {
            // Created with code 46 on every run; the object is not kept.
            new DelayedTask(this.settings, 46);
        } catch (Throwable ttttv3) {
            // Ignore errors in delayed task creation
        }

        try {
            this.account.log(3, "EVENT," + AppContext.appName + " init finished2");

            // States 2 to 4 are kept, so 3 from a failed load survives; others become 2, e.g. 1 or
            // 7 give 2.
            if (this.account.initState < 2 || this.account.initState >= 5) {
                this.account.initState = 2;
            }
        } catch (Throwable ttyb) {
            this.settings.logError(2, "phone.autoactions", ttyb);
        }
    }
}
