/*
 * Opens the legacy camera on a dedicated handler thread, configures it from the stored video
 * format and the exposure, white balance, focus and torch settings, and shows its preview in a
 * TextureView stacked under grid and focus overlays inside a caller-supplied FrameLayout.
 * setPreviewLayout starts the visible path: the views are added, then onSurfaceTextureAvailable
 * either reopens the camera through restartCamera (open, then reloadCamera, then texture attach)
 * or attaches the open camera and starts preview. NV21 preview frames arrive in reused buffers and
 * go first to CameraDataProcessor and then to each registered FrameFeeder; the frame callback is
 * installed only while at least one feeder is registered. An orientation listener feeds
 * display-rotation changes into the preview orientation and the processor rotation. The camera and
 * its id are static, so every instance shares them.
 */
package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.encoder.CodecSelector;
import app.encoder.FrameFeeder;
import app.camera.view.FocusIndicatorView;
import app.camera.view.GridOverlayView;
import app.device.DeviceConfig;
import app.log.Logger;

import com.lu.smartHD.sdk.camera.CameraDataProcessor;
import com.lu.smartHD.sdk.python.PythonControl;
import com.lu.smartHD.sdk.service.LiveUSdkService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Drives the legacy android.hardware.Camera API: torch, exposure, white balance and zoom,
 * switchCamera switches between front and back, and reloadCamera reapplies parameters.
 */
public class Camera1Manager implements CameraControl, TextureView.SurfaceTextureListener, AutoFocusCaller, Camera.PreviewCallback {
    public static String TAG = "CameraManager1";

    /**
     * Static, so it is shared by every instance and is assigned from the handler thread in
     * CameraHandlerThread; it is null whenever no camera is open, and most methods check for that
     * first.
     */
    private static Camera camera;
    CameraDataProcessor dataProcessor;
    ZoomController zoom;
    /**
     * Maps each FrameFeeder to itself and is used as a set; every access is inside
     * synchronized(this), so onPreviewFrame, addSink and removeSink don't interleave.
     */
    private final Map frameConsumers;
    List previewOutputs;
    FrameLayout previewLayout;
    private CameraUiState uiState;
    private PreviewTextureView previewView;
    private GridOverlayView gridOverlay;
    private FocusIndicatorView focusOverlay;
    /**
     * These start at 1280x720 so the data processor can be built before any camera is open;
     * updatePreviewSize replaces them with the size picked from the camera's list.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;
    private boolean autoFocusSupported;
    private boolean continuousFocusSupported;
    private boolean focusEnabled;
    private Camera.Parameters cameraParams;
    private int fps;
    /**
     * Uses thousandths of a frame per second, as Camera.Parameters does; this 30000,30000 default
     * stays in place when the camera reports no ranges.
     */
    private int[] fpsRange = {30000, 30000};
    private boolean flashOn;

    private CameraHandlerThread cameraThread = null;
    /**
     * Static and kept across restarts, so a reopened camera keeps the last chosen facing.
     */
    private static int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Non-null only while feeders are registered; it is kept so restarts and format changes can
     * reinstall the frame callback.
     */
    private Camera.PreviewCallback previewCallback;
    LiveUSdkService service;

    public Camera1Manager(LiveUSdkService service) {
        Logger.i(TAG, "camera api1 used");
        this.service = service;
        zoom = new ZoomController(this);

        frameConsumers = new HashMap();
        dataProcessor = new CameraDataProcessor(previewWidth, previewHeight);
        previewOutputs = new ArrayList();
        dataProcessor.submitOverlayFrame(null);
        service.setFlag("disablePreview", false);

        windowManager = (WindowManager) this.service.getSystemService(Context.WINDOW_SERVICE);

        // Compares the display rotation, not the raw sensor angle, so only a real rotation change
        // triggers any work.
        orientationListener = new OrientationEventListener(this.service, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                int newDisplayRotation = windowManager.getDefaultDisplay().getRotation();
                if (newDisplayRotation!=displayRotation) {
                    Logger.e(TAG, "rotation changed "+newDisplayRotation);
                    // With no preview view, the new rotation is only recorded; with one,
                    // updateDisplayOrientation recomputes the orientation and records the rotation
                    // itself.
                    if (previewView!=null)
                        updateDisplayOrientation();
                    else {
                        displayRotation = newDisplayRotation;
                    }
                }
            }
        };

