/*
 * Central audio path: it starts a capture thread, gets each buffer back through onAudioData,
 * optionally plays it to the headset, applies mute or gain, forwards it to every registered sink
 * and reports a level percentage. It also holds a route state machine over internal mic, wired
 * headphones, bluetooth and both. Connect and disconnect callbacks move between these states,
 * switch the AudioManager mode and bluetooth SCO, tell the IfbManager whether it can stream, and
 * report the route through AudioCallback. The constructor sets the initial route from the current
 * bluetooth headset state and registers a headset receiver, and release undoes both. onAudioData
 * runs on the capture thread and reads routeState, muted and micGain, which other methods change.
 */
package audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import app.ifb.HeadsetReceiver;
import app.ifb.IfbManager;
import app.ifb.IfbStateListener;
import app.player.PlayerControl;

import com.lu.smartHD.sdk.service.LiveUSdkService;
import com.lu.smartHD.sdk.service.RecordingMode;
import com.lu.smartHD.sdk.service.SmartManager;

import app.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the central handler for audio recording
 *
 */
public class AudioRouter implements PlayerControl, AudioSink, IfbStateListener {

    /**
     * When true, a bluetooth connect sets MODE_IN_COMMUNICATION and a bluetooth disconnect or
     * release sets MODE_NORMAL; it also opens the headset playback branch even with pass-through
     * off.
     */
    private final boolean communicationMode;
    /**
     * Multiplier applied to every sample before the data reaches the sinks; 1.0 leaves samples
     * unchanged.
     */
    private float micGain = 1.0f;
    private boolean muted;
    private final IfbManager audioProcessor;
    private final LiveUSdkService service;
    private final SmartManager taskRunner;
    private final Context context;
    private int audioSource;
    /**
     * Each sink is stored as its own key, so adding the same sink twice registers it once and
     * removing it once drops it.
     */
    private final Map sinks;
    private AudioManager audioManager;
    private RouteState routeState = RouteState.INTERNAL_MIC;
    private AudioRecordThread recordThread;
    private AudioTrack playbackTrack;
    /**
     * All-zero bytes written to the playback track in place of the microphone data when
     * pass-through is disabled.
     */
    private byte[] silenceBuffer = new byte[16384];
    private final AudioCallback callback;
    private BroadcastReceiver headsetReceiver;

    public enum RouteState { INTERNAL_MIC, HEADPHONES_CONNECTED, BLUETOOTH_CONNECTED, BLUETOOTH_AND_HEADPHONES_CONNECTED };

