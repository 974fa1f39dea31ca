/*
 * Wraps a native Opus decoder: the constructor sets it up with sample rate, channel count and
 * frame size, decode turns encoded bytes into 16-bit PCM, and release frees it. A failure to load
 * the library is only logged.
 */
package com.lu.smartHD.sdk.ifb.opus;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;

public class OpusDecoder {
    private static String logTag = "OpusDecoder";

    static{
        try{
            System.loadLibrary("OpusDecoder");
        }
        catch (Exception | UnsatisfiedLinkError exception){
            Logger.error(logTag, "Could not load Systemlibrary 'OpusDecoder'");
        }
    }

    private InputStream inputStream;
    /**
     * Creates an opus-decoder instance
     * @param sampleRate The sample rate
     * @param channels The channel count
     */
    public OpusDecoder(final int sampleRate, final int channels, int frameSize)
    {
       // The boolean result of native initialisation is not checked.
       nativeInitDecoder(sampleRate, channels, frameSize);
    }

    public void release() throws IOException
    {
        if (inputStream != null) inputStream.close();

        nativeReleaseDecoder ();
    }




    public int decode(byte[] data, short[] oufPcm){

        // Returns the native result unchanged and writes samples into the given array.
        return nativeDecodeBytes(data, oufPcm);
    }


    private native boolean nativeInitDecoder (int sampleRate, int channels, int frameSize);
    private native int nativeDecodeBytes (byte[] data, short[] pcm);
    private native boolean nativeReleaseDecoder();
}
