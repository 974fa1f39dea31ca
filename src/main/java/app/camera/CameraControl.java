package app.camera;

import app.encoder.FrameFeeder;
import app.player.PlayerView;

/**
 * A camera controller that exposes player-style controls and delivers preview frames to registered
 * feeders.
 */
public interface CameraControl extends PlayerView {
    void onDestroy();

    void addFrameConsumer(FrameFeeder frameFeeder);

    void removeFrameConsumer(FrameFeeder frameFeeder);
}
