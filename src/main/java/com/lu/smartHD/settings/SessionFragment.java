/*
 * Builds the session settings screen and forwards each user change to the player. The channel list
 * has no fixed entries: onSdkAvailable and the channel callback rebuild them from the player's
 * channel set, using positions as entry values, and onSaveInstanceState and onCreate carry them
 * across recreation. Profile, video delay and video format summaries come from default
 * SharedPreferences in onCreate, and onPreferenceChange pushes changes to the player fetched from
 * SettingsActivity. onStart registers the fragment to receive the player, and onStop removes the
 * channel callback.
 */
package com.lu.smartHD.settings;

import app.log.Logger;
import app.analytics.Analytics;

import app.player.FullPlayer;

import app.events.Callback;

import app.config.ChannelConfig;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lu.smartHD.customs.CustomListPreference;
import com.lu.smartHD.customs.DelaySeekBarDialogPreference;
import com.lu.smartHD.customs.IFBVolumeSeekBarDialogPreference;
import com.lu.smartHD.sdk.service.RecordingMode;

import java.util.Set;

import app.ui.Layout;
import app.ui.Strings;
import app.ui.Theme;

public class SessionFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        SettingsActivity.SdkAvailableListener {
    /**
     * Display names indexed by the stored videoformat value.
     */
    String[] videoFormatNames;
    /**
     * Cached RecordingMode.values(); the stored profile_mode string is an index into this array.
     */
    RecordingMode[] profileModes;
    Preference storePrefixPref;
    Preference enableTransparentPref;
    Preference enableIfbPref, enableIfbLowDelayPref;
    IFBVolumeSeekBarDialogPreference ifbGainPref;
    CustomListPreference channelPref;
    ListPreference videoFormatPref;
    DelaySeekBarDialogPreference videoDelayPref;
    ListPreference profileModePref;
    /**
     * Set by onSdkAvailable and null until then, which the channel click listener checks.
     */
    FullPlayer sdkApi;
    /**
     * Created in onCreate, added to the player in onSdkAvailable and removed in onStop.
     */
    Callback sdkChannelListener;

    private void updateVideoDelaySummary(Integer videoDelay) {
        // Delays under 3000 ms other than 1000 and 2000 get one decimal, others whole seconds by
        // integer division: 1500 gives "1.5 sec", 2000 gives "2 sec", 4500 gives "4 sec".
        // String.format uses the default locale, so the decimal separator may differ.
        videoDelayPref.setSummary((videoDelay < 3000) && (videoDelay != 2000) && (videoDelay != 1000) ?
                String.format("%.1f sec", 1F * videoDelay / 1000) :
                String.format("%d sec", videoDelay / 1000));
    }

    /**
     * Entry values are positions, so this returns the index of the first entry equal to name as a
     * string, or "0" when none matches; for example entries A, B, C and name "B" give "1".
     */
    private String findChannelIndex(String name) {
        // find index of channel id from its name by comparing channel name
        CharSequence[] channelNames = channelPref.getEntries();
        for (int i = 0; i < channelNames.length; i++) {
            if (channelNames[i].toString().equals(name)) {
                return Integer.toString(i);
            }
        }
        return "0";
    }

    @Override
    public void onSdkAvailable(FullPlayer sdkapi) {
        Logger.error("Session", "onsdkservicebound");
        sdkApi = sdkapi;
        // Adding the callback only after sdkApi is assigned means the callback always finds sdkApi
        // set.
        sdkApi.addCallback(sdkChannelListener);
        populateChannelEntries(channelPref, sdkApi.getChannels());
        String channel = sdkApi.getActiveChannelId();
        // The active channel id is matched against entry names; with no match the first entry is
        // selected.
        channelPref.setValue(findChannelIndex(channel));
        channelPref.setSummary(channel);
        profileModePref.setSummary(sdkApi.getRecordingMode().getTitle());
    }

