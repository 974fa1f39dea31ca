package com.lu.smartHD.settings;

import static com.lu.smartHD.TestDevice.engineLog;
import static com.lu.smartHD.TestDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.camera.VideoFormat;
import app.encoder.CodecSelector;
import app.db.BackendAddress;
import app.db.BackendPreset;
import app.player.FullPlayer;
import app.ui.Id;

import com.lu.smartHD.AppRunner;
import com.lu.smartHD.MainActivity;
import com.lu.smartHD.TestDevice;
import com.lu.smartHD.TourActivity;
import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.PreferenceSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Each settings screen as the user reaches it: the camera screen, Settings, the screen's row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.ProcessEnd.class)
public class SettingsTest {

    /** On Android the process ends here; under test its end is an exception, and the JVM goes on. */
    @Implements(Process.class)
    public static class ProcessEnd extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            throw new ProcessEnded();
        }
    }

    static class ProcessEnded extends RuntimeException {
    }

    private AppRunner app;
    private MainActivity main;
    private SettingsActivity settings;
    private FullPlayer service;

    @After
    public void close() {
        app.close();
    }

    /** Past the first run's tour, Settings opened from the camera screen, then the named screen. */
    private void open(String screen) {
        app = AppRunner.start();
        main = app.waitFor(MainActivity.class, 30000);
        app.waitFor(TourActivity.class, 5000);
        app.back();
        app.run(1000);
        assertTrue(main.findViewById(Id.settingsButton).performClick());
        app.run(500);
        settings = (SettingsActivity) app.current();
        service = settings.getSdkApi();
        if (screen != null) tap(screen);
    }

    private Preference pref(String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    private List<String> titles() {
        ListView list = app.current().findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    /** Taps the row with this title on the screen in front. */
    private void tap(String title) {
        ListView list = app.current().findViewById(android.R.id.list);
        int at = titles().indexOf(title);
        assertTrue(title + " in " + titles(), at >= 0);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getItemIdAtPosition(at));
        app.run(500);
    }

    private void back() {
        app.back();
        app.run(500);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the entry at this position in the list dialog of the row with this title. */
    private void choose(String title, int index) {
        tap(title);
        ListView list = ((AlertDialog) dialog()).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        app.run(500);
    }

    private void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(500);
    }

    /** Types into the text dialog of the row with this title and confirms. */
    private void type(String title, String key, String text) {
        tap(title);
        ((EditTextPreference) pref(key)).getEditText().setText(text);
        ok();
    }

    /** Moves the slider in the dialog of the row with this title and confirms. */
    private void slide(String title, int progress) {
        tap(title);
        ((SeekBar) dialog().findViewById(Id.seekbar)).setProgress(progress);
        ok();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean engineWasTold(String line) throws InterruptedException {
        return waitFor(() -> engineLog().contains(line + "\n"));
    }

    @Test
    public void sessionChoicesReachTheEngineAndTheSettingsTheCodeReads() throws Exception {
        open("Session");
        tap("Transparent stream");
        assertTrue(engineWasTold("setLimitBandwith = 5000, 12000, 12000"));

        // refresh: opening the channel list asks the engine, and its channels fill the open list
        tap("Channel");
        ListPreference channels = (ListPreference) pref("channels");
        assertTrue(waitFor(() -> channels.getEntries().length == 2));
        ListView list = ((AlertDialog) dialog()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        app.run(500);
        assertTrue(engineWasTold("setVirtualChannel = 'Web'"));
        assertTrue(waitFor(() -> "Web".equals(String.valueOf(channels.getSummary()))));
        // a virtual channel
        assertTrue(engineWasTold("setLimitBandwith = 700, 12000, 12000"));

        slide("Video delay", 6);
        assertTrue(engineWasTold("setDelay = 4000"));
        assertEquals("4 sec", pref("videodelay").getSummary());

        choose("Mode", 1);
        assertTrue(engineWasTold("setProfile = boss100.tongue.PROFILE_STORE_AND_FORWARD"));
        assertFalse(pref("videodelay").isEnabled());

        choose("Video format", 6);
        assertEquals(VideoFormat.SD_NTSC, service.getVideoFormat());

        tap("IFB");
        assertTrue(engineWasTold("setHeadsetStatus = 0"));
        tap("IFB low delay");
        assertTrue(engineWasTold("setIfbDelay = 0.35"));
        slide("IFB volume", 15);
        assertEquals(15, PreferenceSettings.getIfbGain(PreferenceManager.getDefaultSharedPreferences(settings)));

        type("File prefix", "storePrefix", "Ev1");
        assertTrue(waitFor(() -> engineLog().contains("setStorePaths = prefix= 'Ev1_'")));
        assertEquals("Ev1", service.getStorePrefix());
    }

    @Test
    public void captureKeepsTheUploadChoiceAndOffersTheFormatsBitratesAsRecordQualities() throws Exception {
        open("Capture");
        ListPreference quality = (ListPreference) pref("recordquality");
        // the default format, HD NTSC
        assertArrayEquals(new CharSequence[] {"High (5 Mbit/s)", "Medium (3 Mbit/s)", "Low (1 Mbit/s)"}, quality.getEntries());
        choose("Record quality", 2);
        assertTrue(engineWasTold("setVideoQuality = 'low'"));
        assertEquals("Low (1 Mbit/s)", quality.getSummary());

        choose("Upload live sessions", 2);
        assertEquals("As stored files", pref("uploadLiveSessions").getSummary());
        assertEquals("2", service.getString("uploadLiveSessions"));
    }

    @Test
    public void networkLimitsReachTheEngineAndBondingOffReleasesTheCellularNetwork() throws Exception {
        open("Network");
        // bonding is on: the app asks for the cellular network, and the phone brings it up
        ShadowConnectivityManager connectivity = shadowOf(TestDevice.app().getSystemService(ConnectivityManager.class));
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(2));

        type("Bandwidth limit", "general_bandwidth_limit", "3000");
        type("Mobile bandwidth limit", "mobile_bandwidth_limit", "4000");
        type("Wi-Fi bandwidth limit", "wifi_bandwidth_limit", "6000");
        // general, mobile, wifi
        assertTrue(engineWasTold("setLimitBandwith = 3000, 4000, 6000"));

        tap("Bonding");
        back();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        assertFalse(service.getFlag("enableBonding", true));
    }

    @Test
    public void advancedLocationLeadsToTheLocationSettingsAsksItsPermissionAndAppliesTheChoice() throws Exception {
        open(null);
        // location is off on the phone, and the app may not use it
        shadowOf(TestDevice.app().getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(TestDevice.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap("Advanced");
        // the test phone's cameras have no optical stabilisation
        assertNull(pref("enableOpticalStabilization"));
        assertEquals(CodecSelector.getDeviceConfig().selectDeviceConfig(), pref("disablePreview") != null);

        choose("Location", 1);
        assertEquals("Location is off. Turn it on in the system settings.", message(dialog()));
        ok();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.otherApps.get(app.otherApps.size() - 1).getAction());
        assertEquals(0, service.getLocationSetting());
        app.answerPermissions(true);
        assertEquals(1, service.getLocationSetting());
        assertEquals("Always", pref("locationService").getSummary());
        // the location service runs
        assertTrue(waitFor(() -> TestDevice.app().getSystemService(NotificationManager.class)
                .getNotificationChannel("location_channel") != null));

        choose("Preview orientation", 1);
        assertEquals("Portrait", pref("previewOrientation").getSummary());
        choose("Preview mirroring", 1);
        assertEquals("1", service.getString("previewMirroring"));
        choose("File name date", 1);
        assertEquals("Local time", pref("filenameDate").getSummary());
        tap("Audio pass-through");
        assertFalse(service.getFlag("audioPassThrough", true));
        if (pref("disablePreview") != null) {
            tap("Disable preview while streaming");
            assertFalse(service.getFlag("disablePreview", true));
        }
        back();
        back();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void loggingKeepsTheLevelSharesTheZippedLogsAndClearsThem() throws Exception {
        open("Logging");
        choose("Log level", 4);
        assertEquals("Error", pref("severity").getSummary());

        // the row's button
        ListView list = settings.findViewById(android.R.id.list);
        int at = titles().indexOf("Report issue");
        ViewGroup row = list.getAdapter().getView(at, null, list).findViewById(Id.button_container);
        row.getChildAt(row.getChildCount() - 1).performClick();
        Intent share = null;
        for (int i = 0; i < 100 && share == null; i++) {
            app.run(100);
            for (Intent intent : app.otherApps) if (Intent.ACTION_SEND.equals(intent.getAction())) share = intent;
        }
        assertEquals("content://com.lu.fileprovider/cache/log.zip", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(TestDevice.app().getExternalCacheDir(), "log.zip"))) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("console.log", "lu40ios.log")));

        tap("Clear logs");
        assertEquals("Logs cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void metadataFromSettingsReachesTheEngineAndTheMainScreensDialogShowsAndSavesIt() throws Exception {
        open("Metadata");
        tap("Metadata");
        assertTrue(engineWasTold("setMetadataOn = 1"));
        String[][] fields = {{"Event", "metadata_event", "Election"}, {"Story ID", "metadata_story_id", "S-1"},
                {"Photographer", "metadata_photographer", "Ann"}, {"Reporter", "metadata_reporter", "Bob"},
                {"Keywords", "metadata_keywords", "vote"}, {"Comments", "metadata_comments", "live"},
                {"Provider", "metadata_provider", "TV1"}, {"Restrictions", "metadata_restrictions", "none"}};
        for (String[] field : fields) {
            type(field[0], field[1], field[2]);
            assertEquals(field[2], pref(field[1]).getSummary());
        }
        type("Reporter", "metadata_reporter", "C:\\temp");
        assertEquals("Backslash is not allowed", message(dialog()));
        assertEquals("Bob", service.getString("metadata_reporter"));

        back();
        assertTrue(engineWasTold("setMetadataDetails = enabled= True, promptEnabled= False, metadataValues= "
                + "{\"event\":\"Election\",\"storyId\":\"S-1\",\"reporter\":\"Bob\",\"crewName\":\"Ann\",\"phoneNumber\":\"\","
                + "\"keywords\":\"vote\",\"comments\":\"live\",\"provider\":\"TV1\",\"restrictions\":\"none\"}"));
        back();

        assertTrue(main.findViewById(Id.metadataView).performClick());
        app.run(500);
        Dialog metadata = dialog();
        assertTrue(((Switch) metadata.findViewById(Id.metadataSwitch)).isChecked());
        int[] ids = {Id.metadataEvent, Id.metadataStoryId, Id.metadataPhotographer, Id.metadataReporter,
                Id.metadataKeywords, Id.metadataComments, Id.metadataProvider, Id.metadataRestrictions};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(fields[i][2], ((EditText) metadata.findViewById(ids[i])).getText().toString());
        }
        ((EditText) metadata.findViewById(Id.metadataEvent)).setText("Recount");
        metadata.findViewById(Id.metadataCancel).performClick();
        app.run(500);
        assertEquals("Recount", service.getString("metadata_event"));
        assertTrue(waitFor(() -> engineLog().contains("metadataValues= {\"event\":\"Recount\"")));
    }

    @Test
    public void aboutShowsVersionCompanyAndIdentificationAndTheGuideOpensInTheBrowser() {
        open("About");
        assertEquals("8.12.1", pref("version").getSummary());
        assertEquals("Example Company", pref("company").getSummary());
        assertEquals(TestDevice.ANDROID_ID, pref("identification").getSummary());
        tap("Quick start guide");
        Intent browser = app.otherApps.get(app.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.company.example/qsg", browser.getDataString());
    }

    @Test
    public void backendAddressesAreListedAddedUpdatedAndDeletedAndTheStageLinkAddsTheStagingPresets() {
        open(null);
        assertTrue(titles().containsAll(Arrays.asList("Northwind", "China", "Bangladesh", "Indonesia")));

        // the active preset: it can't be deleted, and five quick taps on its stage link add staging
        tap("Northwind");
        BackendAddressActivity editor = (BackendAddressActivity) app.current();
        assertFalse(editor.deleteMenuItem.isVisible());
        for (int i = 0; i < 5; i++) {
            editor.stageLink.performClick();
            app.run(100);
        }
        assertEquals("Staging added", ShadowToast.getTextOfLatestToast());
        back();
        assertTrue(titles().containsAll(Arrays.asList("Northwind-Staging", "Northwind-Staging WSS")));

        tap("New server address");
        editor = (BackendAddressActivity) app.current();
        editor.nameField.setText("Lab");
        editor.httpsField.setText("http://lab.example");
        editor.websocketField.setText("ws://hub.lab.example");
        editor.saveButton.performClick();
        app.run(500);
        assertEquals("Enter an https:// address", message(dialog()));
        editor.httpsField.setText("https://lab.example");
        editor.saveButton.performClick();
        app.run(500);
        assertEquals("Use address", editor.saveButton.getText().toString());
        // edited and saved again: the stored address is updated
        editor.nameField.setText("Lab 2");
        editor.nameField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Save", editor.saveButton.getText().toString());
        editor.saveButton.performClick();
        app.run(500);
        back();
        assertTrue(titles().contains("Lab 2"));
        assertFalse(titles().contains("Lab"));

        tap("Lab 2");
        editor = (BackendAddressActivity) app.current();
        assertEquals("https://lab.example", editor.httpsField.getText().toString());
        assertTrue(editor.deleteMenuItem.isVisible());
        shadowOf(editor).clickMenuItem(Id.deleteItem);
        app.run(500);
        ok();
        app.run(500);
        assertTrue(app.current() instanceof SettingsActivity);
        assertFalse(titles().contains("Lab 2"));

        // the central backend's address with a secure (wss) hub is a valid pair
        tap("New server address");
        editor = (BackendAddressActivity) app.current();
        editor.nameField.setText("Central TLS");
        editor.httpsField.setText(BackendPreset.CENTRAL.url);
        editor.websocketField.setText("wss://hub.lab.example");
        editor.saveButton.performClick();
        app.run(500);
        assertEquals("Use address", editor.saveButton.getText().toString());
    }

    @Test
    public void usingAnAddressStopsTheCoreAndEndsTheProcessForTheServiceToRestartWithIt() throws Exception {
        open("New server address");
        BackendAddressActivity editor = (BackendAddressActivity) app.current();
        editor.nameField.setText("Lab");
        editor.httpsField.setText("https://lab.example");
        editor.websocketField.setText("ws://hub.lab.example");
        editor.saveButton.performClick();
        app.run(500);
        editor.saveButton.performClick();
        app.run(100);
        assertEquals("Use this address?", message(dialog()));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            app.run(1000);
            fail("the process goes on");
        } catch (ProcessEnded expected) {
            // the process ends once the core has stopped
        }
        assertEquals(ConnectionState.NONE, service.getService());
        BackendAddress active = service.getActiveAddress();
        assertEquals("Lab", active.getTitle());
        assertEquals("https://lab.example", service.getString("KEY_currentUrl"));
        assertTrue(engineLog().contains("stopEgg"));
    }

    @Test
    public void aValidDeviceNameIsKeptAndSentAnInvalidOneRefused() {
        open("Registration");
        type("Device name", "deviceName", "Van_7");
        assertEquals("Van_7", pref("deviceName").getSummary());
        assertEquals("Van_7", service.getString("deviceName"));

        type("Device name", "deviceName", "Van 7!");
        assertEquals("This name was not accepted.", message(dialog()));
        assertEquals("Van_7", pref("deviceName").getSummary());
        assertEquals("Van_7", service.getString("deviceName"));
    }
}
