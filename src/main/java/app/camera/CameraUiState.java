package app.camera;

/**
 * Told by the camera what the screen has to follow: which camera is active and whether the
 * frames are portrait.
 */
public interface CameraUiState {
    void setFrontCamera(boolean front);

    void setPortrait(boolean portrait);
}
