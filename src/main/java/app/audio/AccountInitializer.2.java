package app.audio;

import java.nio.charset.Charset;

/**
 * Copies configuration values into the account, the shared settings object and static AppContext
 * fields. Almost every read passes the current value as the default, so a missing key leaves the
 * field as it was. When several keys feed one field, they are read in sequence and the last key
 * present wins.
 */
public final class AccountInitializer {

    public AppContext settings;
    public boolean initStarted = false;
    public Account account;

    /**
     * Each section has its own try block, so a failure in one section does not stop the sections
     * after it. Inside a block, the first exception skips every assignment that follows it in that
     * block. Only the last block records the failure by setting initState to 3.
     */
    public final void load() {
        int sel;

        try {
            // With a null settings reference, the else branch throws on settings.getString. The
            // empty catch below swallows that, so the compact fields keep their previous values.
            if ((settings != null) && (settings.compactDefault == true)) {
                account.compact = Boolean.valueOf(settings.getString("compact", "true"));
            } else {
                account.compact = Boolean.valueOf(settings.getString("compact", "false"));
            }

            // The effective flag starts as a copy of the configured one, so the configured choice
            // survives even when the restriction below turns the effective flag off.
            account.compactEffective = account.compact;

            if ((AppContext.isRestricted == true)) {
                account.compactEffective = false;
            }

        } catch (Throwable exc) {}

        try {
            // The result is discarded. This call does not change serverAddress. It only reads the
            // key.
            settings.getString("serveraddress", AppContext.serverAddress);

            settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
            settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);

            settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
            AppContext.fastEncryptKey = settings.getString("fastencryptkey", AppContext.fastEncryptKey);

            // Key data is derived after the key string has been read, so it always matches the
            // latest fastencryptkey value. Swapping these two lines would derive it from the old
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

            // An absent register key yields "". That falls to the credential-guessing branch
            // below, unlike an explicit false or true.
            String regdata = settings.getString("register", "");
            boolean autoReg = settings.toBoolean(regdata, false);

            // A truthy register value raises both modes to at least 1. A mode that is already
            // higher, such as 2, is kept.
            if ((autoReg == true)) {
                if (account.registerMode < 1) {
                    account.registerMode = 1;
                }

                if (settings.registerMode < 1) {
                    settings.registerMode = 1;
                }
            } else {
                // Any other value clears both modes here first. The literal checks and the
                // credential checks below can raise them again.
                account.registerMode = 0;
                settings.registerMode = 0;
            }

            // The literals "false" and "0" disable registration and also clear mustConnect. A
            // later mustconnect key can still set mustConnect again.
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
                // Reached for an empty register value or any value other than the four literals.
                // Registration then depends on whether usable credentials can be found.
                settings.credentialState = 0;
                // The username comes from the first source that gives a non-empty value: account
                // username, then SIP username, then the configuration keys in the order below.
                // Every later lookup is skipped once one succeeds.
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


                // The remaining keys are nested under one check, so they are tried only while the
                // name is still empty. Each nested check stops the chain at the first non-empty
                // value.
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

                    // The user and usr values are used as stored, without decodeValue, unlike the
                    // other username keys.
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

                // Marks the password state as unknown before the password lookup.
                settings.passwordState = -1;

                // The password follows the same first-non-empty order. The defaultPassword value
                // only seeds the first lookup.
                String password = settings.getString("password", settings.defaultPassword);
                password = settings.decodeValue(password);

                if (password.length() < 1) {
                    password = settings.getString("sippassword", password);
                    password = password.trim();
                    password = settings.decodeValue(password);
                }

                // Like user and usr above, the pwd value is not passed through decodeValue.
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

                // Unrestricted builds decide registration from the credentials. Restricted builds
                // take the else branch, which clears any mode below 2.
                if ((AppContext.isRestricted == false)) {
                    boolean changeDigestAuth = false;

                    // A stored MD5 password paired with a real username enables registration even
                    // when the plain password is empty. "USERNAME" and "MD5AUTH" count as unfilled
                    // placeholders.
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

                    if (changeDigestAuth == false) {
                        // Plain credentials enable registration only when both are non-empty. The
                        // pair is rejected only if both are the literal placeholders USERNAME and
                        // PASSWORD. A single placeholder value still passes.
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
                            // Without usable credentials, modes below 2 drop to 0. Mode 2 and
                            // above survive here.
                            if (account.registerMode < 2) {
                                account.registerMode = 0;
                            }

                            if (settings.registerMode < 2) {
                                settings.registerMode = 0;
                            }
                        }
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

            // The account mode is the final authority. Settings is overwritten with it even when
            // the two were raised differently above.
            settings.registerMode = account.registerMode;

            account.capabilityRequest = Boolean.valueOf(settings.getString("capabilityrequest", "false"));
            account.natKeepAlive = Boolean.valueOf(settings.getString("natkeepalive", "false"));
        } catch (Throwable exc) {
        }

        try {
            // The key string is read exactly as written here. Configuration has to use the same
            // spelling for this value to load.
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

            // The rewrite rules start from the built-in filters. Each of the three keys in turn
            // replaces the whole value when present, so numrewriterules has the final word.
            settings.numberRewriteRules = settings.getDefaultFilters();
            settings.numberRewriteRules = settings.getString("filters", settings.numberRewriteRules).trim();
            settings.numberRewriteRules = settings.getString("numpxrewrite", settings.numberRewriteRules).trim();
            settings.numberRewriteRules = settings.getString("numrewriterules", settings.numberRewriteRules).trim();

            settings.numberRewriteRulesAdv = settings.getString("numrewriterulesadv", settings.numberRewriteRulesAdv).trim();

            // Logged only at level 5 and above, and only when at least one rule string is
            // non-empty.
            if ((settings.logLevel >= 5) && ((settings.numberRewriteRules.length() > 0) || (settings.numberRewriteRulesAdv.length() > 0))) {
                account.log(5, "EVENT, number rewrite rules: " + settings.numberRewriteRules
                        + " / " + settings.numberRewriteRulesAdv);
            }

            settings.blacklist = settings.getString("blacklist", settings.blacklist).trim();
            settings.whitelist = settings.getString("whitelist", settings.whitelist).trim();
            settings.blockMode = settings.getInt("blockmode", settings.blockMode);
            settings.mediaEncHeader = settings.getString("mediaenchext", settings.mediaEncHeader).trim();

            AppContext.brandId = settings.getInt("brandid", AppContext.brandId);
            // Branding is applied right after brandid is read, so brand-derived defaults are in
            // place before the brand name keys further down.
            settings.applyBrand();

            // Presence values of 3 and above are fixed and cannot be changed from configuration.
            // Lower values may be replaced.
            if (AppContext.enablePresence < 3) {
                AppContext.enablePresence = settings.getInt("enablepresence", AppContext.enablePresence);
            }

            // -1 is turned into 1 before the SIP presence lookup below, so that lookup sees an
            // enabled value.
            if (AppContext.enablePresence == -1) {
                AppContext.enablePresence = 1;
            }

            settings.enablePresenceSip = settings.getInt("enablepresencesip", settings.enablePresenceSip);

            if ((AppContext.enablePresence == 1) || (AppContext.enablePresence == -1)) {
                // A per-key override of SIP presence. The key name is built from the normalised
                // value of parameter 75149.
                settings.enablePresenceSip = settings.getInt("enablepresencesip_" + settings.normalizeKey(settings.getParam(75149)), settings.enablePresenceSip);
            }

            // Same rule as presence: BLF values of 3 and above are fixed.
            if (AppContext.enableBlf < 3) {
                AppContext.enableBlf = settings.getInt("enableblf", AppContext.enableBlf);
            }

            String sn = settings.getString("systemusername", "").trim();

            // The system username is stored and persisted only when it is non-empty, differs from
            // the current value, and is not the USERNAME placeholder. That avoids a save on every
            // load.
            if (((sn.length() > 0) && (!AppContext.systemUsername.equals(sn))) && (!sn.equals("USERNAME"))) {
                AppContext.systemUsername = sn;
                settings.saveString("systemusername", sn);
            }

            settings.jTime = settings.getString("jtime", settings.jTime);
            // Hour and minute default to -1, not to their previous values. A schedule is set up
            // only when jmin is present and zero or more.
            settings.jHour = settings.getInt("jhour", -1);
            settings.jMin = settings.getInt("jmin", -1);

            if (settings.jMin >= 0) {
                settings.setupScheduledTime();
            }

            AppContext.packageName = settings.getString("packagename", AppContext.packageName).trim();

            AppContext.fcmClientId = settings.getString("fcmclientid", AppContext.fcmClientId).trim();
            AppContext.fcmGateway = settings.getString("fcmgateway", AppContext.fcmGateway).trim();

            // -5 means the push state has not been loaded yet, so the stored value is read only
            // once.
            if ((AppContext.lastHasFcm == -5)) {
                AppContext.lastHasFcm = settings.getInt("lasthasfcm", AppContext.lastHasFcm);
            }

            // Push settings are applied when forcing is on or push has not been configured yet.
            // The empty branch leaves an existing push setup untouched.
            if ((settings.forcePushSettings == false) && (settings.pushConfigured == true)) {
            } else {
                settings.setPushNotifications(settings.getInt("pushnotifications", AppContext.pushNotifications), 7);
            }

            AppContext.brandName = settings.getString("brandnamestr", AppContext.brandName).trim();

            // brandname is read after brandnamestr, so it wins when both are present.
            AppContext.brandName = settings.getString("brandname", AppContext.brandName).trim();

            AppContext.licenseId = settings.getString("licenseid", AppContext.licenseId).trim();
            AppContext.tunnelServerAddress = settings.getString("tunnelserveraddress", AppContext.tunnelServerAddress).trim();
            // preconfig_serveraddress replaces the server address from the earlier section
            // whenever it is present.
            AppContext.serverAddress = settings.getString("preconfig_serveraddress", AppContext.serverAddress).trim();
            settings.opusExt = settings.getString("opusext", settings.opusExt).trim();
            settings.dropDuplicatePackets = settings.getInt("dropduplicatepackets", settings.dropDuplicatePackets);

            String tmpPresence = settings.getString("lastpresence", settings.lastPresence);

            if (tmpPresence.length() > 0) {
                settings.lastPresence = tmpPresence;

                if (!tmpPresence.equalsIgnoreCase("invisible")) {
                    settings.invisibleSince = 0;
                } else {
                    settings.invisibleSince = AppContext.now();
                }
            }

            settings.proxyUsername = settings.getString("proxyusername", settings.proxyUsername).trim();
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

            // A positive opusallpayload assigns one payload number to all four Opus variants and
            // overrides the per-variant keys read above. Zero or a negative value leaves them as
            // they are.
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

            // The protocol prefix always ends with ':' when it is non-empty. For example, "sips"
            // becomes "sips:". An empty value stays empty.
            if (AppContext.sipProto.length() > 0) {
                if (AppContext.sipProto.charAt(AppContext.sipProto.length() - 1) != ':') {
                    AppContext.sipProto += ":";
                }
            }

            // The IMS values are read only when either key is present. ims3gpp is read after
            // ims3gp, so it wins when both are given.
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

            // When SMS over IMS is on, unset (negative) chat defaults are set to 0. The
            // sendchatiscomposing and offlinechat keys read later can still override them.
            if (((AppContext.ims3gppSms > 0) && (AppContext.sendChatIsComposing < 0))) {
                AppContext.sendChatIsComposing = 0;
            }

            if ((AppContext.ims3gppSms > 0) && (AppContext.offlineChat < 0)) {
                AppContext.offlineChat = 0;
            }

            AppContext.sendChatIsComposing = settings.getInt("sendchatiscomposing", AppContext.sendChatIsComposing);

            AppContext.enable3pcc = settings.getInt("3pcc", AppContext.enable3pcc);
            AppContext.enable3pcc = settings.getInt("enable_3pcc", AppContext.enable3pcc);

            // Values above 1 need feature level 40. Otherwise the value is capped at 1 and a
            // license warning is logged.
            if ((AppContext.enable3pcc > 1) && (AppContext.featureLevel < 40)) {
                AppContext.enable3pcc = 1;
                settings.logWarning("WARNING, 3PCC " + settings.licenseInfo);
            }

            settings.tlsVersion = settings.getString("tlsversion", settings.tlsVersion).trim();

            settings.transportSetting = settings.getInt("itransport", settings.transportSetting);
            // transport wins over itransport when both are present.
            settings.transportSetting = settings.getInt("transport", settings.transportSetting);
            sel = settings.transportSetting;

            // Fallback order for the transport number: configured value, then default, then the
            // current value, then 0 (UDP). A negative value at any step moves on to the next
            // source.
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

            // Transport 2 (TLS) needs feature level 40 and otherwise drops to 1 (TCP).
            if ((settings.transport == 2) && (AppContext.featureLevel < 40)) {
                settings.transport = 1;
                settings.logWarning("WARNING, TLS " + settings.licenseInfo);
            }

            // A textual transport name overrides the numeric result above and also updates
            // transportSetting. Matching is case-insensitive, and any other text leaves the
            // numeric result in place.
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
            // The configured media-encryption value is kept separately, so later runtime changes
            // to mediaEncryption can be compared with it.
            settings.configuredMediaEncryption = settings.mediaEncryption;
            settings.strictSrtp = settings.getInt("strictsrtp", settings.strictSrtp);
            settings.permissiveSrtpDecode = settings.getInt("permissivesrtpdecode", settings.permissiveSrtpDecode);
            settings.srtpSuite = settings.getString("srtp_suite", settings.srtpSuite);
            settings.canCreateMultipleTcpClients = settings.getInt("cancreatemultipletcpclients", settings.canCreateMultipleTcpClients);

            settings.autoTransportUdpPacketLoss1 = settings.getInt("autotransport_udppacketloss1", settings.autoTransportUdpPacketLoss1);
            settings.autoTransportUdpPacketLoss2 = settings.getInt("autotransport_udppacketloss2", settings.autoTransportUdpPacketLoss2);

            settings.translateMode = settings.getInt("translatemode", settings.translateMode);
            settings.udpReadTimeout = settings.getInt("udpreadtimeout", settings.udpReadTimeout);
            AppContext.showServerInput = settings.getInt("showserverinput", AppContext.showServerInput);
            AppContext.autoProvisioning = settings.getInt("autoprovisioning", AppContext.autoProvisioning);

            // 1 is resolved here into a fixed value: 0 (hidden) when a preset server address
            // exists, 2 otherwise.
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

            // The SSID is marked as matched only when a local code is set and the configured value
            // equals it, ignoring case and surrounding spaces.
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
            // serveraddressfirst is used only when directserveraddress is empty.
            if (AppContext.directServerAddress.length() < 1) {
                AppContext.directServerAddress = settings.getString("serveraddressfirst", "").trim();
            }

            settings.audioDeviceIn = settings.getString("audiodevicein", settings.audioDeviceIn).trim();
            settings.audioDeviceOut = settings.getString("audiodeviceout", settings.audioDeviceOut).trim();
            settings.audioDeviceRing = settings.getString("audiodevicering", settings.audioDeviceRing).trim();
            settings.profileStatusText = settings.getString("profilestatustext", settings.profileStatusText).trim();

            settings.changeCodecForConf = settings.getInt("changecodecforconf", settings.changeCodecForConf);
            settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange", settings.allowRuntimeCodecChange);

            // Connection types 3 to 5 without a direct server address switch to proxy mode 2. They
            // also turn STUN off unless it is 5. The STUN keys read right after this can turn it
            // back on.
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
            // Four keys feed useStun, and fast_stun is read last, so it wins.
            AppContext.useStun = settings.getInt("fast_stun", AppContext.useStun);

            // Values above 5 fall back to 2.
            if ((AppContext.useStun > 5)) {
                AppContext.useStun = 2;
            }

            // The account STUN keys default to 1. Only an explicit value below 1 disables RTP
            // STUN, and the rtpstun keys read next can enable it again.
            int sipStunEnabled = account.getInt("usestun", 1);
            sipStunEnabled = account.getInt("use_stun", sipStunEnabled);
            sipStunEnabled = account.getInt("use_fast_stun", sipStunEnabled);
            sipStunEnabled = account.getInt("fast_stun", sipStunEnabled);

            if (sipStunEnabled < 1) {
                AppContext.rtpStun = 0;
            }

            AppContext.rtpStun = settings.getInt("rtpstun", AppContext.rtpStun);
            AppContext.rtpStun = settings.getInt("use_rtpstun", AppContext.rtpStun);

            // In mode 1, RTP STUN is turned off (-1) when parameter 45562 is a LAN address, or
            // when parameter 45563 is on the same subnet as its resolved address.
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
            // use_fast_ice is read last among the three keys that feed p2pRtp, so it wins.
            AppContext.p2pRtp = settings.getInt("use_fast_ice", AppContext.p2pRtp);

            AppContext.p2pRtpEncrypt = settings.getInt("p2prtpencryt", AppContext.p2pRtpEncrypt);

            if ((AppContext.p2pRtp < 1)) {
                settings.log(5, "EVENT, not using p2prtp");
            }

            settings.aqTest = settings.getInt("aqtest", settings.aqTest);

            // A positive aqtest turns off both P2P RTP and STUN, overriding every key above.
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
            settings.checkSystemHttpProxy = settings.getInt("checksystemhttpproxy", settings.checkSystemHttpProxy);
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
            // The fallback here is disableWbForPstn, not the current detectLanPeers value.
            settings.detectLanPeers = settings.getInt("detectlanpeers", settings.disableWbForPstn);
            settings.disableWbOnMac = settings.getInt("disablewbonmac", settings.disableWbOnMac);
            settings.releaseAfterWidebandCheck = settings.getBoolean("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
            settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);

            settings.callRetryOnReject = settings.getInt("callretryonreject", settings.callRetryOnReject);
            settings.canLoadG729 = settings.getInt("canloadg729", settings.canLoadG729);
            settings.canLoadGsm = settings.getInt("canloadgsm", settings.canLoadGsm);

            AppContext.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec", AppContext.alwaysAllowLowCodec);

            // Mode 1 is withdrawn as soon as any of the listed codec keys is present. The check is
            // for presence, not for the value given.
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

            // H.264 modes above 1 need API level 11. Below that they are capped at 1.
            if ((settings.useH264 > 1) && (AppContext.getApiLevel() < 11)) {
                settings.useH264 = 1;
            }

            settings.maxJitterPackets = settings.getInt("maxjitterpackets", settings.maxJitterPackets);
            settings.codecRetry = settings.getBoolean("codecretry", settings.codecRetry);

            // redialonfail defaults to 2, which leaves allowRecall alone. 0 caps it at 1 and 1
            // raises it to at least 3. The allowrecall key read next overrides both.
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

            // The valid jitter size range is 0 to 6. Anything outside it is reset to 3.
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

            // The send-media keys load only when streaming is enabled. Otherwise, setting any of
            // three of them just logs a license warning.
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
            // The divisor is parsed only when its key is present, with 2.0 used if parsing fails.
            // An absent key keeps the previous divisor.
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

            // The comm-device mode chooses a default focus mode: 0 gives 1, 1 gives 2. Other
            // values leave it unchanged. The focusaudio key read much later overrides all of
            // these.
            if ((AppContext.useCommDevice == 0)) {
                settings.focusAudio = 1;
            } else if ((AppContext.useCommDevice == 1)) {
                settings.focusAudio = 2;
            }

            // A negative value means unset. It is derived from preferSingleCall, and the
            // disablesamecall key can still override it.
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
            // Voice recording needs feature level 30 and the voice record feature. Otherwise it is
            // turned off and a warning is logged.
            if ((settings.voiceRecording > 0) && ((AppContext.featureLevel < 30) || (AppContext.voiceRecordFeature < 1))) {
                settings.voiceRecording = 0;
                settings.logWarning("WARNING,voice record " + settings.licenseInfo);
            }

            // When voicerecording is configured, its effective value is persisted as
            // lastepvoicerecording, but only if it changed. Without the key, the stored value is
            // loaded, and it is replaced only when it is below 1.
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

            // androidvoicerecording, when present, sets recording to 1 or 0 after the checks above
            // and the persistence step.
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

            // Synchronised recording needs enableAudioStreams of 3 or more.
            if ((settings.enableAudioStreams < 3)) {
                settings.syncVoiceRec = 0;
            }

            settings.voiceRecordingBuff = settings.getInt("voicerecordingbuff", settings.voiceRecordingBuff);
            settings.voiceRecFileName = settings.getInt("voicerecfilename", settings.voiceRecFileName);
            settings.voiceRecordingUploadSec = settings.getInt("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
            settings.uploadRetry = settings.getInt("ftpretry", settings.uploadRetry);
            settings.uploadRetry = settings.getInt("uploadretry", settings.uploadRetry);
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

            settings.contactAddress = settings.getInt("contactaddress", settings.contactAddress);
            settings.contactAddressTransport = settings.getInt("contactaddresstransport", settings.contactAddressTransport);
            settings.contactAddressFailback = settings.getInt("contactaddressfailback", settings.contactAddressFailback);

            settings.unbindBeforeReregister = settings.getInt("unbindbeforereregister", settings.unbindBeforeReregister);

            settings.audioQueueMaxSize = settings.getInt("audioqueuemaxsize", settings.audioQueueMaxSize);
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

            // Timer values below 1 are reset to 10.
            if ((settings.timer < 1)) {
                settings.timer = 10;
            }

            if ((settings.timer3 < 1)) {
                settings.timer3 = 10;
            }

            // timer2 must lie between 1 and 1000. Values outside that range become 10.
            if (settings.timer2 < 1) {
                settings.timer2 = 10;

            } else if (settings.timer2 > 1000) {
                settings.timer2 = 10;
            }

            // A timer2 other than 10 sets the idle timeout to timer2 × 12,000 ms. For example,
            // timer2 = 20 gives 240,000 ms. The idletimeut key read later overrides it.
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

            // An unsupported charset other than UTF-8 falls back to UTF-8. An unsupported UTF-8
            // falls back to ISO-8859-1. If that is also unsupported, the value is cleared. An
            // illegal name makes isSupported throw, which is logged while the value stays
            // unchanged.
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

            // Same fallback rules as the SIP charset.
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

            // Read after the comm-device mapping, so an explicit focusaudio wins over it.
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
            // Only the exact values 741 and 914 have an effect. Any other value, including the
            // default 0, does nothing.
            if (sel == 741) {
                account.enableSpecialMode();
            } else if (sel == 914) {
                account.disableSpecialMode();
            }
            // Voicemail is forced off below feature level 30, whatever the configuration says.
            if ((AppContext.featureLevel < 30)) {
                settings.voicemail = 0;
            }
            AppContext.voicemailNum = settings.getString("voicemailnum", AppContext.voicemailNum);
            // An explicit mustconnect overrides the value that the register handling set earlier.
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

            // checkMicrophone 2 forces device recording on, and -1 forces it off. Other values
            // leave it unchanged.
            if ((settings.checkMicrophone == 2)) {
                settings.useAudioDeviceRecord = true;
            } else if ((settings.checkMicrophone == -1)) {
                settings.useAudioDeviceRecord = false;
            }

            if ((settings.getString("useaudiodevicerecord", "").length() > 0)) {
                settings.useAudioDeviceRecord = settings.getBoolean("useaudiodevicerecord", settings.useAudioDeviceRecord);

                String evsh = settings.getString("useaudiodevicerecord", "");

                // The boolean forms keep the two fields consistent. Device recording on lifts a -1
                // check to 0, and off lowers a 2 check to 1.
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

            // Keep-alive is on unless sipkeepalive is explicitly false. In that case the interval
            // is zeroed whatever keepaliveival said.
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

            // With no call timeout set, the maximum call duration defaults to 18 h = 64,800,000
            // ms.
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

            // vadStat 1 is raised to 2 when network latency is above 1500.
            if ((settings.vadStat == 1) && (settings.getNetworkLatency() > 1500)) {
                settings.vadStat = 2;
            }

            // With vadStat above 1, vad becomes 4 unless it is 1 or already 4 or more. The vad
            // keys read next can override that.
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
            settings.plc = settings.getBoolean("plc", settings.plc);

            settings.aec = settings.getInt("aec", settings.aec);
            // aec2 defaults to 1, which changes aecFast only when aec is above 2. Below 1 it
            // clears aecFast. Above 1 it sets aecFast to 2, and above 2 it also sets aecVolume to
            // 2.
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
            // aecFast 1 is cleared when AEC itself is off. This check runs after the aec_fast key,
            // so it applies to configured values too.
            if ((settings.aec < 1) && (settings.aecFast == 1)) {
                settings.aecFast = 0;
            }

            settings.denoise = settings.getInt("denoise", settings.denoise);

            settings.silenceSuppress = settings.getInt("silencesupress", settings.silenceSuppress);

            // -1 means automatic. Suppression is turned on only when latency is above 1000, the
            // network state is below 1, and forcing has not been set to 0.
            if ((settings.silenceSuppress == -1)) {
                settings.silenceSuppress = 0;

                if (settings.getNetworkLatency() > 1000) {
                    if ((settings.getNetworkState() < 1) && (settings.silenceSuppressForce != 0)) {
                        account.log(5, "EVENT, auto enable silence supress on slow network");
                        settings.silenceSuppress = 1;
                    }
                }
            }

            // silencesupressforce 0 or 1 overrides the automatic result. Other values leave it in
            // place.
            settings.silenceSuppressForce = settings.getInt("silencesupressforce", settings.silenceSuppressForce);

            if ((settings.silenceSuppressForce == 0)) {
                settings.silenceSuppress = 0;
            } else if ((settings.silenceSuppressForce == 1)) {
                settings.silenceSuppress = 1;
            }

            // A network quality mode below 3 is raised to 3 when latency is above 2000.
            if ((AppContext.networkQualityMode < 3)) {
                if (settings.getNetworkLatency() > 2000) {
                    AppContext.networkQualityMode = 3;
                }
            }

            settings.agc = settings.getInt("agc", settings.agc);

            settings.denoise = settings.getInt("denoise", settings.denoise);
            // The fast variant defaults to the final silenceSuppress value, so this line has to
            // stay after the force handling.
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
            String s = settings.getString("displayvolumecontrols", "");

            // "false" hides the volume controls. "true" raises hasVolume to at least 1 without
            // lowering a higher value.
            if (s.equalsIgnoreCase("false")) {
                settings.hasVolume = 0;
            } else if (s.equalsIgnoreCase("true") && (settings.hasVolume < 1)) {
                settings.hasVolume = 1;
            }

            int hasChat = settings.getInt("haschat", -2);

            sel = settings.getInt("textmessaging", -2);

            // A textmessaging value of -1 or more is used as given. Otherwise haschat is mapped:
            // 1→3, 2→5, 3→6, 0→0, 4→-1. Other values change nothing.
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

            // Negative displayChat values are clamped to 0.
            if ((AppContext.displayChat < 0)) {
                AppContext.displayChat = 0;
            }

            settings.hasCall = settings.getInt("hascall", settings.hasCall);
            settings.volumeIcons = settings.getInt("volumeicons", settings.volumeIcons);
            settings.pwdEncrypted = settings.getInt("pwdencrypted", settings.pwdEncrypted);

            AppContext.encryptionMethod = settings.getInt("encryptionmethod", AppContext.encryptionMethod);
            AppContext.encryptionSeries = settings.getInt("encryptionseries", AppContext.encryptionSeries);

            // Encryption settings are refreshed only when the encryption series is above 1.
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

            // The autoaccept key is used only when enableautoaccept is absent. true maps to 3 and
            // false to 1.
            if ((settings.getString("autoaccept", "").length() > 0)
                    && (settings.getString("enableautoaccept", "").length() < 1)) {
                if ((settings.getBoolean("autoaccept", false) == true)) {
                    settings.enableAutoAccept = 3;
                } else {
                    settings.enableAutoAccept = 1;
                }
            }

            settings.autoAcceptDelay = settings.getInt("autoacceptdelay", settings.autoAcceptDelay);

            // Headers are lowercased with the app locale. autoacceptheader wins over
            // autoacceptsipheader.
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

            // voipBusyMode keeps 3 when rejectonvoipbusy is absent. That matters for the
            // forward-on-busy check further down.
            int voipBusyMode = 3;
            settings.rejectOnPhoneBusy = settings.getInt("rejectonphonebusy", settings.rejectOnPhoneBusy);

            if (settings.getString("rejectonvoipbusy", "").length() > 0) {
                voipBusyMode = settings.getInt("rejectonvoipbusy", voipBusyMode);

                // Mode 3 means automatic: 1 when latency is at least 770, 0 otherwise. Only mode 0
                // turns on reject on busy.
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
            // An explicit rejectonbusy overrides the value derived from rejectonvoipbusy.
            settings.rejectOnBusy = settings.getBoolean("rejectonbusy", settings.rejectOnBusy);
            settings.maxSimCalls = settings.getInt("maxsimcalls", settings.maxSimCalls);
            settings.autoHold = settings.getInt("autohold", settings.autoHold);
            settings.detectDtmf = settings.getInt("detectdtmf", settings.detectDtmf);

            // A single autoanswer_forward value sets a whole combination of forwarding and
            // answering fields, overriding the individual keys above. -1 and unknown values change
            // nothing.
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
                    // Mode 2 fills forward-always from the first non-empty source among busy,
                    // target and no-answer, then clears the target.
                    case 2: {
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
                    // Mode 3 fills the target from forward-always or busy, then clears
                    // forward-always.
                    case 3: {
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

            // Forward-on-busy is kept only when either busy mode is 2. Otherwise it is cleared.
            if (((settings.rejectOnPhoneBusy != 2) && (voipBusyMode != 2))) {
                settings.callForwardOnBusy = "";
            }

            AppContext.xdidChange = settings.getInt("xdidchange", AppContext.xdidChange);

            // A positive xdidchange counts down by one per load and is persisted. For example, 3
            // is saved as 2, and the count stops at 0.
            if ((AppContext.xdidChange > 0)) {
                AppContext.xdidChange -= 1;
                settings.saveInt("xdidchange", AppContext.xdidChange);
            }

            settings.recAudioBuffers = settings.getInt("recaudiobuffers", settings.recAudioBuffers);

            settings.recAudioMode = settings.getInt("recaudiomode", settings.recAudioMode);

            settings.polling = settings.getInt("polling", settings.polling);
            settings.polling = settings.getInt("jsscriptpoll", settings.polling);
            // notificationevents is read last among the polling keys, so it wins. The result is
            // also kept as the polling default.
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

            // backgroundcalls -1 sets callReceiver to -1 and 1 sets it to 2. 0 turns any non-zero
            // receiver into 1. An absent key (-2) changes nothing.
            sel = settings.getInt("backgroundcalls", -2);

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

            // Without a media timeout, the notify value defaults to 0. With one, the previous
            // notify value is kept as the default.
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
            settings.tlsClientCertType = settings.getString("tlsclientcerttype", settings.tlsClientCertType);
            settings.tlsClientCertFile = settings.getString("tlsclientcertfile", settings.tlsClientCertFile);
            settings.tlsClientCertPass = settings.getString("tlsclientcertpass", settings.tlsClientCertPass);
            settings.tlsContext = settings.getString("tlscontext", settings.tlsContext);
            settings.sipDomain = settings.getString("sipdomain", settings.sipDomain);

            AppContext.ssidVal = settings.getString("ssidval", AppContext.ssidVal);

            settings.increasePriority = settings.getBoolean("increasepriority", settings.increasePriority);

            int oc = settings.getInt("offlinechat", AppContext.offlineChat);
            AppContext.offlineChat = oc;
            AppContext.offlineChatText = settings.getString("offlinechat", AppContext.offlineChatText).trim();
            AppContext.chatAcceptAsOk = settings.getInt("chatacceptasok", AppContext.chatAcceptAsOk);

            AppContext.base64Chat = settings.getInt("base64chat", AppContext.base64Chat);

            settings.useNativeAudioTurnedOffAt = settings.getInt("usenativeaudioturnedoffat", settings.useNativeAudioTurnedOffAt);

            settings.sendEarlyAck = settings.getInt("sendearlyack", settings.sendEarlyAck);
            s = settings.getString("sendearlymedia", "");

            // A literal true or false sets the early media mode and returns immediately. The
            // numeric sendearlymedia parse and the earlymedia key are then never read.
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
                // For example, 1 becomes 4 and 2 becomes 5, while 0 stays 0. A missing or negative
                // value leaves earlyMedia unchanged.
                if (sel > 0) {
                    sel += 3;
                }

                settings.earlyMedia = sel;
            }

            // An explicit earlymedia value overrides the mode derived from sendearlymedia.
            settings.earlyMedia = settings.getInt("earlymedia", settings.earlyMedia);

        } catch (Throwable exc) {
            // initState 3 records that this block failed. Every assignment after the failing read
            // keeps its previous value.
            settings.initState = 3;
            settings.reportError(3, "init 0", exc);
        }
    }

}
