package licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The licence state the screens read. Whether the device is licensed is what the licensing code
 * last stored ("previousLicenseStatus"); nothing here sets it. Guest interview mode is kept in
 * the preferences beside it, the exiting flag for this run only.
 */
public class LicenseStore {

    private static final LicenseStore instance = new LicenseStore();

    private SharedPreferences preferences;

    private boolean exiting;

    public static LicenseStore getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** False until init has run. */
    public boolean isLicensed() {
        return preferences != null && preferences.getBoolean("previousLicenseStatus", false);
    }

    public boolean isGuestInterviewMode() {
        return preferences != null && preferences.getBoolean("enableGuestInterviewMode", false);
    }

    public void setGuestInterviewMode(boolean enabled) {
        if (preferences != null) {
            preferences.edit().putBoolean("enableGuestInterviewMode", enabled).apply();
        }
    }

    /** Set while the user is leaving the app, so a camera switch is not forced meanwhile. */
    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }
}
