package com.lu.smartHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LUSmartApplicationTest {

    @Test
    public void firstLaunchClearsOldPreferencesLaterLaunchKeepsThem() {
        LUSmartApplication app = (LUSmartApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("first_launch_done", false));

        // a first launch over preferences left by an older install
        prefs.edit().clear().putString("KEY_currentUrl", "https://old.example").commit();
        app.onCreate();
        assertFalse(prefs.contains("KEY_currentUrl"));
        assertTrue(prefs.getBoolean("first_launch_done", false));
        assertEquals(app, LUSmartApplication.getInstance());

        // a later launch keeps what the user set
        prefs.edit().putString("KEY_currentUrl", "https://mine.example").commit();
        app.onCreate();
        assertEquals("https://mine.example", prefs.getString("KEY_currentUrl", null));
    }
}
