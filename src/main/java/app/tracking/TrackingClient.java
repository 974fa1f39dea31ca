package app.tracking;

/**
 * Owner of a TimeoutThread, told when its time runs out before the wait was cancelled.
 */
public interface TrackingClient {
    void onTimeout();
}
