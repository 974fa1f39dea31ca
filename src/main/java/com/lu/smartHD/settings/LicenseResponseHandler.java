/*
 * Receives the outcome of a regular license submission and reports it on the registration screen.
 * SendLicenseListener builds one per submission, capturing the player, device name, key and an
 * application context. onLicenseResult logs the reply and posts showLicenseResult to the main
 * looper, since the callback may arrive on a background thread. On success it clears guest
 * interview mode, shows the key and an active status on the fragment's preferences, reapplies the
 * license configuration, and then shows a result dialog if the fragment is attached.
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

class LicenseResponseHandler implements LicenseSendCallback {

    /**
     * Reached through to update deviceNamePref and licenseStatusPref on the RegistrationFragment
     * it holds.
     */
    final SendLicenseListener sendListener;
    final FullPlayer player;
    final String deviceName;
    final String key;
    final Context context;

     LicenseResponseHandler(SendLicenseListener sendListener, FullPlayer player, String deviceName, String key,
                                   Context context) {
        this.sendListener = sendListener;
         this.player = player;
        this.deviceName = deviceName;
        this.key = key;
        this.context = context;
    }

    /**
     * When the first flag is true, both the device summary and the license status summary are
     * updated before the configuration is reapplied; the dialog below is shown in either case.
     */
    private void showLicenseResult(boolean charged, FullPlayer player, String deviceName, String key, Context context, String msg) {
        if(!charged) {
            player.containsKey(deviceName);
        } else {
            LicenseStore.getInstance().setGuestInterviewMode(false);
            sendListener.fragment.deviceNamePref.setSummary(key);
            sendListener.fragment.licenseStatusPref.setSummary(Strings.licenseActive);
            LicenseUtils.applyConfiguration(player, context, true);
        }


        // Skips the dialog when the fragment is no longer attached, since it needs the fragment's
        // resources and fragment manager.
        if (sendListener.fragment.getActivity()!=null && sendListener.fragment.isAdded()) {
            DialogFragment dialog = ChoiceDialogFragment.newInstance(sendListener.fragment.getResources().getString(Strings.licenseResultTitle),
                    msg, true, false, false,
                    sendListener.fragment.getResources().getString(Strings.ok),
                    sendListener.fragment.getResources().getString(Strings.cancel),
                    257, null);
            // Committing the dialog after the activity saved its state throws
            // IllegalStateException; it is logged rather than allowed to crash the app.
            try {
                dialog.show(sendListener.fragment.getFragmentManager(), "dialog");
            } catch (IllegalStateException e) {
                Logger.error("RegistrationFragment", e.toString());
            }
        }
    }

    /**
     * Logs the reply and posts the UI work to the main looper, because preferences and dialogs may
     * only be touched on the UI thread.
     */
    @Override
    public void onLicenseResult(boolean connected, boolean charged, String msg) {
        Logger.debug("License", "license response:" +connected  +" " + msg );
        // update the ui on the main thread
        new Handler(Looper.getMainLooper()).post(() -> showLicenseResult(connected, player, deviceName, key, context, msg));
    }


}