    public AudioRouter(LiveUSdkService service, SmartManager taskRunner, AudioCallback callback, boolean communicationMode){
        this.service = service;
        this.taskRunner = taskRunner;
        this.context = service.getApplicationContext();
        this.callback = callback;
        this.communicationMode = communicationMode;
        sinks = new ConcurrentHashMap();

        // The stored setting must be a decimal integer, or parseInt throws and construction fails.
        this.audioSource = Integer.parseInt(service.getSettingOrDefault("audioSource", "0"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean btConnected = adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;

        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        enterCommunicationMode();

        audioProcessor = new IfbManager(context, audioManager, this);
        // The route starts at INTERNAL_MIC; onCallConnected moves it to bluetooth, while onError
        // leaves INTERNAL_MIC unchanged, so the else branch only logs.
        if(btConnected){
            onCallConnected();

        }else{
            onError();

        }

        // Registered only after the route is initialised; release unregisters it, so release
        // should be called once per router.
        registerHeadsetReceiver();

    }

    /**
     * Treats the first len bytes as little-endian 16-bit samples, scales each by micGain in place,
     * clamps it to the short range and returns the peak as 0 to 100; interleaved stereo channels
     * are measured together.
     */
    private int applyGainAndMeasure(byte[] abuffer, int len) {
        try {
            ByteBuffer bb_in = ByteBuffer.wrap(abuffer, 0, len).order(ByteOrder.LITTLE_ENDIAN);
            short max = -32768;
            short min = 32767;

            for (int i = 0; i < len; i += 2) { // 2 pour 16 bits
                // Clamping stops wraparound: a sample of 20000 at gain 2.0 gives 40000, stored as
                // 32767 rather than a negative value.
                short vl = (short) Math.max(-32768.0f, Math.min(bb_in.getShort(i) * micGain, 32767.0f));
                bb_in.putShort(i, vl);
                if (min > vl)
                    min = vl;
                if (max < vl)
                    max = vl;
            }
            // Example: max 16384 and min -8192 give 16384 * 100 / 32767 = 50; a min of -32768
            // gives 32768 * 100 / 32767 = 100.003, which truncates to 100, and the cap keeps the
            // result at most 100.
            int level = Math.max(max, -min) * 100 / 32767;
            return Math.min(level, 100);
        } catch (Exception e) {
            Logger.e("AudioManager", "Discarding sample in setGainAndLevel: " + e.getLocalizedMessage());
            return 0;
        }
    }

    private void startRecording() {
        // A thread that has already exited, after a failed recorder init or a read error, is
        // dropped so a new one can be started.
        if (recordThread != null && !recordThread.isAlive()) {
            recordThread = null;
        }
        if(this.recordThread==null) {
            // Platform effects are used only when a saved config exists and the internal mic is
            // the route.
            boolean useEffects = service.hasSavedConfig() && routeState == RouteState.INTERNAL_MIC;
            // 48000 Hz stereo must match the format that onAudioData assumes for its playback
            // track.
            recordThread = new AudioRecordThread(this, audioSource, 48000, AudioFormat.CHANNEL_IN_STEREO, useEffects);
            recordThread.start();
        }
    }

    /**
     * Blocks until the capture thread has exited; if the join is interrupted, the reference is
     * still cleared. Pass-through playback is then stopped and released, to be recreated by the
     * next buffer.
     */
    private void stopRecording() {
        // A thread still starting, or whose recorder never initialized, is stopped and cleared too,
        // so startRecording can create a new one.
        if(recordThread!=null) {
            Logger.log("AudioManager", "stop audio");
            recordThread.stopRecording();
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.log("AudioManager", "stop audio ->success");
            recordThread = null;
        }
        if (playbackTrack != null) {
            playbackTrack.stop();
            playbackTrack.release();
            playbackTrack = null;
        }
    }


    /**
     * Mode changes in this method and in enterCommunicationMode apply only when the service has a
     * saved config.
     */
    private void exitCommunicationMode(){
        if(service.hasSavedConfig()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
    /**
     * The AudioTrack stream type of the pass-through playback.
     */
    private int streamType() {
        return AudioManager.STREAM_VOICE_CALL;
    }

    /**
     * Listen to wired headset and bluetooth connection events
     */
    private void registerHeadsetReceiver(){
        Logger.log("AudioManager", "register headset listener");
        headsetReceiver = new HeadsetReceiver(this);
        IntentFilter filter=new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(headsetReceiver, filter);
    }

    private void enterCommunicationMode(){
        if(service.hasSavedConfig()) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }


    public void setIfbConfig(String s){
        audioProcessor.setSipConfig(s);
    }


    /**
     * Synchronised with the block in onAudioData that reads the sinks, on top of the concurrent
     * map.
     */
    public synchronized void addSink(AudioSink sink){
        this.sinks.put(sink, sink);
    }
    public synchronized void removeSink(AudioSink sink){
        this.sinks.remove(sink);
    }


    //Player
    /**
     * Returns whether the microphone input is muted
     */
    @Override
    public boolean isMicMuted() {
        // Reports the mute flag through the player interface, and setMicMuted sets that flag.
        return muted;
    }

    /**
     * Reports the route first, then restarts capture only if a thread reference exists, so the new
     * source takes effect; a fresh router waits for setProfile.
     */
    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
        callback.onRouteChanged(routeState, this.audioSource);
        if(this.recordThread!=null){
            stopRecording();
            startRecording();
        }
        // Streaming is allowed for any non-default source, or for the default source on wired
        // headphones alone.
        this.audioProcessor.setCanStream(this.audioSource!=AudioSource.DEFAULT || this.routeState == RouteState.HEADPHONES_CONNECTED);
    }

    @Override
    public void setMicGain(float gain) {
        this.micGain = gain;
        Logger.i("AudioManager", "Set mic gain "+this.micGain);
    }


    @Override
    public void onCallConnected() {
        Logger.log("AudioManager", "onBluetooth connected");
        // Bluetooth connect: a no-op when a bluetooth state is already active, so repeated events
        // do not schedule SCO again.
        if(this.routeState!= RouteState.BLUETOOTH_CONNECTED && this.routeState!=RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED) {
            if(communicationMode ) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                Logger.d("AudioManager", "Mode in communication set");
            }
            RouteState old = this.routeState;
            exitCommunicationMode();

            // Headphones plus bluetooth becomes the combined state; internal mic becomes bluetooth
            // only.
            if (old == RouteState.HEADPHONES_CONNECTED) {
                this.routeState = RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED;
            } else {
                this.routeState = RouteState.BLUETOOTH_CONNECTED;
            }
            // SCO starts 1000 ms later on the worker, and only if the route is still bluetooth,
            // because a disconnect in the meantime may have reset it.
            taskRunner.postDelayedOnWorker(new Runnable() {
                @Override
                public void run() {
                    if (routeState != RouteState.BLUETOOTH_CONNECTED && routeState != RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED) {
                        return;
                    }
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    Logger.log("AudioManager", "audioState:" + routeState);
                    callback.onRouteChanged(routeState, audioSource);
                    audioProcessor.setCanStream(routeState != RouteState.INTERNAL_MIC);
                }
            }, 1000);
        }
    }

    /*
    * Called when wired headphones are disconnected
    *
    * */
    @Override
    public void onDeregistered() {
        Logger.log("AudioManager", "onHeadphones disconnected");
        // Headphones removed: the combined state falls back to bluetooth, wired-only falls back to
        // the internal mic, and the other states are left as they are.
        if(this.routeState!= RouteState.BLUETOOTH_CONNECTED && this.routeState!= RouteState.INTERNAL_MIC) {
            if (this.routeState == RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED) {
                exitCommunicationMode();
                this.routeState = RouteState.BLUETOOTH_CONNECTED;
            } else {
                enterCommunicationMode();
                this.routeState = RouteState.INTERNAL_MIC;

            }
            Logger.log("AudioManager", "audioState:" + routeState);
            this.audioProcessor.setCanStream(this.routeState!=RouteState.INTERNAL_MIC);
            this.callback.onRouteChanged(this.routeState, this.audioSource);

        }
    }

    @Override
    public void onCallDisconnected() {
        Logger.log("AudioManager", "onHeadphones connected");
        // Headphones plugged in: bluetooth becomes the combined state, the internal mic becomes
        // wired-only, and states that already include headphones stay unchanged.
        if(this.routeState!= RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED && this.routeState!= RouteState.HEADPHONES_CONNECTED) {
            if (this.routeState == RouteState.BLUETOOTH_CONNECTED) {
                this.routeState = RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED;
            } else {
                this.routeState = RouteState.HEADPHONES_CONNECTED;
            }
            this.exitCommunicationMode();
            Logger.log("AudioManager", "audioState:" + this.routeState);
            this.audioProcessor.setCanStream(this.routeState!=RouteState.INTERNAL_MIC);
            callback.onRouteChanged(this.routeState, this.audioSource);
        }
    }

    /*
    * Re-checks the bluetooth headset connection after a delay
    *
    * */
    @Override
    public void onRegistered() {
        // After 3000 ms it re-reads the headset profile and the AudioManager, then reuses the
        // connect or disconnect path, whose guards make a matching state a no-op.
        taskRunner.postDelayedOnWorker(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                boolean btConnected = adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;

                audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

                if (btConnected) {
                    onCallConnected();

                } else {
                    onError();

                }
            }
        }, 3000);
    }

