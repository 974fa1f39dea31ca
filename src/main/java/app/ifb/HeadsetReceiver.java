package app.ifb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import audio.AudioRouter;

/**
 * Tells the audio router when wired headphones are plugged or unplugged and when a Bluetooth
 * headset comes or goes.
 */
public class HeadsetReceiver extends BroadcastReceiver {

    private final AudioRouter router;

    public HeadsetReceiver(AudioRouter router) {
        this.router = router;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // the router names these after its IFB listener: call disconnected = plugged in,
            // deregistered = unplugged
            if (intent.getIntExtra("state", 0) == 1) {
                router.onCallDisconnected();
            } else {
                router.onDeregistered();
            }
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                router.onCallConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                router.onError();
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                || BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // the adapter changed: the router checks the headset again after a while
            router.onRegistered();
        }
    }
}
