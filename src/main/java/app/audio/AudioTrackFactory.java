/*
 * Static factory that returns a new, unconfigured AudioTrack.Builder.
 */
package app.audio;

import android.media.AudioTrack;

public abstract class AudioTrackFactory {
    public static AudioTrack.Builder newBuilder() {
        return new AudioTrack.Builder();
    }
}
