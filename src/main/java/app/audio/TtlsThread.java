/*
 * Keeps one TLS connection to a signalling peer on its own thread and moves packets over it in
 * both directions. Connect works through up to 30 attempts, choosing a socket-creation method for
 * each (built by initTlsSocket), optionally tunnels through an HTTP CONNECT proxy, and remembers
 * the method that worked in proxymethod. SendBuff writes outgoing packets; when there is no
 * connection or the target changed, it only stores the wanted target in connectaddr/connectport,
 * and the run loop then reconnects. In modes 4 and 5, payloads are XORed with one-byte keys that
 * are swapped through key packets. run reads the socket, answers key packets and fixed probes, and
 * passes the rest to parsePacket or parseHttpBuffer, which rebuild records in the shared recvbuff
 * and deliver them to the CallManager receiver or the fallback CallEndpoint. All fields are public
 * and shared between this thread and callers of SendBuff; only stopped is volatile.
 */
package app.audio;

import android.os.SystemClock;

import app.sip.LogFormatter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TtlsThread extends Thread {

    /**
     * Current TLS socket. It is replaced on each initTlsSocket call and set to null by
     * closeConnection and resetConnection, so every reader checks it for null first.
     */
    public SSLSocket socket = null;
    public SSLSocketFactory socketfactory = null;
    /**
     * Session id from client.sessionIdFor. getSessionId returns it as stored only when it is 1 or
     * 2; any other value is recomputed from an address.
     */
    public int sessionid = 0;
    public CallEndpoint config = null;
    /**
     * Endpoint for records flagged for the fallback path (a leading 'g' in mode 3, a leading byte
     * 103 in marker-framed data). Only SetConf sets it, and such records are dropped while it is
     * null.
     */
    public CallEndpoint fallbackconf = null;
    public CallManager receiver = null;
    public AudioEngine settings = null;
    public boolean initialized = false;
    /**
     * Set by shutdown from another thread; volatile so the run loop, the Connect retry loop, the
     * proxy authentication loop and sendRequest's read loop all see it and exit.
     */
    public volatile boolean stopped = false;
    public AppContext client = null;
    public InputStream input = null;
    public OutputStream output = null;
    /**
     * One-byte XOR keys for outgoing and incoming data in modes 4 and 5. A value of 0 means no key
     * yet, which leaves bytes unchanged when XORed; Connect resets both to 0 for each new
     * connection.
     */
    public byte sendkey = 0;
    public byte recvkey = 0;
    /**
     * When true, the next SendBuff in key mode writes a key packet before the data. It is set back
     * to true on every successful connect.
     */
    public boolean firstpacket = true;
    /**
     * Becomes true once data has been written or received. While it is false, send and read
     * failures mark the address bad, and Connect may swap in an alternate address.
     */
    public boolean sent = false;
    public String address = "";
    public int port = 1;
    /**
     * First target pair, kept as a last fallback. It is updated only while lastport is below 9;
     * because lastport starts at 1, the first real connect sets it and later ones leave it alone.
     */
    public String lastaddr = "";
    public int lastport = 1;
    /**
     * Upper bound on send length, on read size and on reassembly fill. The 10350-byte buffers
     * below leave 350 bytes of slack above it.
     */
    public int maxrecordsize = 10000;
    /**
     * Target requested for the next connection. A nonzero connectport that differs from the
     * current port, or a connectaddr that differs from address, makes run reconnect; Connect
     * clears connectport.
     */
    public String connectaddr = "";
    public int connectport = 0;

    /**
     * Socket-creation method of the current Connect attempt: 0 through Proxy.NO_PROXY, 1 the
     * default target, 2 an explicit host. It is -1 when the branch taken records none.
     */
    public int connectmethod = -1;
    /**
     * Method that last produced a working connection, copied from connectmethod. While it is 0, 1
     * or 2, Connect uses that method on every attempt instead of the schedule.
     */
    public int proxymethod = -1;
    /**
     * Set when a connect attempt throws. After the next successful connect it can trigger a
     * re-registration, and then it is cleared.
     */
    public boolean needcontinue = false;
    /**
     * Protocol name passed to SSLContext.getInstance. Connect and initTlsSocket flip it between
     * "TLSv1.2" and "TLS" when building a context or connecting keeps failing.
     */
    public String forcesslver = "";
    /**
     * Protocol that was in force when a connection succeeded. Once it is set, Connect stops
     * flipping forcesslver, and initTlsSocket uses it first.
     */
    public String overrideProtocol = "";
    /**
     * Host name used for TLS domain validation when the target is an IP address. Only
     * connectWithDomain sets it.
     */
    public String connectdomain = "";
    /**
     * Elapsed-realtime stamp that limits SendBuff's reconnect warnings, and its count of
     * target-change requests, to one per 5 seconds.
     */
    public long lastConnectAttemptMS = 0L;
    /**
     * Counts SendBuff's target-change reconnect requests. After 5, a different port or address no
     * longer forces a reconnect outside mode 3.
     */
    public int reconnects = 0;
    /**
     * Target, first packet and options stored by ThreadedInit and used by CheckThreadedInit on the
     * new thread.
     */
    public String tcpinitaddr = "";
    public int tcpinitport = 0;
    public byte[] tcpinit = null;
    public int tcpinitlen = 0;
    public CallEndpoint tcpinitcfg = null;
    public boolean tcpinitcont = false;
    public int tcpinitmode = 0;
    /**
     * Set each time a record is handed to the receiver. The run loop uses it to decide which
     * client socket to select.
     */
    public boolean forwarded = false;
    /**
     * Reason code that makes run reconnect: 1 end of stream, 2 repeated read timeouts, 3 read
     * error. Connect clears it to 0.
     */
    public int abnormalstop = -1;
    public int readtimeouts = 0;
    /**
     * Local port after a successful Connect, 0 while not connected, -1 after a validation failure.
     * SendBuff refuses to send while it is below 1.
     */
    public int localport = 0;

    /**
     * Constructor for a connection tied to one endpoint. It takes config, fallbackconf, receiver
     * and client from that endpoint.
     */
    public TtlsThread(CallEndpoint ca) {

        // The thread name tells endpoint-bound connections apart from the main one in thread
        // lists.
        this.setName("TTLSep");

        localport = 0;

        //set our config
        SetConf(ca);

        //point receiver
        receiver = ca.callManager;

        //pointers
        initialized = false;
        stopped = false;
        client = ca.context;
        settings = client.audioEngine;
        //initialize connection settings
        InitSettings();
    }

    /**
     * Constructor for the main connection. config and fallbackconf stay null until SetConf is
     * called, so records meant for the fallback path are dropped until then.
     */
    public TtlsThread(CallManager ma) {
        this.setName("TTLSmain");

        localport = 0;

        //point receiver
        receiver = ma;

        //pointers
        initialized = false;
        stopped = false;
        client = ma.context;
        settings = client.audioEngine;
        //initialize connection settings
        InitSettings();
    }

    /**
     * config always follows the latest non-null endpoint. fallbackconf is set while it is null;
     * after that, only a different endpoint whose transportType is from 7 to 14 replaces it. For
     * example, with a fallback already set, an endpoint of type 10 replaces it, while one of type
     * 3 or 15 does not.
     */
    public final void SetConf(CallEndpoint ca) {
        if (ca == null) {
            return;
        }
        if (config != ca) {
            config = ca;
        }
        if (fallbackconf != null
                && (fallbackconf == ca
                || (ca.transportType < 7
                || ca.transportType >= 15))) {
            return;
        }
        fallbackconf = ca;
    }

    //initiate tls connection
    public final int connectAddr(String addr, int port, int id) {
        return Connect(addr, port);
    }

    public final int connectWithDomain(String addr, int port, int id, String domain) {
        connectdomain = domain;
        return Connect(addr, port);
    }

    /**
     * Session ids 1 and 2 are returned as stored. Any other value is looked up from the first
     * non-empty of connectaddr, address and lastaddr; with localOnly set, lastaddr is skipped and
     * 0 is returned when the first two are empty.
     */
    public final int getSessionId(boolean localOnly) {
        if (sessionid != 1 && sessionid != 2) {
            String addr;
            if (connectaddr.length() > 0) {
                addr = connectaddr;
            } else if (address.length() > 0) {
                addr = address;
            } else {
                if (localOnly || lastaddr.length() <= 0) {
                    return 0;
                }
                addr = lastaddr;
            }
            return client.sessionIdFor(addr, 0);
        }
        return sessionid;
    }

    /**
     * Returns the local port (at least 1) once a connected socket with both streams is ready. It
     * returns -1 when every attempt fails, when stopped, or when domain or session validation
     * fails. j steps by 2 up to 60, so initRetries runs from 1 to 30, and each attempt picks a
     * socket-creation method from initRetries, proxymethod and the client's proxy settings.
     */
    public final int Connect(String vaddr, int port) {
        // Drops any previous socket and clears initialized and localport before the new connect.
        resetConnection();
        //establish address

        if (client.tlsPort > 0
                && (client.transportMode == 4 || client.transportMode == 5)) {
            port = client.tlsPort;
        }
        if (client.firstConnectTime == 0L) {
            // Records when the first connect was tried; the receive paths later overwrite it with
            // 1.
            client.firstConnectTime = AppContext.now();
        }
        // Bracketed IPv6 literals are reduced to the bare address so InetSocketAddress accepts
        // them.
        if (vaddr != null && vaddr.length() > 1 && vaddr.charAt(0) == '[') {
            vaddr = client.substringBetween(vaddr, "[", "]");
        }

        // Missing values fall back first to the current target, then to the saved last target. For
        // example, Connect with an empty address and port 0 after a connect to a host on 5061
        // reuses that host and 5061.
        if (port < 1) {
            port = this.port;
        }
        if (vaddr.length() < 1) {
            vaddr = address;
        }
        if (port < 1) {
            port = lastport;
        }
        if (vaddr.length() < 1) {
            vaddr = lastaddr;
        }
        address = vaddr;
        this.port = port;

        String natAddress;
        // An alternate address is used only when a connection already existed and nothing has been
        // sent yet. natAddress then feeds lastaddr, the session id and the final error log, while
        // the socket still connects to address.
        if (!sent && initialized && (natAddress = client.alternateAddress(vaddr)).length() > 0) {
            client.log(3, "EVENT,change connect ip from " + vaddr + " to " + natAddress);
        } else {
            natAddress = vaddr;
        }
        if (lastport < 9) {
            lastaddr = natAddress;
            lastport = port;
        }
        // Each new connection starts with no pending target request, no XOR keys, a key packet due
        // on the first send, and no abnormal stop.
        connectport = 0;
        sendkey = 0;
        recvkey = 0;
        firstpacket = true;
        abnormalstop = 0;
        String conaddr = address;
        int conport = this.port;
        // In mode 5 the TCP connection goes to the proxy host and port chosen for this address. If
        // either value is unusable, the target itself is contacted.
        if (client.transportMode == 5) {
            conaddr = client.proxyHostFor(client.proxyHost, conaddr);
            conport = client.proxyPortFor(client.proxyPort, address);
            if (conport < 1 || conaddr.length() < 1) {
                conaddr = address;
                conport = this.port;
            }
        }

        // Numeric code of the branch taken; it is only written to the logs.
        int method = 0;
        int initRetries = 0;
        for (int j = 0; j < 60; j += 2) {
            initRetries++;
            //progress code reported on failure
            int step = 104;
            try {
                if (stopped) {
                    break;
                }

                // On even attempts after the first (2, 4, 6, ...), while nothing has been sent,
                // the client's alternate address, if it has one, replaces the connect address.
                if (!sent && (initRetries > 1)
                        && (initRetries % 2 == 0)) {
                    String addr = client.alternateAddress(conaddr);
                    if (addr.length() > 0) {
                        conaddr = addr;
                    }
                }

                // Every third attempt (3, 6, 9, ...) flips forcesslver between "TLSv1.2" and
                // "TLS", as long as no protocol has proven to work. This is skipped when
                // verification is level 3 or more and a protocol is configured.
                if (overrideProtocol.length() < 1 && (initRetries > 1)
                        && (initRetries % 3 == 0)) {

                    if (client.tlsVerifyLevel < 3
                            || client.tlsProtocol.length() < 1) {

                        if (forcesslver.equalsIgnoreCase("TLSv1.2")) {
                            forcesslver = "TLS";
                        } else {
                            forcesslver = "TLSv1.2";
                        }
                    }
                }

                // On the third attempt in mode 5, the client's mode is set to 4, and this and
                // later attempts go straight to the target.
                if (client.transportMode == 5 && (initRetries == 3)) {
                    step = 105;
                    client.log(3, "EVENT,tls proxy switch to direct tls");
                    client.transportMode = 4;
                    conaddr = address;
                    conport = this.port;
                }

                // closeConnection, unlike resetConnection, leaves initialized and localport as
                // they are.
                step = 106;
                //destroy previous if any
                closeConnection();

                // Ports below 7 are treated as unset and replaced by 5061, the standard port for
                // SIP over TLS.
                if (conport < 7) {
                    if (client.logLevel >= 5) {
                        client.log(5, "EVENT,auto set tls port to 5061");
                    }
                    conport = 5061;
                }

                if (client.logLevel >= 5) {
                    client.log(3, "EVENT,tls connecting to "
                            + client.hostPort(conaddr, conport)
                            + " " + this.connectdomain
                            + " from " + AppContext.intToString(0)
                            + " (retry: " + AppContext.intToString(initRetries)
                            + ", allowmultiple: "
                            + AppContext.intToString(client.allowMultiple) + ")");
                }

                step = 107;
                boolean domaincheck;
                // connectmethod stays -1 on the proxymethod branches and on methods 7 and 9, so a
                // success there does not change proxymethod.
                connectmethod = -1;

                // A remembered proxymethod wins on every attempt. connectToDefault and
                // connectViaProxy(Proxy.NO_PROXY) both pass an empty host, so initTlsSocket uses
                // address and port. connectToHost passes conaddr and conport, which may be an
                // alternate address or the proxy.
                if (proxymethod == 0) {
                    method = 51;
                    domaincheck = connectViaProxy(Proxy.NO_PROXY);

                } else if (proxymethod == 1) {
                    method = 52;
                    domaincheck = connectToDefault();

                } else if (proxymethod == 2) {
                    method = 53;
                    domaincheck = connectToHost(conaddr, conport);

                } else if (client.transportMode == 5
                        && initRetries % 2 == 0) {
                    //try the same connection without proxy, maybe proxy is broken
                    method = 1;
                    domaincheck = connectViaProxy(Proxy.NO_PROXY);
                    connectmethod = 0;
                } else if (!client.useSystemProxy
                        && client.proxyAddress.length() <= 0
                        && client.proxy == null) {
                    if (!client.directDisabled
                            && initRetries < 2) {
                        method = 14;
                        domaincheck = connectViaProxy(Proxy.NO_PROXY);
                        connectmethod = 0;
                    } else if (initRetries == 3) {
                        method = 15;
                        domaincheck = connectViaProxy(Proxy.NO_PROXY);
                        connectmethod = 0;
                    } else if ((initRetries >= 5 && initRetries <= 10)
                            || initRetries >= 13) {
                        if (initRetries > 14
                                && initRetries < 17) {
                            method = 17;
                            domaincheck = connectToHost(conaddr, conport);
                            connectmethod = 2;
                        } else if (initRetries > 30
                                && (initRetries % 7) == 0) {
                            method = 41;
                            domaincheck = connectToHost(conaddr, conport);
                            connectmethod = 2;
                        } else if (initRetries > 20
                                && (initRetries % 5) == 0) {
                            method = 21;
                            domaincheck = connectViaProxy(Proxy.NO_PROXY);
                            connectmethod = 0;
                        } else if (initRetries > 20
                                && (initRetries % 3) == 0) {
                            method = 20;
                            domaincheck = connectToDefault();
                            connectmethod = 1;
                        } else {
                            method = 18;
                            domaincheck = connectToHost(conaddr, conport);
                            connectmethod = 2;
                        }
                    } else {
                        method = 16;
                        domaincheck = connectToDefault();
                        connectmethod = 1;
                    }
                } else if (initRetries < 2) {
                    Proxy proxy = client.proxy;
                    if (proxy != null) {
                        //use proxy authed
                        method = 7;
                        domaincheck = connectViaProxy(proxy);
                    } else if (client.proxyAddress.length() <= 0) {
                        method = 9;
                        domaincheck = false;
                    } else {
                        //use proxy unauthed
                        method = 8;
                        domaincheck = connectToDefault();
                        connectmethod = 1;
                    }
                } else if (initRetries == 3) {
                    method = 10;
                    domaincheck = connectViaProxy(Proxy.NO_PROXY);
                    connectmethod = 0;
                } else if ((initRetries >= 5 && initRetries <= 10)
                        || initRetries >= 13) {
                    if (initRetries > 13
                            && initRetries < 16) {
                        method = 12;
                        domaincheck = connectToHost(conaddr, conport);
                        connectmethod = 2;
                    } else if (initRetries > 25
                            && (initRetries % 5) == 0) {
                        method = 30;
                        domaincheck = connectToHost(conaddr, conport);
                        connectmethod = 2;
                    } else if (initRetries > 20
                            && (initRetries % 5) == 0) {
                        method = 23;
                        domaincheck = connectViaProxy(Proxy.NO_PROXY);
                        connectmethod = 0;
                    } else if (initRetries > 20
                            && (initRetries % 4) == 0) {
                        method = 24;
                        domaincheck = connectToDefault();
                        connectmethod = 1;
                    } else {
                        method = 13;
                        domaincheck = connectToHost(conaddr, conport);
                        connectmethod = 2;
                    }
                } else {
                    method = 11;
                    domaincheck = connectToDefault();
                    connectmethod = 1;
                }

                step = 108;
                // A null socket means initTlsSocket failed before creating one; the loop moves on
                // to the next attempt without sleeping.
                if (socket != null) {
                    // At verification level 4 or more a failed setup ends Connect: the address is
                    // marked bad and -1 is returned without further attempts.
                    if (!domaincheck && client.tlsVerifyLevel >= 4) {
                        client.log(1,
                                "ERROR,tls failed to init with domain validation"
                                + " to " + client.hostPort(conaddr, conport)
                                + " (" + AppContext.intToString(proxymethod)
                                + " " + AppContext.intToString(method) + ")");
                        localport = -1;
                        //set as bad address
                        client.markBadAddress(conaddr);
                        return -1;
                    }

                    // Only the direct path at levels below 4 returns an unconnected socket; the
                    // layered path in initTlsSocket has already connected its inner socket.
                    if (!socket.isConnected()) {

                        if (client.tlsVerifyLevel >= 4) {
                            client.log(1,
                                    "ERROR,tls failed to connect with domain validation"
                                    + " to " + client.hostPort(conaddr, conport)
                                    + " (" + AppContext.intToString(proxymethod)
                                    + " " + AppContext.intToString(method) + ")");
                            localport = -1;
                            //set as bad address
                            client.markBadAddress(conaddr);
                            return -1;
                        }

                        step = 109;
                        // Connect timeout is 12 s, or 4.5 s when the client prefers short timeouts
                        // and the host is not a known one.
                        int socktimeout = 12000;
                        if (client.preferShortTimeout()) {
                            socktimeout = 4500;

                            if (client.isKnownHost(client.hostPort(conaddr, conport))) {
                                //known host keeps the long timeout
                                socktimeout = 12000;
                            }
                        }

                        client.log(4,
                                "EVENT,tls socket connecting to "
                                + client.hostPort(conaddr, conport) + " "
                                + AppContext.boolToString(domaincheck)
                                + " " + AppContext.intToString(socktimeout)
                                + "...");
                        // For this socket the TLS handshake has not run yet. It starts at the
                        // getSession call below or at the first read or write.
                        socket.connect(
                                new InetSocketAddress(conaddr, conport),
                                socktimeout);
                        step = 110;

                        // A socket that is still unconnected leads to a network check and the next
                        // attempt.
                        if (!socket.isConnected()) {
                            client.log(5,
                                    "WARNING,tls failed to connect to "
                                    + client.hostPort(conaddr, conport)
                                    + " (" + AppContext.intToString(proxymethod)
                                    + " " + AppContext.intToString(method) + ")");

                            //network probably broke
                            client.checkNetwork();
                            continue;
                        }
                    } else if (!domaincheck) {
                        client.log(4,
                                "EVENT,tls socket connected with noinit"
                                + " to " + client.hostPort(conaddr, conport)
                                + " (" + AppContext.intToString(proxymethod)
                                + ")");
                    }

                    // The 1045xx step values locate failures between the connect and the session
                    // check.
                    step = 104520;
                    client.log(4,
                            "EVENT,tls socket connected to "
                            + client.hostPort(conaddr, conport)
                            + " (proxy: " + AppContext.intToString(method)
                            + " " + AppContext.intToString(proxymethod)
                            + " " + AppContext.intToString(connectmethod)
                            + " " + AppContext.intToString(client.transportMode)
                            + ")");

                    // Above level 1, getSession runs the handshake if it has not run yet and
                    // returns an invalid session when it fails. A failed handshake therefore ends
                    // Connect with -1 and marks the address bad.
                    if (client.tlsVerifyLevel > 1) {
                        step = 104521;
                        SSLSession sess = socket.getSession();
                        step = 104522;
                        if (!sess.isValid()) {
                            if (client.tlsVerifyLevel < 2) {
                                client.log(4, "WARNING,TLS session securing failed");
                            } else {
                                client.log(2, "ERROR,TLS session securing failed");
                                step = 104523;
                                localport = -1;
                                socket.close();
                                client.markBadAddress(conaddr);
                                return -1;
                            }
                        } else {
                            client.log(4,
                                    "EVENT,tls session is secured");
                        }
                    }

                    //get socket streams
                    step = 111;
                    input = socket.getInputStream();
                    step = 1111;
                    output = socket.getOutputStream();
                    step = 112;

                    // In mode 5 the CONNECT exchange with the proxy runs over the socket just
                    // opened. connectViaHttpProxy may replace socket and streams, and a null
                    // socket afterwards counts as a failure.
                    if (client.transportMode == 5) {
                        step = 113;
                        //do the proxy auth after connected
                        if (!connectViaHttpProxy() || socket == null) {
                            client.markBadAddress(conaddr);
                            continue;
                        }
                    }

                    if (input == null || output == null) {
                        client.markBadAddress(conaddr);
                        continue;
                    }

                    step = 114;
                    // A local port below 1 is replaced by 8888, so the positive return value and
                    // SendBuff's localport check still signal a live connection.
                    localport = socket.getLocalPort();
                    if (localport < 1) {
                        localport = 8888;
                    }
                    // The session id is keyed by natAddress, so an alternate address chosen above
                    // is reflected here.
                    sessionid = client.sessionIdFor(natAddress, sessionid);
                    sendkey = 0;
                    recvkey = 0;
                    // A protocol forced during this call becomes overrideProtocol, which stops
                    // further flipping on later connects.
                    if (forcesslver.length() > 0) {
                        overrideProtocol = forcesslver;
                    }
                    firstpacket = true;
                    initialized = true;
                    connectport = 0;
                    step = 11435;
                    // The method that worked is remembered, so later Connect calls use it right
                    // away.
                    if (connectmethod >= 0) {
                        proxymethod = connectmethod;
                    }
                    step = 11436;

                    // After a connect that followed a thrown attempt, a re-registration is sent
                    // when auto re-register is on, the last one is over 6 s old, client and
                    // receiver are both registered, and no call is active.
                    if (needcontinue
                            && receiver != null
                            && client.autoReregister) {
                        long tt = AppContext.now();
                        if (tt - client.lastRegisterTime > 6000 && client.isRegistered() && receiver.registered
                                && client.activeCalls < 1) {
                            //send reregistration after 6 seconds
                            step = 11437;
                            receiver.sendRegister(5,
                                    null, -2, "", "tls reconnect");
                        }
                    }
                    // Cleared in every success, so only the first good connect after a failure can
                    // re-register.
                    needcontinue = false;

                    step = 115;
                    if (client.logLevel >= 5) {
                        client.log(5,
                                "EVENT,tls connected and initialized ok");
                    }
                    return localport;
                }
            } catch (Throwable e0) {
                // Any exception marks the connect address bad and sets needcontinue. Backoff grows
                // with the attempt number: a network check on attempt 1 and every fifth, a 1 ns
                // sleep for attempts 8–15, and initRetries*100 ms for 16–30, e.g. 2000 ms on
                // attempt 20.
                client.logException(3, "tls init (proxy: " + method
                        + " " + proxymethod
                        + " " + connectmethod
                        + " " + client.transportMode + " oop: " + step + " rtry: "
                        + AppContext.intToString(initRetries) + ")",
                        e0);
                //set as bad address
                client.markBadAddress(conaddr);
                //indicate socket being created
                needcontinue = true;
                try {

                    if (stopped) {
                        break;
                    }

                    if (initRetries < 2 || (initRetries % 5) == 0) {
                        client.checkNetwork();
                    }
                    if (initRetries > 30) {
                        Thread.sleep(12000);
                    } else if (initRetries > 15) {
                        AppContext.pause(initRetries * 100);
                    } else if (initRetries > 7) {
                        Thread.sleep(0, 1);
                    }
                } catch (Throwable b) {
                    client.logException(3, "tls init sleep ("
                            + AppContext.intToString(116) + ")", b);
                }
            }
        }
        // Reached after the 30th failed attempt or when stopped. connectport is cleared so run
        // does not keep seeing the same request.
        client.log(1, "ERROR,tls cannot connect to " + client.hostPort(natAddress, port)
                + " from " + AppContext.intToString(0));
        connectport = 0;
        return -1;
    }

    //initialize connections settings
    public final void InitSettings() {
        try {
            if (settings.key.length() > 0 && settings.localHost.length() > 0 && settings.remoteHost.length() > 0) {
                if (settings.localHost.equalsIgnoreCase(settings.remoteHost)
                        && settings.localPort == settings.remotePort) {
                    return;
                }
            }
        } catch (Throwable e2) {
            client.logError(3, "tls Init0", e2);
        }
    }

    /**
     * Stores a target and an optional first packet, then starts this thread; run connects and
     * sends through CheckThreadedInit. The packet is copied into a buffer 256 bytes larger than
     * len, so the caller may reuse its array. Returns false if start throws, for example on a
     * thread that was already started.
     */
    public final boolean ThreadedInit(String addr, int port, byte[] data, int len, CallEndpoint ca, boolean cont, int socktimeout) {
        try {
            tcpinitaddr = addr;
            tcpinitport = port;
            if (len > 0) {
                tcpinit = new byte[len + 256];
                System.arraycopy(data, 0, tcpinit, 0, len);
                tcpinitlen = len;
            }
            tcpinitcfg = ca;
            tcpinitcont = cont;
            tcpinitmode = socktimeout;
            this.start();
            return true;
        } catch (Throwable e) {
            client.logError(2, "tls InitStartAndSend", e);
            return false;
        }
    }

    /**
     * Connects to the stored target when one is set. On success with no stored packet it lowers
     * client.pendingConnects by 1, and after also sending the packet by 3; a failed connect or
     * send raises it by 1. Returns true only when the connect, and the send if there was a packet,
     * both succeeded.
     */
    public final boolean CheckThreadedInit() {
        try {
            if (stopped) {
                return false;
            }

            if (client.logLevel > 5) {
                client.logEvent(5, "EVENT, tls init from thread", false);
            }
            if (tcpinitport > 0 || tcpinitaddr.length() > 0) {

                if (Connect(tcpinitaddr, tcpinitport) > 0) {
                    if (stopped) {
                        return false;
                    }
                    if (tcpinitlen < 1) {
                        client.pendingConnects--;
                        return true;
                    }
                    // The stored endpoint and continuation flag go to SendBuff, which also runs
                    // SetConf with that endpoint.
                    if (SendBuff(tcpinitaddr, tcpinitport, tcpinit,
                            tcpinitlen, tcpinitcfg, tcpinitcont)) {
                        client.pendingConnects -= 3;
                        return true;
                    }
                }

                client.pendingConnects++;
            }
        } catch (Throwable e) {
            client.logError(2, "tls CheckThreadedInit", e);
        }
        return false;
    }

    /**
     * Writes one packet of 1 to maxrecordsize bytes and returns true once it is written. It never
     * connects by itself: with no connection, or when the packet targets another address or port
     * and a reconnect is allowed, it stores the target in connectaddr/connectport for run and
     * returns false.
     */
    public final boolean SendBuff(String addr, int port, byte[] buf, int len, CallEndpoint conf, boolean second) {
        //progress code reported on failure
        int step = 1;
        try {
            //send socket only, use default port
            if ((client.tlsPort > 0)
                    && (client.transportMode == 4 || client.transportMode == 5)) {
                port = client.tlsPort;
            }
            // Packets over maxrecordsize are refused; the receive side cannot hold them either.
            if (len < 1 || len > maxrecordsize
                    || buf == null || port < 1) {
                client.logEvent(3, "WARNING,invalid tls packet on send", false);
                return false;
            }
            if (addr != null && addr.length() > 1 && addr.charAt(0) == '[') {
                addr = client.substringBetween(addr, "[", "]");
            }
            // Not connected: the target is stored for run's reconnect, using 5061 for ports below
            // 7 unless this is a second attempt.
            if (this.localport < 1
                    || !initialized
                    || socket == null) {
                step = 2888;
                // Logs at most once per 5 s so repeated sends while disconnected do not flood the
                // log.
                if (lastConnectAttemptMS == 0L || SystemClock.elapsedRealtime() - lastConnectAttemptMS > 5000L) {
                    lastConnectAttemptMS = SystemClock.elapsedRealtime();
                    client.logEvent(3, "WARNING,tls need first connect from " + client.hostPort(address, this.port)
                            + " to " + client.hostPort(addr, port)
                            + " because " + Integer.toString(localport)
                            + " " + AppContext.flagToString(initialized), false);
                }
                if (port < 7 && !second) {
                    port = 5061;
                }
                if (port > 0 && addr != null && addr.length() > 0) {
                    connectaddr = addr;
                    connectport = port;
                }
                return false;
            }

            // Outside mode 5, a different target triggers a reconnect request only while
            // reconnects is under 5, a single socket is allowed and the mode is not 3. In mode 3,
            // any change of address triggers one unless this is a second attempt; a change of port
            // alone does not.
            if (client.transportMode != 5 && port > 0 && addr != null && addr.length() > 0) {
                if ((reconnects < 5 && !client.multipleSockets
                        && (port != this.port || !addr.equals(address))
                        && client.transportMode != 3)
                        || (!addr.equals(address) && client.transportMode == 3 && !second)) {
                    step = 2;
                    if (lastConnectAttemptMS == 0L || SystemClock.elapsedRealtime() - lastConnectAttemptMS > 5000L) {
                        reconnects++;
                        lastConnectAttemptMS = SystemClock.elapsedRealtime();
                        client.logEvent(3,
                                "WARNING,tls need to connect from "
                                + client.hostPort(address, this.port)
                                + " to " + client.hostPort(addr, port)
                                + " old addr: " + addr
                                + ", old port: " + Integer.toString(port), false);
                    }

                    connectaddr = addr;
                    connectport = port;
                    return false;
                }
                // Debug log only; the packet still goes to the current connection.
                if (client.logLevel >= 5 && client.transportMode != 3 && !second
                        && (port != this.port || !addr.equals(address))) {
                    client.logEvent(5,
                            "EVENT,(warn) tls should connect from " + client.hostPort(address, this.port)
                            + " to " + client.hostPort(addr, port)
                            + " old addr: " + addr
                            + ", old port: " + Integer.toString(port)
                            + " " + Integer.toString(reconnects)
                            + " " + AppContext.boolToString(client.multipleSockets), false);
                }
            }

            step = 3;
            // Refreshes config and possibly fallbackconf from the endpoint that owns this packet.
            this.SetConf(conf);

            // In modes 4 and 5 with key mode on, the first write after connecting is a key packet
            // built from client.sendKey. Every payload byte is then XORed in place with sendkey,
            // which changes the caller's buffer.
            if ((client.transportMode == 4 || client.transportMode == 5)
                    && AppContext.keyMode >= 1) {
                if (sendkey < 1) {
                    sendkey = client.sendKey;
                    client.logEvent(5,
                            "EVENT,sendk0 "
                            + Integer.toString(sendkey), false);
                }
                if (firstpacket) {
                    //send key packet first
                    firstpacket = false;
                    byte rbuff[] = new byte[1024];
                    int rlen = client.buildKeyPacket(rbuff, client.sendKey,
                            false, true);
                    client.logEvent(5,
                            "EVENT,tls send first packet "
                            + Integer.toString(rlen), false);
                    output.write(rbuff, 0, rlen);
                    sent = true;
                    output.flush();
                    AppContext.pause(0L);
                    AppContext.pause(1L);
                }

                for (int i = 0; i < len; i++) {
                    buf[i] ^= sendkey;
                }
            }
            //send packet
            step = 14;
            output.write(buf, 0, len);
            step = 15;
            sent = true;
            // The first write sets the session id if Connect has not already set one.
            if (sessionid == 0) {
                sessionid = client.sessionIdFor(addr, sessionid);
            }

            if (client.logLevel > 7) {
                client.logEvent(8,
                        "EVENT,tls write " + Integer.toString(len), false);
            }

            return true;
        } catch (Throwable e) {
            // A failed write marks the address bad only if nothing was ever sent, moves
            // networkState from 1 to 2, and sorts the error by its message. Unreachable-network
            // messages set networkUnreachable; permission errors on SDK 26 or later, outside
            // network type 2 and restricted networks, set permissionBlocked.
            LogFormatter.log(step, new StringBuilder("tls send buff (").append(len).append(") to ")
                    .append(client.hostPort(addr, port)).append("  "), client, 2, e);

            client.lastErrorTime = SystemClock.elapsedRealtime();

            //assume reachable if data was at least once sent
            if (!this.sent && addr.equalsIgnoreCase(address)) {
                client.markBadAddress(address);
            }

            if (client.networkState == 1) {
                client.networkState = 2;
            }
            String sstr = "";

            if (e.getMessage() != null) {
                sstr = e.getMessage();
            }

            if (!sstr.contains("etwork is unreachable")
                    && !sstr.contains("ENETUNREACH")) {
                if (!AppContext.permissionBlocked && AppContext.sdkVersion >= 26
                        && (sstr.contains("peration not permitte")
                        || sstr.contains("EPERM"))
                        && client.networkType() != 2
                        && !client.isRestrictedNetwork()) {
                    AppContext.permissionBlocked = true;
                }

            } else {
                if (client.networkUnreachable < 1) {
                    client.networkUnreachable = 1;
                }
            }

            // Marks the client disconnected and requests a reconnect to the current target. run
            // acts on it only when that target differs from the current one or the connection is
            // found lost.
            try {
                client.logEvent(4,
                        "WARNING, tls need reconnect because cannot send",
                        false);
                client.setConnected(false);

                //init the connection params
                connectaddr = address;
                connectport = this.port;
            } catch (Throwable b) {
                client.logError(2, "tls reconnect", b);
            }
        }
        return false;
    }

    /**
     * Closes the streams and socket, ignoring close errors, then clears them together with
     * localport and initialized, so run and SendBuff treat the thread as unconnected.
     */
    public final void resetConnection() {
        try {
            localport = 0;
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable z) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable z) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable z) {
                }
            }
            socket = null;
            socketfactory = null;
            input = null;
            output = null;
            initialized = false;
        } catch (Throwable z) {
            client.logError(3, "tls destroy", z);
        }
    }

    /**
     * stopped is set before closing, so the run loop and any Connect retry exit instead of
     * reconnecting; closing the socket also ends a blocked read.
     */
    public final void shutdown() {
        stopped = true;
        resetConnection();
    }

    /**
     * Sends a text request and collects the text reply; connectViaHttpProxy uses it for the
     * CONNECT exchange. Without a connected socket and streams it creates one through
     * initTlsSocket and connects it to addr:port with a 7 s timeout. Returns the reply, or an
     * empty string when nothing arrived.
     */
    public final String sendRequest(String addr, int port, String req) {

        String response = "";

        try {
            byte[] reqbuf = AppContext.stringToBytes(req);
            boolean connclose = false;
            try {

                if (client.logLevel > 3) {
                    client.logEvent(4,
                            "EVENT, tls tls req "
                            + Integer.toString(req.length())
                            + " bytes", false);
                }
                // 9000-byte buffer read at most 8997 bytes at a time, which leaves room for the 0
                // written after each chunk.
                byte[] rsp = new byte[9000];

                int len;
                if (socket == null || input == null || output == null
                        || !socket.isConnected()) {
                    if (port < 7) {
                        port = 5061;
                    }
                    // On the layered path initTlsSocket has already connected an inner socket to
                    // address and port; the connect below runs only when the socket is still
                    // unconnected.
                    connectViaProxy(Proxy.NO_PROXY);

                    try {
                        // 7 s timeout while connecting; it is replaced by 60 s once the options
                        // below are set.
                        socket.setSoTimeout(7000);
                    } catch (Throwable z) {
                    }

                    if (client.logLevel >= 5) {
                        client.logEvent(5,
                                "EVENT,tls connecting to "
                                + client.hostPort(addr, port)
                                + " " + this.connectdomain
                                + " (allowmultiple: "
                                + Integer.toString(client.allowMultiple)
                                + ")", false);
                    }
                    if (!socket.isConnected()) {
                        socket.connect(
                                new InetSocketAddress(addr, port), 7000);
                    }
                    input = socket.getInputStream();
                    output = socket.getOutputStream();

                    if (client.logLevel >= 5) {
                        client.logEvent(5,
                                "EVENT,tls connected", false);
                    }
                    // In modes 3 and above the traffic class is 16, unless randomLowDelay is on
                    // and client.random(0, 100) returns 15 or less. Below mode 3, trafficClass 1
                    // maps to 4 and larger values are used as given.
                    if (client.transportMode >= 3) {
                        //use IPTOS_LOWDELAY (minimizes delay)
                        if (client.randomLowDelay
                                && client.random(0, 100) <= 15) {
                        } else {
                            socket.setTrafficClass(16);
                        }
                    } else if (client.trafficClass == 1) {
                        socket.setTrafficClass(4);
                    } else if (client.trafficClass > 1) {
                        socket.setTrafficClass(client.trafficClass);
                    }

                    //connectivity time, latency, and bandwidth
                    socket.setPerformancePreferences(1, 5, 1);

                    if (client.noDelay != 0) {
                        socket.setTcpNoDelay(true);
                    }
                    socket.setSoTimeout(60000);
                    socket.setReceiveBufferSize(client.receiveBufferSize());
                    socket.setSendBufferSize(client.sendBufferSize());

                }
                if (input == null || output == null) {
                    client.logEvent(4, "WARNING, tls tls no input/output", false);
                    client.setConnected(false);
                    closeConnection();
                    return "";
                }

                // The whole request goes out in one write before any reading starts.
                output.write(reqbuf, 0, reqbuf.length);
                sent = true;
                if (sessionid == 0) {
                    sessionid = client.sessionIdFor(addr, sessionid);
                }

                long st1 = SystemClock.elapsedRealtime();

                int jj = 0;
                int jjmax = 100;
                // Reads up to 100 chunks. It stops at end of stream or a zero-length read, when no
                // bytes are available 100 ms after a chunk, after 7 s in total, or on the chunk
                // after one containing "Connection: close".
                while (jj < jjmax && !stopped) {
                    len = input.read(rsp, 0, 8997);

                    if (len == -1) {
                        client.logEvent(4, "EVENT, tls tcp read eof j",
                                false);
                        break;

                    } else if (len > 0) {
                        rsp[len] = 0;
                        client.lastReceiveTime = SystemClock.elapsedRealtime();
                        client.networkUnreachable = 0;
                        response = response + AppContext.bytesToString(rsp, len);
                        if (connclose) {
                            client.logEvent(4,
                                    "EVENT, tls tls close request2", false);
                            break;
                        } else if (response.indexOf("Connection: close") > 0) {
                            connclose = true;
                        }

                        AppContext.pause(100L);

                        if ((input.available() < 1)) {
                            client.logEvent(4,
                                    "EVENT, tls tls close request1",
                                    false);
                            break;
                        }

                        if (SystemClock.elapsedRealtime() - st1 > 7000) {
                            if (response.length() < 1) {
                                client.logEvent(4,
                                        "EVENT, tls tls read timeout", false);
                            }
                            break;
                        }
                        jj++;

                    } else {
                        if (response.length() < 1) {
                            client.logEvent(4,
                                    "EVENT, tls tls read eof", false);
                        }
                        break;
                    }

                }
            } catch (Throwable x45) {
                client.logException(4, "TTLSTLSRequest1", x45);
            }
            // An empty reply marks the client disconnected. A "Connection: close" reply closes the
            // socket, so the next request reconnects.
            if (response.length() < 1) {
                client.setConnected(false);
            }
            if (connclose) {
                closeConnection();
            }
            if (client.logLevel > 3) {
                if (response.length() < 1) {
                    client.logEvent(4,
                            "EVENT, tls tls nothing received", false);
                } else {
                    client.logEvent(4,
                            "EVENT, tls tls rec "
                            + Integer.toString(response.length())
                            + " bytes\r\n" + response, false);
                }
            }
        } catch (Throwable bb) {
            client.logException(3, "TLSTLSRequest2", bb);
        }

        return response;
    }

    /**
     * All three delegate to initTlsSocket. An empty host or port 0 there means address and port,
     * so connectToDefault and connectViaProxy(Proxy.NO_PROXY) build the same kind of socket.
     */
    public final boolean connectToHost(String addr, int port) {
        return initTlsSocket(null, addr, port);
    }

    public final boolean connectToDefault() {
        return initTlsSocket(null, "", 0);
    }

    public final boolean connectViaProxy(Proxy proxy) {
        return initTlsSocket(proxy, "", 0);
    }

    /**
     * Replaces socket with a new SSLSocket and returns true when setup completes, false on any
     * failure. It picks an SSLSocketFactory, then either creates an unconnected socket (direct,
     * level below 4) or connects a plain socket and layers TLS on it. It may turn on host name
     * checking, sets socket options, and starts the handshake when already connected.
     */
    public final boolean initTlsSocket(Proxy proxy, String host, int port) {
        int method = 1;
        try {
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (Throwable f) {
                }
            }
            Socket mSocket = null;
            this.socket = null;
            this.socketfactory = null;
            method = 2;
            if (host != null && host.length() > 1 && host.charAt(0) == '[') {
                host = client.substringBetween(host, "[", "]");
            }
            // An empty or too-short host, or a port below 1, means the current target.
            if (host.length() < 1 || port < 1) {
                method = 3;
                host = this.address;
                port = this.port;
            }
            if (client.logLevel >= 5) {
                client.logEvent(5,
                        "EVENT, TLS connect to "
                        + client.hostPort(host, port) + " "
                        + this.connectdomain, false);
            }
            method = 5;
            KeyManager[] kms = null;
            // A configured client certificate file is loaded into a KeyStore of
            // client.keyStoreType (the platform default, else "pkcs12") with the configured
            // password. Any failure leaves kms null, so the connection goes on without a client
            // certificate.
            if (client.clientCertPath.length() > 0) {
                method = 411;
                try {
                    if (client.keyStoreType.length() < 1) {
                        method = 4111;
                        client.keyStoreType = KeyStore.getDefaultType();
                        if (client.keyStoreType.length() < 1) {
                            client.keyStoreType = "pkcs12";
                        }
                    }
                    method = 4112;
                    KeyStore ks = KeyStore.getInstance(client.keyStoreType);
                    method = 412;
                    FileInputStream certin = new FileInputStream(client.clientCertPath);
                    try {
                        ks.load(certin,
                                client.clientCertPassword.toCharArray());
                    } finally {
                        certin.close();
                    }
                    method = 413;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                            KeyManagerFactory.getDefaultAlgorithm());
                    method = 414;
                    kmf.init(ks, client.clientCertPassword.toCharArray());
                    method = 415;
                    kms = kmf.getKeyManagers();
                } catch (Throwable e) {
                    client.logException(5, "Cannot load specified TLS client certificate ("
                            + Integer.toString(method) + ")", e);
                    this.socketfactory = null;
                    kms = null;
                }
            }
            method = 416;
            // A context prepared by the client comes first; below level 2, installTrustedCert runs
            // before it is used.
            if (client.sslContext != null) {
                try {
                    if (client.tlsVerifyLevel < 2) {
                        client.installTrustedCert();
                    }
                    method = 417;
                    this.socketfactory = client.sslContext.getSocketFactory();
                } catch (Throwable z) {
                    client.logException(5, "SSLInstallTrustedCert0", z);
                    this.socketfactory = null;
                }
            }
            method = 418;
            // Without a factory and below level 3, a context is built with a NoOpTrustManager as
            // its trust manager. The protocol is overrideProtocol, else client.tlsProtocol, else
            // the current forcesslver, else "TLS".
            if (this.socketfactory == null
                    && client.tlsVerifyLevel < 3) {
                method = 419;
                try {
                    client.installTrustedCert();

                    TrustManager[] tm;
                    try {
                        tm = new TrustManager[]{new NoOpTrustManager()};
                    } catch (Throwable y) {
                        client.logException(5, "GettrustAllCerts", y);
                        tm = null;
                    }

                    try {
                        if (this.overrideProtocol.length() > 0) {
                            this.forcesslver = this.overrideProtocol;
                        } else if (client.tlsProtocol.length() > 0) {
                            this.forcesslver = client.tlsProtocol;
                        } else if (this.forcesslver.length() < 1) {
                            this.forcesslver = "TLS";
                        }

                        SSLContext sc = SSLContext.getInstance(this.forcesslver);
                        sc.init(kms, tm, new SecureRandom());
                        this.socketfactory = sc.getSocketFactory();
                    } catch (Throwable z) {
                        client.logException(5, "SSLInstallTrustedCert1", z);
                        this.socketfactory = null;
                    }

                    // If that fails, the protocol flips between "TLSv1.2" and "TLS" once and the
                    // context is built again; e.g. a failing "TLSv1.2" is retried as "TLS".
                    if (this.socketfactory == null
                            && (client.tlsVerifyLevel < 3 || client.tlsProtocol.length() < 1)) {
                        try {
                            if (this.forcesslver.equalsIgnoreCase("TLSv1.2")) {
                                this.forcesslver = "TLS";
                            } else {
                                this.forcesslver = "TLSv1.2";
                            }
                            SSLContext sc = SSLContext.getInstance(this.forcesslver);

                            sc.init(kms, tm, null);
                            this.socketfactory = sc.getSocketFactory();
                        } catch (Throwable z) {
                            client.logException(5, "SSLInstallTrustedCert1b", z);
                            this.socketfactory = null;
                        }
                    }
                } catch (Throwable z) {
                    client.logException(5, "SSLInstallTrustedCert2", z);
                }
            }

            method = 10;
            // When a protocol is configured and the level is below 3, the fallbacks use the
            // platform's default trust managers: the configured protocol, then the flipped one,
            // then plain "TLS" without key managers. SSLSocketFactory.getDefault() is the last
            // resort, so socketfactory is never null after this block.
            if (this.socketfactory == null) {

                if (client.tlsProtocol.length() > 0
                        && client.tlsVerifyLevel < 3) {

                    try {
                        if (this.overrideProtocol.length() > 0) {
                            this.forcesslver = this.overrideProtocol;
                        } else if (client.tlsProtocol.length() > 0) {
                            this.forcesslver = client.tlsProtocol;
                        } else if (this.forcesslver.length() < 1) {
                            this.forcesslver = "TLS";
                        }

                        SSLContext sc = SSLContext.getInstance(this.forcesslver);
                        sc.init(kms, null, new SecureRandom());

                        this.socketfactory = sc.getSocketFactory();
                    } catch (Throwable z) {
                        this.socketfactory = null;
                        client.logException(5, "SSLInstallTrustedCert2x1", z);
                    }

                    if (this.socketfactory == null) {
                        try {
                            if (this.forcesslver.equalsIgnoreCase("TLSv1.2")) {
                                this.forcesslver = "TLS";
                            } else {
                                this.forcesslver = "TLSv1.2";
                            }
                            SSLContext sc = SSLContext.getInstance(this.forcesslver);

                            sc.init(kms, null, null);
                            this.socketfactory = sc.getSocketFactory();
                        } catch (Throwable z) {
                            this.socketfactory = null;
                            client.logException(5, "SSLInstallTrustedCert2x2", z);
                        }
                    }

                    // This try drops the client certificate and runs only if one was loaded.
                    if (this.socketfactory == null
                            && kms != null
                            && client.tlsVerifyLevel < 3) {
                        try {
                            SSLContext sc = SSLContext.getInstance("TLS");
                            sc.init(null, null, null);
                            this.socketfactory = sc.getSocketFactory();
                        } catch (Throwable z) {
                            this.socketfactory = null;
                            client.logException(5, "SSLInstallTrustedCert2x3", z);
                        }
                    }
                }

                if (this.socketfactory == null) {
                    this.socketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }
            }
            method = 11;
            // Below level 4 and without a real proxy, the socket is created unconnected and
            // Connect connects it with its own timeout.
            if (client.tlsVerifyLevel < 4
                    && (proxy == null || proxy == Proxy.NO_PROXY)) {
                method = 1111;
                this.socket = (SSLSocket) this.socketfactory.createSocket();
            } else {
                method = 1112;
                //host name and port used for the TLS session
                String hn;
                int hp;
                // Through a proxy, a plain Socket using that proxy carries the TLS layer. The TLS
                // session's host and port are those of the proxy address when it has usable ones,
                // otherwise the target's.
                if (proxy != null && proxy != Proxy.NO_PROXY) {
                    client.logEvent(5, "EVENT, TLS using proxy for " + client.hostPort(host, port), false);
                    method = 1113;
                    mSocket = new Socket(proxy);
                    method = 1114;
                    InetSocketAddress proxyAddr = (InetSocketAddress) (proxy.address());
                    if (proxyAddr == null) {
                        method = 1115;
                        hn = host;
                        hp = port;
                    } else {
                        method = 1116;
                        hn = client.hostOf(proxyAddr);
                        hp = proxyAddr.getPort();
                        if (hp < 1 || hn.length() < 1) {
                            hn = host;
                            hp = port;
                        }
                    }
                } else {
                    // For domain validation, the TLS host name is the target when it is a name.
                    // For an IP target it is connectdomain, or the IP if that is empty. A
                    // non-local IP there is replaced by client.serverDomain(443, true), unless
                    // that is also an IP, in which case the target IP is used.
                    client.logEvent(5, "EVENT, TLS using domain validation for " + client.hostPort(host, port)
                            + " (" + this.connectdomain + ")", false);
                    mSocket = new Socket();
                    hp = port;
                    if (!client.isIpAddress(host)) {
                        hn = host;
                    } else {
                        hn = this.connectdomain;
                        if (hn.length() < 1) {
                            hn = host;
                        }

                        if (client.isIpAddress(hn)
                                && !client.isLocalAddress(hn)) {
                            hn = client.serverDomain(443, true);
                            if (client.isIpAddress(client.removePort(hn))) {
                                hn = host;
                            }
                        }
                    }
                }
                // The inner socket connects with a random timeout of 6 to 25 s. The last
                // createSocket argument makes closing the TLS socket close it as well.
                mSocket.connect(new InetSocketAddress(host, port), client.random(6000, 25000));
                this.socket = (SSLSocket) (this.socketfactory.createSocket(mSocket, hn, hp, true));
            }
            if (client.tlsVerifyLevel >= 4) {
                method = 3427;
                try {
                    client.logEvent(5, "EVENT, domain validation init", false);

                    // At level 4 and above, SSLParameters with endpoint identification "HTTPS" are
                    // applied through reflection, so the handshake checks the peer certificate
                    // against hn. If this cannot be set, both sockets are closed and false is
                    // returned, which Connect treats as a validation failure.
                    Class sslSocketParams = Class.forName("javax.net.ssl.SSLParameters");
                    Object sslSocketParamsInstanse = sslSocketParams.newInstance();

                    Method setEndpointIdentificationAlgorithmMethod = sslSocketParams.getDeclaredMethod("setEndpointIdentificationAlgorithm", new String().getClass());
                    setEndpointIdentificationAlgorithmMethod.invoke(sslSocketParamsInstanse, "HTTPS");

                    Class sslSocket = Class.forName("javax.net.ssl.SSLSocket");
                    Method setSSLParametersMethod = sslSocket.getDeclaredMethod("setSSLParameters", sslSocketParams);
                    setSSLParametersMethod.invoke(this.socket, sslSocketParamsInstanse);
                    client.logEvent(5, "EVENT, domain validation successfully set", false);
                } catch (Throwable z) {
                    client.logException(3, "tlssetdomainverify ("
                            + Integer.toString(3427) + ")", z);
                    try {
                        this.socket.close();
                    } catch (Throwable e) {
                    }
                    //explicitly close remaining socket
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (Throwable e) {
                        }
                    }
                    //retry next time
                    return false;
                }
            }

            method = 51141;
            try {
                // Option errors are logged and ignored, so the socket is still used with whatever
                // options took effect.
                this.socket.setUseClientMode(true);
                method = 51142;

                this.socket.setNeedClientAuth(false);
                method = 51143;
                this.socket.setWantClientAuth(false);

                method = 51144;
                this.socket.setEnableSessionCreation(true);
                method = 51145;

                if (client.transportMode >= 3) {
                    method = 51146;
                    //use IPTOS_LOWDELAY (minimizes delay)
                    if (client.randomLowDelay
                            && client.random(0, 100) <= 15) {
                    } else {
                        this.socket.setTrafficClass(16);
                    }
                } else if (client.trafficClass == 1) {
                    this.socket.setTrafficClass(4);
                } else if (client.trafficClass > 1) {
                    this.socket.setTrafficClass(client.trafficClass);
                }
                method = 51147;
                //connectivity time, latency, and bandwidth
                this.socket.setPerformancePreferences(1, 5, 1);
                method = 51148;
                if (client.noDelay != 0) {
                    method = 51149;
                    this.socket.setTcpNoDelay(true);
                }

                method = 51150;
                // 60 s read timeout; run counts these timeouts and reconnects after more than 5 in
                // a row.
                this.socket.setSoTimeout(60000);
                method = 51151;
                this.socket.setReceiveBufferSize(client.receiveBufferSize());
                method = 51152;
                this.socket.setSendBufferSize(client.sendBufferSize());

            } catch (Throwable z) {
                client.logException(3, "tlssetparams ("
                        + Integer.toString(method) + ")", z);
            }
            method = 51190;
            // Only a socket already connected here (the layered path) starts its handshake now;
            // the direct socket handshakes after Connect connects it.
            if (this.socket.isConnected()) {
                method = 51191;
                this.socket.startHandshake();
            }
            method = 12;
            // Keyed by the host actually used, which is the current address when no host was
            // passed.
            sessionid = client.sessionIdFor(host, sessionid);
            return true;
        } catch (Throwable z) {
            client.logException(3, "InitTLSSocket (" + Integer.toString(method) + ")", z);
        }
        return false;
    }

    /**
     * Asks the HTTP proxy to open a tunnel to the target with CONNECT through sendRequest. When
     * the proxy answers with an authenticate header, it retries with Basic or Digest credentials.
     * Returns true when a 200 or 202 status line starts in the first 6 characters of the reply; on
     * failure the connection is closed.
     */
    public final boolean connectViaHttpProxy() {
        try {

            // The tunnel target uses the client TLS port when one is set, otherwise the current
            // port.
            String addr = client.hostPort(this.address, client.tlsPort > 0 ? client.tlsPort : this.port);
            String ip = client.proxyHostFor("", addr);
            int port = client.proxyPortFor(0, addr);
            if (port < 1 || ip.length() < 2) {
                client.logEvent(5, "EVENT,tls proxyconnect no proxy address found", false);
                return false;
            }

            boolean registered = false;
            String stunreq0 = "CONNECT " + addr + " HTTP/1.0\r\n";

            // A Proxy-Authorization line stored after an earlier success is sent up front.
            if (client.proxyAuthorization.length() > 0) {
                stunreq0 += client.proxyAuthorization + "\r\n";
            }

            stunreq0 += "User-agent: httpswebphone\r\n";

            String nlstr = "\r\n";
            stunreq0 += nlstr;
            String rsp0 = this.sendRequest(ip, port, stunreq0);

            // The status must start at index 0 to 5; a reply beginning "HTTP/1.1 200 Connection
            // established" gives index 0.
            int reqfound = rsp0.indexOf("HTTP/1.0 200");
            if (reqfound < 0 || reqfound > 5) {
                reqfound = rsp0.indexOf("HTTP/1.1 200");
            }
            if (reqfound < 0 || reqfound > 5) {
                reqfound = rsp0.indexOf("HTTP/1.0 202");
            }
            if (reqfound < 0 || reqfound > 5) {
                reqfound = rsp0.indexOf("HTTP/1.1 202");
            }
            if (reqfound < 0 || reqfound > 5) {
                reqfound = rsp0.indexOf("HTTP/1.0 200");
            }
            // A success caps proxyBackoff at 10.
            if ((reqfound >= 0) && (reqfound <= 5)) {
                if (client.proxyBackoff > 10) {
                    client.proxyBackoff = 10;
                }
                registered = true;
                client.logEvent(3,
                        "WARNING,tls proxyconnect connect capability succeeed without auth", false);
            }

            if (!registered) {

                int counter0 = 0;

                // Up to three authentication rounds. Each round reads the challenge from the
                // latest reply, and stops early when there is no challenge, no credentials, or no
                // header could be built.
                while (counter0 < 3 && !stopped) {

                    // reqfound points at the newline before the header; a value of at least 1 is
                    // needed, so the header cannot be the first line.
                    reqfound = rsp0.toLowerCase(AppContext.locale).indexOf("\nproxy-authenticate:");

                    if (reqfound < 1) {
                        reqfound = rsp0.toLowerCase(AppContext.locale).indexOf("\nwww-authenticate:");
                    }
                    if (reqfound < 1) {
                        client.logEvent(3,
                                "WARNING,tls proxyconnect no ok and no auth request", false);
                        break;
                    }

                    client.logEvent(3,
                            "WARNING,tls proxyconnect auth try", false);

                    if (client.proxyPassword.length() >= 1
                            && client.proxyUser.length() >= 1) {

                        //find authentication request
                        String authstr = rsp0.substring(reqfound + 1, rsp0.indexOf('\r', reqfound + 10)).trim();
                        String authresp;
                        if (authstr.toLowerCase(AppContext.locale).indexOf("digest") >= 0) {
                            authresp = client.digestAuthorization(authstr, client.proxyUser, client.proxyPassword);
                        } else {
                            authresp = client.basicAuthorization(authstr, client.proxyUser, client.proxyPassword);
                        }

                        if (authresp.length() > 0) {
                            String authreq = "CONNECT " + addr + " HTTP/1.0\r\n";
                            authreq += authresp + "\r\n";
                            authreq += "User-agent: httpswebphone\r\n";
                            authreq += nlstr;

                            // The socket is closed first, so sendRequest opens a fresh connection
                            // for the authenticated request.
                            closeConnection();

                            rsp0 = this.sendRequest(ip, port, authreq);

                            reqfound = rsp0.indexOf("HTTP/1.0 200");
                            if (reqfound < 0 || reqfound > 5) {
                                reqfound = rsp0.indexOf("HTTP/1.1 200");
                            }
                            if (reqfound < 0 || reqfound > 5) {
                                reqfound = rsp0.indexOf("HTTP/1.0 202");
                            }
                            if (reqfound < 0 || reqfound > 5) {
                                reqfound = rsp0.indexOf("HTTP/1.1 202");
                            }
                            if (reqfound < 0 || reqfound > 5) {
                                reqfound = rsp0.indexOf("HTTP/1.0 200");
                            }
                            if ((reqfound >= 0) && (reqfound <= 5)) {
                                // The header that worked is stored and sent up front with the next
                                // CONNECT.
                                client.proxyAuthorization = authresp;
                                if (client.proxyBackoff > 10) {
                                    client.proxyBackoff = 10;
                                }

                                client.logEvent(3,
                                        "WARNING,tls proxyconnect connect capability succeeed with auth", false);
                                client.logEvent(3, "EVENT,tls proxyconnect connect succeed", false);

                                return true;
                            } else {
                                client.logEvent(3,
                                        "WARNING,tls proxyconnect auth failed " + Integer.toString(counter0), false);
                            }
                        } else {
                            client.logEvent(3,
                                    "WARNING,tls proxyconnect auth alg ret null", false);
                            break;
                        }
                    } else {
                        client.logEvent(3,
                                "WARNING,tls proxyconnect auth done but no result", false);
                        break;
                    }

                    counter0++;
                }
            }

            // Any exit from the auth loop without a return leaves registered false, so the tunnel
            // is closed here.
            if (!registered) {
                closeConnection();
                client.logEvent(3,
                        "WARNING,tls proxyconnect connect not connected", false);
                return false;
            }

            client.logEvent(3, "EVENT,tls proxyconnect connect succeed", false);

            return true;
        } catch (Throwable z) {
            client.logException(3, "TCPProxyConnectDetect", z);
        }
        closeConnection();
        return false;
    }

    /**
     * Closes and clears the streams, socket and factory, ignoring errors, but leaves initialized
     * and localport unchanged; Connect calls it between attempts.
     */
    public final void closeConnection() {
        try {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable a) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable b) {
                }
            }
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (Throwable c) {
                }
            }
            input = null;
            output = null;
            this.socket = null;
            this.socketfactory = null;
        } catch (Throwable z) {
        }
    }

    /**
     * Reassembly buffer shared by parsePacket, parseInnerRecord and parseHttpBuffer. recvlen is
     * its fill level, reset to 0 when data is stale, too large or cannot be parsed.
     */
    public byte[] recvbuff = new byte[10350];
    public int recvlen = 0;
    /**
     * One complete record taken out by parseInnerRecord; decrlen is its length.
     */
    public byte[] decodedPacket = new byte[10350];
    public int decrlen = 0;
    /**
     * Holds one marker-delimited record from parseHttpBuffer, which passes on only records shorter
     * than 3000 bytes.
     */
    public byte[] packetbuff = new byte[3200];
    /**
     * Time of the previous chunk; a gap of more than 8 s discards partial data.
     */
    public long lastreceivedata = 0L;
    /**
     * Scratch target for client.decode, copied back to the source buffer afterwards.
     */
    public byte[] tempbuff = new byte[10350];

    /**
     * Loop of the thread: it does the ThreadedInit connect and send, then repeatedly reconnects
     * when needed, reads the socket and dispatches data until stopped, and ends with shutdown.
     */
    @Override
    public final void run() {

        try {

            if (stopped) {
                return;
            }

            // Registers this thread with the client before any socket work.
            client.registerThread("TTLS");
            // The read buffer has 350 bytes of slack above the largest read.
            byte[] recbuf = new byte[maxrecordsize + 350];

            client.selectDefaultSocket("tcp333");
            // Performs any connect and first send stored by ThreadedInit before the loop starts.
            CheckThreadedInit();

            int pref = 0;// initial mode
            int counter = 0;//for socket creation retries
            while (!stopped) {
                try {
                    // Reconnects when not initialized, after an abnormal stop, when a different
                    // target was requested, or when the socket is missing or unconnected.
                    if (!initialized
                            || abnormalstop > 0
                            || (connectport > 0 && (connectport != port
                            || !connectaddr.equals(address)))
                            || socket == null
                            || !socket.isConnected()) {
                        String reason;
                        if (!initialized) {
                            reason = "not initialized";
                        } else if (abnormalstop > 0) {
                            reason = "reconnect required " + AppContext.stateToString(abnormalstop);
                        } else if (connectport > 0 && (connectport != port
                                || !connectaddr.equals(address))) {
                            reason = "reconnect requested";
                        } else if (socket != null && socket.isConnected()) {
                            reason = "unknown reason";
                        } else {
                            reason = "no socket";
                        }
                        client.log(4,
                                "WARNING, tls need (re)reconnect"
                                + " to " + client.hostPort(connectaddr, connectport)
                                + " from " + client.hostPort(address, port)
                                + " (" + AppContext.intToString(counter)
                                + ") because " + reason);

                        //reseted
                        if (client.resetReconnect) {
                            client.resetReconnect = false;
                            counter = 0;
                        }
                        counter++;
                        if (counter > 1) {
                            if (counter > 50) {
                                counter = 50;
                            }
                            Thread.sleep(counter * 100);
                        }
                        if (stopped) {
                            break;
                        }

                        // connectAddr falls back to the current or last target when connectaddr is
                        // empty or connectport is 0.
                        if (connectAddr(connectaddr, connectport, 0) < 1) {
                            //probably issues connecting
                            Thread.sleep(100);
                        }
                        continue;
                    }

                    // Switches to the own socket when the client selects it. It switches to the
                    // other socket when data was forwarded and multiple sockets are allowed in
                    // modes 3 to 5, and back to the default when forwarding started while the own
                    // socket is no longer selected. pref records the choice so each switch happens
                    // once.
                    if (pref != 1 && client.ownSocketSelected()) {
                        pref = 1;
                        client.selectOwnSocket("tcp1");
                        forwarded = false;
                    } else if (pref != 3
                            && client.otherSocketAvailable()
                            && forwarded
                            && client.multipleSockets
                            && (client.transportMode == 3
                            || client.transportMode == 4
                            || client.transportMode == 5)) {
                        pref = 3;
                        client.selectOtherSocket("tcp2");
                    } else if (pref == 1
                            && forwarded
                            && !client.ownSocketSelected()) {
                        pref = 2;
                        client.selectDefaultSocket("tcp3");
                    }

                    // Blocks for up to the 60 s socket timeout.
                    int len = input.read(recbuf, 0, maxrecordsize);

                    // End of stream sets abnormalstop, so the next pass reconnects.
                    if (len == -1) {
                        abnormalstop = 1;
                        client.log(4, "EVENT, tls tcp read eof c");
                        continue;
                    }
                    if (len < 1) {
                        Thread.sleep(0, 1);
                        continue;
                    }
                    sent = true;

                    client.lastReceiveTime = AppContext.now();

                    client.networkUnreachable = 0;

                    if (len > this.maxrecordsize
                            && len < this.maxrecordsize + 400) {
                        len = maxrecordsize - 20;
                    }
                    if (len > maxrecordsize) {
                        Thread.sleep(0, 1);
                        continue;
                    }
                    readtimeouts = 0;

                    //key exchange packet: take the receive key and answer with ours
                    if (len > 6 && recvkey < 1 && client.keyPacketType(recbuf, len) > 0) {
                        // In modes 4 and 5, a key packet received before a receive key exists sets
                        // recvkey. For type 3 it is the first byte plus 7 (plus keyOffset when
                        // that is above 1), otherwise the first byte; e.g. a first byte of 20 with
                        // type 3 gives 27. The packet is answered with our own key packet and not
                        // parsed.
                        if ((client.transportMode == 4
                                || client.transportMode == 5)) {
                            if (client.keyPacketType(recbuf, len) == 3) {
                                if (AppContext.keyOffset <= 1) {
                                    recvkey = (byte) (recbuf[0] + 7);
                                } else {
                                    recvkey = (byte) (recbuf[0] + AppContext.keyOffset);
                                }
                            } else {
                                recvkey = recbuf[0];
                            }
                            client.log(5,
                                    "EVENT,reckk = "
                                    + AppContext.intToString(recvkey));
                        }
                        if (sendkey < 1) {
                            sendkey = client.sendKey;
                            client.log(5,
                                    "EVENT,sendk2 "
                                    + AppContext.intToString(sendkey));
                        }
                        //send key packet
                        int rlen = client.buildKeyPacket(recbuf, client.sendKey,
                                false, true);

                        output.write(recbuf, 0, rlen);
                        continue;
                    }

                    // Once a receive key exists, every incoming byte in modes 4 and 5 is XORed
                    // with it before parsing.
                    if (recvkey > 0
                            && (client.transportMode == 4
                            || client.transportMode == 5)) {
                        for (int i = 0; i < len; i++) {
                            recbuf[i] ^= recvkey;
                        }
                    }

                    if (recbuf[0] == 0 && recbuf[1] == 0 && recbuf[2] == 0) {
                        //null packet, nothing to parse
                    } else if (len > 6
                            && recvkey < 1
                            && client.keyPacketType(recbuf, len) > 0) {
                        if (client.transportMode == 4
                                || client.transportMode == 5) {
                            if (client.keyPacketType(recbuf, len) == 3) {
                                if (AppContext.keyOffset <= 1) {
                                    recvkey = (byte) (recbuf[0] + 7);
                                } else {
                                    recvkey = (byte) (recbuf[0] + AppContext.keyOffset);
                                }
                            } else {
                                recvkey = recbuf[0];
                            }
                            client.log(5,
                                    "EVENT,reckk2 = "
                                    + AppContext.intToString(recvkey));
                        }
                        if (sendkey < 1) {
                            sendkey = client.sendKey;
                            client.log(5,
                                    "EVENT,sendk3 " + AppContext.intToString(sendkey));
                        }

                        int rlen = client.buildKeyPacket(recbuf, client.sendKey,
                                false, true);
                        output.write(recbuf, 0, rlen);
                    } else if (len == 11
                            && recbuf[4] == (byte) 32
                            && recbuf[5] == (byte) 13
                            && recbuf[6] == (byte) 10
                            && recbuf[0] == (byte) 68
                            && recbuf[1] == (byte) 97
                            && recbuf[2] == (byte) 54
                            && recbuf[3] == (byte) 65
                            && recbuf[7] == (byte) 68
                            && recbuf[8] == (byte) 97
                            && recbuf[9] == (byte) 54
                            && recbuf[10] == (byte) 65) {
                        // An 11-byte chunk equal to this fixed byte pattern gets a fixed reply and
                        // is not parsed; the two shorter patterns below get the same treatment in
                        // modes 4 and 5.
                        byte[] dt = AppContext.stringToBytes("  \r\n");
                        output.write(dt, 0, dt.length);
                    } else if (len == 3
                            && (client.transportMode == 4
                            || client.transportMode == 5)
                            && recbuf[0] == (byte) 32
                            && recbuf[1] == (byte) 13
                            && recbuf[2] == (byte) 10) {
                        byte[] dt = AppContext.stringToBytes("  \r\n");
                        output.write(dt, 0, dt.length);
                    } else if (len == 4
                            && (client.transportMode == 4
                            || client.transportMode == 5)
                            && recbuf[0] == (byte) 13
                            && recbuf[1] == (byte) 10
                            && recbuf[2] == (byte) 13
                            && recbuf[3] == (byte) 10) {
                        byte[] dt = AppContext.stringToBytes("\r\n");
                        output.write(dt, 0, dt.length);
                    } else if (len > 0) {
                        // Below mode 3, data is parsed as header-framed records; otherwise as
                        // marker-framed records.
                        if (client.transportMode < 3) {
                            parsePacket(recbuf, len);
                        } else {
                            parseHttpBuffer(recbuf, len);
                        }
                    }
                    counter = 0;
                } catch (SocketTimeoutException kk) {
                    // More than 5 timeouts in a row, about 6 minutes with the 60 s read timeout,
                    // force a reconnect.
                    readtimeouts++;

                    if (readtimeouts > 5) {
                        client.log(5, "WARNING, tls read timeout");
                        abnormalstop = 2;
                        readtimeouts = 0;
                    }
                } catch (Throwable yt) {
                    // Any other read error forces a reconnect. Before anything has been sent or
                    // received it also marks the address bad, unless the message says the network
                    // is unreachable.
                    abnormalstop = 3;
                    client.lastErrorTime = AppContext.now();

                    if (!client.quietErrors) {
                        client.logReceiveError(5, "tls rec ", yt);
                    }

                    if (yt.getMessage() != null && yt.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (client.networkUnreachable < 1) {
                            client.networkUnreachable = 1;
                        }
                    } else if (!sent) {
                        client.markBadAddress(address);
                    }
                }
                try {
                    if (!stopped) {
                        Thread.sleep(0, 1);
                    }
                } catch (Throwable e) {
                    client.logError(2, "tls sleep", e);
                }
            }
            // The loop exits only when stopped; shutdown then closes the connection.
            shutdown();

        } catch (Throwable t) {
            //general failure
            AppContext.fatal("FATALCATCH: jredffdsd");
        }
        try {
            if (client != null) {
                client.log(3, "EVENT, tls terminated");
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Takes one complete record from recvbuff by its Content-Length header and hands it to the
     * receiver or the fallback endpoint. Returns 0 to drop the buffered data, 1 to wait for more
     * bytes, 2 when a record was not handled and 3 when it was; parsePacket keeps calling it while
     * the result is 2 or more.
     */
    public final int parseInnerRecord() {
        int action = 0;
        try {

            decrlen = 0;
            action = 1;

            // Modes 0, 4 and 5 are switched to mode 3 on the first parsed record, which changes
            // how later records are copied and decoded.
            if (client.transportMode == 0
                    || client.transportMode == 4
                    || client.transportMode == 5) {
                client.logEvent(3, "EVENT,tls transport set to http", false);
                client.transportMode = 3;
            }

            int len1 = -1;
            int contlenend = -1;
            action = 3;
            //find the Content-Length header, compact "l:" form or full name in any case
            for (int i = 1; i < recvlen - 4; i++) {
                byte b = recvbuff[i];
                if (!(b == 'l'
                        && recvbuff[i - 1] == 10
                        && recvbuff[i + 1] == ':')
                        && !(i < recvlen - 17
                        && (b == 'c' || b == 'C')
                        && (recvbuff[i + 1] == 'o' || recvbuff[i + 1] == 'O')
                        && (recvbuff[i + 2] == 'n' || recvbuff[i + 2] == 'N')
                        && (recvbuff[i + 3] == 't' || recvbuff[i + 3] == 'T')
                        && (recvbuff[i + 4] == 'e' || recvbuff[i + 4] == 'E')
                        && (recvbuff[i + 5] == 'n' || recvbuff[i + 5] == 'N')
                        && (recvbuff[i + 6] == 't' || recvbuff[i + 6] == 'T')
                        && recvbuff[i + 7] == '-'
                        && (recvbuff[i + 8] == 'l' || recvbuff[i + 8] == 'L')
                        && (recvbuff[i + 9] == 'e' || recvbuff[i + 9] == 'E')
                        && (recvbuff[i + 10] == 'n' || recvbuff[i + 10] == 'N')
                        && (recvbuff[i + 11] == 'g' || recvbuff[i + 11] == 'G')
                        && (recvbuff[i + 12] == 't' || recvbuff[i + 12] == 'T')
                        && (recvbuff[i + 13] == 'h' || recvbuff[i + 13] == 'H')
                        && recvbuff[i + 14] == ':')) {
                    continue;
                }
                // The value starts after "l:" (2 bytes), or after the 15-byte full header name
                // with its colon.
                int contlenstart = i + (b == 'l' ? 2 : 15);
                int digitcount = 0;
                action = 4;
                // The value runs to CR or LF, at most 6 characters. A value that is negative,
                // cannot be parsed, or is at least maxrecordsize clears the buffer; e.g.
                // "Content-Length: 120" followed by CRLF gives 120.
                for (int j = contlenstart; j < recvlen; j++) {
                    digitcount++;
                    if (recvbuff[j] == 13 || recvbuff[j] == 10
                            || digitcount > 6) {
                        action = 5;
                        String s1 = AppContext.bytesToText(recvbuff,
                                contlenstart, j - contlenstart).trim();
                        if (s1.length() > 0) {
                            len1 = AppContext.parseInt(s1, -1);
                        } else {
                            len1 = -1;
                        }
                        if (len1 < 0
                                || len1 >= maxrecordsize) {
                            recvlen = 0;
                            len1 = -1;
                        }
                        contlenend = j;
                        break;
                    }
                }
                // Only the first matching header is used.
                break;
            }

            // A zero length is accepted only below mode 3, where the headers alone form the
            // record.
            if (len1 > 0 || (len1 == 0 && client.transportMode < 3)) {
                int j = contlenend < 0 ? 0 : contlenend;
                int count = 0;
                action = 6;
                // Searches at most 1500 positions from the end of the length value for the blank
                // line that ends the headers.
                while (j < recvlen - 3 && ++count <= 1500) {
                    if (recvbuff[j] == 13 && recvbuff[j + 1] == 10
                            && recvbuff[j + 2] == 13 && recvbuff[j + 3] == 10) {
                        int doubleNLposition = j + 4;
                        // Only a complete body is taken: mode 3 keeps the body alone, other modes
                        // keep headers plus body. E.g. recvlen 300, headers ending at 200 and
                        // length 80 give a 280-byte record below mode 3, and the 20 leftover bytes
                        // move to the front.
                        if (recvlen - doubleNLposition >= len1) {
                            action = 7;
                            if (client.transportMode == 3) {
                                System.arraycopy(recvbuff, doubleNLposition,
                                        decodedPacket, 0, len1);
                                decrlen = len1;
                            } else {
                                System.arraycopy(recvbuff,
                                        0,
                                        decodedPacket,
                                        0,
                                        doubleNLposition + len1);
                                decrlen = doubleNLposition + len1;
                            }

                            int remainingbuff = recvlen - (doubleNLposition + len1);
                            if (remainingbuff < 0) {
                                client.logEvent(3, "ERROR, tls minus remainings ("
                                        + Integer.toString(remainingbuff) + ")", false);
                                remainingbuff = 0;
                            }

                            if (remainingbuff > 0) {
                                System.arraycopy(recvbuff,
                                        doubleNLposition + len1, recvbuff, 0, remainingbuff);
                            }
                            recvlen = remainingbuff;
                        }
                        action = 7;
                        break;
                    }
                    j++;
                }
            }

            // No complete record: more than 1500 buffered bytes are dropped as unusable, otherwise
            // the caller waits for more data.
            if (decrlen < 1) {
                if (recvlen > 1500) {
                    if (client.logLevel >= 3) {
                        client.logEvent(3,
                                "ERROR, tls no valid packet found ("
                                + Integer.toString(recvlen)
                                + " " + Integer.toString(decrlen)
                                + " " + Integer.toString(len1)
                                + " " + Integer.toString(client.transportMode)
                                + ")",
                                false);
                    }
                    recvlen = 0;
                    return 0;
                }
                //when receiving large files wait for more data
                if (client.logLevel >= 9) {
                    client.logEvent(9, "EVENT,tls wait for more data ("
                            + Integer.toString(recvlen)
                            + " " + Integer.toString(decrlen)
                            + " " + Integer.toString(len1)
                            + " " + Integer.toString(client.transportMode)
                            + ")",
                            false);
                }
                return 1;
            }

            // In mode 3 the body is decoded by the client first; an empty result counts as not
            // handled.
            if (client.transportMode == 3) {
                action = 9;
                decrlen = client.decode(
                        tempbuff, 0, decodedPacket, decrlen);
                System.arraycopy(tempbuff, 0, decodedPacket, 0, decrlen);

                if (decrlen < 1) {
                    return 2;
                }
            }
            action = 11;
            if (decrlen < 1) {
                recvlen = 0;
                client.logEvent(3, "ERROR, tls no currbufflen",
                        false);
                return 0;
            }

            int isipform = 0;
            // In mode 3 a leading 'g' sends the record, without that byte, to fallbackconf. Other
            // records go to the receiver, which also sets forwarded and sets firstConnectTime to
            // 1.
            if (client.transportMode == 3 && decodedPacket[0] == 'g') {
                action = 12;
                System.arraycopy(decodedPacket,
                        1, decodedPacket, 0, decrlen - 1);
                decrlen -= 1;
                isipform = 1;
            }
            boolean handled;
            if (isipform > 0) {
                action = 13;
                if (fallbackconf == null) {
                    return 2;
                }
                handled = fallbackconf.receivePacket(
                        address,
                        port,
                        decodedPacket,
                        decrlen,
                        -1,
                        null,
                        false);
            } else {
                action = 13;
                if (receiver == null) {
                    return 2;
                }
                client.firstConnectTime = 1L;
                handled = receiver.handleIncoming(
                        address,
                        port,
                        decodedPacket,
                        decrlen,
                        this.localport,
                        2,
                        null,
                        null,
                        this);
                forwarded = true;
            }
            if (handled) {
                return 3;
            }
            return 2;
        } catch (Throwable t) {
            LogFormatter.log(action, new StringBuilder("tls parse received inner"), client, 2, t);
            return 0;
        }
    }

    /**
     * Decodes one marker-delimited record in place and delivers it, with the same 0, 2 and 3
     * results as parseInnerRecord. Without fallback it goes to the receiver; with fallback it goes
     * to fallbackconf, after special handling of two prefixes.
     */
    public final int handleRecord(byte[] buf, int len, boolean fallback) {
        int step = 13;
        try {
            int declen = client.decode(tempbuff, 0, buf, len);
            System.arraycopy(tempbuff, 0, buf, 0, declen);
            if (declen < 1) {
                return 2;
            }
            if (!fallback) {
                if (receiver != null) {
                    step = 17;
                    client.firstConnectTime = 1L;
                    boolean handled = receiver.handleIncoming(address, port, buf, declen, localport, 2, null, null, this);
                    forwarded = true;
                    if (handled) {
                        return 3;
                    }
                    return 2;
                }
                return 2;
            }
            // Fallback records are counted as not handled while no fallback endpoint is set.
            if (fallbackconf == null) {
                step = 16;
                if (client.logLevel >= 4) {
                    client.logEvent(4, "ERROR, no lastrtpep found5", false);
                }
                return 2;
            }
            step = 14;
            byte b = buf[0];
            // Records that start with this three-byte prefix are reported as handled without being
            // delivered.
            if (b == 67 && (buf[1] == 67 && buf[2] == 58)) {
                return 3;
            }
            // Records with this two-byte prefix carry an inner payload that is decoded a second
            // time before delivery. Without a separator they are reported as handled.
            if (b == 74 && buf[1] == 85) {
                //payload follows the first comma
                for (int i = 2; i < declen; i++) {
                    if (buf[i] == 44) {
                        if (client.logLevel > 5) {
                            client.logEvent(6, "EVENT, tls rtp rec8 " + Integer.toString(declen) + " bytes", false);
                        }
                        // plen counts the bytes after the separator; e.g. declen 50 with the
                        // separator at index 9 leaves 40.
                        int plen = declen - i - 1;
                        System.arraycopy(buf, i + 1, tempbuff, 0, plen);
                        int rtplen = client.decode(buf, 0, tempbuff, plen);
                        if (buf[0] == 67 && buf[1] == 67 && buf[2] == 58) {
                            return 3;
                        }
                        if (fallbackconf.receivePacket(address, port, buf, rtplen, -1, null, false)) {
                            return 3;
                        }
                        return 2;
                    }
                }
                return 3;
            }
            step = 15;
            if (client.logLevel > 5) {
                client.logEvent(6, "EVENT, tls rtp rec3 " + Integer.toString(declen) + " bytes", false);
            }
            if (fallbackconf.receivePacket(address, port, buf, declen, -1, null, false)) {
                return 3;
            }
            return 2;
        } catch (Throwable e) {
            LogFormatter.log(step, new StringBuilder("tls parse received innerseconf "), client, 2, e);
            return 0;
        }
    }

    /**
     * Appends a decoded chunk to recvbuff, splits the buffer at record markers, and passes each
     * record between markers to handleRecord. Bytes after the last marker stay for the next call.
     * Returns false only when the chunk is refused, decodes to nothing, or an error occurs.
     */
    public final boolean parseHttpBuffer(byte[] buf, int len) {

        try {
            // A single 'T' byte is ignored.
            if (len == 1 && buf[0] == 'T') {
                return true;
            }
            if (client.logLevel > 5) {
                String sbuf = AppContext.bytesToText(buf, 0, len);
                client.logEvent(6,
                        "EVENT, tls rec "
                        + Integer.toString(len)
                        + " (" + Integer.toString(recvlen) + ") bytes\r\n" + sbuf,
                        false);
            }

            // Chunks of maxrecordsize or more cannot fit the buffer and are dropped.
            if (len < 1 || len >= maxrecordsize) {
                client.logEvent(4,
                        "WARNING, tls dropping 10 " + Integer.toString(len), false);
                return false;
            }

            long now = SystemClock.elapsedRealtime();
            long last = this.lastreceivedata;
            // Partial data older than 8 s is discarded, and so is data that would reach
            // maxrecordsize with this chunk, before appending.
            if (now - last > 8000L && last != 0L) {
                recvlen = 0;
            }
            this.lastreceivedata = SystemClock.elapsedRealtime();
            if (len + recvlen >= maxrecordsize) {

                client.logEvent(4, "WARNING, tls dropping 110 "
                        + Integer.toString(len) + " "
                        + Integer.toString(recvlen), false);
                recvlen = 0;
            }

            // client.decode appends after the first recvlen bytes, and its result is taken as the
            // new fill level.
            recvlen = client.decode(recvbuff, recvlen, buf, len);
            if (recvlen < 1) {
                return false;
            }

            int pos = 0;
            int decrstart = 0;
            int end;
            while (true) {
                end = recvlen;
                if (pos > end) {
                    break;
                }
                byte b = recvbuff[pos];
                //record separator: "Da6A" or a masked '.' marker of six bytes
                boolean marker = b == 68
                        && recvbuff[pos + 1] == 97
                        && recvbuff[pos + 2] == 54
                        && recvbuff[pos + 3] == 65;
                // The six-byte form starts with one of two marker bytes; the next byte is a key,
                // and the following four must equal the client's frame masks XORed with that key.
                if (!marker && (recvbuff[pos] == 46 || recvbuff[pos] == client.frameMarker)) {
                    byte key = recvbuff[pos + 1];
                    marker = recvbuff[pos + 2] == (client.frameMask2 ^ key)
                            && recvbuff[pos + 3] == (client.frameMask3 ^ key)
                            && recvbuff[pos + 4] == (client.frameMask4 ^ key)
                            && recvbuff[pos + 5] == (key ^ client.frameMask5);
                }
                if (marker) {
                    boolean longmarker = b != 68;
                    // plen is the length from the start of the previous record to this marker;
                    // only records of 2 to 2999 bytes are delivered. A leading byte 103 is
                    // stripped and sends the record to the fallback endpoint.
                    int plen = pos - decrstart;
                    if (plen < 3000 && plen > 1) {
                        if (recvbuff[decrstart] == 103) {
                            decrstart++;
                            plen--;
                            System.arraycopy(recvbuff, decrstart, packetbuff, 0, plen);
                            handleRecord(packetbuff, plen, true);
                        } else {
                            System.arraycopy(recvbuff, decrstart, packetbuff, 0, plen);
                            handleRecord(packetbuff, plen, false);
                        }
                    }
                    // The next record starts right after the marker, at pos + 6 for the long form
                    // or pos + 4 for the short one. E.g. a short marker at 50 after a record
                    // starting at 0 delivers bytes 0–49 and sets decrstart to 54.
                    if (longmarker) {
                        decrstart = pos + 6;
                        pos += 5;
                    } else {
                        decrstart = pos + 4;
                        pos += 3;
                    }
                }
                pos++;
            }
            // The unfinished tail after the last marker moves to the front. When no marker was
            // found at all, the buffer is emptied.
            if (decrstart > 0 && end >= decrstart) {
                System.arraycopy(recvbuff, decrstart, recvbuff, 0, end - decrstart);
                recvlen -= decrstart;
            } else {
                recvlen = 0;
            }
            return true;
        } catch (Throwable y2) {
            LogFormatter.log(1, new StringBuilder("tls parse received "), client, 2, y2);
        }
        return false;
    }

    /**
     * Collects chunks for header-framed records and runs parseInnerRecord until it asks to wait or
     * to drop. Returns true only while fewer than 20 bytes are buffered; otherwise it returns
     * false.
     */
    public final boolean parsePacket(byte[] buf, int len) {
        int step = 1;
        if (len >= 1) {
            try {
                if (len >= maxrecordsize) {
                    return false;
                }
                // A gap of more than 8 s since the last chunk, or a total that would reach
                // maxrecordsize, discards what is buffered.
                if (SystemClock.elapsedRealtime() - lastreceivedata > 8000L) {
                    recvlen = 0;
                }
                lastreceivedata = SystemClock.elapsedRealtime();
                if (recvlen + len >= maxrecordsize) {
                    recvlen = 0;
                }
                System.arraycopy(buf, 0, recvbuff, recvlen, len);
                recvlen += len;
                // The terminating 0 fits because recvlen stays below maxrecordsize and the buffer
                // is 350 bytes larger.
                recvbuff[recvlen] = 0;
                if (recvlen < 20) {
                    return true;
                }
                long dbgms;
                if (client.logLevel > 4) {
                    dbgms = SystemClock.elapsedRealtime();
                } else {
                    dbgms = 0L;
                }
                int loops = 0;
                int ret = 0;
                step = 6;
                // Handles at most 60 records per call: a result of 0 clears the buffer, and 0 or 1
                // stops the loop.
                for (int j = 0; j < 60 && ++loops <= 80; j++) {
                    ret = parseInnerRecord();
                    if (ret == 0) {
                        recvlen = 0;
                    }
                    if (ret < 2) {
                        break;
                    }
                }
                // More than 50 records in one call also clears the buffer.
                if (loops > 50) {
                    client.logEvent(4, "WARNING, (tls) recv too many loops", false);
                    recvlen = 0;
                }
                // Logs parsing that took longer than 180 ms, only at log levels above 4.
                if (client.logLevel > 4 && SystemClock.elapsedRealtime() - dbgms > 180L) {
                    client.logEvent(4,
                            "WARNING, (tls) parsing time was "
                            + Long.toString(SystemClock.elapsedRealtime() - dbgms)
                            + " msec for "
                            + Integer.toString(len)
                            + " bytes in "
                            + Integer.toString(loops)
                            + " loops, ret: "
                            + Integer.toString(ret),
                            false);
                }
                return false;
            } catch (Throwable e) {
                LogFormatter.log(step, new StringBuilder("tls parse received"), client, 2, e);
            }
        }
        return false;
    }
}
