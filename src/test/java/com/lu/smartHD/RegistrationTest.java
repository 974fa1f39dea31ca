package com.lu.smartHD;

import static com.lu.smartHD.TestDevice.engineLog;
import static com.lu.smartHD.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.Id;
import app.ui.Strings;

import com.lu.smartHD.customs.LicenseDialogPreference;
import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.settings.SettingsActivity;

import licensing.LicenseStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Licence check, licence sending and the registration switches, from the start. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private AppRunner app;
    private MainActivity main;

    @After
    public void close() {
        app.close();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestDevice.app());
    }

    /** Starts the app past a first run's tour and waits for the service to reach the state. */
    private void start(ConnectionState state) throws Exception {
        app = AppRunner.start();
        main = app.waitFor(MainActivity.class, 30000);
        app.run(1000);
        if (app.current() instanceof TourActivity) {
            app.back();
        }
        assertTrue(waitFor(() -> main.sdkApi != null && main.sdkApi.getService() == state));
        app.run(1000);
    }

    private void start() throws Exception {
        start(ConnectionState.ONLINE_NO_LICENSE);
    }

    /** Opens Settings, then its Registration screen. */
    private PreferenceFragment registration() {
        assertTrue(main.findViewById(Id.settingsButton).performClick());
        app.run(500);
        SettingsActivity settings = (SettingsActivity) app.current();
        settings.onPreferenceStartFragment(null, preference("Registration"));
        app.run(500);
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference preference(String title) {
        Preference preference = new Preference(app.current());
        preference.setFragment("com.lu.smartHD.settings.RegistrationFragment");
        preference.setTitle(title);
        return preference;
    }

    /** Fills the licence dialog of the given preference and presses OK; returns the error shown. */
    private String submit(PreferenceFragment screen, String key, String name, String field) {
        LicenseDialogPreference preference = (LicenseDialogPreference) screen.findPreference(field);
        Dialog dialog = preference.getDialog();
        if (dialog == null || !dialog.isShowing()) {
            preference.getOnPreferenceClickListener();
            screen.getPreferenceScreen().onItemClick(null, null, order(screen, preference), 0);
            app.run(300);
            dialog = preference.getDialog();
        }
        ((EditText) dialog.findViewById(Id.license_key)).setText(key);
        ((EditText) dialog.findViewById(Id.license_name)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(300);
        TextView error = dialog.findViewById(Id.license_error);
        return dialog.isShowing() && error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static int order(PreferenceFragment screen, Preference preference) {
        for (int i = 0; i < screen.getPreferenceScreen().getRootAdapter().getCount(); i++) {
            if (screen.getPreferenceScreen().getRootAdapter().getItem(i) == preference) return i;
        }
        throw new AssertionError(preference.getKey());
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void refusedInHubAndRestModeTheUnitIsUnlicensedEverywhere() throws Exception {
        start();
        assertTrue(engineLog().contains("getLicenseStatus"));
        assertEquals(main.getString(Strings.licenseMissing), ShadowToast.getTextOfLatestToast());
        main.sdkApi.toggleStreaming();
        app.run(500);
        assertEquals(ConnectionState.ONLINE_NO_LICENSE, main.sdkApi.getService());
        assertFalse(main.findViewById(Id.recordButton).isEnabled());
        PreferenceFragment screen = registration();
        assertEquals("No license", screen.findPreference("licenseStatus").getSummary().toString());
        assertEquals("Not Registered", screen.findPreference("deviceName").getSummary().toString());
        app.close();

        prefs().edit().putString("licensingMode", "rest").commit();
        start();
        assertTrue(TestDevice.backend.requests.stream().anyMatch(r -> r.startsWith("license/querylicense/Boss100_com.lu.smartHD_" + TestDevice.ANDROID_ID)));
        assertFalse(LicenseStore.getInstance().isLicensed());
    }

    @Test
    public void withNoConnectionToTheBackendAndNoLicenceKnownBeforeTheUnitGoesOffline() throws Exception {
        prefs().edit().putString("licensingMode", "rest").putString("KEY_currentUrl", "https://localhost:9").commit();
        start(ConnectionState.OFFLINE);
    }

    @Test
    public void aLicenceKeyAndAnAdHocKeyAreCheckedSentRefusedAndTheNameRestored() throws Exception {
        prefs().edit().putString("deviceName", "Van7").commit();
        start();
        PreferenceFragment screen = registration();
        assertEquals(main.getString(Strings.invalid_license_key), submit(screen, "bad key!", "Zone 1", "sendLicense"));
        assertEquals(main.getString(Strings.missing_license_name), submit(screen, "KEY_123", "", "sendLicense"));
        assertEquals(null, submit(screen, "KEY_123", "Zone1", "sendLicense"));
        assertTrue(waitFor(() -> engineLog().contains("sendPermanentLicense = permanentLicense = {\"name\":\"KEY_123\"")));
        assertTrue(waitFor(() -> "Van7".equals(prefs().getString("deviceName", ""))));
        assertFalse(latestMessage().isEmpty());

        assertEquals(null, submit(screen, "ADHOC-9", "3", "sendAdhoc"));
        assertTrue(waitFor(() -> engineLog().contains("sendAdhocLicense = adhocLicense = {\"name\":\"ADHOC-9\"")));
        assertTrue(waitFor(() -> "Van7".equals(prefs().getString("deviceName", ""))));
        assertEquals(ConnectionState.ONLINE_NO_LICENSE, main.sdkApi.getService());
    }

    @Test
    public void guestInterviewAndDefaultConfigurationSwitches() throws Exception {
        start();
        PreferenceFragment screen = registration();
        Preference guest = screen.findPreference("enableGuestInterviewMode");
        guest.getOnPreferenceClickListener().onPreferenceClick(guest);
        assertTrue(LicenseStore.getInstance().isGuestInterviewMode());
        guest.getOnPreferenceClickListener().onPreferenceClick(guest);
        assertFalse(LicenseStore.getInstance().isGuestInterviewMode());

        Preference defaults = screen.findPreference("enableDefaultConfiguration");
        screen.getPreferenceScreen().onItemClick(null, null, order(screen, defaults), 0);
        app.run(500);
        assertTrue(prefs().getBoolean("enableDefaultConfiguration", false));
        assertTrue(waitFor(() -> engineLog().contains("getDefaultConfiguration")));
    }
}
