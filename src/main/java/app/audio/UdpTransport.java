/*
 * Owns one UDP socket plus the thread that receives on it, and serves one traffic kind fixed by
 * the constructor or the kind field: signaling, audio, video, RTCP, tunnel server or client, or
 * other peer traffic. bind() or bindStrict() opens the socket and starts the thread once.
 * sendPacket() is the common outbound path and picks p2p encoding, the client tunnel, encryption,
 * scrambling or plain bytes for each packet. run() reverses the same choices on receive, answers
 * STUN and p2p discovery probes itself, and hands everything else to the endpoint, call manager,
 * tunnel or session matching kind. Callers and the receive thread share public fields such as ds,
 * nr_bound, pausedSince and lastSendErrorTime: a failed send sets lastSendErrorTime, run() then
 * calls reinit() to rebind and resend, and shutdown() sets nr_stop and closes the socket, which
 * ends the loop.
 */
package app.audio;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * UDP transport instance, used for signaling, audio, video, RTCP, tunnel server and any other UDP traffic.
 */
public final class UdpTransport extends Thread {

	/**
	 * Kind 14 instance, reported as "udpother" by getTypeName(). In run() only peer-discovery
	 * packets are acted on for this kind. reset() leaves the instance unbound, so the first bind()
	 * or send opens the socket.
	 */
	public UdpTransport(AppContext client) {
		setName("UDPmain");
		kind = 14;
		this.client = client;
		reset();
	}

	/**
	 * Audio instance (kind 1). The endpoint becomes mediaStream, which run() feeds with RTP and
	 * which sendPacket() replaces whenever it is given a different endpoint.
	 */
	public UdpTransport(CallEndpoint ep) {
		setName("UDPep");
		mediaStream = ep;
		kind = 1;			// audio
		client = ep.context;
		reset();
	}

	/**
	 * Signaling instance (kind 0). run() delivers every decoded packet to
	 * signalingSession.onPacket().
	 */
	public UdpTransport(CallManager ua) {
		setName("UDPmain");
		kind = 0;
		signalingSession = ua;
		client = ua.context;
		reset();
	}

	/**
	 * Shared by every instance. bind(0) takes the current value and advances it by 2, so
	 * successive automatic binds start at 19856, 19858, 19860 and so on, whichever instance calls.
	 */
	public static int nextPort = 19856;
	/**
	 * Static, so one reinit on any instance affects the throttle that sendPacket()'s error path
	 * applies to all of them.
	 */
	public static long lastReinitTime;

	/**
	 * Bound local port, 0 when none. Together with nr_bound and nr_stop it decides whether bind()
	 * only unpauses the existing socket.
	 */
	public int nr_port = 0;
	public DatagramSocket ds = null;
	public CallEndpoint mediaStream = null;
	public CallManager signalingSession = null;
	/**
	 * True from a successful bind until closeSocket(). When it is false, run() sleeps one second
	 * and rebinds to nr_environment, and sendPacket()/sendText() bind lazily.
	 */
	public boolean nr_bound = false;
	/**
	 * Volatile because shutdown() sets it from another thread while run() and the bind retry loop
	 * poll it.
	 */
	public volatile boolean nr_stop = false;
	public boolean closed = false;
	public AppContext client = null;
	public RtspSession rtspSession = null;			// created on the first packet received for kind 4
	/**
	 * Also the port that run() rebinds to, and the value reinit() puts back into nr_port when
	 * binding a fresh port fails.
	 */
	public int nr_environment = 0;					// the port requested on bind
	/**
	 * Scratch output for encrypted or scrambled packets. It is reallocated at data length + 128
	 * bytes whenever sendBufferSize is smaller than length + 128.
	 */
	public byte[] sendBuffer = null;
	public int sendBufferSize = 0;
	/**
	 * 1 or 2 as returned by client.addressType/resolveAddressType. Stays 0 until learned from the
	 * bind address, the first send target or the first received packet.
	 */
	public int addressFamily = 0;
	public String m_ip = "";
	public int port = 0;
	public boolean connectOnInit = false;			// connect udp socket on init, if possible
	public boolean connectOnSend = false;			// connect udp socket on send, if not connected yet
	public boolean connected = false;
	/**
	 * Set before the first connect attempt and never cleared here, so each instance tries
	 * connect() at most once, on init or on send.
	 */
	public boolean connectAttempted = false;
	/**
	 * Bounded by client.maxLocalAddressChecks. Bind, send and receive all count toward the same
	 * limit.
	 */
	public int localAddressChecks = 0;
	/**
	 * Stamped just before each blocking receive, so it shows when the thread last entered
	 * receive().
	 */
	public long lastRecvElapsed = 0L;
	public long lastRecvTime = 0L;
	public int kind = 0;
	/**
	 * 0 means not paused; otherwise the elapsed-time stamp set by setPaused(true). run() drops
	 * traffic while it is non-zero.
	 */
	public long pausedSince = 0L;
	public long startTime = 0L;
	/**
	 * Raised by each reinit() and lowered by each successful send. sendPacket()'s error throttle
	 * reads it to limit repeated reinits.
	 */
	public long reinitCount = 0L;
	public boolean wasIdle = false;
	public long lastSendErrorTime = 0L;
	public boolean reinitializing = false;
	/**
	 * Exact peer address of an established p2p path, set by discovery in run(). Sends and receives
	 * use p2p encoding only for this host and port; every bind() clears it.
	 */
	public String p2pHost = "";
	public int p2pPort = 0;

	public String stunPublicHost = "";				// stun fn
	public int stunPublicPort = 0;
	public int stunLocalPort = 0;
	/**
	 * Number of matching STUN answers for the current request. -100 after two answers disagree,
	 * which keeps isStunConfirmed() false until the next request resets it to 0.
	 */
	public int stunAnswerCount = 0;
	public long stunRequestTime = 0L;
	public String stunResponders = "";
	private String stunRequestHosts = ",";			// hosts the current stun request was sent to
	public long lastSendTime = 0L;
	public boolean hold = false;

	public DatagramPacket sendDatagram = null;		// reusable for send to avoid gc
	public String hostForDgSend = "";				// cached to avoid resolving the address at each send

	/**
	 * Last send target, used by the NAT keep-alive in run() and by resolvePort().
	 */
	public String sendHost = "";
	public int sendPort = 0;
	/**
	 * Last peer seen by run(). sendPacket() falls back to this address when the caller's target is
	 * invalid.
	 */
	public String recvHost = "";
	public int recvPort = 0;
	/**
	 * Copy of the packet whose send failed, kept so reinit() can resend it once on the new socket.
	 */
	public byte[] lastData = null;					// used for resend after reinit
	public int lastDataLen = 0;
	public CallEndpoint lastDataStream = null;
	public String hostSend = "";
	public int portSend = 0;

	public int packetCount = 0;
	public String localAddress = "";				// with getLocaladdress

	/**
	 * Used only when client.simulateLoss is on: lossCount counts packets and every lossInterval-th
	 * one is dropped.
	 */
	public int lossCount = 0;
	public int lossInterval = 0;
	/**
	 * 0 at start. Afterwards it records the last callback fired: 1 after onUdpActive, 2 after
	 * onUdpIdle, 3 after onUdpMedia/onUdpVideo, so each callback fires only on a change.
	 */
	public int pathState = 0;
	/**
	 * Set after a receive exception and cleared by the next accepted packet. log() appends it as
	 * "err" or "ok".
	 */
	public boolean receiveError = false;


