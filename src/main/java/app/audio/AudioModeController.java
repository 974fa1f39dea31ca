/*
 * Picks one audio mode implementation by platform SDK level on the first getInstance call and
 * caches it in the static instance, so every later call returns that same object.
 */
package app.audio;

import android.media.AudioManager;

public abstract class AudioModeController {
	public static AudioModeController instance;

	public static AudioModeController getInstance() {
		if (instance == null)
			if (AppContext.sdkInt() >= 26) {
				instance = new AudioModeSdk26();
			} else if (AppContext.sdkInt() >= 8) {
				instance = new AudioModeSdk8();
			} else {
				instance = new AudioModeLegacy();
			}
		return instance;
	}

	public abstract void configure(AppContext context, AudioManager audioManager);

	public abstract void reset();

	public abstract void setMode(int mode);
}
