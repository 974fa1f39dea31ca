package app.audio;
import java.util.Locale;

public final class AccountInitializer {
  public boolean instanceRegistered = false;
  public boolean initStarted = false;

  public AudioEngine account;

  public AppContext settings;

  public AccountInitializer(AudioEngine account, AppContext settings) {
    this.account = account;
    this.settings = settings;
  }

  /**
   * Создание класса упрвления объектами и изменение на инициализированное состояние.
   */
  public final void initialize() {
    try {

      // Guard against re-entry: a second call on the same instance returns at once, so
      // initialization runs only once per AccountInitializer.
      if (initStarted) {
        return;
      }

      // Пометка о том что инициализация началась
      this.initStarted = true;

      // The ready flag stays false for the whole sequence and is set back to true only at the end,
      // even if steps in between throw.
      if (this.settings != null) {
        this.settings.ready = false;
      }
    } catch (final Throwable e) {
      // If settings is null here, this handler throws a NullPointerException out of initialize,
      // because the catch itself dereferences settings.
      this.settings.logThrowable(5, "phone.OnInitInnn000", e);
    }


    // Обнаружение активного потока
    if (this.account != null && this.account.maintThread != null) {
      this.account.writeLog(3, "EVENT, (warn) maint thread is not null on init a");
    }

    // Инициализация основного объекта настроек
    try {
      this.initCore();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn1", e);
    }
    try {
      this.loadConfig();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn2", e);
    }

    try {
      this.load();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn3", e);
    }
    try {
      this.initialize2();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn4", e);
    }
    try {
      this.applyConfig();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn5", e);
    }
    try {
      this.applyCodecSettings();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn6", e);
    }
    try {
      this.runAutoActions();
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.OnInitInnn7", e);
    }
    // Отметка о готовности и подсчёт экземпляров в одном загрузчике классов
    try {
      // Publishes this context as the static current one even when earlier steps failed, since
      // those failures were only logged.
      this.settings.ready = true;
      AppContext.current = this.settings;
      // instanceCount is static, so it counts initializers across the whole class loader.
      // instanceRegistered keeps one object from counting twice. A count above 1 is logged at
      // level 2 and a single instance only at level 5.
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
      this.account.writeLog(5, ("EVENT,on init already done " + Integer.toString(this.account.initState)));
      return;
    } else if (this.account.initState < 1 || this.account.initState >= 5) {
      this.account.initState = 1;
    }

    // Создание общего контекста, если его ещё нет
    try {
      // settings is created here only when the constructor received null. If creation throws, the
      // following registerThread call fails with a NullPointerException, which initialize logs
      // under its initCore tag.
      if (this.settings == null) {
        this.settings = new AppContext(this.account.context);
        this.account.appContext = this.settings;
        this.settings.attach(this.account);
        this.account.writeLog(4, "EVENT,common initialized1");
      }
    } catch (final Throwable e) {
      AppContext.logStaticError("ERROR: err424", e);
    }

    this.settings.registerThread("wmain");


    this.account.writeLog(5, "EVENT,on init");

    try {
      if (this.account.locale == null) {
        this.account.locale = Locale.getDefault();
      }
    } catch (final Throwable e) {
      this.settings.logThrowable(5, "phone.setlocaledef", e);
    }

    try {
      // The array has six slots but only indices 1 to 4 are cleared in the loop; slots 0 and 5
      // keep Java's default zero.
      this.account.counters = new int[6];
      for (int i = 1; i <= 4; i++) {
        this.account.counters[i] = 0;
      }
    } catch (final Throwable e) {
    }

    this.settings.getClass();
  }

