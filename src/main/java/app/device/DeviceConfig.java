package app.device;

/**
 * Camera and audio settings that depend on the device. These are the answers for a device with no
 * known quirks: the Camera2 API (every supported release, API 21 and up, has it), sensors mounted
 * the usual way up, the recording hint on, the user's exposure, white balance by the camera's
 * presets and the normal audio mode.
 */
public class DeviceConfig {

    /** True: use Camera2Controller; false: the legacy Camera1Manager. */
    public boolean selectDeviceConfig() {
        return true;
    }

    public boolean isUpsideDown(boolean front) {
        return false;
    }

    public boolean useRecordingHint(boolean front) {
        return true;
    }

    /** True makes Camera1 always use the highest exposure compensation. */
    public boolean useMaxExposure(boolean front) {
        return false;
    }

    /** True lets manual white balance set colour gains; false picks an AWB preset instead. */
    public boolean supportsManualColorCorrection() {
        return false;
    }

    /** Whether audio runs in MODE_IN_COMMUNICATION while Bluetooth is connected. */
    public boolean getCodec() {
        return false;
    }
}
