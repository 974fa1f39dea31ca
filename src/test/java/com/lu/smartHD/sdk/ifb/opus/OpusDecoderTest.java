package com.lu.smartHD.sdk.ifb.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpusDecoderTest {

    @Test
    public void decodesATone() throws Exception {
        // 25 packets of 20 ms of a 440 Hz tone at 8 kHz, made by the build (src/test/native/opus_tone.c)
        DataInputStream in = new DataInputStream(new FileInputStream("target/native/opus-tone.bin"));
        OpusDecoder decoder = new OpusDecoder(8000, 1, 480);
        short[] pcm = new short[1280];
        int samples = 0;
        int crossings = 0;
        short last = 0;
        while (in.available() > 0) {
            byte[] packet = new byte[in.readUnsignedShort()];
            in.readFully(packet);
            int decoded = decoder.decode(packet, pcm);
            assertEquals(160, decoded);
            for (int i = 0; i < decoded; i++, samples++) {
                if (samples >= 800 && (pcm[i] < 0) != (last < 0)) {
                    crossings++;
                }
                last = pcm[i];
            }
        }
        decoder.release();
        in.close();
        assertEquals(4000, samples);
        // 440 Hz crosses zero 880 times a second: 352 times in the last 0.4 s
        assertTrue("zero crossings " + crossings, Math.abs(crossings - 352) <= 10);
    }
}
