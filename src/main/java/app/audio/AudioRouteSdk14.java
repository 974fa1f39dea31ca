/*
 * Reuses AudioRouteSdk8 unchanged, adding no state and no overrides.
 */
package app.audio;

public final class AudioRouteSdk14 extends AudioRouteSdk8
{
    public AudioRouteSdk14() {
        super();
    }
}
