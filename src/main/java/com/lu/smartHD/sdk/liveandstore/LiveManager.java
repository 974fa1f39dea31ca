/*
 * Runs one encode-and-stream session. start fills encoder parameters, picks a resize resolution
 * and opens a native encode session; only on success is a StreamSession created and the session
 * marked active. Video frames and audio buffers get microsecond timestamps computed from frame and
 * sample counters, and alignAVTimestamps moves the lagging counter forward when the two drift more
 * than 100 ms apart. Encoded video returns through onEncodedData for native packaging. update
 * changes bitrate and resolution while the session is ready, and stop tears down the session and
 * records its duration.
 */
package com.lu.smartHD.sdk.liveandstore;

import audio.AudioSink;

import app.camera.ResolutionSelector;
import app.camera.VideoFormat;
import app.camera.VideoFrame;

import app.encoder.EncodedSink;
import app.encoder.CodecSelector;
import app.encoder.EncoderInfo;
import app.encoder.FrameFeeder;
import app.encoder.StreamSession;

import app.log.Logger;

import android.os.SystemClock;

import com.lu.smartHD.sdk.service.LiveUSdkService;
import com.lu.smartHD.sdk.service.RecordingMode;

public class LiveManager implements EncodedSink, FrameFeeder, AudioSink {

    private ResolutionSelector resolutionSelector;
    private StreamSession streamSession;
    private LiveUSdkService service;
    private boolean sessionActive;

    private EncoderInfo mediaSettings;
    private EncoderParams encoderParams;

    /**
     * Timestamp of the first video frame of the session; zero means no frame yet, and audio is
     * held back until it is set.
     */
    private long firstFrameTimestamp;
    private long videoFrameCount = 0;
    private long videoTimestamp;
    private long audioSampleCount = 0;
    private long audioTimestamp;
    private int  bitrate;
    private int  currentBitrate;
    private int  measuredBitrate = 0;
    private int  accumulatedBits = 0;
    /**
     * Starts at 1 so the timestamp division cannot hit zero before start sets a rate.
     */
    private int  recordFps = 1;
    private long lastUpdateTime;
    private long duration;

    /**
     * Returns 1001 when audio was moved forward, 1002 when video was, 0 otherwise. Example: video
     * at 1,000,000 us and audio at 800,000 us give diff 200,000, so 9600 samples are added and
     * audio lands at 1,000,000 us.
     */
    private int alignAVTimestamps() {
        long diff = Math.abs(videoTimestamp - audioTimestamp);
        if (diff > 100000) {
            Logger.debug("LiveManager", "alignAVTimestamps: Before align --- AudioTS: " + audioTimestamp + " | VideoTS: " + videoTimestamp);
            if (audioTimestamp < videoTimestamp) { //increase audio timestamp
                diff = videoTimestamp - audioTimestamp;
                audioSampleCount += (diff * 48000) / 1000000;
                audioTimestamp = audioSampleCount * 1000000 / 48000;
                Logger.debug("LiveManager", "onAudioRecordRead: Aligning audio TS. New noOfSamples = " + audioSampleCount + " time diff: " + diff);
                return 1001;
            } else {//increase video timestamp
                diff = audioTimestamp - videoTimestamp;
                // Integer division drops a part frame: at 30 fps a 150,000 us gap adds 4 frames
                // (133,333 us), not 4.5.
                videoFrameCount += (diff * recordFps) / 1000000;
                videoTimestamp = videoFrameCount * 1000000 / recordFps;
                Logger.debug("LiveManager", "onAudioRecordRead: Aligning video TS. New noOfFrames = " + videoFrameCount + " time diff: " + diff);
                return 1002;
            }
        } else {
            return 0;
        }
    }

    public boolean isActive() {
        return sessionActive;
    }

    public LiveManager(LiveUSdkService service) {
        this.service = service;

        encoderParams = new EncoderParams();

        CodecSelector.reset();
        mediaSettings = CodecSelector.getSelectedEncoder();
    }

    public void setPortraitMode(boolean portrait) {
        encoderParams.portraitMode = portrait;
        // Reapplies the last bitrate so the resolution is chosen again for the new orientation;
        // without a ready session nothing changes.
        update(bitrate);
    }

