/*
 * Edits recording metadata: a "Metadata" on/off toggle and eight text fields kept in the default
 * shared preferences. Each field's summary shows its stored text. The defaults are empty, except
 * for the provider field. Text containing a backslash is refused with a dialog. The player arrives
 * through SettingsActivity's SDK listener, which is registered in onStart. The toggle is applied
 * to the player at once when it is present. On detach, the enabled state is set again from the
 * player's "Metadata" key and analytics are flushed.
 */
package com.lu.smartHD.settings;

import app.analytics.Analytics;
import app.log.Logger;

import app.player.FullPlayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.Strings;
import app.ui.Theme;

/**
 * This is the Metadata SettingsFragment.
 */
public class MetadataFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, SettingsActivity.SdkAvailableListener {

	/**
	 * Null until onSdkAvailable runs; each use checks for null first.
	 */
	FullPlayer player;

	@Override
	public void onSdkAvailable(FullPlayer sdkApi) {
		this.player = sdkApi;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(Theme.metadataSettings);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The toggle gets no summary; its changes go to the player rather than to a summary.
		findPreference("Metadata").setOnPreferenceChangeListener(this);

		Preference metadata_event = findPreference("metadata_event");
		metadata_event.setOnPreferenceChangeListener(this);
		metadata_event.setSummary(preference.getString("metadata_event", ""));

		Preference metadata_reporter = findPreference("metadata_reporter");
		metadata_reporter.setOnPreferenceChangeListener(this);
		metadata_reporter.setSummary(preference.getString("metadata_reporter", ""));

		Preference metadata_story_id = findPreference("metadata_story_id");
		metadata_story_id.setOnPreferenceChangeListener(this);
		metadata_story_id.setSummary(preference.getString("metadata_story_id", ""));

		Preference metadata_comments = findPreference("metadata_comments");
		metadata_comments.setOnPreferenceChangeListener(this);
		metadata_comments.setSummary(preference.getString("metadata_comments", ""));

		Preference metadata_photographer = findPreference("metadata_photographer");
		metadata_photographer.setOnPreferenceChangeListener(this);
		metadata_photographer.setSummary(preference.getString("metadata_photographer", ""));

		Preference metadata_keywords = findPreference("metadata_keywords");
		metadata_keywords.setOnPreferenceChangeListener(this);
		metadata_keywords.setSummary(preference.getString("metadata_keywords", ""));
		
		Preference metadata_provider = findPreference("metadata_provider");
		metadata_provider.setOnPreferenceChangeListener(this);
		// Unlike the other fields, provider falls back to a non-empty summary when nothing is
		// stored.
		metadata_provider.setSummary(preference.getString("metadata_provider", "MediaCo"));
		
		Preference metadata_restrictions = findPreference("metadata_restrictions");
		metadata_restrictions.setOnPreferenceChangeListener(this);
		metadata_restrictions.setSummary(preference.getString("metadata_restrictions", ""));

	}

	/**
	 * Rejects any value containing a backslash, so "a\b" is refused; an empty string passes.
	 */
	private boolean isValid(String newValue) {
		if (newValue.contains("\\"))
			return false;
		return true;
	}

	
	/**
	 * update the metadata settings
	 */
	@Override
	public void onDetach() {
		Logger.info("metaFragment", "detached");
		// Metadata is enabled only when the player has a "Metadata" key. This is skipped when
		// onSdkAvailable has not run before detach, since player is then null.
		if (player != null) {
			player.setMetadataEnabled(player.hasKey("Metadata"));
		}
		Analytics.getInstance().flush();
		super.onDetach();
	}

	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String key = preference.getKey();

		if (key.equals("Metadata")) {
			if (player != null) {
				// The toggle delivers a Boolean. Without a player, the change is still accepted
				// and stored but not applied until detach.
				player.setMetadataEnabled((Boolean) newValue);
			}
		} else {
			// Every non-toggle key is a text field, so its value is checked as a string.
			if (!isValid(newValue.toString())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getResources().getString(Strings.invalidCharacterMessage));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
				// Returning false keeps the old stored value and summary.
				return false;
			}
			// The summary changes only after validation succeeds.
			preference.setSummary((CharSequence) newValue);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.metadataTitle);
		((SettingsActivity) getActivity()).setSdkListener(this);
	}

}
