/*
 * Base screen that starts and binds LiveUSdkService and keeps the bound FullPlayer under three
 * alias fields. It turns service events into dialogs and sends the dialog answers back to the
 * service. onCreate builds the handler and the default callbacks. onStart posts a delayed start
 * and bind. onServiceConnected stores the player, registers the callbacks, resumes the session and
 * then calls the onServiceBound hook. onStop reverses this and unbinds. Dialog ids tie each show
 * method to its case in onPositiveClicked: 261 confirm, 262 upload, 303 "be first". Every dialog
 * is shown under the tag "dialog", so a new one replaces the one before.
 */
package com.lu.smartHD;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.events.Callback;
import app.dialogs.ChoiceDialogFragment;
import app.dialogs.DialogChoiceListener;
import app.player.FullPlayer;
import app.upload.UploadItem;
import app.ui.Strings;
import app.analytics.Analytics;
import app.log.Logger;

import com.lu.smartHD.sdk.service.LiveUSdkService;

public abstract class BaseActivity extends AppCompatActivity implements DialogChoiceListener {

    /**
     * Set when the service connects and cleared when it disconnects; each click handler checks it
     * for null before calling it.
     */
    protected FullPlayer sdkService;
    /** The same service under the names the screens use for it. */
    protected FullPlayer sdkApi, playlistEditor;
    /** attached: the service is bound; isStarted: between onStart and onStop. */
    protected boolean resumed, attached, isStarted;

    /**
     * Built in onCreate. A subclass can override getDefaultCallbacks to return other callbacks, or
     * null so that nothing is registered.
     */
    private Callback defaultCallbacks;
    /**
     * Starts true, so onStart starts the service. When a subclass clears it, onStart skips the
     * start and onStop skips the unbind.
     */
    protected boolean serviceRequested = true;

    /**
     * The callbacks registered on the last connect; a non-null value tells onStop there is
     * something to remove.
     */
    private Callback boundCallbacks;
    protected Callback getDefaultCallbacks() {
        return defaultCallbacks;
    }

    /**
     * Runs after every connect, and again on each resume while the service reference is held, so
     * overrides must tolerate repeated calls.
     */
    protected void onServiceBound() {}

    /** Runs the bound hook again after the current message when the service is already bound. */
    protected void onSdkServiceBound2Deferred() {
        if (sdkService != null) handler.post(this::onServiceBound);
    }

    /** A text from the service that asks nothing back. */
    protected void showNotice(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }


