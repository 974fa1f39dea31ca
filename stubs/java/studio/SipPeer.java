package studio;

import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.SipFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stands in for the studio's SIP side of IFB: a SIP registrar and callee on 127.0.0.1 (udp or tcp).
 * It challenges REGISTER and INVITE with digest authentication (407, as a registrar behind its
 * proxy) and checks the account's password (403 when it is wrong), answers an INVITE with an Opus SDP answer and, once acknowledged, sends
 * the Opus packets of an Ogg Opus file as RTP (20 ms apart, looping) to the offered address until
 * BYE. A silent peer records the requests and answers none.
 */
public final class SipPeer {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^(?:content-length|l)[ \\t]*:[ \\t]*(\\d+)");

    private final String user;
    private final String password;
    private final List<byte[]> packets;
    private final boolean silent;
    private final MessageFactory messages;
    private final HeaderFactory headers;
    private final DigestServerAuthenticationHelper digest;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile boolean stopped;
    private volatile Thread rtp;

    /** Every request received, as method and CSeq number. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile int rtpPackets;

    /** A peer for the account user (its password) that plays the Opus packets of opusFile; silent answers nothing. */
    public SipPeer(String user, String password, File opusFile, boolean silent) throws Exception {
        this.user = user;
        this.password = password;
        this.packets = opusFile == null ? new ArrayList<>() : readOggOpus(opusFile);
        this.silent = silent;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        messages = factory.createMessageFactory();
        headers = factory.createHeaderFactory();
        digest = new DigestServerAuthenticationHelper();
    }

    /** Listens on 127.0.0.1 (port 0: any free port) over "udp" or "tcp"; returns the port. */
    public int start(int port, String transport) throws Exception {
        if (transport.equalsIgnoreCase("tcp")) {
            tcp = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            thread(this::acceptTcp);
            return tcp.getLocalPort();
        }
        udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        thread(this::readUdp);
        return udp.getLocalPort();
    }

    public void stop() {
        stopped = true;
        if (udp != null) udp.close();
        try { if (tcp != null) tcp.close(); } catch (Exception ignored) { }
    }