	/**
	 * Bind the UDP port. Also called during hold/restore functionality, so we can unpause the same instance
	 * @param localPort  	- >0 use this port ( if 0 choose a port number to use )
	 * @return port bound to, or -1 on error
	 */
	public final int bind(int localPort) {
		int tryPort;
		int ncont;
		int stage;
		try {
			log(5, "EVENT,udp init");
			// These resets happen on every call, before the unpause check, so even a plain unpause
			// drops the p2p target, the hold flag and the packet counter.
			p2pHost = "";
			p2pPort = 0;
			hold = false;
			packetCount = 0;
			client.lastReconnectTime = 0L;
			if (nr_port > 0 && nr_bound && !nr_stop) {		// if we are in hold mode, just re-enable our timer and continue
				log(3, "EVENT,udp unpausing on port " + AppContext.intToString(nr_port));
				setPaused(false);
				return (nr_port);
			}

			// Automatic port choice. With nextPort at 19856 this call uses 19856 and leaves 19858
			// for the next automatic bind.
			if (localPort < 1) {										// if we are called with local port=0, then choose a new port
				localPort = nextPort;
				nextPort = localPort + 2;
			}
			nr_environment = localPort;
			tryPort = localPort;
			ncont = 0;
			stage = 5;
		} catch (Throwable t) {
			return -1;
		}

		// now do the binding. Repeat until BIND_LIMIT till we get a success
		int BIND_LIMIT = 60;
		// Each failed attempt moves to another port. From 19856: attempt 1 tries 19858; attempt 40
		// tries 19936; attempt 41 adds 2+100 to reach 20038. Later attempts add 102 each, plus a
		// random 1..100 at attempts 45 and 46, and 1102 each past attempt 50.
		for (int count = 0; count < BIND_LIMIT; count++) {				// repeat until success up to BIND_LIMIT times
			ncont++;
			Throwable error = null;
			try {
				if (nr_stop) { break; }

				if (count > 0) { tryPort += 2; }

				if (count > 40) { tryPort += 100;
					if (count == 45 || count == 46) { tryPort += client.randomInt(1, 100); }
				}
				if (count > 50) { tryPort += 1000;
					if (count == 52 || count == 53) { tryPort += client.randomInt(1, 1000); }
				}
				// Wraps ports that run past the top. Example: 65600 becomes 5600. A value still
				// out of range after that, or below 20, is replaced by a random port between 1000
				// and 50000.
				if (tryPort > 65530) {
					tryPort = tryPort - 60000;
				}
				if (tryPort > 65530 || tryPort < 20) {			// if it still is out of range then put a random number
					tryPort = client.randomInt(1000, 50000);
				}

				stage = 6;
				// Cleared on every attempt, so client.bindAddress is non-empty only when branch B
				// below chose a specific local IP.
				client.bindAddress = "";
				InetSocketAddress sa;
				int type;
				// Specific-address binds are tried only on the first two attempts (ncont 1 and 2).
				// From the third attempt on, the socket binds to the wildcard address. Branch A
				// uses the configured fixed address and takes its family from it.
				if (client.fixedBindAddress.length() > 0 && ncont < 3 && count < 20) {
					if (client.traceLevel >= 3) {
						log(3, "EVENT,udp try bind to port A " + client.formatAddress(client.fixedBindAddress, tryPort)
								+ " (" + getTypeName() + " / " + AppContext.intToString(count) + ")");
					}
					sa = new InetSocketAddress(client.fixedBindAddress, tryPort);
					type = client.addressType(client.fixedBindAddress);
				} else if (client.bindMode != 0 && ncont < 3 && count < 20
						&& (client.bindMode >= 1 || client.bindHint.length() > 0 || client.bindHintAlt.length() > 0
							|| (client.getLocalIp(getTargetPort()).equals(client.findLocalIp(true, true, getTargetPort()))
								&& client.getLocalIpList().contains("," + client.getLocalIp(getTargetPort()) + ",")
								&& client.addressMatches(client.getLocalIp(client.addressType(client.getSetting(14201))), client.getSetting(14201))))) {
					// Branch B binds to the local IP for the target family. It is taken when
					// bindMode is non-zero and either bindMode is positive, a bind hint is set, or
					// the local IP agrees with findLocalIp, appears in the local IP list and
					// matches setting 14201.
					if (client.traceLevel >= 3) {
						log(3, "EVENT,udp try bind to port B " + client.formatAddress(client.getLocalIp(getTargetPort()), tryPort)
								+ " (" + getTypeName() + " / " + AppContext.intToString(count) + ")");
					}
					client.bindAddress = client.getLocalIp(getTargetPort());
					sa = new InetSocketAddress(client.bindAddress, tryPort);
					type = client.addressType(client.bindAddress);
				} else {
					if (client.traceLevel >= 3) {
						log(3, "EVENT,udp try bind to port C " + AppContext.intToString(tryPort)
								+ " (" + getTypeName() + " / " + AppContext.intToString(count) + ")");
					}
					// Wildcard bind. type 0 leaves addressFamily unchanged.
					sa = new InetSocketAddress(tryPort);
					type = 0;
				}

				// Attempts 55 and 56, and any attempt on client.reusePort, create the socket
				// unbound and set SO_REUSEADDR before binding, so a port still held by a closed
				// socket can be taken.
				if (count != 55 && count != 56 && client.reusePort != tryPort) {
					ds = new DatagramSocket(sa);
				} else {
					ds = new DatagramSocket(null);
					ds.setReuseAddress(true);
					ds.bind(sa);
				}

				stage = 7;
				// Optional connect to m_ip:port right after binding, attempted once per instance.
				// When it fails, the error is logged and the bind still counts as successful.
				if (connectOnInit && !connectAttempted && port > 0) {
					try {
						connectAttempted = true;
						stage = 8;
						ds.connect(InetAddress.getByName(m_ip), port);
						type = client.addressType(m_ip);
						log(5, "EVENT, udp connected on init to " + client.formatAddress(m_ip, port));

						// Learns the device address from the connected socket's local address
						// while the client has none (fewer than 3 characters). Skipped for kind 4
						// and on the signaling port. Only a valid, non-loopback, non-excluded
						// address that the client accepts is stored.
						if (localAddressChecks < client.maxLocalAddressChecks && client.deviceAddress.length() < 3 && kind != 4 && nr_port != client.signalingPort) {
							try {
								localAddressChecks++;
								if (localAddress.length() < 1 || localAddressChecks > 1 || !client.isValidIp(localAddress)) {
									localAddress = client.addressToString(ds.getLocalAddress());
								}
								if (localAddress.length() > 2 && client.isValidIp(localAddress) && !client.isLoopback(localAddress)
										&& !client.isExcludedAddress(localAddress) && client.acceptLocalAddress(localAddress)) {
									client.deviceAddress = localAddress;
									client.contactAddress = localAddress;
									client.addKnownAddress(localAddress);
									log(3, "EVENT,udplocaladdress(1) is " + client.deviceAddress);
								}
							} catch (Throwable T) {}
						}

						connected = true;
						stage = 8;
					} catch (Throwable t2) {
						client.logException(3, "udp set connected", t2);
					}
				}

				// nr_port changes only once a socket exists on tryPort, so a failed attempt leaves
				// the previous value in place.
				nr_port = tryPort;
				stage = 9;
				if (type == 1 || type == 2) {
					addressFamily = type;
				}
				nr_bound = true;
				try {
					// Sets traffic class for media kinds (1, 3, 6–9, 13) and for signaling (kind
					// 0). A configured value of 1 is replaced with 16 for media or 4 for signaling
					// and written back to the client, so later binds reuse it; 0 leaves the OS
					// default.
					if (kind == 1 || kind == 3 || kind == 6 || kind == 7 || kind == 8
						|| kind == 9 || kind == 13) {
						if (client.mediaTrafficClass == 1) { client.mediaTrafficClass = 16; }
						if (client.mediaTrafficClass > 1) { ds.setTrafficClass(client.mediaTrafficClass); }
					} else if (kind == 0) {
						if (client.signalingTrafficClass == 1) { client.signalingTrafficClass = 4; }
						if (client.signalingTrafficClass > 1) { ds.setTrafficClass(client.signalingTrafficClass); }
					}
				} catch (Throwable t6) {
					client.logError(5, "udp set parameters", t6);
				}
				try {
					// A positive udpTimeout makes receive() throw after that many milliseconds.
					// run() catches the exception, logs it as a timeout and loops again; 0 keeps
					// receive fully blocking.
					int iUdpTimeout = client.udpTimeout;
					if (iUdpTimeout > 0) { ds.setSoTimeout(iUdpTimeout); }
					ds.setReceiveBufferSize(client.getReceiveBufferSize());
					ds.setSendBufferSize(client.getSendBufferSize());
				} catch (Throwable t6) {
					client.logException(5, "udp set timeout", t6);
				}

				if (nr_port > 0) {
					stage = 10;
					setPaused(false);		// we are not in a hold mode, so turn off the hold flag
					// The thread is started only while still NEW and not during reinit(), when it
					// is already running.
					if (!reinitializing && getState() == Thread.State.NEW) { this.start(); }
					if (client.traceLevel >= 3 && count > 0) {
						log(3, "EVENT,udp bind to port " + AppContext.intToString(tryPort)
								+ " (" + getTypeName() + " / " + AppContext.intToString(count) + ")");
					}
					return nr_port;		// success, return our port
				}
			} catch (Throwable t) {
				error = t;
			}

			// An address-in-use error on non-signaling sockets is logged only at level 5 because
			// the loop simply tries the next port. Signaling bind errors are always logged at
			// level 3.
			if (error != null) {
				try {
					if (kind == 0) {
						client.logException(3, "udp signaling bind", error);
					} else {
						String message = error.getMessage();
						if (message == null) {
							message = "";
						}
						if (message.indexOf("ddress already in us") >= 0) {
							log(5, "WARNING, udp port already used " + AppContext.intToString(tryPort) + " " + AppContext.intToString(nr_port));
						} else {
							client.logException(5, "udp bind", error);
						}
					}
				} catch (Throwable t) {
					return -1;
				}
			}

			// The failed socket is closed before the next attempt so no port stays held. Attempts
			// 25–30 yield briefly, and attempt 28 sleeps 10 ms, to give the OS time to release
			// ports.
			try {
				try {
					if (ds != null) {
						try {
							ds.close();
						} catch (Throwable t) {}
						ds = null;
					}
				} catch (Throwable t) {}
				if (nr_stop) { break; }
				if (ncont > 24 && ncont <= 30) {
					try {
						Thread.sleep(0L, 1);
						if (ncont == 28) {
							Thread.sleep(10L);
						}
					} catch (Throwable t) {
						client.logException(3, "udp init sleep", t);
					}
				}
			} catch (Throwable t) {
				return -1;
			}
		}

		// Reached after 60 failed attempts or when nr_stop is set. The failure is reported at
		// level 0 unless the client is closing.
		try {
			if (client != null && !client.isClosing) {
				log(0, "ERROR,udp cannot bind on " + AppContext.intToString(localPort) + " (" + AppContext.intToString(stage) + ")");
			}
		} catch (Throwable t) {}
		return -1;		// failure
	}

	/**
	 * called during hold mode from user. bind without retries
	 * @return port bound to or 0 on error
	 */
	public final int bindStrict(int localPort) {
		int stage;
		try {
			if (nr_port > 0 && nr_bound && !nr_stop) {		// if we are in hold mode, just re-enable our timer and continue
				log(3, "EVENT,udp unpausing strict on port " + Integer.toString(nr_port));
				setPaused(false);
				return (nr_port);
			}

			// Strict mode never picks a port: 0 or a negative port is returned unchanged, which
			// callers see as the documented 0 failure.
			if (localPort < 1) { return (localPort); }
			this.nr_environment = localPort;
			stage = 4;
		} catch (Throwable t) {
			return 0;
		}

		int ncont = 0;

		// Two attempts on the same port: first with SO_REUSEADDR, so a port from a just-closed
		// socket can be retaken, then a plain bind.
		for (int count = 0; count < 2; count++) {
			ncont++;
			try {
				if (nr_stop) { break; }
				log(3, "EVENT,udp strict bind to port " + Integer.toString(localPort) + " (" + Integer.toString(count) + ")");
				stage = 5;
				if (count == 0) {
					InetSocketAddress sa = new InetSocketAddress(localPort);
					ds = new DatagramSocket(null);
					ds.setReuseAddress(true);
					ds.bind(sa);
				} else {
					ds = new DatagramSocket(localPort);
				}
				stage = 6;

				// Same one-time connect as bind(), but resolves the peer through client.resolve.
				// Here the local address is re-read only after more than two checks, against more
				// than one in bind().
				if (connectOnInit && !connectAttempted && port > 0) {
					try {
						connectAttempted = true;
						stage = 7;
						ds.connect(client.resolve(m_ip, 10), port);
						log(5, "EVENT, udp connected on initb to " + client.formatAddress(m_ip, port));
						if (localAddressChecks < client.maxLocalAddressChecks && client.deviceAddress.length() < 3 && kind != 4 && nr_port != client.signalingPort) {
							try {
								localAddressChecks++;
								if (localAddress.length() < 1 || localAddressChecks > 2 || !client.isValidIp(localAddress)) {
									localAddress = client.addressToString(ds.getLocalAddress());
								}
								if (localAddress.length() > 2 && client.isValidIp(localAddress) && !client.isLoopback(localAddress)
										&& !client.isExcludedAddress(localAddress) && client.acceptLocalAddress(localAddress)) {
									client.deviceAddress = localAddress;
									client.contactAddress = localAddress;
									client.addKnownAddress(localAddress);
									log(3, "EVENT,udplocaladdress(7) is " + client.deviceAddress);
								}
							} catch (Throwable T) {}
						}
						connected = true;
					} catch (Throwable t2) {
						client.logException(3, "udp set connectedb", t2);
					}
				}

				try {
					int iUdpTimeout = client.udpTimeout;
					if (iUdpTimeout > 0) { ds.setSoTimeout(iUdpTimeout); }
				} catch (Throwable t6) {
					client.logException(5, "udp set timeout", t6);
				}

				// Unlike bind(), this path sets no traffic class or socket buffer sizes, and
				// starts the thread even while reinitializing (it still checks Thread.State.NEW).
				nr_port = localPort;
				nr_bound = true;
				if (localPort > 0) {
					stage = 8;
					setPaused(false);		// we are not in a hold mode, so turn off the hold flag
					if (getState() == Thread.State.NEW) { this.start(); }
				}

				return nr_port;		// success, return our port
			} catch (Throwable t) {
				// The half-opened socket is closed so the second attempt can bind the same port
				// again.
				if (ds != null) {
					try {
						ds.close();
					} catch (Throwable t3) {}
					ds = null;
				}
				try {
					client.logWarning(3, "udp strict bind (" + Integer.toString(stage) + ")", t);
				} catch (Throwable t2) {
					return 0;
				}
			}
		}

		try {
			log(0, "ERROR,udp cannot strict bind on " + Integer.toString(localPort));
		} catch (Throwable t) {}
		return 0;
	}

	/**
	 * Clears bind state and restarts the uptime base used in log suffixes. Any open ds is left
	 * untouched.
	 */
	public final void reset() {
		nr_port = 0;
		nr_bound = false;
		nr_stop = false;
		startTime = SystemClock.elapsedRealtime();
	}


	/**
	 * Returns the known address family (1 or 2). Otherwise it infers one from sendHost, then from
	 * fixedBindAddress, unless setIfNull is true or no fixed address is set, in which case
	 * fallback is returned. getTargetPort() calls it with (0, false).
	 */
	public final int resolvePort(int fallback, boolean setIfNull) {
		if (addressFamily != 1 && addressFamily != 2) {
			if (sendHost.length() > 0) {
				return (client.resolveAddressType(sendHost, fallback));
			}

			if (setIfNull || client.fixedBindAddress.length() <= 0) { return (fallback); }
			return (client.resolveAddressType(client.fixedBindAddress, fallback));
		}
		return (addressFamily);
	}

