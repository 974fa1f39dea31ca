package app.ifb;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack, which hands the PCM written as bytes to its audio data listeners, for
 * PCM written as 16-bit samples too (IfbManager writes short[]).
 */
@Implements(AudioTrack.class)
public class ShadowPcmTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[2 * sizeInShorts];
        for (int i = 0; i < sizeInShorts; i++) {
            bytes[2 * i] = (byte) audioData[offsetInShorts + i];
            bytes[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
        }
        return native_write_byte(bytes, 0, bytes.length, AudioFormat.ENCODING_PCM_16BIT, isBlocking) / 2;
    }
}
