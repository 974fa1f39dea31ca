package app.audio;

/**
 * The engine's side of the UDP tunnel: packets from the tunnel sockets are counted and kept until
 * a tunnel session forwards them. No tunnel service is part of this build, so send reports failure.
 */
public final class TunnelServer {
    public final AppContext owner;
    public int signalingPackets = 0;
    public int mediaPackets = 0;
    public String lastSignalingHost = "";

    public TunnelServer(AppContext owner) {
        this.owner = owner;
    }

    public final void onSignaling(String host, int port, byte[] data, int length, int localPort, Object from) {
        signalingPackets++;
        lastSignalingHost = host + ":" + port;
    }

    public final void onMedia(UdpTransport from, byte[] data, int length, Object to, int index) {
        mediaPackets++;
    }

    public final boolean send(int kind, byte[] data, int length) {
        owner.log(5, "WARNING,tunnel send kind " + kind + " dropped: no tunnel session", false);
        return false;
    }

    public final void reset() {
        signalingPackets = 0;
        mediaPackets = 0;
        lastSignalingHost = "";
    }
}