	/**
	 * adds to this object's logging system
	 */
	public final void log(int level, String msg) {

		AppContext pa = client;
		// Levels 0 and 1 are always written; higher levels only up to client.logLevel. Example: at
		// logLevel 3, level 5 is dropped and level 3 is written. The port/uptime/error suffix is
		// added for level ≥ 2, or for any level when logLevel exceeds 5.
		if (pa != null && (level <= 1 || level <= pa.logLevel)) {
			if (level >= 2 || pa.logLevel > 5) {
				msg = msg + " [udp localport: " + nr_port + " since: " + Long.toString((SystemClock.elapsedRealtime() - startTime) / 1000L) + (receiveError ? " err" : " ok") + "]";
			}
			pa.writeLog(level, msg, false);
		}
	}

	/**
	 * Only pausedSince changes. run() reads it to drop incoming packets and, after 35 s, to stop
	 * receiving.
	 */
	public final void setPaused(boolean isPaused) {
		if (isPaused) {
			pausedSince = SystemClock.elapsedRealtime();
		} else {
			pausedSince = 0;
		}
	}

	/**
	 * True only while not shut down and a bound socket exists.
	 */
	public final boolean isReady() {
		return !closed && ds != null && nr_bound;
	}


	/**
	 * sends a text as a UDP packet
	 * @param sent_host
	 * @param sent_port
	 * @param sent_data
	 * @return true if request was accepted, or false if request was not accepted
	 */
	public final boolean sendText(String sent_host, int sent_port, String sent_data) {

		try {
			if (closed) { return (false); }
			// Lazily binds on the current nr_port. When that is 0, bind() picks a new port from
			// nextPort.
			if (ds == null || !nr_bound) { bind(nr_port); }

			byte[] data = AppContext.toBytes(sent_data);

			return sendPacket(sent_host, sent_port, data, data.length, null);
		} catch (Throwable t) {
			// Any failure marks the client's last UDP error time, moves networkState from 1 to 2
			// and asks the client to recheck the network.
			client.logWarning(2, "udp send buff1 " + client.formatAddress(sent_host, sent_port), t);
			client.lastUdpErrorTime = SystemClock.elapsedRealtime();
			if (client.networkState == 1) { client.networkState = 2; }
			client.checkNetwork();
			return false;
		}
	}

	/*
		Common sending function
	 */
	public final boolean sendPacket(String sent_host, int sent_port, byte[] sent_data, int sent_datalen, CallEndpoint stream) {
		// tag records how far the send got. It appears only in the error log, to locate the
		// failing step.
		int tag = 1;
		// The original length is kept because sent_datalen is overwritten by the encrypted or
		// scrambled length; the error path copies srcDatalen bytes for resend.
		final int srcDatalen = sent_datalen;
		try {

			if (closed || sent_datalen < 1) { return false; }
			tag = 14111;
			if (stream != null && mediaStream != stream) {
				mediaStream = stream;
			}
			tag = 14112;

			// Rejects host null or shorter than 2 characters, and ports below 2 or above 70000.
			// The cases below decide whether to drop, mark hold, or redirect.
			if (sent_host == null || sent_port < 2 || sent_port > 70000 || sent_host.length() < 2) {
				tag = 4;
				// Once hold is set, invalid-target sends fail silently until the next bind()
				// clears hold.
				if (hold) {
					return false;
				}
				// a remote port of 0 means the call is on hold
				if (sent_port == 0 && stream != null && stream.remote.mediaPort == 0) {
					hold = true;
					log(5, "EVENT,no RTP send because remote port is set to 0 -call hold");
					return false;
				}

				if (recvPort > 0) {
					if (client.traceLevel >= 5) {
						log(5, "WARNING, udp target not set (" + client.formatAddress(sent_host, sent_port) + "). correcting to recv " + client.formatAddress(recvHost, recvPort));
					}
					sent_port = recvPort;
					sent_host = recvHost;
				} else {
					if (sent_host == null) {
						log(2, "ERROR,null udp send address " + client.formatAddress(sent_host, sent_port) + " " + AppContext.intToString(sent_datalen));
						return false;
					}
					// With no receive address learned, sends for a media stream outside states
					// 12–14 are dropped without logging.
					if (mediaStream != null && (mediaStream.state < 12 || mediaStream.state >= 15)) {
						return false;
					}
					if (stream != null && stream.remote != null) {
						log(2, "ERROR,invalid udp send address " + client.formatAddress(sent_host, sent_port) + " " + AppContext.intToString(sent_datalen)
								+ " " + stream.remote.description);
					} else {
						log(2, "ERROR,invalid udp send address " + client.formatAddress(sent_host, sent_port) + " " + AppContext.intToString(sent_datalen));
					}
					return false;
				}
			}

			// A bracketed IPv6 literal is stripped to the bare address. An empty result is
			// rejected.
			if (sent_host.charAt(0) == '[') {
				sent_host = client.between(sent_host, "[", "]");
				if (sent_host.length() < 2) { log(2, "ERROR,invalid udp ipv6 send address " + client.formatAddress(sent_host, sent_port) + " " + AppContext.intToString(sent_datalen)); return false; }
			}

			tag = 14113;
			if (client.logLevel >= 9) { log(9, "EVENT, udp send to " + client.formatAddress(sent_host, sent_port) + " " + AppContext.intToString(sent_datalen) + " bytes"); }

			// Diagnostic only at log level 12 or higher for audio: reads the top two bits of the
			// first 32-bit word (the RTP version field) and warns when it is neither 1 nor 2. The
			// packet is sent regardless.
			if (client.logLevel >= 12 && kind == 1 && sent_datalen >= 12 && sent_data != null) {
				tag = 14114;
				byte[] byteCheckV = new byte[4];
				System.arraycopy(sent_data, 0, byteCheckV, 0, 4);
				int iCheckV = (ByteUtils.decodeIntValue(byteCheckV) >>> 30) & 0x3;
				if (iCheckV != 1 && iCheckV != 2) {
					log(4, "WARNING, (rtp) invalid rtp version on send: " + AppContext.intToString(iCheckV) + " len: " + AppContext.intToString(sent_datalen) + " (" + AppContext.hexDump(sent_data, sent_datalen) + " to " + client.formatAddress(sent_host, sent_port) + ")");
				}
			}
			tag = 14115;

			int len0;
			// P2P encoding applies only to RTP packets going to exactly the established
			// p2pHost:p2pPort, and never on the tunnel's own transport. encodeP2p writes into
			// mediaStream.p2pBuffer and returns its length; a result below 1 falls back to the
			// normal paths.
			if (AppContext.p2pLevel > 0 && sent_port > 9 && mediaStream != null && sent_port == p2pPort &&
					sent_host.equals(p2pHost) && p2pHost.length() > 0 && client.isRtp(sent_data, sent_datalen) && this != client.tunnelTransport) {
				tag = 60011;
				len0 = mediaStream.encodeP2p(sent_data, sent_datalen);
				tag = 60011;
			} else {
				len0 = 0;
				tag = 14115;
			}

			if (len0 < 1) {
				// While the client tunnel is active, kinds 0–4 (except the tunnel's own transport)
				// are handed to the tunnel and this socket is not used. The tunnel's result is
				// returned directly.
				if (client.tunnelActive && client.tunnel != null && kind <= 4 && this != client.tunnelTransport) {			// send through the tunnel
					tag = 60012;
					lastSendTime = AppContext.now();
					return client.tunnel.send(15, sent_data, sent_datalen);
				}
			}

			tag = 14116;

			if (ds == null || !nr_bound) {
				tag = 2;
				bind(nr_port);
				tag = 2;
			}
			if (!nr_bound) { return (false); }

			// A connected socket can only reach its connected peer. A different target therefore
			// closes it and rebinds the same port unconnected with SO_REUSEADDR, falling back to a
			// plain bind.
			if (connected && (sent_port != port || !m_ip.equals(sent_host))) {
				try {
					connected = false;
					ds.close();
					ds = null;
					InetSocketAddress sa = new InetSocketAddress(nr_port);
					ds = new DatagramSocket(null);
					ds.setReuseAddress(true);
					ds.bind(sa);
				} catch (Throwable t) {
					client.logException(5, "udp disconnect on send a", t);

					try {
						if (ds != null) { ds.close(); }
						ds = null;
						ds = new DatagramSocket(nr_port);
					} catch (Throwable t2) {
						client.logException(5, "udp disconnect on send b", t2);
					}
				}
				tag = 5;
			} else {
				tag = 3;
			}

			// One-time connect to the first target, when enabled and not already connected.
			if (connectOnSend && !connected && !connectAttempted) {
				try {
					connectAttempted = true;
					ds.connect(client.resolve(sent_host, 11), sent_port);
					log(5, "EVENT, udp connected on send to " + client.formatAddress(sent_host, sent_port));
					connected = true;
				} catch (Throwable t2) {
					tag = 6;
					client.logException(3, "udp set connected on send", t2);
				}
			}

			tag = 14117;

			// sendHost and sendPort are updated together, and only when the port differs; a new
			// host on the same port keeps the old sendHost.
			if (sendPort != sent_port) {
				sendPort = sent_port;
				sendHost = sent_host;
			}

			// The datagram is reused to avoid allocations. hostForDgSend caches which host its
			// address was resolved for; the constructor path does not set it, so the next send
			// resolves the host once more.
			if (len0 > 0) {
				tag = 6009;
				if (sendDatagram == null) {
					sendDatagram = new DatagramPacket(mediaStream.p2pBuffer, len0, client.resolve(sent_host, 14), sent_port);
				} else {
					if (!hostForDgSend.equals(sent_host)) {
						hostForDgSend = sent_host;
						sendDatagram.setAddress(client.resolve(sent_host, 15));
					}
					sendDatagram.setPort(sent_port);
					sendDatagram.setData(mediaStream.p2pBuffer, 0, len0);
					sendDatagram.setLength(len0);
				}
				tag = 60010;
			} else if ((client.encryptMedia && client.mediaKey != null && client.mediaKey.length > 8 && sent_datalen > 0
						&& !client.isEncrypted(sent_data, sent_datalen) && this != client.tunnelTransport)
					|| (client.secureMode > 0 && client.mediaKey != null && client.mediaKey.length > 8 && sent_datalen > 0
						&& AppContext.secureTargetHost.length() > 0 && AppContext.secureTargetHost.equals(sent_host)
						&& !client.isEncrypted(sent_data, sent_datalen) && this != client.tunnelTransport)) {
				// Encryption applies when media encryption is on, or secure mode targets
				// secureTargetHost. It also needs a key longer than 8 bytes and data not already
				// encrypted, and never applies on the tunnel transport. The buffer is grown before
				// client.encrypt writes into it.
				tag = 777;
				if (sendBuffer == null || sendBufferSize < sent_datalen + 128) {
					sendBuffer = new byte[sent_datalen + 128];
					sendBufferSize = sent_datalen + 100;
				}
				sent_datalen = client.encrypt(sent_data, sent_datalen, sendBuffer);
				if (sendDatagram == null) {
					sendDatagram = new DatagramPacket(sendBuffer, sent_datalen, client.resolve(sent_host, 16), sent_port);
				} else {
					if (!hostForDgSend.equals(sent_host)) {
						hostForDgSend = sent_host;
						sendDatagram.setAddress(client.resolve(sent_host, 17));
					}
					sendDatagram.setPort(sent_port);
					sendDatagram.setData(sendBuffer, 0, sent_datalen);
					sendDatagram.setLength(sent_datalen);
				}
				tag = 8;
			} else {
				boolean altr = false;
				// Scrambling is the default outer layer when enabled globally and no tunnel is
				// active. It is skipped for packets starting with one fixed 4-byte marker, and for
				// packets already carrying the scramble mark whose bytes 2–5 equal the scramble
				// keys XORed with byte 1.
				if (AppContext.scramblePackets && !client.tunnelActive && sent_datalen > 0 && this != client.tunnelTransport) {		// scramble the packet unless it is already marked
					altr = true;
					if (sent_data[0] == 0x44 && sent_data[1] == 0x61 && sent_data[2] == 0x36 && sent_data[3] == 0x41) {
						altr = false;
					} else if (sent_data[0] == 0x2e || sent_data[0] == client.scrambleMark) {
						if (sent_data[2] == (client.scrambleKey1 ^ sent_data[1]) && sent_data[3] == (client.scrambleKey2 ^ sent_data[1])
								&& sent_data[4] == (client.scrambleKey3 ^ sent_data[1]) && sent_data[5] == (sent_data[1] ^ client.scrambleKey4)) {
							altr = false;
						}
					}
				}

				if (altr) {
					tag = 7;
					if (sendBuffer == null || sendBufferSize < sent_datalen + 128) {
						sendBuffer = new byte[sent_datalen + 128];
						sendBufferSize = sent_datalen + 100;
					}
					sent_datalen = client.scramble(sendBuffer, 0, sent_data, sent_datalen);
					if (sendDatagram == null) {
						sendDatagram = new DatagramPacket(sendBuffer, sent_datalen, client.resolve(sent_host, 18), sent_port);
					} else {
						if (!hostForDgSend.equals(sent_host)) {
							hostForDgSend = sent_host;
							sendDatagram.setAddress(client.resolve(sent_host, 19));
						}
						sendDatagram.setPort(sent_port);
						sendDatagram.setData(sendBuffer, 0, sent_datalen);
						sendDatagram.setLength(sent_datalen);
					}
					tag = 8;
				} else {
					// Plain path: the datagram points straight at the caller's array, with no
					// copy.
					tag = 9;
					if (sendDatagram == null) {
						sendDatagram = new DatagramPacket(sent_data, sent_datalen, client.resolve(sent_host, 20), sent_port);
					} else {
						if (!hostForDgSend.equals(sent_host)) {
							hostForDgSend = sent_host;
							sendDatagram.setAddress(client.resolve(sent_host, 21));
						}
						sendDatagram.setPort(sent_port);
						sendDatagram.setData(sent_data, 0, sent_datalen);
						sendDatagram.setLength(sent_datalen);
					}
					tag = 10;
				}
			}

			ds.send(sendDatagram);
			lastSendTime = AppContext.now();

			tag = 10101;

			// The first successful send fixes the address family if bind did not.
			if (addressFamily == 0) {
				addressFamily = client.resolveAddressType(sent_host, addressFamily);
			}

			// Audio and video only: when burstCount is positive and lastBurstTime is 0, more than
			// 60 s old or in the future, the same datagram is sent burstCount extra times.
			// lastBurstTime is not updated here.
			if (client.burstCount > 0 && (kind == 1 || kind == 3) && (client.lastBurstTime == 0 || (AppContext.now() - client.lastBurstTime) > 60000L || (AppContext.now() - client.lastBurstTime) < 0) && this != client.tunnelTransport) {
				tag = 11;
				int ncl = 0;
				while (ncl < client.burstCount) {
					ds.send(sendDatagram);
					ncl++;
				}
			}

			tag = 10102;

			// Same local-address learning as in bind. Each successful send counts one check until
			// the limit is reached or the client has an address.
			if (localAddressChecks < client.maxLocalAddressChecks && client.deviceAddress.length() < 3 && this != client.tunnelTransport) {
				try {
					localAddressChecks++;
					if (localAddress.length() < 1 || localAddressChecks > 2 || !client.isValidIp(localAddress)) {
						localAddress = client.addressToString(ds.getLocalAddress());
					}
					if (localAddress.length() > 2 && client.isValidIp(localAddress) && !client.isLoopback(localAddress)
							&& !client.isExcludedAddress(localAddress) && kind != 4) {
						if (nr_port != client.signalingPort && client.acceptLocalAddress(localAddress)) {
							client.deviceAddress = localAddress;
							client.contactAddress = localAddress;
							client.addKnownAddress(localAddress);
							log(3, "EVENT,udplocaladdress(2) is " + client.deviceAddress);
						}
					}
				} catch (Throwable T) {
				}
			}
			// A successful send undoes one reinit in the throttle count, clears the pending-reinit
			// marker and clears the global closeSockets flag.
			if (reinitCount > 0) { reinitCount = reinitCount - 1; }
			lastSendErrorTime = 0L;
			AppContext.closeSockets = false;
			return (true);
		} catch (Throwable t) {

			String s = (t.getMessage() != null ? t.getMessage() : "");
			// Signaling send errors are timestamped separately for the client.
			if (kind == 0) { client.signalingErrorTime = AppContext.now(); }

			if (client.getAppState() == 2 && client.isIdle()) {
				client.logEvent(5, "EVENT,(ctch) udp cannot send in idle (" + tag + ") " + client.formatAddress(sent_host, sent_port) + " " + s);
			} else {
				client.logError(5, "udp send buff5 at oop: " + tag + " to " + client.formatAddress(sent_host, sent_port) + " size: " + AppContext.intToString(sent_datalen), t);
			}
			if (client.networkState == 1) { client.networkState = 2; }
			client.lastUdpErrorTime = AppContext.now();
			// The detailed handling below runs at most once every 2 s across the whole client,
			// gated by client.lastSendErrorLogTime.
			if (client.lastSendErrorLogTime == 0 || (AppContext.now() - client.lastSendErrorLogTime) > 2000) {
				client.logError(2, "udp send buff " + client.formatAddress(sent_host, sent_port), t);
				long prevErrorLogTime = client.lastSendErrorLogTime;
				client.lastSendErrorLogTime = AppContext.now();
				// Only the first error of a series (no reinit pending yet) with a permission or
				// unreachable-network message is treated as a blocked send.
				if (lastSendErrorTime == 0 && (s.contains("peration not permitte") || s.contains("EPERM") || s.contains("etwork is unreachable") || s.contains("ENETUNREACH"))) {

					client.sendBlockedTime = AppContext.now();

					// Logs "no network" only if the previous error log was over 30 s ago, and only
					// for unreachable-network errors.
					if ((prevErrorLogTime == 0 || (AppContext.now() - prevErrorLogTime) > 30000)
							&& (s.contains("etwork is unreachable") || s.contains("ENETUNREACH"))) {
						log(5, "ERROR,no network connection c " + client.networkType + " " + client.networkSubtype + " " + AppContext.formatDuration(AppContext.now() - client.networkChangeTime));
						log(1, "ERROR,No network connection");
						if (client.noNetwork < 1) {
							client.noNetwork = 1;
						}
					}
					if (client.getAppState() != 2 || !client.isIdle()) {

						// This branch suppresses another reinit. Example while idle with
						// lastReconnectTime 0: reinitCount 1 and last reinit 20 s ago satisfies
						// every clause, so nothing is scheduled. At 60 s the clause (reinitCount ≥
						// 3 or ≤ 45 s) fails, so the else branch schedules one.
						if (lastReinitTime != 0 && reinitCount >= 1 && (wasIdle || client.isIdle()) &&
							((client.lastReconnectTime == 0 || (AppContext.now() - client.lastReconnectTime) >= 15000 || client.isIdle()) &&
							(AppContext.now() - lastReinitTime) <= 3600000 &&
							((reinitCount >= 5 || (AppContext.now() - lastReinitTime) <= 450000) && (reinitCount >= 3 || (AppContext.now() - lastReinitTime) <= 45000)))
							) {

							// In the suppressed case on SDK 26 or later, a permission error
							// outside a call and with app state not 2 raises the global
							// closeSockets flag.
							if (!AppContext.closeSockets && AppContext.sdkVersion >= 26 && (s.contains("peration not permitte") || s.contains("EPERM")) && client.getAppState() != 2 && !client.isInCall()) {
								AppContext.closeSockets = true;
							}
						} else {

							// Schedules a reinit: packets over 30 bytes are copied for resending,
							// and the non-zero lastSendErrorTime makes run() call reinit() within
							// its next loop pass.
							if (srcDatalen > 30) {
								lastData = new byte[srcDatalen + 128];
								System.arraycopy(sent_data, 0, lastData, 0, srcDatalen);
								lastDataLen = srcDatalen;
								lastDataStream = mediaStream;
								hostSend = sent_host;
								portSend = sent_port;
							}
							lastSendErrorTime = AppContext.now();
						}
					}
				} else if (s.contains("cess deni")) {
					// Access-denied errors set the client flag and, under the same SDK/state
					// conditions, closeSockets.
					client.accessDenied = true;
					if (!AppContext.closeSockets && AppContext.sdkVersion >= 26 && client.getAppState() != 2 && !client.isInCall()) {
						AppContext.closeSockets = true;
					}
				}
				client.checkNetwork();
			}
		}
		return false;
	}