    //AudioSink
    @Override
    public void onAudioData(byte[] data, int size, long captureTime) {
        // Pass-through defaults to on when the flag is unset.
        boolean audioPassThrough = service.getFlag("audioPassThrough", true);
        //play audio back when headphones or bluetooth audio is connected
        if(communicationMode || audioPassThrough) {
            // Playback happens only on headset routes; the internal mic route never creates a
            // track.
            if (RouteState.HEADPHONES_CONNECTED == this.routeState || RouteState.BLUETOOTH_CONNECTED == this.routeState || RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED == this.routeState) {
                if (playbackTrack == null) {
                    // The track is sized like the capture buffer, at least 16384 bytes, and
                    // created lazily on the first headset buffer.
                    int buffer = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    buffer = Math.max(16 * 1024, buffer);
                    playbackTrack = new AudioTrack(streamType(), 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffer, AudioTrack.MODE_STREAM);
                    playbackTrack.setPlaybackRate(48000);
                }
                // This write happens before mute and gain, so headset playback hears the raw,
                // unmuted microphone signal.
                if (audioPassThrough) {
                    // Writes only the size bytes that were read, so a short read plays no stale
                    // bytes.
                    playbackTrack.write(data, 0, size);
                } else {
                    playbackTrack.write(silenceBuffer, 0, silenceBuffer.length);
                }
                // play is called for every buffer; if the track is in a bad state it is released
                // and rebuilt on the next buffer.
                try {
                    playbackTrack.play();
                } catch (IllegalStateException ex) {
                    Logger.e("AudioManager", "AudioTrack cannot play, reinitializing");
                    playbackTrack.release();
                    playbackTrack = null;
                }

            }
        }
        //zero the input buffer while muted
        int level = 0;
        if (muted) {
            // level stays 0 while muted
            try {
                // Zeroes the buffer in place so sinks get silence; a size beyond the array throws,
                // and that buffer goes out unchanged.
                Arrays.fill(data, 0, size, (byte) 0);
            } catch (Exception e) {
                Logger.e("AudioManager", "Audio buffer length invalid: " + e.getLocalizedMessage());
            }
        } else {
            // Gain is applied in place, so sinks receive the scaled samples.
            level = applyGainAndMeasure(data, size);
        }

        // forward audio to the registered sinks
        Collection<AudioSink> copiedSinks;
        synchronized (this) {
            // values() is a live view of the concurrent map; its iterator tolerates sinks added or
            // removed during the loop.
            copiedSinks = this.sinks.values();
        }
        for (AudioSink sink : copiedSinks)
            sink.onAudioData(data, size, captureTime);
        // report the input level
        this.callback.onLevel(level);

    }


