package app.events;

import app.config.ChannelConfig;
import app.upload.UploadItem;
import audio.AudioRouter.RouteState;

import com.lu.smartHD.sdk.service.RecordingMode;

import java.util.Set;

/**
 * Events the service sends to a screen. Every event has an empty default, so a screen overrides
 * only the ones it shows. Listeners are kept by getKey(): one listener per key.
 */
public interface Callback {

    default String getKey() {
        return getClass().getName();
    }

    /** A message for the user; an error one ends what is running. */
    default void showPopup(boolean isError, String title, String message) {}

    /** A text from the engine that the user confirms or reads. */
    default void onMessage(String message) {}

    default void onAudioRouteChanged(RouteState state, int position) {}

    default void onAudioLevel(int level) {}

    default void onChannelListChanged(Set channels) {}

    default void onActiveChannelChanged(ChannelConfig config) {}

    default void onChannelStatusUpdated(ChannelConfig config) {}

    default void onServiceInfoUpdated(RecordingMode mode) {}

    default void onSdkStatusChanged(Status status) {}

    /** Whether the stream button can be used, and the status code shown beside it (0, 1, 2, 3, 6). */
    default void updateStreamButton(boolean enabled, int code) {}

    default void onStreamStarted() {}

    default void onStreamStopped() {}

    /** The core (re)started: the screen reads the whole state again. */
    default void onReset() {}

    default void onConnected() {}

    default void onDisconnected() {}

    default void onNetworkChanged(boolean connected) {}

    default void updateCount(int pendingCount) {}

    default void onUploadItem(UploadItem item) {}

    default void onIfbChanged(boolean active) {}

    default void onMetadataStateChanged() {}

    /** A "be first" push event: the screen asks whether to take it (dialog 303). */
    default void onBeFirstEvent(String title, String info) {}

    default void onUserProfileUpdated() {}

    default void onQualityChanged(int index) {}

    default void onDelayChanged(int delay) {}

    default void onElapsedTimeChanged(int value) {}

    default void onPersistedTimeChanged(int value) {}
}
