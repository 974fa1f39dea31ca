package com.lu.smartHD;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import app.ui.Id;
import app.upload.UploadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private AppRunner app;

    @After
    public void close() {
        app.close();
    }

    /** What a gallery app sends when the user shares a file with this app. */
    private static Intent share(String name, String type) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    @Test
    public void aSharedVideoReachesUploadsAndIsImported() throws Exception {
        app = AppRunner.start(share("clip.mp4", "video/mp4"));

        UploadsActivity uploads = app.waitFor(UploadsActivity.class, 30000);
        app.run(1000);
        ListView list = uploads.findViewById(Id.uploads_list);
        UploadItem imported = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            UploadItem row = (UploadItem) list.getAdapter().getItem(i);
            if (row.getUploadUrl().endsWith("importedFile")) imported = row;
        }
        assertEquals(4096, new File(imported.getPath()).length());
    }

    @Test
    public void aSharedFileThatIsNoImageOrVideoShowsInvalidFile() throws Exception {
        app = AppRunner.start(share("notes.txt", "video/mp4"));

        app.waitFor(MainActivity.class, 30000);
        app.run(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid file!", shadowOf(dialog).getMessage().toString());
    }
}
