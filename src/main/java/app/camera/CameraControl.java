package app.camera;

import app.encoder.FrameFeeder;
import app.player.PlayerView;

/**
 * A camera controller that exposes player-style controls and delivers preview frames to registered
 * feeders.
 */
public interface CameraControl extends PlayerView {
    void onDestroy();

    void addSink(FrameFeeder frameFeeder);

    void removeSink(FrameFeeder frameFeeder);

    /** The rotation, in degrees, applied to the frames the feeders get. */
    int getRotation();

    /** True once a camera is open, so the format's preview size is known. */
    boolean isConfigured();
}
