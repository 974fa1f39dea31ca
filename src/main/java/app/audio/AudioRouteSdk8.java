/*
 * Routes call audio over Bluetooth SCO. initialize fetches the AudioManager and the default
 * adapter, start registers scoReceiver for SCO state broadcasts, and stop unregisters it.
 * setRouting stores the wanted state in scoOn and starts or stops SCO. The receiver then applies
 * scoOn to the AudioManager and tracks scoConnected as the link changes. isRouteActive reports
 * whether a bonded audio device can carry SCO outside a call.
 */
package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class AudioRouteSdk8 extends AudioRouteManager
{
    public AudioManager audioManager;
    public BluetoothAdapter adapter;
    /**
     * Changed only by scoReceiver on connect and disconnect broadcasts. setRouting compares
     * against it to decide whether SCO must be started or stopped.
     */
    public boolean scoConnected = false;
    public ScoStateReceiver scoReceiver = new ScoStateReceiver();

    private final class ScoStateReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(final Context inContext, final Intent inIntent) {
            final String action = inIntent.getAction();
            AppContext.getInstance().log(5, "EVENT,bluetooth BT SCO state changed !!! ", false);
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                // A missing extra reads as the error state, which leaves scoConnected unchanged.
                final int state = inIntent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                AppContext.getInstance().log(5, "EVENT,bluetooth BT SCO state changed : " + state + " target is " + scoOn, false);
                // Every SCO broadcast reapplies the wanted state, so a request made before the
                // link came up takes effect once it connects.
                audioManager.setBluetoothScoOn(scoOn);
                // Other states leave scoConnected as it is.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoConnected = true;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    scoConnected = false;
                }
            }
        }
    }

    /**
     * Wanted routing state, written by setRouting and read by scoReceiver.
     */
    public boolean scoOn = false;

    @Override
    public final void setRouting(final boolean inOn) {
        scoOn = inOn;
        // Example: with scoConnected false, inOn true starts SCO, and the later CONNECTED
        // broadcast turns the SCO flag on and sets scoConnected. When the link already matches the
        // request, only the AudioManager flag is brought in line.
        if (inOn != scoConnected) {
            if (inOn) {
                AppContext.getInstance().log(5, "EVENT,bluetooth BT SCO on >>>", false);
                audioManager.startBluetoothSco();
            } else {
                AppContext.getInstance().log(5, "EVENT,bluetooth BT SCO off >>>", false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } else if (inOn != audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(inOn);
        }
    }

    @Override
    public final boolean isRouteActive() {
        // With no adapter, because initialize failed or none is present, there is no route.
        if (adapter == null) {
            return false;
        }
        boolean result = false;
        if (adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                final BluetoothClass cls = device.getBluetoothClass();
                // Devices whose class is unknown are skipped rather than treated as audio devices.
                if (cls == null) continue;
                final int deviceClass = cls.getDeviceClass();
                if (
                        cls.hasService(BluetoothClass.Service.AUDIO) ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                        ) {
                    // only the first headset-like device is checked
                    if (audioManager.isBluetoothScoAvailableOffCall()) {
                        result = true;
                    }
                    break;
                }
            }
        }
        AppContext.getInstance().log(5, "EVENT,bluetooth Can I do BT ? " + result, false);
        return result;
    }

    @Override
    public final void start() {
        AppContext.getInstance().log(5, "EVENT,bluetooth Register BT media receiver", false);
        // Relies on initialize having set the inherited context and audioManager, which the
        // receiver also uses.
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
    }

    @Override
    public final void initialize(final Context inContext) {
        context = inContext;
        audioManager = (AudioManager)inContext.getSystemService(Context.AUDIO_SERVICE);
        // An adapter that is already set is kept, so a repeated initialize does not fetch it
        // again.
        if (adapter == null) {
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } catch(Exception e) {
                AppContext.getInstance().logError(5, "EVENT,bluetooth Cant get default bluetooth adapter ", e);
            }
        }
    }

    @Override
    public final void stop() {
        try {
            AppContext.getInstance().log(5, "EVENT,bluetooth Unregister BT media receiver", false);
            // Unregistering a receiver that was never registered throws, for example when stop
            // runs without start. That case is logged and ignored.
            context.unregisterReceiver(scoReceiver);
        } catch(Exception err) {
            AppContext.getInstance().logError(5, "EVENT,bluetooth Failed to unregister media state receiver", err);
        }
    }
}
