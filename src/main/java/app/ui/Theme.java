/*
 * Keeps nine literal ints named after their own values and nine XML resource ids read from R.xml,
 * all public static non-final ints.
 */
package app.ui;

import com.lu.smartHD.R;

public abstract class Theme {
    public static int theme_2131951620 = 2131951620;
    public static int theme_2131951622 = 2131951622;

    public static int theme_2131951624 = 2131951624;

    public static int theme_2131951625 = 2131951625;

    public static int theme_2131951627 = 2131951627;

    public static int theme_2131951628 = 2131951628;

    public static int theme_2131951629 = 2131951629;

    public static int theme_2131951630 = 2131951630;

    public static int theme_2131951631 = 2131951631;

    /**
     * Each R.xml field reads a preference or settings XML by its underscored name
     * (settingsPreferences reads settings_preferences). Renaming or removing one of those XML
     * resources breaks compilation at the matching field.
     */
    public static int settingsPreferences = R.xml.settings_preferences;
    public static int aboutPreferences = R.xml.about_preferences;
    public static int advancedPreferences = R.xml.advanced_preferences;
    public static int captureSettings = R.xml.capture_settings;
    public static int loggingSettings = R.xml.logging_settings;
    public static int metadataSettings = R.xml.metadata_settings;
    public static int networkSettings = R.xml.network_settings;
    public static int registrationPreferences = R.xml.registration_preferences;
    public static int sessionPreferences = R.xml.session_preferences;
}
