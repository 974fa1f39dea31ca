package com.lu.smartHD;

import static com.lu.smartHD.TestDevice.engineLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.VideoFormat;
import app.camera.view.FocusIndicatorView;
import app.camera.view.GridOverlayView;
import app.ui.Id;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The camera controls of the main screen, from the start, on the start's phone (landscape, one test
 * turns it to portrait) with a wide back lens. Controls are tapped through the window as a finger does,
 * so a covered or disabled one is not pressed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class CameraScreenTest {

    private AppRunner app;
    private MainActivity main;

    @After
    public void close() {
        app.close();
    }

    static MainActivity startPastTheTour(AppRunner app) {
        MainActivity main = app.waitFor(MainActivity.class, 30000);
        app.waitFor(TourActivity.class, 5000);
        app.back();
        app.run(1000);
        return main;
    }

    /** Lets the app run until the condition holds, at most 10 s of real time. */
    static void await(AppRunner app, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            app.run(50);
        }
    }

    static boolean cameraOpen(String id) {
        CaptureRequest request = CameraHardware.repeating();
        return request != null && id.equals(request.getLogicalCameraId());
    }

    private void click(int id) {
        tap(main.findViewById(id), 0.5f);
    }

    /** A finger's tap through the window where the view shows, the given part of the way across it. */
    private void tap(View view, float across) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int inside = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float x = at[0] + view.getPaddingLeft() + inside * across;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        app.run(300);
    }

    private <T> T setting(CaptureRequest.Key<T> key) {
        return CameraHardware.repeating().get(key);
    }

    private void slide(int progress) {
        tap(main.findViewById(Id.zoomSeek), progress / 100f);
    }

    @Test
    public void previewStartsInTheContainerSwitchesFrontAndBackAndTakesTheWideLens() {
        app = AppRunner.start();
        main = startPastTheTour(app);
        await(app, () -> cameraOpen("0"));
        TextureView preview = (TextureView) ((FrameLayout) main.findViewById(Id.previewContainer)).getChildAt(0);
        boolean shown = false;
        for (Surface target : CameraHardware.repeating().getTargets()) {
            shown |= shadowOf(target).getSurfaceTexture() == preview.getSurfaceTexture();
        }
        assertTrue("the camera draws into the preview", shown);

        click(Id.moreToggle);
        click(Id.startButton);
        await(app, () -> cameraOpen("1"));
        assertTrue(main.sdkApi.isFrontCamera());
        click(Id.startButton);
        await(app, () -> cameraOpen("0"));
        assertEquals(View.VISIBLE, main.findViewById(Id.overlayLayout).getVisibility());
        click(Id.wideModeButton);
        await(app, () -> cameraOpen("2"));
        assertTrue(main.findViewById(Id.wideModeButton).isSelected());
    }

    @Test
    public void zoomExposureWhiteBalanceFocusTorchExposureLockAndGrid() {
        app = AppRunner.start();
        main = startPastTheTour(app);
        await(app, () -> cameraOpen("0"));
        click(Id.moreToggle);

        click(Id.focusModeButton);
        slide(50);
        // 1x to the device's 8x
        assertEquals(4.5f, setting(CaptureRequest.CONTROL_ZOOM_RATIO), 0.001f);
        pinchOpen(5);
        int zoom = main.sdkApi.getZoom();
        assertTrue("pinching out zooms in: " + zoom, zoom > 50);
        assertEquals(zoom, ((SeekBar) main.findViewById(Id.zoomSeek)).getProgress());
        assertEquals(1 + zoom * 7 / 100f, setting(CaptureRequest.CONTROL_ZOOM_RATIO), 0.001f);

        click(Id.manualModeButton);
        slide(75);
        // -12..12 EV steps
        assertEquals(6, (int) setting(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        click(Id.lockModeButton);
        slide(50);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, (int) setting(CaptureRequest.CONTROL_AWB_MODE));
        click(Id.manualMarker);
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) setting(CaptureRequest.CONTROL_AWB_MODE));

        // continuous focus is on; the button turns tap-to-focus on
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) setting(CaptureRequest.CONTROL_AF_MODE));
        click(Id.continuousButton);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) setting(CaptureRequest.CONTROL_AF_MODE));
        FocusIndicatorView focus = (FocusIndicatorView) ((FrameLayout) main.findViewById(Id.previewContainer)).getChildAt(3);
        tap(focus, 0.5f);
        CaptureRequest trigger = CameraHardware.captures().get(CameraHardware.captures().size() - 1);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) trigger.get(CaptureRequest.CONTROL_AF_TRIGGER));

        // the torch is on offer in single focus once the camera has switched, here to the wide lens
        click(Id.wideModeButton);
        await(app, () -> cameraOpen("2"));
        click(Id.focusButton);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) setting(CaptureRequest.FLASH_MODE));
        assertTrue(main.findViewById(Id.focusButton).isSelected());
        click(Id.continuousButton);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) setting(CaptureRequest.CONTROL_AF_MODE));

        click(Id.lockButton);
        assertTrue(setting(CaptureRequest.CONTROL_AE_LOCK));
        // the lock holds the exposure that auto exposure found; it does not turn auto exposure off
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) setting(CaptureRequest.CONTROL_AE_MODE));
        assertTrue(main.findViewById(Id.lockButton).isSelected());

        GridOverlayView grid = (GridOverlayView) ((FrameLayout) main.findViewById(Id.previewContainer)).getChildAt(1);
        assertFalse(grid.getVisibility() == View.VISIBLE);
        click(Id.gridButton);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertTrue(main.sdkApi.hasKey("gridOverlay"));
    }

    /** Two fingers on the screen move apart. */
    private void pinchOpen(int steps) {
        long down = SystemClock.uptimeMillis();
        float left = 100;
        float right = 300;
        main.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1, left, right));
        main.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, left, right));
        for (int i = 0; i < steps + 2; i++) {
            left -= 10;
            right += 30;
            main.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 2, left, right));
        }
        main.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, left, right));
        main.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1, left, right));
        app.run(100);
    }

    private static MotionEvent touch(long down, int action, int fingers, float left, float right) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? left : right;
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void aChosenResolutionAndLiveQualityAreKeptAndTheCameraRestartsWithThem() {
        app = AppRunner.start();
        main = startPastTheTour(app);
        await(app, () -> cameraOpen("0"));
        CaptureRequest before = CameraHardware.repeating();

        click(Id.resolutionItem);
        RecyclerView formats = main.findViewById(Id.delayList);
        assertEquals(10, formats.getAdapter().getItemCount());
        formats.scrollToPosition(8);
        app.run(100);
        tap(formats.findViewHolderForAdapterPosition(8).itemView, 0.5f);
        await(app, () -> CameraHardware.repeating() != before && CameraHardware.repeating() != null);
        assertEquals("8", PreferenceManager.getDefaultSharedPreferences(main).getString("videoformat", ""));
        assertEquals(VideoFormat.SD_PAL, main.sdkApi.getVideoFormat());
        // the device's 720x576 frames
        assertEquals(576, VideoFormat.SD_PAL.getOutputHeight());

        click(Id.hdPanel);
        RecyclerView qualities = main.findViewById(Id.modeList);
        tap(qualities.findViewHolderForAdapterPosition(2).itemView, 0.5f);
        await(app, () -> engineLog().contains("setVideoQuality = 'low'"));
        await(app, () -> "2".equals(PreferenceManager.getDefaultSharedPreferences(main).getString("recordquality", "")));

        // back on the screen after another one, it shows what is kept
        click(Id.settingsButton);
        app.back();
        app.run(500);
        assertEquals("LQ", ((TextView) main.findViewById(Id.delayLabel)).getText().toString());
        assertTrue(app.texts().contains("SD 576p50"));
        await(app, () -> cameraOpen("0"));
    }
}
