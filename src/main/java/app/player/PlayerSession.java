package app.player;

import app.config.ChannelConfig;

import app.events.Callback;
import app.events.Status;

import audio.AudioRouter;

import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.RecordingMode;

import java.util.Set;

/**
 * Brings together the editing, observer and control contracts, so an implementer must supply all
 * three sets of methods.
 */
public interface PlayerSession extends PlaylistEditor, ObserverRegistry, PlayerControl
{
    void clearSession();

    int getRepeatCount();

    void reset();

    ChannelConfig getConfig();

    int getVersion();

    boolean isActive();

    ConnectionState getService();

    void setDebug(boolean debug);

    void setAudioSource(int audioSource);

    void setCallback(Callback callback);

    boolean isCancelled();

    Status getStatus();

    RecordingMode getServiceInfo();

    void clearCache();

    int getPriority();

    /**
     * The three strings are tag, category and message, in that order; passing them in a different
     * order still compiles.
     */
    void logEvent(String tag, String category, String message);

    boolean isConnected();

    void setUserId(String userId);

    /**
     * Takes a RecordingMode, the same type returned by getServiceInfo.
     */
    void bindService2(RecordingMode recordingMode);

    void disconnect();

    void setConfigOverride(ChannelConfig config);

    void setListenerWith(Callback callback);

    void refresh();

    Set getKeys();

    int getAudioSource();

    void retry();

    long getTimestamp();

    /**
     * Returns a type nested inside AudioRouter.
     */
    AudioRouter.RouteState getRouteState();

    boolean isEnabled();

}
