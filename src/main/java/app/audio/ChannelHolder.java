package app.audio;

/**
 * The play side of one call's audio: decodes received packets into PCM and queues them for the
 * player, and keeps the level counters the voice detector fills.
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

    public ChannelHolder(AppContext core, CallEndpoint call) {
        this.core = core;
        this.call = call;
    }

    /** PCM payloads pass through; a muted or zeroed packet plays silence of the same length. */
    public final boolean decode(byte[] payload, int length, boolean zero, boolean mute, byte[] buffer, int index, int length2) {
        if (payload == null || length < 1) return false;
        byte[] pcm = new byte[length];
        if (!zero && !mute) System.arraycopy(payload, 0, pcm, 0, length);
        play(pcm, length, index);
        return true;
    }

    public final void play(byte[] data, int length, int index) {
        if (player != null) player.write(data, length);
    }

    public final void log(int level, String msg) {
        if (core != null) core.log(level, msg, false);
    }
}
