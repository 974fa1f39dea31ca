/*
 * Route manager with nothing to route: every method does nothing and isRouteActive always reports
 * false, so no Bluetooth SCO route is ever offered.
 */
package app.audio;

import android.content.Context;

public final class AudioRouteLegacy extends AudioRouteManager
{
    @Override
    public final void initialize(final Context inContext) {}

    @Override
    public final void start() {}

    @Override
    public final void stop() {}

    @Override
    public final void setRouting(final boolean inOn) {}

    @Override
    public final boolean isRouteActive() {
        return false;
    }
}
