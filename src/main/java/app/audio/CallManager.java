package app.audio;

/**
 * The SIP user agent's signalling side: registration state, the calls in progress and the SIP
 * messages the transports hand in. Building and sending SIP requests (REGISTER, INVITE, BYE) is
 * not written yet: those calls log and report failure.
 */
public final class CallManager {
    public AppContext context = null;
    public boolean registered = false;
    public boolean gatewayStarting = false;
    public int activeCalls = 0;
    public int speakingCalls = 0;
    public String lastMessage = "";

    public CallManager(AppContext context) {
        this.context = context;
    }

    /** REGISTER (expires mode 1) or un-REGISTER (0); nothing is sent yet, so the state stays unregistered. */
    public final void sendRegister(int mode, Object via, int line, String server, String user) {
        context.log(3, "WARNING,register " + mode + " for " + user + "@" + server + " not sent: no SIP signalling", false);
        registered = false;
    }

    public final boolean call(int line, String number) {
        context.log(3, "WARNING,call to " + number + " not placed: no SIP signalling", false);
        return false;
    }

    public final boolean hangup(int line, String reason) {
        if (activeCalls < 1) return false;
        hangupAll(reason);
        return true;
    }

    public final void hangupAll(String reason) {
        if (activeCalls > 0) context.log(4, "EVENT,hangup all calls: " + reason, false);
        activeCalls = 0;
        speakingCalls = 0;
    }

    public final boolean hasCallInProgress() { return activeCalls > 0; }

    public final boolean hasCallInSpeaking() { return speakingCalls > 0; }

    /** A SIP message from the TLS transport; false, as no dialog can take it yet. */
    public final boolean handleIncoming(String host, int port, byte[] buf, int len, int localPort, int transport, Object a, Object b, TtlsThread from) {
        onPacket(host, port, buf, len, localPort, transport, null, a, b);
        return false;
    }

    /** A SIP message from a UDP transport: kept and logged by its first line. */
    public final void onPacket(String host, int port, byte[] buf, int len, int localPort, int transport, UdpTransport from, Object a, Object b) {
        String text = AppContext.bytesToString(buf, 0, len);
        int eol = text.indexOf('\r');
        lastMessage = eol > 0 ? text.substring(0, eol) : text;
        context.log(5, "EVENT,sip from " + host + ":" + port + " (" + transport + "): " + lastMessage, false);
    }

    public final void handleEvent(int type, Object obj, int line, String s1, String s2) {
        context.log(5, "EVENT,call manager event " + type + " line " + line + " " + s1 + " " + s2, false);
    }
}