    public void update(int desiredBitrate) {

        StreamSession session = streamSession;
        // Without a ready session even the requested bitrate is not stored.
        if (session != null && session.isReady()) {
            bitrate = desiredBitrate;

            // Time spent at the previous bitrate is counted before currentBitrate is replaced with
            // the session's target.
            updateBitrate();
            currentBitrate = session.getTargetBitrate();

            ResolutionSelector.ResolutionValues autoResValues =
                    resolutionSelector.chooseResolution(desiredBitrate, encoderParams.portraitMode);

            // A null choice keeps the previous resize size.
            if (autoResValues != null) {
                encoderParams.videoResizeWidth = autoResValues.getWidth();
                encoderParams.videoResizeHeight = autoResValues.getHeight();
            }

            Logger.debug("LiveManager" ,"Setting encoder bitrate to: " + bitrate);
            session.setBitrate(bitrate);
        }
    }

    private void updateBitrate() {
        long now = SystemClock.elapsedRealtime();
        // Adds bitrate times elapsed seconds: 1000 over 2500 ms adds 2500.
        accumulatedBits += (int) (currentBitrate * (now - lastUpdateTime) / 1000);
        long timeElapsed = (now - firstFrameTimestamp) / 1000;
        if (timeElapsed == 0) {
            //avoid divide by zero exception
            timeElapsed += 1;
        }

        // Average over whole seconds since the first frame, with anything under a second counted
        // as one: 2500 over 2 s gives 1250.
        measuredBitrate = (int) (accumulatedBits / timeElapsed);

        lastUpdateTime = now;
    }

    /** Length in ms of the last session, from its first frame to its stop. */
    public long getDuration() {
        return duration;
    }

    public int getMeasuredBitrate() {
        // Reports the measured value times 1024, so 1250 becomes 1,280,000.
        return measuredBitrate*1024;
    }


    private void setRecordFps(int recordFps) {
        // A zero keeps the previous rate, so the divisions in the timestamp maths never divide by
        // zero.
        if (recordFps == 0) return; // recordFps can not be zero
        this.recordFps = recordFps;
    }

    public synchronized void start(VideoFormat videoFormat, int recordFps) {
        // A second start while active is logged and ignored.
        if (sessionActive) {
            Logger.error("LiveManager", "session already started");
            return;
        }
        //Reset timestamps and sample counters
        videoFrameCount = 0;
        audioSampleCount = 0;
        setRecordFps(recordFps);
        Logger.debug("LiveManager", "startLiveSession: set record FPS in LiveManager to: " + this.recordFps);

        // Encoder parameters
        encoderParams.videoFrameWidth = videoFormat.getWidth();
        encoderParams.videoFrameHeight = videoFormat.getHeight();
        encoderParams.videoFps = videoFormat.getFps();
        // The key frame interval depends on a service setting: 2 when enabled, 5 otherwise.
        encoderParams.iFrameInterval = service.isSettingEnabled() ? 2 : 5;

        // Each session starts at bitrate 1000 with measurement reset.
        bitrate = 1000;
        currentBitrate = bitrate;
        measuredBitrate = 0;
        accumulatedBits = 0;

        Logger.debug("LiveManager", "startLiveSession: with EP params" + encoderParams.toString());


        resolutionSelector = new ResolutionSelector(encoderParams.videoFrameWidth, encoderParams.videoFrameHeight,
                service.isLiveAndStore(), service.isSettingEnabled());


        ResolutionSelector.ResolutionValues videoResizeValues = resolutionSelector.chooseResolution(bitrate, encoderParams.portraitMode);

        Logger.debug("LiveManager", "startLiveSession: with AutoResHolder " + resolutionSelector.toString());
        Logger.debug("LiveManager", "startLiveSession: with videoResizeValues " + videoResizeValues.toString());

        encoderParams.videoResizeWidth = videoResizeValues.getWidth();
        encoderParams.videoResizeHeight = videoResizeValues.getHeight();

        // Measurement starts from the session start time.
        lastUpdateTime = SystemClock.elapsedRealtime();

        // Loopback address, video port 13400, audio port 13402, audio bitrate 64000, 2 channels,
        // 48000 Hz, 16 bits; the audio timestamp maths assumes this same stereo 16-bit 48 kHz
        // format.
        boolean success = initEncodeSession("127.0.0.1", 13400, 13402, 64000, 2, 48000, 16);
        if(success) {
            streamSession = new StreamSession(this, encoderParams,
                    mediaSettings, service.getRecordingMode() == RecordingMode.LIVE_AND_STORE);
        }
        // On failure sessionActive stays false, so frames, audio and encoded data are dropped.
        sessionActive = success;
    }