	/**
	 * reset udp socket after send errors
	 */
	public final void reinit() {

		try {
			// Stamped before the skip check, so a skipped reinit still counts toward the throttle
			// in sendPacket().
			lastReinitTime = SystemClock.elapsedRealtime();
			reinitCount += 1L;

			// No reinit while stopping, shut down, unbound, on a port below 10, or paused.
			// Clearing lastSendErrorTime keeps run() from calling again.
			if (nr_stop || closed || !nr_bound || nr_port < 10 || pausedSince != 0) {
				lastSendErrorTime = 0L;

				if (client.traceLevel >= 8) { log(8, "EVENT,reinit skipped"); }
				return;
			}
			log(5, "EVENT,reinit, close");

			// Recorded for the send-error throttle, which allows suppression only when the client
			// was idle.
			if (client.isActive()) {
				wasIdle = false;
			} else {
				wasIdle = true;
			}
			// Makes bind() skip Thread.start(). reinit() is driven from run() when a send error is
			// pending, so the thread is already running then.
			reinitializing = true;
			closeSocket();
			lastSendErrorTime = 0L;

			log(5, "EVENT,reinit, init");
			client.checkNetwork();
			// With nr_bound already cleared by closeSocket(), this makes bind(0) open a new socket
			// on a fresh port from nextPort instead of unpausing.
			nr_port = 0;
			bind(0);
			// A new signaling port is published to the client so later signaling uses it.
			if (kind == 0) {
				if (nr_port > 9) {
					client.signalingLocalPort = nr_port;
				}
			}
			if (nr_port < 1) { nr_port = nr_environment; }

			log(5, "EVENT,reinit, done");
			// lastDataLen is zeroed before the resend, so each stored packet is resent once. A new
			// failure stores it again through sendPacket()'s error path.
			if (lastDataLen > 0) {		// resend the last message that failed
				log(5, "EVENT,udp resend last msg");
				int iLen = lastDataLen;
				lastDataLen = 0;
				sendPacket(hostSend, portSend, lastData, iLen, lastDataStream);
			}
		} catch (Throwable t) {
		}
		// Cleared outside the try so an exception never leaves bind() unable to start the thread
		// later.
		reinitializing = false;
	}

