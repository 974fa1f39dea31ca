/*
 * Base activity that starts and binds the live service in onStart, registers its dialog callback
 * with the service, and removes the callback, closes the session and unbinds in onStop. The
 * service uses that callback to request alert and confirm dialogs, which appear only while the
 * activity is resumed. Clicks on those dialogs come back through the choice listener methods and
 * are routed by dialog id to service calls. Subclasses implement onServiceReady, which runs once
 * both the binding and a resume have happened, and again on each later resume while still bound.
 */
package app.ui;

import app.analytics.Analytics;
import app.events.Callback;
import app.dialogs.ChoiceDialogFragment;
import app.dialogs.DialogChoiceListener;
import app.log.Logger;
import app.player.FullPlayer;
import app.upload.UploadItem;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lu.smartHD.sdk.service.LiveUSdkService;

public abstract class SmartBaseActivity extends AppCompatActivity implements DialogChoiceListener {
    /**
     * True only between the end of onResume and onPause; the dialog methods drop requests while it
     * is false instead of queuing them.
     */
    protected boolean resumed;
    /**
     * Text of the latest confirm dialog, read when a positive click with id 261 arrives; a newer
     * confirm overwrites it, so the click always confirms the most recent text.
     */
    private String pendingMessage = "";

    /**
     * A subclass may clear this before onStart to skip binding; startLiveService sets it back to
     * true, so onStop then unbinds.
     */
    protected boolean autoBind = true;

    protected Callback getDataCallback() {
        return dataCallback;
    }

    /**
     * Uses choice id -1, which matches no case in onPositiveClicked, so its button only dismisses
     * the dialog.
     */
    protected void showAlertDialog(String title, String message) {
        if (resumed) {
            DialogFragment dialog = ChoiceDialogFragment.newInstance(title, message,
                    true,
                    false,
                    false,
                    getResources().getString(Strings.dialog_positive), "", -1, this);
            // Only one dialog is kept under the shared tag: an older one of either kind is
            // dismissed before the new one is shown.
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null && prev instanceof DialogFragment) {
                ((DialogFragment) prev).dismiss();
            }
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    protected void showConfirmDialog(String message) {
        if (resumed) {
            pendingMessage = message;
            // The title is formatted with the message. Id 261 routes the positive click to
            // confirmVirtualChannel with pendingMessage.
            DialogFragment dialog = ChoiceDialogFragment.newInstance(getString(Strings.confirm_title, message),
                    getString(Strings.confirm_message),
                    true,
                    true,
                    false,
                    getString(Strings.dialog_positive),
                    getString(Strings.dialog_negative), 261, this);

            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null && prev instanceof DialogFragment) {
                ((DialogFragment) prev).dismiss();
            }
            dialog.show(getFragmentManager(),  "dialog");
        }
    }

    /**
     * The callback actually registered on connect; onStop checks it to decide whether a removal is
     * needed.
     */
    private Callback serviceData;
    protected FullPlayer service;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's LocalBinder; a binder of any other type would
            // throw ClassCastException here.
            LiveUSdkService.LocalBinder binder = (LiveUSdkService.LocalBinder) service;
            SmartBaseActivity.this.service = binder.getService();
            serviceData = getDataCallback();
            if (serviceData != null) SmartBaseActivity.this.service.addCallback(serviceData);
            // resumeSession runs on every connection and is paired with closeSession in onStop.
            SmartBaseActivity.this.service.resumeSession();
            // If the activity is not resumed yet, onResume makes this call instead, because by
            // then service is set.
            if (resumed) onServiceReady();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the reference. Because service is null afterwards, onStop skips removing
            // the callback and closing the session.
            SmartBaseActivity.this.service = null;
        }
    };

    protected void startLiveService() {
        autoBind = true;

        Intent intent = new Intent(getApplicationContext(), LiveUSdkService.class);
        intent.putExtra("extra_bundle_id", "com.lu.smartHD");
        // The service is started from the application context so it keeps running after unbind
        // until it is stopped. Binding with BIND_AUTO_CREATE also creates it if it is not already
        // running.
        ContextCompat.startForegroundService(getApplicationContext(), intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Passed to startUpload when the dialog with id 262 is confirmed; whatever it holds at that
     * moment, including null, is what is passed.
     */
    UploadItem appHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Created here, before onStart can bind, so getDataCallback returns it by the time
        // onServiceConnected registers it.
        dataCallback = new Callback() {
            @Override
            public void showPopup(boolean cancelable, String title, String message) {
                showAlertDialog(title, message);
            }

            @Override
            public void onMessage(String text) {
                showConfirmDialog(text);
            }

            @Override
            public String getKey() {
                return "SmartBaseActivity";
            }
        };
    }

    private Callback dataCallback;

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (service != null) onServiceReady();
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (autoBind) startLiveService();
    }

    @Override
    protected void onStop() {
        // Hands the callback over through removeCallback and closes the session before unbinding,
        // while the reference is still valid.
        if (service != null) {
            // Removal calls getDataCallback() again, so an override must return the same instance
            // every time for the removed callback to be the one that was added.
            if (serviceData != null) service.removeCallback(getDataCallback());
            service.closeSession();
            service = null;
        }
        // Unbinds only when this activity bound the service, either in onStart or through
        // startLiveService.
        if (autoBind) unbindService(serviceConnection);
        super.onStop();
    }

    @Override
    public void onChoiceSelected(int choiceId, int choice) {
        // Answers that arrive after onStop, when service is null, are dropped.
        if (service == null) return;

        // Example: a choice dialog with id 260 where item 2 is picked calls setAudioSource(2).
        if (choiceId == 260) {
            service.setAudioSource(choice);
        }
    }

    @Override
    public void onNegativeClicked(int choiceId) {
        if (choiceId == 303) {
            service.declineBeFirstEvent();
        }
        Logger.d("FragmentAlertDialog", "Negative click!");
    }

    @Override
    public void onPositiveClicked(int choiceId) {
        if (service == null) return;
        switch (choiceId) {
            // Routes by dialog id: 261 is the confirm dialog, 262 confirms an upload and 303
            // accepts the be-first event. Any other id, such as -1 from alert dialogs, does
            // nothing.
            case 261: {
                service.confirmVirtualChannel(pendingMessage);
                break;
            }
            case 262: {
                // Analytics is notified before the upload starts.
                Analytics.getInstance().onConfirmed();
                service.startUpload(appHelper);
                break;
            }
            case 303: {
                service.acceptBeFirstEvent();
                break;
            }
        }
    }

    /**
     * Called from onServiceConnected when the activity is already resumed, and from onResume
     * whenever service is bound, so it can run more than once for one binding.
     */
    protected abstract void onServiceReady();

}
