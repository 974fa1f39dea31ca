package com.lu.smartHD;

import static com.lu.smartHD.CameraScreenTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import app.metadata.FileUtils;
import app.ui.Id;

import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.settings.OverlayActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/** Overlays made in OverlayActivity, reached from the main screen, in the frames of a store only recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    private final SessionTest session = new SessionTest();

    /** The gallery's media store: a picked image's content Uri gives the picture's file. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            Arrays.fill(row, picture.getPath());
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void close() {
        session.close();
    }

    /** Settings from the main screen, then its Overlays row. */
    private OverlayActivity openOverlays() {
        AppRunner app = session.app;
        assertTrue(session.main.findViewById(Id.settingsButton).performClick());
        app.run(500);
        ListView list = app.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Overlays".equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        app.run(500);
        return (OverlayActivity) app.current();
    }

    /** The editor's view as the window draws it: its items shown, and where they are known. */
    private static View drawn(OverlayActivity overlays) {
        View canvas = overlays.findViewById(Id.overlayView);
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        return canvas;
    }

    /** The menu's item, then the item of the popup it opens. */
    private void menu(Activity activity, int item, int popupItem) {
        shadowOf(activity).clickMenuItem(item);
        session.app.run(100);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(popupItem, 0);
        session.app.run(100);
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A touch at this share of the view's width and height. */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0));
    }

    /**
     * The last whole frame the recorded file holds, of this many bytes: the microphone is silent,
     * so its samples are 0, and no frame's luma is.
     */
    private static byte[] lastFrame(File file, int frameSize) throws IOException {
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        for (byte b : Files.readAllBytes(file.toPath())) {
            if (b != 0) video.write(b);
        }
        byte[] all = video.toByteArray();
        int frames = all.length / frameSize;
        return frames == 0 ? null : Arrays.copyOfRange(all, (frames - 1) * frameSize, frames * frameSize);
    }

    /** Back from the editor and from Settings to the main screen. */
    private void backToMain() {
        session.app.back();
        session.app.run(500);
        session.app.back();
        session.app.run(1000);
    }

    @Test
    public void aTextAndAnImageOverlayMovedAndFadedAreDrawnIntoTheRecordedFrames() throws Exception {
        // a black picture in the gallery
        Gallery.picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "logo.png");
        Gallery.picture.getParentFile().mkdirs();
        Bitmap black = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        session.startInStoreOnly();
        AppRunner app = session.app;
        OverlayActivity overlays = openOverlays();

        menu(overlays, Id.addOverlay, Id.addTextOverlay);
        type(overlays.findViewById(Id.overlayText), "LIVE");
        // tapped to select it, then dragged near the left edge, halfway down
        View canvas = drawn(overlays);
        touch(canvas, MotionEvent.ACTION_DOWN, 0.06f, 0.06f);
        touch(canvas, MotionEvent.ACTION_UP, 0.06f, 0.06f);
        touch(canvas, MotionEvent.ACTION_DOWN, 0.06f, 0.06f);
        touch(canvas, MotionEvent.ACTION_MOVE, 0.1f, 0.5f);
        touch(canvas, MotionEvent.ACTION_UP, 0.1f, 0.5f);
        assertEquals("500", ((EditText) overlays.findViewById(Id.overlayY)).getText().toString());

        menu(overlays, Id.addOverlay, Id.addImageOverlay);
        Intent picker = app.otherApps.get(app.otherApps.size() - 1);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(overlays).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        app.run(100);
        // an emptied field gets the overlay's place back
        type(overlays.findViewById(Id.overlayX), "");
        assertFalse(((EditText) overlays.findViewById(Id.overlayX)).getText().toString().isEmpty());
        // placed at the top, its left side over the left edge, and faded to half
        type(overlays.findViewById(Id.overlayX), "-50");
        type(overlays.findViewById(Id.overlayY), "0");
        ((SeekBar) overlays.findViewById(Id.overlayOpacity)).setProgress(50);
        backToMain();

        await(app, () -> CameraHardware.repeating() != null);
        TestDevice.micLevel = 0;
        assertTrue(session.main.findViewById(Id.recordButton).performClick());
        await(app, () -> session.main.sdkApi.getService() == ConnectionState.RECORDING);
        File file = new File(FileUtils.getLiveUPath(session.main)).listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        // once the camera has restarted with the overlays, the recorded frames carry them
        byte[] rows = null;
        long end = System.currentTimeMillis() + 10000;
        while (rows == null || (rows[719] & 0xff) == CameraHardware.sceneLuma) {
            assertTrue("no overlay in the frames", System.currentTimeMillis() < end);
            CameraHardware.frames(1);
            app.run(100);
            rows = lastFrame(file, 720 * 1280 * 3 / 2 / 10);
        }
        // The phone is upright and on its back camera: the file's frames are the camera's picture
        // turned clockwise (720x1280), and the start of each, its top rows, is what the camera sees
        // on its left edge, its top on the right.
        assertEquals(720 * 1280 * 3 / 2 / 10, rows.length);
        // where no overlay is, the scene
        assertEquals(CameraHardware.sceneLuma, rows[0] & 0xff);
        // the picture's corner, on the right: black at half opacity over the scene
        assertEquals((16 * 127 + CameraHardware.sceneLuma * 128 + 127) / 255, rows[719] & 0xff);
        // the white text, halfway across
        int brightest = 0;
        for (int i = 0; i < rows.length; i++) {
            if ((rows[i] & 0xff) > brightest) brightest = rows[i] & 0xff;
            if (i % 720 < 290 || i % 720 > 430) assertTrue(i + ": " + rows[i], (rows[i] & 0xff) <= CameraHardware.sceneLuma);
        }
        assertTrue("text " + brightest, brightest > 190);
    }
}
