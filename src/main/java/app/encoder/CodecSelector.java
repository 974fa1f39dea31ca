package app.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import app.device.DeviceConfig;
import app.log.Logger;

/**
 * Picks the H.264 encoder from the device's codec list and holds the device configuration.
 */
public final class CodecSelector {

    private static final DeviceConfig deviceConfig = new DeviceConfig();
    private static EncoderInfo selectedEncoder;
    private static boolean searched;

    private CodecSelector() {
    }

    public static DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    /** Forgets the choice, so the next getSelectedEncoder looks at the codec list again. */
    public static synchronized void reset() {
        searched = false;
        selectedEncoder = null;
    }

    /**
     * The first video/avc encoder that takes NV12 (YUV420SemiPlanar) input, else the first one
     * that takes YUV420Flexible; null when the device has none.
     */
    public static synchronized EncoderInfo getSelectedEncoder() {
        if (!searched) {
            selectedEncoder = findAvcEncoder();
            searched = true;
            Logger.i("CodecSelector", "selected encoder: " + selectedEncoder);
        }
        return selectedEncoder;
    }

    private static EncoderInfo findAvcEncoder() {
        EncoderInfo flexible = null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    continue;
                }
                for (int colorFormat : info.getCapabilitiesForType(type).colorFormats) {
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        return new EncoderInfo(info.getName(), colorFormat);
                    }
                    if (flexible == null && colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                        flexible = new EncoderInfo(info.getName(), colorFormat);
                    }
                }
            }
        }
        return flexible;
    }
}
