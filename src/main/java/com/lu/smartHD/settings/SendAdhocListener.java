/*
 * Handles the submit of the ad hoc license dialog. On the calling thread it fetches the player
 * from SettingsActivity, sets the license type to REGULAR, reads the stored device name and passes
 * the key and count to the player. The rest runs on a new single-thread executor, where an
 * AdhocLicenseResponseHandler is built around the same values. If no player is bound, the
 * submission is ignored.
 */
package com.lu.smartHD.settings;

import licensing.LicenseType;

import app.player.FullPlayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.lu.smartHD.customs.LicenseDialogPreference;

import java.util.concurrent.Executors;

import licensing.LicenseUtils;

class SendAdhocListener implements LicenseDialogPreference.LicenseSubmitListener{
    /**
     * Shared with AdhocLicenseResponseHandler, which reaches the fragment's preferences through
     * this field.
     */
    final RegistrationFragment fragment;
    final SharedPreferences preferences;

    SendAdhocListener(RegistrationFragment fragment, SharedPreferences preferences) {
        this.fragment = fragment;
        this.preferences = preferences;
    }

    private void submitAdhocLicense(FullPlayer player, String deviceName, String key, Context context) {
        player.removeObserver(new AdhocLicenseResponseHandler(this, player, deviceName, key, context));
    }
    @Override
    public void onSubmit(String key, String count) {
        FullPlayer player = ((SettingsActivity) fragment.getActivity()).getSdkApi();
        // Without a bound player nothing is sent and the dialog input is dropped silently.
        if (player == null) return;
        LicenseUtils.setLicenseType(LicenseType.REGULAR);
        String deviceName = preferences.getString("deviceName", "");
        player.containsKey(key);
        player.setToken(count);
        // Everything the background task needs is read here, on the calling thread, and captured
        // by the lambda.
        Context context = fragment.getActivity().getApplicationContext();
        // do on background thread
        Executors.newSingleThreadExecutor().execute(() -> submitAdhocLicense(player, deviceName, key, context));
    }
}
