package network;

/**
 * The owner of the network decisions (SmartManager), handed to the connection managers.
 */
public interface NetworkPolicy {
    boolean isInitialized();

    void onChannelChanged(String channelName);

    void onNetworkChanged(boolean connected);
}