    /**
     * Dropped, not queued, when the screen is not resumed. Its single button has id -1, which
     * matches no case in the click handlers, so pressing it only closes the dialog.
     */
    protected void showErrorDialog(String title, String text){
        if (resumed) {
            DialogFragment alert = ChoiceDialogFragment.newInstance(
                    title, text, true, false, false,
                    getResources().getString(Strings.v0),  "",
                    -1, this);
            // Dismiss the previous dialog
            Fragment prevDialog = getFragmentManager().findFragmentByTag("dialog");
            // Dismissing whatever sits under the "dialog" tag keeps one of these dialogs on screen
            // at a time; an unanswered older dialog is lost.
            if (prevDialog != null && prevDialog instanceof DialogFragment) {
                ((DialogFragment) prevDialog).dismiss();
            }
            // Make the transaction
            alert.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Holds the text of the latest confirm dialog so that a positive click on id 261 can pass it
     * to the service; a newer dialog overwrites it.
     */
    private String pendingText = "";

    protected void showConfirmDialog(String text){
        if (resumed) {
            pendingText = text;
            DialogFragment alert = ChoiceDialogFragment.newInstance(
                    getString(Strings.B, text), getString(Strings.A), true, true, false,
                    getString(Strings.v0), getString(Strings.q),
                    261, this);
            // Dismiss the previous dialog
            Fragment prevDialog = getFragmentManager().findFragmentByTag("dialog");
            if (prevDialog != null && prevDialog instanceof DialogFragment) {
                ((DialogFragment) prevDialog).dismiss();
            }
            // Make the transaction
            alert.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Same role as pendingText for upload dialogs (id 262); read by onPositiveClicked.
     */
    UploadItem pendingItem;
    /**
     * item must be non-null, because its file name is put into the message before anything else
     * happens.
     */
    protected void showItemDialog(UploadItem item){
        if (resumed) {
            pendingItem = item;
            DialogFragment alert = ChoiceDialogFragment.newInstance(
                    getString(Strings.M0), getString(Strings.L0, item.getFileName()), true, true, false,
                    getString(Strings.S0), getString(Strings.t0),
                    262, this);
            // Dismiss the previous dialog
            Fragment prevDialog = getFragmentManager().findFragmentByTag("dialog");
            if (prevDialog != null && prevDialog instanceof DialogFragment) {
                ((DialogFragment) prevDialog).dismiss();
            }
            // Make the transaction
            alert.show(getFragmentManager(), "dialog");
        }
    }

    /** Asks whether to take a "be first" event: positive accepts it, negative declines (id 303). */
    protected void showBeFirstDialog(String title, String info) {
        // When the screen is not resumed, no dialog appears, so the service gets neither an accept
        // nor a decline.
        if (resumed) {
            DialogFragment alert = ChoiceDialogFragment.newInstance(title, info, true, true, false,
                    getString(Strings.v0), getString(Strings.q), 303, this);
            Fragment prevDialog = getFragmentManager().findFragmentByTag("dialog");
            if (prevDialog != null && prevDialog instanceof DialogFragment) {
                ((DialogFragment) prevDialog).dismiss();
            }
            alert.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Shows at most once per versionName and, unlike the other dialogs, does not check resumed.
     * Example: the stored value is "" on first run and the version is "2.1". They differ, so "2.1"
     * is saved and the dialog shows; the next call returns early.
     */
    protected void showWhatsNewDialog() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String pref_version = prefs.getString("whats_new_version", "");
            if (version.equals(pref_version)) { // No what's new
                return;
            }
            // The version is saved before the dialog is built, so a failure while showing does not
            // bring the dialog back for this version.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("whats_new_version", version).apply();
            DialogFragment alert = ChoiceDialogFragment.newInstance(
                    getString(Strings.R0) + " " + version, getString(Strings.Q0), true, false, false,
                    getResources().getString(Strings.v0),  "",
                    -1, this);
            // Dismiss the previous dialog
            Fragment prevDialog = getFragmentManager().findFragmentByTag("dialog");
            if (prevDialog != null && prevDialog instanceof DialogFragment) {
                ((DialogFragment) prevDialog).dismiss();
            }
            // Make the transaction
            alert.show(getFragmentManager(), "dialog");
        } catch (PackageManager.NameNotFoundException e){
            // Nothing is stored on this path, so the next call tries again.
            e.printStackTrace();
        }
    }


    /**
     * The same connection object is used by the bind in startSdkService and the unbind in onStop.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // The cast holds because the bind intent always targets LiveUSdkService.
            LiveUSdkService.LocalBinder binder = (LiveUSdkService.LocalBinder)service;
            FullPlayer player = binder.getService();
            sdkService = sdkApi = playlistEditor = player;
            attached = true;
            // Asking getDefaultCallbacks at connect time lets a subclass override decide what is
            // registered.
            boundCallbacks = getDefaultCallbacks();
            if (boundCallbacks != null) {
                sdkService.addCallback(boundCallbacks);
            }
            // Paired with closeSession in onStop.
            sdkService.resumeSession();
            // Called last, so the hook sees the fields set and the callbacks registered.
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears all three aliases; the callbacks are not removed here.
            sdkService = sdkApi = playlistEditor = null;
            attached = false;
        }
    };
    /**
     * Created in onCreate, so startSdkService and onSdkServiceBound2Deferred need onCreate to have
     * run.
     */
    private Handler handler;

    /**
     * A negative gpsStatus leaves out the location extra. onStart passes -1; the splash screen
     * passes 0, or 2 once fine location is granted.
     */
    protected void startSdkService(int gpsStatus){
        serviceRequested = true;
        Intent intent = new Intent(getApplicationContext(), LiveUSdkService.class);
        intent.putExtra("extra_bundle_id", "com.lu.smartHD");
        if (gpsStatus >= 0) {
            intent.putExtra("extra_location_setting", gpsStatus);
        }
        // Start and bind run 300 ms later on the handler, unless the activity has stopped
        // meanwhile (onStart posts them again). A start refused in the background throws
        // IllegalStateException, which is logged, and the bind is skipped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isStarted) return;
                try{
                    ContextCompat.startForegroundService(getApplicationContext(), intent);
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE); //Binding to the service!
                } catch (IllegalStateException e) {
                  Logger.error("LuSmartBaseActivity", "APP went to background state before starting SDKservice");
                }
            }
        }, 300);

    }

