/*
 * Declares the camera preview contract: attaching and enabling a preview layout and choosing front
 * or back cameras. It also covers zoom, focus, exposure, white balance, torch, grid and video
 * format, plus reading and replacing overlays.
 */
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
    void setWhiteBalance(int mode);

    void setPreviewLayout(FrameLayout view);

    void setSingleFocus();

    /**
     * Takes a PhysicalBackCamera and reports the outcome as a boolean.
     */
    boolean selectBackCamera(PhysicalBackCamera listener);

    boolean isSingleFocus();

    VideoFormat getVideoFormat();

    boolean isTorchOn();

    int getWhiteBalance();

    boolean isPreviewAttached();

    /**
     * getOverlays, getBackCameras and setOverlays use raw List types, so element types are not
     * checked by the compiler.
     */
    List getOverlays();

    void setExposure(int level);

    void setGridVisible(boolean visible);

    /**
     * zoomBy takes a float, while getZoom and setZoom use int positions.
     */
    void zoomBy(float speed);

    void setPreviewEnabled(boolean autoPlay);

    boolean isFlashSupported();

    void setUiState(CameraUiState source);

    List getBackCameras();

    int getZoom();

    void setZoom(int position);

    boolean isPreviewEnabled();

    boolean isStabilizationSupported();

    int getFps();

    void toggleTorch();

    void setExposureLocked(boolean locked);

    boolean isExposureLocked();

    void setVideoFormat(VideoFormat controller);

    int getExposure();

    void setContinuousFocus();

    void switchCamera();

    boolean isFrontCamera();

    void reloadCamera();

    void setOverlays(List playlist);

}
