package app.audio;

import android.media.AudioRecord;

/** Captures a call's microphone audio through an AudioRecord; close releases it. */
public final class AudioRecorder {
    public AudioRecord record = null;

    public AudioRecorder(AudioRecord record) {
        this.record = record;
    }

    public final void close() {
        if (record == null) return;
        try { record.stop(); } catch (IllegalStateException ignored) { }
        record.release();
        record = null;
    }
}
