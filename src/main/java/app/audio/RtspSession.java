/*
 * Answers RTSP requests. onData records the packet source and its media endpoint, turns the
 * received bytes into text and hands it to processRequest. processRequest settles the server's RTP
 * port, calls parseParams to fill in method, CSeq, session and client port, builds the reply for
 * that method and writes it with sendResponse. sessionId and clientPortValue carry over between
 * requests, while cseqHeader is cleared before each parse. Parsing also writes the client port
 * into the shared AppContext, and failures are logged and reported as false.
 */
package app.audio;

import android.os.SystemClock;

import java.io.PrintWriter;

/**
 * Handles one RTSP control exchange: parses each request, takes CSeq from each request, keeps session id and client port
 * between requests, and writes replies through the TCP socket held in tcp.
 */
public final class RtspSession {
    public AppContext server = null;
    public CallEndpoint endpoint = null;
    /**
     * Source of the most recent data; onData refuses to parse until one has been seen.
     */
    public UdpTransport lastPacket = null;
    public TcpSocket tcp = null;
    /**
     * Lowercase name of the last parsed method, "answer" for an incoming RTSP reply, or empty when
     * no verb matched.
     */
    public String method = "";
    public String cseqHeader = "";
    public int clientPort = 0;
    /**
     * Raw client_port text, possibly a range such as 5000-5001, echoed back in the SETUP reply.
     */
    public String clientPortValue = "";
    public String sessionId = "";

    public RtspSession(AppContext appCore, CallEndpoint portMapListener) {
        server = appCore;
        endpoint = portMapListener;
    }

    /**
     * i is the number of valid bytes in bytes, and only that prefix is decoded.
     */
    public final boolean onData(UdpTransport peer, byte[] bytes, int i) {
        if (i < 1) return false;

        if (peer != null) {
            lastPacket = peer;
            if (peer.mediaStream != null) {
                // A media stream attached to the peer replaces the endpoint given at construction.
                endpoint = peer.mediaStream;
            }
        }

        if (this.lastPacket == null) return false;

        String request = AppContext.bytesToString(bytes, 0, i);
        return this.processRequest(request);
    }

    public final boolean parseParams(String request) {
        try {
            // Cleared first so that an unrecognised verb leaves method empty and processRequest
            // handles it in its generic branch.
            this.method = "";

            if (request.length() < 1) return false;

            String lowerRequest = request.toLowerCase(AppContext.locale);

            // Matches are made on a lowercased copy at position 0; the rtsp check comes last and
            // catches replies, which begin with the protocol name.
            if (lowerRequest.indexOf("options ") == 0) this.method = "options";
            else if (lowerRequest.indexOf("describe ") == 0) this.method = "describe";
            else if (lowerRequest.indexOf("setup ") == 0) this.method = "setup";
            else if (lowerRequest.indexOf("play ") == 0) this.method = "play";
            else if (lowerRequest.indexOf("get_parameter ") == 0) this.method = "get_parameter";
            else if (lowerRequest.indexOf("set_parameter ") == 0) this.method = "set_parameter";
            else if (lowerRequest.indexOf("teardown ") == 0) this.method = "teardown";
            else if (lowerRequest.indexOf("redirect ") == 0) this.method = "redirect";
            else if (lowerRequest.indexOf("pause ") == 0) this.method = "pause";
            else if (lowerRequest.indexOf("record ") == 0) this.method = "record";
            else if (lowerRequest.indexOf("announce ") == 0) this.method = "announce";
            else if (lowerRequest.indexOf("rtsp") == 0) this.method = "answer";

            // Requiring an index above 0 means the header must follow a newline, so text in the
            // request line itself is not taken.
            if (lowerRequest.indexOf("\ncseq:") > 0) {
                this.cseqHeader = "CSeq: " + this.server.extractBetween(request, "\ncseq:", "\r", false).trim();
            }

            // Only the first Session header seen is kept; later headers never replace it here,
            // though SETUP issues a new id.
            if (this.sessionId.length() < 1) {
                if (lowerRequest.indexOf("\nsession:") > 0) {
                    this.sessionId = this.server.extractBetween(request, "\nsession:", "\r", false).trim();
                }
            }

            // client_port= Parsing
            if (lowerRequest.indexOf("\ntransport:") > 0 && lowerRequest.indexOf("client_port=") > 0) {

                // For client_port=5000-5001;mode=play the value is cut at the semicolon and the
                // part before the dash, 5000, is parsed; an unparsable part keeps the previous
                // clientPort.
                this.clientPortValue = this.server.extractBetween(request, "client_port=", "\r", false).trim();
                this.clientPortValue = this.server.substringBefore(this.clientPortValue, ";", true, -1);
                String portPart = this.server.substringBefore(this.clientPortValue, "-", true, -1);
                this.clientPort = AppContext.parseIntOr(portPart, this.clientPort);

                // Only a positive port is pushed to the AppContext, but the log line is written
                // either way.
                if (this.clientPort > 0) this.server.rtpClientPort = this.clientPort;
                this.server.log(5, "EVENT,clientportnum set to " + Integer.toString(this.clientPort), false);
            }
            return true;
        } catch (Throwable e) {
            this.server.logError(4, "(RTSPServer) ParseParams", e);
            return false;
        }
    }

