/*
 * Shows the network settings: a bonding toggle and general, wifi and mobile bandwidth limits.
 * Current values are read from shared preferences, falling back to bonding on, 8000 general, and
 * 12000 for wifi and mobile. They then become each preference's default value. A change is
 * accepted only while SettingsActivity has an SDK. Limits are sent to the SDK and written to
 * preferences at once. Bonding is only recorded and written, and is passed to the SDK in onStop.
 */
package com.lu.smartHD.settings;

import app.log.Logger;

import app.player.FullPlayer;
import app.player.SettingsStore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Strings;
import app.ui.Theme;

/**
 * This is the Network SettingsFragment.
 */
public class NetworkFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    String TAG = "NetworkFragment";
    /**
     * Fetched in onCreate and fetched again in onStop; onPreferenceChange uses its own local
     * lookup instead.
     */
    FullPlayer sdkApi;

    /**
     * Holds the latest accepted bonding choice until onStop sends it to the SDK.
     */
    Boolean enableBonding;
	int generalBandwidthLimit;
	int wifiBandwidthLimit;
	int mobileBandwidthLimit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdkApi = ((SettingsActivity
		)getActivity()).getSdkApi();
		addPreferencesFromResource(Theme.networkSettings);

		enableBonding = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("enableBonding", true);
		generalBandwidthLimit = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("general_bandwidth_limit", 8000);
		wifiBandwidthLimit = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("wifi_bandwidth_limit", 12000);
		mobileBandwidthLimit = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("mobile_bandwidth_limit", 12000);

		// Defaults are set from the values just read, in the same order as the fields.
		findPreference("enableBonding").setDefaultValue(enableBonding);
		findPreference("general_bandwidth_limit").setDefaultValue(generalBandwidthLimit);
		findPreference("wifi_bandwidth_limit").setDefaultValue(wifiBandwidthLimit);
		findPreference("mobile_bandwidth_limit").setDefaultValue(mobileBandwidthLimit);

		findPreference("enableBonding").setOnPreferenceChangeListener(this);
		findPreference("general_bandwidth_limit").setOnPreferenceChangeListener(this);
		findPreference("wifi_bandwidth_limit").setOnPreferenceChangeListener(this);
		findPreference("mobile_bandwidth_limit").setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// This local shadows the field, so each change uses the SDK bound at that moment.
		SettingsStore sdkApi = ((SettingsActivity) getActivity()).getSdkApi();
		String key = preference.getKey();
		Logger.debug(TAG, "onPreferenceChange ->" + key +  " : " + newValue);

		// Without an SDK the change is refused, leaving the stored value untouched.
		if (sdkApi == null)
			return false;
		SharedPreferences.Editor edit = null;
		if (key.equals("enableBonding")) {
			// Bonding is not sent to the SDK here; only the field and the stored value change.
			enableBonding = (Boolean) newValue;
			edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("enableBonding", enableBonding);
		} else if (key.equals("general_bandwidth_limit")) {
			// The cast unboxes newValue, so the preference must deliver an Integer; for example
			// 8000 sets the general limit to 8000.
			sdkApi.setGeneralBandwidthLimit((int) newValue);
			edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("general_bandwidth_limit", (int) newValue);
		} else if (key.equals("mobile_bandwidth_limit")) {
			sdkApi.setMobileBandwidthLimit((int) newValue);
			edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("mobile_bandwidth_limit", (int) newValue);
		} else if (key.equals("wifi_bandwidth_limit")) {
			sdkApi.setWifiBandwidthLimit((int) newValue);
			edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("wifi_bandwidth_limit", (int) newValue);
		} else
			return false;
		// edit is non-null here because every branch that reaches this line assigns it, and the
		// others return.
		edit.apply();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.networkTitle);
	}

	@Override
	public void onStop() {
		// The SDK is looked up again: none may have been bound yet when onCreate ran.
		sdkApi = ((SettingsActivity) getActivity()).getSdkApi();
		// Bonding is applied on stop with the latest choice, including one read from preferences
		// with no change made.
		if (enableBonding != null && sdkApi != null) {
			Logger.debug(TAG, "set bonding " + enableBonding);
            sdkApi.setBondingEnabled(enableBonding);
		}
		super.onStop();
	}

}
