package app.analytics;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's usage events. No analytics service is connected: events are kept until
 * flush, which hands them to the log.
 */
public class Analytics {

    private static Analytics instance;

    private final List<String> events = new ArrayList<>();
    private boolean tracking = true;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private synchronized void track(String event, Object... values) {
        if (!tracking) return;
        StringBuilder builder = new StringBuilder(event);
        for (Object value : values) {
            builder.append(' ').append(value);
        }
        events.add(builder.toString());
    }

    /** Sends the kept events now. */
    public synchronized void flush() {
        for (String event : events) {
            Logger.info("Analytics", event);
        }
        events.clear();
    }

    public void startTracking() { tracking = true; }
    public void stopTracking() { tracking = false; }

    public void onConfirmed() { track("confirmed"); }
    public void onMetadataSaved() { track("metadata_saved"); }
    public void setAudioPassThrough(Boolean enabled) { track("audio_pass_through", enabled); }
    public void setIfbEnabled(boolean enabled) { track("ifb_enabled", enabled); }
    public void trackItemDeleted() { track("item_deleted"); }
    public void trackFilePickerResult() { track("file_picker_result"); }
    public void trackCancel() { track("upload_cancel"); }
    public void trackShare() { track("share"); }
    public void trackFocusValue(int value) { track("focus_value", value); }
    public void trackDelay(int delay) { track("delay", delay); }
    public void trackManualFocus(boolean on) { track("manual_focus", on); }
    public void trackAutoFocus(boolean on) { track("auto_focus", on); }
    public void trackContinuousFocus(boolean on) { track("continuous_focus", on); }
    public void trackFocusToggle(boolean on) { track("focus_toggle", on); }
    public void trackChannel(String channel) { track("channel", channel); }
    public void trackRecordToggle(boolean on) { track("record_toggle", on); }
    public void trackCancelPreview() { track("cancel_preview"); }
    public void trackMute(boolean muted) { track("mute", muted); }
    public void trackStage(boolean stage) { track("stage", stage); }
    public void trackStreamStop(int duration) { track("stream_stop", duration); }

    public void trackStreamStart(String source, String codec, String quality, String delay, String mic,
                                 boolean metadata) {
        track("stream_start", source, codec, quality, delay, mic, metadata);
    }
}
