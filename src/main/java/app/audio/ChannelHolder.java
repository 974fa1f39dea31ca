package app.audio;

import com.lu.smartHD.sdk.ifb.opus.OpusDecoder;

/**
 * The play side of one call's audio: takes the payload of received RTP packets, decodes it into
 * PCM and plays it, and keeps the level counters the voice detector fills.
 */
public final class ChannelHolder {
    /** Level counters of the played audio. */
    public static final class Port {
        public int sumLevel = 0;
        public int sampleCount = 0;
        public int maxLevel = 0;
        public boolean active = false;
    }

    public AppContext core = null;
    public CallEndpoint call = null;
    public final Port port = new Port();
    public boolean directMode = false;
    public AudioPlayer player = null;
    /** Decodes the negotiated codec's payloads; without one, payloads are linear PCM. */
    public OpusDecoder decoder = null;
    public int payloadType = -1;
    private final short[] pcm = new short[5760];

    public ChannelHolder(AppContext core, CallEndpoint call) {
        this.core = core;
        this.call = call;
    }

    /** One received RTP packet (RFC 3550): the payload of the negotiated type is decoded and played. */
    public final boolean receive(byte[] packet, int len) {
        if (len < 12 || (packet[0] & 0xC0) != 0x80) return false;
        if (payloadType >= 0 && (packet[1] & 0x7F) != payloadType) return false;
        int offset = 12 + 4 * (packet[0] & 0x0F);
        if ((packet[0] & 0x10) != 0 && len >= offset + 4) {
            offset += 4 + 4 * (((packet[offset + 2] & 0xFF) << 8) | (packet[offset + 3] & 0xFF));
        }
        int end = (packet[0] & 0x20) != 0 ? len - (packet[len - 1] & 0xFF) : len;
        if (end <= offset) return false;
        byte[] payload = new byte[end - offset];
        System.arraycopy(packet, offset, payload, 0, payload.length);
        AudioEngine engine = core == null ? null : core.audioEngine;
        return decode(payload, payload.length, false, engine != null && engine.playbackMuted, null, 0, 0);
    }

    /** Decodes one payload into 16-bit PCM; a muted or zeroed packet plays silence of the same length. */
    public final boolean decode(byte[] payload, int length, boolean zero, boolean mute, byte[] buffer, int index, int length2) {
        if (payload == null || length < 1) return false;
        byte[] out;
        if (decoder != null) {
            byte[] data = payload;
            if (length != payload.length) {
                data = new byte[length];
                System.arraycopy(payload, 0, data, 0, length);
            }
            int samples = decoder.decode(data, pcm);
            if (samples < 1) {
                log(4, "WARNING,cannot decode rtp payload: " + samples);
                return false;
            }
            out = new byte[2 * samples];
            for (int i = 0; i < samples && !zero && !mute; i++) {
                out[2 * i] = (byte) pcm[i];
                out[2 * i + 1] = (byte) (pcm[i] >> 8);
            }
        } else {
            out = new byte[length];
            if (!zero && !mute) System.arraycopy(payload, 0, out, 0, length);
        }
        play(out, out.length, index);
        return true;
    }

    /** Frees the decoder and the player. */
    public final void release() {
        try {
            if (decoder != null) decoder.release();
        } catch (java.io.IOException e) {
            log(3, "WARNING,decoder release: " + e);
        }
        decoder = null;
        if (player != null) player.close();
    }

    public final void play(byte[] data, int length, int index) {
        if (player != null) player.write(data, length);
    }

    public final void log(int level, String msg) {
        if (core != null) core.log(level, msg, false);
    }
}
