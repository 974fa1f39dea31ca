package app.player;

import app.camera.CameraUiState;
import app.camera.PhysicalBackCamera;
import app.camera.VideoFormat;

import android.widget.FrameLayout;

import java.util.List;

/**
 * Player view interface.
 */
public interface PlayerView
{
    /**
     * The meaning of each mode value is left to the implementation.
     */
    void setResizeMode(int mode);

    void attachOverlay(FrameLayout view);

    void hideControls();

    /**
     * Returns a boolean, so the caller can tell whether the listener was accepted.
     */
    boolean registerListener(PhysicalBackCamera listener);

    boolean isPlaying();

    VideoFormat getController();

    boolean isTorchOn();

    int getCurrentIndex();

    boolean isFullscreen();

    List getQueue();

    void setVolumeLevel(int level);

    void setControlsVisible(boolean visible);

    void setSpeed(float speed);

    void setAutoPlay(boolean autoPlay);

    boolean isFlashSupported();

    /**
     * Takes a CameraUiState as the source, matching the camera types used elsewhere in this
     * interface.
     */
    void setMediaSource(CameraUiState source);

    List getTracks();

    int getBufferedPercent();

    void seekTo(int position);

    boolean isLive();

    boolean isReady2();

    int getPosition();

    void toggleTorch();

    void setExposureLocked(boolean locked);

    boolean isExposureLocked();

    void setController(VideoFormat controller);

    int getRepeatMode();

    void pause();

    void stop();

    boolean isLooping();

    void play();

    /**
     * Uses a raw List, so element types are not checked at compile time.
     */
    void setPlaylist(List playlist);

}
