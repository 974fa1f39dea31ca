/*
 * Compresses signed 16-bit PCM into 8-bit codes: encodeSample maps one sample using the
 * segmentEnds thresholds, and encodeSamples feeds it samples read from a little-endian byte
 * buffer.
 */
package app.audio;

public abstract class MuLawCodec {

    /**
     * Upper bound of each segment; the index of the first bound not below the magnitude becomes
     * the segment number.
     */
    public static final short[] segmentEnds = {
            (short) 0xFF,
            (short) 0x1FF,
            (short) 0x3FF,
            (short) 0x7FF,
            (short) 0xFFF,
            (short) 0x1FFF,
            (short) 0x3FFF,
            (short) 0x7FFF
    };

    public static byte encodeSample(short pcmVal) {
        int absVal;
        if (pcmVal >= 0) {
            absVal = 0xFF ^ 0x2A;
        } else {
            absVal = 0x7F ^ 0x2A;
            // A negative sample is negated and reduced by 8 before the segment search, so -100
            // becomes 92.
            pcmVal = (short) (-pcmVal - (0x1 << 3));
        }

        int seg = 8;
        for (int i = 0; i < 8; i++) {
            if (pcmVal <= segmentEnds[i]) {
                seg = (byte) i;
                break;
            }
        }
        // Packs four mantissa bits under the segment number in bits 4 to 6, then XORs with the
        // sign mask; 100 falls in segment 0 and gives mantissa 100 >> 4 = 6.
        byte uVal = seg >= 8 ? (byte) (0x7F ^ absVal) : (byte) ((((seg < 2) ? (pcmVal >> 4) : (pcmVal >> (seg + 3))) & 0xF | seg << 4) ^ absVal);
        return (byte) (uVal & 0xFF);
    }

    public static void encodeSamples(byte[] buffer, byte[] encoded, int offset, int numSamples) {
        int bufIndex = 0;
        int encIndex = offset;

        while (numSamples > 0) {
            // Reading starts at buffer index 0 whatever the offset, which applies only to encoded;
            // buffer needs 2 * numSamples bytes.
            short sample = (short) ((buffer[bufIndex] & 0xFF) | (buffer[bufIndex + 1] << 8));
            encoded[encIndex] = encodeSample(sample);

            bufIndex += 2;
            encIndex++;
            numSamples--;
        }
    }
}
