package app.camera;

import android.hardware.Camera;

/**
 * Zoom for Camera1Manager as a level 0..100, mapped onto the camera's zoom steps 0..getMaxZoom().
 */
class ZoomController {

    private final Camera1Manager camera;
    private int zoomLevel;

    ZoomController(Camera1Manager camera) {
        this.camera = camera;
    }

    /** Pinch step, as Camera2Controller.zoomBy: a negative delta zooms in by 1, a positive one out. */
    void applyScale(float delta) {
        if (delta != 0) {
            setZoomLevel(zoomLevel + (delta < 0 ? 1 : -1));
        }
    }

    int getZoomLevel() {
        return zoomLevel;
    }

    void setZoomLevel(int level) {
        Camera.Parameters params = camera.getCameraParams();
        if (params == null || !params.isZoomSupported()) {
            return;
        }
        zoomLevel = Math.max(0, Math.min(100, level));
        params.setZoom(zoomLevel * params.getMaxZoom() / 100);
        camera.setCameraParameters(params);
    }

    /** A newly opened camera starts unzoomed. */
    void reset() {
        zoomLevel = 0;
    }
}
