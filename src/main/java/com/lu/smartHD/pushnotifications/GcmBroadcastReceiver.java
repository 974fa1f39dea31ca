/*
 * Handles only broadcasts whose action is the BE_FIRST string, reading the notification's title,
 * second info line and code from the intent extras. When the topmost running task shows an
 * activity whose class name contains the app's package, it starts LiveUSdkService in the
 * foreground and, if a binder for that service is already available, passes the three values to
 * it. Otherwise it starts SplashScreenActivity in a new task with the same three extras plus a
 * true flag under notificationReceivedKey.
 */
package com.lu.smartHD.pushnotifications;

import app.log.Logger;
import app.player.FullPlayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.lu.smartHD.SplashScreenActivity;
import com.lu.smartHD.sdk.service.LiveUSdkService;

import java.util.List;

/**
 Intercepts the BE_FIRST push notification broadcast.
 If an activity of the app is on top the notification is handed to LiveUSdkService, else SplashScreenActivity will be launched
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public static String logTag = "BEFIRST_Broadcast";
    public static String beFirstAction = "com.lu.smartHD.pushnotification.BE_FIRST";
    /**
     * Key of the boolean extra that is set to true on the splash-screen intent, so the started
     * activity can tell it was opened by a notification.
     */
    public static String notificationReceivedKey = "notificationReceivedExtra";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.debug(logTag,"On receive");

        String action = intent.getAction();
        if (beFirstAction.equals(action))
        {
            //retrieve activity
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the topmost running task is requested; the list may be empty.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            Logger.debug(logTag,"CURRENT Activity ::"
                    + (taskInfo.isEmpty() ? "none" : taskInfo.get(0).topActivity.getClassName()));

            // An empty task list, or a top activity whose class name lacks the app's package,
            // takes the splash-screen branch.
            if(!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getClassName().contains("com.lu.smartHD")){

                Intent serviceIntent = new Intent(context, LiveUSdkService.class);
                //start the sdk service first
                serviceIntent.putExtra("extra_bundle_id", "com.lu.smartHD");
                ContextCompat.startForegroundService(context,serviceIntent);

                // peekService returns a binder only when the service is already bound; otherwise
                // it returns null and the event is not delivered on this broadcast.
                IBinder boundService = peekService(context, serviceIntent);
                if(boundService != null){
                    LiveUSdkService.LocalBinder binder = (LiveUSdkService.LocalBinder) boundService;
                    FullPlayer liveUSdkService = binder.getService();

                    // Requires the intent to carry extras; a missing key gives a null string,
                    // which is passed on as is.
                    liveUSdkService.onBeFirstEvent( intent.getExtras().getString("showInfoTitle") ,
                            intent.getExtras().getString("showInfo2"),
                            intent.getExtras().getString("notificationCode"));
                }

            }else {
                Logger.debug(logTag,"should start activity");
                Intent activityIntent = new Intent(context, SplashScreenActivity.class);
                activityIntent.putExtra("showInfoTitle", intent.getExtras().getString("showInfoTitle"));
                activityIntent.putExtra("showInfo2", intent.getExtras().getString("showInfo2"));
                activityIntent.putExtra("notificationCode", intent.getExtras().getString("notificationCode"));
                activityIntent.putExtra(notificationReceivedKey, true);
                // A receiver's context is not an activity, so the new-task flag is needed to start
                // one from here.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }

        }
    }

}
