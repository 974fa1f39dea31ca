package app.encoder;

import app.camera.VideoFrame;

/**
 * Receives every camera frame while it is registered with the camera.
 */
public interface FrameFeeder {
    void feedFrame(VideoFrame frame);
}
