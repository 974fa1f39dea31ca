/*
 * Runs one Camera2 device at a time for a live preview and for frame capture. A TextureView placed
 * in a caller-supplied FrameLayout shows the preview, a YUV ImageReader feeds each frame to a
 * CameraDataProcessor and then to the registered FrameFeeder sinks, and a second RGBA ImageReader
 * carries drawn overlay items into the same processor. An open starts from the texture listener or
 * restartCamera, passes through openCamera and the device callback into startPreview, and ends
 * when the session's onConfigured calls updateRepeatingRequest. Most setting changes only store a
 * field and call updateRepeatingRequest, which rebuilds the whole request from those fields in
 * applyCaptureSettings. Session and image callbacks run on a background HandlerThread and device
 * callbacks on the caller's handler, while sink registration and the per-frame sink loop
 * synchronize on the controller.
 */
package app.camera;

import app.db.OverlayLoader;
import app.encoder.CodecSelector;
import app.encoder.FrameFeeder;
import app.log.Logger;
import overlay.OverlayItem;
import app.camera.view.FocusIndicatorView;
import app.camera.view.GridOverlayView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lu.smartHD.sdk.camera.CameraDataProcessor;
import com.lu.smartHD.sdk.camera.overlay.OverlayView;
import com.lu.smartHD.sdk.python.PythonControl;
import com.lu.smartHD.sdk.service.LiveUSdkService;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Drives one Camera2 device for preview, frame capture and overlay blending. cameraLock is a
 * one-permit semaphore. openCamera takes it and a device state callback gives it back, so an open and a close
 * never overlap.
 */
public class Camera2Controller implements CameraControl, AutoFocusCaller {

    /**
     * Multipliers read only by colorTemperatureToGains. Because they are static, changing one
     * affects every later conversion in the process.
     */
    protected static float greenGainScale;
    protected static float redGainScale;
    protected static float blueGainScale;
    /**
     * Handed to the ColorSpaceTransform constructor, which reads 18 ints as nine
     * numerator/denominator pairs. It is used only when manual white balance is active on a device
     * whose config supports manual colour correction.
     */
    protected static int[] colorTransformData;

    static {
        colorTransformData = new int[]{258, 128, -119, 128, -10, 128, -40, 128, 209, 128, -41, 128, -1, 128, -74, 128, 203, 128};
        redGainScale = 1.6f;
        greenGainScale = 1.0f;
        blueGainScale = 2.4f;
    }

    private GridOverlayView gridOverlay;
    private FocusIndicatorView focusIndicator;
    /**
     * PhysicalBackCamera entries for every camera not facing front. When more than one camera
     * reports a focal length, markWideAngleCamera and removeDuplicateBackCameras prune this list.
     */
    private List cameraList;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CameraCharacteristics cameraCharacteristics;
    /**
     * The first front-facing id, or the first listed id when there is none. isFrontCamera compares
     * it with backCameraId.
     */
    private String frontCameraId;
    private PreviewTextureView previewView;
    private Size previewSize;
    private CaptureRequest.Builder captureRequestBuilder;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private ImageReader imageReader;
    private ImageReader blenderImageReader;
    int awbMode;
    private boolean flashEnabled;
    /**
     * The id that openCamera opens, whichever way it faces. switchCamera and selectBackCamera
     * change it before restarting.
     */
    private String backCameraId;
    private Surface imageSurface;
    private Surface previewSurface;
    /**
     * Exposure compensation range of the opened camera, read in openCamera. applyCaptureSettings
     * and getExposure map exposureProgress onto it.
     */
    private Range exposureRange;
    private FrameLayout previewContainer;
    private CameraUiState uiState;
    /**
     * Zoom step that applyCaptureSettings maps onto the device's zoom range. zoomBy keeps it
     * between 0 and 100, setZoom stores any value, and openCamera resets it to 0 on each open.
     */
    private int zoomProgress;
    private int focusMode;
    /**
     * Percentage position inside exposureRange. The default of 50 lands in the middle of the
     * range.
     */
    private int exposureProgress;
    /**
     * Upper bound of the last AE target fps range chosen in applyCaptureSettings. getFps returns
     * it.
     */
    private int fpsValue;
    /**
     * Whether the preview surface is a target of the repeating request. The session always has the
     * surface configured, whatever this value is.
     */
    private boolean previewEnabled;
    /**
     * Holds CONTROL_AF_TRIGGER_START while a tap-to-focus capture waits for a locked AF state.
     * handleAfState and unlockFocus set it back to IDLE.
     */
    private int afTriggerState;
    /**
     * Last Surface.ROTATION_* value seen. The orientation listener compares against it so it
     * reacts only to changes.
     */
    private int displayRotation;
    private TextureView.SurfaceTextureListener textureListener;
    private Semaphore cameraLock;
    private CameraDevice.StateCallback deviceStateCallback;
    private CameraCaptureSession.CaptureCallback captureCallback;
    /**
     * Manual white balance gains. setWhiteBalance recomputes them, and applyCaptureSettings sends
     * them only while awbAuto is false.
     */
    RggbChannelVector wbGains;
    private int afMode;
    private int colorTemperature;
    private boolean awbAuto;
    boolean exposureLocked;
    Handler callbackHandler;
    private LiveUSdkService service;
    private WindowManager windowManager;
    /**
     * Each FrameFeeder is mapped to itself. A non-empty map means the YUV reader surface is a
     * request target.
     */
    private Map frameListeners;
    private CameraDataProcessor frameProcessor;
    OverlayLoader overlayLoader;
    List overlayObjects;
    OrientationEventListener orientationListener;