    /** How many requests of this method arrived. */
    public int count(String method) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.startsWith(method + " ")).count();
        }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "SipPeer");
        t.setDaemon(true);
        t.start();
    }

    private void readUdp() {
        byte[] buf = new byte[65536];
        while (!stopped) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] answer = handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                if (answer != null) udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (!stopped) e.printStackTrace();
            }
        }
    }

    private void acceptTcp() {
        while (!stopped) {
            try {
                Socket s = tcp.accept();
                thread(() -> readTcp(s));
            } catch (Exception e) {
                if (!stopped) e.printStackTrace();
            }
        }
    }

    private void readTcp(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; !stopped && (n = in.read(buf)) > 0; ) {
                data.write(buf, 0, n);
                for (String text; (text = nextMessage(data)) != null; ) {
                    byte[] answer = handle(text);
                    if (answer != null) out.write(answer);
                }
            }
        } catch (Exception e) {
            if (!stopped) e.printStackTrace();
        }
    }

    /** Takes one whole message (headers and Content-Length body) off the stream's front. */
    private static String nextMessage(ByteArrayOutputStream data) {
        String text = new String(data.toByteArray(), StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) return null;
        Matcher m = CONTENT_LENGTH.matcher(text.substring(0, end));
        int total = end + 4 + (m.find() ? Integer.parseInt(m.group(1)) : 0);
        if (total > text.length()) return null;
        data.reset();
        data.write(text.substring(total).getBytes(StandardCharsets.UTF_8), 0, text.length() - total);
        return text.substring(0, total);
    }

    /** The answer to one request, or null. */
    private synchronized byte[] handle(String text) throws Exception {
        if (text.trim().isEmpty() || text.startsWith("SIP/2.0")) return null;
        Request request = messages.createRequest(text);
        requests.add(request.getMethod() + " " + ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber());
        String method = request.getMethod();
        if (silent || method.equals(Request.ACK)) {
            if (!silent && rtp == null && offer != null) startRtp(offer);
            return null;
        }
        Response response;
        if (method.equals(Request.REGISTER) || method.equals(Request.INVITE)) {
            ProxyAuthorizationHeader auth = (ProxyAuthorizationHeader) request.getHeader(ProxyAuthorizationHeader.NAME);
            if (auth == null) {
                response = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
                digest.generateChallenge(headers, response, "studio");
            } else if (!auth.getUsername().equals(user) || !digest.doAuthenticatePlainTextPassword(request, password)) {
                response = messages.createResponse(Response.FORBIDDEN, request);
            } else {
                response = messages.createResponse(Response.OK, request);
                if (method.equals(Request.REGISTER)) {
                    response.addHeader(request.getHeader("Contact"));
                    response.addHeader(request.getHeader("Expires"));
                } else {
                    response.setContent(answer(request), headers.createContentTypeHeader("application", "sdp"));
                    response.addHeader(headers.createContactHeader(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress()));
                }
            }
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag("studio");
        } else {
            if (method.equals(Request.BYE) || method.equals(Request.CANCEL)) {
                Thread t = rtp;
                rtp = null;
                offer = null;
                if (t != null) t.interrupt();
            }
            response = messages.createResponse(Response.OK, request);
        }
        return response.toString().getBytes(StandardCharsets.UTF_8);
    }

    private SessionDescription offer;
    private DatagramSocket media;

    /** The SDP answer: Opus (the offer's payload type) at a local RTP port. */
    private String answer(Request invite) throws Exception {
        SdpFactory sdp = SdpFactory.getInstance();
        offer = sdp.createSessionDescription(new String(invite.getRawContent(), StandardCharsets.UTF_8));
        if (media == null) media = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        MediaDescription offered = (MediaDescription) offer.getMediaDescriptions(false).get(0);
        String payload = offered.getMedia().getMediaFormats(false).get(0).toString();
        SessionDescription answer = sdp.createSessionDescription();
        answer.setOrigin(sdp.createOrigin("studio", 1, 1, "IN", "IP4", "127.0.0.1"));
        answer.setConnection(sdp.createConnection("IN", "IP4", "127.0.0.1"));
        MediaDescription audio = sdp.createMediaDescription("audio", media.getLocalPort(), 1, "RTP/AVP", new String[]{payload});
        audio.setAttribute("rtpmap", payload + " opus/48000/2");
        Vector<MediaDescription> list = new Vector<>();
        list.add(audio);
        answer.setMediaDescriptions(list);
        return answer.toString();
    }

    /** Sends the Opus packets as RTP to the offer's address, 20 ms apart, until BYE or stop. */
    private void startRtp(SessionDescription to) throws Exception {
        MediaDescription audio = (MediaDescription) to.getMediaDescriptions(false).get(0);
        InetAddress host = InetAddress.getByName((audio.getConnection() != null ? audio.getConnection() : to.getConnection()).getAddress());
        int port = audio.getMedia().getMediaPort();
        int payload = Integer.parseInt(audio.getMedia().getMediaFormats(false).get(0).toString());
        Thread t = new Thread(() -> {
            int seq = 0;
            long time = 0;
            try {
                while (!stopped && rtp == Thread.currentThread() && !packets.isEmpty()) {
                    byte[] opus = packets.get(seq % packets.size());
                    byte[] packet = new byte[12 + opus.length];
                    packet[0] = (byte) 0x80;
                    packet[1] = (byte) payload;
                    packet[2] = (byte) (seq >> 8);
                    packet[3] = (byte) seq;
                    for (int i = 0; i < 4; i++) packet[4 + i] = (byte) (time >> (24 - 8 * i));
                    packet[8] = 0x51;
                    packet[9] = 0x1F;
                    System.arraycopy(opus, 0, packet, 12, opus.length);
                    media.send(new DatagramPacket(packet, packet.length, host, port));
                    rtpPackets++;
                    seq++;
                    time += 960;
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // BYE or stop
            }
        }, "SipPeerRtp");
        t.setDaemon(true);
        rtp = t;
        t.start();
    }

    /** The audio packets of an Ogg Opus file (RFC 7845): its pages' packets after the two header packets. */
    public static List<byte[]> readOggOpus(File file) throws Exception {
        List<byte[]> list = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[27];
            while (in.read(header, 0, 1) == 1) {
                in.readFully(header, 1, 26);
                int[] lacing = new int[header[26] & 0xFF];
                for (int i = 0; i < lacing.length; i++) lacing[i] = in.readUnsignedByte();
                for (int size : lacing) {
                    byte[] segment = new byte[size];
                    in.readFully(segment);
                    packet.write(segment);
                    if (size < 255) {
                        list.add(packet.toByteArray());
                        packet.reset();
                    }
                }
            }
        }
        return list.subList(Math.min(2, list.size()), list.size());
    }
}