        // Without orientation detection the listener stays off, and rotation then changes only
        // when the preview or the format calls updateDisplayOrientation.
        if (orientationListener.canDetectOrientation())
            orientationListener.enable();

    }

    /**
     * Blocks the caller for up to 2500 ms while the handler thread opens the camera. Holding the
     * thread's monitor while posting means signalOpened can't run its notify until the wait in
     * openCameraAsync releases that monitor, so the signal can't come before the wait starts.
     */
    private void openCamera() {
        if (cameraThread==null) {
            cameraThread = new CameraHandlerThread();
        }
        synchronized (cameraThread) {
            cameraThread.openCameraAsync();
        }

    }

    /**
     * Does nothing for the layout already in use. Otherwise it builds a fresh preview, grid and
     * focus view set; the camera is attached later, when the texture becomes available.
     */
    private void startTexturePreview(FrameLayout layout) {
        if (previewLayout==layout) {
            Logger.log(TAG, "no restart needed, same preview");
            return;
        }
        Logger.log(TAG, "restartTexturePreview");
        Context context = layout.getContext();
        // Views from an earlier layout are removed so the camera never draws into two
        // TextureViews.
        if (previewView!=null) {
            previewLayout.removeAllViews();
            previewView = null;
        }
        previewLayout = layout;


        previewView = new PreviewTextureView(context);
        gridOverlay = new GridOverlayView(context);
        focusOverlay = new FocusIndicatorView(context);
        focusOverlay.setAutoFocusCaller(this);
        focusOverlay.setEnabled(focusEnabled);

        // All three views fill the layout at one size, so the overlays line up with the preview;
        // the order of addition puts the preview at the bottom and the focus overlay on top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        layout.addView(previewView, params);
        layout.addView(gridOverlay, params);
        layout.addView(focusOverlay, params);
        gridOverlay.setVisibility(service.getFlag("gridOverlay", false) ? View.VISIBLE : View.INVISIBLE);


        // The listener is registered last, so onSurfaceTextureAvailable, which attaches the
        // camera, fires only once all the views are in place.
        previewView.setSurfaceTextureListener(this);
    }

    /**
     * Installs or clears the frame callback on the open camera. With a callback, it queues buffers
     * sized for the current preview; with null, the camera stops delivering frames. The grid is
     * told whether frames are being consumed either way.
     */
    private void setPreviewCallback(Camera.PreviewCallback cb) {
        if (camera==null)
            return;
        try {

            previewCallback = cb;
            camera.setPreviewCallbackWithBuffer(previewCallback);
            if (previewCallback!=null) {
                int previewFormat = ImageFormat.NV21;
                int bpp = ImageFormat.getBitsPerPixel(previewFormat);

                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                // NV21 uses 12 bits per pixel, so 1280x720 gives 1280*720*12/8 = 1,382,400 bytes
                // per buffer.
                final int cbBufferSize = previewSize.width * previewSize.height * bpp / 8;
                Logger.log(TAG, "buffersize:" + cbBufferSize);
                // The camera fills only queued buffers. Four buffers let new frames land while
                // earlier ones are still in use, and onPreviewFrame hands each buffer back when it
                // is done.
                for (int i = 0; i < 4; ++i)
                    camera.addCallbackBuffer(new byte[cbBufferSize]);
                if (gridOverlay != null) {
                    gridOverlay.setRecording(true);
                }

            } else {
                if (gridOverlay != null) {
                    gridOverlay.setRecording(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Torch and orientation are applied before the preview starts. It expects an open camera and a
     * uiState already set through setUiState.
     */
    private void startPreview() {
        Logger.log(TAG, "start preview");
        updateFlashMode();
        updateDisplayOrientation();
        camera.startPreview();
        uiState.setFrontCamera(isFrontCamera());
    }

    private void stopPreview() {
        if (camera==null)
            return;
        camera.stopPreview();
    }

    /**
     * Picks the supported preview size that best fits the stored video format, then pushes that
     * size to the data processor, the preview view's aspect ratio and the format itself. The
     * processor's upside-down flag is set per facing from the device config.
     */
    private void updatePreviewSize(Camera.Parameters parameters) {
        Logger.e(TAG, "update preview size:"+previewWidth+" "+previewHeight);
        VideoFormat format = getVideoFormat();
        Camera.Size optimalSize =  chooseBestPreviewSize(parameters.getSupportedPreviewSizes(), format);
        previewWidth = optimalSize.width;
        previewHeight = optimalSize.height;

        dataProcessor.setFrameSize(previewWidth, previewHeight);
        if (previewView!=null)
            previewView.setAspectRatio(previewWidth, previewHeight);
        Logger.log(TAG,"camera proc set upside down");

        dataProcessor.setUpsideDown(CodecSelector.getDeviceConfig().isUpsideDown(isFrontCamera()));
        format.setPreviewSize(previewWidth, previewHeight);
        Logger.e(TAG, "update preview size complete");
    }

    int displayRotation;
    WindowManager windowManager;
    OrientationEventListener orientationListener;

    /**
     * Sets two separate rotations: the processor rotation for the frames sent to feeders, and the
     * on-screen display orientation for the preview. It also records displayRotation so the
     * orientation listener can spot the next change.
     */
    private void updateDisplayOrientation() {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        displayRotation = rotation;
        int degree = rotation * 90;

        // Landscape display rotations give frame rotations of 0 or 180; portrait gives 90 for the
        // back camera and 270 for the front one.
        if (Surface.ROTATION_90==rotation||Surface.ROTATION_270==rotation) {
            dataProcessor.setRotation(rotation==Surface.ROTATION_270 ? 180 : 0);
            uiState.setPortrait(false);

        } else {
            dataProcessor.setRotation(isFrontCamera() ? 270 : 90);
            uiState.setPortrait(true);

        }


        // Example for the back camera: a sensor orientation of 90 with ROTATION_90 (degree 90)
        // gives (90-90+360)%360 = 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int result;
        if (cameraId==Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation+degree)%360;
            // Example for the front camera: a sensor orientation of 270 at ROTATION_0 gives 270,
            // and the mirror step turns that into (360-270)%360 = 90.
            result = (360-result)%360;  // compensate the mirror
        } else  // back-facing
            result = (info.orientation-degree+360)%360;
        Logger.log(TAG, "set Display orientation "+result);
        if (camera!=null)
            try {
                camera.setDisplayOrientation(result);
            } catch (Exception pe) {
                Logger.e(TAG, "Failed to change camera orientation: "+pe.toString());
            }
    }

    /**
     * Applies the flashOn flag as torch or off. isFlashSupported returns false when there is no
     * camera, so the camera is never null past the first check.
     */
    private void updateFlashMode() {
        if (!isFlashSupported())
            return;
        Camera.Parameters cameraParams = camera.getParameters();
        if (!flashOn) {
            Logger.log(TAG, "flash is off");
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            cameraParams.setAutoExposureLock(cameraParams.getAutoExposureLock());
        } else {
            Logger.log(TAG, "flash is on!");
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
        }
    }

    /**
     * Reads the previewMirroring preference as an integer: 1 flips the preview horizontally, 2
     * flips it vertically, and any other value leaves it unflipped. A value that isn't a number is
     * only logged.
     */
    private void applyMirror() {
        if (previewView == null) return;

        try {
            int mirror = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(service)
                            .getString("previewMirroring", "0")
            );

            Logger.log(TAG, "[MIRROR] Mirror applied \u2192 " + mirror);

            // Reset scale
            previewView.setScaleX(1f);
            previewView.setScaleY(1f);

            switch (mirror) {
                case 1: // Horizontal
                    previewView.setScaleX(-1f);
                    break;
                case 2: // Vertical
                    previewView.setScaleY(-1f);
                    break;
                case 0: // No mirror
                default:
                    break;
            }

        } catch (Exception e) {
            Logger.e(TAG, "[MIRROR] Failed to apply mirror: " + e);
        }
    }







    /**
     * Flips between back and front facing. While frames are being consumed, it first requires a
     * camcorder profile for the current quality on both camera ids 0 and 1; without one, it
     * returns false and the id stays unchanged.
     */
    private boolean toggleCameraId() {
        if (previewCallback!=null) {
            VideoFormat fm = getVideoFormat();

            int vidQ =fm.getCamcorderQuality();
            if (!CamcorderProfile.hasProfile(0,vidQ)|| !CamcorderProfile.hasProfile(1,vidQ))
                return false;
        }
        if (Camera.CameraInfo.CAMERA_FACING_BACK==cameraId) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        return true;
    }

    /**
     * Gives camera opening its own looper thread, so the camera's callbacks are tied to that
     * thread rather than to the caller's.
     */
    private static class CameraHandlerThread extends HandlerThread {
        Handler handler;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            // The thread is started before getLooper is called, so the Handler binds to this
            // thread's looper and every posted task runs there.
            start();
            handler = new Handler(getLooper());
        }

        synchronized void signalOpened() {
            notify();
        }

        /**
         * Posts the open to the handler thread, then waits on this object. The caller must already
         * hold its monitor, as openCamera does.
         */
        void openCameraAsync() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        camera = Camera.open(cameraId);
                        signalOpened();
                    } catch (Exception e){
                        Logger.e(TAG, "Failed to open camera: "+e.toString());
                    }
                }
            });

            try {
                // Returns when signalOpened notifies or after 2500 ms, whichever comes first. A
                // failed open is logged on the handler thread, so the caller sees camera still
                // null after the timeout.
                wait(2500);
            } catch (InterruptedException e) {
                Logger.e(TAG, "ERROR: could not open camera, timeout");
            }
        }
    }

    /**
     * Keeps only sizes with the format's aspect ratio (checked in integer arithmetic) that fit
     * inside the format, then returns the largest area. For a 1920x1080 format, 1280x720 passes
     * (1280*1080/1920 = 720), while 1440x1080 fails (810 is not 1080).
     */
    private static Camera.Size chooseBestPreviewSize(List<Camera.Size> options, VideoFormat preferredResolution) {
        List possibleResult = new ArrayList<>();
        for (Camera.Size size : options) {
            final VideoFormat actualResolution = preferredResolution;
            if (size.height==size.width * actualResolution.getHeight() / actualResolution.getWidth() && size.width<=actualResolution.getWidth() && size.height<=actualResolution.getHeight())
                possibleResult.add(size);
        }
        if (possibleResult.size()>0) {
            return (Camera.Size) Collections.max(possibleResult, new PreviewSizeComparator());
        }
        Logger.e(TAG, "Couldn't find any suitable preview size");
        // When no size matches, the camera's first listed size is used, whatever its ratio.
        return options.get(0);

    }

    /**
     * Orders preview sizes by pixel area only, so two sizes with equal area compare as equal.
     */
    static class PreviewSizeComparator implements Comparator {
        public int compareArea(Camera.Size s1, Camera.Size s2) {
            // The area is computed in long so large sizes can't overflow int, and signum reduces
            // the difference to -1, 0 or 1.
            return Long.signum((long) s1.width * s1.height - (long) s2.width * s2.height);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareArea((Camera.Size) o1, (Camera.Size) o2);
        }

    }

    /**
     * The frame callback is cleared before release, so no frame arrives for a camera being
     * released.
     */
    private void releaseCamera() {
        if (camera==null)
            return;
        camera.setPreviewCallbackWithBuffer(null);
        camera.release();
        camera = null;
    }

    /**
     * Builds the full parameter set in this order: preview size and NV21 format, fps range, focus
     * mode, exposure and white balance. It applies them all with a single setParameters. Returns
     * at once when there is no camera.
     */
    private void configureCameraParams() {
        Logger.e(TAG, "conf cameraParams");
        cameraParams = getCameraParams();
        if (cameraParams==null)
            return;

        cameraParams.set("orientation", "landscape");

        updatePreviewSize(cameraParams);
        cameraParams.setPreviewSize(previewWidth, previewHeight);
        cameraParams.setPreviewFormat(ImageFormat.NV21);
        Logger.e(TAG, "Preview size:"+previewWidth+"x"+previewHeight);

        int[] selectedFps = chooseFpsRange(getVideoFormat().getFps());
        cameraParams.setPreviewFpsRange(selectedFps[0], selectedFps[1]);

        final List<String> focusModes = cameraParams.getSupportedFocusModes();
        // Continuous video focus is the default. Auto focus replaces it below only when the user
        // has chosen single focus and the camera supports it.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            continuousFocusSupported = true;
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else
            continuousFocusSupported = false;

        autoFocusSupported = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        if(autoFocusSupported && focusEnabled) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (focusOverlay != null)
                focusOverlay.setAutoFocusSupported(true);
        }else{
            if (focusOverlay != null)
                focusOverlay.setAutoFocusSupported(false);
        }


        supportedWhiteBalances =cameraParams.getSupportedWhiteBalance();

        Logger.e(TAG,"autofocusSuported="+autoFocusSupported+ " continuousFocusSuported="+ continuousFocusSupported+
                " optical stabilization? "+ cameraParams.isVideoStabilizationSupported());
        Logger.d(TAG, "Preview: "+previewWidth+"x"+previewHeight+ "exposure"+ cameraParams.getMaxExposureCompensation());
        final boolean isFront = isFrontCamera();
        DeviceConfig deviceConfig = CodecSelector.getDeviceConfig();
        if (deviceConfig.useRecordingHint(isFront))
            cameraParams.setRecordingHint(true);
        if (deviceConfig.useMaxExposure(isFront))
            cameraParams.setExposureCompensation(cameraParams.getMaxExposureCompensation());
        else {
            int minExposure = cameraParams.getMinExposureCompensation();
            int maxExposure = cameraParams.getMaxExposureCompensation();

            // exposureIndex is a percentage of the camera's range. With min -12 and max 12, the
            // default of 50 gives -12+50*24/100 = 0.
            cameraParams.setExposureCompensation(minExposure+exposureIndex*(maxExposure-minExposure)/100);
        }
        if (supportedWhiteBalances!=null&& supportedWhiteBalances.size()>0) {
            if (whiteBalanceIndex==-1)
                cameraParams.setWhiteBalance((String) supportedWhiteBalances.get(0));
            else {
                // Index 0 is kept for whiteBalanceIndex -1, and 0 to 100 maps onto indices 1 to
                // size-1. With 6 modes, 50 gives 50*4/100+1 = 3 and 100 gives 5.
                final int newIndex = whiteBalanceIndex * (supportedWhiteBalances.size() - 2) / 100+1;

                cameraParams.setWhiteBalance((String) supportedWhiteBalances.get(newIndex));
            }
        }


        try {
            // Preview is stopped first because Android doesn't allow the preview size to change
            // while preview runs; it is restarted later by startPreview or setVideoFormat.
            camera.stopPreview();
            camera.setParameters(cameraParams);

        }catch(RuntimeException e){
            e.printStackTrace();
            cameraParams = getCameraParams();
            cameraParams.set("orientation", "landscape");
            cameraParams.setPreviewSize(previewWidth, previewHeight);
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(cameraParams);

        }

    }

    /**
     * Picks the range whose maximum is closest to the target, and on a tie prefers a fixed range.
     * Example for a target of 30: with [15000,30000] and [30000,30000] both at delta 0, the later
     * fixed range wins.
     */
    private int[] chooseFpsRange(int targetFps) {
        int[] result = null;
        int bestDelta = Integer.MAX_VALUE;

        targetFps *= 1000;
        for (int[] range : cameraParams.getSupportedPreviewFpsRange()) {
            Logger.log(TAG, "supported fps"+range[0]+" "+range[1]);
            int delta = Math.abs(targetFps-range[1]);
            if (bestDelta>delta) {
                result =  range;
                bestDelta =  delta;
            } else if (bestDelta==delta && range[0]==range[1]) {
                result = range;  // Prefer range where min==max
            }
        }

        if(result != null){
            fpsRange = result;
        }
        Logger.log(TAG, "setfps: "+fpsRange[0]+" "+fpsRange[1]);

        // fps is taken from the upper bound, so 30000 gives 30.
        fps = fpsRange[1]/1000;
        return fpsRange;
    }


    @Override
    public boolean selectBackCamera(PhysicalBackCamera physicalCamera) {
        return false;
    }

    /**
     * new Handler() binds to the calling thread's looper. The 300 ms delay gives the new preview
     * time to settle before the mirror scale is applied.
     */
    private void reapplyMirrorLater() {
        new Handler().postDelayed(() -> applyMirror(), 300);
    }

    @Override
    public boolean isSingleFocus() {
        return focusEnabled;
    }

    /**
     * The stored setting is a VideoFormat ordinal, as setVideoFormat writes it; the default is
     * ordinal 4.
     */
    @Override
    public VideoFormat getVideoFormat() {
        return VideoFormat.values()[
                Integer.parseInt(
                        service.getSettingOrDefault("videoformat", "4")
                )
                ];
    }


    /**
     * A failure to read the parameters releases and reopens the camera, then still returns false
     * for this call.
     */
    @Override
    public boolean isTorchOn() {
        if (camera!=null) {
            try {
                final Camera.Parameters cameraParams = camera.getParameters();
                return (Camera.Parameters.FLASH_MODE_TORCH.equals(cameraParams.getFlashMode()));
            } catch (Exception pe) {
                Logger.d(TAG, "Failed to get camera parameters: "+pe.getLocalizedMessage());
                releaseCamera();
                restartCamera();
            }
        }
        Logger.e(TAG, "Camera is null while flash status is requested");
        return false;
    }

    @Override
    public int getWhiteBalance() {
        return whiteBalanceIndex;
    }

    @Override
    public boolean isPreviewAttached() {
        return previewLayout != null;
    }

    @Override
    public List getOverlays() {
        return previewOutputs;
    }

    /**
     * Maps a 0 to 100 level onto the camera's compensation range. With min -12 and max 12, level
     * 25 gives -12+24*25/100 = -6. The level is stored so configureCameraParams reapplies it after
     * a restart.
     */
    @Override
    public void setExposure(int level) {
        cameraParams = getCameraParams();
        if (cameraParams==null)
            return;
        int minExposure = cameraParams.getMinExposureCompensation();
        int fullRange = cameraParams.getMaxExposureCompensation()-minExposure;
        // A camera with no compensation range returns here without storing the level.
        if(fullRange == 0) return;
        int relativePos = level*fullRange/100;
        final int newIndex = minExposure+relativePos;
        cameraParams.setExposureCompensation(newIndex);
        camera.setParameters(cameraParams);
        exposureIndex = level;
    }

    @Override
    public void setGridVisible(boolean visible) {
        if (gridOverlay!=null)
            gridOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void zoomBy(float speed) {
        zoom.applyScale(speed);
    }

    @Override
    public boolean isFlashSupported() {
        if (camera!=null)
            try {
                List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
                return supportedFlashModes != null&& supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            } catch (Exception pe) {
                Logger.e(TAG, "Failed to get camera parameters: "+pe.toString());
            }
        return false;
    }

    /**
     * The front-camera state is pushed at once only when a camera is open; otherwise startPreview
     * pushes it later.
     */
    @Override
    public void setUiState(CameraUiState uiState) {
        this.uiState = uiState;
        if (camera!=null)
            uiState.setFrontCamera(isFrontCamera());
    }

    /**
     * Switches to auto focus and starts a single focus pass. The result is shown on the focus
     * overlay when it arrives asynchronously. A parameter failure restarts the camera and returns
     * false.
     */
    @Override
    public boolean autoFocus() {
        if (camera!=null && autoFocusSupported) {
            try {
                final Camera.Parameters cameraParams = getCameraParams();
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(cameraParams);

                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (focusOverlay != null)
                            focusOverlay.showFocusResult(success);
                    }
                });

                return true;
            } catch (Exception pe) {
                Logger.d(TAG, "Failed to get camera parameters: "+pe.getLocalizedMessage());
                releaseCamera();
                restartCamera();
            }
        }
        return false;
    }

    /**
     * Removing the last feeder clears the frame callback, so the camera stops delivering frames.
     */
    @Override
    public void removeSink(FrameFeeder feeder) {
        synchronized (this) {
            frameConsumers.remove(feeder);
            if (frameConsumers.isEmpty())
                setPreviewCallback(null);
        }
    }

    /**
     * Reports one back camera, built from the current camera id, whether or not that id is the
     * back camera.
     */
    @Override
    public List getBackCameras() {
        List<PhysicalBackCamera> cameraList = new ArrayList<>();
        cameraList.add(new PhysicalBackCamera(""+cameraId, PhysicalBackCamera.AspectMode.REGULAR));
        return cameraList;
    }

    @Override
    public int getZoom() {
        return zoom.getZoomLevel();
    }

    @Override
    public void setZoom(int position) {
        zoom.setZoomLevel(position);
    }

    @Override
    public boolean isPreviewEnabled() {
        return true;
    }

    @Override
    public boolean isStabilizationSupported() {
        return camera!=null && camera.getParameters().isVideoStabilizationSupported();
    }

    // toggles the torch
    @Override
    public void toggleTorch() {
        // The flag flips even when the torch is unsupported. startPreview reapplies it, so the
        // torch setting survives camera restarts.
        flashOn = !flashOn;
        updateFlashMode();
    }

    @Override
    public int getFps() {
        return fps;
    }

    /**
     * Does nothing without a camera or without auto-exposure lock support.
     */
    @Override
    public void setExposureLocked(boolean enabled) {
        cameraParams = getCameraParams();
        if (cameraParams==null)
            return;
        if (!cameraParams.isAutoExposureLockSupported())
            return;
        cameraParams.setAutoExposureLock(enabled);
        camera.setParameters(cameraParams);
    }


    @Override
    public boolean isExposureLocked() {
        //for exposure lock
        cameraParams = getCameraParams();
       if (cameraParams==null)
            return false;
        if (!cameraParams.isAutoExposureLockSupported())
            return false;

        return cameraParams.getAutoExposureLock();
    }

    /**
     * Stores the format's ordinal, rebuilds the parameters (which stops the preview), requeues
     * frame buffers for the new size, and then restarts the preview with its orientation
     * refreshed.
     */
    @Override
    public void setVideoFormat(VideoFormat videoResolution) {
        Logger.log(TAG, "setVideoResolution"+videoResolution + " ordinal:"+videoResolution.ordinal());

        if(service!=null)
            service.putString2("videoformat", ""+videoResolution.ordinal());
        reloadCamera();
        if (previewCallback != null)
            setPreviewCallback(previewCallback);
        updateDisplayOrientation();
        if (uiState!=null)
            uiState.setFrontCamera(isFrontCamera());
        if (camera!=null)
            camera.startPreview();

    }

    /**
     * Stops and releases the camera, ends the handler thread and the orientation listener, and
     * detaches the preview view. The data processor is released last.
     */
    @Override
    public void onDestroy() {
        stopPreview();
        releaseCamera();
        if (cameraThread != null) {
            cameraThread.quit();
            cameraThread = null;
        }
        orientationListener.disable();
        if (previewView!=null) {
            previewView.setSurfaceTextureListener(null);
            FrameLayout parent = (FrameLayout) previewView.getParent();
            parent.removeView(previewView);
            previewView = null;
        }
        dataProcessor.release();
    }

    /**
     * Stamps each frame with elapsedRealtime, hands it to the data processor, and then lets each
     * feeder pull from the processor.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long ts = SystemClock.elapsedRealtime();

        dataProcessor.submitCameraFrame(data, ts);
        synchronized (this) {
            // Iterates over a copy of the values, so a feeder changing the map during feedFrame
            // doesn't break the loop.
            for (Object consumer : new HashSet<>(frameConsumers.values()))
                ((FrameFeeder) consumer).feedFrame(dataProcessor);
        }
        // Returns the buffer to the camera's queue. Without this, the four queued buffers would
        // run out and frames would stop.
        camera.addCallbackBuffer(data);
    }

    /**
     * If the camera was released, it reopens it; restartCamera then attaches this texture.
     * Otherwise it attaches the texture, starts the preview and reinstalls any frame callback.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.log(TAG, "onSurfaceTextureAvailable:"+width+":"+height+"iscameraavailable? "+(camera!=null));
        if (camera==null) {
            restartCamera();
            return;
        }
        try {
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            e.printStackTrace();
        }
        startPreview();
        setPreviewCallback(previewCallback);

        reapplyMirrorLater();

    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself. The camera is only
     * stopped here, not released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.log(TAG, "onSurfaceTextureDestroyed");
        if (camera != null) {
            camera.stopPreview();
        }
        if (PythonControl.getInstance() != null) {
            PythonControl.getInstance().setVideoStandard(PythonControl.QUALITY_NONE);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * exposureIndex is a 0 to 100 percentage of the compensation range, with 50 at mid-range.
     * whiteBalanceIndex -1 selects the camera's first listed white-balance mode.
     */
    private int exposureIndex = 50;
    private int whiteBalanceIndex = -1;
    List supportedWhiteBalances;

    @Override
    public int getExposure() {
        return exposureIndex;
    }

    /**
     * Clears single-focus mode and disables tapping on the overlay. Any running focus pass is
     * cancelled before continuous video focus is set.
     */
    @Override
    public void setContinuousFocus() {
        focusEnabled = false;

        focusOverlay.setEnabled(false);
        if (camera != null && continuousFocusSupported) {
            //cancel auto focus immediately after it auto focus on
            camera.cancelAutoFocus();
            final Camera.Parameters cameraParams = getCameraParams();
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.setParameters(cameraParams);
        }
    }

    /**
     * When the id can't change, uiState is still refreshed so the UI shows the facing that
     * remains. Otherwise the camera is fully released and reopened on the other facing, and zoom
     * is reset for it.
     */
    @Override
    public void switchCamera() {
        //toggle back and front camera
        if (!toggleCameraId()) {
            Logger.e(TAG, "could not change camera");
            boolean ft = isFrontCamera();
            uiState.setFrontCamera(ft);
            return;
        }
        stopPreview();
        releaseCamera();
        restartCamera();
        zoom.reset();
    }

    @Override
    public boolean isFrontCamera() {
        return cameraId==Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public void reloadCamera() {
        configureCameraParams();
    }

    @Override
    public void setOverlays(List playlist) {

    }

    // returns null when there is no camera or its parameters can't be read
    public Camera.Parameters getCameraParams() {
        if (camera == null) {
            return null;
        }
        Camera.Parameters cameraParam = null;
        try {
            cameraParam = camera.getParameters();
        }
        catch (Exception e) {
            Logger.e(TAG, "Failed to getCameraParams: "+e.toString());
        }
        return cameraParam;
    }

    /**
     * Runs in order: open (blocking up to 2500 ms), reconfigure, then attach the texture only if
     * it already exists. If the texture doesn't exist yet, onSurfaceTextureAvailable does the
     * attaching later.
     */
    public void restartCamera() {
        Logger.log(TAG, " restart just camera");
        openCamera();
        if (camera == null) {
            Logger.e(TAG, "camera not available after open");
            return;
        }

        Camera.Parameters cameraParams = camera.getParameters();
        for (Camera.Size size : cameraParams.getSupportedPreviewSizes()) {
            Logger.log(TAG, "supported preview:"+size.width+"x"+size.height);
        }

        reloadCamera();

        if (previewView!=null&&previewView.isAvailable()) {
            try {
                camera.setPreviewTexture(previewView.getSurfaceTexture());
                startPreview();

                if (previewCallback != null)
                    setPreviewCallback(previewCallback);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first feeder installs this object as the frame callback. Later feeders only join the
     * map, and adding the same feeder again leaves one entry.
     */
    @Override
    public void addSink(FrameFeeder frameFeeder) {
        synchronized (this) {
            if (frameConsumers.isEmpty()) {
                frameConsumers.put(frameFeeder, frameFeeder);
                setPreviewCallback(this);
            } else
                frameConsumers.put(frameFeeder, frameFeeder);
        }
    }

    /**
     * Uses the same mapping as configureCameraParams: -1 selects the first mode, and 0 to 100 maps
     * onto indices 1 to size-1. It does nothing until configureCameraParams has read the supported
     * modes.
     */
    @Override
    public void setWhiteBalance(int size) {
        if (supportedWhiteBalances!=null && !supportedWhiteBalances.isEmpty()) {
            cameraParams = getCameraParams();
            whiteBalanceIndex = size;
            final int wholeRange = supportedWhiteBalances.size() - 2;
            if (size==-1) {
                cameraParams.setWhiteBalance((String) supportedWhiteBalances.get(0));
            } else {
                final int newWbIndex = size * wholeRange / 100+1;
                cameraParams.setWhiteBalance((String) supportedWhiteBalances.get(newWbIndex));
            }
            camera.setParameters(cameraParams);
        }
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {

    }

    /**
     * Reports the processor's frame rotation, set by updateDisplayOrientation, not the display
     * orientation.
     */
    @Override
    public int getRotation() {
        return dataProcessor.getRotation();
    }

    @Override
    public boolean isConfigured() {
        return camera != null;
    }

    public void setCameraParameters(Camera.Parameters p) {
        if (camera != null) {
            camera.setParameters(p);
        }
    }

    /**
     * A null layout releases the camera and removes every view; a later layout reopens the camera
     * through onSurfaceTextureAvailable. A non-null layout builds the preview views and reapplies
     * the mirror after a delay.
     */
    @Override
    public void setPreviewLayout(final FrameLayout outputSurface) {
        if (outputSurface == null) {
            stopPreview();
            releaseCamera();
            if (previewLayout != null) {
                Logger.e(TAG, "remove views");
                previewLayout.removeAllViews();
                previewView = null;
            }
            previewLayout = null;
            if (PythonControl.getInstance() != null)
                PythonControl.getInstance().setVideoStandard(PythonControl.QUALITY_NONE);
        } else {
            startTexturePreview(outputSurface);
            updateDisplayOrientation();
            // Delay da di attivazione (es. 300ms)
            reapplyMirrorLater();
        }
    }


    /**
     * The flag is stored even without auto-focus support, so configureCameraParams picks auto
     * focus if a later camera supports it.
     */
    @Override
    public void setSingleFocus() {
        //FocusEnabled
        focusEnabled = true;
        if (autoFocusSupported) {
            focusOverlay.setEnabled(true);
            autoFocus();
        }
    }

}
