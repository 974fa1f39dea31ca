package app.audio;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

/** A UDP socket and its remote address; SockSenderThread sends its queued records through it. */
public final class SockTransport {
    public AppContext engine = null;
    public DatagramSocket channel = null;
    public SocketAddress remote = null;

    public SockTransport(AppContext engine, DatagramSocket channel, SocketAddress remote) {
        this.engine = engine;
        this.channel = channel;
        this.remote = remote;
    }

    public final DatagramSocket getChannel() { return channel; }

    public final SocketAddress getRemote() { return remote; }

    public final boolean send(DatagramSocket socket, SocketAddress to, byte[] data, int length, int kind) {
        if (socket == null || to == null || data == null || length < 1) return false;
        try {
            socket.send(new DatagramPacket(data, length, to));
            return true;
        } catch (Throwable t) {
            engine.logException(4, "socktransport send kind " + kind, t);
            return false;
        }
    }
}
