package app.encoder;

/**
 * The H.264 encoder chosen on this device and the input colour format it is fed in.
 */
public final class EncoderInfo {
    private final String name;
    private final int colorFormat;

    EncoderInfo(String name, int colorFormat) {
        this.name = name;
        this.colorFormat = colorFormat;
    }

    public String getName() {
        return name;
    }

    public int getColorFormat() {
        return colorFormat;
    }

    @Override
    public String toString() {
        return "EncoderInfo{" + name + ", colorFormat=" + colorFormat + '}';
    }
}
