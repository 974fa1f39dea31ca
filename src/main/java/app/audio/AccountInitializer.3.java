package app.audio;

import app.sip.BuilderFactory;

// Account setup: picks the server address, runs autoprovisioning, resolves the proxy and the user names
// and applies them to the engine.
public final class AccountInitializer {
    public AudioEngine account;
    public AppContext settings;

    /**
     * Runs the whole account setup in one pass; later steps read what earlier ones wrote
     * (serverAddress, resolvedServer, satProvLevel), so the order of the blocks matters.
     */
    public final void initialize2(){
	  int initStep = 1;
	  try{
	  if (account == null){
	    initStep = 2;
	    settings.log(1,"ERROR, wp is null on init");
	    return;
	  }
	  } catch(Throwable t) {
	    // The first try only guards the null check; a null account is logged and ends setup, while
	    // any other failure here is logged and setup still goes on.
	    settings.logError(3,BuilderFactory.create("init 43434 (").append(AppContext.intToString(initStep)).append(")").toString(),t);
	  }

	  try{
	   if (settings.getString("call","").length() > 0){
		  account.callOption = settings.resolveOption("call",account.callOption);
	   }else
		  account.callOption = settings.resolveOption("autocall",account.callOption);
	  } catch(Throwable t) {
	    // the call option keeps its previous value
	  }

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

	  String userAddress2 = settings.getString("serveraddress_user","").trim();

	  String origAddress2 = settings.getString("serveraddress_orig",AppContext.defaultServerAddr).trim();

	  // Falls back from "serveraddress_orig" to "serveraddress" and then to the user address when
	  // each is blank.
	  if (origAddress2.trim().length() < 1)
	  {
		  origAddress2 = settings.getString("serveraddress",AppContext.defaultServerAddr).trim();

		  if (origAddress2.trim().length() < 1)
		  {
			  origAddress2 = userAddress2;
		  }
	  }

		String serverAddress = settings.getString("s63g45",origAddress2).trim();

		if (serverAddress.length() > 0) {

			// "acmevoip" is a short form for the voip host under the configured domain.
			if (serverAddress.equalsIgnoreCase("acmevoip")) {
				serverAddress = "voip." + settings.domain;
			}

		}

	  // Template placeholder values are treated as not configured and cleared, so the fallbacks
	  // below can fill in an address.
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

	  // Records which source gave a dotless name: 1 user address, 2 server address, 3 to 7 the
	  // upper server sources; 0 means none, -1 is set further down.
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

	  if (!settings.hasValue(serverAddress))
	  {
		  if (settings.hasValue(userAddress2))
		  {
			  serverAddress = userAddress2;
		  }
	  }

	  // A forced server replaces the address unless the server is locked and an address is already
	  // set.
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

	  if (settings.autoProvUrl.length() > 0 &&
			AppContext.upperServerLevel > 0)
	  {
		  // Needs a provisioning URL and upperServerLevel above 0; upperServer2 is used only from
		  // level 2 up.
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

	  if (registerType2 > 0 &&
			serverAddress.length() > 0 &&
			serverAddress.indexOf(".") < 0 &&
			serverAddress.indexOf(":") < 0 &&
			proxyAddress2.length() > 0 &&
			(proxyAddress2.indexOf(".") > 0 || proxyAddress2.indexOf(":") > 0))
	  {
		  // A dotless server name with a proxy that has a dot or colon is treated as a real host
		  // behind a proxy, so this turns off the registerType2 condition for autoprovisioning.
		  registerType2 = -1;
	  }

	  settings.satProvLevel = 0;

	  // With provLevel 1, provisioning runs only when a bare name was found (registerType2 > 0);
	  // from provLevel 2 up it runs for any address.
	  if (AppContext.provLevel > 0 &&
			(registerType2 > 0 || AppContext.provLevel >= 2))
	  {
		  settings.satProvLevel = 1;

		  if (settings.autoProvMode == 1)
		  {
			  settings.satProvLevel = 0;
		  }
		  else if (!settings.hasValue(serverAddress) &&
			!settings.hasValue(proxyAddress2))
		  {
			  // Level 4 means neither a server nor a proxy is known, so provisioning with error
			  // reporting is the only way to get an address.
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
					  // A resolved name that differs from the one saved under "lastopcode" raises
					  // the level to 3, so a changed name is provisioned again with failures
					  // reported.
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

		  // When an autoprovisioning URL is set, level 3 drops to 2, so the quiet branch below
		  // runs and a failure sets no error.
		  if (settings.satProvLevel == 3 &&
				settings.autoProvUrl.length() > 0)
		  {
			  settings.satProvLevel = 2;
		  }

		  settings.log(5,"EVENT, autoprovisioning check " + AppContext.intToString(AppContext.provLevel) +
			" " + AppContext.intToString(settings.satProvLevel) + " " + AppContext.intToString(registerType2) +
			" " + serverAddress + " " + settings.upperServerAddr);

		if (settings.satProvLevel >= 3)
		{
			// Levels 3 and 4 call with (true,false,1) and report failure; levels 1 and 2 call with
			// (false,true,2) and keep the old address on failure.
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
			  // After a successful provisioning the level is capped at 1 and the provisioned
			  // server replaces the configured address.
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

	  // The placeholder check runs again because provisioning, the forced server or the default
	  // address may have brought a placeholder back; this list is shorter than the first one.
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

	  // An empty domain is found in every string, so with an empty domain this branch is always
	  // taken.
	  if (serverAddress.indexOf(settings.domain) >= 0)
		{
		  // Levels 3 to 6 are kept; below 3 it becomes 7, and the minimum is raised to at least
		  // 40.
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

	  AppContext.gateway = settings.getString("gateway",AppContext.gateway).trim();
	  // The later key wins: "trough_serverdomainandport" overrides "gateway", and
	  // "trough_serveraddr" overrides "gatewayaddr".
	  AppContext.gateway = settings.getString("trough_serverdomainandport",AppContext.gateway).trim();
	  AppContext.gatewayAddr = settings.getString("gatewayaddr",AppContext.gatewayAddr).trim();
	  AppContext.gatewayAddr = settings.getString("trough_serveraddr",AppContext.gatewayAddr).trim();

	  AppContext.proxyDefault = settings.getString("proxyaddress",AppContext.proxyDefault).trim();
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
	    // While a forced server is set, only the default proxy is used as outbound proxy and
	    // server address; any other proxy is stored without being used.
	    if (!(AppContext.forcedServer.length() > 0) || account.proxyAddress.equalsIgnoreCase(AppContext.proxyDefault))
	    {
	      account.outboundProxy = account.proxyAddress;
		  account.serverAddress = account.proxyAddress;
		}
	  }

	  // For transport type 2, addresses without a port get 5061; the server address gets it only
	  // when no proxy is set, since traffic then goes to the server directly.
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

	  // With a forced server the engine address is not set here; the bound address is written back
	  // only when it differs from the stored "serveraddress".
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

	  // Runs only when both names are set and differ while the cached old pair was equal; the
	  // cached name that still matches the old value is the one the user did not edit, so it is
	  // cleared.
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

	  String callerId = settings.cleanName(settings.getString("callerid",account.getCallerId()));
	  String accountName2 = settings.cleanName(settings.getString("username",callerId));

	  String defaultAuthUserName;

	  String registeredUsername = settings.getString("t47r41",accountName2).trim();

	  // "USERNAME" and "PASSWORD" together with an empty auth password count as the unfilled
	  // template values.
	  if (registeredUsername.equals("USERNAME") &&
			settings.getValue("password").equals("PASSWORD") &&
			settings.authPassword.length() < 1)
	  {
		  // user has removed the reg parameters, clear the local account name
		  registeredUsername = "";
	  }

	  account.setUsername(registeredUsername);
	  defaultAuthUserName = account.getAuthUser();

	  sipUserName = settings.cleanName(settings.getString("sipusername",defaultAuthUserName));

	  String authUserName = settings.cleanName(settings.getString("authusername",sipUserName));

	  // These two checks test the same condition, so the second one only applies when
	  // registeredUsername is itself "USERNAME".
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

	  // When the auth name equals the registered name or is empty, a differing caller id becomes
	  // the account name and the registered name is used to authenticate.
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

	  // -1 marks that no registration result is known yet for the new settings.
	  settings.registrationState = -1;

	  account.logEvent(5,"EVENT,sipusername (auth) is " + authUserName);
	  account.logEvent(5,"EVENT,username (callerid) is " + accountName);
	  account.logEvent(5,"EVENT,callto is  " + account.getCallTo());

	  account.setDisplayName(settings.getString("displayname",account.getDisplayName()));
    } catch(Throwable t) {
      // setup stops at the first failure
    }

    }

}
