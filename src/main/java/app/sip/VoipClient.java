package app.sip;

import android.content.Context;
import android.util.Log;

import app.audio.AppContext;
import app.audio.AudioEngine;
import app.audio.WebPhoneApi;
import app.audio.WebphoneUrlBuilder;

/** Client-facing facade for the embedded VoIP engine. */
public class VoipClient {

    /* Support classes (high-level voip engine) */
    public AudioEngine stack = null;
    private Context context = null;
	public AppContext engine = null;
    private static VoipClient instance = null;
    public WebPhoneApi webPhone = null;
    public int videoContainerId = 0;

    public androidx.fragment.app.Fragment videoFragment = null;

    public boolean pendingFlag = false;
    public StringBuilder logBuffer = null;
    private WebphoneUrlBuilder bridge = null;


    /** Registers this object as the shared instance; run init and start separately. */
	public VoipClient() {
        instance = this;
     	// disable UC mode
        AppContext.ucMode = false;
        }

    /** Return class instance */
    public static VoipClient getInstance() {
        // Lazily creates the shared instance; the constructor itself overwrites it, so the latest
        // constructed client wins.
        if (instance!=null) return instance;

        instance = new VoipClient();
        return instance;
    }

    private void logError(int level, String msg, Throwable exception) {
		try {
			if ((stack != null) && (stack.appContext != null))
				stack.appContext.logThrowable(level, msg, exception);
			else Log.v("AJVoIP", msg);
			}
		catch (Throwable unused) {
            Log.v("AJVoIP", msg);
			}
		}

    /**
     * Runs a web phone function with no arguments, e.g. "webphone_api.hangup()".
     */
    private boolean invokeWebPhone(String functionName) {
		return invokeWebPhoneWithArg(functionName, "");
		}

	/**
	 * Builds "webphone_api.<name>(<argument>)" unquoted, so string arguments must already be in
	 * script form; returns false when no web phone is attached or the script throws.
	 */
	private boolean invokeWebPhoneWithArg(String functionName, String argument) {
		try {
			if (webPhone == null) return false;
            return webPhone.runScript("webphone_api." + functionName + "(" + argument + ")");
			}
		catch (Throwable throwable) {
			AppContext.getInstance().logThrowable(2, "VideoAPI", throwable);
			return false;
			}
		}


	/** Returns the text as a double-quoted script string literal. */
	private static String quoteScript(String text) {
		return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "\"";
		}

    /** Places a call through the engine. Returns false if the engine is missing or the call fails. */
    public boolean call(int domain, String nbr) {
		try {
            if (stack == null) return false;
			return stack.call(domain, nbr);
			}
		catch (Throwable throwable) {
			logError(2, "SIPStack Call", throwable);
			}
		return false;
		}

    public WebphoneUrlBuilder getBridge() {
        if (bridge != null) return bridge;

        bridge = new WebphoneUrlBuilder();
        return bridge;
    }


	/**
	 * Returns information about a current or most recent call,
	 * or an empty string when the engine is not initialised.
	 */
	public String getCallInfo() {
		if ((stack == null) || (stack.appContext == null)) return "";
		return stack.getCallInfo(true);
		}


    /** Hangs up the current call, through the web phone when one is attached. */
    public boolean hangup() {
		try {
            // An attached web phone takes over hangup completely; the engine is not called.
            if (webPhone != null) return invokeWebPhone("hangup");
            if (stack == null) return false;
			return stack.hangup(-1, "User Hung Up (exA)");
			}
		catch (Throwable t) {
            logError(2, "SIPStack Hangup", t);
			}
		return false;
		}


    /** Return true if there is a current (active / connecting) call in the call table */
	public boolean hasCallInProgress() {
		try {
			if ((this.stack==null) || (this.stack.callManager == null))
				return false;
			return this.stack.callManager.hasCallInProgress();

			}
		catch (Throwable t) {
            logError(2, "SIPStack HasCallInProgress", t);
			}
		return false;
		}

    /** Return true if there is a call in call table that is in a state to speak */
    public boolean hasCallInSpeaking() {
		try {
            if ((this.stack == null) || (this.stack.callManager == null))
				return false;
            return this.stack.callManager.hasCallInSpeaking();
			}
        catch (Throwable t) {
            logError(2, "SIPStack HasCallInSpeaking", t);
			}
		return false;
		}


