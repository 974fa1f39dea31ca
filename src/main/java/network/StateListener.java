package network;

/**
 * Told when the connection state machine enters a state.
 */
public interface StateListener {
    void onOffline();

    /** OFFLINE_LICENSED: no link, but the licence is known to be valid. */
    void onIdle();

    void onOnline();

    void onCheckLicense();

    /** ONLINE_NO_LICENSE. */
    void onNoLicense();

    void onReady();

    /** RECORDING_STARTED. */
    void onStartRecording();

    /** RECORDING: the session runs; the screens refresh their status. */
    void onStatusRefresh();

    /** RECORDING_STOPPED. */
    void onStopRecording();
}