    public Camera2Controller(LiveUSdkService service, Handler callbackHandler) {
        this.cameraList = new ArrayList();
        this.zoomProgress = 0;
        // focusMode 3 is the value pause() later assigns as CONTROL_AF_MODE_CONTINUOUS_VIDEO.
        // Value 1 is what setSingleFocus uses for tap-to-focus, and isSingleFocus reports it.
        this.focusMode = 3;
        this.exposureProgress = 50;
        this.fpsValue = 30;
        this.previewEnabled = true;
        this.afTriggerState = 0;
        this.displayRotation = 0;
        // TextureView callbacks arrive on the UI thread. Opening and closing are handed off to the
        // background thread from here.
        this.textureListener = new TextureView.SurfaceTextureListener() {
            private void applyMirrorDelayed() {
                applyMirror();
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Logger.v("CameraManager2", "onSurfaceTextureAvailable");
                // The handler is null again after a capture session closes with no preview view
                // attached, because onClosed then stops the background thread. It has to be
                // recreated before anything is posted.
                if (backgroundHandler == null) {
                    Logger.v("CameraManager2", "onSurfaceTextureAvailable handler null");
                    startBackgroundThread();
                }
                // openCamera may block for up to 2.5 s on cameraLock, so it runs on the background
                // thread and not in this callback.
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraDevice == null) {
                            openCamera();
                        }
                    }
                });
                // Mirroring is applied 300 ms later on the looper of the calling thread, after the
                // camera has been asked to open.
                new Handler().postDelayed(this::applyMirrorDelayed, 300);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Logger.v("CameraManager2", "onSurfaceTextureDestroyed");
                if (backgroundHandler == null) {
                    Logger.v("CameraManager2", "onSurfaceTextureAvailable handler null");
                    startBackgroundThread();
                }
                // The close is posted as well. Returning true lets the TextureView release its
                // SurfaceTexture itself.
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeCamera();
                    }
                });
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Keeps the preview matrix and aspect ratio in step with the view's new size.
                updateTransform(width, height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
        this.cameraLock = new Semaphore(1);
        // Device callbacks arrive on callbackHandler, because openCamera passes that handler to
        // CameraManager.openCamera.
        this.deviceStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                Logger.v("CameraManager2", "camera callback onOpened " + device.getId());
                cameraDevice = device;
                // The device config decides, by facing, whether the processor flips frames upside
                // down.
                frameProcessor.setUpsideDown(CodecSelector.getDeviceConfig().isUpsideDown(isFrontCamera()));
                // startPreview reads previewView without a null check, so it is started only when
                // a view is attached. Otherwise a later restart or texture callback opens again.
                if (previewView != null) {
                    startPreview();
                    updateTransform(previewView.getWidth(), previewView.getHeight());
                }
                // The permit openCamera took is returned only after preview setup has been
                // requested, so a closeCamera waiting on the lock cannot interleave with it.
                cameraLock.release();
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                Logger.v("CameraManager2", "camera callback onDisconnected " + device.getId());
                // On disconnect or error before onOpened the permit is returned. The device is
                // dropped either way. A later openCamera can then proceed instead of timing out
                // after 2.5 s.
                if (cameraDevice == null) {
                    cameraLock.release();
                }
                device.close();
                cameraDevice = null;
            }

            @Override
            public void onError(CameraDevice device, int error) {
                if (cameraDevice == null) {
                    cameraLock.release();
                }
                device.close();
                cameraDevice = null;
                Logger.e("CameraManager2", "camera callback device error " + error);
            }
        };
        this.captureCallback = new CameraCaptureSession.CaptureCallback() {
            // Follows a tap-to-focus trigger through both partial and full results. Only
            // FOCUSED_LOCKED and NOT_FOCUSED_LOCKED end it, and the indicator shows success only
            // for the first.
            private void handleAfState(CaptureResult result) {
                if (afTriggerState == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Logger.e("CameraManager2", "afstate:" + afState);
                    // A result without an AF state ends the trigger and is shown as a failed
                    // focus.
                    if (afState == null) {
                        afTriggerState = CaptureRequest.CONTROL_AF_TRIGGER_IDLE;
                        focusIndicator.showFocusResult(false);
                    } else {
                        // Scanning or inactive states leave afTriggerState at START, so later
                        // results are checked again.
                        if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                                || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                            focusIndicator.showFocusResult(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState);
                            afTriggerState = CaptureRequest.CONTROL_AF_TRIGGER_IDLE;
                        }
                    }
                }
            }

            @Override
            public void onCaptureProgressed(CameraCaptureSession session,
                                            CaptureRequest request,
                                            CaptureResult partialResult) {
                handleAfState(partialResult);
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                handleAfState(result);
            }
        };
        // 6150 K is the temperature that setWhiteBalance produces for index 50, so getWhiteBalance
        // would report 50 for these defaults once manual mode is on.
        this.wbGains = colorTemperatureToGains(6150);
        this.colorTemperature = 6150;
        this.awbAuto = true;
        Logger.i("CameraManager2", "Camera2 api used");
        this.callbackHandler = callbackHandler;
        this.service = service;
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        frameListeners = new HashMap();
        // The background thread and the camera list must exist before any texture callback or
        // openCamera uses them.
        startBackgroundThread();
        enumerateCameras();
        // The processor is sized from the stored video format's output size. openCamera later sets
        // its frame size to the chosen preview size.
        VideoFormat videoResolution = getVideoFormat();
        frameProcessor = new CameraDataProcessor(videoResolution.getOutputWidth(), videoResolution.getOutputHeight());
        // If loading fails, overlayObjects stays null. getOverlays then returns null and
        // setOverlays turns blending off.
        try {
            overlayLoader = new OverlayLoader(service);
            overlayObjects = overlayLoader.loadOverlays();
        } catch (Exception e) {
            Logger.e("CameraManager2", "Could not load overlay objects");
        }
        orientationListener = new OrientationEventListener(service, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int i) {
                int rotation = windowManager.getDefaultDisplay().getRotation();
                // With a preview attached, updateTransform re-reads the rotation and stores it
                // itself. Without one, only the field is updated, so the next sensor event does
                // not fire again.
                if (rotation != displayRotation) {
                    Logger.e("CameraManager2", "rotation changed " + rotation);
                    if (previewView != null) {
                        Logger.e("CameraManager2", "w=" + previewView.getWidth() + " h=" + previewView.getHeight());
                        updateTransform(previewView.getWidth(), previewView.getHeight());
                    } else {
                        displayRotation = rotation;
                    }
                }
            }
        };
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Reads the string preference previewMirroring. 1 flips the view horizontally, 2 flips it
     * vertically, and anything else leaves it unflipped.
     */
    private void applyMirror() {
        if (previewView == null) return;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            int mirrorMode = Integer.parseInt(prefs.getString("previewMirroring", "0"));

            Logger.v("CameraManager2", "[MIRROR] Mirror applied → " + mirrorMode);

            // Reset
            previewView.setScaleX(1);
            // Both scales are reset first so that switching from one mode to another never keeps
            // the earlier flip.
            previewView.setScaleY(1);

            if (mirrorMode == 1) previewView.setScaleX(-1);
            if (mirrorMode == 2) previewView.setScaleY(-1);

        } catch (Exception e) {
            Logger.e("CameraManager2", "[MIRROR] Failed to apply mirror: " + e);
        }
    }

    /**
     * Without sinks, any camera is accepted. With sinks, a camera is accepted only if its best
     * preview size equals the current previewSize, so sink frames keep their dimensions across a
     * switch.
     */
    private boolean isCameraSupported(String cameraId) {
        if (frameListeners.isEmpty()) {
            return true;
        }
        CameraManager manager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            VideoFormat videoResolution = getVideoFormat();
            return chooseBestPreviewSize(cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class), videoResolution).equals(previewSize);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps sizes whose height equals width times H/W in integer math and that fit within the
     * video size, then returns the largest by area. For video 1280x720, 960x540 qualifies
     * (960*720/1280 = 540) and 1920x1080 is too wide.
     */
    private static Size chooseBestPreviewSize(Size[] outputSizes, VideoFormat videoResolution) {
        List optimalSizes = new ArrayList();
        int width = videoResolution.getWidth();
        int height = videoResolution.getHeight();
        for (Size size : outputSizes) {
            if (size.getHeight() == (size.getWidth() * height) / width
                    && size.getWidth() <= width
                    && size.getHeight() <= height) {
                optimalSizes.add(size);
            }
        }
        if (optimalSizes.size() > 0) {
            return (Size) Collections.max(optimalSizes, new SizeComparator());
        }
        Logger.e("CameraManager2", "Couldn't find any suitable preview size");
        // With no match, the first size the device lists is used, whatever its aspect or size.
        return outputSizes[0];
    }

    /**
     * Blocks until cameraLock is free, so an open still waiting for onOpened finishes before the
     * session, YUV reader and device are closed. The blender reader is left open here.
     */
    private void closeCamera() {
        try {
            try {
                cameraLock.acquire();
                Logger.v("CameraManager2", "close camera");
                closeCaptureSession();
                if (imageReader != null) {
                    Logger.v("CameraManager2", "close img reader");
                    // The listener is cleared before close so no further frames reach
                    // frameProcessor from this reader.
                    imageReader.setOnImageAvailableListener(null, backgroundHandler);
                    imageReader.close();
                    imageReader = null;
                }
                if (cameraDevice != null) {
                    Logger.v("CameraManager2", "close camera device");
                    cameraDevice.close();
                    cameraDevice = null;
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while trying to lock camera closing.");
            }
        } finally {
            cameraLock.release();
        }
    }

    /**
     * Closing the session fires its onClosed, which stops the background thread when no preview
     * view is attached.
     */
    private void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Takes Kelvin and converts it to per-channel gains, working in hundreds of Kelvin (6150 becomes
     * temp 61.5). Each channel is an 8-bit 0–255 estimate, split at temp 66. Blue is 0 at
     * or below 19.
     */
    public static RggbChannelVector colorTemperatureToGains(int temperature) {
        // Temperature value (Kelvin divided by 100)
        float temp = temperature / 100f;

        // Calculate red component
        float red, green, blue;
        if (temp <= 66) {
            red = 255;
        } else {
            red = (float) (329.698727446 * Math.pow(temp - 60, -0.1332047592));
            if (red < 0) red = 0;
            if (red > 255) red = 255;
        }

        // Calculate green component
        if (temp <= 66) {
            green = (float) (99.4708025861 * Math.log(temp) - 161.1195681661);
            if (green < 0) green = 0;
            if (green > 255) green = 255;
        } else {
            green = (float) (288.1221695283 * Math.pow(temp - 60, -0.0755148492));
            if (green < 0) green = 0;
            if (green > 255) green = 255;
        }

        // Calculate blue component
        if (temp >= 66) {
            blue = 255;
        } else if (temp <= 19) {
            blue = 0;
        } else {
            blue = (float) (138.5177312231 * Math.log(temp - 10) - 305.0447927307);
            if (blue < 0) blue = 0;
            if (blue > 255) blue = 255;
        }

        // Midpoint of the smallest and largest component
        float luminance = (Math.min(green, Math.min(red, blue)) + Math.max(green, Math.max(red, blue))) / 2f;

        // Adjust gains based on desired luminance
        red = luminance / (red > 0 ? (float) (Math.pow(luminance / red, 2.2f) * redGainScale) : red) * redGainScale;
        green = luminance / (green > 0 ? (float) (Math.pow(luminance / green, 2.2f) * greenGainScale) : green) * greenGainScale;
        blue = luminance / (blue > 0 ? (float) (Math.pow(luminance / blue, 2.2f) * blueGainScale) : blue) * blueGainScale;

        // Normalize gains for RggbChannelVector
        float redGain = (red / 255f) * redGainScale;
        float greenGain = Math.max(1, green / 255f);
        float blueGain = (blue / 255f) * blueGainScale;

        Logger.e("CameraManager2", "red=" + redGain + ", green=" + greenGain + ", blue=" + blueGain);
        return new RggbChannelVector(redGain, greenGain, greenGain, blueGain);
    }

    /**
     * Only landscape rotations get a matrix. Portrait keeps the identity matrix and changes only
     * the view's aspect ratio. Both branches also tell the processor and the UI state about the
     * orientation.
     */
    private void updateTransform(int width, int height) {
        if (previewView != null && previewSize != null) {
            displayRotation = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0.0f, 0.0f, (float) width, (float) height);
            // The buffer rectangle swaps the preview width and height because the sensor output is
            // landscape while setRectToRect maps it against the view.
            RectF bufferRect = new RectF(0.0f, 0.0f, (float) this.previewSize.getHeight(), (float) this.previewSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (this.displayRotation == Surface.ROTATION_90 || this.displayRotation == Surface.ROTATION_270) {
                // landscape
                this.previewView.setAspectRatio(this.previewSize.getWidth(), this.previewSize.getHeight());
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                // The scale fills the view on both axes. A 1920x1080 view over a 1280x720 preview
                // gives max(1080/720, 1920/1280) = 1.5.
                float scale = Math.max(((float) height) / ((float) this.previewSize.getHeight()), ((float) width) / ((float) this.previewSize.getWidth()));
                matrix.postScale(scale, scale, centerX, centerY);
                // ROTATION_90 (1) rotates by (1 − 2) × 90 = −90 degrees, and ROTATION_270 (3)
                // rotates by +90 degrees.
                matrix.postRotate(((float) (this.displayRotation - 2)) * 90.0f, centerX, centerY);
                this.frameProcessor.setRotation(this.displayRotation == Surface.ROTATION_270 ? 180 : 0);
                this.uiState.setPortrait(false);
            } else {
                // portrait
                this.previewView.setAspectRatio(this.previewSize.getHeight(), this.previewSize.getWidth());
                // In portrait, frames are rotated 270 degrees for the front camera and 90 degrees
                // for the others.
                this.frameProcessor.setRotation(isFrontCamera() ? 270 : 90);
                this.uiState.setPortrait(true);
            }
            this.previewView.setTransform(matrix);
        }
    }

    /**
     * Marks as WIDE the listed camera with the smallest first focal length, keeping the earlier
     * one on a tie. It then prunes the list. With a single camera, nothing is marked.
     */
    private void markWideAngleCamera(Map focalLengths) {
        int size = focalLengths.size();
        if (size > 1) {
            String wideAngleCameraId = ((PhysicalBackCamera) this.cameraList.get(0)).getCameraId();
            for (Object record : this.cameraList) {
                String key = ((PhysicalBackCamera) record).getCameraId();
                if (((Float) focalLengths.get(key)).floatValue() < ((Float) focalLengths.get(wideAngleCameraId)).floatValue()) {
                    wideAngleCameraId = key;
                }
            }
            // Only callers with map size > 1 reach this. The focalLengths map includes front
            // cameras, but only back camera ids are compared, so the winner is always listed.
            for (PhysicalBackCamera next : (List<PhysicalBackCamera>) this.cameraList) {
                if (next.getCameraId().equals(wideAngleCameraId)) {
                    next.setCameraType(PhysicalBackCamera.AspectMode.WIDE);
                }
            }
            removeDuplicateBackCameras();
        }
        Logger.d("CameraManager2", "List of cameras: Back - " + this.cameraList + "\nFront: " + this.frontCameraId);
    }

    /**
     * Drops every REGULAR entry except the current backCameraId. For example, back ids "0" (4.3
     * mm), "2" (2.2 mm) and "3" (6 mm) with "0" current leave "0" and the WIDE "2".
     */
    private void removeDuplicateBackCameras() {
        Logger.d("CameraManager2", "List of cameras with duplicate: Back - " + this.cameraList + "\nFront: " + this.frontCameraId);
        Iterator iterator = this.cameraList.iterator();
        while (iterator.hasNext()) {
            PhysicalBackCamera physicalBackCamera = (PhysicalBackCamera) iterator.next();
            if (physicalBackCamera.getCameraType() == PhysicalBackCamera.AspectMode.REGULAR &&
                    !physicalBackCamera.getCameraId().equals(this.backCameraId)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the requested focusMode when the device lists it, otherwise the device's first
     * listed AF mode. applyCaptureSettings stores the result in afMode.
     */
    private int selectFocusMode(int[] modes) {
        boolean hasRequestedMode = false;
        for (int m : modes) {
            if (m == this.focusMode) {
                hasRequestedMode = true;
                break;
            }
        }

        if (!hasRequestedMode) {
            Logger.e("CameraManager2", "Focus mode not available, set to:" + modes[0]);
            return modes[0];
        } else {
            return this.focusMode;
        }
    }

    /**
     * Picks the range whose upper bound is nearest the video fps. On a tie, a range whose lower
     * and upper bounds test equal replaces the current pick. For a target of 30 with [15,30] then
     * [30,30], [30,30] wins.
     */
    private static Range chooseFpsRange(Range[] fpsList, VideoFormat videoResolution) {
        Range bestRange = fpsList[0];
        int targetFps = videoResolution.getFps();
        int bestDiff = Integer.MAX_VALUE;
        for (Range range : fpsList) {
            Logger.v("CameraManager2", "available fps:" + range.getLower() + " " + range.getUpper());
            int fpsDiff = Math.abs(targetFps - (Integer) range.getUpper());
            if (bestDiff > fpsDiff) {
                bestRange = range;
                bestDiff = fpsDiff;
            } else if (bestDiff == fpsDiff) {
                if (range.getLower() == range.getUpper()) {
                    bestRange = range;
                }
            }
        }
        Logger.v("CameraManager2", "fps:" + bestRange.getLower() + " " + bestRange.getUpper());
        return bestRange;
    }

    /**
     * Orders sizes by area. The product is taken in long and reduced with signum, so large sizes
     * neither overflow nor return a difference that does not fit in an int.
     */
    static class SizeComparator implements Comparator {
        public int compareAreas(Size size1, Size size2) {
            return Long.signum((((long) size1.getWidth()) * ((long) size1.getHeight()))
                    - (((long) size2.getWidth()) * ((long) size2.getHeight())));
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareAreas((Size) lhs, (Size) rhs);
        }
    }

    private void refreshMirror() {
        applyMirror();
    }

    /**
     * Works only while afMode is AUTO, a session exists and preview is a target. It cancels any
     * earlier trigger, then sends one capture with TRIGGER_START whose results handleAfState
     * watches.
     */
    private boolean triggerAutoFocus() {
        if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
            if (captureSession != null &&
                    previewEnabled) {
                unlockFocus();
                try {
                    afTriggerState = CaptureRequest.CONTROL_AF_TRIGGER_START;
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureResult.CONTROL_AF_TRIGGER_START);
                    if (captureCallback != null) {
                        captureSession.capture(captureRequestBuilder.build(), captureCallback, backgroundHandler);
                    }
                    // True means the trigger was sent, not that focus succeeded. The outcome
                    // arrives later through handleAfState.
                    return true;
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns at once if a device is open. Otherwise it takes cameraLock and sizes the preview for
     * backCameraId, then asks CameraManager to open it. The permit is given back by
     * deviceStateCallback, or right here when opening throws.
     */
    private void openCamera() {
        if (cameraDevice != null) {
            Logger.v("CameraManager2", "open camera -> already opened");
            return;
        }
        Logger.v("CameraManager2", "open camera");
        CameraManager manager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        String excMsg = "Security Exception, can not access the camera";
        try {
            // Waits up to 2.5 s for a previous close, or a still-pending open, to finish. The
            // permit is released later by the state callback, unless opening fails here.
            if (!this.cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Each open starts unzoomed, because zoom ranges differ between cameras.
            zoomProgress = 0;
            cameraCharacteristics = manager.getCameraCharacteristics(this.backCameraId);
            VideoFormat videoResolution = getVideoFormat();
            Logger.v("CameraManager2", "videoResolution: " + videoResolution);
            previewSize = chooseBestPreviewSize(cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class), videoResolution);
            // The chosen preview size is written back into the video format, and the processor
            // gets the same size below.
            videoResolution.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            exposureRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Logger.v("CameraManager2", "exposure range:" + exposureRange.getLower() + "-" + exposureRange.getUpper());
            Logger.e("CameraManager2", "camera open: with preview size:" + previewSize.getWidth() + "x" + previewSize.getHeight());
            manager.openCamera(this.backCameraId,
                    this.deviceStateCallback,
                    this.callbackHandler);
            this.frameProcessor.setFrameSize(this.previewSize.getWidth(), this.previewSize.getHeight());
            this.callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (uiState != null) {
                        uiState.setFrontCamera(isFrontCamera());
                    }
                }
            });
            return;
        } catch (CameraAccessException e) {
            this.cameraLock.release();
            e.printStackTrace();
            excMsg = "CameraAccess Exception, can not access the camera";
        } catch (NullPointerException e) {
            this.cameraLock.release();
            e.printStackTrace();
            return;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        } catch (SecurityException e) {
            this.cameraLock.release();
        }
        Logger.e("CameraManager2", excMsg);
    }

    /**
     * Builds the view stack bottom to top: preview texture, grid, overlay objects, focus
     * indicator. The texture listener is attached last, so an available texture can open the
     * camera only after all the views exist.
     */
    private void setPreviewContainer(FrameLayout layout) {
        Logger.v("CameraManager2", "restart TexturePreview");
        if (this.previewContainer == layout) {
            Logger.v("CameraManager2", "no restart needed, same preview");
            return;
        }
        Context context = layout.getContext();
        // The old views are removed and the old texture's listener is detached, so its later
        // callbacks no longer reach this controller.
        if (this.previewView != null) {
            this.previewContainer.removeAllViews();
            this.previewView.setSurfaceTextureListener(null);
            this.previewView = null;
        }
        this.previewContainer = layout;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.previewView = new PreviewTextureView(context);
        layout.addView(this.previewView, params);
        this.gridOverlay = new GridOverlayView(context);
        layout.addView(this.gridOverlay, params);
        OverlayView objectsOverlay = new OverlayView(context);
        layout.addView(objectsOverlay, params);
        objectsOverlay.setObjectList(getOverlays());
        this.focusIndicator = new FocusIndicatorView(context);
        this.focusIndicator.setAutoFocusCaller(this);
        // Tap-to-focus is enabled only in single-focus mode (focusMode 1).
        this.focusIndicator.setEnabled(this.focusMode == 1);
        layout.addView(this.focusIndicator, params);
        // 4 is INVISIBLE and 0 is VISIBLE. setGridVisible uses 8 (GONE) instead.
        this.gridOverlay.setVisibility(!this.service.getFlag("gridOverlay", false) ? 4 : 0);
        this.previewView.setSurfaceTextureListener(this.textureListener);
    }

    private void enumerateCameras() {
        Exception e;
        CameraManager cameraManager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            Map focalLengths = new HashMap();
            boolean frontCameraDefined = false;
            Logger.d("CameraManager2", "PhoneModel: " + Build.MODEL);
            Logger.d("CameraManager2", "List of cameras: " + Arrays.toString(cameraIds));
            // Falls back to the first id for both back and front. If the device has no front
            // camera, isFrontCamera() is true from the start. Only the first front-facing id is kept.
            // Every back and external camera is listed, with facing != 0.
            this.backCameraId = cameraIds[0];
            this.frontCameraId = this.backCameraId;
            // Characteristics of the starting camera are read before any open, so isFlashSupported
            // and isStabilizationSupported can answer early.
            this.cameraCharacteristics = cameraManager.getCameraCharacteristics(this.backCameraId);
            for (String id : cameraIds) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                Logger.d("CameraManager2", "Camera details \nfor " + id);
                // Only the first available focal length of each camera is used for the wide-angle
                // comparison.
                focalLengths.put(id, Float.valueOf(chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0]));
                Logger.d("CameraManager2", "Focal length: " + Arrays.toString(chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)));
                int facing = chars.get(CameraCharacteristics.LENS_FACING);
                StringBuilder sb = new StringBuilder();
                sb.append("facing ");
                sb.append(facing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back");
                Logger.d("CameraManager2", sb.toString());
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    if (!frontCameraDefined) {
                        this.frontCameraId = id;
                        frontCameraDefined = true;
                    }
                } else {
                    this.cameraList.add(new PhysicalBackCamera(id, PhysicalBackCamera.AspectMode.REGULAR));
                }
            }
            // Any exception here, including one from markWideAngleCamera, is printed and
            // swallowed, which leaves whatever was listed up to that point.
            markWideAngleCamera(focalLengths);
        } catch (CameraAccessException e2) {
            e = e2;
            e.printStackTrace();
        } catch (Exception e3) {
            e = e3;
            e.printStackTrace();
        }
    }

    /**
     * A single-buffer RGBA reader that overlay items are drawn into through setOverlays. Each
     * posted frame is copied into one reused array of w*h*4 bytes. For 1280x720 that is 3,686,400
     * bytes. The processor receives the same array every time.
     */
    private void setupBlenderReader() {
        Logger.e("CameraManager2", "setup Blender reader");
        if (blenderImageReader != null) {
            blenderImageReader.close();
        }
        // With maxImages of 1, each image must be closed before the next one can be acquired. The
        // finally block below does that.
        blenderImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), PixelFormat.RGBA_8888, 1);
        final int size = this.previewSize.getWidth() * this.previewSize.getHeight() * 4; // 4 bytes per pixel for RGBA_8888
        final byte[] data = new byte[size];

        this.blenderImageReader.setOnImageAvailableListener(new OnImageAvailableListener() {
            @Override
            public void onImageAvailable(final ImageReader reader) {
                Image image = null;
                try {
                    // Acquire the next image
                    image = reader.acquireNextImage();
                    if (image == null) {
                        Logger.e("CameraManager2", "Image is null, skipping processing.");
                        return;
                    }

                    // Validate planes and buffer before accessing
                    Image.Plane[] planes = image.getPlanes();
                    if (planes == null || planes.length == 0 || planes[0].getBuffer() == null) {
                        Logger.e("CameraManager2", "Image planes or buffers are invalid, skipping processing.");
                        return;
                    }

                    // Safely get the buffer
                    ByteBuffer buffer = planes[0].getBuffer();
                    // A buffer larger than w*h*4, for example from row padding, is skipped. A
                    // smaller one is copied in part, and the bytes past it keep the previous
                    // frame's values.
                    if (buffer.remaining() > size) {
                        Logger.e("CameraManager2", "Buffer size exceeds expected data size, skipping processing.");
                        return;
                    }

                    // Copy the frame data
                    buffer.get(data, 0, buffer.remaining());

                    // Feed frame to the processor
                    frameProcessor.submitOverlayFrame(data);

                } catch (BufferUnderflowException e) {
                    Logger.e("CameraManager2", "BufferUnderflowException: " + e.getMessage());
                } catch (IndexOutOfBoundsException e) {
                    Logger.e("CameraManager2", "IndexOutOfBoundsException: " + e.getMessage());
                } catch (Exception e) {
                    Logger.e("CameraManager2", "Unexpected exception: " + e.getMessage());
                } finally {
                    // Ensure the image is always closed
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }, backgroundHandler);

        // A fresh reader has an empty surface, so the current overlays are drawn into it right
        // away.
        this.setOverlays(this.overlayObjects);
    }

    /**
     * Rebuilds every request field from the controller's state, so any setter only has to update
     * its field and call updateRepeatingRequest. It reads focusIndicator, which
     * setPreviewContainer always creates before a session can exist.
     */
    private void applyCaptureSettings(CaptureRequest.Builder captureRequestBuilder) {
        CameraCharacteristics characteristics = this.cameraCharacteristics;
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        if (!isFlashSupported() || !this.flashEnabled) {
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        } else {
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        Range chosenFpsRange = chooseFpsRange(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES), this.getVideoFormat());
        // The upper bound of the chosen range is what getFps reports.
        this.fpsValue = (Integer) chosenFpsRange.getUpper();
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chosenFpsRange);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //get details
                float range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE).getUpper();

                // Maps zoom steps linearly onto the zoom ratio. With a maximum of 8 and a step of
                // 50, the ratio is 1 + 50 × 7 / 100 = 4.5.
                float zoomProgress = 1 + (this.zoomProgress * (range - 1)) / 100;
                Logger.e("CameraManager2", "zoomProgress=" + zoomProgress + " zoom max= " + range);
                captureRequestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomProgress);
            } else {
                //compute manually
                //get details
                float range = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                //compute roi
                float zoomRatio = 1 + (this.zoomProgress * (range - 1)) / 100.0f;
                // Before Android R, zoom is a centred crop. A 4000x3000 active array at ratio 4
                // has margins of 1500x1125, which gives the crop (1500, 1125, 2500, 1875).
                int cropWidth = (int) ((rect.width() * (1 - 1 / zoomRatio)) / 2);
                int cropHeight = (int) ((rect.height() * (1 - 1 / zoomRatio)) / 2);

                Logger.e("CameraManager2", "zoomProgress=" + this.zoomProgress + " zoomRatio= " + zoomRatio + " margins=" + cropWidth + "x" + cropHeight +
                        "crop=" + characteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE));

                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(cropWidth, cropHeight, rect.width() - cropWidth, rect.height() - cropHeight));
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        this.afMode = selectFocusMode(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
        Logger.v("CameraManager2", "Set focus Mode: " + this.afMode);
        // The trigger is reset to IDLE on every rebuild, so a START or CANCEL left in the builder
        // is not repeated.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, this.afMode);
        // The indicator accepts taps as focus requests only when AUTO mode was actually granted.
        this.focusIndicator.setAutoFocusSupported(this.afMode == CaptureRequest.CONTROL_AF_MODE_AUTO);
        // Maps the percentage onto the compensation range with integer division. For [-12, 12], 50
        // gives -12 + 50 × 24 / 100 = 0, and 0 gives -12.
        int exposureValue = (Integer) this.exposureRange.getLower() + ((this.exposureProgress * (((Integer) this.exposureRange.getUpper()).intValue() - ((Integer) this.exposureRange.getLower()).intValue())) / 100);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Integer.valueOf(exposureValue));
        Logger.v("CameraManager2", "set Exposure  :" + exposureValue);
        // A locked exposure keeps AE on, and CONTROL_AE_LOCK holds the current exposure.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, this.exposureLocked);
        Logger.v("CameraManager2", "set Exposure lock :" + this.exposureLocked);
        if (this.awbAuto) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_FAST);
            captureRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, null);
        } else {
            if (CodecSelector.getDeviceConfig().supportsManualColorCorrection()) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                captureRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
                captureRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, this.wbGains);
                captureRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, new ColorSpaceTransform(colorTransformData));
            } else {
                // Without manual colour correction, the white-balance slider picks a preset AWB
                // mode instead. setWhiteBalance computes it.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, this.awbMode);
            }
        }
        // Optical stabilisation follows the service flag, and it is on when the flag has never
        // been set.
        captureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                this.service.getFlag("enableOpticalStabilization", true) ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON : CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
    }

    /**
     * The YUV reader holds up to 4 images. One reused array of w*h*3/2 bytes (1,382,400 for
     * 1280x720) receives the Y plane followed by the V plane's remaining bytes.
     */
    private void setupImageReader() {
        Logger.e("CameraManager2", "setUpImageReader");
        byte[] yuv12 = new byte[previewSize.getWidth() * previewSize.getHeight() * 3 / 2];
        imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 4);
        imageReader.setOnImageAvailableListener(new OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                final long begin = SystemClock.elapsedRealtime();
                Image image = null;
                try {
                    // Attempt to acquire the latest image
                    image = reader.acquireLatestImage();
                    if (image == null) {
                        Logger.e("CameraManager2", "Image is null, skipping processing.");
                        return;
                    }

                    // Validate planes and buffer before accessing
                    Image.Plane[] planes = image.getPlanes();
                    if (planes == null || planes.length < 3) {
                        Logger.e("CameraManager2", "Image planes are invalid or insufficient.");
                        return;
                    }

                    // Get Y and V channel buffers
                    Image.Plane planeY = planes[0];
                    Image.Plane planeV = planes[2];

                    if (planeY.getBuffer() == null || planeV.getBuffer() == null) {
                        Logger.e("CameraManager2", "Y or V plane buffer is null, skipping processing.");
                        return;
                    }

                    // Sizes of the Y and V data
                    int ySize = planeY.getBuffer().remaining();
                    int vSize = planeV.getBuffer().remaining();

                    // Ensure the data array is large enough
                    if (ySize + vSize > yuv12.length) {
                        Logger.e("CameraManager2", "Data array is too small to hold Y and V plane data.");
                        return;
                    }

                    // Copy Y plane
                    planeY.getBuffer().get(yuv12, 0, ySize);

                    // Copy V plane
                    planeV.getBuffer().get(yuv12, ySize, vSize);

                    // Feed processed frame
                    frameProcessor.submitCameraFrame(yuv12, begin);

                } catch (BufferUnderflowException e) {
                    Logger.e("CameraManager2", "BufferUnderflowException: " + e.getMessage());
                } catch (IndexOutOfBoundsException e) {
                    Logger.e("CameraManager2", "IndexOutOfBoundsException: " + e.getMessage());
                } catch (Exception e) {
                    Logger.e("CameraManager2", "Unexpected exception: " + e.getMessage());
                } finally {
                    // Ensure the image is always closed
                    if (image != null) {
                        image.close();
                    }
                }

                // Process registered frame listeners
                synchronized (Camera2Controller.this) {
                    if (!frameListeners.isEmpty()) {
                        // Copying the values into a set calls each distinct feeder once per frame,
                        // after the processor has received the frame.
                        HashSet uniqueListeners = new HashSet(frameListeners.values());
                        for (Object frameFeeder : uniqueListeners) {
                            ((FrameFeeder) frameFeeder).feedFrame(frameProcessor);
                        }
                    }
                }

                long processingTime = SystemClock.elapsedRealtime() - begin;
                // A frame taking more than 30 ms from callback to the end of the sinks is logged.
                if (processingTime > 30L) {
                    Logger.e("CameraManager2", "Time to process image too high: " + processingTime);
                }
            }
        }, backgroundHandler);
    }

    /**
     * Priority -8 is Process.THREAD_PRIORITY_URGENT_DISPLAY. Session callbacks, image callbacks
     * and posted open and close work all run on this thread.
     */
    private void startBackgroundThread() {
        Logger.v("CameraManager2", "startBackgroundThread");
        this.backgroundThread = new HandlerThread("CameraBackground", -8);
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
    }

    private void startPreview() {
        Logger.v("CameraManager2", "start preview");
        // Runs only with an open device, an available texture and a chosen preview size. Otherwise
        // nothing happens, and a later texture callback or restart tries again.
        if (this.cameraDevice != null && previewView.isAvailable() && previewSize != null) {
            // The thread may have been stopped by a session's onClosed, so a new one is started
            // before any reader or session uses it.
            if (this.backgroundHandler == null || this.backgroundThread == null || !this.backgroundThread.isAlive()) {
                startBackgroundThread();
            }
            try {
                setupImageReader();
                setupBlenderReader();
                SurfaceTexture texture = this.previewView.getSurfaceTexture();
                texture.setDefaultBufferSize(this.previewSize.getWidth(), this.previewSize.getHeight());
                this.captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Both surfaces are always part of the session. Preview and sink toggles then only
                // add or remove request targets, and the session is never rebuilt for them.
                List<Surface> surfaces = new ArrayList<>();
                previewSurface = new Surface(texture);
                surfaces.add(previewSurface);
                if (previewEnabled) {
                    this.captureRequestBuilder.addTarget(previewSurface);
                }
                imageSurface = imageReader.getSurface();
                surfaces.add(imageSurface);
                if (!this.frameListeners.isEmpty()) {
                    this.captureRequestBuilder.addTarget(imageSurface);
                }

                this.cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                    @Override
                    public void onClosed(CameraCaptureSession cameraCaptureSession) {
                        super.onClosed(cameraCaptureSession);
                        Logger.e("CameraManager2", "Camera Capture session onClosed");
                        // Closing the session with no preview view attached also stops the
                        // background thread. The next startPreview or texture callback creates a
                        // new one.
                        if (previewView == null) {
                            stopBackgroundThread();
                        }

                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        Logger.e("CameraManager2", "Camera Capture session OnConfigureFailed ");
                        captureSession = null;
                    }

                    @Override
                    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                        // The session is stored only once configured, which is when the first
                        // repeating request can be sent.
                        captureSession = cameraCaptureSession;
                        updateRepeatingRequest();
                    }
                }, this.backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            if (this.uiState != null) {
                this.uiState.setFrontCamera(isFrontCamera());
            }
        }
    }

    private void stopBackgroundThread() {
        Logger.v("CameraManager2", "stopBackgroundThread");
        // The session's onClosed may have stopped it already.
        if (this.backgroundThread == null) {
            return;
        }
        this.backgroundThread.quitSafely();
        try {
            // onClosed runs on this thread, which cannot wait for itself to end.
            if (Thread.currentThread() != this.backgroundThread) {
                this.backgroundThread.join();
            }
            this.backgroundThread = null;
            this.backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one capture with TRIGGER_CANCEL to release a focus lock. The builder keeps CANCEL
     * until applyCaptureSettings sets it back to IDLE.
     */
    private void unlockFocus() {
        try {
            afTriggerState = CaptureRequest.CONTROL_AF_TRIGGER_IDLE;
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            if (captureSession != null && previewEnabled) {
                this.captureSession.capture(this.captureRequestBuilder.build(), null, this.backgroundHandler);
            }
        } catch (Exception e) {
            Logger.d("CameraManager2", "Failed to unlock focus: " + e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing until both the device and the session exist. Any failure is printed and
     * swallowed, so callers cannot tell whether it took effect.
     */
    private void updateRepeatingRequest() {
        if (this.cameraDevice != null && captureSession != null) {
            try {
                applyCaptureSettings(this.captureRequestBuilder);

                // With neither preview nor sinks, the request would have no target surface, so
                // captures are aborted instead of repeated.
                if (!this.previewEnabled && this.frameListeners.isEmpty()) {
                    this.captureSession.abortCaptures();
                } else {
                    if (captureCallback != null) {
                        captureSession.setRepeatingRequest(this.captureRequestBuilder.build(), this.captureCallback, this.backgroundHandler);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A negative index selects auto white balance. Any other index sets manual Kelvin gains and a
     * preset AWB mode, and applyCaptureSettings chooses between them by device support.
     */
    @Override
    public void setWhiteBalance(int i) {
        // i = -1, auto
        if (i < 0) {
            this.awbAuto = true;
            this.awbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
        } else {
            this.awbAuto = false;
            // The slider index maps to Kelvin in steps of 77. Index 0 is 2300 K and index 50 is
            // 6150 K. getWhiteBalance inverts this.
            this.colorTemperature = 2300 + (77 * i); // colour temperature in Kelvin
            Logger.e("CameraManager2", "temperature =" + colorTemperature);
            this.wbGains = colorTemperatureToGains(this.colorTemperature);
            // Spreads the index over the presets from INCANDESCENT (2) upward. Index 50 gives 2 +
            // 300/100 = 5, CONTROL_AWB_MODE_DAYLIGHT, and index 100 gives 8.
            awbMode = CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT + (6 * i / 100);
        }
        updateRepeatingRequest();
    }

    /**
     * A null layout detaches the preview and closes the camera. Any other layout attaches a new
     * preview stack, unless it is the current one.
     */
    @Override
    public void setPreviewLayout(FrameLayout layout) {
        if (layout == null) {
            Logger.e("CameraManager2", "layout null");
            if (this.backgroundHandler != null && this.backgroundThread.isAlive()) {
                Logger.e("CameraManager2", "mBackgroundHandler NOT null");
                this.backgroundHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        closeCamera();
                        // previewEnabled is set to true after the close, so the next open shows
                        // the preview again.
                        previewEnabled = true;
                    }
                });
            }
            if (this.previewContainer != null) {
                Logger.e("CameraManager2", "remove views");
                this.previewContainer.removeAllViews();
                this.previewView = null;
            }
            this.previewContainer = null;
            if (PythonControl.getInstance() != null) {
                PythonControl.getInstance().setVideoStandard(PythonControl.QUALITY_NONE);
            }
        } else {
            setPreviewContainer(layout);
            // Mirroring is reapplied 300 ms later, after the new view has been laid out.
            new Handler().postDelayed(this::refreshMirror, 300);
        }
    }

    /**
     * The mode is updated first, so applyCaptureSettings can switch afMode to AUTO (value 1)
     * before triggerAutoFocus checks it.
     */
    @Override
    public void setSingleFocus() {
        this.focusMode = 1;
        this.focusIndicator.setEnabled(true);
        updateRepeatingRequest();
        triggerAutoFocus();
    }

    /**
     * Returns true only when a restart to a different listed back camera is started. Picking the
     * current camera resets zoom, and any request while the front camera is active is refused.
     */
    @Override
    public boolean selectBackCamera(final PhysicalBackCamera backingCam) {
        // selecting the current camera again resets the zoom
        Logger.d("CameraManager2", "Request to set back camera to: " + backingCam);
        if (this.backCameraId != null && this.backCameraId.equals(backingCam.getCameraId())) {
            setZoom(0);
            return false;
        }

        if (this.backCameraId != null && this.backCameraId.equals(this.frontCameraId)) {
            return false;
        }

        if (!cameraList.contains(backingCam)) {
            return false;
        }

        // With active sinks, only a camera whose preview size matches the current one is accepted.
        if (isCameraSupported(backingCam.getCameraId())) {
            this.backCameraId = backingCam.getCameraId();
            long startNS = SystemClock.elapsedRealtimeNanos();
            restartCamera();
            Logger.d("CameraManager2", "switchCamera: duration nanoS: " + (SystemClock.elapsedRealtimeNanos() - startNS));
            return true;
        }
        return false;
    }

    @Override
    public boolean isSingleFocus() {
        return this.focusMode == 1;
    }

    @Override
    public VideoFormat getVideoFormat() {
        // The stored setting is an ordinal into VideoFormat, with 4 as the default.
        return VideoFormat.values()[Integer.parseInt(service.getSettingOrDefault("videoformat", "4"))];
    }

    @Override
    public boolean isTorchOn() {
        return isFlashSupported() && flashEnabled;
    }

    @Override
    public int getWhiteBalance() {
        if (this.awbAuto) {
            return -1;
        }
        // Inverse of setWhiteBalance. For example, 6150 K gives (6150−2300)/77 = 50.
        return (this.colorTemperature - 2300) / 77;
    }

    @Override
    public boolean isPreviewAttached() {
        return this.previewContainer != null;
    }

    @Override
    public List getOverlays() {
        return this.overlayObjects;
    }

    @Override
    public void setExposure(int i) {
        // Expected as a percentage. applyCaptureSettings maps it onto the device's compensation
        // range.
        this.exposureProgress = i;
        updateRepeatingRequest();
    }

    @Override
    public void setGridVisible(boolean z) {
        if (this.gridOverlay != null) {
            this.gridOverlay.setVisibility(z ? 0 : 8);
        }
    }

    @Override
    public void zoomBy(float delta) {
        if (delta == 0.0f) {
            return;
        }
        // Each call moves one step, whatever the size of delta. A negative delta zooms in and a
        // positive one zooms out.
        if (delta < 0.0f) {
            // If the absolute zoom is less then the max zoom, then +1
            if (zoomProgress < 100) {
                this.zoomProgress++;
            }
        } else {
            // If the absolute zoom is larger then 0,  -1
            if (zoomProgress > 0) {
                this.zoomProgress--;
            }
        }
        updateRepeatingRequest();
    }

    /**
     * Without a request builder, only the flag is stored, and startPreview applies it when it
     * builds the request.
     */
    @Override
    public void setPreviewEnabled(boolean autoplay) {
        if (previewEnabled == autoplay) {
            return;
        }
        previewEnabled = autoplay;
        if (captureRequestBuilder != null) {
            if (autoplay) {
                this.captureRequestBuilder.addTarget(previewSurface);
            } else {
                this.captureRequestBuilder.removeTarget(previewSurface);
            }
            updateRepeatingRequest();
        }
    }

    @Override
    public boolean isFlashSupported() {
        // Reflects whichever camera's characteristics were last read, either by enumerateCameras
        // or by openCamera.
        return this.cameraCharacteristics != null && this.cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue();
    }

    @Override
    public void setUiState(CameraUiState cameraUiState) {
        this.uiState = cameraUiState;
        if (this.cameraDevice != null) {
            this.uiState.setFrontCamera(isFrontCamera());
        }
    }

    @Override
    public boolean autoFocus() {
        return triggerAutoFocus();
    }

    /**
     * Removing the last sink takes the YUV surface out of the request, so frames stop reaching the
     * reader.
     */
    @Override
    public void removeSink(FrameFeeder frameFeeder) {
        synchronized (this) {
            this.frameListeners.remove(frameFeeder);
            if (this.captureRequestBuilder != null && this.frameListeners.isEmpty()) {
                this.captureRequestBuilder.removeTarget(this.imageSurface);
                updateRepeatingRequest();
            }
        }
        Logger.e("CameraManager2", "unregistered frame listener");
    }

    @Override
    public List getBackCameras() {
        return this.cameraList;
    }

    /**
     * Posts a close followed by an open to the background thread. If the texture is not ready, the
     * listener is reattached so onSurfaceTextureAvailable opens the camera instead.
     */
    public void restartCamera() {
        Logger.v("CameraManager2", "restart Camera");
        if (this.backgroundHandler == null) {
            startBackgroundThread();
        }
        this.backgroundHandler.post(new Runnable() {

            @Override
            public void run() {
                Logger.v("CameraManager2", "restart Camera");
                closeCamera();
                if (previewView != null) {
                    if (previewView.isAvailable()) {
                        openCamera();
                    } else {
                        previewView.setSurfaceTextureListener(textureListener);
                    }
                }
            }
        });
    }

    @Override
    public int getZoom() {
        return zoomProgress;
    }

    @Override
    public void setZoom(int i) {
        // The value is not clamped here. applyCaptureSettings uses it as given.
        this.zoomProgress = i;
        updateRepeatingRequest();
    }

    @Override
    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    @Override
    public int getRotation() {
        return frameProcessor.getRotation();
    }

    @Override
    public boolean isConfigured() {
        return cameraDevice != null;
    }

    @Override
    public boolean isStabilizationSupported() {
        int[] avctModes;
        // More than one stabilisation mode is needed, because a device that lists only OFF cannot
        // stabilise.
        return this.cameraCharacteristics != null && (avctModes = this.cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)) != null && avctModes.length > 1;
    }

    @Override
    public void toggleTorch() {
        if (isFlashSupported()) {
            // The torch change reaches the camera through FLASH_MODE in the rebuilt request.
            this.flashEnabled = !this.flashEnabled;
            updateRepeatingRequest();
        }
    }

    @Override
    public int getFps() {
        return fpsValue;
    }

    @Override
    public void setExposureLocked(boolean b) {
        Log.d("CameraManager2", "setExposureCompensationLock() called with: locked = [" + b + "]");
        this.exposureLocked = b;
        updateRepeatingRequest();
    }

    @Override
    public boolean isExposureLocked() {
        return this.exposureLocked;
    }

    @Override
    public void setVideoFormat(VideoFormat videoResolution) {
        // The format is stored as its ordinal, the same form getVideoFormat reads back before the
        // camera restarts.
        service.putString2("videoformat", "" + videoResolution.ordinal());
        reloadCamera();
    }

    /**
     * Closes the camera before the blender reader, then stops orientation events, releases and
     * saves overlays, stops the background thread and finally releases the processor.
     */
    @Override
    public void onDestroy() {
        this.closeCamera();
        if (this.blenderImageReader != null) {
            this.blenderImageReader.close();
            this.blenderImageReader = null;
        }
        this.orientationListener.disable();
        if (this.overlayObjects != null && this.overlayLoader != null) {
            for (OverlayItem overlayItem : (List<OverlayItem>) this.overlayObjects) {
                overlayItem.release();
            }
            this.overlayLoader.saveOverlays(this.overlayObjects);
            this.overlayLoader.close();
        }
        Logger.e("CameraManager2", "onDestroy");
        this.stopBackgroundThread();
        this.frameProcessor.release();
    }

    @Override
    public int getExposure() {
        // A device whose compensation range is a single value reports 0, whatever the stored
        // progress.
        if (this.exposureRange != null && ((Integer) this.exposureRange.getUpper()).intValue() - ((Integer) this.exposureRange.getLower()).intValue() == 0) {
            return 0;
        }
        return this.exposureProgress;
    }

    @Override
    public void setContinuousFocus() {
        this.focusIndicator.setEnabled(false);
        // The focus lock is cancelled before the mode changes, so continuous AF does not start
        // from a locked state.
        unlockFocus();
        this.focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        updateRepeatingRequest();
    }

    /**
     * If the active camera is a listed back camera, switches to the front one. Otherwise switches
     * to the first listed back camera. A camera refused by isCameraSupported only updates the UI
     * flag, yet the camera is restarted in every case.
     */
    @Override
    public void switchCamera() {
        boolean doubleCamera = false;
        Iterator it = this.cameraList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (((PhysicalBackCamera) it.next()).getCameraId().equals(this.backCameraId)) {
                doubleCamera = true;
                break;
            }
        }
        if (this.backCameraId != null && doubleCamera) {
            if (!isCameraSupported(this.frontCameraId)) {
                if (this.uiState != null) {
                    this.uiState.setFrontCamera(false);
                }
            } else {
                this.backCameraId = this.frontCameraId;
            }
        } else if (!isCameraSupported(((PhysicalBackCamera) this.cameraList.get(0)).getCameraId())) {
            if (this.uiState != null) {
                this.uiState.setFrontCamera(true);
            }
        } else {
            this.backCameraId = ((PhysicalBackCamera) this.cameraList.get(0)).getCameraId();
        }
        long startNS = SystemClock.elapsedRealtimeNanos();
        restartCamera();
        Logger.d("CameraManager2", "switchCamera: duration nanoS: " + (SystemClock.elapsedRealtimeNanos() - startNS));
    }

    @Override
    public boolean isFrontCamera() {
        // True whenever the opened id is the front id, which also holds on a device whose only
        // camera is the fallback id.
        return this.backCameraId != null && this.frontCameraId != null && this.backCameraId.equals(this.frontCameraId);
    }

    @Override
    public void reloadCamera() {
        restartCamera();
    }

    /**
     * Draws every overlay, deselected, into the blender surface. Posting the canvas makes the
     * blender reader copy the RGBA frame into the processor. With no overlays or no reader, the
     * processor is given null instead.
     */
    @Override
    public void setOverlays(List list) {
        this.overlayObjects = list;
        if (list == null || list.isEmpty() || this.blenderImageReader == null) {
            Logger.v("CameraManager2", "disable overlay");

            this.frameProcessor.submitOverlayFrame(null);
        } else {
            Surface surface = blenderImageReader.getSurface();
            Canvas canvas = surface.lockCanvas(null);
            for (OverlayItem overlayItem : (List<OverlayItem>) this.overlayObjects) {
                overlayItem.setSelected(false);
                overlayItem.draw(canvas);
            }
            surface.unlockCanvasAndPost(canvas);
            Logger.e("CameraManager2", "canvas unlocked");
        }
    }

    /**
     * The first sink adds the YUV surface as a request target. Later sinks are only added to the
     * map. Without a request builder, startPreview adds the target when it sees sinks.
     */
    @Override
    public void addSink(FrameFeeder frameFeeder) {
        synchronized (this) {
            // if adding the first listener, start the preview listening
            if (this.frameListeners.isEmpty()) {
                this.frameListeners.put(frameFeeder, frameFeeder);

                if (this.captureRequestBuilder != null) {
                    this.captureRequestBuilder.addTarget(this.imageSurface);
                    updateRepeatingRequest();
                }

            } else {
                this.frameListeners.put(frameFeeder, frameFeeder);
            }
        }
    }
}