    /** Call once after creation with an application context; creates the engine without starting it. */
	public boolean init(Context anyContext) {
		try {
			this.context = anyContext;
            // Reuses an existing engine and context, so calling init again keeps their state and
            // only updates the thread id.
            if (this.stack == null) this.stack = new AudioEngine(this.context, this);

			// create the engine context only if the stack lacks one
            if (this.stack.appContext == null) {
                this.stack.appContext = new AppContext(this.context);
                this.stack.appContext.attachStack(this.stack);
			}

			// Records the calling thread as the API thread for the engine context.
			this.stack.appContext.apiThreadId = Thread.currentThread().getId();
			this.engine = this.stack.appContext;
			return true;
			}
		catch (Throwable t) {
            logError(1, "SIPStack Init", t);
			return false;
			}
		}



	/** Mutes or unmutes the given stream, through the web phone when one is attached. */
    public boolean setMute(int id, boolean mute, int volume) {
        // The web phone receives mute state and volume only; the stream id is used only by the
        // engine path.
        if (webPhone != null) return invokeWebPhoneWithArg("mute", AppContext.boolToString(mute) + "," + volume);
        if (stack == null) return false;
        return stack.setMute(id, mute, volume);
		}

	/**
	 * Clears the video state only when the given web phone is the attached one, so a stale
	 * instance cannot detach a newer one.
	 */
	public void detachWebPhone(WebPhoneApi candidate) {
		if (candidate == webPhone) {
			webPhone = null;
			videoContainerId = 0;
			videoFragment = null;
			}
		}

    /** Invoke register */
    public boolean register() {
        // Unlike hangup, register is sent to both the web phone and the engine.
        if (webPhone != null) invokeWebPhone("register");
        if (stack == null) return false;
        return stack.register();
	    }

    /** Hangs up and stops the web phone, then removes its fragment from the container. */
    public boolean stopVideo() {
        try {
            // Without a full video setup, nothing is removed and the partial state is cleared.
            if (webPhone == null || videoContainerId < 1 || videoFragment == null) {
                webPhone = null;
                videoContainerId = 0;
                videoFragment = null;
                return false;
            }

            try {
                // Hangup and stop failures are logged but do not prevent removing the fragment.
                invokeWebPhone("hangup");
                invokeWebPhone("stop");
            } catch (Throwable t2) {
                AppContext.getInstance().logThrowable(2, "StopVideoInner", t2);
            }

            // Removes the fragment found in the video container and commits the transaction.
            videoFragment.getChildFragmentManager().beginTransaction().remove(videoFragment.getChildFragmentManager().findFragmentById(videoContainerId)).commit();

            webPhone = null;
            videoContainerId = 0;
            videoFragment = null;
            return true;
        } catch (Throwable t) {
            AppContext.getInstance().logThrowable(2, "StopVideo", t);
            // Video state is cleared on failure too, so a later stopVideo will not retry a broken
            // session.
            webPhone = null;
            videoContainerId = 0;
            videoFragment = null;
        }
        return false;
    }

    /** Set a new numeric value for an engine parameter */
    public boolean setIntParameter(String key, int value) {
        // Numeric parameters go to both the web phone and the engine, the engine as a decimal
        // string.
        if (webPhone != null) invokeWebPhoneWithArg("setparameter", quoteScript(key) + "," + value);
        if (stack == null) return false;
        boolean diagnostic = AppContext.diagnosticMode;
        return stack.setParameter(key, Integer.toString((value)));
		}

	/**
	 * String parameters go to the engine only, never to the web phone.
	 */
	public boolean setStringParameter(String key, String value) {
		if (stack == null) return false;
		return stack.setParameter(key, value);
		}

    public boolean setBooleanParameter(String parameter, boolean value) {
        if (webPhone != null) invokeWebPhoneWithArg("setparameter", (quoteScript(parameter) + "," + AppContext.boolToString(value)));
        if (stack == null) return false;
        return stack.setParameter(parameter, AppContext.boolToString(value));
    }


