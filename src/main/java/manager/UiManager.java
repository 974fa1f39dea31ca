package manager;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

import app.events.Callback;
import app.player.FullPlayer;

/**
 * Keeps a screen in step with the service it is bound to. A screen registers under its tag; with
 * relaunch set, a restart of the service core starts the app again from its launcher screen and
 * closes the registered one; with close set, the screen is closed when the service disconnects.
 * Registering a tag again replaces the earlier registration; with neither flag it just ends it.
 */
public class UiManager {

    private static final UiManager instance = new UiManager();

    public static UiManager getInstance() {
        return instance;
    }

    public void register(final String tag, Activity activity, FullPlayer player, final boolean relaunch,
                         final boolean close) {
        final WeakReference<Activity> screen = new WeakReference<>(activity);
        Callback callback = new Callback() {
            @Override
            public String getKey() {
                return tag;
            }

            @Override
            public void onReset() {
                Activity activity = screen.get();
                if (relaunch && activity != null) {
                    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(launch);
                    }
                    activity.finish();
                }
            }

            @Override
            public void onDisconnected() {
                Activity activity = screen.get();
                if (close && activity != null) {
                    activity.finish();
                }
            }
        };
        if (relaunch || close) {
            player.addCallback(callback);
        } else {
            player.removeCallback(callback);
        }
    }
}
