package app.camera;

/**
 * Pairs a camera identifier string with its lens type. The identifier is fixed at construction;
 * only subclasses can change the type.
 */
public class PhysicalBackCamera {

    private String cameraID;
    private CameraType cameraType;

    public PhysicalBackCamera(String cameraID, CameraType cameraType) {
        this.cameraID = cameraID;
        this.cameraType = cameraType;
    }

    public String getCameraId() {
        return cameraID;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    protected void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    @Override
    public String toString() {
        return "PhysicalBackCamera{" +
                "cameraID='" + cameraID + '\'' +
                ", cameraType=" + cameraType +
                '}';
    }

    public enum CameraType {
        WIDE, REGULAR
    }
}
