package app.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VideoFormatTest {

    /**
     * A stored file's name carries its format's suffix, and the format is found again as the first
     * one whose suffix the name contains; the engine's name of a format parses back to it.
     */
    @Test
    public void eachFormatIsFoundAgainFromItsFileNameAndEngineName() {
        for (VideoFormat format : VideoFormat.values()) {
            String fileName = "ab12_2024-05-06T07-08-09_store" + format.getFileSuffix() + ".mp4";
            VideoFormat found = null;
            for (VideoFormat candidate : VideoFormat.values()) {
                if (fileName.contains(candidate.getFileSuffix())) {
                    found = candidate;
                    break;
                }
            }
            assertEquals(format, found);
            assertEquals(format, VideoFormat.parse(format.getMmhFormat()));
        }
        assertEquals("HD720p60", VideoFormat.HD_NTSC.getMmhFormat());
        assertEquals(VideoFormat.HD_NTSC, VideoFormat.values()[Integer.parseInt(VideoFormat.DEFAULT)]);
    }
}
