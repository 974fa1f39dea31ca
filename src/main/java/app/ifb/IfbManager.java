/*
 * Plays incoming audio by one of two paths. When no channel account is set, Opus payloads arrive
 * as UDP datagrams on port 13702, are decoded, scaled by a gain and written to an AudioTrack.
 * Otherwise a SIP client calls the channel account. The int state is shared by the public control
 * methods, the UDP reader thread and the SIP listener callbacks on the notifier thread, and it
 * decides whether packets are played, calls are redialed and playback is paused. startIfb begins a
 * session, disconnect ends it, and release frees the decoder, player and SIP client as the last
 * call.
 */
package app.ifb;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;

import app.sip.VoipClient;
import app.log.Logger;
import audio.AudioRouter;

import com.lu.smartHD.sdk.ifb.opus.OpusDecoder;
import com.lu.smartHD.sdk.python.PythonControl;
import com.lu.smartHD.sdk.service.PreferenceSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class IfbManager {
    private final Context context;
    private SharedPreferences preferences;
    private AudioRouter playerCallback;
    private AudioManager audioManager;
    private OpusDecoder opusDecoder;
    private AudioTrack audioTrack;
    /**
     * Replaced on each connectUdp, which stops the previous reader first.
     */
    private ReaderThread udpReader;
    private DatagramSocket udpSocket;
    private SipAccount ifbAccount;

    /**
     * Linear multiplier for each decoded sample: 0 silences and 1 leaves samples unchanged.
     */
    private float gain = 1;
    /**
     * User part of the channel's SIP address; while it is empty, startIfb takes the UDP path
     * instead of calling.
     */
    private String channelAccount = "";

    // 0 = init, 1 = started, 2 = streaming
    private int state;

    /**
     * Stays null when no valid config is stored, so callbacks and public methods check it before
     * use.
     */
    VoipClient sipClient = null;
    SipNotifier sipNotifier = null;

    /**
     * isBlocked returns the negation of canStream, and setCanStream stores the negation of its
     * argument here; speakerOn is the flag last passed to startIfb.
     */
    private boolean canStream = true, speakerOn = false;

    /**
     * The player is built first and its init result is only logged. connectSip does nothing when
     * the stored config is empty or does not parse.
     */
    public IfbManager(Context context, AudioManager audioManager, AudioRouter player) {
        Logger.info("IfbManager", " set Player " + String.valueOf(createPlayer(8000)));
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.audioManager = audioManager;
        opusDecoder = new OpusDecoder(8000, 1, 480);

        connectSip();
        this.playerCallback = player;
        this.state = 0;
    }

    /**
     * Maps a setting p to 10^((p-10)/10). A setting of 10 gives 1.0, 20 gives 10 and 5 gives about
     * 0.316, while 0 is special-cased to silence.
     */
    private void updateGain() {
        int percent = PreferenceSettings.getIfbGain(preferences);

        if (percent == 0) gain = 0;
        else {
            percent = percent - 10;
            gain = (float) Math.pow(10, 2 * percent / 20F);

            Logger.debug("IfbManager", "IFB gain set to " + gain);
        }
    }

    private boolean isBlocked() {
        return !canStream;
    }

    private void deregisterSip() {
        Logger.debug("IfbManager", "Deregistering SIP");

        if (this.sipClient != null) {
            this.sipClient.unregister();
            this.sipClient.shutdown(true);
            this.sipClient = null;
        }
        if (this.sipNotifier != null) {
            this.sipNotifier.stopNotifier();
            this.sipNotifier = null;
        }
    }

    /**
     * Uses the platform minimum buffer for a mono 16-bit stream at this rate and reports whether
     * the track initialized; the track is kept in audioTrack either way.
     */
    private boolean createPlayer(int sampleRateInHz) {
        // buffer size in bytes
        int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Logger.debug("IfbManager", "====buffer Size player " + String.valueOf(bufferSize));
        this.audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                sampleRateInHz,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);

        this.audioTrack.setVolume(AudioTrack.getMaxVolume());

        return audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
    }

    /**
     * flush only discards queued samples on a paused or stopped track, so pause comes first. State
     * drops to 1, which makes the UDP reader discard packets.
     */
    private void pausePlayback() {
        this.audioTrack.pause();
        this.audioTrack.flush();
        this.audioTrack.stop();

        this.state = 1;

        Logger.info("IfbManager", "on pause -> state changed -> started");
    }

    /**
     * When not blocked, playback starts only with speakerOn, on the speakerphone; when blocked it
     * plays with the speakerphone off. Example: canStream true and speakerOn false returns with
     * state unchanged.
     */
    private void startPlayback() {
        this.audioManager.setSpeakerphoneOn(false);

        if (!isBlocked()) {
            if (isBlocked() || !speakerOn) return;
            this.audioManager.setSpeakerphoneOn(true);
        }
        audioTrack.play();
        this.state = 2;
    }

    /**
     * Reads from udpSocket and uses state, gain, opusDecoder and audioTrack of the enclosing
     * manager.
     */
    class UdpReader extends ReaderThread {

        /**
         * Reused for every receive; longer datagrams are truncated to 2048 bytes.
         */
        private final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        byte[] payload;

        @Override
        public boolean isRunning() {
            return super.isRunning();
        }

        UdpReader(Object resource) {
            super(resource, "UdpReader");
        }

        @Override
        protected void readPacket() throws IOException {
            // Receiving before the state check means packets arriving while not streaming are read
            // and dropped rather than queued.
            udpSocket.receive(packet);

            if (state != 2) {
                return;
            }

            // Exactly 12 bytes yields an empty payload that still goes to the decoder.
            if (packet.getLength() < 12) {
                return;
            }

            // skip the 12-byte RTP header
            payload = new byte[packet.getLength() - 12];
            System.arraycopy(packet.getData(), packet.getOffset() + 12, payload, 0, payload.length);
            short[] audioData = new short[1280];

            // decoded is the count of samples written into audioData; zero or below counts as
            // failure.
            int decoded = opusDecoder.decode(payload, audioData);

            if (decoded > 0) {
                audioData = scaleSamples(audioData, decoded);
                try {
                    audioTrack.write(audioData, 0, decoded);
                } catch (Exception e) {
                    Logger.error("IfbManager", "Failed to write audio buffer to player" + e.toString());
                }
            } else {
                Logger.error("IfbManager", "failed to decode " + decoded);
            }
        }

        @Override
        public void stop() {
            // Closing the socket makes a thread blocked in receive fail with a SocketException, so
            // the reader can stop.
            udpSocket.close();
            super.stop();
        }

        /**
         * Scales the first size samples in place and clamps to 16 bits: 20000 with gain 2.0 gives
         * 40000, clamped to 32767.
         */
        short[] scaleSamples(short[] audio, int size) {
            for (int i = 0; i < size; i++) {
                audio[i] = (short) Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE, (int) (audio[i] * gain)));
            }
            return audio;
        }
    }

    /**
     * The old client and notifier are torn down only after a new config parses, so a bad config
     * leaves the current client running.
     */
    private void connectSip() {
        String config = PreferenceSettings.getIfbConfig(preferences);

        Logger.debug("IfbManager", "Attempting to connect to IFB server");

        if (config.isEmpty()) {
            return;
        } else {
            this.ifbAccount = SipAccount.parse(config);
            if (this.ifbAccount == null) return;
        }
        deregisterSip();

        this.sipClient = new VoipClient();
        this.sipNotifier = new SipNotifier(sipClient, new SipNotifier.Listener() {
            @Override
            public void onRegistered() {
                android.util.Log.d("IfbManager", "onRegisteredToServer() called, state: " + state);

                // Places the call when registration completes while a SIP session is pending,
                // which covers startIfb running before registration.
                if ((state == 1) && (sipClient != null && !channelAccount.isEmpty())) {
                    sipClient.call(-1, channelAccount);
                }
            }

            @Override
            public void onDeregistered() {
                android.util.Log.d("IfbManager", "onDeregisteredFromServer() called");
                if (sipClient != null) {
                    sipClient.register();
                }
            }

            @Override
            public void onCallConnected() {
                android.util.Log.d("IfbManager", "onCallStarted() called");
                // Only the SIP client's speaker and mute settings change here; the AudioTrack is
                // not started.
                state = 2;

                if (sipClient != null) {
                    if (speakerOn && !isBlocked()) {
                        sipClient.setSpeakerMode(true);
                        audioManager.setSpeakerphoneOn(true);
                        sipClient.setMute(-1, false, 1);
                    } else {
                        // Without speaker output, the call is muted exactly when not blocked.
                        sipClient.setMute(-1, !isBlocked(), 1);
                    }
                }
            }

            @Override
            public void onCallDisconnected() {
                android.util.Log.d("IfbManager", "onCallDisconnected() called");
                // disconnect sets state to 0 right after hangup, so the redial only follows while
                // state is still 2.
                if ((state == 2) && (sipClient != null)) {
                    sipClient.call(-1, channelAccount);
                }
            }
        });
        sipNotifier.startNotifier();

        sipClient.init(context);
        // The SIP user must have the form user@host; without an '@' the index 1 access throws.
        String[] parts = ifbAccount.getSipUser().split("@");
        sipClient.setStringParameter("serveraddress", parts[1] + ":" + ifbAccount.getServerPort());
        sipClient.setIntParameter("transport", ifbAccount.getTransportCode());
        sipClient.setStringParameter("username", parts[0]);
        sipClient.setStringParameter("password", ifbAccount.getSipPassword());
        sipClient.setStringParameter("loglevel", "1");
        sipClient.setStringParameter("mediaencryption", "0");
        sipClient.setStringParameter("codec", "Opus");
        sipClient.setBooleanParameter("useaudiodevicerecord", false);
        sipClient.setIntParameter("mediatimeout", 0);
        sipClient.setIntParameter("proximitysensor", 0);
        sipClient.setIntParameter("playring", 0);

        Logger.debug("IfbManager", "Starting SipClient");
        sipClient.start();
    }

    /**
     * Stopping the old reader closes its socket and frees port 13702 for the new bind.
     */
    public void connectUdp() {
        Logger.info("IfbManager", "connect UDP");
        updateGain();

        try {
            if (udpReader != null) {
                udpReader.stop();
            }
            udpSocket = new DatagramSocket(13702);
            udpReader = new UdpReader(this);
            udpReader.start();
            Logger.info("IfbManager", "UDP SocketReader started");
            // Set before startPlayback, which may raise it to 2.
            state = 1;
            Logger.info("IfbManager", "connectudp -> state changed -> started");
            startPlayback();
        } catch (SocketException e) {
            Logger.error("IfbManager", "Failed to open UDP socket " + e.toString());
            e.printStackTrace();
            if (state == 2) {
                pausePlayback();
            }
            state = 0;
        }
    }

    /**
     * When a call was hung up, state is already 0 at the pause check, so the AudioTrack is not
     * paused in that case.
     */
    public void disconnect() {
        if (sipClient != null && sipClient.hasCallInProgress()) {
            sipClient.hangup();
            state = 0;
        }
        if (udpReader != null) {
            udpReader.stop();
        }
        if (state == 2) {
            pausePlayback();
        }

        Logger.info("IfbManager", "on disconnect -> state changed -> init");
        state = 0;
    }

    /**
     * A decoder release failure is printed and the rest still runs.
     */
    public void release() {
        try {
            opusDecoder.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        audioTrack.release();
        deregisterSip();
    }

    /**
     * During a speaking call, speaker mode is on only for false with speakerOn set. Streaming and
     * unblocked pauses, then restarts only with speakerOn. Started and blocked starts playback.
     * Streaming, blocked and speakerOn pauses and restarts. Any other case returns. Example: true
     * in state 1 blocks, plays with the speakerphone off, and sets state 2.
     */
    public void setCanStream(boolean unblock) {
        Logger.info("IfbManager", "setCanStream" + unblock);
        if (sipClient != null && sipClient.hasCallInSpeaking()) {
            sipClient.setSpeakerMode((!unblock) && speakerOn);
            sipClient.setMute(-1, !(unblock || speakerOn), 1);
        }
        canStream = !unblock;
        if ((state == 2) && !isBlocked()) {
            pausePlayback();
            if (!speakerOn) return;
        } else if ((state != 1) || !isBlocked()) {
            if ((state != 2) || !speakerOn) return;
            pausePlayback();
        }
        startPlayback();
    }

    public void setChannelAccount(String account) {
        Logger.debug("IfbManager", "Setting Channel IFB account to " + account);

        // A value without '@' is kept whole.
        this.channelAccount = account.split("@")[0];
    }

    /**
     * Unplugging while streaming resumes on the speakerphone with speakerOn, or mutes the call
     * with SIP speaker mode off.
     */
    public void onHeadphonesChanged(boolean headsetPlugged) {
        if (PythonControl.getInstance() != null) {
            Logger.info("IfbManager", "ifb onheadphones connected=" + headsetPlugged);
            PythonControl.getInstance().setHeadset(headsetPlugged);
        }
        if (headsetPlugged) {
            if (state == 1) {
                startPlayback();
            }
        } else if (state == 2) {
            pausePlayback();
            if (speakerOn) {
                startPlayback();
                if (sipClient != null && sipClient.hasCallInSpeaking()) {
                    sipClient.setSpeakerMode(true);
                    sipClient.setMute(-1, false, 1);
                }
            } else {
                if (sipClient != null) {
                    sipClient.setSpeakerMode(false);
                    sipClient.setMute(-1, true, 1);
                }
            }
        }
    }

    /**
     * Nothing happens when no PythonControl instance exists.
     */
    public void setLowDelay(boolean lowDelay) {
        if (PythonControl.getInstance() != null) {
            Logger.info("IfbManager", "ifb low delay set to: " + lowDelay);
            PythonControl.getInstance().setIfbDelay(lowDelay ? "0.35" : "0.7");
        }
    }

    /**
     * Stored first because connectSip reads the config back from preferences.
     */
    public void setSipConfig(String config){
        Logger.debug("IfbManager", "Received SIP config, setting ifb v2 config");

        PreferenceSettings.setIfbConfig(preferences, config);
        connectSip();
    }

    /**
     * With a channel account, state 1 marks a pending call, placed now if a client exists and
     * again by onRegistered when registration completes.
     */
    public void startIfb(boolean speaker) {
        Logger.debug("IfbManager", "StartIFB called, speaker? " + speaker);

        speakerOn = speaker;

        if (channelAccount.isEmpty()) {
            connectUdp();
        } else {
            Logger.debug("IfbManager", "Starting SIP ifb");
            state = 1;

            if (sipClient != null) {
                sipClient.call(-1, channelAccount);
            }
        }
    }
}
