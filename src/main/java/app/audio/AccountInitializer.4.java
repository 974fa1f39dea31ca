package app.audio;

public final class AccountInitializer {
    public AudioEngine engine;
    public AppContext context;

    /**
     * Reads the tunneling, encryption, interoperability, RTP, SIPREC, STUN and file transfer
     * settings from the configuration and applies them.
     */
    public final void applyConfig() {
        // Holds the upgrade notice if the tunneling call limit is hit; otherwise it stays empty.
        String whatmessage = "";
        try
        {
            engine.log(5, "EVENT, "+context.accountLabel+" trigger txr");

            context.loadSettings();

            //TUNNELING
            int use_tunneling = AppContext.use_tunneling;
            if(use_tunneling!=0 && context.tunneledCallCount>102 && !AppContext.isProVersion()) { use_tunneling = 0; }
            else if( AppContext.use_tunneling >= 2 ) { use_tunneling = 2; }

            //encryption
            if (context.encryptionMode == 1) {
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

            if(AppContext.useEncryption && AppContext.tunneledServer.length()<1 && AppContext.encryptionFailCount<5) { AppContext.encryptionFailCount = 0; }

            context.tunneledCallCount = context.getIntSetting("currtunneledcall", context.tunneledCallCount);
            AppContext.use_tunneling = context.getIntSetting("cfgusetunneling", use_tunneling);
            AppContext.allow_online_tunnel_selection = context.getIntSetting("allowswitchtotunnel", AppContext.allow_online_tunnel_selection);
            AppContext.use_tunneling = context.getIntSetting("usetunneling", AppContext.use_tunneling);
            // Tunneling mode 1 is dropped only when no other route could carry it. Encryption with
            // a key on server type 21 is not available, no tunneled server is stored, and there is
            // no server or no username at all. Because && binds tighter than ||, an empty server
            // alone is enough, but a missing username counts only when the auth username is also
            // empty.
            if( (AppContext.use_tunneling==1 && (AppContext.serverType!=21 || !AppContext.useEncryption || context.encryptionKey.length()<1)) && AppContext.tunneledServer.length()<1 && (engine.getServer().length()<1 || engine.getUsername().length()<1 && engine.getAuthUsername().length()<1)) { engine.log(5, "EVENT,disable tunneling 1"); AppContext.use_tunneling = 0; }
            // A second limit check, run after the stored count and mode have been reloaded. It
            // uses >=100, while the pre-check on the in-memory count needs more than 102. Non-pro
            // accounts at 100 or more tunneled calls lose tunneling and get the upgrade message.
            if(AppContext.use_tunneling>0 && context.tunneledCallCount>=100 && !AppContext.isProVersion()) { engine.log(5, "EVENT,disable tunneling 2"); AppContext.use_tunneling = 0; whatmessage = "You must upgrade to AcmePhone Premium ($39) if you wish to continue using the tunneling service (the Acmetel tunneling service was already used for "+AppContext.intToString(context.tunneledCallCount)+" calls)"; context.showMessage(whatmessage);
                engine.log(0, "WARNING,tunneling call limit reached. Upgrade to Pro needed."); }

            // This resets the flags from the final mode. Below 2, tunneling and encryption are
            // cleared. The branches below may switch them back on for mode 1.
            if(AppContext.use_tunneling<2) { AppContext.tunnelingActive = false; AppContext.useEncryption = false; }
            else { engine.log(4, "EVENT,tunneling set to 1aaa"); AppContext.tunnelingActive = true; AppContext.useEncryption = true; }
            // Mode 1 with a server already tunneled earlier keeps tunneling on. That needs no
            // explicit proxy, no tunnel server and direct-connect mode not forced to 1, so no
            // endpoint is rebuilt.
            if(AppContext.use_tunneling==1 && AppContext.tunneledServer.length()>0 && engine.proxy.length()<1 && AppContext.tunnelServer.length()<1 && context.directConnectMode != 1)
            {
                engine.log(4, "EVENT,tunneling set to 1a");
                AppContext.tunnelingActive = true; AppContext.useEncryption = true;
            }
            else if(AppContext.use_tunneling>1)
            {
                engine.log(4, "EVENT,tunneling set to 2");
                AppContext.tunnelingActive = true; AppContext.useEncryption = true;
                // The endpoints are rewritten only once, while originalServer is still empty.
                // Calling this again would otherwise tunnel the tunnel host itself.
                if(AppContext.tunnelServer.length()>0 && engine.getServer().length()>0 && context.originalServer.length()<1)
                {
                    engine.log(4, "EVENT,tunneling set to 2b "+AppContext.tunnelServer);
                    // All proxy, tunnel and secondary endpoints are cleared first, so that no
                    // cached address or port from the direct route survives the switch.
                    engine.proxy = engine.proxyName = engine.currentServerIp = engine.currentServer = ""; engine.currentServerPort = 0;
                    engine.proxyIp = engine.proxy = ""; engine.proxyPort = 0;
                    engine.tunnelPort = 0; engine.tunnelIp = engine.tunnelHost = "";
                    engine.secondaryPort = 0; engine.secondaryIp = engine.secondaryHost = "";

                    // The real server is remembered in originalServer before it is overwritten
                    // with the tunnel server. tunneledServer is then cleared again further down,
                    // so for mode 2 only originalServer keeps it.
                    AppContext.tunneledServer = engine.getServer(); context.originalServer = AppContext.tunneledServer;
                    engine.server = engine.tunnelHost = AppContext.tunnelServer;
                    engine.currentServer = engine.getServer();
                    // The tunnel address is resolved from the host part of tunnelServer, and the
                    // port comes from the same string.
                    engine.tunnelIp = context.resolveHost( context.getHostPart(AppContext.tunnelServer) );
                    engine.tunnelPort = context.getPort(AppContext.tunnelServer);

                    // In mode 2, tunneledServer ends up empty. Only mode 1 keeps it set.
                    AppContext.tunneledServer = "";
                }
            } else if(AppContext.use_tunneling==1 && engine.proxy.length()<1 && AppContext.tunnelServer.length()>0 && context.directConnectMode != 1 && engine.getServer().length()>0 &&
                    context.domain.equals( context.getHostPart(engine.getServer()) ) &&
                    context.isValidAddress( context.resolveHost( context.getHostPart(engine.getServer()) ) )
                    )
            {
                engine.log(4, "EVENT,tunneling set to 1a");
                engine.proxy = engine.proxyName = engine.currentServerIp = engine.currentServer = ""; engine.currentServerPort = 0;
                engine.proxyIp = engine.proxy = ""; engine.proxyPort = 0;
                engine.tunnelPort = 0; engine.tunnelIp = engine.tunnelHost = "";
                engine.secondaryPort = 0; engine.secondaryIp = engine.secondaryHost = "";

                AppContext.tunnelingActive = true; AppContext.useEncryption = true;
                AppContext.tunneledServer = engine.getServer();
                engine.server = AppContext.tunnelServer;
                // Unlike mode 2, tunnelHost takes the already replaced server value here. It is
                // read after server was set to tunnelServer.
                engine.tunnelHost = engine.getServer();
                context.originalServer = AppContext.tunneledServer;
                engine.tunnelIp = context.resolveHost( context.getHostPart(AppContext.tunnelServer) );
                engine.tunnelPort = context.getPort(AppContext.tunnelServer);
                // A secondary port of -1 marks the secondary route as unused, as opposed to the 0
                // set above.
                engine.secondaryPort = -1; engine.secondaryIp = "";
            } else if(AppContext.use_tunneling==1)
                engine.log(4, "EVENT,tunneling set to 1b");
        }
        catch(Throwable e)
        {
        }

        try
        {
            // A server containing the marker forces transport mode 7 when the mode is below 3,
            // sets transport version 2 and lifts the feature level to at least 40. Without the
            // marker, a leftover mode 7 falls back to the default mode when one is set (0 or
            // above).
            if(engine.getServer().indexOf(context.serverMarker)>=0) { if(AppContext.transportMode<3) { AppContext.transportMode = 7; } AppContext.transportVersion = 2; if(AppContext.featureLevel<40) { AppContext.featureLevel=40; } if(context.logLevel>=5) { context.log(5, "EVENT,set iswsptrt3 to "+AppContext.intToString(AppContext.transportMode)); } }
            else if(AppContext.transportMode==7 && AppContext.defaultTransportMode>=0) { AppContext.transportMode = AppContext.defaultTransportMode; if(context.logLevel>=5) { context.log(5, "EVENT,set iswsptrt4 to "+AppContext.intToString(AppContext.transportMode)); } }

            // Transport types 3, 4 and 5 force encryption mode 2 and reset the failure and retry
            // counters.
            if(context.getTransportType()==3 || context.getTransportType()==4 || context.getTransportType()==5) { context.encryptionMode = 2; AppContext.encryptionFailCount = 0; context.encryptionRetryCount = 0;
            } else if(AppContext.useEncryption && AppContext.tunneledServer.length()<1) { context.encryptionRetryCount = 0; AppContext.encryptionFailCount=0; }

            // Each pair of reads lets the cfg-prefixed key override the plain key. The value read
            // first serves as the fallback.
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

            // Custom headers and SDP fields are merged into the existing values and never replace
            // them. Empty settings leave them untouched. The last argument is true only for the
            // SDP lists.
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
            // The raw value is parsed only when present, so an empty setting keeps the earlier
            // header.
            if(rtpExtraHeader.length()>0) { context.rtpExtraHeader = context.parseRtpExtraHeader(rtpExtraHeader); }
            context.rtpExtraHeaderProfile = context.getIntSetting("rtpextraheader_profile", context.rtpExtraHeaderProfile);
            context.rtpExtraHeaderNotify = context.getIntSetting("rtpextraheadernotify", context.rtpExtraHeaderNotify);

            context.apiKey = context.getSetting("apikey", context.apiKey).trim();
            context.serverApiKey = context.getSetting("serverapikey", context.serverApiKey).trim();
            context.serverApiUrl = context.getSetting("serverapiurl", context.serverApiUrl).trim();
            context.archive = context.getSetting("archive", context.archive).trim();

            // The later keys win: apiv2md5salt overrides serverapisalt, which overrides
            // serversalt.
            AppContext.apiSalt = context.getSetting("serversalt",  AppContext.apiSalt);
            AppContext.apiSalt = context.getSetting("serverapisalt",  AppContext.apiSalt);
            AppContext.apiSalt = context.getSetting("apiv2md5salt", AppContext.apiSalt);

            // This reset runs on every call. A missing key clears any earlier address, unlike most
            // settings here, which keep their current value.
            AppContext.httpServerAddress = context.getSetting("httpserveraddress","").trim();
            context.bargeInHeader = context.getSetting("bargeinheader",context.bargeInHeader).trim();

            //SIPREC
            context.sipRecSrc = context.getIntSetting("siprec_src", context.sipRecSrc);
            context.sipRecSrsUri = context.getSetting("siprec_srs_uri", context.sipRecSrsUri);
            context.sipRecSrcStart = context.getIntSetting("siprec_src_start", context.sipRecSrcStart);
            context.sipRecSrs = context.getIntSetting("siprec_srs", context.sipRecSrs);
            context.sipRecSrsHide = context.getIntSetting("siprec_srs_hide",context.sipRecSrsHide);
            // SIPREC levels above 1 need feature level 50, or feature level 40 together with
            // premium. Otherwise both are capped at 1 and a warning is logged.
            if( (context.sipRecSrc>1 || context.sipRecSrs>1) ) {
                if( (AppContext.featureLevel<40 || (AppContext.featureLevel<50 && AppContext.premiumLevel<1)) )
                { if(context.sipRecSrc>1) { context.sipRecSrc = 1; } if(context.sipRecSrs>1) { context.sipRecSrs = 1; }
                    context.addLog("WARNING, SIPREC "+context.licenseInfo);
                }
            }

            context.wpNotificationPrefix = context.getSetting("wpnotificationprefix",context.wpNotificationPrefix).trim();
            context.continuousCallTo = context.getSetting("continouscallto","").trim();

            AppContext.stunServer = context.getSetting("stunserver", "").trim();
            AppContext.stunServer2 = context.getSetting("stunserver2","").trim();
            AppContext.remoteHttpPort = context.getIntSetting("remotehttpport", AppContext.remoteHttpPort);
            AppContext.remoteTunnelTlsPort = context.getIntSetting("remotetunneltlsport", AppContext.remoteTunnelTlsPort);

            // mediatos overrides udptos, which itself falls back to the current media TOS.
            context.mediaTos = context.getIntSetting("udptos", context.mediaTos);
            context.mediaTos = context.getIntSetting("mediatos", context.mediaTos);
            context.sigTos = context.getIntSetting("sigtos", context.sigTos);

            // The aec_fast_manual key wins over doaec_fast_manual.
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
            // When only one of the file transfer URL or web address is set, it fills in the other.
            // The web address is then given a trailing slash unless it already ends in / or \. For
            // example, "x.org/files" becomes "x.org/files/".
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
            // The collected values are applied in a separate try block, so a failure in any
            // section above still lets them take effect.
            AppContext.applyChanges(false);
        }
        catch(Throwable e)
        {
        }
    }
}
