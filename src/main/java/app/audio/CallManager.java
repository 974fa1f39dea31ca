package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lu.smartHD.sdk.ifb.opus.OpusDecoder;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP user agent's signalling side: REGISTER with digest authentication, one outgoing call
 * (INVITE with an Opus SDP offer, ACK, BYE) and the answers to them. Messages are built and read
 * by the JAIN SIP reference implementation and carried by the engine's transports: UdpTransport
 * for udp (requests resent until answered), a TCP connection for tcp, TtlsThread for tls. Results
 * go to getCallInfo as STATUS lines: Registered, Register failed, No response from server,
 * CallConnect, CallDisconnect.
 */
public final class CallManager {
    /** SIP timer T1 in ms: udp requests are resent after T1, 2*T1 ... (4 s at most) and time out after 64*T1. */
    public static long T1 = 500;
    private static final int OPUS_PAYLOAD = 111;
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^(?:content-length|l)[ \\t]*:[ \\t]*(\\d+)");

    private static MessageFactory messages;
    private static HeaderFactory headers;
    private static AddressFactory addresses;

    public AppContext context = null;
    public boolean registered = false;
    public boolean gatewayStarting = false;
    public int activeCalls = 0;
    public int speakingCalls = 0;
    public String lastMessage = "";

    /** A request waiting for its final answer. */
    private static final class Pending {
        Request request;
        long interval;
        long resendAt;
        long deadline;
        boolean authorized;
    }

    private final ArrayList<Pending> pending = new ArrayList<>();
    private final String tag = Long.toHexString(Double.doubleToLongBits(Math.random()));
    private final String registerCallId = newId();
    private long cseq = 1;
    private long refreshAt = 0;

    private String server = "";
    private String host = "";
    private int port = 0;
    private int transport = 0;
    private String localHost = "";
    private int localPort = 0;
    private UdpTransport udp = null;
    private Socket tcp = null;
    private TtlsThread tls = null;

    // the call on line 1
    private Request invite = null;
    private boolean connected = false;
    private String remoteTag = null;
    private URI remoteTarget = null;
    private CallEndpoint endpoint = null;
    private UdpTransport media = null;

    public CallManager(AppContext context) {
        this.context = context;
    }

    private static synchronized void initFactories() throws Exception {
        if (messages != null) return;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        headers = factory.createHeaderFactory();
        addresses = factory.createAddressFactory();
        messages = factory.createMessageFactory();
    }

    private static String newId() {
        return Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
    }

    private AudioEngine engine() { return context.audioEngine; }

    private void status(int line, String text) {
        if (engine() != null) engine().postEvent("STATUS," + line + "," + text);
    }

    // ---- transports ----

