/*
 * Action whose run writes a level 5 log event saying Bluetooth permission was granted.
 */
package app.audio;

public final class BluetoothGrantAction extends Action {
    @Override
    public final void run() {
        AppContext.getInstance().
                log(5, "EVENT, bluetooth permission granted", false);
    }
}
