package app.player;

/**
 * Player control interface.
 */
public interface PlayerControl
{
    /**
     * Called to change the output level; the accepted range is left to each implementation.
     */
    void setVolume(float level);

    void setLooping(boolean enabled);

    void setPlayWhenReady(boolean playing);

    void setShuffle(boolean shuffle);

    boolean isReady();
}
