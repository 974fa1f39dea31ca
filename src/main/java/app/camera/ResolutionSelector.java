package app.camera;

/**
 * Chooses the size the live encoder scales the camera frames to for a given bitrate: the source
 * size scaled to the largest of 1080, 720, 540, 360 and 270 lines whose bitrate floor the bitrate
 * reaches, never above the source's lines. A transparent stream keeps the source size at every
 * bitrate.
 */
public class ResolutionSelector {

    private static final int[] LINES = {1080, 720, 540, 360, 270};
    /** Lowest bitrate in kbit/s for each entry of LINES. */
    private static final int[] MIN_KBPS = {3000, 1500, 800, 400, 0};

    private final int width;
    private final int height;
    private final boolean liveAndStore;
    private final boolean transparent;

    public ResolutionSelector(int width, int height, boolean liveAndStore, boolean transparent) {
        this.width = width;
        this.height = height;
        this.liveAndStore = liveAndStore;
        this.transparent = transparent;
    }

    /** Portrait swaps width and height, since portrait frames are rotated. */
    public ResolutionValues chooseResolution(int bitrateKbps, boolean portrait) {
        int lines = height;
        if (!transparent) {
            for (int i = 0; i < LINES.length; i++) {
                if (bitrateKbps >= MIN_KBPS[i]) {
                    lines = Math.min(LINES[i], height);
                    break;
                }
            }
        }
        // Even sizes, as the NV12 chroma planes need.
        int w = (width * lines / height) & ~1;
        int h = lines & ~1;
        return portrait ? new ResolutionValues(h, w) : new ResolutionValues(w, h);
    }

    @Override
    public String toString() {
        return "ResolutionSelector{" + width + "x" + height + ", liveAndStore=" + liveAndStore
                + ", transparent=" + transparent + '}';
    }

    public static class ResolutionValues {
        private final int width;
        private final int height;

        ResolutionValues(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
