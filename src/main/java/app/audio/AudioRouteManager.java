/*
 * Picks an audio routing implementation by SDK level on the first getInstance call, initializes it
 * with that call's context and caches it. Later calls return the cached object and ignore their
 * context argument.
 */
package app.audio;

import android.content.Context;

public abstract class AudioRouteManager {
	public Context context = null;
	public static AudioRouteManager instance;

	public static AudioRouteManager getInstance(Context context) {
		if (instance == null) {
			if (AppContext.sdkInt() >= 14)
				instance = new AudioRouteSdk14();
			else if (AppContext.sdkInt() >= 8)
				instance = new AudioRouteSdk8();
			else
				instance = new AudioRouteLegacy();

			// Only the call that creates the instance runs initialize, so the first caller's
			// context is the one the router keeps.
			if (instance != null)
				instance.initialize(context);
		}

		return instance;
	}

	public abstract void initialize(final Context context);

	public abstract void start();

	public abstract void stop();

	public abstract void setRouting(boolean bluetooth);

	public abstract boolean isRouteActive();

}
