package app.audio;

/**
 * Applies configuration settings to the phone account.
 */
public final class AccountInitializer {
    public AudioEngine account;
    public AppContext settings;

    /**
     * Executes automatic actions based on configuration settings.
     * This includes credentials, the auto-dial destination, preset account values, a delayed task and the init event.
     */
    public final void runAutoActions() {
        // Process webphone app URL and identity settings
        try {

            AppContext acc = this.settings;
            AppContext.webphoneAppUrl = acc.getSetting("wphoneappurl", AppContext.webphoneAppUrl, true);
            acc.realm = acc.getSetting("realm", acc.realm, true);
            acc.privacy = acc.getSetting("privacy", acc.privacy, true);
            acc.pReferredIdentity = acc.getSetting("p_referred_identity", acc.pReferredIdentity, true);
            acc.pAssertedIdentity = acc.getSetting("p_asserted_identity", acc.pAssertedIdentity, true);
            acc.remotePartyId = acc.getSetting("remote_party_id", acc.remotePartyId, true);
            acc.md5 = acc.getParam("md5");

            // The literal MD5AUTH is treated as unset, so it enables the password lookup instead
            // of hash auth.
            if (acc.md5.equalsIgnoreCase("MD5AUTH")) acc.md5 = "";
            acc.getSetting("webphonetojs", "webphonetojs", true);

            // The password stays empty when an MD5 hash is configured
            String atxt2 = "";
            // Password lookup runs only when no MD5 value is set, so with md5 set,
            // account.password is overwritten with the empty string below.
            if (acc.md5.length() <= 0) {
                String atxt = acc.getSetting("password", acc.defaultPassword, true);
                atxt2 = acc.getSetting("f83bgg63sp", atxt, true).trim();

                // The PASSWORD/USERNAME pair is cleared, so that combination never becomes the
                // account password.
                if (atxt2 != null && atxt2.equals("PASSWORD") && acc.getParam("username").equals("USERNAME")) {
                    atxt2 = "";
                }

                if (atxt2 != null) atxt2 = atxt2.trim();
                if (acc.passwordEncodingMode > 0) atxt2 = acc.decodePassword(atxt2);
                // An empty or null result falls back to the password already on the account rather
                // than clearing it.
                if (atxt2 == null || (atxt2 + "").length() < 1) atxt2 = this.account.password;
            }
            this.account.password = atxt2;
        } catch (Throwable tttv3) {
            // Ignore errors in external configuration parsing
        }

        // Determine and process auto-dial destination
        try {
            if (this.settings.autoStartMode == 1) {
                if (this.settings.autoStartEnabled) this.settings.autoStartMode = 2;
                else this.settings.autoStartMode = 3;
            }

            String adest = this.account.destination;
            if (this.settings.callDestination.length() > 0) adest = this.settings.callDestination;
            // Each later key overrides the earlier one when present; the last lookup here has the
            // highest precedence.
            adest = this.settings.getSetting("callto", adest, true);
            adest = this.settings.getSetting("destination", adest, true);
            adest = this.settings.getSetting("to", adest, true);
            adest = this.settings.getSetting("nwn7a3plgt", adest, true);

            // hasAutoCall is only ever set to true here, never reset, even if the destination is
            // empty.
            if (adest.length() > 0) this.account.hasAutoCall = true;
            this.account.setDestination(adest);
        } catch (Throwable tttv2) {
            // Ignore errors in auto-dial configuration
        }

        // Apply preset account configuration to the account.
        try {
            // The preset server replaces an existing server unless keepExistingServer is set and a
            // server is already configured.
            if ((AppContext.presetServer.length() > 0) && (!this.settings.keepExistingServer || this.account.server.length() < 1)) {
                this.account.setServer(AppContext.presetServer, 4);
            }

            if (AppContext.presetUsername.length() > 0) {
                this.account.setUsername(AppContext.presetUsername);
                this.account.setAuthUsername(AppContext.presetUsername);
            }

            // Preset values run after the settings above, so a non-empty preset password or
            // destination wins over them.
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
            new DelayedTask(this.settings, 46);
        } catch (Throwable ttttv3) {
            // Ignore errors in delayed task creation
        }

        try {
            this.account.log(3, "EVENT," + AppContext.appName + " init finished2");

            // initState is forced to 2 when it is below 2 or 5 and above; values 2 to 4 are left
            // unchanged.
            if (this.account.initState < 2 || this.account.initState >= 5) {
                this.account.initState = 2;
            }
        } catch (Throwable ttyb) {
            this.settings.logError(2, "phone.autoactions", ttyb);
        }
    }
}
