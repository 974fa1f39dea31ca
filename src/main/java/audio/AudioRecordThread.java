/*
 * Captures 16-bit PCM from an AudioRecord on its own urgent-audio-priority thread and hands each
 * filled buffer, with a capture timestamp, to one AudioSink. The constructor only stores settings.
 * run builds the recorder, optionally attaches noise suppression and echo cancellation to its
 * session, then loops until stopRecording is called or a read fails, and finally stops and
 * releases everything. stopRecording only signals the loop, so a caller that must wait for the end
 * has to join the thread.
 */
package audio;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.SystemClock;

import app.log.Logger;

public class AudioRecordThread extends Thread{

    /**
     * True only while the capture loop may run; set by run just before startRecording and cleared
     * when the loop ends or stopRecording is called.
     */
    volatile boolean recording;
    /**
     * Kept apart from recording because run sets recording to true itself, so a stop requested
     * before that point would otherwise be lost; this flag still ends the loop at once.
     */
    private volatile boolean stopRequested;
    AudioSink sink;
    int audioSource;
    int sampleRate;
    int channelConfig;
    AudioDeviceInfo preferredDevice;
    boolean useEffects;

    public AudioRecordThread(AudioSink sink, int audioSource, int sampleRate, int channelConfig, boolean useEffects) {
        this.sink = sink;
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.useEffects = useEffects;
    }


    public boolean isRecording(){
        return recording;
    }
    /**
     * Returns without waiting; the loop notices the flags after the current blocking read returns.
     */
    public void stopRecording(){
        Logger.i("AudioRecordThread", "Stop recording " + this.recording);
        this.stopRequested = true;
        this.recording = false;
    }


    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        AudioRecord recorder = null;
        int minbuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // getMinBufferSize may return a negative error code, which this floor also covers; with
        // 48000 Hz stereo 16-bit input, 16384 bytes is about 85 ms (16384 / 192000 bytes per
        // second).
        int buffer = Math.max(16*1024, minbuffer);

        Logger.log("AudioRecordThread", "minbuffer"  +minbuffer + " buffer size" + buffer);
        byte[] abuffer = new byte[buffer];

        recorder = new AudioRecord(this.audioSource, sampleRate, channelConfig, audioFormat, buffer);
        AudioEffect ns = null;
        AudioEffect nf = null;

        // Effects are bound to the recorder's session id before capture starts; create can return
        // null, and such an effect is simply skipped.
        if (useEffects) {
            if(NoiseSuppressor.isAvailable()){
                ns = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (ns != null) {
                    ns.setEnabled(true);
                    Logger.log("AudioRecordThread", "NoiseSuppressor: ON");
                }
            }
            if(AcousticEchoCanceler.isAvailable()){
                nf = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if(nf != null) {
                    nf.setEnabled(true);
                    Logger.log("AudioRecordThread", "AcousticEchoCanceler: ON");
                }

            }
        }

        // Setting a preferred input device needs API 23 or later, so older platforms ignore
        // preferredDevice.
        if(preferredDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Logger.e("AudioRecordThread", "Set prefered device "+preferredDevice.getType());
            recorder.setPreferredDevice(preferredDevice);
        }

        // If construction failed, the thread releases the recorder and exits with recording still
        // false.
        if(recorder.getState() != AudioRecord.STATE_INITIALIZED){
            releaseEffects(ns, nf);
            recorder.release();
            return;
        }
        long captureTime = 0;

        recording = true;
        recorder.startRecording();
        // The same abuffer is reused for every read, so a sink must consume or copy the data
        // before returning, because the next read overwrites it.
        while(recording && !stopRequested){
            // Size may be negative on a read error, which ends the capture loop.
            int size = recorder.read(abuffer, 0, buffer);
            if (size < 0) {
                Logger.e("AudioRecordThread", "read error " + size);
                break;
            }

            // Milliseconds since boot, taken after read returns, so it marks when the buffer
            // became available rather than when its first sample was captured.
            captureTime = SystemClock.elapsedRealtime();

            this.sink.onAudioData(abuffer, size, captureTime);
        }
        recording = false;
        Logger.e("AudioManager", "AUDIO RECORD exited stopping ar");
        // Effects are released after the recorder stops and before the recorder itself is
        // released.
        recorder.stop();
        releaseEffects(ns, nf);
        recorder.release();
    }

    private static void releaseEffects(AudioEffect ns, AudioEffect nf) {
        if (ns != null) {
            ns.release();
        }
        if (nf != null) {
            nf.release();
        }
    }
}