    public final boolean processRequest(String request) {
        try {
            if (request.length() < 1) {
                return false;
            }

            this.server.log(5, "EVENT,rtsp rec: " + request, false);

            AppContext core;
            // A port below 6 counts as unset: the configured port is tried first, then a random
            // one.
            if (this.server.rtpServerPort < 6) {
                core = this.server;
                core.rtpServerPort = core.configuredRtpPort;
            }

            if (this.server.rtpServerPort < 6) {
                core = this.server;
                core.rtpServerPort = core.randomInt(15020, 16000);
                core = this.server;
                // An odd pick is bumped to even, so 15021 becomes 15022 and the SETUP reply offers
                // the pair 15022-15023.
                if (core.rtpServerPort % 2 != 0) {
                    core = this.server;
                    core.rtpServerPort += 1;
                }
            }

            // Cleared so that a request without CSeq does not reuse the previous value; it then
            // falls back to CSeq: 10.
            this.cseqHeader = "";
            parseParams(request);
            if (this.cseqHeader.length() < 1) {
                this.cseqHeader = "CSeq: 10";
            }

            String response = "";
            // OPTIONS returns here with its own Server line and blank line, skipping the shared
            // tail below.
            if (this.method.equals("options")) {
                response = "";
                response = response + "RTSP/1.0 200 OK\r\n";
                response = response + "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
                response = response + this.cseqHeader + "\r\n";
                response = response + "Server: Example RTSP 1.0\r\n";
                response = response + "\r\n";
                return this.sendResponse(response);
            } else if (this.method.equals("describe")) {

                // The SDP is generated on demand when empty, before the DESCRIBE reply is built.
                if (this.server.sdp.length() < 1) {
                    this.server.prepareStream(this.endpoint, "play_rtsp");
                }

                response = "";
                response = response + "RTSP/1.0 200 OK\r\n";
                response = response + "Content-Type: application/sdp\r\n";
                response = response + "Cache-Control: no-cache\r\n";
                response = response + "Content-Base: " + this.server.rtspServer.getUrl() + "/\r\n";
                response = response + this.cseqHeader + "\r\n";
                response = response + "Server: Example RTSP 1.0\r\n";
                response = response + "Content-Length: " + Integer.toString(this.server.sdp.length()) + "\r\n";
                response = response + "\r\n";
                response = response + this.server.sdp;
                return this.sendResponse(response);
            } else if (this.method.equals("setup")) {
                // Each SETUP creates a new session id from a unique number and the elapsed time,
                // replacing any id parsed from the request.
                this.sessionId = "s" + Long.toString(this.server.uniqueNumber()) + "h" + Long.toString(SystemClock.elapsedRealtime());
                response = "";
                // A request offering only interleaved TCP transport is refused with 461, which
                // still carries the new session id.
                if (request.indexOf("RTP/AVP/TCP") >= 0 && request.indexOf("RTP/AVP/UDP") < 0) {
                    response = response + "RTSP/1.0 461 Unsupported Transport\r\n";
                    response = response + this.cseqHeader + "\r\n";
                    response = response + "Session: " + this.sessionId + "\r\n";
                } else {
                    response = response + "RTSP/1.0 200 OK\r\n";
                    response = response + "Transport: RTP/AVP/UDP;unicast;mode=play;client_port=" + this.clientPortValue + ";server_port=" + Integer.toString(this.server.rtpServerPort) + "-" + Integer.toString(this.server.rtpServerPort + 1) + ";source=" + this.server.localAddress() + "\r\n";
                    response = response + "Cache-Control: no-cache\r\n";
                    response = response + this.cseqHeader + "\r\n";
                    response = response + "Session: " + this.sessionId + "\r\n";
                }
            } else if (this.method.equals("play")) {
                // A PLAY without a prior SETUP or Session header gets its own id, prefixed f
                // instead of s.
                if (this.sessionId.length() < 1) {
                    this.sessionId = "f" + Long.toString(this.server.uniqueNumber()) + "h" + Long.toString(SystemClock.elapsedRealtime());
                }
                response = "";
                response = response + "RTSP/1.0 200 OK\r\n";
                response = response + "RTP-Info: url=" + this.server.rtspServer.getUrl() + "/streamid=0;seq=0\r\n";
                response = response + this.cseqHeader + "\r\n";
                response = response + "Session: " + this.sessionId + "\r\n";
            } else {
                // Replies from the peer, which the parser labels "answer", are not answered.
                if (this.method.equals("answer")) {
                    return true;
                }
                response = "";
                response = response + "RTSP/1.0 200 OK\r\n";
                response = response + this.cseqHeader + "\r\n";
                // Other methods get a bare 200 OK, which includes the session only once one is
                // known.
                if (this.sessionId.length() > 0) {
                    response = response + "Session: " + this.sessionId + "\r\n";
                }
            }

            // Shared tail for SETUP, PLAY and the generic branch; the blank line ends the header
            // block.
            response = response + "Server: Example RTSP 1.0\r\n";
            response = response + "\r\n";
            return this.sendResponse(response);
        } catch (Throwable e) {
            this.server.logError(4, "(RTSPServer) ProcessReceived", e);
            return false;
        }
    }

    public final boolean sendResponse(String response) {
        try {
            boolean sent = false;
            this.server.log(5, "EVENT,rtsp send: " + response, false);

            TcpSocket tcpConn = this.tcp;
            try {
                // Writes only when the connection status is at least 1 and a writer exists;
                // otherwise it returns false without an error.
                if (tcpConn.status >= 1) {
                    PrintWriter writer = tcpConn.writer;
                    if (writer != null) {
                        writer.write(response);
                        // PrintWriter does not throw on I/O failure, so true means the text was
                        // handed to the writer, not that it arrived.
                        sent = true;
                    }
                }
            } catch (Throwable e) {
                // If tcp is null this handler itself throws, and the outer handler logs through
                // the server and returns false.
                tcpConn.core.logError(4, "(SimpleTCP) send", e);
            }
            return sent;
        } catch (Throwable e) {
            this.server.logError(4, "(RTSPServer) send", e);
            return false;
        }
    }
}
