/*
 * Pairs a camera id string with an aspect mode, WIDE or REGULAR; Camera1Manager.getBackCameras
 * builds one from the current camera id. The id is fixed at construction, and only the package or
 * subclasses can change the mode.
 */
package app.camera;

public class PhysicalBackCamera {

    private String cameraID;
    private AspectMode cameraType;

    public PhysicalBackCamera(String cameraID, AspectMode cameraType) {
        this.cameraID = cameraID;
        this.cameraType = cameraType;
    }

    public String getCameraId() {
        return cameraID;
    }

    public AspectMode getCameraType() {
        return cameraType;
    }

    protected void setCameraType(AspectMode type) {
        this.cameraType = type;
    }

    @Override
    public String toString() {
        return "PhysicalBackCamera{" +
                "cameraID='" + cameraID + '\'' +
                ", cameraType=" + cameraType +
                '}';
    }

    public enum AspectMode {
        WIDE, REGULAR
    }
}