    /** Set the push notification state together with the fcm client id, package name and gateway.
     * Empty or null strings leave the stored values unchanged.
     * Returns false if the engine is not ready, the state is invalid or push could not be enabled.
     */

	public boolean setPushNotifications(int newState, String clientIdInput, String applicationNameInput, String gatewayHost) {
		// Inputs are copied to locals so normalisation does not touch the caller's values.
		String clientId = clientIdInput;
		String applicationName = applicationNameInput;
		String gateway = gatewayHost;

		try {
			if ((stack == null) || (stack.appContext == null)) return false;

			if (newState != 0) {
				boolean diagnostic = AppContext.diagnosticMode;
			}

			// With no push support the call logs the push info and fails before any state is read
			// or changed.
			if (AppContext.pushSupport < 1) {
				this.stack.appContext.logLine("EVENT,push " + this.engine.pushInfo);
				return false;
			}

			if (stack.appContext.logLevel >= 5) stack.appContext.log(5, "EVENT,apicall SetPushNotifications " + Integer.toString(newState) + " / " + clientId + " / " + applicationName + " / " + gateway, false);

			int lastAppPush = AppContext.pushState;
            int lastRuntimePush = stack.appContext.getRuntimePushState();
			// Out-of-range requests fall back to the stored app push state, so the check below
			// only rejects a stored state outside -1..3.
			if ((newState < 0) || (newState > 3)) newState = lastAppPush;
			if ((newState < -1) || (newState > 3)) {
                if (stack.appContext.logLevel >= 5) stack.appContext.log(5, "WARNING,invalid push state " + Integer.toString(newState), false);
				return false;
			}

            engine.pushApiCalled = true;

			// null strings are treated as empty
			if (clientId == null) clientId = "";
			if (applicationName == null) applicationName = "";
			if (gateway == null) gateway = "";

            // validate the fcmclientid passed in
            if ((clientId.length() > 0) && (clientId.length() < 4)) {
                if (stack.appContext.logLevel >= 5) stack.appContext.log(5, "WARNING,invalid clientid / token: " + clientId, false);
                clientId = "";
			}

			// Package names of one or two characters are dropped the same way, so the stored name
			// stays.
			if ((applicationName.length() > 0) && (applicationName.length() < 3)) {
				if (stack.appContext.logLevel >= 5) stack.appContext.log(5, "WARNING,invalid packagename: " + applicationName, false);
				applicationName = "";
			}

			// make sure there is no trailing ; at the end
			if ((applicationName.length() > 0) && (applicationName.charAt(applicationName.length() - 1) == ';'))
				applicationName = applicationName.substring(0, applicationName.length() - 1);

            // with gateway, client id and package name all available, switch to state 3 unless a blocking state is set
	        if (newState == 1)
                if ((gateway.length() > 0) && (clientId.length() > 0 || AppContext.fcmClientId.length() > 0))
			        if ((applicationName.length() > 0) || (stack.appContext.resolvePackageName(false).length() > 0))
                        if (AppContext.pushState != 2) {
                            if ((stack.appContext.primaryState != 12) && (stack.appContext.primaryState != 23) && (stack.appContext.secondaryState != 12) && (stack.appContext.secondaryState != 23))
                                newState = 3;
                        }

			// the gateway is only stored when push is turned on and not in state 2
			if ((gateway.length() > 0) && (newState > 0))
			    if ((newState != 2))
                    if (!gateway.equals(AppContext.fcmGateway))
				{
                    AppContext.fcmGateway = gateway;
                	this.stack.setParameter("fcmgateway", gateway);
				}

            // the other updates are done only if something was changed
			if ((clientId.length() > 0) && (!clientId.equals(AppContext.fcmClientId))) {
                AppContext.fcmClientId = clientId;
                this.stack.setParameter("fcmclientid", clientId);
			}

			if ((applicationName.length() > 0) && (!applicationName.equals(AppContext.pushPackageName))) {
                AppContext.pushPackageName = applicationName;
                this.stack.setParameter("packagename", applicationName);
			}


            // The note records the transition before setPushState overwrites AppContext.pushState.
            if (newState != AppContext.pushState)
                this.engine.setNote("note_lastpushapiset", "from " + Integer.toString(AppContext.pushState) + " to " + Integer.toString(newState) + "  " + AppContext.currentTime());

            // The state is applied even when unchanged, so the engine always sees the latest
            // request.
            this.stack.appContext.setPushState(newState, 5);
            if (stack.appContext.logLevel >= 5) stack.appContext.log(5, "EVENT,push notification fcm state set to " + AppContext.pushStateName(newState) + " " + AppContext.pushStateName(stack.appContext.getEffectivePushState(false)), false);

            // two cases: the runtime is started directly or through the gateway

            if ((newState>0) && ((stack.appContext.initTime != 0)) && (stack.callManager != null))
    			if (stack.appContext.primaryState < 10) {
			        int intNewRuntimeState = stack.appContext.getRuntimePushState();

                    // Direct start: register only when runtime push was 0 before this call and is
                    // now 1 or 3.
                    if ((newState == 1) || (newState == 2))
    		        	if (lastRuntimePush == 0)
	    		        	if ((intNewRuntimeState == 1) || (intNewRuntimeState == 3)) {
	    		        		if (stack.appContext.logLevel >= 5) stack.appContext.trace("runtime init via direct");
                                this.stack.register();
                            }

	    		    // Gateway start: only when runtime push was 0 and is now 2 or more, the
	    		    // gateway is ready and not already starting.
	    		    if ((newState == 1) || (newState == 3))
	    		        if (lastRuntimePush == 0)
				    	    if (intNewRuntimeState >= 2)
				    		    if (stack.appContext.isGatewayReady())
							    if (!stack.callManager.gatewayStarting) {
      			                    if (stack.appContext.logLevel >= 5) stack.appContext.trace("runtime init via gateway");
                                    stack.callManager.handleEvent(34, null, -1, "", "");
							    }
			    }

			// push was requested but the runtime did not take it
            if ((newState > 0) && (stack.appContext.getRuntimePushState() < 1)) {
                if (stack.appContext.logLevel >= 5) stack.appContext.log(5, "WARNING,unable to set push", false);
                return false;
			}

			return true;
			}
		catch (Throwable t) {
			logError(2, "SIPStack SetPushNotifications", t);
			}
		return false;
		}
		
