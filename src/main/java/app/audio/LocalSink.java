package app.audio;

/** The record side of one call's audio: preprocess, encode and send the captured PCM. */
public final class LocalSink {
    public AppContext core = null;
    public CallEndpoint call = null;
    public UdpTransport transport = null;
    public int sentPackets = 0;

    public LocalSink(AppContext core, CallEndpoint call) {
        this.core = core;
        this.call = call;
    }

    /** Muted capture is replaced by silence. */
    public final void preprocess(byte[] data, int length) {
        if (core != null && core.muted) java.util.Arrays.fill(data, 0, Math.min(length, data.length), (byte) 0);
    }

    /** No codec is negotiated yet, so frames stay linear PCM. */
    public final void encode(byte[] data, int length) {
        log(9, "EVENT,pcm frame " + length);
    }

    public final void send(byte[] data, int length) {
        if (transport == null || call == null || call.remote.rtpPort < 1) return;
        if (transport.sendPacket(call.remote.host, call.remote.rtpPort, data, length, call)) sentPackets++;
    }

    public final void log(int level, String msg) {
        if (core != null) core.log(level, msg, false);
    }
}
