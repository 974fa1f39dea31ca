package gsm;

import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

/** GSM 06.10 decoder over Tritonus' Java codec: one 33-byte frame to 320 bytes of 16-bit little-endian PCM. */
public final class GsmDecoder {
    private final GSMDecoder decoder = new GSMDecoder();

    public final void decode(byte[] frame, int frameOffset, byte[] pcm, int pcmOffset) throws InvalidGSMFrameException {
        decoder.decode(frame, frameOffset, pcm, pcmOffset, false);
    }
}
