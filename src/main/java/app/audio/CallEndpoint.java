package app.audio;

/**
 * One call's media endpoint: its RTP addresses, the P2P path state and counters of the media it
 * received. Received audio goes to the call's channel, which decodes and plays it.
 */
public final class CallEndpoint {
    /** The far end's media addresses from its SDP. */
    public static final class Remote {
        public int mediaPort = 0;
        public int rtpPort = 0;
        public int rtcpPort = 0;
        public int altRtpPort = 0;
        public int altRtcpPort = 0;
        public String host = "";
        public String description = "";
    }

    public AppContext context = null;
    public AppContext app = null;
    public CallManager callManager = null;
    public CallEndpoint peer = null;
    public ChannelHolder channel = null;
    public final Remote remote = new Remote();
    public int id = 0;
    public int state = 0;
    public int transportType = 0;
    public int localPort = 0;
    public int mappedPort = 0;
    public int p2pId = 0;
    public int peerP2pId = 0;
    public int expectedP2pId = 0;
    public int p2pPort = 0;
    public int relayPort = 0;
    public long rtpStartTime = 0;
    public long lastRtpTime = 0;
    public int rtpPackets = 0;
    public int videoPackets = 0;
    public boolean p2pEstablished = false;
    public String callId = "";
    public String sipSessionId = "";
    public String p2pHost = "";
    public String relayHost = "";
    public String localAor = "";
    public String remoteAor = "";
    public String localDisplayName = "";
    public String remoteDisplayName = "";
    public byte[] p2pBuffer = new byte[2048];

    public CallEndpoint(CallManager manager, int id) {
        this.callManager = manager;
        this.context = manager == null ? AppContext.getInstance() : manager.context;
        this.app = this.context;
        this.id = id;
    }

    /** RTP that arrived over the TLS signalling connection. */
    public final boolean receivePacket(String host, int port, byte[] buf, int len, int localPort, Object from, boolean video) {
        if (buf == null || len < 12 || state < 11 || state >= 15) return false;
        if (video) onVideo(host, port, buf, len);
        else onRtp(host, port, buf, len, localPort, null, false);
        return true;
    }

    public final void onRtp(String host, int port, byte[] buf, int len, int localPort, UdpTransport from, boolean relayed) {
        long now = AppContext.now();
        if (rtpStartTime < 1) rtpStartTime = now;
        lastRtpTime = now;
        rtpPackets++;
        if (channel != null) channel.receive(buf, len);
    }

    public final void onVideo(String host, int port, byte[] buf, int len) {
        videoPackets++;
    }

    /** XORs the packet with the peer's P2P id into p2pBuffer; returns its length, 0 without a peer id. */
    public final int encodeP2p(byte[] data, int len) {
        if (peerP2pId < 1 || len > p2pBuffer.length) return 0;
        for (int i = 0; i < len; i++) p2pBuffer[i] = (byte) (data[i] ^ (peerP2pId >> (8 * (i & 3))));
        return len;
    }

    /** Reverses encodeP2p with this side's id; -1 when no id is set. */
    public final int decodeP2p(byte[] src, int len, byte[] dst) {
        if (p2pId < 1 || len > dst.length) return -1;
        for (int i = 0; i < len; i++) dst[i] = (byte) (src[i] ^ (p2pId >> (8 * (i & 3))));
        return len;
    }

    public final int getMappedPort() { return mappedPort > 0 ? mappedPort : localPort; }

    public final String getRemoteHost() { return remote.host; }

    public final int getRemotePort() { return remote.rtpPort; }

    public final String getLocalAor() { return localAor; }

    public final String getRemoteAor() { return remoteAor; }

    public final String getLocalDisplayName() { return localDisplayName; }

    public final String getRemoteDisplayName() { return remoteDisplayName; }

    /** Comma separated call id, state, remote media address and packet counts. */
    public final String getCallDetails(boolean withMedia) {
        String s = callId + "," + state;
        if (withMedia) s = s + "," + remote.host + ":" + remote.rtpPort + "," + rtpPackets + "," + videoPackets;
        return s;
    }
}
