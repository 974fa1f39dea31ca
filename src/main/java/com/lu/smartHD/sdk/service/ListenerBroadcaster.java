/*
 * Relays SDK event callbacks onto this Handler's looper thread and fans each one out to the
 * listeners held in a map keyed by each listener's getKey value. Each broadcast method captures
 * its arguments in final locals and posts a Runnable. That Runnable reads the map's values only
 * when it runs, so the listeners registered at that moment receive the event. Camera state calls
 * go instead to a single delegate set through setDelegate. Callers may raise events from any
 * thread, and the looper runs posted Runnables in the order they were posted.
 */
package com.lu.smartHD.sdk.service;

import app.events.Status;

import android.os.Handler;

import app.camera.CameraUiState;
import app.upload.UploadItem;
import app.config.ChannelConfig;
import audio.AudioRouter.RouteState;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handler that re-posts every callback onto its own looper and fans it out to all registered
 * listeners. setFrontCamera and setPortrait, the camera events, are the exceptions: they go only to the
 * delegate.
 */
public class ListenerBroadcaster extends Handler implements app.events.Callback, CameraUiState {
  /**
   * Keyed by getKey, so adding a second listener with an existing key replaces the first.
   * ConcurrentHashMap rejects null keys, so every added listener must return a non-null key. Its
   * weakly consistent iteration lets other threads add or remove listeners while a posted Runnable
   * loops over the values, without a ConcurrentModificationException.
   */
  Map listeners = new ConcurrentHashMap();

  /**
   * May be set to null. The camera Runnables check for null only when they run, so camera events
   * handled while no delegate is set are dropped.
   */
  void setDelegate(CameraUiState uiState) {
    delegate = uiState;
  }

  CameraUiState delegate;

  /**
   * Removal is by key, not identity: whatever listener is stored under this listener's key is
   * removed.
   */
  void removeListener(app.events.Callback listener) {
    listeners.remove(listener.getKey());
  }

  void addListener(app.events.Callback listener) {
    listeners.put(listener.getKey(), listener);
  }

  /**
   * Returns null, so a broadcaster passed to addListener here would throw NullPointerException
   * from the ConcurrentHashMap.
   */
  @Override
  public String getKey() {
    return null;
  }

  /**
   * The route state and value are captured when the event is raised. A later route change queues a
   * second message rather than overwriting this one, so listeners see both in order.
   */
  @Override
  public void onAudioRouteChanged(final RouteState state, final int value) {
    post(new Runnable() {
      @Override
      public void run() {
        // Listeners run one after another on the looper thread. An exception thrown by one
        // listener ends delivery of this event to the listeners after it.
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onAudioRouteChanged(state, value);
        }
      }
    });
  }

  @Override
  public void onPersistedTimeChanged(final int code) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onPersistedTimeChanged(code);
        }
      }
    });
  }

  @Override
  public void onStreamStarted() {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onStreamStarted();
        }
      }
    });
  }

  @Override
  public void onElapsedTimeChanged(final int progress) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onElapsedTimeChanged(progress);
        }
      }
    });
  }

  @Override
  public void onIfbChanged(final boolean enabled) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onIfbChanged(enabled);
        }
      }
    });
  }

  /**
   * The same Set instance goes to every listener, so a listener that mutates it changes what later
   * listeners in this loop receive.
   */
  @Override
  public void onChannelListChanged(final Set items) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onChannelListChanged(items);
        }
      }
    });
  }

  /**
   * Each level sample posts its own message. Frequent samples queue up one per call instead of
   * being merged.
   */
  @Override
  public void onAudioLevel(final int level) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onAudioLevel(level);
        }
      }
    });
  }

  @Override
  public void onStreamStopped() {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onStreamStopped();
        }
      }
    });
  }

  @Override
  public void setFrontCamera(final boolean active) {
    post(new Runnable() {
      @Override
      public void run() {
        // Read into a local so that a concurrent setDelegate(null) cannot clear it between the
        // null check and the call.
        CameraUiState current = delegate;
        if (current != null) {
          current.setFrontCamera(active);
        }
      }
    });
  }

  @Override
  public void onUploadItem(final UploadItem item) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onUploadItem(item);
        }
      }
    });
  }

  @Override
  public void onChannelStatusUpdated(final ChannelConfig config) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onChannelStatusUpdated(config);
        }
      }
    });
  }

  @Override
  public void onConnected() {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onConnected();
        }
      }
    });
  }

  @Override
  public void onDisconnected() {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onDisconnected();
        }
      }
    });
  }

  @Override
  public void updateCount(final int count) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.updateCount(count);
        }
      }
    });
  }

  @Override
  public void updateStreamButton(final boolean enabled, final int mode) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.updateStreamButton(enabled, mode);
        }
      }
    });
  }

  @Override
  public void showPopup(final boolean valid, final String name, final String value) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.showPopup(valid, name, value);
        }
      }
    });
  }

  @Override
  public void onDelayChanged(final int value) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onDelayChanged(value);
        }
      }
    });
  }

  @Override
  public void onSdkStatusChanged(final Status status) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onSdkStatusChanged(status);
        }
      }
    });
  }

  /**
   * Follows the same delegate-only path as setFrontCamera. If no delegate is set when the Runnable
   * runs, the call has no effect.
   */
  @Override
  public void setPortrait(final boolean visible) {
    post(new Runnable() {
      @Override
      public void run() {
        CameraUiState current = delegate;
        if (current != null) {
          current.setPortrait(visible);
        }
      }
    });
  }

  @Override
  public void onServiceInfoUpdated(final RecordingMode mode) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onServiceInfoUpdated(mode);
        }
      }
    });
  }

  @Override
  public void onMessage(final String message) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onMessage(message);
        }
      }
    });
  }

  /**
   * Like the other broadcasts, the reset reaches listeners asynchronously. Events posted before it
   * are still delivered before it.
   */
  @Override
  public void onReset() {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onReset();
        }
      }
    });
  }

  @Override
  public void onActiveChannelChanged(final ChannelConfig config) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onActiveChannelChanged(config);
        }
      }
    });
  }

  @Override
  public void onQualityChanged(final int index) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onQualityChanged(index);
        }
      }
    });
  }

  @Override
  public void onNetworkChanged(final boolean connected) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onNetworkChanged(connected);
        }
      }
    });
  }

  @Override
  public void onMetadataStateChanged() {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onMetadataStateChanged();
        }
      }
    });
  }

  @Override
  public void onUserProfileUpdated() {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onUserProfileUpdated();
        }
      }
    });
  }

  /**
   * Both strings reach the listeners in map iteration order, which ConcurrentHashMap does not tie
   * to registration order.
   */
  @Override
  public void onBeFirstEvent(final String title, final String info) {
    post(new Runnable() {
      @Override
      public void run() {
        for (app.events.Callback listener : (Collection<app.events.Callback>) listeners.values()) {
          listener.onBeFirstEvent(title, info);
        }
      }
    });
  }
}