	/**
	 * sends a STUN request on UDP
	 */
	public final void sendStunRequest() {

		try {

			// Needs an open, bound socket. Requests go out on this socket so answers show the
			// public mapping of this port.
			if (closed || ds == null || !nr_bound) {
				return;
			}

			if (AppContext.stunEnabled < 1) { return; }

			// No new request while the public address is confirmed and either the last request is
			// under 60 s old or anything was sent in the last 50 s.
			if (stunRequestTime != 0 && isStunConfirmed() && (SystemClock.elapsedRealtime() - stunRequestTime < 60000L || (SystemClock.elapsedRealtime() - lastSendTime) < 50000L)) {
				return;
			}

			// mode 0 sends nothing, 1 sends to each target with about even odds, 2 sends to every
			// target. Without the tunnel mode is 2; with the tunnel and a relay, randomInt(0,100)
			// > 65 gives mode 2 about a third of the time.
			if (client.isStunAllowed()) {
				int mode;
				if (client.tunnelActive && client.tunnel != null) {
					if (AppContext.p2pDiscovery >= 1) {
						if (client.relayMode > 0) {
							if (client.randomInt(0, 100) > 65) {
								mode = 2;
							} else {
								mode = 1;
							}
						} else if (client.publicPort >= 1 || client.randomInt(0, 100) <= 50) {
							mode = 0;
						} else {
							mode = 1;
						}
					} else {
						mode = 0;
					}
				} else {
					mode = 2;
				}

				if (mode > 0) {
					if (client.traceLevel >= 5) { log(5, "EVENT, stun request non tunnel"); }
					// Resets the per-request state that run() uses to accept answers, then records
					// the request time that answers must arrive within.
					byte[] buf = AppContext.toBytes("GG111");

					stunLocalPort = nr_port;
					stunAnswerCount = 0;
					stunResponders = ",";
					stunRequestHosts = ",";
					stunRequestTime = SystemClock.elapsedRealtime();
					// The STUN server host is resolved once and cached on the client, with a fixed
					// fallback address when resolution gives no valid IP.
					if (client.stunServerIp.length() < 1) {
						client.stunServerIp = client.resolveHost("mnt." + client.domain, 44247);
						if (!client.isValidIp(client.stunServerIp)) {
							client.stunServerIp = "203.0.113.10";
						}
					}
					String tn2 = "";
					boolean allowed = client.isStunAllowed();
					int count;
					// The remote media address is tried first when a remote port is known. This
					// path dereferences mediaStream, so it expects an endpoint to be set.
					if (allowed && mediaStream.getRemotePort() > 0 && (mode > 1 || client.randomInt(0, 100) > 50)) {
						tn2 = tn2 + ",rtpaddr";
						sendStunPacket(buf, InetAddress.getByName(mediaStream.getRemoteHost()), mediaStream.getRemotePort());
						count = 1;
					} else {
						count = 0;
					}
					if (allowed && (mode > 1 || client.randomInt(0, 100) > 50)) {
						tn2 = tn2 + ",mserver";
						count++;
						sendStunPacket(buf, InetAddress.getByName(client.getServerAddress(8174, false)), AppContext.stunServerPort);
					}
					// Exactly one of these two targets is sent, so count is at least 1 after this
					// step. The next step adds one more target when fewer than two were used and
					// the mode or a coin flip allows it.
					if (client.stunServerIp.length() > 0 && (mode > 1 || client.randomInt(0, 100) > 50)) {
						tn2 = tn2 + ",mntdomain1";
						count++;
						sendStunPacket(buf, InetAddress.getByName(client.stunServerIp), AppContext.stunServerPortAlt);
					} else {
						tn2 = tn2 + ",mntip1";
						count++;
						sendStunPacket(buf, InetAddress.getByName("203.0.113.10"), AppContext.stunServerPortAlt);
					}
					if ((count < 2 && (mode > 1 || client.randomInt(0, 100) > 50)) || count < 1) {
						tn2 = tn2 + ",mntip2";
						count++;
						sendStunPacket(buf, InetAddress.getByName("203.0.113.11"), AppContext.stunServerPort);
					}

					lastSendTime = SystemClock.elapsedRealtime();

					if (client.traceLevel >= 6) { log(6, "EVENT, stun request (" + Integer.toString(count) + "): " + tn2.substring(1)); }
				}
			} else {
				// When isStunAllowed() is false, three requests go out without random selection:
				// to the remote media address if known, the STUN server and one fixed host.
				if (client.traceLevel >= 5) { log(5, "EVENT, stun request c"); }
				byte[] buf = AppContext.toBytes("GG111");

				if (client.stunServerIp.length() < 1) {
					client.stunServerIp = client.resolveHost("mnt." + client.domain, 44662);
					if (!client.isValidIp(client.stunServerIp)) { client.stunServerIp = "203.0.113.10"; }
				}
				stunRequestTime = SystemClock.elapsedRealtime();
				stunResponders = ",";
				stunRequestHosts = ",";
				stunAnswerCount = 0;
				stunLocalPort = nr_port;

				if (mediaStream.getRemotePort() > 0) {
					sendStunPacket(buf, InetAddress.getByName(mediaStream.getRemoteHost()), mediaStream.getRemotePort());
				}

				sendStunPacket(buf, InetAddress.getByName(client.stunServerIp), AppContext.stunServerPort);

				sendStunPacket(buf, InetAddress.getByName("203.0.113.11"), AppContext.stunServerPortAlt);

				lastSendTime = SystemClock.elapsedRealtime();
			}
		} catch (Throwable t) {
			client.logException(3, "udp StunRequest", t);
		}
	}

	private void sendStunPacket(byte[] buf, InetAddress address, int targetPort) throws IOException {
		// Each target host is appended to the comma-bracketed list. run() accepts answers only
		// from hosts in it.
		stunRequestHosts = stunRequestHosts + client.hostOf(address) + ",";
		ds.send(new DatagramPacket(buf, buf.length, address, targetPort));
	}


	/**
	 * closes this UDP port and exits the thread
	 */
	public final void shutdown() {
		try {
			// nr_stop is set first so that the receive loop, woken by the socket close, exits
			// instead of rebinding. closed then rejects further sends.
			nr_stop = true;
			setPaused(true);
			closeSocket();
			ds = null;
			closed = true;
		} catch (Throwable t) {
		}
	}

