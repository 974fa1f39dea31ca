package com.lu.smartHD;

import static com.lu.smartHD.TestDevice.engineLog;
import static com.lu.smartHD.TestDevice.engineSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.db.FilesDbHelper;
import app.metadata.FileUtils;
import app.db.ReportInfo;
import app.ui.Id;
import app.upload.UploadItem;

import com.lu.smartHD.filesmanager.FileDetailsActivity;
import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.RecordingMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Recorded and imported files in Uploads and File details, from the start. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    private AppRunner app;
    private int mark;
    private UploadsActivity uploads;
    private File media;

    @Before
    public void mediaFolder() {
        // the phone, as the new process of the app will find it
        TestDevice.prepare();
        media = new File(FileUtils.getLiveUPath(TestDevice.app()));
    }

    @After
    public void close() {
        app.close();
    }

    /** A file an earlier session or the engine left in the app's media folder. */
    private File file(String name, int size) throws IOException {
        File file = new File(media, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Started (past the tour of a first run) with the engine online. */
    private MainActivity start() throws Exception {
        boolean firstRun = app == null;
        app = AppRunner.start();
        MainActivity main = app.waitFor(MainActivity.class, 30000);
        if (firstRun) {
            app.waitFor(TourActivity.class, 5000);
            app.back();
        }
        waitFor("online", () -> main.sdkApi != null && main.sdkApi.getService() == ConnectionState.ONLINE_NO_LICENSE);
        mark = engineLog().length();
        return main;
    }

    /** What the engine was told since the start (its log begins with what it kept from before). */
    private String told() {
        return engineLog().substring(mark);
    }

    private void openUploads() throws Exception {
        openUploads(start());
    }

    private void openUploads(MainActivity main) throws Exception {
        assertTrue(main.findViewById(Id.uploadsButton).performClick());
        uploads = app.waitFor(UploadsActivity.class, 5000);
        app.run(500);
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, TestDevice.waitFor(() -> {
            app.run(0);
            return condition.getAsBoolean();
        }));
    }

    private ListView list() {
        return uploads.findViewById(Id.uploads_list);
    }

    private UploadItem item(int at) {
        return (UploadItem) list().getAdapter().getItem(at);
    }

    private UploadItem item(String name) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            UploadItem item = (UploadItem) list.getAdapter().getItem(i);
            if (item.getFileName().startsWith(name)) return item;
        }
        return null;
    }

    /** The shown row of the file whose name starts so. */
    private View row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            UploadItem item = (UploadItem) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (item.getFileName().startsWith(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private void tap(String name, int button) {
        View view = row(name).findViewById(button);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.performClick());
        app.run(200);
    }

    private String status(String name) {
        return ((TextView) row(name).findViewById(Id.uploadStatus)).getText().toString();
    }

    private static void yes(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void withoutALicenceAnUploadAskedForLeavesTheFilesAsTheyWereAndTheEngineIsNotAskedToSendThem() throws Exception {
        file("2024-05-01T10-00-00_store_HD.3gp", 100000);
        file("2024-05-01T11-00-00_store_HD.3gp", 100000);
        openUploads();
        String x = "2024-05-01T10", y = "2024-05-01T11";
        String pathX = item(x).getPath();

        // one from its row, then two selected
        tap(x, Id.uploadStart);
        row(x).findViewById(Id.uploadCheck).performClick();
        row(y).findViewById(Id.uploadCheck).performClick();
        uploads.findViewById(Id.delete_button).performClick();
        yes("Upload 2 files?");
        app.run(1000);
        assertFalse(told().contains("requestTransferFileToMMH") || told().contains("setFilesUploadFilesInQueue"));
        assertEquals(3, item(x).getStatus());
        assertEquals(3, item(y).getStatus());
        assertEquals(pathX, item(x).getPath());
        assertTrue(new File(pathX).exists());
    }

    @Test
    public void inStoreOnlyAnUploadAsksTheEngineAndStaysPendingUntilCancelledThenTheFileIsDeleted() throws Exception {
        File file = file("2024-05-01T10-00-00_store_HD.mp4", 1000);
        String name = file.getName();
        MainActivity main = start();
        SessionTest.choose(app, main, RecordingMode.STORE_ONLY);
        waitFor("ready", () -> main.sdkApi.getService() == ConnectionState.READY);
        openUploads(main);

        // the engine is asked; without a licence it sends nothing, so the file waits
        tap(name, Id.uploadStart);
        waitFor("asked", () -> told().contains("requestTransferFileToMMH") && told().contains(file.getPath()));
        assertTrue(item(name).isPending());
        assertEquals("0%", status(name));
        row(name).findViewById(Id.uploadCheck).performClick();
        uploads.findViewById(Id.remove_button).performClick();
        AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upload pending", shadowOf(pending).getTitle().toString());
        assertEquals("A selected file is waiting to upload. Cancel the upload first.", shadowOf(pending).getMessage().toString());
        pending.dismiss();
        assertTrue(file.exists());

        tap(name, Id.uploadCancel);
        waitFor("cancelled", () -> told().contains("cancelTransferFileToMMH"));
        assertFalse(item(name).isPending());
        tap(name, Id.uploadDelete);
        yes("Delete " + name + "?");
        app.run(500);
        assertFalse(file.exists());
        assertEquals(0, list().getAdapter().getCount());
    }

    /** The shown rows in order: A and B were recorded, P is the shared photo. */
    private String shown() {
        StringBuilder rows = new StringBuilder();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((UploadItem) list.getAdapter().getItem(i)).getFileName();
            rows.append(name.startsWith("zeta") ? "B" : name.contains("importedFile") ? "P" : "A");
        }
        return rows.toString();
    }

    /** Opens the filter panel, resets it, taps the chip and closes the panel. */
    private String with(int chip) {
        shadowOf(uploads).clickMenuItem(Id.menu_filter);
        assertEquals(View.VISIBLE, uploads.findViewById(Id.filter_panel).getVisibility());
        uploads.findViewById(Id.reset_filter_button).performClick();
        uploads.findViewById(chip).performClick();
        uploads.findViewById(Id.close_filter_button).performClick();
        app.run(200);
        assertEquals(View.GONE, uploads.findViewById(Id.filter_panel).getVisibility());
        return shown();
    }

    @Test
    public void uploadsListsTheFilesSortsAndFiltersThemAndShowsTheStorage() throws Exception {
        // a phone with 64 GB, two recordings and a photo shared with the app
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16 << 20, 1 << 20, 1 << 20);
        file("2024-05-01T12-30-00_store_HD.mp4", 3000000);
        file("zeta_2024-05-01T01-00-00_livestore_HD.3gp", 600000);
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        app = AppRunner.start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        uploads = app.waitFor(UploadsActivity.class, 30000);
        app.run(1000);

        assertEquals("PAB", shown());
        assertEquals("2 MB", ((TextView) row("2024-05-01T12").findViewById(Id.uploadSize)).getText().toString());
        assertEquals("0.6 MB", ((TextView) row("zeta").findViewById(Id.uploadSize)).getText().toString());
        UploadItem shared = item(shown().indexOf('P'));
        waitFor("thumbnail", () -> ((ImageView) row(shared.getFileName()).findViewById(Id.uploadThumbnail)).getDrawable()
                instanceof BitmapDrawable);
        assertEquals(80, shared.getThumbnail().getWidth());
        assertTrue(new File(shared.getThumbnailPath()).exists());
        assertEquals("0.0 GB of 64 GB", uploads.countMenuItem.getTitle().toString());

        assertEquals("APB", with(Id.chip_sort_alpha_asc));
        assertEquals("BPA", with(Id.chip_sort_alpha_desc));
        assertEquals("BAP", with(Id.chip_sort_date_asc));
        assertEquals("PAB", with(Id.chip_sort_date_desc));
        assertEquals("P", with(Id.chip_type_photo));
        assertEquals("AB", with(Id.chip_type_video));
        assertEquals("P", with(Id.chip_type_imported));
        assertEquals("AB", with(Id.chip_type_native));
        assertEquals("PAB", with(Id.chip_status_none));
        assertEquals("", with(Id.chip_status_uploaded));
        assertEquals("", with(Id.chip_status_queued));
        assertEquals("", with(Id.chip_status_uploading));
        assertEquals("PAB", with(Id.reset_filter_button));
    }

    @Test
    public void theAddMenusPickerImportsAVideoAndRefusesAFileThatIsNoImageOrVideo() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File video = new File(dcim, "clip.mp4"), text = new File(dcim, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[5000]);
        }
        new FileOutputStream(text).close();
        openUploads();

        shadowOf(uploads).clickMenuItem(Id.menu_add);
        app.run(0);
        Intent picker = app.otherApps.get(app.otherApps.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(video));
        picked.addItem(new ClipData.Item(Uri.fromFile(text)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(uploads).receiveResult(picker, Activity.RESULT_OK, result);
        app.run(500);

        assertEquals("Invalid file!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, list().getAdapter().getCount());
        UploadItem imported = item(0);
        assertTrue(imported.getUploadUrl().endsWith("importedFile"));
        waitFor("copied", () -> new File(imported.getPath()).length() == 5000);
    }

    @Test
    public void filesAreDeletedOneOrSeveralSelectedWithThumbnailAndSidecar() throws Exception {
        String[] names = {"2024-05-01T10-00-00_store_HD", "2024-05-01T11-00-00_store_HD",
                "2024-05-01T12-00-00_store_HD", "2024-05-01T13-00-00_store_HD"};
        for (String name : names) {
            file(name + ".mp4", 1000);
            file(name + ".png", 100);
            file(name + "_active.xml", 100);
        }
        openUploads();
        String one = "2024-05-01T11", two = "2024-05-01T12", three = "2024-05-01T13";

        tap(one, Id.uploadDelete);
        yes("Delete " + names[1] + ".mp4?");
        row(two).findViewById(Id.uploadCheck).performClick();
        row(three).findViewById(Id.uploadCheck).performClick();
        uploads.findViewById(Id.remove_button).performClick();
        yes("Delete 2 files?");
        app.run(500);

        assertEquals(1, list().getAdapter().getCount());
        assertEquals(1, new FilesDbHelper(TestDevice.app()).getFiles().size());
        for (int i = 1; i < names.length; i++) {
            for (String end : new String[] {".mp4", ".png", "_active.xml"}) {
                assertFalse(names[i] + end, new File(media, names[i] + end).exists());
            }
        }
        assertTrue(new File(media, names[0] + ".mp4").exists());
    }

    @Test
    public void fileDetailsShowTheFileAndItsMetadataKeepAnEditAndOpenOrDeleteTheFile() throws Exception {
        String name = "2024-05-01T10-00-00_store_HD.mp4";
        File file = file(name, 1000000);
        openUploads();
        row(name).performClick();
        FileDetailsActivity details = app.waitFor(FileDetailsActivity.class, 5000);
        app.run(500);
        assertEquals(name, ((TextView) details.findViewById(Id.infoName)).getText().toString());
        assertEquals(file.getPath(), ((TextView) details.findViewById(Id.infoPath)).getText().toString());
        assertEquals("1.0 MB", ((TextView) details.findViewById(Id.infoSize)).getText().toString());

        // opened in a viewer through the FileProvider
        shadowOf(details).clickMenuItem(Id.e);
        app.run(0);
        Intent viewer = app.otherApps.get(app.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        assertEquals("com.lu.fileprovider", viewer.getData().getAuthority());
        try (Cursor shared = details.getContentResolver().query(viewer.getData(), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(name, shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(1000000, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }

        // a backslash is refused, a plain edit stored
        ((EditText) details.findViewById(Id.d0)).setText("Harbour fire");
        EditText storyId = details.findViewById(Id.U1);
        storyId.setText("A\\17");
        app.back();
        app.run(500);
        assertEquals("Backslash is not allowed", storyId.getError().toString());
        assertEquals("", storedMetadata(name).getEvent());
        row(name).performClick();
        details = app.waitFor(FileDetailsActivity.class, 5000);
        app.run(500);
        ((EditText) details.findViewById(Id.U1)).setText("A-17");
        ((EditText) details.findViewById(Id.d0)).setText("Harbour fire");
        app.back();
        app.run(500);
        assertEquals("Harbour fire", storedMetadata(name).getEvent());
        assertEquals("A-17", storedMetadata(name).getStoryId());

        // shown when opened again, and deleted from its menu
        row(name).performClick();
        details = app.waitFor(FileDetailsActivity.class, 5000);
        app.run(500);
        assertEquals("A-17", ((EditText) details.findViewById(Id.U1)).getText().toString());
        shadowOf(details).clickMenuItem(Id.d);
        yes("Delete " + name + "?");
        app.waitFor(UploadsActivity.class, 5000);
        assertFalse(file.exists());
        assertEquals(0, list().getAdapter().getCount());
    }

    private static ReportInfo storedMetadata(String name) {
        for (Object row : new FilesDbHelper(TestDevice.app()).getFiles()) {
            if (((UploadItem) row).getFileName().equals(name)) return ((UploadItem) row).getRequest();
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theEnginesFileCommandsListAndDeleteFilesAndUploadNoneWithoutALicence() throws Exception {
        File first = file("2024-05-01T10-00-00_store_HD.3gp", 500000);
        File second = file("2024-05-01T11-00-00_store_HD.3gp", 1000);
        File third = file("2024-05-01T12-00-00_store_HD.3gp", 1000);
        openUploads();
        // the third is open in File details
        row(third.getName()).performClick();
        app.waitFor(FileDetailsActivity.class, 5000);

        engineSays("filesUploadListDirectory:" + media.getPath());
        waitFor("listing", () -> told().contains("filesUploadListDirectoryResponse = listDirectory = {\"errorCode\":0,\"name\":\""
                + media.getPath().replace("/", "\\/") + "\""));
        for (File file : new File[] {first, second, third}) {
            assertTrue(told().contains("{\"name\":\"" + file.getName() + "\",\"lastModified\":" + file.lastModified() / 1000
                    + ",\"size\":" + file.length() + "}"));
        }

        engineSays("filesUploadUploadFiles:[\"" + first + "\"]");
        engineSays("filesUploadDeleteFiles:[\"" + third + "\"]");
        waitFor("third deleted", () -> !third.exists());
        app.waitFor(UploadsActivity.class, 5000);
        // not sent without a licence
        app.run(1000);
        assertFalse(told().contains("requestTransferFileToMMH"));
        assertTrue(first.exists() && second.exists());
    }
}
