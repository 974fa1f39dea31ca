/*
 * Receives audio route changes with the current audio source, and input level percentages.
 */
package audio;

public interface AudioCallback {
    public void onRouteChanged(AudioRouter.RouteState state, int audioSource);
    public void onLevel(int percentage);
}