	/**
	 * the UDP socket listener main
	 */
	@Override
	public final void run() {
		int stage = 1;
		int errorTag = 0;
		try {
			// A shutdown before the thread starts ends it immediately.
			if (nr_stop) { return; }
			client.registerThread("TUDP");
			startTime = AppContext.now();
			// Kinds other than audio and video report idle when the thread starts. Media kinds
			// wait for real RTP.
			if (kind != 1 && kind != 3) {
				pathState = 2;
				client.onUdpIdle("udp111");
			}
			stage = 2;

			// Receive, decode and duplicate buffers are allocated once per thread. Each receive
			// limits the packet to 6056 bytes, and longer payloads are later rejected above 5998.
			byte[] buffer = new byte[6256];
			byte[] decoded = new byte[6256];
			DatagramPacket dataPacket = new DatagramPacket(buffer, 6156);
			byte[] lastReceived = new byte[6256];

			receiveError = false;
			InetAddress lastReceivedDestAddress = null;
			long lastReceiveTime = 0;
			stage = 3;
			int lastReceivedLen = 0;
			int lastReceivedDestPort = 0;
			boolean pausedNoted = false;
			boolean hadError = false;

			while (!nr_stop) {
				try {
					if (closed) { break; }					// shutdown

					// Unbound (after closeSocket or a failed bind): retry every second on the
					// configured port until it binds or nr_stop is set.
					if (!nr_bound) {
						stage = 4;
						AppContext.sleep(1000L);
						bind(nr_environment);
						continue;
					}

					// A send error from the last 60 s triggers reinit() here. Older ones stay
					// recorded until a received packet clears them.
					if (lastSendErrorTime != 0) {
						if ((AppContext.now() - lastSendErrorTime) < 60000L) {
							reinit();
						}
					}

					// refresh the NAT mapping when nothing was sent for a while
					if (lastSendTime != 0 && !client.tunnelActive && client.tunnel == null && client.getKeepAliveInterval(0, true, true) > 0
							&& sendPort > 6 && stunAnswerCount > 1 && stunPublicPort > 7
							&& ((AppContext.now() - lastSendTime) > client.getKeepAliveInterval(0, true, true) * 2L
								|| ((AppContext.now() - lastSendTime) > client.getKeepAliveInterval(0, true, true) && (AppContext.now() - lastRecvTime) > client.getKeepAliveInterval(0, true, true)))
							&& !(client.keepAliveMode <= 2 && client.isActive())) {
						// NAT keep-alive, only without a tunnel and with a STUN-confirmed public
						// port. Example with a 25 s interval: sends after 50 s of no sending, or
						// after 25 s with neither sending nor receiving, unless an active client
						// uses keepAliveMode ≤ 2.
						stage = 5;
						lastSendTime = AppContext.now();
						int keepAliveType = client.keepAliveType;
						// keepAliveType 1 and 3 select their own short payloads; every other value
						// uses the default.
						byte[] buf = AppContext.toBytes(keepAliveType != 1 ? (keepAliveType != 3 ? "\r\n\r\n" : "\r\n") : " r\n");
						ds.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(sendHost), sendPort));
					}

					// The first loop pass while paused reports the path active once. Resuming
					// later reports idle, unless the state already shows idle or initial.
					if (pausedSince != 0) {
						if (!pausedNoted) {
							stage = 7;
							pausedNoted = true;
							if (pathState != 1) { pathState = 1; client.onUdpActive("udp11"); }
						} else {
							stage = 6;
						}

						// For the first 35 s of a pause the socket still receives and discards,
						// keeping the port drained. After that, or if the clock went backwards, it
						// stops receiving and sleeps in 100 ms steps.
						if ((AppContext.now() - pausedSince) > 35000L || (AppContext.now() - pausedSince) < 0L) {
							AppContext.sleep(100L);	// in pause
							continue;
						}
					} else if (pausedNoted) {
						stage = 8;
						pausedNoted = false;
						if (pathState != 2 && pathState != 0) {
							pathState = 2;
							client.onUdpIdle("udp12");
						}
					}

					stage = 9;
					// Data and length are reset before each receive because reply sends below
					// reuse dataPacket with other buffers.
					dataPacket.setData(buffer, 0, 6056);
					dataPacket.setLength(6056);
					lastRecvElapsed = AppContext.now();
					stage = 10;
					ds.receive(dataPacket);

					stage = 11;
					if (client.logLevel > 5) {
						if (kind == 0 && dataPacket.getLength() > 0) {
							log(6, "EVENT,signaling packet received " + AppContext.intToString(dataPacket.getLength()));
						}
					}

					// Packets arriving while paused are discarded. For audio, skippedPackets
					// counts them once counting has started (value above 0).
					if (pausedSince != 0) {
						stage = 12;
						if (client.logLevel >= 6) {
							log(6, "EVENT,skipping incoming packet on pause");
						}
						if (kind == 1 && client.skippedPackets > 0 && dataPacket.getLength() > 11) {
							client.skippedPackets++;
						}
						continue;
					}

					// Test loss: with lossInterval 5, the 5th counted packet is dropped and a new
					// interval between 2 and 20 is chosen.
					if (client.simulateLoss) {		// drop packets at random intervals
						stage = 13;
						lossCount++;
						if (lossInterval < 1) {
							lossInterval = client.randomInt(2, 20);
						}
						if (lossCount % lossInterval == 0) {
							lossInterval = client.randomInt(2, 20);
							continue;
						}
					}

					// Empty datagrams are skipped after a short sleep: longer when idle, shorter
					// with fastPoll.
					if (dataPacket.getLength() < 1) {
						stage = 14;
						if (client.logLevel >= 6) { log(6, "WARNING,emtpy udp packet received"); }
						if (client.isIdle()) {
							if (client.fastPoll)
								Thread.sleep(70L);
							else
								Thread.sleep(150L);
						} else {
							if (client.fastPoll)
								Thread.sleep(0L, 1);
							else
								Thread.sleep(5L);
						}
						continue;
					}

					// duplicate packet filter
					if (client.dropDuplicates > 0) {
						// Drops an exact repeat (same length, sender and bytes) within 100 ms.
						// lastReceivedDestAddress is null at first, but the length test fails
						// first then because lastReceivedLen is 0 and packets here are at least 1
						// byte.
						if (lastReceivedLen == dataPacket.getLength() && lastReceivedDestPort == dataPacket.getPort()
								&& (AppContext.now() - lastReceiveTime) < 100
								&& lastReceivedDestAddress.equals(dataPacket.getAddress())
								&& AppContext.bytesEqual(dataPacket.getData(), lastReceived, lastReceivedLen)
								&& (AppContext.now() - lastReceiveTime >= 0)
						) {
							if (client.logLevel >= 6) {
								if (client.logLevel >= 10) {
									log(10, "EVENT,duplicate udp packet received and skipped: \r\n" + AppContext.printableDump(dataPacket.getData(), dataPacket.getLength()));
								} else {
									log(6, "EVENT,duplicate udp packet received and skipped " + AppContext.intToString(lastReceivedLen));
								}
							}
							continue;
						}
						System.arraycopy(dataPacket.getData(), 0, lastReceived, 0, dataPacket.getLength());
						lastReceivedLen = dataPacket.getLength();
						lastReceivedDestAddress = dataPacket.getAddress();
						lastReceivedDestPort = dataPacket.getPort();
						lastReceiveTime = AppContext.now();
					}

					// A packet counts as received, and clears any pending send error, before size
					// and decode checks.
					packetCount++;
					lastRecvTime = AppContext.now();
					client.bytesReceived += dataPacket.getLength();
					if (lastSendErrorTime != 0) { lastSendErrorTime = 0; }

					int level = client.logLevel;
					// Logs the first few packets (up to 4 or 9 depending on level, all at 9+), and
					// the first packet after a receive error.
					if ((level > 3 && packetCount < 5) || (level >= 5 && packetCount < 10) || level >= 9) {
						stage = 15;
						if (packetCount == 1) {
							log(5, "EVENT,first udp packet received to " + getTypeName() + " port " + AppContext.intToString(nr_port) + " from " + client.formatAddress(client.hostOf(dataPacket.getAddress()), dataPacket.getPort()) + ". length is " + AppContext.intToString(dataPacket.getLength()));
						} else {
							log(5, "EVENT,udp packet " + AppContext.intToString(packetCount) + " received to " + getTypeName() + " port " + AppContext.intToString(nr_port) + " from " + client.formatAddress(client.hostOf(dataPacket.getAddress()), dataPacket.getPort()) + ". length is " + AppContext.intToString(dataPacket.getLength()));
						}
						hadError = false;
					} else if (hadError && level > 3) {
						log(5, "EVENT,udp resumed after error " + AppContext.intToString(packetCount) + " received to " + getTypeName() + " port " + AppContext.intToString(nr_port) + " from " + client.formatAddress(client.hostOf(dataPacket.getAddress()), dataPacket.getPort()) + ". length is " + AppContext.intToString(dataPacket.getLength()));
						hadError = false;
					}

					if (dataPacket.getPort() == 8002) {
						if (client.hostOf(dataPacket.getAddress()).equals("192.168.211.128")) { stage = 55555; }
					}

					// Packets over 5998 bytes are discarded unprocessed.
					if (dataPacket.getLength() > 5998) {
						log(5, "WARNING, incoming packet length is too big " + AppContext.intToString(dataPacket.getLength()));
						continue;
					}

					receiveError = false;
					if (addressFamily == 0) {
						addressFamily = client.resolveAddressType(client.hostOf(dataPacket.getAddress()), addressFamily);
					}

					// Same local-address learning as in sends, except it sets only deviceAddress,
					// not contactAddress.
					if (localAddressChecks < client.maxLocalAddressChecks && client.deviceAddress.length() < 3) {
						try {
							localAddressChecks++;
							if (localAddress.length() < 1 || localAddressChecks > 3 || !client.isValidIp(localAddress)) {
								try {
									localAddress = client.addressToString(ds.getLocalAddress());
								} catch (Throwable T) {}
							}
							if (localAddress.length() > 2 && client.isValidIp(localAddress) && !client.isLoopback(localAddress)
									&& !client.isExcludedAddress(localAddress) && kind != 4) {
								if (nr_port != client.signalingPort && client.acceptLocalAddress(localAddress)) {
									client.deviceAddress = localAddress;
									client.addKnownAddress(localAddress);
									log(3, "EVENT,udplocaladdress(3) is " + client.deviceAddress);
								}
							}
						} catch (Throwable T) {}
					}

					// decode the received packet
					stage = 17;
					// Decoding mirrors sendPacket(): p2p packets from the established peer, raw
					// for tunnel-excluded senders, decrypt when encrypted, raw while a tunnel is
					// active, otherwise unscramble.
					int decodedLen;
					if (AppContext.p2pLevel > 0 && kind == 1 && mediaStream != null
							&& dataPacket.getPort() == p2pPort && p2pPort > 9
							&& client.hostOf(dataPacket.getAddress()).equals(p2pHost) && p2pHost.length() > 0) {
						stage = 18;
						decodedLen = mediaStream.decodeP2p(dataPacket.getData(), dataPacket.getLength(), decoded);
						// A p2p packet that cannot be decoded is passed on raw.
						if (decodedLen < 1) {
							stage = 19;
							if (client.logLevel >= 9) {
								log(8, "WARNING,xxxxx p2p ep cannot decrypt from " + client.formatAddress(client.hostOf(dataPacket.getAddress()), dataPacket.getPort()));
							}
							decodedLen = dataPacket.getLength();
							System.arraycopy(dataPacket.getData(), 0, decoded, 0, dataPacket.getLength());
						}
					} else if (client.tunnelActive && client.tunnel != null && client.isExcludedAddress(client.hostOf(dataPacket.getAddress()))) {
						stage = 20;
						decodedLen = dataPacket.getLength();
						System.arraycopy(dataPacket.getData(), 0, decoded, 0, dataPacket.getLength());
					} else if (client.encryptMedia && client.mediaKey != null && client.mediaKey.length > 8
							&& client.isEncrypted(dataPacket.getData(), dataPacket.getLength())) {
						stage = 21;
						decodedLen = client.decrypt(dataPacket.getData(), dataPacket.getLength(), decoded);
					} else if (client.secureMode > 0 && client.mediaKey != null && client.mediaKey.length > 8
							&& client.isEncrypted(dataPacket.getData(), dataPacket.getLength())) {
						stage = 21555;
						decodedLen = client.decrypt(dataPacket.getData(), dataPacket.getLength(), decoded);
					} else if (client.tunnelActive && client.tunnel != null) {
						stage = 22;
						decodedLen = dataPacket.getLength();
						System.arraycopy(dataPacket.getData(), 0, decoded, 0, dataPacket.getLength());
					} else {
						stage = 23;
						decodedLen = client.unscramble(decoded, 0, dataPacket.getData(), dataPacket.getLength());
					}

					// A zero-length decode result is dropped here, before any statistics.
					if (decodedLen < 1) {
						if (client.logLevel >= 5) {
							log(5, "WARNING,decoded packet is empty");
						}
						continue;
					}

					// Any decodable packet proves connectivity, so the client's no-network state
					// is cleared.
					AppContext.totalReceived += decodedLen;
					client.lastReceiveTime = AppContext.now();
					client.noNetwork = 0;

					// stun answer
					if (decodedLen > 15 && decoded[0] == 82 && decoded[1] == 97 && decoded[2] == 100 && decoded[3] == 100
							&& decoded[4] == 114 && decoded[5] == 32 && decoded[6] == 102) {
						// A STUN answer is recognized by a fixed 7-byte prefix and more than 15
						// bytes. Only audio and video sockets process answers; others drop them.
						stage = 24;
						if (kind != 1 && kind != 3) {
							continue;
						}
						stage = 25;
						if (client.logLevel >= 6) {
							log(6, "EVENT, stun answer rec");
						}
						String answer = AppContext.bytesToString(decoded, 0, decodedLen);
						int indexOf = answer.indexOf(" is ");
						// Accepted only with a " is " part, within 8 s of the request, from a host
						// the request went to, and once per responder.
						if (indexOf <= 0 || stunRequestTime == 0L || AppContext.now() - stunRequestTime >= 8000L
								|| stunRequestHosts.indexOf("," + client.hostOf(dataPacket.getAddress()) + ",") < 0
								|| stunResponders.indexOf("," + client.hostOf(dataPacket.getAddress()) + ",") >= 0) {
							continue;
						}
						stage = 26;
						// Host is the text before the first character code 58; port is the number
						// between that and the first code 59. A missing code 59 throws and lands
						// in the receive error handler.
						String rest = answer.substring(indexOf + 4);
						String publicHost = rest.substring(0, rest.indexOf(58)).trim();
						int publicPort = AppContext.parseInt(rest.substring(rest.indexOf(58) + 1, rest.indexOf(59)).trim(), 0);
						// Only a public, valid, non-loopback, non-excluded address with a positive
						// port is used, and the responder is recorded only then.
						if (publicPort > 0 && client.isPublicIp(publicHost) && client.isValidIp(publicHost)
								&& !client.isLoopback(publicHost) && !client.isExcludedAddress(publicHost)) {
							stunResponders = stunResponders + client.hostOf(dataPacket.getAddress()) + ",";
							// The first answer sets the public address on this socket and on the
							// client.
							if (stunAnswerCount == 0) {
								stage = 27;
								if (client.logLevel >= 5) {
									log(5, "EVENT, rtp stun first answer " + client.formatAddress(publicHost, publicPort));
								}
								stunPublicHost = publicHost;
								stunPublicPort = publicPort;
								client.publicHost = publicHost;
								client.publicPort = publicPort;
								client.mappedHost = publicHost;
								client.mappedPort = publicPort;
								stunAnswerCount++;
								client.addKnownAddress(publicHost);
								continue;
							}
							// Each later answer with the same host and port confirms the mapping;
							// isStunConfirmed() needs two in total.
							if (publicPort == stunPublicPort && publicHost.equals(stunPublicHost)) {
								stunAnswerCount++;
								if (client.logLevel >= 5) {
									if (stunLocalPort == nr_port) {
										log(5, "EVENT, rtp stun public address found as " + client.formatAddress(publicHost, publicPort) + " matching localport");
									} else {
										log(5, "EVENT, rtp stun public address found as " + client.formatAddress(publicHost, publicPort) + " NOT matching localport " + AppContext.intToString(stunLocalPort));
									}
								}
								client.addKnownAddress(client.formatAddress(publicHost, publicPort));
								client.addKnownAddress(client.formatAddress(publicHost, nr_port));
								continue;
							}
							if (client.logLevel >= 5) {
								log(5, "EVENT, rtp stun public address is not stable");
							}
							// Different responders reporting different mappings mark the NAT as
							// unstable. -100 keeps confirmation off until the next request.
							stunAnswerCount = -100;
							client.natType = 0;
						}
						continue;
					}

					stage = 24;
					// Tracks the peer's sending port. Packets of 4 bytes or fewer from a new port
					// are ignored unless no real port was known yet (below 9).
					if (recvPort != dataPacket.getPort()) {
						int prevPort = recvPort;
						if (prevPort < 9 || decodedLen > 4) {
							stage = 24655;
							if (client.logLevel >= 5 && kind != 3) {
								if (prevPort < 1) {
									log(5, "EVENT, udp start rec from " + client.formatAddress(client.hostOf(dataPacket.getAddress()), dataPacket.getPort()) + " (" + AppContext.intToString(decodedLen) + ")");
								} else if (kind == 1 && mediaStream != null && mediaStream.remote.rtpPort == prevPort
										&& mediaStream.remote.rtpPort != dataPacket.getPort() && mediaStream.remote.rtcpPort != dataPacket.getPort()
										&& mediaStream.remote.altRtpPort != dataPacket.getPort() && mediaStream.remote.altRtcpPort != dataPacket.getPort()) {
									log(6, "EVENT, udp peer changed from  " + client.formatAddress(recvHost, recvPort) + " to " + client.formatAddress(client.hostOf(dataPacket.getAddress()), dataPacket.getPort()) + " (" + AppContext.intToString(decodedLen) + ") but keeping the old sdp port");
								} else {
									log(5, "EVENT, udp peer changed from  " + client.formatAddress(recvHost, recvPort) + " to " + client.formatAddress(client.hostOf(dataPacket.getAddress()), dataPacket.getPort()) + " (" + AppContext.intToString(decodedLen) + ")");
								}
							}
							// For audio the learned address stays on the SDP RTP port when packets
							// come from an unrelated port. It moves when the sender uses any known
							// remote RTP/RTCP port or nothing matched before.
							if (kind == 1) {
								if (mediaStream == null || recvPort <= 0 || mediaStream.remote.rtpPort != recvPort
										|| mediaStream.remote.rtpPort == dataPacket.getPort() || mediaStream.remote.rtcpPort == dataPacket.getPort()
										|| mediaStream.remote.altRtpPort == dataPacket.getPort() || mediaStream.remote.altRtcpPort == dataPacket.getPort()) {
									recvPort = dataPacket.getPort();
									recvHost = client.hostOf(dataPacket.getAddress());
								}
							} else {
								recvPort = dataPacket.getPort();
								recvHost = client.hostOf(dataPacket.getAddress());
							}
						}
					}

					// p2p path discovery packets
					int discovery = AppContext.p2pDiscovery;
					// A p2p discovery probe is a 4-byte header, a path code 0–3 taken from byte 4,
					// and a comma. Only audio sockets with an endpoint handle them, and all probes
					// are consumed here.
					if (discovery > 0 && decodedLen > 6 && mediaStream != null && kind == 1
							&& decoded[0] == 73 && decoded[1] == 73 && decoded[2] == 67 && decoded[3] == 44
							&& decoded[4] >= 48 && decoded[4] <= 51 && decoded[5] == 44) {
						int pathCode = decoded[4] - 48;
						stage = 30;
						// Receiving a probe moves discovery from level 1 to level 2 globally.
						if (discovery == 1) {
							AppContext.p2pDiscovery = 2;
						}
						// The id is the number after the 6-byte header, up to the next comma. An
						// id below 1 is logged and not acted on.
						decodedLen -= 6;
						int id = AppContext.parseNumber(client.before(AppContext.bytesToString(decoded, 6, decodedLen), ",", false).trim());
						stage = 31;
						int pathType = -1;
						if (id < 1) {
							if (client.logLevel >= 4) {
								log(4, "EVENT, wrong id received for p2p path discovery");
							}
						} else if (!client.isServerIp(client.hostOf(dataPacket.getAddress()))) {
							if (!mediaStream.p2pEstablished) {
								pathType = pathCode;
							}
						} else if (client.logLevel >= 4) {
							log(4, "EVENT, p2p path discovery rec from server ip");
						}

						// Our own id is created lazily, between 67000 and 999999, before any reply
						// needs it.
						if (mediaStream.p2pId < 1) {
							mediaStream.p2pId = client.randomInt(67000, 999999);
						}
						// Code 0 (peer's probe): unless it carries our own id or an unexpected
						// one, remember it as the peer id and echo it back with code 1.
						if (pathType == 0) {
							stage = 32;
							if (mediaStream.expectedP2pId > 0 && mediaStream.expectedP2pId != id) {
								if (client.logLevel >= 4) {
									log(4, "EVENT, wrong id c for p2p path discovery " + AppContext.intToString(mediaStream.expectedP2pId) + " " + AppContext.intToString(mediaStream.p2pId));
								}
							} else if (mediaStream.p2pId != id) {
								stage = 33;
								mediaStream.peerP2pId = id;
								byte[] reply = AppContext.toBytes("IIC,1," + AppContext.intToString(id) + ",");
								dataPacket.setData(reply, 0, reply.length);
								dataPacket.setLength(reply.length);
								ds.send(dataPacket);
							} else if (client.logLevel >= 4) {
								log(4, "EVENT, wrong id d for p2p path discovery " + AppContext.intToString(id) + " " + AppContext.intToString(mediaStream.p2pId));
							}
						} else if (pathType == 1) {
							// Code 1 (our id echoed back): answer with code 2 and our id, sent
							// twice unless a tunnel is active, where the second copy goes out
							// about 70% of the time.
							if (id == mediaStream.p2pId) {
								stage = 34;
								String reply = "IIC,2," + AppContext.intToString(mediaStream.p2pId) + ",";
								byte[] buf = AppContext.toBytes(reply);
								dataPacket.setData(buf, 0, buf.length);
								dataPacket.setLength(buf.length);
								ds.send(dataPacket);
								if (!client.tunnelActive || client.randomInt(0, 100) > 30) {
									byte[] buf2 = AppContext.toBytes(reply);
									dataPacket.setData(buf2, 0, buf2.length);
									dataPacket.setLength(buf2.length);
									ds.send(dataPacket);
								}
								if (client.logLevel >= 4) {
									log(4, "EVENT, p2p rtp path found tmp a " + dataPacket.getAddress() + " " + AppContext.intToString(dataPacket.getPort()));
								}
							} else if (client.logLevel >= 4) {
								log(4, "EVENT, wrong id a for p2p path discovery " + AppContext.intToString(id) + " " + AppContext.intToString(mediaStream.p2pId));
							}
						} else if (pathType == 2) {
							// Code 2 must carry the peer id recorded from its code-0 probe, not
							// our own id. Only then is the path established.
							if (mediaStream.expectedP2pId > 0 && mediaStream.expectedP2pId != id) {
								if (client.logLevel >= 4) {
									log(4, "EVENT, wrong id e for p2p path discovery " + AppContext.intToString(mediaStream.expectedP2pId) + " " + AppContext.intToString(mediaStream.p2pId));
								}
							} else if (mediaStream.p2pId == id) {
								if (client.logLevel >= 4) {
									log(4, "EVENT, wrong id f for p2p path discovery " + AppContext.intToString(id) + " " + AppContext.intToString(mediaStream.p2pId));
								}
							} else if (id != mediaStream.peerP2pId) {
								if (client.logLevel >= 4) {
									log(4, "EVENT, wrong id b for p2p path discovery " + AppContext.intToString(id) + " " + AppContext.intToString(mediaStream.peerP2pId));
								}
							} else {
								// Establishing fixes the p2p address that sendPacket() and the
								// decoder match against, and clears the relay address on the
								// endpoint.
								stage = 35;
								client.p2pFound = true;
								mediaStream.p2pEstablished = true;
								p2pHost = client.hostOf(dataPacket.getAddress());
								p2pPort = dataPacket.getPort();
								mediaStream.relayHost = "";
								mediaStream.relayPort = 0;
								mediaStream.p2pHost = p2pHost;
								mediaStream.p2pPort = p2pPort;
								String reply = "IIC,3," + AppContext.intToString(id) + ",";
								int sends;
								// The confirming code 3 goes out 1 to 3 times: 3 without a tunnel,
								// fewer with one, depending on random draws.
								if (client.tunnelActive && client.randomInt(0, 100) <= 30) {
									sends = 1;
								} else {
									sends = 2;
								}
								if (!client.tunnelActive || client.randomInt(0, 100) > 50) {
									sends++;
								}
								for (int n = 0; n < sends; n++) {
									stage = 36;
									byte[] buf = AppContext.toBytes(reply);
									dataPacket.setData(buf, 0, buf.length);
									dataPacket.setLength(buf.length);
									ds.send(dataPacket);
								}
								stage = 36;
								if (client.logLevel >= 4) {
									log(4, "EVENT, p2p rtp path final found b " + p2pHost + " " + AppContext.intToString(p2pPort));
								}
							}
						} else if (pathType == 3) {
							// Code 3 carrying our own id completes the path on this side without
							// replying.
							if (id != mediaStream.p2pId) {
								if (client.logLevel >= 4) {
									log(4, "EVENT, wrong id j for p2p path discovery " + AppContext.intToString(id) + " " + AppContext.intToString(mediaStream.p2pId));
								}
							} else {
								stage = 37;
								client.p2pFound = true;
								mediaStream.p2pEstablished = true;
								p2pHost = client.hostOf(dataPacket.getAddress());
								p2pPort = dataPacket.getPort();
								mediaStream.relayHost = "";
								mediaStream.relayPort = 0;
								mediaStream.p2pHost = p2pHost;
								mediaStream.p2pPort = p2pPort;
								if (client.logLevel >= 4) {
									log(4, "EVENT, p2p rtp path final found j " + p2pHost + " " + AppContext.intToString(p2pPort));
								}
							}
						}
						continue;
					}

					stage = 38;
					// At most one path-state change per packet. Media sockets report media on the
					// first RTP in stream states 12–14; RTCP reports active; signaling and tunnel
					// kinds follow client activity and call state.
					if (pathState < 3 && (kind == 1 || kind == 3) && mediaStream != null
							&& mediaStream.state >= 12 && mediaStream.state < 15
							&& client.mediaPaused == 0 && client.isRtp(decoded, decodedLen)) {
						pathState = 3;
						if (kind == 1) {
							client.onUdpMedia("udp1");
						} else {
							client.onUdpVideo("udp111");
						}
					} else if (pathState != 1 && kind == 2) {
						pathState = 1;
						client.onUdpActive("udp81");
					} else if (pathState != 1 && (kind == 0 || kind == 6) && client.isActive()) {
						pathState = 1;
						client.onUdpActive("udp2");
					} else if (pathState == 1 && (kind == 0 || kind == 6) && !client.isActive() && !client.isInCall() && client.mediaPaused == 0) {
						pathState = 2;
						client.onUdpIdle("udp3");
					} else if (pathState != 1 && (kind == 7 || kind == 8 || kind == 13) && client.isActive()) {
						pathState = 1;
						client.onUdpActive("udp5");
					} else if (pathState != 3 && decodedLen > 11 && (kind == 7 || kind == 8 || kind == 13) && client.isInCall()) {
						pathState = 3;
						client.onUdpMedia("udp6");
					} else if (pathState != 2 && (kind == 7 || kind == 8 || kind == 13) && !client.isActive() && !client.isInCall()) {
						pathState = 2;
						client.onUdpIdle("udp7");
					}

					// Audio keep-alives (a fixed 4-byte packet, or a packet over 20 bytes with
					// bytes 12–18 zero before RTP has started) are answered. Everything else goes
					// to onRtp.
					if (kind == 1 && mediaStream != null) {
						boolean keepAlive = false;
						if (decodedLen < 5 && decodedLen > 3 && decoded[0] == 13 && decoded[1] == 10 && decoded[2] == 13 && decoded[3] == 10) {
							keepAlive = true;
						} else if (decodedLen > 20 && mediaStream.rtpStartTime < 1L && decoded[12] == 0 && decoded[13] == 0
								&& decoded[14] == 0 && decoded[15] == 0 && decoded[16] == 0 && decoded[17] == 0 && decoded[18] == 0) {
							keepAlive = true;
						}
						if (!keepAlive) {
							mediaStream.onRtp(client.hostOf(dataPacket.getAddress()), dataPacket.getPort(), decoded, decodedLen, -1, this, false);
							continue;
						}
						// Keep-alive replies are capped at 5000 over the client's lifetime.
						if (client.keepAliveReplies < 5000L) {
							client.keepAliveReplies = client.keepAliveReplies + 1L;
							sendText(client.hostOf(dataPacket.getAddress()), dataPacket.getPort(), "\r\n");
						}
						continue;
					}

					if (kind == 3 && mediaStream != null) {
						mediaStream.onVideo(client.hostOf(dataPacket.getAddress()), dataPacket.getPort(), decoded, decodedLen);
						continue;
					}

					// Kind 4 creates its session on the first packet and forwards all data to it.
					if (kind == 4 && mediaStream != null) {
						if (rtspSession == null) {
							rtspSession = new RtspSession(client, mediaStream);
						}
						RtspSession session = rtspSession;
						client.hostOf(dataPacket.getAddress());
						dataPacket.getPort();
						session.onData(this, decoded, decodedLen);
						continue;
					}

					if (kind == 2) {		// rtcp is not processed
						continue;
					}

					// Signaling packets refresh the client's liveness and activity times before
					// dispatch.
					if (kind == 0 && signalingSession != null) {
						client.signalingAlive = true;
						client.lastSignalingTime = AppContext.now();
						client.lastActivityTime = AppContext.now();
						signalingSession.onPacket(client.hostOf(dataPacket.getAddress()), dataPacket.getPort(), decoded, decodedLen, nr_port, 0, this, null, null);
						continue;
					}

					// Kind 6 is tunnel signaling. Kinds 7–12 pass kind−6 (1–6) to onMedia as the
					// channel index. Without a tunnel they fall through to the unexpected-packet
					// log.
					if (kind >= 6 && kind <= 12) {
						TunnelServer tunnel = client.tunnel;
						if (tunnel != null) {
							if (kind == 6) {
								tunnel.onSignaling(client.hostOf(dataPacket.getAddress()), dataPacket.getPort(), decoded, decodedLen, nr_port, null);
							} else {
								client.hostOf(dataPacket.getAddress());
								dataPacket.getPort();
								tunnel.onMedia(this, decoded, decodedLen, null, kind - 6);
							}
							continue;
						}
					}

					// Tunnel-client traffic only marks signaling as alive.
					if (kind == 13 && client.tunnel != null) {
						client.signalingAlive = true;
						continue;
					}

					// The text is decoded with a fixed key. It is valid when field r equals
					// client.lllId and f, s and t are each 0–2; valid or not, it is only logged.
					if (kind == 5) {
						stage = 39;
						String text = AppContext.bytesToString(decoded, 0, decodedLen);
						String values = client.decode(text, "ja5nf1k9xbaekhybaun") + ",";
						if (values.length() > 1 && values.charAt(0) == 'r' && values.charAt(1) == ':') {
							int r = AppContext.parseInt(client.extract(values, "r:", ",", false), -1);
							int f = AppContext.parseInt(client.extract(values, "f:", ",", false), -1);
							int s = AppContext.parseInt(client.extract(values, "s:", ",", false), -1);
							int t = AppContext.parseInt(client.extract(values, "t:", ",", false), -1);
							if (r == client.lllId && f >= 0 && f <= 2 && s >= 0 && s <= 2 && t >= 0 && t <= 2) {
								log(7, "EVENT,valid llca0 " + values);
								continue;
							}
							log(6, "EVENT,invalid llca1 " + values);
						} else {
							log(6, "EVENT,invalid llca2 " + values);
						}
						continue;
					}

					if (kind == 14) {
						// Peer discovery is recognized by a 6-byte header on the raw received
						// bytes, while the payload is read from the decoded buffer after that
						// header. It is handled only when client.peerDiscovery is non-zero.
						if (dataPacket.getLength() > 8 && dataPacket.getData()[0] == 77 && dataPacket.getData()[1] == 90
								&& dataPacket.getData()[2] == 80 && dataPacket.getData()[3] == 69 && dataPacket.getData()[4] == 69
								&& dataPacket.getData()[5] == 82 && client.peerDiscovery != 0) {
							String text = AppContext.bytesToString(decoded, 6, decodedLen - 6);
							String peer = client.decodePeer(text, "jQ9NTa34fnWr4vix8u");
							// Only payloads starting with NEWUSER or XNEWUSER are used. The
							// username is the second comma-separated field, and our own
							// announcements are ignored.
							if (peer.indexOf("NEWUSER") != 0 && peer.indexOf("XNEWUSER") != 0) {
								if (client.traceLevel >= 5) {
									log(5, "WARNING,unexpected mzpeer packet received " + AppContext.intToString(dataPacket.getLength()) + " " + AppContext.printableDump(decoded, decodedLen) + " / " + peer);
								}
								continue;
							}
							String userName = client.before(client.after(peer, ",", false), ",", false);
							if (userName.length() < 1) {
								if (client.traceLevel >= 5) {
									log(5, "WARNING,mzpeer packet with no username received " + peer);
								}
								continue;
							}
							if (userName.equalsIgnoreCase(client.getUserName())) {
								if (client.traceLevel >= 7) {
									log(7, "EVENT,mzpeer my details received back: " + peer);
								}
								continue;
							}
							if (client.traceLevel >= 5) {
								log(5, "EVENT,mzpeer received: " + peer);
							}
							boolean isReply;
							// A leading X marks a reply. The mark is removed before the peer is
							// stored.
							if (peer.charAt(0) == 'X') {
								peer = peer.substring(1);
								isReply = true;
							} else {
								isReply = false;
							}
							client.addPeer(peer);
							// Only announcements, not replies, get our details back, so two peers
							// do not keep answering each other.
							if (!isReply && client.peerDiscovery >= 1 && client.localPeer != null) {
								String details = "XNEWUSER," + client.getUserName() + "," + client.localPeer.id + "," + client.deviceId + "," + client.localPeer.describe(false) + ",";
								sendText(client.hostOf(dataPacket.getAddress()), dataPacket.getPort(), "MZPEER" + client.encodePeer(details, "jQ9NTa34fnWr4vix8u"));
							}
							continue;
						}
					}

					// Anything not handled above is dropped, and dumped to the log only at trace
					// level 5 or higher.
					if (client.traceLevel < 5) {
						continue;
					}
					log(5, "WARNING,unexpected udp packet received. type: " + AppContext.intToString(kind) + " len: " + AppContext.intToString(dataPacket.getLength())
							+ " from " + client.formatAddress(client.hostOf(dataPacket.getAddress()), dataPacket.getPort()) + ": " + AppContext.printableDump(decoded, decodedLen));
					continue;

				} catch (Throwable t2) {
					// Receive errors do not end the loop. They are classified for logging,
					// timeouts included, and the loop continues unless nr_stop or closed is set.
					errorTag = 100;
					try {
						receiveError = true;

						if (kind == 0) { client.signalingErrorTime = AppContext.now(); }
						if (t2.getMessage() != null && t2.getMessage().indexOf("etwork is unreachable") > 0) {
							if (client.noNetwork < 1) { client.noNetwork = 1; }
						}
						// Quiet cases: a terminated client, errors within 2 s of a client restart,
						// and closed-socket errors are logged low or not at all.
						if (client == null || client.isTerminated) {
							errorTag = 101;
						} else if (client.restartTime != 0 && (AppContext.now() - client.restartTime) < 2000) {
							errorTag = 102;
							log(5, "EVENT,udp socket disconnected (" + AppContext.intToString(stage) + " " + AppContext.intToString(nr_port) + ")");
						} else {
							errorTag = 103;
							if (t2.getMessage() != null && t2.getMessage().indexOf("socket closed") >= 0) {
								log(4, "EVENT,udp rec event (" + AppContext.intToString(stage) + " " + AppContext.intToString(nr_port) + ") " + t2.getMessage());
							} else if (!client.isTerminated && nr_port != client.closingPort) {
								errorTag = 105;
								if (t2.getMessage() != null) {
									errorTag = 106;
									if (t2.getMessage().indexOf("timed out") > 0) {
										log(5, "EVENT,udp rec timeout (" + AppContext.intToString(stage) + " " + AppContext.intToString(nr_port) + ") " + t2.getMessage());
									} else {
										log(4, "WARNING,udp rec error (" + AppContext.intToString(stage) + " " + AppContext.intToString(nr_port) + ") " + t2.getMessage());
									}
								} else {
									errorTag = 107;
									log(4, "WARNING,udp rec error (" + AppContext.intToString(stage) + " " + AppContext.intToString(nr_port) + ") ");
								}
							}
						}
					} catch (Throwable t3) {
						client.logEvent(4, "ERROR,udp rec error error " + AppContext.intToString(stage) + " " + AppContext.intToString(errorTag));
					}

					if (connected && ds != null) {
						try {
							connected = false;
						} catch (Throwable t3) {
							if (client != null) {
								client.logException(5, "udp disconnect final", t3);
							}
						}
					}
					// A minimal sleep yields the thread before retrying after an error.
					if (!nr_stop) {
						try {
							Thread.sleep(0L, 1);
						} catch (Throwable t3) {}
					}
					hadError = true;
				}
			}
		} catch (Throwable tt) {
			// Only errors outside the per-packet handler reach here.
			AppContext.logFatal("FATALCATCH: 8645fgsssss " + stage + " " + AppContext.intToString(errorTag));
		}
		// However the loop ends, the socket is closed and the instance is marked closed.
		shutdown();
	}


	/**
	 * Shutdown a UDP port. Used on shutdown and during hold/resume functionality, so we can hold the same instance
	 */
	public final void closeSocket() {
		// Clears nr_bound before closing, so run() rebinds after a hold or reinit unless nr_stop
		// is set. ds is nulled even if close fails.
		try {
			if (nr_bound) {
				if (connected && ds != null) {
					try {
						connected = false;
					} catch (Throwable t) {
						client.logException(5, "udp disconnect final", t);
					}
				}
				nr_bound = false;
			}
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (Throwable T2) {
			}
			ds = null;
		} catch (Throwable t) {
		}
	}

	/**
	 * Address family of the send target, with 0 when none can be found.
	 */
	public final int getTargetPort() {
		return (resolvePort(0, false));
	}


	/**
	 * Falls back in order: the learned localAddress, the socket's bound local address if it is a
	 * valid IP, then the client's default for the target family.
	 */
	public final String getLocalAddress() {
		try {

			if (localAddress.length() > 0 && client.isValidIp(localAddress)) {
				return (localAddress);
			}

			if (ds != null) {
				String s = client.addressToString(ds.getLocalAddress());
				if (client.isValidIp(s)) {
					return (s);
				}
			}
		} catch (Throwable t) {
		}

		return (client.getDefaultLocalAddress(getTargetPort()));
	}

	/**
	 * Kinds 1 and 3 need an endpoint and kind 0 needs a signaling session to get their names.
	 * Without them, and for kind 4 or kinds not listed, the result is "unknown".
	 */
	public final String getTypeName() {
		try {
			return (kind==1 && mediaStream!=null) ? "audio" : (kind==3 && mediaStream!=null) ? "video":
					(kind==2) ? "rtcp" :
							(kind==0 && signalingSession !=null) ? "signaling" :
									(kind==14) ? "udpother" :
											(kind==5) ? "udplll" :
													(kind==6) ? "udptunnelserver" :
															(kind==7) ? "udptunnelserverRTP" :
																	(kind==8) ? "udptunnelserverVideoRTP" :
																			(kind==9) ? "udptunnelserverOtherRTP" :
																					(kind==10) ? "udptunnelserverRTCP" :
																							(kind==11) ? "udptunnelserverVideoRTCP" :
																									(kind==12) ? "udptunnelserverOtherRTCP" :
																											(kind==13) ? "udptunnelclient" : "unknown";
		} catch (Throwable t) {}
		return ("");
	}

	/**
	 * Confirmed by this socket when at least two matching STUN answers came for the current port
	 * and something was sent in the last 59 s. Otherwise an active tunnel with a known public port
	 * counts as confirmed.
	 */
	public final boolean isStunConfirmed() {
		if (stunAnswerCount > 1 && stunPublicPort > 7 && stunLocalPort == nr_port && stunPublicHost.length() > 0) {
			if ((SystemClock.elapsedRealtime() - lastSendTime) < 59000L) {
				return true;
			}
		}
		return client.tunnelActive && client.tunnel != null && client.publicPort > 6;
	}

}
