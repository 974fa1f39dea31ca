/*
 * Shows the capture settings: an upload list and a record-quality list, each with a summary
 * showing the label of its chosen entry. The label is found by reading the stored value as an
 * index into the list's entries. Changes update the summary, and a quality change is also passed
 * to the SDK. It is refused while SettingsActivity has no SDK. Once the SDK is available, the
 * quality labels are rebuilt from the player's video format bitrates.
 */
package com.lu.smartHD.settings;

import app.camera.VideoFormat;

import app.player.FullPlayer;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Strings;
import app.ui.Theme;

/**
 * Fragment for the capture SettingsFragment.
 */
public class CaptureFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	CharSequence[] uploadEntries;
	CharSequence[] qualityEntries;
	ListPreference qualityPreference;



	/**
	 * populates the capture settings view
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(Theme.captureSettings);
		ListPreference preference = (ListPreference) findPreference("uploadLiveSessions");
		uploadEntries = preference.getEntries();
		qualityPreference = (ListPreference) findPreference("recordquality");
		qualityEntries = qualityPreference.getEntries();

		// The stored value is a string index, so "2" selects uploadEntries[2]; the values must be
		// "0" to n-1 strings matching the entries' order.
		int i = Integer.parseInt(preference.getValue());
		preference.setSummary(uploadEntries[i]);
		preference.setOnPreferenceChangeListener(this);

		i = Integer.parseInt(qualityPreference.getValue());
		qualityPreference.setSummary(qualityEntries[i]);
		qualityPreference.setOnPreferenceChangeListener(this);

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// As in NetworkFragment, a quality change is refused while no SDK is connected.
		if (preference.equals(qualityPreference) && ((SettingsActivity) getActivity()).getSdkApi() == null)
			return false;
		// newValue is the same kind of string index, and the summary is read from the changed
		// preference's own entries, so one path serves both lists.
		int i = Integer.parseInt((String) newValue);
		preference.setSummary(((ListPreference) preference).getEntries()[i]);

		// Only the quality list reaches the SDK; the upload choice is only kept by the preference
		// itself.
		if (preference.equals(qualityPreference)) {
			((SettingsActivity) getActivity()).getSdkApi().setVideoQuality(i);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.captureTitle);
		
		((SettingsActivity) getActivity()).setSdkListener(new SettingsActivity.SdkAvailableListener() {

			@Override
			public void onSdkAvailable(FullPlayer mPlayer) {
				VideoFormat vf = mPlayer.getVideoFormat();
				// Each label gets its bitrate divided by 1000000 with integer division, so 4500000
				// shows as 4. Exactly three labels are built, so stored quality values must lie in
				// 0 to 2.
				qualityEntries = new CharSequence[] {
						getString(Strings.recordQuality0Format, vf.getBitrate(0)/1000000),
						getString(Strings.recordQuality1Format, vf.getBitrate(1)/1000000),
						getString(Strings.recordQuality2Format, vf.getBitrate(2)/1000000),
				};

				int i = Integer.parseInt(qualityPreference.getValue());
				// The summary is taken from the new labels before they replace the entries, so it
				// matches the relabelled list at once.
				qualityPreference.setSummary(qualityEntries[i]);
				qualityPreference.setEntries(qualityEntries);
			}
		});
	}

}