	public boolean setSpeakerMode(boolean forceSpeaker) {
		try {
			if ((stack == null) || (stack.appContext == null)) return false;

			return this.stack.setSpeakerMode(forceSpeaker);
			}
		catch (Throwable t) {
			logError(2, "SIPStack SetSpeakerMode", t);
			}
		return false;			
		}

    /** Creates the engine if needed and starts it. */
	public boolean start() {
		try {
            // Same lazy creation as init, so start works without a prior init when context was set
            // earlier.
            if (this.stack == null) this.stack = new AudioEngine(context, this);

			// create the engine context only if the stack lacks one
            if (this.stack.appContext == null) {
                this.stack.appContext = new AppContext(this.context);
                this.stack.appContext.attachStack(this.stack);
			}

			this.stack.appContext.apiThreadId = Thread.currentThread().getId();

			this.engine = this.stack.appContext;
            stack.start(false);
			return true;
			}
		catch (Throwable throwable) {
            logError(1, "SIPStack Start", throwable);
			return false;
			}
		}

    /** Stops any video session, then stops the engine and releases the shared instance. */
	public void shutdown(boolean normal) {
		try {
			stopVideo();

            if (stack == null) return;

            // Raises the global stop mode to at least 1 before stopping; a higher value is kept.
            if (AudioEngine.stopMode < 1) AudioEngine.stopMode = 1;

			// Normal shutdown stops with mode 2, otherwise mode 0.
			if (normal)
				stack.stop(2);
			else stack.stop(0);

		    engine = null;
			
			// Releases the shared instance only when it is still this object.
			if (VoipClient.instance == this)
				VoipClient.instance = null;
			}
		catch (Throwable unused) {}
		}

   /** Unregister, through the web phone when one is attached. */
	public boolean unregister() {
		try {
            if (webPhone != null) return invokeWebPhone("unregister");
            if (stack == null) return false;
			return stack.unregister(0);
			}
		catch (Throwable throwable) {
            logError(2, "SIPStack Unregister", throwable);
			}
		return false;
		}

	}
