/*
 * Builds the advanced settings screen. onCreate loads the preference layout, the label arrays and
 * the stored selections, and shows the chosen label as each list's summary. Changes to location,
 * preview orientation, mirroring, filename date and audio pass-through pass through
 * onPreferenceChange, which requires the activity's SDK settings store and, for location, the fine
 * location permission. The location summary and the stabilization row depend on the player, so
 * they are filled in onSdkAvailable, the listener that onStart registers with SettingsActivity.
 * Choosing any location value other than 0 warns when system location services are off.
 */
package com.lu.smartHD.settings;

import app.dialogs.ChoiceDialogFragment;
import app.dialogs.DialogChoiceListener;

import app.encoder.CodecSelector;

import app.player.FullPlayer;
import app.player.SettingsStore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Layout;
import app.ui.Strings;
import app.ui.Theme;

import app.analytics.Analytics;
import app.log.Logger;

import permissions.PermissionHelper;

public class AdvancedFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
    SettingsActivity.SdkAvailableListener {

  Preference opticalStabilizationPreference;

  Preference disablePreviewPreference;

  Preference audioPassThroughPreference;

  ListPreference locationServicePreference;
  ListPreference filenameDatePreference;

  ListPreference previewOrientationPreference;
  ListPreference previewMirroringPreference;
  String[] locationServiceLabels;
  String[] previewOrientationLabels;
  String[] previewMirroringLabels;
  String[] filenameDateLabels;

  /**
   * Treats a missing setting, or a NullPointerException such as one from a detached activity, as
   * location disabled. The warning dialog is then shown rather than assuming location is on.
   */
  private boolean isLocationEnabled() {
    int locationMode = 0;

    try {
      locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);

    } catch (Settings.SettingNotFoundException | NullPointerException e) {
      e.printStackTrace();
      return false;
    }
    return locationMode != Settings.Secure.LOCATION_MODE_OFF;
  }

  @Override
  public void onSdkAvailable(FullPlayer player) {
    // The player's value is used directly as an index into the labels and the list values, so it
    // must lie within locationServiceEntries. For example, 2 selects the third label.
    int agc = player.getLocationSetting();
    locationServicePreference.setSummary(locationServiceLabels[agc]);
    locationServicePreference.setValueIndex(agc);

    // The row is removed rather than disabled, so it is gone from this screen once the player
    // reports no support.
    if (!player.isStabilizationSupported()) {
      getPreferenceScreen().removePreference(opticalStabilizationPreference);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(Theme.advancedPreferences);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

    locationServiceLabels = getResources().getStringArray(Layout.locationServiceEntries);

    previewOrientationLabels = getResources().getStringArray(Layout.previewOrientationEntries);
    previewMirroringLabels = getResources().getStringArray(Layout.previewMirroringEntries);
    filenameDateLabels = getResources().getStringArray(Layout.filenameDateEntries);

    // A stored value of "0", also used as the default, shows the first label of each list.
    String loc = prefs.getString("locationService", "0");

    int locGroup = 0;
    int oriGroup = 0;
    int mirGroup = 0;
    int fdateGroup = 0;

    // values after the first unparsable one keep their default of 0
    try {
      locGroup = Integer.parseInt(loc);
      oriGroup = Integer.parseInt(prefs.getString("previewOrientation", "0"));
      mirGroup = Integer.parseInt(prefs.getString("previewMirroring", "0"));
      fdateGroup = Integer.parseInt(prefs.getString("filenameDate", "0"));

    } catch (Exception e) {
      e.printStackTrace();
    }

    // Shown only on first creation. After a configuration change savedInstanceState is non-null,
    // so the warning is not repeated.
    if (locGroup != 0 && !isLocationEnabled() && savedInstanceState == null ) {
      showLocationDialog();
    }

    Logger.debug("FILENAME SEL", String.valueOf(fdateGroup));

    locationServicePreference = (ListPreference) findPreference("locationService");
    locationServicePreference.setOnPreferenceChangeListener(this);

    previewOrientationPreference = (ListPreference) findPreference("previewOrientation");
    previewOrientationPreference.setOnPreferenceChangeListener(this);
    // Stored values index the label arrays directly. A value outside an array's range throws here.
    previewOrientationPreference.setSummary(previewOrientationLabels[oriGroup]);

    previewMirroringPreference = (ListPreference) findPreference("previewMirroring");
    previewMirroringPreference.setOnPreferenceChangeListener(this);
    previewMirroringPreference.setSummary(previewMirroringLabels[mirGroup]);

    filenameDatePreference = (ListPreference) findPreference("filenameDate");
    filenameDatePreference.setOnPreferenceChangeListener(this);
    filenameDatePreference.setSummary(filenameDateLabels[fdateGroup]);

    Logger.debug("FILENAME SEL", filenameDateLabels[fdateGroup]);

    // No change listener is attached, so this switch is persisted without going through
    // onPreferenceChange.
    opticalStabilizationPreference = findPreference("enableOpticalStabilization");

    disablePreviewPreference = findPreference("disablePreview");

    audioPassThroughPreference = findPreference("audioPassThrough");
    audioPassThroughPreference.setOnPreferenceChangeListener(this);

    if (!CodecSelector.getDeviceConfig().selectDeviceConfig()){
      getPreferenceScreen().removePreference(disablePreviewPreference);
    }
  }

  protected void showLocationDialog() {
    ChoiceDialogFragment.newInstance(getString(Strings.locationDisabledTitle),
            getString(Strings.locationDisabledMessage),
            true,
            true,
            false,
            getResources().getString(Strings.openSettings),
            getResources().getString(Strings.ok),
            -1,
            new DialogChoiceListener() {
              @Override
              public void onChoiceSelected(int which, int checkedPosition) {
              }
              @Override
              public void onPositiveClicked(int which) {

                // Opens the system location settings. Nothing in this fragment checks location
                // again when the user comes back.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);

              }
              @Override
              public void onNegativeClicked(int which) {
              }
            }).show(getFragmentManager(), "dialog");

  }

  @Override
  public boolean onPreferenceChange(final Preference preference, final Object newValue) {
    // Read on every change. With no SDK store yet, returning false rejects the change and the
    // preference keeps its old value.
    final SettingsStore sdkApi = ((SettingsActivity) getActivity()).getSdkApi();

    if (sdkApi == null) {
      return false;
    }

    if (preference.equals(locationServicePreference)) {
      String v = (String) newValue;
      int visLocationChoice = Integer.parseInt(v);
      // The services warning does not depend on the permission check below, so one change can show
      // both the dialog and a permission request.
      if (visLocationChoice != 0 && !isLocationEnabled()) {
        showLocationDialog();
      }

      int canAccessLocation = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION" );

      if (canAccessLocation == PackageManager.PERMISSION_GRANTED) {
        Logger.info("SettingsActivity", "location changed " + v);
        locationServicePreference.setSummary(locationServiceLabels[visLocationChoice]);
        sdkApi.setLocationSetting(visLocationChoice);

        return true;

      } else {

        // The chosen index is encoded in the request code; for example, choice 2 gives 103. The
        // change is rejected meanwhile, and onRequestPermissionsResult only logs, so the user must
        // pick the value again after granting.
        PermissionHelper.requestPermissions(getActivity(),
            new String[]{
                "android.permission.ACCESS_FINE_LOCATION"},
            101 + visLocationChoice);

        return false;
      }

    } else if (preference.equals(previewOrientationPreference)) {
      String choice = (String) newValue;
      int orientationChoice = Integer.parseInt(choice);
      // Only the summary is updated here. Returning true lets the ListPreference persist the new
      // value itself.
      previewOrientationPreference.setSummary(previewOrientationLabels[orientationChoice]);
      return true;

    } else if (preference.equals(previewMirroringPreference)) {
      String choice = (String) newValue;
      int mirroringChoice = Integer.parseInt(choice);
      previewMirroringPreference.setSummary(previewMirroringLabels[mirroringChoice]);
      return true;

    } else if (preference.equals(filenameDatePreference)) {
      String choice = (String) newValue;
      int filenameDateChoice = Integer.parseInt(choice);
      filenameDatePreference.setSummary(filenameDateLabels[filenameDateChoice]);
      Logger.debug("FILENAME SEL", String.valueOf(filenameDateLabels[filenameDateChoice]));

      return true;

    } else if (preference.equals( audioPassThroughPreference )) {
      // newValue is cast to Boolean, so this preference must deliver a Boolean. It is passed to
      // analytics, and returning true lets the preference store it.
      Analytics.getInstance().setAudioPassThrough((Boolean)newValue);
      return true;
    }

    // Any other preference that has this fragment as its listener is rejected.
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Logger.debug("Location", "location fragment permission result");
  }

  /**
   * Registers with SettingsActivity on every start, so a player reported later can still fill the
   * location row. The title is set here so it is applied each time the fragment starts.
   */
  @Override
  public void onStart() {
    super.onStart();

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle( Strings.advancedTitle );

    ((SettingsActivity) getActivity()).setSdkListener(this);
  }

}
