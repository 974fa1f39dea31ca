/*
 * Application class that publishes itself through static getters and watches activity lifecycles
 * to remember the screen most recently resumed. Static helpers use that screen to show toasts or
 * to dismiss the progress dialog on its UI thread. On first launch it wipes the default
 * preferences. getAppContext depends on onCreate having set the instance.
 */
package com.lu.smartHD;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.ui.Strings;

public class LUSmartApplication extends Application implements Application.ActivityLifecycleCallbacks{
    private static LUSmartApplication instance = null;
    /**
     * Only read and cleared in this class; hideProgressDialog dismisses it.
     */
    private static ProgressDialog progressDialog=null;
    public static LUSmartApplication getInstance(){
        return instance;
    }
    /**
     * Set on each resume and cleared only when that same activity is destroyed; pausing or
     * stopping leaves it set.
     */
    private static Activity currentActivity = null;
    public static Context getAppContext() {
        return LUSmartApplication.instance.getApplicationContext();
    }
    public static void hideProgressDialog()
    {
        if(progressDialog != null && progressDialog.isShowing()){

            // The dismissal is posted to the UI thread of the tracked screen.
            currentActivity.runOnUiThread(()-> dismissProgressNow());
        }
    }
    private static void dismissProgressNow() {
        // Any exception from dismiss still clears the field, so a later hide does nothing.
        try{
           progressDialog.dismiss();
           progressDialog=null;
        }catch(Exception e){
            progressDialog=null;
        }
    }

    /**
     * Tells the user on the screen in front that this device has no licence.
     */
    public static void handleUnlicensed() {
        if (currentActivity != null) {
            Toast.makeText(currentActivity, Strings.licenseMissing, Toast.LENGTH_LONG).show();
        }
    }

    public void initFirstLaunchPrefs(){

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // When the flag is missing, every stored preference is cleared before the flag is written,
        // so later launches skip this.
        if (!prefs.getBoolean("first_launch_done", false)) {

            // clear old prefs
        prefs.edit().clear().apply();

        // set first launch flag
        prefs.edit().putBoolean("first_launch_done", true).apply();
    }
}

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppContext works for code that runs later.
        instance = this;

        initFirstLaunchPrefs();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity=activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
     // Clears only when the destroyed screen is the tracked one, so a newer resumed screen is not
     // forgotten when an older one dies.
     if(activity==currentActivity)
     {
         currentActivity=null;
     }
    }
}
