/*
 * Solos one audio stream while focus is held and releases it on reset. focusHeld makes repeated
 * setMode calls do nothing, and streamType remembers which stream reset must unsolo. configure
 * must run first, because setMode and reset both use audioManager.
 */
package app.audio;

import android.media.AudioManager;

public final class AudioModeLegacy extends AudioModeController
{
    public AudioManager audioManager;
    public boolean focusHeld = false;
    public int streamType = 0;

    @Override
    public final void setMode(final int inMode) {
        if (!focusHeld) {
            streamType = inMode;
            audioManager.setStreamSolo(inMode, true);
            focusHeld = true;
        }
    }

    @Override
    public final void configure(final AppContext inCore, final AudioManager inMgr) {
        audioManager = inMgr;
    }

    @Override
    public final void reset() {
        if (focusHeld) {
            audioManager.setStreamSolo(streamType, false);
            focusHeld = false;
        }
    }
}
