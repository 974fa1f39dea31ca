/*
 * Converts between GSM-encoded audio and 16-bit PCM bytes one frame at a time. A PCM frame is 160
 * samples in 320 bytes, and an encoded frame is 33 bytes, though decoding also accepts 32. Each
 * direction trims input to whole frames, logs bad lengths through the owner context, and creates
 * its gsm codec object on first use, keeping it for later calls. Both methods return the number of
 * output bytes written.
 */
package app.audio;

import gsm.GsmDecoder;
import gsm.GsmEncoder;

public final class GsmCodec {

    public AppContext owner = null;
    public GsmEncoder gsmEncoder = null;
    public GsmDecoder gsmDecoder = null;
    /**
     * Scratch buffers for one encode step, holding 160 samples in and 33 bytes out. They are
     * created together with the encoder and reused on every later call.
     */
    public short[] pcmBuffer = null;
    public byte[] gsmBuffer = null;

    public GsmCodec(AppContext ctx) {
        this.owner = ctx;
    }

    public final int decodeGsmToPcm(byte[] gsmPacket, int gsmPacketBytes, byte[] outPcmPacket) {
        int adjustedGsmPacketBytes = gsmPacketBytes;
        int adjustedFrameBytes = 0;
        int phase = 1;
        int gsmPosBytes = 0;
        int decodedDstOffset = 0;
        try {
            // The frame size is picked by divisibility with 33 tested first, so a length divisible
            // by both, such as 1056, decodes as 33-byte frames.
            if (gsmPacketBytes % 33 == 0) {
                adjustedFrameBytes = 33;
            } else if (gsmPacketBytes % 32 == 0) {
                adjustedFrameBytes = 32;
            }
            if (gsmPacketBytes < 32) {
                if (this.owner.logLevel >= 5) {
                    this.owner.log(5, "ERROR,invalid gsm to pcm packet length " + Integer.toString(gsmPacketBytes), false);
                }
                return 0;
            }
            // Neither size divides the length, so decoding falls back to 33-byte frames and drops
            // the tail. For example, 70 bytes becomes 66, which is two frames and returns 640.
            if (adjustedFrameBytes < 32) {
                if (this.owner.logLevel >= 5) {
                    this.owner.log(5, "EVENT, (warn) invalid gsm to pcm packet length " + Integer.toString(gsmPacketBytes), false);
                }
                adjustedFrameBytes = 33;
                adjustedGsmPacketBytes = (gsmPacketBytes / 33) * 33;
            }
            if (this.gsmDecoder == null) {
                phase = 2;
                this.gsmDecoder = new GsmDecoder();
            }
            while (gsmPosBytes < adjustedGsmPacketBytes) {
                phase = 4;
                this.gsmDecoder.decode(gsmPacket, gsmPosBytes, outPcmPacket, decodedDstOffset);
                // Each decoded frame fills 320 output bytes, so the result is 320 times the number
                // of frames.
                decodedDstOffset += 320;
                gsmPosBytes += adjustedFrameBytes;
            }
            return decodedDstOffset;
        } catch (Throwable thr) {
            // On failure the phase and positions are logged, and the PCM bytes already written are
            // still returned.
            this.owner.logError(3, "gsmdecode " + adjustedGsmPacketBytes + " " + adjustedFrameBytes + " " + phase + " " + gsmPosBytes + " " + decodedDstOffset, thr);
            return decodedDstOffset;
        }
    }

    public final int encodePcmToGsm(byte[] pcmPacket, int pcmPacketBytes, byte[] outGsmPacket) {
        int outGsmPacketPos = 0;
        try {
            int pcmPacketPos = 0;
            if (pcmPacketBytes < 320) {
                if (this.owner.logLevel >= 3) {
                    this.owner.log(3, "ERROR,invalid pcm to gsm packet length " + Integer.toString(pcmPacketBytes), false);
                }
                return 0;
            }
            // A partial trailing frame is dropped. For example, 700 bytes becomes 640, which gives
            // two frames and 66 output bytes.
            if (pcmPacketBytes % 320 != 0) {
                if (this.owner.logLevel >= 3) {
                    this.owner.log(3, "WARNING,invalid pcm to gsm packet length " + Integer.toString(pcmPacketBytes), false);
                }
                pcmPacketBytes = (pcmPacketBytes / 320) * 320;
            }
            if (this.gsmEncoder == null) {
                this.gsmEncoder = new GsmEncoder();
                this.pcmBuffer = new short[160];
                this.gsmBuffer = new byte[33];
            }
            while (pcmPacketPos < pcmPacketBytes) {
                for (int sample = 0; sample < 160; sample++) {
                    this.pcmBuffer[sample] = ByteUtil.readShort(pcmPacket, pcmPacketPos + (sample * 2));
                }
                this.gsmEncoder.encode(this.pcmBuffer, this.gsmBuffer);
                System.arraycopy(this.gsmBuffer, 0, outGsmPacket, outGsmPacketPos, 33);
                pcmPacketPos += 320;
                outGsmPacketPos += 33;
            }
        } catch (Throwable e1) {
            this.owner.logError(3, "gsmencode", e1);
            // Unlike decoding, any failure returns 0 even if some frames were already copied to
            // the output.
            return 0;
        }
        return outGsmPacketPos;
    }
}
