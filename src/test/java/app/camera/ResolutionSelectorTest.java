package app.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResolutionSelectorTest {

    @Test
    public void bitrateChoosesTheEncoderSize() {
        ResolutionSelector fullHd = new ResolutionSelector(1920, 1080, false, false);
        assertEquals("960x540", fullHd.chooseResolution(1000, false).toString());
        assertEquals("1920x1080", fullHd.chooseResolution(3000, false).toString());
        assertEquals("480x270", fullHd.chooseResolution(100, false).toString());
        assertEquals("540x960", fullHd.chooseResolution(1000, true).toString());
        // Never above the source, and a transparent stream keeps the source size.
        assertEquals("720x480", new ResolutionSelector(720, 480, false, false).chooseResolution(5000, false).toString());
        assertEquals("1920x1080", new ResolutionSelector(1920, 1080, false, true).chooseResolution(100, false).toString());
    }
}