    /**
     * Entry values are the positions "0" to "n-1" in the set's iteration order, so three channels
     * give "0", "1", "2"; an empty set leaves no entries.
     */
    protected void populateChannelEntries(ListPreference channelPref, Set<ChannelConfig> channels) {
        String[] currentChannelNames = new String[channels.size()];
        String[] currentChannelNos = new String[channels.size()];
        int i = 0;
        for (ChannelConfig channel : channels) {
            currentChannelNames[i] = channel.getName();
            currentChannelNos[i] = "" + i;
            i++;
        }
        channelPref.setEntries(currentChannelNames);
        channelPref.setEntryValues(currentChannelNos);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(Theme.sessionPreferences);
        channelPref = (CustomListPreference) findPreference("channels");

        // After recreation the entries saved in onSaveInstanceState are restored, so the list is
        // filled before the player arrives again.
        if (savedInstanceState != null) {
            channelPref.setEntries(savedInstanceState.getCharSequenceArray("channelEntries"));
            channelPref.setEntryValues(savedInstanceState.getCharSequenceArray("channelValues"));
        }
        channelPref.setOnPreferenceChangeListener(this);

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        profileModes = RecordingMode.values();
        // The stored string must parse to an integer within RecordingMode.values(), otherwise
        // parseInt or the array access throws; the default "0" selects the first mode.
        String profileMode = preferences.getString("profile_mode", "0");
        int profileIndex = Integer.parseInt(profileMode);
        profileModePref = (ListPreference) findPreference("profile_mode");
        profileModePref.setSummary(profileModes[profileIndex].getTitle());
        profileModePref.setValue(profileMode);
        profileModePref.setOnPreferenceChangeListener(this);

        videoDelayPref = (DelaySeekBarDialogPreference) findPreference("videodelay");
        // With no stored delay the default 2000 ms shows as "2 sec".
        updateVideoDelaySummary(preferences.getInt("videodelay", 2000));
        videoDelayPref.setOnPreferenceChangeListener(this);
        // The delay is editable only for modes that report hasVideoDelay; onPreferenceChange keeps
        // this in step when the profile changes.
        videoDelayPref.setEnabled(profileModes[profileIndex].hasVideoDelay());

        videoFormatNames = getResources().getStringArray(Layout.videoFormats);
        // The stored value indexes the videoFormats array; the default "4" picks its fifth name,
        // so that array needs at least five entries.
        String resolution = preferences.getString("videoformat", "4");
        videoFormatPref = (ListPreference) findPreference("videoformat");
        videoFormatPref.setSummary(videoFormatNames[Integer.parseInt(resolution)]);
        videoFormatPref.setValue(resolution);
        videoFormatPref.setOnPreferenceChangeListener(this);

        // Both callbacks redo the selection because entry positions change whenever the channel
        // set is rebuilt.
        sdkChannelListener = new Callback() {
            @Override
            public void onChannelListChanged(Set channelNamesList) {
                populateChannelEntries(channelPref, sdkApi.getChannels());
                // get current channel, find its name in entries list and show it in summary.
                String channel=sdkApi.getActiveChannelId();
                channelPref.setValue(findChannelIndex(channel));
                channelPref.setSummary(channel);
                channelPref.updateAdapter();
            }

            @Override
            public void onActiveChannelChanged(ChannelConfig source) {
                // The active channel is identified here by its name, while onSdkAvailable uses
                // getActiveChannelId.
                channelPref.setValue(findChannelIndex(source.getName()));
                channelPref.setSummary(source.getName());
            }
        };
        channelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The retry is skipped until onSdkAvailable has set sdkApi. Returning false lets
                // the list dialog open as usual.
                if (sdkApi != null) {
                    sdkApi.refreshChannels();
                }
                return false;
            }
        });
        enableIfbPref = findPreference("enableIfb");
        enableIfbPref.setOnPreferenceChangeListener(this);
        enableIfbLowDelayPref = findPreference("enableIfbLowDelay");
        enableIfbLowDelayPref.setOnPreferenceChangeListener(this);
        ifbGainPref = (IFBVolumeSeekBarDialogPreference) findPreference("ifbGain");
        ifbGainPref.setOnPreferenceChangeListener(this);
        ifbGainPref.setSummary(Integer.toString(preferences.getInt("ifbGain", 10)));
        enableTransparentPref = findPreference("enabledTransparrentStream");
        enableTransparentPref.setOnPreferenceChangeListener(this);
        storePrefixPref= findPreference("storePrefix");
        storePrefixPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The player comes from the activity on each change, not from the sdkApi field, so changes
        // can be sent before onSdkAvailable has run; with no player every change is refused and
        // nothing is stored.
        FullPlayer sdkApi = ((SettingsActivity) getActivity()).getSdkApi();
        if (sdkApi == null) {
            Logger.error("SettingsActivity", "error, no sdkapi");
            return false;
        }
        boolean updatePref = true;
        if (preference.equals(channelPref)) {
            // The tapped position picks the channel name, e.g. newValue "2" selects the third
            // entry; updatePref false leaves the stored value alone, and the value and summary
            // change only through sdkChannelListener's callbacks.
            final int index = Integer.parseInt((String) newValue);
            String selectedChannel = channelPref.getEntries()[index].toString();
            Logger.info("SettingsActivity", "selected channel:" + selectedChannel + " new value " + newValue);
            sdkApi.selectChannel(selectedChannel);
            updatePref = false;
        } else if (preference.equals(profileModePref)) {
            int index = Integer.parseInt((String) newValue);
            RecordingMode profileMode = profileModes[index];
            profileModePref.setSummary(profileMode.getTitle());
            sdkApi.switchProfile(profileMode);
            // Enabling follows the new mode, matching what onCreate set for the stored mode.
            videoDelayPref.setEnabled(profileMode.hasVideoDelay());
        } else if (preference.equals(videoDelayPref)) {
            Logger.debug("SettingsActivity", "videoDelay changed " +newValue);
            // Delivered as an Integer number of milliseconds, as the summary's division by 1000
            // assumes.
            Integer videoDelay = (Integer) newValue;
            sdkApi.setVideoDelay(videoDelay);
            updateVideoDelaySummary(videoDelay);
        } else if (preference.equals(videoFormatPref)) {
            Logger.debug("SettingsActivity", "videoResolution changed " +newValue);
            sdkApi.reloadCamera();
            // The new value is persisted by the framework only after this method returns true.
            videoFormatPref.setSummary(videoFormatNames[Integer.parseInt((String) newValue)]);
        } else if (preference.equals(enableIfbPref)) {
            boolean enable = (boolean) newValue;
            sdkApi.setIfbEnabled(enable);
            // The IFB switch is also recorded in analytics.
            Analytics.getInstance().setIfbEnabled(enable);
        } else if (preference.equals(enableIfbLowDelayPref)) {
            boolean enable = (boolean) newValue;
            sdkApi.setIfbLowDelay(enable);
        } else if (preference.equals(ifbGainPref)) {
            // Gain is not sent to the player here; only the summary changes, and returning true
            // stores the value.
            ifbGainPref.setSummary(Integer.toString((Integer) newValue));
        }
        else if (preference.equals(storePrefixPref)) {
            sdkApi.setStorePrefix((String) newValue);
        }
        else if (preference.equals(enableTransparentPref)) {
            sdkApi.setTransparentStreamEnabled((boolean) newValue);
        }
        else {
            // by default dont update the preference
            updatePref = false;
        }

        // returning true implies that  update the preference
        return updatePref;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore the channel list before the player is rebound.
        outState.putCharSequenceArray("channelEntries", channelPref.getEntries());
        outState.putCharSequenceArray("channelValues", channelPref.getEntryValues());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Registering with the activity below triggers onSdkAvailable at once when the player is
        // already bound.
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.sessionTitle);
        ((SettingsActivity) getActivity()).setSdkListener(this);
    }

    @Override
    public void onStop() {
        // sdkApi is null only if onSdkAvailable never ran, in which case no callback was added.
        if (sdkApi != null) {
            sdkApi.removeCallback(sdkChannelListener);
        }

        super.onStop();
    }
}
