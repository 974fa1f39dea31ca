/*
 * Handles the submit of the regular license dialog. On the calling thread it fetches the player
 * from SettingsActivity, sets the license type to REGULAR, reads the stored device name and passes
 * the key and zone id to the player. It then registers a LicenseResponseHandler as an observer
 * from a new single-thread executor, so the reply is reported through that handler. If no player
 * is bound, the submission is ignored.
 */
package com.lu.smartHD.settings;

import licensing.LicenseType;

import app.player.FullPlayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.lu.smartHD.customs.LicenseDialogPreference;

import java.util.concurrent.Executors;

import licensing.LicenseUtils;

class SendLicenseListener implements LicenseDialogPreference.LicenseSubmitListener{
    /**
     * Shared with LicenseResponseHandler, which updates the fragment's preferences through this
     * field.
     */
    final RegistrationFragment fragment;
    final SharedPreferences preferences;

    SendLicenseListener(RegistrationFragment fragment, SharedPreferences preferences) {
        this.fragment = fragment;
        this.preferences = preferences;
    }

    private void submitLicense(FullPlayer player, String deviceName, String key, Context context) {
        // The handler captures the values read in onSubmit so the reply can be shown without
        // reading them again.
        player.addObserver(new LicenseResponseHandler(this, player, deviceName, key, context));
    }
    @Override
    public void onSubmit(String key, String zoneID) {

        FullPlayer player = ((SettingsActivity) fragment.getActivity()).getSdkApi();
        // With no bound player the submission is dropped without any message.
        if (player == null) return;
        LicenseUtils.setLicenseType(LicenseType.REGULAR);
        String deviceName = preferences.getString("deviceName", "");
        player.containsKey(key);
        // The zone id from the dialog is set as the player's region before the background step
        // runs.
        player.setRegion(zoneID);
        Context context = fragment.getActivity().getApplicationContext();

        // do on background thread
        Executors.newSingleThreadExecutor().execute(() -> submitLicense(player, deviceName, key, context));
    }
}
