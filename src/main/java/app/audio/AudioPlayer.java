package app.audio;

import android.media.AudioTrack;

/** Plays a call's PCM on an AudioTrack; close releases it. */
public final class AudioPlayer {
    public AudioTrack track = null;

    public AudioPlayer(AudioTrack track) {
        this.track = track;
    }

    public final void write(byte[] data, int length) {
        if (track != null) track.write(data, 0, length);
    }

    public final void close() {
        if (track == null) return;
        try { track.stop(); } catch (IllegalStateException ignored) { }
        track.release();
        track = null;
    }
}
