package com.lu.smartHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import app.camera.VideoFormat;
import app.metadata.FileUtils;
import app.ui.Id;
import app.upload.UploadItem;

import com.lu.smartHD.filesmanager.FileDetailsActivity;
import com.lu.smartHD.sdk.camera.overlay.OverlayView;
import com.lu.smartHD.settings.AboutFragment;
import com.lu.smartHD.settings.AdvancedFragment;
import com.lu.smartHD.settings.BackendAddressActivity;
import com.lu.smartHD.settings.CaptureFragment;
import com.lu.smartHD.settings.LoggingFragment;
import com.lu.smartHD.settings.MetadataFragment;
import com.lu.smartHD.settings.NetworkFragment;
import com.lu.smartHD.settings.OverlayActivity;
import com.lu.smartHD.settings.RegistrationFragment;
import com.lu.smartHD.settings.SessionFragment;
import com.lu.smartHD.settings.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private AppRunner app;

    @After
    public void close() {
        app.close();
    }

    /** Started as the user would, after a first run's tour. */
    private MainActivity startPastTheTour() {
        app = AppRunner.start();
        MainActivity main = app.waitFor(MainActivity.class, 30000);
        TourActivity tour = app.waitFor(TourActivity.class, 5000);
        assertEquals(8, ((ViewPager) tour.findViewById(Id.U0)).getAdapter().getCount());
        app.back();
        app.run(1000);
        return main;
    }

    private void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        app.run(500);
    }

    private List<String> preferenceTitles() {
        ListView list = app.current().findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Preference) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps the row of the shown preference screen that has this title. */
    private void tapPreference(String title) {
        ListView list = app.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(((Preference) item).getTitle().toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                app.run(500);
                return;
            }
        }
        throw new AssertionError("no preference " + title + " in " + preferenceTitles());
    }

    @Test
    public void settingsItsScreensTheOverlayAndBackendEditorsAndTheTourOpenFromMainActivity() {
        MainActivity main = startPastTheTour();
        click(main, Id.settingsButton);
        SettingsActivity settings = (SettingsActivity) app.current();
        assertEquals(Arrays.asList("Session", "Capture", "Metadata", "Network", "Registration",
                "Advanced", "Logging", "Overlays", "New server address", "Server addresses",
                "Northwind", "China", "Bangladesh", "Indonesia", "This machine", "About"), preferenceTitles());

        Object[][] screens = {{"Session", SessionFragment.class, "Channel"}, {"Capture", CaptureFragment.class, "Upload live sessions"},
                {"Metadata", MetadataFragment.class, "Metadata"}, {"Network", NetworkFragment.class, "Bonding"},
                {"Registration", RegistrationFragment.class, "Device name"}, {"Advanced", AdvancedFragment.class, "Location"},
                {"Logging", LoggingFragment.class, "Log level"}, {"About", AboutFragment.class, "Version"}};
        for (Object[] screen : screens) {
            tapPreference((String) screen[0]);
            assertEquals(screen[1], settings.getFragmentManager().findFragmentById(android.R.id.content).getClass());
            assertEquals(screen[2], preferenceTitles().get(0));
            if (screen[1] != AboutFragment.class) app.back();
        }
        tapPreference("Tour");
        assertTrue(app.current() instanceof TourActivity);
        app.back();
        app.back();

        tapPreference("Overlays");
        OverlayActivity overlays = (OverlayActivity) app.current();
        assertNotNull((OverlayView) overlays.findViewById(Id.overlayView));
        app.back();
        tapPreference("New server address");
        BackendAddressActivity backend = (BackendAddressActivity) app.current();
        assertEquals("https://", ((EditText) backend.findViewById(Id.httpsField)).getText().toString());
        assertEquals("ws://", ((EditText) backend.findViewById(Id.websocketField)).getText().toString());
    }

    @Test
    public void uploadsFileDetailsAndThePlayerOpenFromMainActivity() throws Exception {
        // a file recorded in an earlier session, on the phone the app will find
        TestDevice.prepare();
        Application context = RuntimeEnvironment.getApplication();
        UploadItem recorded = FileUtils.createStoreFile(context, "", false, VideoFormat.HD_NTSC);
        new File(recorded.getPath()).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(recorded.getPath())) {
            out.write(new byte[8192]);
        }

        MainActivity main = startPastTheTour();
        click(main, Id.uploadsButton);
        UploadsActivity uploads = (UploadsActivity) app.current();
        ListView list = uploads.findViewById(Id.uploads_list);
        int at = 0;
        while (!recorded.getPath().equals(((UploadItem) list.getAdapter().getItem(at)).getPath())) at++;
        UploadItem row = (UploadItem) list.getAdapter().getItem(at);
        assertEquals(row.getUploadUrl(), ((TextView) list.getChildAt(at).findViewById(Id.uploadName)).getText().toString());

        list.getChildAt(at).performClick();
        app.run(1000);
        FileDetailsActivity details = (FileDetailsActivity) app.current();
        assertEquals(row.getUploadUrl(), details.getSupportActionBar().getTitle().toString());
        assertEquals(recorded.getFileName(), ((TextView) details.findViewById(Id.infoName)).getText().toString());
        app.back();
        app.run(500);

        list.getChildAt(at).findViewById(Id.uploadPlay).performClick();
        app.run(500);
        PlayVideoActivity player = (PlayVideoActivity) app.current();
        assertNotNull((VideoView) player.findViewById(Id.Y0));
        assertEquals(recorded.getPath(), player.getIntent().getStringExtra("key_extra_play_video_path"));
    }
}
