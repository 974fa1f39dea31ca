package com.lu.smartHD;

import static com.lu.smartHD.CameraScreenTest.await;
import static org.junit.Assert.assertEquals;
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

import app.ui.Id;

import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.settings.OverlayActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/** Overlays made in OverlayActivity, reached from the main screen, in the frames of a live session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    private final SessionTest live = new SessionTest();

    /** The gallery's media store: a picked image's content Uri gives the picture's file. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            java.util.Arrays.fill(row, picture.getPath());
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
        live.close();
    }

    /** Settings from the main screen, then its Overlays row. */
    private OverlayActivity openOverlays() {
        AppRunner app = live.app;
        assertTrue(live.main.findViewById(Id.settingsButton).performClick());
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
        live.app.run(100);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(popupItem, 0);
        live.app.run(100);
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

    /** Back from the editor and from Settings to the main screen. */
    /** The last whole frame that reached the port (a datagram with the marker bit ends one). */
    private static byte[] lastFrame(List<byte[]> video) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] rows = null;
        for (byte[] datagram : video) {
            frame.write(datagram, 12, datagram.length - 12);
            if ((datagram[1] & 0x80) != 0) {
                rows = frame.toByteArray();
                frame.reset();
            }
        }
        return rows;
    }

    private void backToMain() {
        live.app.back();
        live.app.run(500);
        live.app.back();
        live.app.run(1000);
    }

    @Test
    public void aTextAndAnImageOverlayMovedAndFadedAreDrawnIntoTheFramesTheEncoderGets() throws Exception {
        // a black picture in the gallery
        Gallery.picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "logo.png");
        Gallery.picture.getParentFile().mkdirs();
        Bitmap black = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        live.startLicensedOnAChannel();
        AppRunner app = live.app;
        OverlayActivity overlays = openOverlays();

        menu(overlays, Id.addOverlay, Id.addTextOverlay);
        type(overlays.findViewById(Id.overlayText), "LIVE");
        // tapped to select it, then dragged near the right edge, halfway down
        View canvas = drawn(overlays);
        touch(canvas, MotionEvent.ACTION_DOWN, 0.06f, 0.06f);
        touch(canvas, MotionEvent.ACTION_UP, 0.06f, 0.06f);
        touch(canvas, MotionEvent.ACTION_DOWN, 0.06f, 0.06f);
        touch(canvas, MotionEvent.ACTION_MOVE, 0.92f, 0.5f);
        touch(canvas, MotionEvent.ACTION_UP, 0.92f, 0.5f);
        assertEquals("500", ((EditText) overlays.findViewById(Id.overlayY)).getText().toString());

        menu(overlays, Id.addOverlay, Id.addImageOverlay);
        Intent picker = app.otherApps.get(app.otherApps.size() - 1);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(overlays).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        app.run(100);
        // placed at the top, its right side over the right edge, and faded to half
        type(overlays.findViewById(Id.overlayX), "750");
        type(overlays.findViewById(Id.overlayY), "0");
        ((SeekBar) overlays.findViewById(Id.overlayOpacity)).setProgress(50);
        backToMain();

        await(app, () -> CameraHardware.repeating() != null);
        List<byte[]> video = live.listen(13400);
        assertTrue(live.main.findViewById(Id.recordButton).performClick());
        await(app, () -> live.main.sdkApi.getService() == ConnectionState.RECORDING);
        // once the camera has restarted with the overlays, the encoder's frames carry them
        byte[] rows = null;
        long end = System.currentTimeMillis() + 10000;
        while (rows == null || (rows[0] & 0xff) == CameraHardware.sceneLuma) {
            assertTrue("no overlay in the frames", System.currentTimeMillis() < end);
            CameraHardware.frames(1);
            app.run(100);
            rows = lastFrame(video);
        }
        // The phone is upright and on its front camera (guest interview): the encoder gets the
        // camera's picture turned anticlockwise (540x960), and the start of it, its top rows, is what
        // the camera sees on its right edge, its top on the left.
        assertEquals(540 * 960 * 3 / 2 / 10, rows.length);
        // where no overlay is, the scene
        assertEquals(CameraHardware.sceneLuma, rows[539] & 0xff);
        // the picture's corner, on the left: black at half opacity over the scene
        assertEquals((16 * 127 + CameraHardware.sceneLuma * 128 + 127) / 255, rows[0] & 0xff);
        // the white text, halfway across
        int brightest = 0;
        for (int i = 0; i < 540 * 96; i++) {
            if ((rows[i] & 0xff) > brightest) brightest = rows[i] & 0xff;
            if (i % 540 < 200 || i % 540 > 340) assertTrue(i + ": " + rows[i], (rows[i] & 0xff) <= CameraHardware.sceneLuma);
        }
        assertTrue("text " + brightest, brightest > 190);
    }
}
