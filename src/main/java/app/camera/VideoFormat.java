package app.camera;

import android.media.CamcorderProfile;

/**
 * The video formats the user can pick. The ordinal is what the "videoformat" setting and the files
 * database store, so the order of the constants must not change. Width, height and fps are what
 * the camera is asked for; the preview size is the size the camera actually delivers, set once it
 * has been chosen.
 */
public enum VideoFormat {
    FULL_HD_NTSC("HD", 1920, 1080, 'p', true),
    FULL_HD_PAL("HD", 1920, 1080, 'p', false),
    FULL_HD_I_NTSC("HD", 1920, 1080, 'i', true),
    FULL_HD_I_PAL("HD", 1920, 1080, 'i', false),
    HD_NTSC("HD", 1280, 720, 'p', true),
    HD_PAL("HD", 1280, 720, 'p', false),
    SD_NTSC("SD", 720, 480, 'p', true),
    HD_SD_NTSC("SDHD", 1280, 720, 'p', true),
    SD_PAL("SD", 720, 576, 'p', false),
    HD_SD_PAL("SDHD", 1280, 720, 'p', false);

    /** Ordinal of HD_NTSC, the default of the "videoformat" setting. */
    public static final String DEFAULT = "4";

    /** Bits per pixel and frame for the record qualities 0 (high), 1 (medium) and 2 (low). */
    private static final float[] BITS_PER_PIXEL = {0.2f, 0.12f, 0.07f};

    private final String family;
    private final int width;
    private final int height;
    private final char scan;
    private final boolean ntsc;
    private int previewWidth;
    private int previewHeight;

    VideoFormat(String family, int width, int height, char scan, boolean ntsc) {
        this.family = family;
        this.width = width;
        this.height = height;
        this.scan = scan;
        this.ntsc = ntsc;
    }

    /**
     * Reads the engine's name for a format (as getMmhFormat gives it) or a constant's name. An
     * unknown value gives the default format.
     */
    public static VideoFormat parse(String value) {
        for (VideoFormat format : values()) {
            if (format.getMmhFormat().equalsIgnoreCase(value) || format.name().equalsIgnoreCase(value)) {
                return format;
            }
        }
        return values()[Integer.parseInt(DEFAULT)];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Width of the frames the camera delivers; the requested width until a preview size is set. */
    public int getOutputWidth() {
        return previewWidth > 0 ? previewWidth : width;
    }

    public int getOutputHeight() {
        return previewHeight > 0 ? previewHeight : height;
    }

    public void setPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
    }

    /** Camera frames per second: 30 for NTSC formats, 25 for PAL (an interlaced field pair is one frame). */
    public int getFps() {
        return ntsc ? 30 : 25;
    }

    public int getCamcorderQuality() {
        if (height >= 1080) {
            return CamcorderProfile.QUALITY_1080P;
        }
        return height >= 720 ? CamcorderProfile.QUALITY_720P : CamcorderProfile.QUALITY_480P;
    }

    /** The streaming engine's name of the format, e.g. "HD720p60" or "HD1080i50". */
    public String getMmhFormat() {
        return family + height + scan + (ntsc ? 60 : 50);
    }

    /** The part of a file name that tells the format, e.g. "_HD720p60". */
    public String getFileSuffix() {
        return "_" + getMmhFormat();
    }

    public String getLabel() {
        return getFileSuffix();
    }

    public String getStoreId() {
        return getFileSuffix();
    }

    /** Bitrate in bits/s for the record quality (0 high, 1 medium, 2 low). */
    public int getBitrate(int quality) {
        return (int) (width * height * getFps() * BITS_PER_PIXEL[quality]);
    }

    public int getBitrateFor(int quality) {
        return getBitrate(quality);
    }

    public String getTitle() {
        return family + " " + height + scan + (ntsc ? 60 : 50);
    }

    public String getSubtitle() {
        return width + "x" + height + " " + (ntsc ? "NTSC" : "PAL");
    }

    public String getTitleText() {
        return getTitle();
    }

    public String getSubtitleText() {
        return getSubtitle();
    }
}
