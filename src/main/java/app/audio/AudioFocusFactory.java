/*
 * Static factory that returns a fresh AudioFocusRequest.Builder for the given focus gain value.
 */
package app.audio;

import android.media.AudioFocusRequest;

public abstract class AudioFocusFactory {
    public static AudioFocusRequest.Builder newFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
