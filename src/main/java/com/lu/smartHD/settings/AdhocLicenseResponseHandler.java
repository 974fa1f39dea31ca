/*
 * Receives the outcome of an ad hoc license submission and shows it to the user. SendAdhocListener
 * builds one per submission, capturing the player, device name, key and an application context.
 * onLicenseResult may arrive off the UI thread, so it logs the reply and posts
 * showAdhocLicenseResult to the main looper. That method updates license state and the
 * registration screen's device summary through the fragment held by the listener, then opens a
 * result dialog if the fragment is still attached.
 */
package com.lu.smartHD.settings;

import licensing.LicenseSendCallback;

import app.player.FullPlayer;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.dialogs.ChoiceDialogFragment;
import licensing.LicenseUtils;
import app.log.Logger;
import licensing.LicenseStore;
import app.ui.Strings;

class AdhocLicenseResponseHandler implements LicenseSendCallback {

    /**
     * Gives access to the RegistrationFragment whose preferences and resources the result is shown
     * with.
     */
    final SendAdhocListener sendListener;
    final FullPlayer player;
    final String deviceName;
    final String key;
    final Context context;

    AdhocLicenseResponseHandler(SendAdhocListener sendListener, FullPlayer player, String deviceName, String key,
                                   Context context) {
        this.sendListener = sendListener;
        this.player = player;
        this.deviceName = deviceName;
        this.key = key;
        this.context = context;
    }

    /**
     * When the first flag is true, guest interview mode is switched off, the submitted key becomes
     * the device summary and the license configuration is reapplied.
     */
    private void showAdhocLicenseResult(boolean charged, FullPlayer player, String deviceName, String key, Context context, String msg) {
        if(!charged) {
            player.containsKey(deviceName);
        } else {
            LicenseStore.getInstance().setGuestInterviewMode(false);
            sendListener.fragment.deviceNamePref.setSummary(key);
            LicenseUtils.applyConfiguration(player, context, true);
        }

        // The dialog needs an attached fragment for its resources and fragment manager; if the
        // fragment was detached before the posted task ran, the state changes above still happen
        // but nothing is shown.
        if (sendListener.fragment.getActivity()!=null && sendListener.fragment.isAdded()) {
            DialogFragment dialog = ChoiceDialogFragment.newInstance(sendListener.fragment.getResources().getString(Strings.licenseResultTitle),
                    msg, true, false, false,
                    sendListener.fragment.getResources().getString(Strings.ok),
                    sendListener.fragment.getResources().getString(Strings.cancel),
                    257, null);
            // show commits a fragment transaction, which throws IllegalStateException once the
            // activity has saved its state; the error is logged and the dialog dropped instead of
            // crashing.
            try {
                dialog.show(sendListener.fragment.getFragmentManager(), "dialog");
            } catch (IllegalStateException e1) {
                Logger.error("RegistrationFragment", e1.toString());
            }
        }
    }

    /**
     * Logs connected and msg, then hands off to the main thread because preference and dialog
     * calls must run on the UI thread.
     */
    @Override
    public void onLicenseResult(boolean connected, boolean charged, String msg) {
        Logger.debug("License", "license response:" +connected  +" " + msg );
        // update the ui on the main thread
        new Handler(Looper.getMainLooper()).post(() -> showAdhocLicenseResult(connected, player, deviceName, key, context, msg));
    }

}
