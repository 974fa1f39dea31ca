/*
 * Takes speech audio focus through an AudioFocusRequest. setMode solos the stream, fills in a
 * default usage, builds an exclusive transient focus request and requests it. reset unsolos the
 * stream and abandons that same stored request. focusHeld guards both methods, so each acquire is
 * undone once. configure must supply engine and audioManager before setMode runs.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioModeSdk26 extends AudioModeController
{
    public AudioManager audioManager;
    public boolean focusHeld = false;
    public AudioFocusRequest focusRequest = null;
    public AppContext engine = null;
    public int streamType = 0;

    @Override
    public final void setMode(final int inMode) {
        if (!focusHeld) {
            try { engine.log(5, "EVENT,set audio focus 26", false); } catch(Exception ignored) {}
            // Each step has its own try, so a failure in logging, soloing or the focus request
            // does not stop the later steps, and focusHeld still becomes true.
            try { streamType = inMode; audioManager.setStreamSolo(inMode, true); } catch(Exception ignored) {}
            try {
                // A negative usage means unset. The default is written back to the static field,
                // so every later request uses it.
                if (AppContext.audioUsage < 0) AppContext.audioUsage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
                AudioAttributes lattr;
                // Connection type 2 adds the audibility-enforced flag. Any other value gets plain
                // speech attributes.
                if (engine.connType == 2) {
                    lattr = new AudioAttributes.Builder().setUsage(AppContext.audioUsage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build();
                } else {
                    lattr = new AudioAttributes.Builder().setUsage(AppContext.audioUsage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                }
                focusRequest = AudioFocusFactory.newFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setAudioAttributes(lattr).build();
                audioManager.requestAudioFocus(focusRequest);
            } catch(Exception ignored) {}
            focusHeld = true;
        }
    }

    @Override
    public final void configure(final AppContext inCore, final AudioManager inMgr) {
        engine = inCore;
        audioManager = inMgr;
    }

    @Override
    public final void reset() {
        if (focusHeld) {
            try { audioManager.setStreamSolo(streamType, false); } catch(Exception ignored) {}
            try {
                if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
            } catch(Exception ignored) {}
            try { focusHeld = false; } catch(Exception ignored) {}
        }
    }
}
