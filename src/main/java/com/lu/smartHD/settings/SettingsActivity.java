/*
 * Hosts the settings fragments and passes the bound player to whichever registered fragment is
 * showing. A single SdkAvailableListener slot is filled by fragments from onStart; the listener is
 * notified on registration if the player is already bound, when the service binds, after a granted
 * location permission request and on each active channel change reported through sdkCallbacks. On
 * first creation it shows the metadata or the main settings fragment depending on an intent extra,
 * and preferences that name a fragment open it on the back stack. SettingsFragment lists the
 * stored backend addresses each time it receives the player.
 */
package com.lu.smartHD.settings;

import app.player.FullPlayer;

import app.events.Callback;

import app.config.ChannelConfig;

import app.db.BackendAddress;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.lu.smartHD.BaseActivity;

import app.log.Logger;
import app.ui.Strings;
import app.ui.Theme;

public class SettingsActivity extends BaseActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback {
    /**
     * Returned by getDefaultCallbacks; null until initSdkCallbacks runs in onCreate.
     */
    Callback sdkCallbacks;
    /**
     * Holds one listener at a time; a new registration replaces the previous fragment.
     */
    SdkAvailableListener sdkListener;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 102 and 103 map to location setting 1 and 2 via requestCode - 101, and a grant
        // re-notifies the listener through onServiceBound; a denial changes nothing.
        switch (requestCode) {
            case 102:
            case 103: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sdkApi.setLocationSetting(requestCode - 101);
                    onServiceBound();
                } else {
                    // permission denied
                }
                return;
            }

            default:
                break;
        }
    }

    private void initSdkCallbacks() {
        sdkCallbacks = new Callback() {
            @Override
            public void onActiveChannelChanged(ChannelConfig config) {
                // Re-delivers the player on each active channel change so the visible fragment
                // refreshes; skipped when either the player or the listener is missing.
                if (sdkApi != null && sdkListener != null) {
                    sdkListener.onSdkAvailable(sdkApi);
                }
            }

            @Override
            public void onMessage(String source) {
                // Messages from the player are shown as a notice through the base activity.
                showNotice(source);
            }

        };
    }

    @Override
    protected Callback getDefaultCallbacks() {
        return sdkCallbacks;
    }

    @Override
    protected void onServiceBound() {
        // Notifies the fragment registered so far; one that registers later gets the player from
        // setSdkListener instead.
        if (sdkListener != null) {
            sdkListener.onSdkAvailable(sdkApi);
        }
    }

    public FullPlayer getSdkApi() {
        return sdkApi;
    }

    public void setSdkListener(SdkAvailableListener sdkListener) {
        // Passing null clears the slot; a non-null listener is called at once when the player is
        // already bound, otherwise it waits for onServiceBound.
        this.sdkListener = sdkListener;
        if (sdkListener != null && sdkApi != null) {
            sdkListener.onSdkAvailable(sdkApi);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initSdkCallbacks();
        // After recreation the fragment manager restores the previous fragment, so adding one
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            PreferenceFragment fragment;
            // The boolean extra "Metadata" selects MetadataFragment; without it the main settings
            // list is shown.
            if (getIntent().getBooleanExtra("Metadata", false)) {
                fragment = new MetadataFragment();
            } else {
                fragment = new SettingsFragment();
            }

            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.error("SettingsActivity", "backPressed");
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // The preference's fragment attribute names the class to create; it replaces the current
        // screen on the back stack so back returns to the caller, and commitAllowingStateLoss lets
        // it commit even after state was saved.
        Fragment fragment = Fragment.instantiate(this, pref.getFragment(), null);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("settings:back");
        transaction.replace(android.R.id.content, fragment);
        transaction.commitAllowingStateLoss();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public interface SdkAvailableListener {
        void onSdkAvailable(FullPlayer sdkApi);
    }

    public static class SettingsFragment extends PreferenceFragment implements SdkAvailableListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(Theme.settingsPreferences);
        }

        @Override
        public void onStart() {
            super.onStart();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.settingsTitle);
            ((SettingsActivity) getActivity()).setSdkListener(this);
        }

        /** Lists the stored server addresses; each one opens in BackendAddressActivity. */
        @Override
        public void onSdkAvailable(FullPlayer sdkApi) {
            // removeAll comes first because this runs again on every bind and channel change,
            // which would otherwise duplicate the rows.
            PreferenceCategory addresses = (PreferenceCategory) findPreference("backendAddresses");
            addresses.removeAll();
            Cursor cursor = sdkApi.queryAddresses();
            while (cursor.moveToNext()) {
                // Each cursor row becomes one preference whose intent carries the address object
                // as an extra.
                BackendAddress address = new BackendAddress(cursor);
                Preference item = new Preference(getActivity());
                item.setTitle(address.getTitle());
                item.setSummary(address.getLuc());
                item.setIntent(new Intent(getActivity(), BackendAddressActivity.class)
                        .putExtra("EXTRA_BACKEND_ADDRESS", address));
                addresses.addPreference(item);
            }
            cursor.close();
        }
    }


}