    public synchronized void stop() {
        if(sessionActive){
            // Cleared first, so later onEncodedData calls stop forwarding before the native
            // session is disposed.
            sessionActive = false;
            streamSession.close();

            streamSession = null;

            updateBitrate();

            // Zero when no frame arrived during the session.
            duration = firstFrameTimestamp == 0 ? 0 : SystemClock.elapsedRealtime() - firstFrameTimestamp;
            firstFrameTimestamp = 0;

            videoFrameCount = 0;
            audioSampleCount = 0;
            videoTimestamp = 0;
            audioTimestamp = 0;
            Logger.error("LiveManager", "dispose encode session start");
            disposeEncodeSession();
            Logger.error("LiveManager", "dispose encode session end");
        }
    }

    @Override
    public void onEncodedData(byte[] encodedData, int infoFlags, long timeStamp) {
        if (sessionActive) {
            packageAndSendNALs(encodedData, encodedData.length, timeStamp);
        }
    }

    /**
     * Settings passed to StreamSession at start: frame size and fps come from the camera format,
     * resize size from the ResolutionSelector, and portrait mode from setPortraitMode.
     */
    public static class EncoderParams
    {
        public int videoFps;
        int videoFrameWidth;
        int videoFrameHeight;
        public int iFrameInterval;
        public int videoResizeWidth;
        public int videoResizeHeight;
        boolean portraitMode = false;

        @Override
        public String toString() {
            return "EncoderParams{" +
                    "videoFps=" + videoFps +
                    ", videoFrameWidth=" + videoFrameWidth +
                    ", videoFrameHeight=" + videoFrameHeight +
                    ", iFrameInterval=" + iFrameInterval +
                    ", videoResizeWidth=" + videoResizeWidth +
                    ", videoResizeHeight=" + videoResizeHeight +
                    ", portaitMode=" + portraitMode +
                    '}';
        }
    }

    @Override
    public synchronized void feedFrame(VideoFrame newFrame) {
        if(!sessionActive) {
            return;
        }

        if (firstFrameTimestamp == 0) {
            firstFrameTimestamp = newFrame.getTimestamp();
        }

        int avStatus = alignAVTimestamps();
        // When alignment has just moved video forward, no extra frame is counted; otherwise one
        // frame period is added, so at 30 fps frame 3 gets 100,000 us.
        if (avStatus != 1002) {
            videoFrameCount++;
            videoTimestamp = videoFrameCount * 1000000 / recordFps;
        }
        // The frame is sent with the counter-based timestamp, not its own.
        streamSession.sendVideoFrame(newFrame, videoTimestamp);
    }

    @Override
    public synchronized void onAudioData(byte[] buffer, int sampleCount, long timeStamp) {
        // Audio arriving before the first video frame is discarded, so audio counting begins only
        // once video has.
        if (!sessionActive || firstFrameTimestamp == 0) {
            return;
        }

        int avStatus = alignAVTimestamps();
        if (avStatus != 1001) {
            //16bit audio -> 2bytes/sample @48k -> x2 for 2-channels
            audioSampleCount += sampleCount / 4; //(sampleCount / sizeof(short)) / (double)channelCount
            audioTimestamp = audioSampleCount * 1000000 / 48000;
        }

        // A non-positive count is logged and not encoded, although the timestamp step above has
        // already run.
        if (sampleCount > 0) {
            encodeAudio(buffer, audioTimestamp);
        } else {
            Logger.error("LiveManager", "Audio recording error " + sampleCount);
        }
    }
    public native void packageAndSendNALs(byte[] encodedData, int length, long timeStamp);


    public native static boolean initEncodeSession(String address,
                                                   int videoPort,
                                                   int audioPort,
                                                   int encoderBitrate,
                                                   int channelCount,
                                                   int sampleRate,
                                                   int bitHerSample);
    public native int encodeAudio(byte[] buffer, long timeStamp);
    public native static void disposeEncodeSession();
}
