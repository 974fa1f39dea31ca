/*
 * Builds the registration settings screen and keeps its summaries in step with stored preferences
 * and the player's license state. onCreate loads the preference layout, fills summaries from
 * default SharedPreferences and wires click handlers; the send license and ad hoc dialog
 * preferences get listeners holding this fragment, so their response handlers can later set
 * deviceNamePref and licenseStatusPref directly. onStart asks SettingsActivity for the player,
 * installs this fragment as its policy and sets the status summary from the service state. onStop
 * sets the policy back to null.
 */
package com.lu.smartHD.settings;

import licensing.LicenseStateListener;
import licensing.LicenseType;

import app.player.SettingsStore;
import app.player.FullPlayer;
import app.player.ObserverRegistry;

import app.dialogs.ChoiceDialogFragment;
import licensing.LicenseStore;
import licensing.LicenseUtils;
import app.log.Logger;
import app.ui.Strings;
import app.ui.Theme;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lu.smartHD.LUSmartApplication;
import com.lu.smartHD.customs.LicenseDialogPreference;

import java.util.Objects;

public class RegistrationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        LicenseStateListener {
    /**
     * Package-private so the license response handlers can set their summaries after a successful
     * submission.
     */
    Preference deviceNamePref;
    Preference inventoryNamePref;
    Preference licenseStatusPref;
    Preference guestInterviewPref, defaultConfigPref;

    /**
     * Left empty; the status summary is set by LicenseResponseHandler and by the service check in
     * onStart.
     */
    @Override
    public void onLicenseActivated() {
    }

    /**
     * Keeps the inventory summary current after the initial value onCreate reads from preferences.
     */
    @Override
    public void onInventoryNameChanged(String name) {
        inventoryNamePref.setSummary(name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(Theme.registrationPreferences);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LUSmartApplication.getAppContext());
        deviceNamePref = findPreference("deviceName");
        deviceNamePref.setOnPreferenceChangeListener(this);
        // A non-empty deviceAlias wins over deviceName for display; for example deviceName "cam1"
        // with alias "Studio" shows "Studio", and with neither stored the summary reads "Not
        // Registered".
        String summary = sharedPreferences.getString("deviceName", "Not Registered");
        if(!sharedPreferences.getString("deviceAlias","").isEmpty()) summary=sharedPreferences.getString("deviceAlias", "Not Registered");
        deviceNamePref.setSummary(summary);

        inventoryNamePref = findPreference("inventoryName");
        String inventoryName = sharedPreferences.getString("inventoryName", "Unknown");
        inventoryNamePref.setSummary(inventoryName);
        guestInterviewPref = findPreference("enableGuestInterviewMode");
        guestInterviewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Toggles the license type: with guest interview mode on it switches to REGULAR,
                // otherwise to GUEST_INTERVIEW, then reapplies the configuration using the
                // activity's player.
                LicenseUtils.setLicenseType(LicenseStore.getInstance().isGuestInterviewMode()? LicenseType.REGULAR: LicenseType.GUEST_INTERVIEW);
                LicenseUtils.applyConfiguration(((SettingsActivity) getActivity()).getSdkApi(), getActivity(), false);
                return true;
            }
        });
        defaultConfigPref = findPreference("enableDefaultConfiguration");
        defaultConfigPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the persisted flag and hands it to setDefaultConfiguration; the
                // configuration is reapplied only when the flag is true.
                final boolean status = sharedPreferences.getBoolean("enableDefaultConfiguration",false);
                LicenseUtils.setDefaultConfiguration(((SettingsActivity) getActivity()).getSdkApi(), status);
                if(status) LicenseUtils.applyConfiguration(((SettingsActivity) getActivity()).getSdkApi(), getActivity(), false);
                return true;
            }
        });
        licenseStatusPref = findPreference("licenseStatus");
        licenseStatusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled; the status row is display only.
                return true;
            }
        });
        ((LicenseDialogPreference)findPreference("sendLicense"))
                .setListener(new SendLicenseListener(this, sharedPreferences));
        ((LicenseDialogPreference)findPreference("sendAdhoc"))
                .setListener(new SendAdhocListener(this, sharedPreferences));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the device name is validated here; any other preference reaching this listener is
        // refused by the final return false.
        if (preference.equals(deviceNamePref)) {
            final String newName = (String) newValue;
            SettingsStore sdkApi = ((SettingsActivity) getActivity()).getSdkApi();
            // Without a bound player the name cannot be checked, so the change is refused and the
            // old value stays stored.
            if (sdkApi == null) {
                Logger.error("SettingsActivity", "sdk not available");
                return false;
            } else {
                // containsKey decides acceptance: a rejected name opens a dialog and falls through
                // to return false, so nothing is persisted; an accepted name updates the summary,
                // and returning true lets the framework store it.
                if (!sdkApi.containsKey(newName)) {
                    DialogFragment dialog=ChoiceDialogFragment.newInstance(getResources().getString(Strings.nameRejectedTitle),
                            getResources().getString(Strings.nameRejectedMessage), true, false, false,
                            getResources().getString(Strings.ok),getResources().getString(Strings.cancel),
                            257, null);
                    dialog.show(getFragmentManager(), "dialog");

                } else {
                    deviceNamePref.setSummary(newName);
                    return true;
                }
            }
        }
        // by default dont update the preference
        return false;
    }
    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // requireNonNull throws at once if the activity has no support action bar.
        Objects.requireNonNull(actionBar).setTitle(Strings.registrationTitle);
        // listen when new sdk available
        ((SettingsActivity) getActivity()).setSdkListener(new SettingsActivity.SdkAvailableListener() {
            @Override
            public void onSdkAvailable(FullPlayer sdkapi) {
                // setSdkListener calls this immediately when the player is already bound, and
                // SettingsActivity calls it again on later binds and active channel changes, so
                // the summaries are recomputed each time.
                sdkapi.setPolicy(RegistrationFragment.this);
                // OFFLINE, NONE and CHECK_LICENSE give no answer yet, so the status is unknown;
                // ONLINE_NO_LICENSE also resets the device summary; every other service value
                // counts as an active license. The return and the breaks have the same effect
                // here.
                switch (sdkapi.getService()) {
                    case OFFLINE:
                    case NONE:
                    case CHECK_LICENSE:
                        licenseStatusPref.setSummary(Strings.licenseUnknown);
                        break;
                    case ONLINE_NO_LICENSE:
                        licenseStatusPref.setSummary(Strings.licenseMissing);
                        deviceNamePref.setSummary("Not Registered");
                        return;
                    default:
                        licenseStatusPref.setSummary(Strings.licenseActive);
                }
            }

        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Setting the policy to null undoes setPolicy(this) from onStart; if no player is bound
        // there is nothing to clear and only an error is logged.
        ObserverRegistry sdkApi = ((SettingsActivity) getActivity()).getSdkApi();
        if (sdkApi != null) {
            // remove listener
            Logger.debug("SettingsActivity", "removed inventorynameListener");
            sdkApi.setPolicy(null);
        } else {
            Logger.error("SettingsActivity", "can not" +
                    "remove inventorynameListener");
        }
    }

}
