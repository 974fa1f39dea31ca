/*
 * Loads the speex_jni native library on a background thread and exposes Speex init and process
 * calls that return 0 until the load has succeeded. The constructor starts that thread only while
 * the static maxState is below 1, so once any instance has begun loading, later instances do not
 * start another one. run() performs the load, logs the outcome and then idles until stopRequested
 * is set. If the load fails, native audio is switched off in the owning AppContext.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import app.audio.AppContext;

public class Mediaench extends Thread {

    public AppContext owner = null;
    public volatile boolean stopRequested = false;
    /**
     * A negative id passed to the constructor is clamped to 0; the id is used only in log text
     * here.
     */
    public int streamId = 0;
    // 0 = not loaded, 1 = loading, 2 = load failed, 3 = loaded
    public volatile int state = 0;
    /**
     * Shared by all instances and only ever raised by setState, so it records the furthest state
     * any instance has reached through that method.
     */
    public static int maxState = 0;
    public static long loadStartTime = 0;
    public static boolean volumeChecked = false;

    public static native int GMizuSpeexInit(int quality, int complexity, int samplerate, int vbr, int enable_agc, int micgain, float vad_threshold, int qualitymax, int qualitymin);
    public static native int GMizuSpeexDestroy(int streamId);
    public static native int GMizuSpeexProcess(int streamId, byte[] micpcm16buf, int micpcm16len, byte[] micencodedbuf, int micencodedbuflen);
    public static native int GDestroy(int streamId);
    public static native int GAudioCheckVolume(int mode);

    public Mediaench(AppContext appcontext, int streamid, boolean started) {
        try {
            owner = appcontext;
            streamId = streamid;
            if (streamId<0)
                streamId = 0;

            // After any instance has called setState(1), maxState is at least 1 and no new
            // instance starts a load thread, even with started true.
            if (maxState < 1 && started)
                start();

        } catch (Throwable e) {
            owner.logError(3, "mediaench.ctor", e);
        }
    }

    public final int SpeexProcess(int streamid, byte[] micpcm16buf, int inoff, byte[] micencodedbuf, int outoff) {
        // Below 3 the library is not loaded, so the native method is not called, since calling it
        // would throw UnsatisfiedLinkError.
        if (state<3) return 0;
        return GMizuSpeexProcess(streamid, micpcm16buf, inoff, micencodedbuf, outoff);
    }

    public final int SpeexInit(int quality, int complexity, int samplerate, int vbr, int agc, int mic, float vad, int qualitymax, int qualitymin) {
        if (state<3) return 0;
        try {
            return GMizuSpeexInit(quality, complexity, samplerate, vbr, agc, mic, vad, qualitymax, qualitymin);
        } catch (Throwable e) {
            owner.logError(3, "mediaench.SpeexInit", e);
            return 0;
        }
    }

    public final void checkVolume()
    {
        try {
            // The static flag is set before the state checks, so even a call that returns early
            // uses up the single check; afterwards only nativeAudioLevel of 2 or more allows a
            // repeat.
            if (volumeChecked && AppContext.nativeAudioLevel<2) return;
            volumeChecked = true;
            if (state<4) return;
            if (AppContext.nativeAudioLevel<1) return;

            GAudioCheckVolume(0);
        } catch (Throwable e) {}
    }

    public final void setState(int s) {
        state = s;
        // For example, calling setState(2) and then setState(1) leaves maxState at 2.
        if (state>maxState) {
            maxState = state;
        }
    }

    public final void logEvent(String s) {
        if (owner != null && 5 <= owner.logLevel)
            owner.logStatus(5, s+" ["+"mediaench "+Integer.toString(streamId)+"]", false);
    }

    /**
     * Synchronized so that only one thread loads the library at a time; returns 1 when loaded, -1
     * while loading or after an earlier failure (state 1 or 2), and -3 when this call's load
     * fails.
     */
    public final synchronized int internalMediaServerInit() {
        if (state >= 3) return 1;
        if (state >= 1) return -1;
        try {
            loadStartTime = SystemClock.elapsedRealtime();
            setState(1);
            System.loadLibrary("speex_jni");
            // Set directly rather than through setState, so after a successful load maxState stays
            // at 1.
            state = 3;
            return 1;
        } catch (Throwable e) {
            owner.logError(3, "mediaench.loadlib " + 1, e);
            setState(2);
            // Only a mode still at 0 is overwritten, and the value 7 is also saved as an option.
            if (owner.nativeAudioMode==0) {
                owner.nativeAudioMode = 7;
                owner.setOption("usenativeaudioturnedoffat", Integer.toString(7));
            }
            owner.nativeAudioEnabled = 0;
        }
        // Reached only when loading the library failed.
        return -3;
    }

    @Override
    public final void run() {
        try {
            owner.threadStart("mediaench");

            owner.threadStep("mediaench1");
            if (owner.eventLogLevel >= 5) logEvent("EVENT,mediaench thread start");
            int mediaserverres = internalMediaServerInit();
            String eventres;
            if (mediaserverres > 0) {
                eventres = "EVENT,mediaench thread stop with succ "+Integer.toString(0);
            } else {
                eventres = "EVENT,mediaench thread stop with fail "+Integer.toString(mediaserverres);
            }
            if (owner.eventLogLevel >= 5) logEvent(eventres);
        } catch (Throwable e) {
            try {
                owner.logError(3, "mediaench.run", e);
            } catch (Throwable ee) {AppContext.fatal("FATALCATCH: gf45t44"); return;}
        }

        try {
            owner.threadLoop("mediaench122");
            // The volatile stopRequested lets another thread end this loop; an
            // InterruptedException from sleep also ends the thread silently.
            while (!stopRequested) {
                Thread.sleep(100);
            }

        } catch (Throwable e) {}
    }



}
