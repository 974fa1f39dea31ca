package app.player;

import com.lu.smartHD.sdk.location.LocationProvider;

/**
 * Full player interface that combines all player capabilities.
 */
public interface FullPlayer extends SettingsStore, PlayerView, PlayerSession, PlayerControl, LocationProvider
{
    /**
     * Extends PlayerControl both directly and through PlayerSession; Java merges the two into a
     * single set of methods.
     */
    void resumeSession();

    void closeSession();

}