    @Override
    public void onError() {
        Logger.log("AudioManager", "onBluetooth disconnected");
        // Bluetooth disconnect: acts only from a bluetooth state, stops SCO, and falls back to
        // headphones or the internal mic.
        if(this.routeState!=RouteState.INTERNAL_MIC && this.routeState!=RouteState.HEADPHONES_CONNECTED) {
            if(this.communicationMode )
                audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            if (this.routeState == RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED) {
                exitCommunicationMode();
                this.routeState = RouteState.HEADPHONES_CONNECTED;
            } else {
                enterCommunicationMode();
                this.routeState = RouteState.INTERNAL_MIC;
            }
            Logger.log("AudioManager", "audioState:" + this.routeState);
            this.audioProcessor.setCanStream(this.routeState!=RouteState.INTERNAL_MIC);
            callback.onRouteChanged(this.routeState, this.audioSource);
            // Resets the stored source setting to 0, while the audioSource field keeps its value
            // until setAudioSource is called.
            service.putString2("audioSource", "0");
        }
    }


    @Override
    public void setMicMuted(boolean muted) {
        // Mute reports level 0 at once instead of waiting for the next buffer.
        this.muted = muted;
        if (muted)
            callback.onLevel(0);
    }


    @Override
    public void setIfbEnabled(boolean enabled) {
        this.audioProcessor.onHeadphonesChanged(enabled);
    }

    public void start(){
        // The flag defaults to true when unset.
        boolean enableIfb = this.service.getFlag("enableIfb", true);
        this.audioProcessor.onHeadphonesChanged(enableIfb);
    }


    /**
     * Capture stops first, so onAudioData stops running, then the processor and receiver are
     * released; SCO is stopped only if a bluetooth route is active.
     */
    public void release() {
        stopRecording();
        audioProcessor.release();
        context.unregisterReceiver(headsetReceiver);
        if(routeState== RouteState.BLUETOOTH_AND_HEADPHONES_CONNECTED || this.routeState == RouteState.BLUETOOTH_CONNECTED) {
            if( communicationMode)
                audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    public int getAudioSource() {
        return audioSource;
    }

    /**
     * The channel account is set before starting or disconnecting.
     */
    public void setIfb(boolean audioOn, String recId) {
        this.audioProcessor.setChannelAccount(recId);
        if(audioOn)
            this.audioProcessor.startIfb(service.hasSavedConfig());
        else
            this.audioProcessor.disconnect();
    }
    public void setMonitoring(boolean available) {}

    /**
     * The recording mode argument is ignored; this only starts capture if no live thread exists.
     */
    public void setProfile(RecordingMode mode) {
        startRecording();
    }

    @Override
    public void setIfbLowDelay(boolean lowDelay) {
        this.audioProcessor.setLowDelay(lowDelay);
    }

    public RouteState getRouteState() {
        return this.routeState;
    }
}
