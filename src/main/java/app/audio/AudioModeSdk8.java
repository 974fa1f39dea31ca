/*
 * Takes audio focus through the listener-based AudioManager calls. setMode registers a media
 * button receiver, solos the stream and requests focus with a listener. reset undoes those three
 * steps in the same order. focusHeld makes both methods idempotent, and each call sits in its own
 * try, so one failure does not stop the rest.
 */
package app.audio;

import android.content.ComponentName;
import android.media.AudioManager;

public final class AudioModeSdk8 extends AudioModeController
{
    public AudioManager audioManager;
    public boolean focusHeld = false;
    public AppContext engine = null;
    public int streamType = 0;

    /**
     * Only logs focus changes; the held state is not changed when focus is lost.
     */
    private final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener
    {
        @Override
        public final void onAudioFocusChange(final int inChange) {
            try {
                if (engine != null) engine.log(5, "EVENT, Focus changed", false);
            } catch(Exception ignored) {}
        }
    }

    public FocusChangeListener focusListener = new FocusChangeListener();

    @Override
    public final void setMode(final int inMode) {
        if (!focusHeld) {
            if (engine != null) engine.log(5, "EVENT,set audio focus 8", false);
            try { audioManager.registerMediaButtonEventReceiver((ComponentName)null); } catch(Exception ignored) {}
            try { streamType = inMode; audioManager.setStreamSolo(inMode, true); } catch(Exception ignored) {}
            // Focus is requested for the same stream that was just soloed.
            try { audioManager.requestAudioFocus(focusListener, inMode, 2); } catch(Exception ignored) {}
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
            try { audioManager.unregisterMediaButtonEventReceiver((ComponentName)null); } catch(Exception ignored) {}
            try { audioManager.setStreamSolo(streamType, false); } catch(Exception ignored) {}
            try { audioManager.abandonAudioFocus(focusListener); } catch(Exception ignored) {}
            try { focusHeld = false; } catch(Exception ignored) {}
        }
    }
}
