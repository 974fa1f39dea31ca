/*
 * Declares the session contract, which combines playlist editing, observer registration and player
 * control with session-level operations. These cover streaming, connection and status queries,
 * channel management, recording mode, forwarding mode and audio source. It also covers the
 * be-first event hooks.
 */
package app.player;

import app.config.ChannelConfig;

import app.events.Callback;
import app.events.Status;

import audio.AudioRouter;

import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.RecordingMode;

import java.util.Set;

/**
 * PlayerControl is inherited here directly, so any implementer also satisfies it through this
 * interface.
 */
public interface PlayerSession extends PlaylistEditor, ObserverRegistry, PlayerControl
{
    void declineBeFirstEvent();

    int getStatusCode();

    void toggleStreaming();

    ChannelConfig getConfig();

    int getViewerCount();

    boolean isActive();

    ConnectionState getService();

    void setForwardingMode(boolean debug);

    void setAudioSource(int audioSource);

    void addCallback(Callback callback);

    boolean isForwardingMode();

    Status getStatus();

    RecordingMode getRecordingMode();

    void stopCore();

    int getBytesSent();

    /**
     * Receives a be-first event as three strings, while acceptBeFirstEvent and declineBeFirstEvent
     * respond to it without arguments.
     */
    void onBeFirstEvent(String tag, String category, String message);

    boolean isConnected();

    void confirmVirtualChannel(String userId);

    /**
     * Takes a RecordingMode, the same type returned by getRecordingMode.
     */
    void switchProfile(RecordingMode recordingMode);

    void disconnect();

    void setConfigOverride(ChannelConfig config);

    void removeCallback(Callback callback);

    void acceptBeFirstEvent();

    /**
     * Returns a raw Set, so callers get no compile-time element type and must cast the elements.
     */
    Set getChannels();

    int getAudioSource();

    void refreshChannels();

    /**
     * Declared as a long, unlike the int counters such as getBytesSent and getViewerCount.
     */
    long getTimestamp();

    AudioRouter.RouteState getRouteState();

    boolean isReadyToStream();

}
