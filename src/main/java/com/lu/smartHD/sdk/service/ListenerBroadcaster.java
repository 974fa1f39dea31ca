package com.lu.smartHD.sdk.service;

import app.events.Callback;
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
 * listeners. onActiveChanged and onVisibilityChanged are the exceptions: they go only to the
 * delegate.
 */
public class ListenerBroadcaster extends Handler implements Callback, CameraUiState {
  /**
   * Keyed by getKey(), so adding a second listener with the same key replaces the first.
   * ConcurrentHashMap lets listeners be added or removed from other threads while a posted
   * runnable iterates, without ConcurrentModificationException. It rejects null keys, so a
   * listener whose getKey() returns null makes put and remove throw NullPointerException.
   */
  Map listeners = new ConcurrentHashMap();

  void setDelegate(CameraUiState uiState) {
    delegate = uiState;
  }

  CameraUiState delegate;

  /**
   * Removal is by key, so it drops whichever listener currently holds that key, not necessarily
   * this instance.
   */
  void removeListener(Callback listener) {
    listeners.remove(listener.getKey());
  }

  void addListener(Callback listener) {
    listeners.put(listener.getKey(), listener);
  }

  @Override
  public String getKey() {
    // A null key means this broadcaster can never be stored in a ConcurrentHashMap keyed like the
    // listeners map.
    return null;
  }

  @Override
  public void onStateChanged(final RouteState state, final int value) {
    // Listeners are read when the runnable runs, not when the event is posted. A listener added
    // between post and run still receives the event. Events posted from one thread keep their
    // order because the handler queue is first in, first out.
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onStateChanged(state, value);
        }
      }
    });
  }

  @Override
  public void onCodeReceived(final int code) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onCodeReceived(code);
        }
      }
    });
  }

  @Override
  public void onStarted() {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onStarted();
        }
      }
    });
  }

  @Override
  public void onProgress(final int progress) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onProgress(progress);
        }
      }
    });
  }

  @Override
  public void onEnabledChanged(final boolean enabled) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onEnabledChanged(enabled);
        }
      }
    });
  }

  @Override
  public void onItemsChanged(final Set items) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onItemsChanged(items);
        }
      }
    });
  }

  @Override
  public void onLevelChanged(final int level) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onLevelChanged(level);
        }
      }
    });
  }

  @Override
  public void onStopped() {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onStopped();
        }
      }
    });
  }

  @Override
  public void onActiveChanged(final boolean active) {
    post(new Runnable() {
      @Override
      public void run() {
        // The delegate is read once into a local, so a setDelegate(null) between the null check
        // and the call cannot cause a NullPointerException here.
        CameraUiState current = delegate;
        if (current != null) {
          current.onActiveChanged(active);
        }
      }
    });
  }

  @Override
  public void onUploadItem(final UploadItem item) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onUploadItem(item);
        }
      }
    });
  }

  @Override
  public void onAlert(final ChannelConfig config) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onAlert(config);
        }
      }
    });
  }

  @Override
  public void onConnected() {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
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
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onDisconnected();
        }
      }
    });
  }

  @Override
  public void onCountChanged(final int count) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onCountChanged(count);
        }
      }
    });
  }

  @Override
  public void onModeChanged(final boolean enabled, final int mode) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onModeChanged(enabled, mode);
        }
      }
    });
  }

  @Override
  public void onCredentialsChanged(final boolean valid, final String name, final String value) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onCredentialsChanged(valid, name, value);
        }
      }
    });
  }

  @Override
  public void onValueChanged(final int value) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onValueChanged(value);
        }
      }
    });
  }

  @Override
  public void onStatusUpdated(final Status status) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onStatusUpdated(status);
        }
      }
    });
  }

  @Override
  public void onVisibilityChanged(final boolean visible) {
    post(new Runnable() {
      @Override
      public void run() {
        CameraUiState current = delegate;
        if (current != null) {
          current.onVisibilityChanged(visible);
        }
      }
    });
  }

  @Override
  public void onRecordingModeChanged(final RecordingMode mode) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onRecordingModeChanged(mode);
        }
      }
    });
  }

  @Override
  public void onMessage(final String message) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onMessage(message);
        }
      }
    });
  }

  @Override
  public void onReset() {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onReset();
        }
      }
    });
  }

  @Override
  public void onChannelConfigChanged(final ChannelConfig config) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onChannelConfigChanged(config);
        }
      }
    });
  }

  @Override
  public void onIndexChanged(final int index) {
    post(new Runnable() {
      @Override
      public void run() {
        for (Callback listener : (Collection<Callback>) listeners.values()) {
          listener.onIndexChanged(index);
        }
      }
    });
  }
}