  public final void loadConfig() {
    // Each read passes the current value as the default, so a missing key leaves the existing
    // value. A negative handleExceptions is forced to 1, while 0 stays 0.
    AppContext.handleExceptions = this.settings.getIntSetting("handleexceptions", AppContext.handleExceptions);
    AppContext.changeSystemSettings = this.settings.getIntSetting("changesystemsettings", AppContext.changeSystemSettings);
    if (AppContext.changeSystemSettings == 0) {
      AppContext.disableSystemSettingsChanges();
    }
    if (AppContext.handleExceptions < 0) {
      AppContext.handleExceptions = 1;
    }

    this.settings.singleInstance = this.settings.getBooleanSetting("singleinstance", this.settings.singleInstance);

    this.settings.autoConfigSave = this.settings.getIntSetting("autocfgsave", this.settings.autoConfigSave);

    boolean reset = false;
    final String str = this.settings.getStringSetting("resetsettings", "");
    reset = this.settings.parseBoolean(str, reset);
    AppContext.configVersion = this.settings.getIntSetting("configversion", AppContext.configVersion);
    AppContext.prevConfigVersion = this.settings.getIntSetting("prevconfigversion", AppContext.prevConfigVersion);
    // A change of configversion writes the new value back as prevconfigversion, so the reset fires
    // once per change. It fires only when the new version is positive, and resetSettings runs only
    // if autoConfigSave is positive. Example: prev 3 and current 4 give reset true; current 0
    // gives no reset but is still stored.
    if (AppContext.prevConfigVersion != AppContext.configVersion) {
      if (AppContext.configVersion > 0) {
        reset = true;
      }
      this.settings.saveIntSetting("prevconfigversion", AppContext.configVersion);
    }

    if (reset && this.settings.autoConfigSave > 0) {
      this.settings.resetSettings(true, true, 20);
    }

    String cfgName = this.settings.normalizePath(this.settings.getStringSetting("configfilename", ""));
    if (cfgName.length() > 0) {
      this.settings.configFileName = cfgName;
      // The extended name is computed first and then used as the default for configfilenameex, so
      // an explicit configfilenameex wins over the derived one.
      cfgName = this.settings.getExtendedFileName(cfgName);
      cfgName = this.settings.getStringSetting("configfilenameex", cfgName);
      this.settings.configFileNameEx = this.settings.normalizePath(cfgName);
    }

    AppContext.passPhrase = this.settings.getStringSetting("passPhrase", AppContext.passPhrase);

    String userdirectory = this.settings.expandPath(this.settings.getStringSetting("userdirectory", this.settings.userDirectory));
    userdirectory = this.settings.normalizePath(userdirectory);
    // An empty userdirectory keeps the previous user and current directory. The short directory,
    // storage and log paths are assigned even when empty; directories are created only for
    // non-empty storage and log paths.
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

      // canopenlogview is read first and logview second with it as the default, so logview
      // overrides when both are present.
      AppContext.logView = this.settings.getIntSetting("canopenlogview", AppContext.logView);
      AppContext.logView = this.settings.getIntSetting("logview", AppContext.logView);
      AppContext.maxLogLevel = this.settings.getIntSetting("maxloglevel", AppContext.maxLogLevel);
      AppContext.minLogLevel = this.settings.getIntSetting("minloglevel", AppContext.minLogLevel);
      this.settings.logLevel = this.settings.getIntSetting("loglevel", this.settings.logLevel);

      AppContext.useLoggerThread = this.settings.getIntSetting("useloggerthread", AppContext.useLoggerThread);

      this.settings.logPolling = this.settings.getIntSetting("logpolling", this.settings.logPolling);

      this.settings.updateSettings();

      AppContext.extClockDiff = this.settings.getLongSetting("extclockdiff", AppContext.extClockDiff);


      AppContext.fromExe = this.settings.getBooleanSetting("fromexe", AppContext.fromExe);


      String s = "";

      // If the platform string is empty, the platform flags keep their prior values. Service
      // variants set isService, and the Unix-style ones also set isUnixService, before the port
      // selection below reads them.
      s = this.settings.getStringSetting("platform", s).toLowerCase(AppContext.caseLocale).trim();
      if (s.length() > 0) {
        this.settings.getClass();
        AppContext.platform = s;
        if (s.equals("web")) {
          AppContext.isWeb = true;
          AppContext.isDesktop = false;
        } else if (s.equals("desktop") || s.equals("windesktop") || s.equals("winservice") || s.equals("winsdk") || s.equals("linmacservice") || s.equals("macservice") ||
            s.equals("linservice") || s.equals("linwinservice")) {
          AppContext.isWeb = false;
          AppContext.isDesktop = true;
        }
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
        this.account.writeLog(5, "EVENT, wpapiconnectport set to i1 " + AppContext.intToString(this.settings.apiConnectPort));
      } else if (AppContext.isSdk) {
        this.settings.apiListenPort = 18622;
        this.settings.apiPublicPort = 18622;
        this.settings.apiConnectPort = 18621;
        this.account.writeLog(5, "EVENT, wpapiconnectport set to na " + AppContext.intToString(this.settings.apiConnectPort));
        this.settings.apiState = 0;
      } else if (AppContext.isService) {


        this.settings.apiListenPort = 18522;
        this.settings.apiPublicPort = 18522;
        this.settings.apiConnectPort = 18521;
        // This check can match only when isService was already set from an earlier run, since
        // every Unix-style name in it was handled by the first branch when this platform string
        // was parsed.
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

      // A log level above 9 turns on JSSE and HttpURLConnection debug output through system
      // properties, which affects the whole JVM.
      if (this.settings.logLevel > 9) {
        AppContext.setSystemProperty("javax.net.debug", "all");
        AppContext.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
      }

      if (this.settings.logLevel > 7) {
        AppContext.verboseLogging = true;
      }
      // The log level sets the default for canLogToFile: below 2 turns it off, above 4 turns it
      // on, and 2 to 4 leave it as is. The explicit canlogtofile setting read afterwards overrides
      // this default.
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

      this.settings.canLogToFile = this.settings.getIntSetting("canlogtofile", this.settings.canLogToFile);

      this.account.initLogFrame();
    } catch (final Throwable e) {
      this.settings.logException(1, "phone.wp.logframe", e);
    }

    try {
      this.settings.setLocale(this.settings.getStringSetting("locale", ""));
      this.settings.setLanguage(this.settings.getStringSetting("language", ""));

      // languageIndex -1 marks that neither a language index nor a language name was set.
      if ((AppContext.languageIndex < 1) && (AppContext.language.length() < 1)) {
        AppContext.languageIndex = -1;
      }
    } catch (final Throwable e) {
      this.settings.logException(2, "phone.lang", e);
    }


    try {
      if (this.account.maintThread != null) {
        this.account.writeLog(3, "EVENT, (warn) maint thread is not null on init b");
      }
    } catch (final Throwable e) {
    }

    this.settings.autoConfigSave = this.settings.getIntSetting("autocfgsave", this.settings.autoConfigSave);

    this.account.writeLog(3, ("EVENT," + AppContext.appName) + (" init (from  " + Integer.toString(this.account.initSource)) + (" loglevel is " + AppContext.intToString(this.settings.logLevel)) + ")");

    // Server address priority is serveraddress_orig, which defaults to the built-in default, then
    // serveraddress_user, then serveraddress. Only a non-empty result is applied.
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

    // upperserveraddress is read first and upperserver second, so upperserver wins. Both are
    // lower-cased and trimmed.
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

    // Fallbacks fill the empty one from the other: upper server from the domain or else the IP,
    // then the domain from the upper server.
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

    // Both the fawlocalip and favlocalip keys are read; the second wins when both are present.
    this.settings.favLocalIp = this.settings.getStringSetting("fawlocalip", this.settings.favLocalIp);
    this.settings.favLocalIp = this.settings.favLocalIp.trim();
    this.settings.favLocalIp = this.settings.getStringSetting("favlocalip", this.settings.favLocalIp);
    this.settings.favLocalIp = this.settings.favLocalIp.trim();

    this.settings.localSdpIp = this.settings.getStringSetting("localsdpip", this.settings.localSdpIp);
    this.settings.localSdpPort = this.settings.getIntSetting("localsdpport", this.settings.localSdpPort);
    this.settings.localIp = this.settings.getStringSetting("localip", this.settings.localIp);
    this.settings.localIp = this.settings.localIp.trim();
    this.settings.setLocalIp(this.settings.localIp);

    this.settings.bindToLocalIp = this.settings.getIntSetting("bindtolocalip", this.settings.bindToLocalIp);
    this.settings.bindIp = this.settings.getStringSetting("bindip", this.settings.bindIp);
    this.settings.handleSipAlg = this.settings.getIntSetting("handlesipalg", this.settings.handleSipAlg);

    // The JVM network preference properties set the starting values, and the explicit settings
    // read after them override those values.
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
    this.settings.hasIpv6 = this.settings.getBooleanSetting("enableipv6", this.settings.hasIpv6);
    this.settings.hasIpv6 = this.settings.getBooleanSetting("hasipv6", this.settings.hasIpv6);
    this.settings.hasIpv4 = this.settings.getBooleanSetting("hasipv4", this.settings.hasIpv4);
    this.settings.preferIpv = this.settings.getIntSetting("preferipv", this.settings.preferIpv);
    this.settings.listenOnIpv6 = this.settings.getBooleanSetting("listenonipv6", this.settings.listenOnIpv6);
    this.settings.ipvDualStack = this.settings.getBooleanSetting("ipvdualstack", this.settings.ipvDualStack);
    this.settings.cropIpv6ScopeId = this.settings.getBooleanSetting("cropipv6scopeid", this.settings.cropIpv6ScopeId);

    // The checked flags are cleared so configureInet re-evaluates IPv4 and IPv6 availability, with
    // mode 2, using the raw string values.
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

    // autoProvisioning reduces to 0 or 3. It becomes 3 if it is above 3, or above 1 with an FTP
    // address, or positive with a provisioning string; otherwise 0. Example: 1 with an empty
    // provisioning string gives 0.
    if (this.settings.autoProvisioning > 3 || ((this.settings.autoProvisioning > 1) && (this.settings.ftpAddress.length() > 0))) {
      this.settings.autoProvisioning = 3;
    } else if (this.settings.autoProvisioning <= 0 || this.settings.ftpAutoProvisioning.length() <= 0) {
      this.settings.autoProvisioning = 0;
    } else {
      this.settings.autoProvisioning = 3;
    }


    // loadContacts reduces to 4, or to at most 1. It becomes 4 if it is above 4, or above 2 with
    // an FTP address, or at least 2 with a contacts string; otherwise values above 1 drop to 1 and
    // 1 or less stay unchanged.
    if (this.settings.loadContacts > 4 || ((this.settings.loadContacts > 2) && (this.settings.ftpAddress.length() > 0))) {
      this.settings.loadContacts = 4;
    } else if (this.settings.loadContacts <= 1 || this.settings.ftpContacts.length() <= 0) {
      if (this.settings.loadContacts > 1) {
        this.settings.loadContacts = 1;
      }
    } else {
      this.settings.loadContacts = 4;
    }

    this.settings.updateSettings();

    this.account.loadSettings();

    this.settings.ed137 = this.settings.getIntSetting("ed137", this.settings.ed137);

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
    // A non-empty static override replaces any configured server address, and the last saved value
    // is used only if the address is still empty.
    if (AppContext.serverAddressOverride.length() > 0) {
      this.account.serverAddress = AppContext.serverAddressOverride;
    }

    if (this.account.serverAddress.length() < 1) {
      this.account.serverAddress = this.settings.loadLastValue("lastserveraddress");
    }
    boolean conflag = false;
    // When credentials were provided and a user or auth name is already set, the stored user name,
    // auth name and display name are not restored. The password and call target are still restored
    // whenever they are empty.
    if (this.account.userName.length() >= 1 || this.account.authUserName.length() >= 1) {
      conflag = true;
    }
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
      this.settings.startCount++;

      // Counters reset on every 101st start or after more than 30 subscribe failures, only when
      // resetting is enabled. Example: startCount 202 resets; 203 does not.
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

        if (this.settings.tunnelEnabled && this.settings.tunnel != null) {
          this.settings.tunnel.reset();
        }

        this.account.lastResetTime = AppContext.now();

      }
    } catch (final Throwable e) {
      this.settings.logException(1, "jbinit", e);
    }


  }

}
