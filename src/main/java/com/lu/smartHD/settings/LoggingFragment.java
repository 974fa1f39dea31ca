/*
 * Shows the logging settings: a severity list, a report-issue button and a clear-logs item. The
 * severity summary is the level name at the stored index in the severityLevels string array. Every
 * SDK action goes through the SettingsActivity's SDK. Sending and clearing logs do nothing while
 * it is absent, and severity changes are refused then. The clear-logs confirmation toast appears
 * only when logs were actually cleared.
 */
package com.lu.smartHD.settings;

import app.player.SettingsStore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lu.smartHD.customs.CustomButtonPreference;

import app.ui.Layout;
import app.ui.Strings;
import app.ui.Theme;

public class LoggingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	ListPreference severityPreference;
	CustomButtonPreference reportIssuePreference;
    String[] severityNames;

    /**
     * Set when a severity change is accepted.
     */
    boolean severityChanged;
    
    
    
    /**
     * populates the logging view
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(Theme.loggingSettings);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());

		severityNames = getResources().getStringArray(Layout.severityLevels);
		// Severity is stored as a string index; a missing key gives "0", so the first level name
		// is shown and selected.
		int i = Integer.parseInt(preference.getString("severity", "0"));
		severityPreference = (ListPreference) findPreference("severity");
		severityPreference.setSummary(severityNames[i]);
		severityPreference.setOnPreferenceChangeListener(this);
		// Keeps the list's checked entry in step with the index read from shared preferences.
		severityPreference.setValueIndex(i);

		reportIssuePreference = (CustomButtonPreference) findPreference("reportIssue");
		reportIssuePreference.setClickListener(new CustomButtonPreference.ClickListener() {

			@Override
			public void onButtonClick() {
				// The SDK is looked up on each click because it may be bound after this fragment
				// is created.
				SettingsStore sdkApi = ((SettingsActivity) getActivity()).getSdkApi();
				if (sdkApi != null) {
					sdkApi.sendLogs();
				}
			}
		});

		findPreference("clearLogs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				SettingsStore sdkApi = ((SettingsActivity) getActivity()).getSdkApi();
				if (sdkApi != null) {
					sdkApi.clearLogs();
					Toast.makeText(getActivity(), "Logs cleared", Toast.LENGTH_SHORT).show();
				}
				// Returning false leaves the click unconsumed, whether or not logs were cleared.
				return false;
			}
		});

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// With no SDK the change is rejected, so the stored severity and its summary stay as they
		// were.
		if (((SettingsActivity) getActivity()).getSdkApi() == null) {
            return false;
        }
        if (preference.equals(this.severityPreference)) {
            severityChanged = true;
            // newValue is the chosen string index, for example "2" shows severityNames[2].
            severityPreference.setSummary(severityNames[Integer.parseInt((String) newValue)]);
            return true;
        }
		// Any other preference routed here is rejected.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.loggingTitle);
	}

}
