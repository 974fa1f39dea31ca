/*
 * Fills the About settings screen with version, company and identification summaries taken from
 * shared preferences, and adds click handlers that open the tour screen or an external guide page.
 */
package com.lu.smartHD.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lu.smartHD.TourActivity;

import app.ui.Strings;
import app.ui.Theme;

public class AboutFragment extends PreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(Theme.aboutPreferences);

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    // Stays empty if the package lookup fails. The version row then shows an empty summary unless
    // a version string was stored.
    String appVersionName = "";
    try {
      PackageInfo pInfo;
      pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      appVersionName = pInfo.versionName;

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // A stored version string takes priority over the installed package's versionName.
    findPreference("version").setSummary(prefs.getString("version",appVersionName));
    findPreference("company").setSummary(prefs.getString("companyName", "Example Company"));
    // Shows an empty summary until a UNIQUE_ID value has been stored.
    findPreference("identification").setSummary(prefs.getString("UNIQUE_ID",""));

    findPreference("tour").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(getActivity(), TourActivity.class);
        startActivity(intent);
        // Returning false reports the click as unhandled, so the preference's default click
        // handling still runs after the activity is started.
        return false;
      }
    });

    findPreference("qsg").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.company.example/qsg"));
        startActivity(intent);
        return false;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.aboutTitle);
  }
}