    @Override
    public void onChoiceSelected(int id, int selected) {

        // With no service, a choice is ignored. Only id 260 is handled: it forwards the chosen
        // index as the audio source.
        if (sdkService == null) return;

        switch (id) {
            case 260:
                sdkService.setAudioSource(selected);
                break;

        }
    }

    @Override
    public void onNegativeClicked(int id) {
        // A decline reaches the service only for id 303 and only when it is bound; the log line
        // runs for every id.
        if(id == 303 && sdkService != null){
            sdkService.declineBeFirstEvent();
        }
        Logger.debug("FragmentAlertDialog", "Negative click!");
    }

    @Override
    public void onPositiveClicked(int id) {
        // A positive answer given while unbound is dropped, including its pending text or item.
        if (sdkService == null) return;

        switch (id) {
            case 261:
                sdkService.confirmVirtualChannel(pendingText);
                break;
            case 262:
                Analytics.getInstance().flush(); // send events now
                sdkService.startUpload(pendingItem);
                break;
            case 303:
                sdkService.acceptBeFirstEvent();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while any screen built on this class is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each callback calls a show method, so service messages appear only while the screen is
        // resumed.
        defaultCallbacks = new Callback(){

            @Override
            public void showPopup(boolean isFatal, String header, String message) {
                showErrorDialog(header, message);
            }

            @Override
            public void onMessage(String text) {
                showConfirmDialog(text);
            }

            @Override
            public void onBeFirstEvent(String title, String info) {
                showBeFirstDialog(title, info);
            }

            @Override
            public String getKey() {
                return "SmartBaseActivity";
            }

        };
        this.handler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed here makes later service messages skip their dialogs until onResume.
        resumed = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the hook again when coming back to a screen that is already bound.
        if (sdkService != null) {
            onServiceBound();
        }
        resumed = true;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before startSdkService so the delayed runnable passes its isStarted check.
        isStarted = true;
        if(serviceRequested) {
            startSdkService(-1);
   }
    }

    @Override
    protected void onStop() {
        // Removing the callbacks and closing the session come before the unbind, while the service
        // is still reachable.
        if (sdkService != null) {
            if (boundCallbacks != null) {
                sdkService.removeCallback(getDefaultCallbacks()); // UNSET THE CALLBACK LISTENER
            }
            sdkService.closeSession();
        }

        if (serviceRequested) {
            // Unbind from the service

            try {
                // Throws IllegalArgumentException when no bind happened, for example when the
                // screen stopped within the 300 ms or the start was refused; the error is only
                // logged.
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e){
                Logger.error("LuSmartBaseActivity", "Service not bound: " + e.toString());
            }
        }
        // sdkService itself is left as it is here; only the flags are reset.
        isStarted = attached = false;
        super.onStop();
    }
}
