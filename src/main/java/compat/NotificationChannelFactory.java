package compat;

import android.app.NotificationChannel;

/**
 * Makes notification channels (Android 8 and later).
 */
public final class NotificationChannelFactory {

    private NotificationChannelFactory() {}

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
