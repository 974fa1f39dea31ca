/*
 * Declares microphone gain and mute setters, two IFB switches, and a readable mute state.
 */
package app.player;

/**
 * Player control interface.
 */
public interface PlayerControl
{
    void setMicGain(float gain);

    void setMicMuted(boolean muted);

    void setIfbEnabled(boolean enabled);

    void setIfbLowDelay(boolean lowDelay);

    boolean isMicMuted();
}
