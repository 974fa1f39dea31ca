/*
 * Wraps a GSM codec in the gsm_jni native library, where init chooses whether the instance encodes
 * or decodes. init must succeed before encode or decode is used. Both methods check the
 * initialized flag and the codec direction and validate input and output lengths. On any problem
 * they log through owner and return 0 rather than throwing.
 */
package com.lanmelio.mizudroid.sipstack;

import app.audio.AppContext;

public class gsmnative {

    public AppContext owner = null;
    public boolean encoder = true;
    /**
     * Set only by a successful init and never reset here, so a failed later init leaves an earlier
     * true value in place.
     */
    public boolean initialized = false;

    private native int initex(int de);
    private native int encodeex(byte[] pcm, int pcmlen, byte[] gsm);
    private native int decodeex(byte[] gsm, int gsmlen, byte[] pcm);

    public gsmnative(AppContext appcontext) {
        owner = appcontext;
    }

    /**
     * Passes 1 to initex for an encoder and 0 for a decoder, and treats only a positive result as
     * success. Exception and UnsatisfiedLinkError are caught and logged, while other Errors
     * propagate.
     */
    public final boolean init(boolean enc) {
        try {
             encoder = enc;
             System.loadLibrary("gsm_jni");
             int res;
             if (encoder)
                 res = initex(1);
             else
                 res = initex(0);

             if (res>0) {
                 initialized = true;
                 owner.logStatus(3, "EVENT,gsm init ok", false);
             } else {
                 owner.logStatus(2, "ERROR,gsm init failed" , false);
             }

        } catch (Exception e) {
            owner.logError(3, "gsm", e);
        } catch (UnsatisfiedLinkError e) {
            owner.logStatus(2, "ERROR,gsm init failed " + e.getMessage(), false);
        }
		return initialized;
    }

    public final int encode(byte[] pcm, int pcmlen, byte[] gsm) {
        try {
            int resultlen = 0;
            if (!initialized) {
                owner.logStatus(3, "ERROR,gsm using unitialized codec  on encode" , false);
            } else if (!encoder) {
                owner.logStatus(3, "ERROR,gsm using encoder on decoder codec" , false);
            } else if (pcmlen<320 || pcmlen>9000) {
                owner.logStatus(3, "ERROR,invalid pcm to gsm packet length "+Integer.toString(pcmlen) , false);
            } else {
                resultlen = encodeex(pcm, pcmlen, gsm);
                // A native result outside 32 to 9000 is treated as a failure; for example, 20 is
                // logged with the output buffer size and 0 is returned.
                if (resultlen < 32 || resultlen > 9000) {
                    if (gsm != null)
                        owner.logStatus(3, "ERROR,invalid pcm to gsm packet length2 " + Integer.toString(resultlen)+" "+Integer.toString(gsm.length), false);
                    else
                        owner.logStatus(3, "ERROR,invalid pcm to gsm packet length2 " + Integer.toString(resultlen), false);
                    resultlen = 0;
                }
            }
            return (resultlen>=0?resultlen:0);

        } catch (Exception e) {
            owner.logError(3, "gsmencode", e);
        }
        return 0;
    }

    public final int decode(byte[] micencodedbuf, int micencodedbuflen, byte[] micpcm16buf)  {
        try {
            int resultlen = 0;
            if (!initialized) {
                owner.logStatus(3, "ERROR,gsm using unitialized codec on decode" , false);
            } else if (encoder) {
                owner.logStatus(3, "ERROR,gsm using decoder on encoder codec" , false);
            } else if (micencodedbuflen<32 || micencodedbuflen>3000) {
                owner.logStatus(3, "ERROR,invalid gsm to pcm packet length "+Integer.toString(micencodedbuflen) , false);
            } else {
                resultlen = decodeex(micencodedbuf, micencodedbuflen, micpcm16buf);
                // The decoded output must be 320 to 9000 bytes; otherwise the result is discarded
                // and 0 is returned.
                if (resultlen<320 || resultlen>9000) {
                    if (micpcm16buf != null)
                        owner.logStatus(3, "ERROR,invalid gsm to pcm packet length 2 " + Integer.toString(resultlen)+" "+Integer.toString(micpcm16buf.length), false);
                    else
                        owner.logStatus(3, "ERROR,invalid gsm to pcm packet length 2 " + Integer.toString(resultlen), false);
                    resultlen = 0;
                }
            }
            return (resultlen>=0?resultlen:0);

        } catch  (Exception e) {
            owner.logError(3, "gsmdecode", e);
        }
        return 0;
    }

}