    /**
     * Opens the transport the settings name (0 udp, 1 tcp, 2 tls) to the server "host[:port]". A
     * transport that cannot connect now leaves the request unanswered, so it times out.
     */
    private void open(String address) throws Exception {
        initFactories();
        int kind = context.transport == 1 || context.transport == 2 ? context.transport : 0;
        if (address.equals(server) && kind == transport) {
            if (transport == 1 && tcp == null) connectTcp();
            return;
        }
        close();
        server = address;
        transport = kind;
        int colon = address.lastIndexOf(':');
        host = colon > 0 ? address.substring(0, colon) : address;
        port = colon > 0 ? AppContext.parseInt(address.substring(colon + 1), 0) : 0;
        if (port < 1) port = transport == 2 ? 5061 : 5060;
        localHost = "127.0.0.1";
        localPort = 5060;
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(host), port);
            localHost = probe.getLocalAddress().getHostAddress();
        } catch (Exception e) {
            context.logException(3, "sip local address toward " + host, e);
        }
        if (transport == 0) {
            udp = new UdpTransport(this);
            localPort = udp.bind(0);
        } else if (transport == 1) {
            connectTcp();
        } else {
            tls = new TtlsThread(this);
            localPort = 5061;
        }
    }

    private void connectTcp() {
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), (int) (64 * T1));
            tcp = socket;
            localPort = socket.getLocalPort();
            Thread reader = new Thread(() -> readTcp(socket), "TCPsip");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            try { socket.close(); } catch (Exception ignored) { }
            context.logException(3, "sip tcp connect to " + host + ":" + port, e);
        }
    }

    /** SIP messages on the TCP stream, each cut at its Content-Length. */
    private void readTcp(Socket socket) {
        byte[] buf = new byte[65536];
        int have = 0;
        try {
            InputStream in = socket.getInputStream();
            for (int n; (n = in.read(buf, have, buf.length - have)) > 0; ) {
                have += n;
                for (int used; (used = frameLength(buf, have)) > 0; have -= used) {
                    onPacket(host, port, buf, used, localPort, 1, null, null, null);
                    System.arraycopy(buf, used, buf, 0, have - used);
                }
            }
        } catch (Exception e) {
            if (socket == tcp) context.logException(3, "sip tcp read", e);
        }
        synchronized (this) {
            if (socket == tcp) tcp = null;
        }
    }

    private static int frameLength(byte[] buf, int len) {
        String text = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) return 0;
        Matcher m = CONTENT_LENGTH.matcher(text.substring(0, end));
        int total = end + 4 + (m.find() ? Integer.parseInt(m.group(1)) : 0);
        return total <= len ? total : 0;
    }

    private void send(Message message) {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (udp != null) udp.sendPacket(host, port, data, data.length, null);
            else if (tcp != null) tcp.getOutputStream().write(data);
            else if (tls != null && tls.isAlive()) tls.SendBuff(host, port, data, data.length, null, false);
            else if (tls != null) tls.ThreadedInit(host, port, data, data.length, null, false, 0);
        } catch (Exception e) {
            context.logException(3, "sip send to " + host + ":" + port, e);
        }
    }

    /** Closes the signalling transport and ends the call. */
    public final synchronized void close() {
        endCall("transport closed");
        pending.clear();
        registered = false;
        if (udp != null) udp.shutdown();
        try { if (tcp != null) tcp.close(); } catch (Exception ignored) { }
        if (tls != null) tls.shutdown();
        udp = null;
        tcp = null;
        tls = null;
        server = "";
    }

    // ---- requests ----

    private Request newRequest(String method, URI target, Address from, Address to, String callId) throws Exception {
        String name = transport == 0 ? "UDP" : transport == 1 ? "TCP" : "TLS";
        ViaHeader via = headers.createViaHeader(localHost, localPort, name, "z9hG4bK" + newId());
        ArrayList<ViaHeader> vias = new ArrayList<>();
        vias.add(via);
        Request request = messages.createRequest(target, method, headers.createCallIdHeader(callId),
                headers.createCSeqHeader(cseq++, method), headers.createFromHeader(from, tag),
                headers.createToHeader(to, null), vias, headers.createMaxForwardsHeader(70));
        return request;
    }

    private ContactHeader contact() throws Exception {
        SipURI contact = addresses.createSipURI(engine().getUsername(), localHost);
        contact.setPort(localPort);
        if (transport > 0) contact.setTransportParam(transport == 1 ? "tcp" : "tls");
        return headers.createContactHeader(addresses.createAddress(contact));
    }

    private SipURI uri(String user) throws Exception {
        SipURI uri = addresses.createSipURI(user, host);
        uri.setPort(port);
        if (transport > 0) uri.setTransportParam(transport == 1 ? "tcp" : "tls");
        return uri;
    }

    private void start(Request request) {
        Pending p = new Pending();
        p.request = request;
        arm(p);
        pending.add(p);
        send(request);
    }

    private void arm(Pending p) {
        long now = AppContext.now();
        p.interval = T1;
        p.resendAt = udp != null ? now + T1 : Long.MAX_VALUE;
        p.deadline = now + 64 * T1;
    }

    private int expires() {
        return context.registerInterval > 0 ? (int) context.registerInterval : 3600;
    }

    /** REGISTER (mode 1) or un-REGISTER (mode 0) of user at the server; the answer is reported as a STATUS line. */
    public final synchronized void sendRegister(int mode, Object via, int line, String server, String user) {
        try {
            open(server);
            for (Iterator<Pending> i = pending.iterator(); i.hasNext(); ) {
                if (i.next().request.getMethod().equals(Request.REGISTER)) i.remove();
            }
            Address aor = addresses.createAddress(addresses.createSipURI(user, host));
            SipURI registrar = addresses.createSipURI(null, host);
            registrar.setPort(port);
            if (transport > 0) registrar.setTransportParam(transport == 1 ? "tcp" : "tls");
            Request request = newRequest(Request.REGISTER, registrar, aor, aor, registerCallId);
            request.addHeader(contact());
            request.addHeader(headers.createExpiresHeader(mode == 1 ? expires() : 0));
            refreshAt = 0;
            start(request);
        } catch (Exception e) {
            context.logException(2, "sip register", e);
            engine().setError("No response from server " + server);
        }
    }

    /** Calls number at the server with an Opus offer; false while a call is in progress. */
    public final synchronized boolean call(int line, String number) {
        if (invite != null) return false;
        try {
            open(engine().serverAddress);
            endpoint = new CallEndpoint(this, 1);
            media = new UdpTransport(endpoint);
            endpoint.localPort = media.bind(0);
            SessionDescription offer = SdpFactory.getInstance().createSessionDescription();
            SdpFactory sdp = SdpFactory.getInstance();
            offer.setOrigin(sdp.createOrigin("-", AppContext.now(), 1, "IN", "IP4", localHost));
            offer.setConnection(sdp.createConnection("IN", "IP4", localHost));
            MediaDescription audio = sdp.createMediaDescription("audio", endpoint.localPort, 1, "RTP/AVP", new int[]{OPUS_PAYLOAD});
            audio.setAttribute("rtpmap", OPUS_PAYLOAD + " opus/48000/2");
            Vector<MediaDescription> list = new Vector<>();
            list.add(audio);
            offer.setMediaDescriptions(list);

            Address from = addresses.createAddress(addresses.createSipURI(engine().getUsername(), host));
            Request request = newRequest(Request.INVITE, uri(number), from, addresses.createAddress(uri(number)), newId());
            request.addHeader(contact());
            request.setContent(offer.toString(), headers.createContentTypeHeader("application", "sdp"));
            invite = request;
            endpoint.callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            endpoint.remoteAor = number;
            activeCalls = 1;
            start(request);
            return true;
        } catch (Exception e) {
            context.logException(2, "sip call " + number, e);
            if (invite == null && media != null) { media.shutdown(); media = null; endpoint = null; }
            endCall("call failed");
            return false;
        }
    }

    public final synchronized boolean hangup(int line, String reason) {
        if (invite == null) return false;
        try {
            if (connected) {
                Request bye = inDialog(Request.BYE, cseq++);
                start(bye);
            } else {
                Request cancel = messages.createRequest(invite.toString());
                cancel.setMethod(Request.CANCEL);
                cancel.setHeader(headers.createCSeqHeader(((CSeqHeader) invite.getHeader(CSeqHeader.NAME)).getSeqNumber(), Request.CANCEL));
                cancel.removeContent();
                cancel.removeHeader(ContactHeader.NAME);
                send(cancel);
                for (Pending p : pending) {
                    if (p.request == invite) p.resendAt = Long.MAX_VALUE;
                }
            }
        } catch (Exception e) {
            context.logException(3, "sip hangup", e);
        }
        endCall(reason);
        return true;
    }

    public final void hangupAll(String reason) {
        hangup(-1, reason);
    }

    public final boolean hasCallInProgress() { return activeCalls > 0; }

    public final boolean hasCallInSpeaking() { return speakingCalls > 0; }

    /** A request of the call's dialog (ACK for a 2xx, BYE). */
    private Request inDialog(String method, long number) throws Exception {
        Request request = newRequest(method, remoteTarget, ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress(),
                ((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress(), endpoint.callId);
        request.setHeader(headers.createCSeqHeader(number, method));
        ((ToHeader) request.getHeader(ToHeader.NAME)).setTag(remoteTag);
        return request;
    }

    /** The ACK of a final answer that is not 2xx: same branch as the INVITE, To as answered. */
    private void ackFailure(Request request, Response response) throws Exception {
        Request ack = messages.createRequest(request.toString());
        ack.setMethod(Request.ACK);
        ack.setHeader(headers.createCSeqHeader(((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber(), Request.ACK));
        ack.setHeader(response.getHeader(ToHeader.NAME));
        ack.removeContent();
        ack.removeHeader(ContactHeader.NAME);
        send(ack);
    }

    /** Ends the call and its media; reported once as CallDisconnect. */
    private void endCall(String reason) {
        if (invite == null) return;
        if (media != null) media.shutdown();
        if (endpoint != null && endpoint.channel != null) endpoint.channel.release();
        invite = null;
        connected = false;
        media = null;
        endpoint = null;
        activeCalls = 0;
        speakingCalls = 0;
        context.log(4, "EVENT,call ended: " + reason, false);
        status(1, "CallDisconnect");
    }

    // ---- answers and requests from the server ----

    /** A SIP message from the TLS transport. */
    public final boolean handleIncoming(String host, int port, byte[] buf, int len, int localPort, int transport, Object a, Object b, TtlsThread from) {
        onPacket(host, port, buf, len, localPort, transport, null, a, b);
        return true;
    }

    /** A SIP message from a transport. */
    public final synchronized void onPacket(String host, int port, byte[] buf, int len, int localPort, int transport, UdpTransport from, Object a, Object b) {
        String text = new String(buf, 0, len, StandardCharsets.UTF_8);
        if (text.trim().length() < 1) return;
        int eol = text.indexOf('\r');
        lastMessage = eol > 0 ? text.substring(0, eol) : text;
        context.log(5, "EVENT,sip from " + host + ":" + port + " (" + transport + "): " + lastMessage, false);
        try {
            initFactories();
            if (text.startsWith("SIP/2.0")) onResponse(messages.createResponse(text));
            else onRequest(messages.createRequest(text));
        } catch (Exception e) {
            context.logException(3, "sip message from " + host + ":" + port, e);
        }
    }

    private void onRequest(Request request) throws Exception {
        String method = request.getMethod();
        if (method.equals(Request.ACK)) return;
        boolean ours = endpoint != null && endpoint.callId.equals(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
        int code = method.equals(Request.BYE) ? (ours ? Response.OK : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST)
                : method.equals(Request.OPTIONS) ? Response.OK : Response.NOT_IMPLEMENTED;
        send(messages.createResponse(code, request));
        if (code == Response.OK && method.equals(Request.BYE)) endCall("remote hangup");
    }

    private void onResponse(Response response) throws Exception {
        int code = response.getStatusCode();
        String branch = ((ViaHeader) response.getHeader(ViaHeader.NAME)).getBranch();
        Pending p = null;
        for (Pending q : pending) {
            if (((ViaHeader) q.request.getHeader(ViaHeader.NAME)).getBranch().equals(branch)
                    && q.request.getMethod().equals(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod())) p = q;
        }
        if (p == null) {
            // the 2xx of the call again: its ACK was lost
            CSeqHeader number = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            if (code / 100 == 2 && connected && number.getMethod().equals(Request.INVITE)
                    && endpoint.callId.equals(((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId())) {
                send(inDialog(Request.ACK, number.getSeqNumber()));
            }
            return;
        }
        Request request = p.request;
        String method = request.getMethod();
        if (code < Response.OK) {
            p.resendAt = Long.MAX_VALUE;
            if (method.equals(Request.INVITE)) p.deadline = AppContext.now() + 360 * T1;
            return;
        }
        pending.remove(p);
        if (method.equals(Request.INVITE) && code >= 300) ackFailure(request, response);
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && authorize(p, response)) return;
        String reason = code + " " + response.getReasonPhrase();
        if (method.equals(Request.REGISTER)) {
            boolean on = ((javax.sip.header.ExpiresHeader) request.getHeader("Expires")).getExpires() > 0;
            if (code / 100 == 2 && on) {
                registered = true;
                refreshAt = AppContext.now() + expires() * 500L;
                status(-1, "Registered");
            } else if (code / 100 == 2) {
                registered = false;
            } else {
                registered = false;
                engine().setError("Register failed: " + reason);
            }
        } else if (method.equals(Request.INVITE) && request == invite) {
            if (code >= 300) {
                endCall(reason);
                return;
            }
            remoteTag = ((ToHeader) response.getHeader(ToHeader.NAME)).getTag();
            ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
            remoteTarget = contact != null ? contact.getAddress().getURI() : request.getRequestURI();
            send(inDialog(Request.ACK, ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            startMedia(new String(response.getRawContent(), StandardCharsets.UTF_8));
            connected = true;
            speakingCalls = 1;
            status(1, "CallConnect");
        }
    }

    /** Sends the request again with digest credentials; false once the credentials were refused. */
    private boolean authorize(Pending p, Response response) throws Exception {
        boolean proxy = response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        if (challenge == null || (p.authorized && !"true".equalsIgnoreCase(challenge.getParameter("stale")))) return false;
        AudioEngine account = engine();
        String user = account.getAuthUsername().length() > 0 ? account.getAuthUsername() : account.getUsername();
        Request request = (Request) p.request.clone();
        String method = request.getMethod();
        request.setHeader(headers.createCSeqHeader(cseq++, method));
        ((ViaHeader) request.getHeader(ViaHeader.NAME)).setBranch("z9hG4bK" + newId());
        String uri = request.getRequestURI().toString();
        String ha1 = md5(user + ":" + challenge.getRealm() + ":" + account.password);
        String ha2 = md5(method + ":" + uri);
        String cnonce = newId();
        boolean qop = challenge.getQop() != null && challenge.getQop().toLowerCase().contains("auth");
        AuthorizationHeader auth = proxy ? headers.createProxyAuthorizationHeader("Digest") : headers.createAuthorizationHeader("Digest");
        auth.setUsername(user);
        auth.setRealm(challenge.getRealm());
        auth.setNonce(challenge.getNonce());
        auth.setURI(request.getRequestURI());
        auth.setAlgorithm("MD5");
        if (challenge.getOpaque() != null) auth.setOpaque(challenge.getOpaque());
        if (qop) {
            auth.setQop("auth");
            auth.setCNonce(cnonce);
            auth.setNonceCount(1);
            auth.setResponse(md5(ha1 + ":" + challenge.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
        } else {
            auth.setResponse(md5(ha1 + ":" + challenge.getNonce() + ":" + ha2));
        }
        request.setHeader(auth);
        if (request.getMethod().equals(Request.INVITE)) invite = request;
        Pending again = new Pending();
        again.request = request;
        again.authorized = true;
        arm(again);
        pending.add(again);
        send(request);
        return true;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Takes the answer's Opus address and starts playing what arrives there. */
    private void startMedia(String answer) throws Exception {
        SessionDescription sdp = SdpFactory.getInstance().createSessionDescription(answer);
        MediaDescription audio = (MediaDescription) sdp.getMediaDescriptions(false).get(0);
        javax.sdp.Connection c = audio.getConnection() != null ? audio.getConnection() : sdp.getConnection();
        endpoint.remote.host = c.getAddress();
        endpoint.remote.rtpPort = audio.getMedia().getMediaPort();
        endpoint.remote.mediaPort = endpoint.remote.rtpPort;
        endpoint.remote.description = answer;
        endpoint.state = 12;
        ChannelHolder channel = new ChannelHolder(context, endpoint);
        channel.payloadType = AppContext.parseInt(audio.getMedia().getMediaFormats(false).get(0).toString(), OPUS_PAYLOAD);
        channel.decoder = new OpusDecoder(8000, 1, 480);
        int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track.play();
        channel.player = new AudioPlayer(track);
        endpoint.channel = channel;
    }

    // ---- timers ----

    /** Resends udp requests, reports requests that got no answer and renews the registration. */
    public final synchronized void onTimer() {
        long now = AppContext.now();
        for (Pending p : new ArrayList<>(pending)) {
            if (now >= p.deadline) {
                pending.remove(p);
                if (p.request.getMethod().equals(Request.REGISTER)) {
                    registered = false;
                    engine().setError("No response from server " + server);
                } else if (p.request == invite) {
                    endCall("no answer");
                }
            } else if (now >= p.resendAt) {
                p.interval = Math.min(p.interval * 2, 8 * T1);
                p.resendAt = now + p.interval;
                send(p.request);
            }
        }
        if (registered && refreshAt > 0 && now >= refreshAt) {
            sendRegister(1, null, -1, server, engine().getUsername());
        }
    }

    public final void handleEvent(int type, Object obj, int line, String s1, String s2) {
        context.log(5, "EVENT,call manager event " + type + " line " + line + " " + s1 + " " + s2, false);
    }
}
