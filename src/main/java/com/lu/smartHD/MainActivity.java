/*
 * Runs the main capture screen. It builds the record controls, connects each button, slider, list
 * and gesture to the inherited sdkApi, and copies sdkApi state back into the views. State flows
 * back through two listener objects. uiCallback, returned by getDefaultCallbacks, receives stream,
 * channel, upload and audio events. sdkListener, registered with setUiState, reports camera
 * readiness. onServiceBound replays the current sdkApi state through those same callbacks, so
 * fresh views catch up with the service, and restartStatusCheck runs it again after a
 * configuration change. initViews must run before bindListeners because the listeners capture the
 * new view references. The license check and the elapsed-time timer repost themselves on
 * uiHandler, and onStop cancels both.
 */
package com.lu.smartHD;

import app.camera.CameraUiState;
import app.camera.PhysicalBackCamera;
import app.camera.PhysicalBackCamera.AspectMode;
import app.camera.VideoFormat;

import app.events.Callback;
import app.events.Status;

import app.upload.UploadItem;

import app.config.ChannelConfig;

import app.analytics.Analytics;
import app.log.Logger;


import app.dialogs.ChoiceDialogFragment;
import app.dialogs.MetadataDialogFragment;

import app.ui.Color2;
import app.ui.Drawable2;
import app.ui.Id;
import app.ui.Layout;
import app.ui.Menu2;
import app.ui.Strings;

import adapters.EnumSpinnerAdapter;
import adapters.FormatAdapter;
import adapters.QualityAdapter;
import adapters.UploadListAdapter;

import audio.AudioRouter;

import licensing.LicenseStore;
import licensing.LicenseUtils;

import licensing.LicenseType;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lu.smartHD.customs.AudioBar;
import com.lu.smartHD.customs.CustomRecordButton;
import com.lu.smartHD.customs.CustomResolutionItem;
import com.lu.smartHD.pushnotifications.GcmBroadcastReceiver;
import com.lu.smartHD.sdk.service.RecordingMode;
import com.lu.smartHD.settings.SettingsActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Handles clicks for most controls in one onClick that branches on view identity. onTouch returns
 * false for every event. The metadata dialog reports back through onMetadataDismissed, which can
 * replay a record click that was deferred.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, MetadataDialogFragment.DismissListener {
    RecyclerView delayList, modeList;
    View startButton, uploadsButton, settingsButton, leftCutoutPanel, previewPlaceholder, menuPanel,
            focusButton, manualModeButton, focusModeButton, gridButton, lockModeButton, sliderPanel,
            manualMarker, focusView, hdPanel, overlayButton, streamIndicator, sessionIndicator, tourView,
            metadataView, overlayPanel, guestBadge, loadingView, uploadIndicator, liveIndicator,
            recordingIndicator, offAirView, onAirView, cancelView, metadataButton, muteButton,
            sourcePanel, recordLayoutView;
    TextView uploadCountView, continuousButton, modeLabel, channelLabel, delayLabel, durationLabel,
            timeLabelA, timeLabelB, timeLabelC, elapsedLabel, offlineLabel, statusLabel;
    ImageView moreToggle, channelIcon, micIcon;
    CustomRecordButton recordButton;
    /**
     * zoomSeek is shared by the focus, manual and lock modes, which read it differently.
     * previewDelaySeek and delaySeekBar show one mic-gain value, which applyZoom keeps in step on
     * both bars.
     */
    SeekBar zoomSeek, delaySeek, previewDelaySeek, delaySeekBar;
    /**
     * Holds the last route passed to onAudioRouteChanged and starts as the internal mic. It is
     * only read as text for the stream-start analytics event.
     */
    private AudioRouter.RouteState micSource = AudioRouter.RouteState.INTERNAL_MIC;
    AudioBar audioBar;
    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always fall outside the 4000 ms window, so that press shows the toast.
     */
    private long backToastLastPressedMillis = 0;
    CustomResolutionItem resolutionItem;
    RecyclerView channelRecycler;
    /**
     * Delay values from resources. delaySeek's progress is used directly as an index into this
     * array, so initViews sets its max to the array length minus one.
     */
    int[] delayValues;

    /**
     * Both detectors are fed only from onTouchEvent: pinches go to ScaleListener and double taps
     * toggle the preview.
     */
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    private Toast backToast;
    ViewGroup rootContainer;
    UploadListAdapter channelAdapter;
    QualityAdapter delayModeAdapter;
    FormatAdapter resolutionAdapter;
    UploadListAdapter.UploadListener channelCallback;
    EnumSpinnerAdapter sourceAdapter;
    ListView channelList;
    LinearLayout channelPanel, modePanel;
    FrameLayout previewContainer;
    ImageButton regularModeButton, wideModeButton, zoomModeButton, clearButton, favsButton;
    Button lockButton;
    ProgressBar channelProgress;
    ConstraintLayout overlayLayout;
    private Handler uiHandler;
    /**
     * Camera type last chosen by selectAspectMode, or set by the start button. setFrontCamera
     * treats null and REGULAR the same and selects the regular button for both.
     */
    private AspectMode aspectMode;
    /**
     * Loaded from preferences in onStart: 0 forces landscape, 1 forces portrait, and anything else
     * follows the sensor. The value 3 also locks the orientation while a stream runs and restores
     * sensor mode when it stops.
     */
    int previewOrientation = 3;
    int previewMirroring = 0;
    EditText searchEdit, prefixEdit;
    /**
     * -1 means no gain has been chosen. Any other value is the last mic-gain slider position; it
     * is saved in the instance state and reapplied through applyZoom in onServiceBound.
     */
    int micGain = -1;
    Callback uiCallback;
    SeekBar.OnSeekBarChangeListener seekListener;

    private boolean autoStart = false;
    /**
     * True only while restartStatusCheck replays onServiceBound. While it is set, onStreamStarted
     * skips the stream-start analytics event, so a replay is not counted as a new stream.
     */
    boolean refreshing = false;
    private boolean ifbActive;
    /**
     * Filled in onCreate in the order ready colour, red, grey. onChannelStatusUpdated and
     * onStreamStarted pick from it by index 0, 1 or 2.
     */
    private int[] indicatorColors;
    int pendingCount = 0;
    /**
     * Set when a record click was turned into a metadata prompt. onMetadataDismissed clears it and
     * replays the click.
     */
    boolean pendingClick;
    ProgressDialog progressDialog;
    /**
     * True once the metadata dialog was opened while metadata was required. While it is true,
     * onMetadataStateChanged and onServiceBound do not select metadataView again. onStreamStopped
     * and onStop clear it.
     */
    boolean metadataShown;
    /**
     * Set once licenseCheckRunnable reaches a final answer and kept in the saved instance state.
     * This stops onServiceBound from starting the check again after the activity is recreated.
     */
    private boolean licenseChecked;
    boolean configPending;
    String firebaseDeeplink;
    /**
     * Created in createSdkListener and handed to sdkApi.setUiState in onServiceBound.
     * onServiceBound also calls it directly so the mode buttons and focus controls start in sync.
     */
    CameraUiState sdkListener;

    /**
     * Returns uiCallback, which stays null until bindListeners has run createUiCallback during
     * onCreate.
     */
    @Override
    protected Callback getDefaultCallbacks() {
        return uiCallback;
    }

    /**
     * True when the license store reports both a license and guest interview mode.
     * ensureCameraMode uses it as one of its two triggers.
     */
    private boolean isGuestInterviewMode() {
        return LicenseStore.getInstance().isLicensed() &&
                LicenseStore.getInstance().isGuestInterviewMode();
    }

    /**
     * Needs guest interview mode, like isGuestInterviewMode, but also no license and the front
     * camera already active. When it holds, ensureCameraMode calls setExiting(false) without
     * switching cameras.
     */
    private boolean isCameraSwitchNeeded() {
        return !LicenseStore.getInstance().isLicensed() && sdkApi.isFrontCamera() &&
                LicenseStore.getInstance().isGuestInterviewMode();
    }

    /**
     * Called from onServiceBound only when sdkApi.consumeFirstRun reports a first run.
     */
    private void openTour() {
        startActivity(new Intent(this, TourActivity.class));
    }

    /**
     * Wraps the replay in the refreshing flag, so onStreamStarted can tell a replay from a real
     * start. The flag is reset right after, so only calls made during this replay see it.
     */
    private void restartStatusCheck() {
        refreshing = true;
        onServiceBound();
        refreshing = false;
    }

    /**
     * Converts pinch gestures into relative zoom steps on sdkApi, then keeps the slider in step
     * when focus mode is shown.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false tells ScaleGestureDetector the event was not handled, so span
            // changes keep building up until a later event is handled.
            if (sdkApi == null) {
                Logger.error("MainActivity", "no controller to handle zoom events");
                return false;
            }
            if (scaleDetector.isInProgress()) {
                // The delta is previous span minus current span. For example, fingers moving from
                // 300 px apart to 320 px give -20, and pinching from 320 to 300 gives +20.
                float zoomDelta = scaleDetector.getPreviousSpan() - scaleDetector
                        .getCurrentSpan();
                sdkApi.zoomBy(zoomDelta);
                // syncZoomSlider only moves the slider on the back camera with focus mode
                // selected. In other modes the slider keeps its exposure or white-balance value.
                syncZoomSlider();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Reports the zoom level once per gesture, when the pinch ends, rather than on every
            // scale step.
            Analytics.getInstance().trackFocusValue(sdkApi.getZoom());
        }
    }

    /**
     * Switches to the back camera whose type matches newMode. If none matches, it falls back to
     * the first camera in the list. Returns at once when sdkApi reports no back cameras.
     */
    private void selectAspectMode(AspectMode newMode) {
        List<PhysicalBackCamera> polys = sdkApi.getBackCameras();
        if (polys == null || polys.isEmpty()) {
            return;
        }
        // Starts from the first camera, so a mode no camera offers still selects a real device.
        // For example, asking for WIDE on a list holding only REGULAR picks that REGULAR camera.
        PhysicalBackCamera selected = polys.get(0);
        // The loop does not stop at a match, so when two cameras share a type, the last one in the
        // list wins.
        for (PhysicalBackCamera p : polys) {
            if (p.getCameraType() == newMode)
                selected = p;
        }
        // The mode buttons and start button stay disabled after a successful switch until
        // setFrontCamera enables them again.
        if (sdkApi.selectBackCamera(selected)) {
            // Stores the type of the camera actually chosen, which differs from newMode when the
            // fallback was used.
            aspectMode = selected.getCameraType();
            disableModeButtons();
        }
        // Runs whether or not the switch succeeded, so the slider shows the zoom of whichever
        // camera is now active.
        syncZoomSlider();
    }

    /**
     * Callers clear all three mode buttons before selecting one, so at most one of them is
     * selected.
     */
    private void clearModeSelection() {
        zoomModeButton.setSelected(false);
        regularModeButton.setSelected(false);
        wideModeButton.setSelected(false);
    }

    private void disableModeButtons() {
        zoomModeButton.setEnabled(false);
        regularModeButton.setEnabled(false);
        wideModeButton.setEnabled(false);
        startButton.setEnabled(false);
    }

    private void enableModeButtons() {
        zoomModeButton.setEnabled(true);
        regularModeButton.setEnabled(true);
        wideModeButton.setEnabled(true);
        startButton.setEnabled(true);
    }

    /**
     * Switches between the live preview and its placeholder. Hiding uses INVISIBLE, so the preview
     * container keeps its place in the layout.
     */
    private void setPreviewVisible(boolean visible) {
        if (visible) {
            previewContainer.setVisibility(View.VISIBLE);
            previewPlaceholder.setVisibility(View.GONE);
            moreToggle.setEnabled(true);
        } else {
            previewContainer.setVisibility(View.INVISIBLE);
            previewPlaceholder.setVisibility(View.VISIBLE);
            moreToggle.setEnabled(false);
            // With no preview, the more toggle is disabled and its overlay controls are closed, so
            // camera controls cannot be opened over the placeholder.
            hideOverlayButtons();
        }
    }

    /**
     * Closes every drop-down panel. Click handlers call this before opening one, so only one panel
     * is visible at a time.
     */
    private void hideAllPanels() {
        channelList.setVisibility(View.GONE);
        channelPanel.setVisibility(View.GONE);
        sourcePanel.setVisibility(View.GONE);
        delayList.setVisibility(View.GONE);
        modeList.setVisibility(View.GONE);
        overlayPanel.setVisibility(View.GONE);
    }

    /**
     * Collapses the more-toggle menu and everything it opened: the mode sliders, the camera-type
     * overlay, the guest badge and the exposure lock button.
     */
    private void hideOverlayButtons() {
        moreToggle.setSelected(false);
        menuPanel.setVisibility(View.GONE);
        sliderPanel.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);
        guestBadge.setVisibility(View.GONE);
        lockButton.setVisibility(View.GONE);
    }

    /**
     * Logs only the encoders from the full codec list, not the decoders, once from onCreate.
     */
    private void logEncoders() {
        MediaCodecList a = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecs = a.getCodecInfos();
        for (int i = 0; i < codecs.length; i++) {
            if (codecs[i].isEncoder())
                Logger.info("MainActivity", new StringBuilder().append("available " +
                        "codec: ").append(codecs[i].getName()).toString());
        }
    }

    /**
     * Builds the record controls and finds every view again. It runs from onCreate and on each
     * configuration change, and bindListeners must follow it, because the old listeners still
     * point at the removed views.
     */
    public void initViews() {
        long recordStamp = 0;
        // On a rebuild, the recording start time is taken from the old button before its layout is
        // removed, so the elapsed display carries over. On the first call nothing exists yet and
        // the stamp stays 0.
        if (recordLayoutView != null) {
            recordStamp = recordButton.getRecordingStartTime();
            rootContainer.removeView(recordLayoutView);
        }
        LayoutInflater restored = getLayoutInflater();
        // Inflated with attachToRoot false and then added by hand, so the removed copy can be
        // replaced by a new one each time.
        recordLayoutView = restored.inflate(Menu2.recordControls, rootContainer, false);
        rootContainer.addView(recordLayoutView);
        leftCutoutPanel = findViewById(Id.leftCutoutPanel);
        previewPlaceholder = findViewById(Id.previewPlaceholder);
        recordButton = (CustomRecordButton) findViewById(Id.recordButton);
        recordButton.setRecordingStartTime(recordStamp);
        startButton = findViewById(Id.startButton);
        uploadsButton = findViewById(Id.uploadsButton);
        uploadCountView = (TextView) findViewById(Id.uploadCount);
        settingsButton = findViewById(Id.settingsButton);
        moreToggle = (ImageView) findViewById(Id.moreToggle);
        regularModeButton = (ImageButton) findViewById(Id.regularModeButton);
        regularModeButton.setOnClickListener(this);
        wideModeButton = (ImageButton) findViewById(Id.wideModeButton);
        wideModeButton.setOnClickListener(this);
        zoomModeButton = (ImageButton) findViewById(Id.zoomModeButton);
        zoomModeButton.setOnClickListener(this);
        lockButton = (Button) findViewById(Id.lockButton);
        // Flips the exposure lock from sdkApi's current state rather than from the button, so the
        // button always shows what sdkApi now reports.
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean locked = !sdkApi.isExposureLocked();
                sdkApi.setExposureLocked(locked);
                lockButton.setSelected(locked);
            }
        });
        // The lock button is not available on these device models
        if (Arrays.asList(
                "SM-S901B", "SM-S901B/DS", "SM-S901U", "SM-S901U1", "SM-S901W", "SM-S901N", "SM-S9010", "SM-S901E", "SM-S901E/DS",
                "SM-S906B", "SM-S906B/DS", "SM-S906U", "SM-S906U1", "SM-S906W", "SM-S906N", "SM-S9060", "SM-S906E", "SM-S906E/DS",
                "SM-S908B", "SM-S908B/DS", "SM-S908U", "SM-S908U1", "SM-S908W", "SM-S908N", "SM-S9080", "SM-S908E", "SM-S908E/DS"
        ).contains(Build.MODEL)) {
            // Build.MODEL must equal one of the listed strings exactly. The button stays visible
            // but cannot be pressed, and the lower alpha shows that.
            lockButton.setEnabled(false);
            lockButton.setAlpha(0.7f);
        }
        offAirView = findViewById(Id.offAirView);
        onAirView = findViewById(Id.onAirView);
        menuPanel = findViewById(Id.menuPanel);
        continuousButton = (TextView) findViewById(Id.continuousButton);
        focusButton = findViewById(Id.focusButton);
        manualModeButton = findViewById(Id.manualModeButton);
        focusModeButton = findViewById(Id.focusModeButton);
        gridButton = findViewById(Id.gridButton);
        lockModeButton = findViewById(Id.lockModeButton);
        focusView = findViewById(Id.focusView);
        // Focusable in touch mode, so focusView can take focus away from the prefix field when the
        // user taps elsewhere.
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);

        modePanel = (LinearLayout) findViewById(Id.modePanel);
        modeLabel = (TextView) findViewById(Id.modeLabel);
        channelLabel = (TextView) findViewById(Id.channelLabel);
        channelIcon = (ImageView) findViewById(Id.channelIcon);
        channelProgress = (ProgressBar) findViewById(Id.channelProgress);
        delayLabel = (TextView) findViewById(Id.delayLabel);
        durationLabel = (TextView) findViewById(Id.durationLabel);
        hdPanel = findViewById(Id.hdPanel);
        resolutionItem = (CustomResolutionItem) findViewById(Id.resolutionItem);
        micIcon = (ImageView) findViewById(Id.micIcon);
        streamIndicator = findViewById(Id.streamIndicator);
        sessionIndicator = findViewById(Id.sessionIndicator);
        tourView = findViewById(Id.tourView);
        channelList = (ListView) findViewById(Id.channelList);
        // channelList shows RecordingMode entries from sourceAdapter; the item click casts each
        // item to RecordingMode. The actual channels are listed in channelRecycler.
        sourceAdapter = new EnumSpinnerAdapter(this, Menu2.modeItem);
        channelList.setAdapter(sourceAdapter);

        channelPanel = (LinearLayout) findViewById(Id.channelPanel);
        channelRecycler = (RecyclerView) findViewById(Id.channelRecycler);
        channelRecycler.setLayoutManager(new LinearLayoutManager(this));
        // A new UploadListAdapter is made on each rebuild, so bindListeners must attach
        // channelCallback again, and onServiceBound restores its filter and selection.
        channelAdapter = new UploadListAdapter(this);
        channelRecycler.setAdapter(channelAdapter);

        searchEdit = (EditText) findViewById(Id.searchEdit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                channelAdapter.setFilterText(s.toString());
            }
        });
        clearButton = (ImageButton) findViewById(Id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        favsButton = (ImageButton) findViewById(Id.favsButton);
        favsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourites-only view, applies it to the adapter, and stores it as
                // the show_favs_only flag. onServiceBound reads that flag back to restore both.
                favsButton.setSelected(!favsButton.isSelected());
                channelAdapter.setOnlyAvailable(favsButton.isSelected());
                if (sdkApi != null) {
                    sdkApi.setFlag("show_favs_only", favsButton.isSelected());
                }
            }
        });

        sourcePanel = findViewById(Id.sourcePanel);
        delaySeek = (SeekBar) findViewById(Id.delaySeek);
        delayValues = getResources().getIntArray(Layout.delayValues);
        // With six values, max becomes 5, so every position 0 to 5 is a valid index.
        delaySeek.setMax(delayValues.length - 1);

        delayList = (RecyclerView) findViewById(Id.delayList);
        resolutionAdapter = new FormatAdapter(this, Menu2.formatItem);
        delayList.setAdapter(resolutionAdapter);
        // Landscape stacks the format list vertically. Portrait lays it out horizontally with
        // stackFromEnd, and both use reverse layout, so items fill from the far end.
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, isLandscape ?
                LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, true);
        layoutManager.setStackFromEnd(!isLandscape);
        delayList.setLayoutManager(layoutManager);
        delayList.setAdapter(resolutionAdapter);

        modeList = (RecyclerView) findViewById(Id.modeList);
        // The quality list uses its own layout manager built the same way, because a layout
        // manager can belong to only one RecyclerView.
        delayModeAdapter = new QualityAdapter(this, Menu2.qualityItem);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, isLandscape ?
                LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, true);
        layoutManager1.setStackFromEnd(!isLandscape);
        modeList.setLayoutManager(layoutManager1);
        modeList.setAdapter(delayModeAdapter);

        overlayButton = findViewById(Id.overlayButton);
        overlayPanel = findViewById(Id.overlayPanel);
        previewDelaySeek = (SeekBar) findViewById(Id.previewDelaySeek);
        delaySeekBar = (SeekBar) findViewById(Id.delaySeekBar);
        // The metadata icon's drawable is set to auto-mirror, so it flips in right-to-left
        // layouts.
        metadataView = findViewById(Id.metadataView);
        ((ImageView) metadataView)
                .getDrawable()
                .setAutoMirrored(true);
        guestBadge = findViewById(Id.guestBadge);
        prefixEdit = (EditText) findViewById(Id.prefixEdit);
        sliderPanel = findViewById(Id.sliderPanel);
        overlayLayout = (ConstraintLayout) findViewById(Id.overlayLayout);
        zoomSeek = (SeekBar) findViewById(Id.zoomSeek);
        manualMarker = findViewById(Id.manualMarker);
        loadingView = findViewById(Id.loadingView);
        uploadIndicator = findViewById(Id.uploadIndicator);
        timeLabelA = (TextView) findViewById(Id.timeLabelA);
        timeLabelB = (TextView) findViewById(Id.timeLabelB);
        timeLabelC = (TextView) findViewById(Id.timeLabelC);
        liveIndicator = findViewById(Id.liveIndicator);
        elapsedLabel = (TextView) findViewById(Id.elapsedLabel);
        recordingIndicator = findViewById(Id.recordingIndicator);
        offlineLabel = (TextView) findViewById(Id.offlineLabel);
        statusLabel = (TextView) findViewById(Id.statusLabel);
        cancelView = findViewById(Id.cancelView);
        metadataButton = findViewById(Id.metadataButton);
        audioBar = (AudioBar) findViewById(Id.audioBar);
        muteButton = findViewById(Id.muteButton);

        // All of these go to this activity's onClick, which tells them apart by comparing the view
        // reference.
        recordButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        moreToggle.setOnClickListener(this);
        uploadsButton.setOnClickListener(this);
        continuousButton.setOnClickListener(this);
        focusButton.setOnClickListener(this);
        manualModeButton.setOnClickListener(this);
        focusModeButton.setOnClickListener(this);
        gridButton.setOnClickListener(this);
        lockModeButton.setOnClickListener(this);
        manualMarker.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        micIcon.setOnClickListener(this);
        modeLabel.setOnClickListener(this);
        channelLabel.setOnClickListener(this);
        hdPanel.setOnClickListener(this);
        resolutionItem.setOnClickListener(this);
        metadataView.setOnClickListener(this);
        overlayButton.setOnClickListener(this);

        // Commits the upload prefix when the keyboard action fires, not on each keystroke.
        prefixEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only plain spaces are removed. For example, " my clip 2" becomes "myclip2"
                // before it reaches setStorePrefix.
                String prefix = v.getText().toString().replaceAll(" ", "");
                Logger.debug("MainActivity", "setUploadPrefix:" + prefix);
                sdkApi.setStorePrefix(prefix);
                // Clearing focus 300 ms later lets the editor action finish first.
                prefixEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prefixEdit.clearFocus();
                    }
                }, 300);
                // Returning false leaves the action unhandled, so the platform still applies its
                // default behaviour for it.
                return false;
            }
        });
        // A fresh detector per rebuild, bound to a new ScaleListener that reads the scaleDetector
        // field, which now points at this instance.
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        // Double tap only toggles the preview when the disablePreview flag is true. With the flag
        // false, onServiceBound turns the preview on and a double tap does nothing.
        gestureDetector = new GestureDetector(this, new GestureDetector
                .SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (sdkApi != null && sdkApi.getFlag("disablePreview", true)) {
                    // The preview is shown only after a 300 ms delay but hidden at once. The same
                    // value is passed to setPreviewEnabled.
                    final boolean previewVisible = !sdkApi.isPreviewEnabled();
                    if (previewVisible) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setPreviewVisible(previewVisible);
                            }
                        }, 300);
                    } else {
                        setPreviewVisible(false);
                    }
                    sdkApi.setPreviewEnabled(previewVisible);
                }
                return true;
            }
        });

    }

    /**
     * Disables or re-enables the controls that must not change while streaming. Either way it
     * closes all panels and hides the guest badge, so a stream start or stop never leaves a panel
     * open.
     */
    private void setControlsEnabled(boolean enabled) {
        settingsButton.setEnabled(enabled);
        uploadsButton.setEnabled(enabled);
        metadataView.setEnabled(enabled);
        hideAllPanels();
        modeLabel.setEnabled(enabled);
        channelLabel.setEnabled(enabled);
        resolutionItem.setEnabled(enabled);
        hdPanel.setEnabled(enabled);
        guestBadge.setVisibility(View.GONE);
        // Re-enabling also clears the on-air and off-air views. A later onSdkStatusChanged shows
        // them again.
        if (enabled) {
            hideStatusViews();
        }
    }

    /**
     * Recreates both callback objects and rewires every slider, list and adapter to the views
     * found by the latest initViews.
     */
    private void bindListeners() {
        createSdkListener();
        createUiCallback();
        // One listener serves all four seek bars and branches on which bar fired. fromUser is not
        // checked, so progress set from code, as in setFrontCamera or onDelayChanged, also runs
        // these branches.
        seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == zoomSeek) {
                    if (sdkApi == null) {
                        return;
                    }
                    // The zoom slider writes zoom in focus mode and exposure in manual mode.
                    // Otherwise it writes white balance, which covers lock mode and the case where
                    // no mode is selected.
                    if (focusModeButton.isSelected()) {
                        sdkApi.setZoom(progress);
                    } else {
                        if (manualModeButton.isSelected())
                            sdkApi.setExposure(progress);
                        else
                            sdkApi.setWhiteBalance(progress);
                        // Moving the slider leaves the marker value (exposure 50 or white balance
                        // -1), so the marker is cleared and the thumb shown again.
                        manualMarker.setSelected(false);
                        zoomSeek.getThumb().setAlpha(255);
                    }
                } else if (seekBar == delaySeek) {
                    // While dragging, only the label changes; sdkApi gets the delay when the touch
                    // ends.
                    showDelayValue(delayValues[progress]);
                } else if (seekBar == previewDelaySeek) {
                    // Keeps the second gain bar following the first during the drag. Both are set
                    // again in applyZoom when the touch ends.
                    delaySeekBar.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Delay and gain are sent only on release. With no sdkApi the release is ignored,
                // so the label can show a delay that was never applied.
                if (sdkApi == null) {
                    return;
                }
                if (seekBar == delaySeek) {
                    // The same index lookup as the label. For example, position 2 with values
                    // {500, 1000, 2000} sends 2000.
                    int delay = delayValues[seekBar.getProgress()];
                    sdkApi.setVideoDelay(delay);
                    sourcePanel.setVisibility(View.GONE);
                } else if (seekBar == previewDelaySeek || delaySeekBar == seekBar) {
                    overlayPanel.setVisibility(View.GONE);
                    // Either gain bar commits here. The position is kept in micGain for the saved
                    // state and for onServiceBound, and is also reported to analytics.
                    applyZoom(seekBar.getProgress());
                    micGain = seekBar.getProgress();
                    Analytics.getInstance().trackDelay(micGain);
                } else if (seekBar == zoomSeek) {
                    // Reports which mode the slider was just used in, once per drag.
                    if (focusModeButton.isSelected())
                        Analytics.getInstance().trackFocusValue(sdkApi.getZoom());
                    else if (manualModeButton.isSelected())
                        Analytics.getInstance().trackManualFocus(false);
                    else
                        Analytics.getInstance().trackAutoFocus(false);
                }
            }
        };
        zoomSeek.setOnSeekBarChangeListener(seekListener);
        delaySeek.setOnSeekBarChangeListener(seekListener);
        previewDelaySeek.setOnSeekBarChangeListener(seekListener);
        delaySeekBar.setOnSeekBarChangeListener(seekListener);
        // Connects channel rows to sdkApi: a bound row pushes its config as an override, a
        // checkbox updates favourites, and a tap selects the channel by name and closes the panel.
        channelCallback = new UploadListAdapter.UploadListener() {
            @Override
            public void onItemBound(ChannelConfig config) {
                sdkApi.setConfigOverride(config);
            }

            @Override
            public void onItemChecked(ChannelConfig config) {
                sdkApi.updateFavourite(config);
            }

            @Override
            public void onItemTapped(ChannelConfig config) {
                sdkApi.selectChannel(config.getName());
                channelPanel.setVisibility(View.GONE);
            }
        };
        channelAdapter.setListener(channelCallback);
        // Switches the recording profile to the tapped mode. The analytics label is taken from
        // RecordingMode.values() at the same position, so it matches only while the adapter lists
        // modes in declaration order.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecordingMode selectedMode = (RecordingMode) sourceAdapter.getItem(position);
                sdkApi.switchProfile(selectedMode);
                channelList.setVisibility(View.GONE);
                Analytics.getInstance().trackChannel(RecordingMode.values()
                        [position].toString());
            }
        });
        // A chosen format is sent to sdkApi, shown on the resolution item, and marked in the
        // adapter. The full notify redraws the old and the new selection.
        resolutionAdapter.setListener(new FormatAdapter.FormatListener() {
            @Override
            public void onFormatSelected(VideoFormat newFormat) {
                delayList.setVisibility(View.GONE);
                sdkApi.setVideoFormat(newFormat);
                resolutionItem.setVideoResolution(newFormat);
                resolutionAdapter.setSelectedFormat(newFormat);
                resolutionAdapter.notifyDataSetChanged();
            }
        });
        delayModeAdapter.setListener(new QualityAdapter.SelectionListener() {
            @Override
            public void onSelected(int position) {
                // The adapter position is passed as is: 0 high, 1 standard, 2 low.
                sdkApi.setVideoQuality(position);
            }
        });
    }

    /**
     * Builds the camera-state listener that sdkApi calls through setUiState. Only setFrontCamera
     * does any work.
     */
    private void createSdkListener() {
        sdkListener = new CameraUiState() {
            @Override
            public void setPortrait(boolean all) {
            }

            @Override
            public void setFrontCamera(boolean muteEnabled) {
                // Undoes disableModeButtons, which selectAspectMode and the start button call,
                // once sdkApi reports the camera is ready again.
                enableModeButtons();
                // Only the torch button depends on isSingleFocus; its enabled state is refreshed
                // on each camera report.
                focusButton.setEnabled(sdkApi.isSingleFocus());
                // onServiceBound passes isFrontCamera here, so the continuous-focus button is
                // enabled only while the back camera is active.
                continuousButton.setEnabled(!muteEnabled);
                // A null aspectMode, which the start button sets for the front camera, is treated
                // like REGULAR.
                if (aspectMode == null || aspectMode.equals(AspectMode.REGULAR)) {
                    clearModeSelection();
                    regularModeButton.setSelected(true);
                }
                // Restores the slider for manual mode. Exposure 50 is the value the marker button
                // sets, so it is shown as the marker selected with the thumb hidden. Any other
                // value moves the thumb to that position.
                if (manualModeButton.isSelected()) {
                    int repeatMode = sdkApi.getExposure();
                    if (repeatMode == 50) {
                        manualMarker.setSelected(true);
                        zoomSeek.getThumb().setAlpha(0);
                    } else {
                        manualMarker.setSelected(false);
                        zoomSeek.setProgress(repeatMode);
                        zoomSeek.getThumb().setAlpha(255);
                    }
                } else if (focusModeButton.isSelected()) {
                    // In focus mode the slider follows the current zoom of the new camera.
                    zoomSeek.setProgress(sdkApi.getZoom());
                }
                // A camera switch can change the active format, so the resolution label and list
                // selection are refreshed from sdkApi.
                VideoFormat currentFormat = sdkApi.getVideoFormat();
                resolutionItem.setVideoResolution(currentFormat);
                resolutionAdapter.setSelectedFormat(currentFormat);
                resolutionAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Builds the event handler that sdkApi drives. onServiceBound also calls many of its methods
     * directly to replay current state.
     */
    private void createUiCallback() {
        uiCallback = new Callback() {
            @Override
            public String getKey() {
                // Identifies this callback by the activity's name.
                return "MainActivity";
            }

            @Override
            public void onAudioRouteChanged(AudioRouter.RouteState preset, int position) {
                // Stored for the stream-start analytics event. The icon shows internal mic,
                // headphones or Bluetooth; Bluetooth with headphones uses the Bluetooth icon.
                micSource = preset;
                int deviceIcon = Drawable2.micInternal;
                switch (preset) {
                    case INTERNAL_MIC:
                        deviceIcon = Drawable2.micInternal;
                        break;
                    case HEADPHONES_CONNECTED:
                        deviceIcon = Drawable2.micHeadphones;
                        break;
                    case BLUETOOTH_CONNECTED:
                    case BLUETOOTH_AND_HEADPHONES_CONNECTED:
                        deviceIcon = Drawable2.micBluetooth;
                        break;
                    // Other route states keep the internal-mic icon set before the switch.
                    default:
                        break;
                }
                micIcon.setImageResource(deviceIcon);
            }

            @Override
            public void onAudioLevel(int v) {
                audioBar.setLevel(v);
            }

            @Override
            public void onUserProfileUpdated() {
                Log.d("MainActivity", "onUserProfileUpdated() called");
                // Removing before posting keeps at most one pending license check, even when
                // profile updates arrive close together.
                uiHandler.removeCallbacks(licenseCheckRunnable);
                uiHandler.post(licenseCheckRunnable);
            }

            @Override
            public void onElapsedTimeChanged(int elapsed) {
                // Milliseconds become seconds. For example, an elapsed value of 1500 and a
                // getViewerCount of 2500 show 1.5 and 2.5, with 4.0 as the total.
                float timeElapsed = elapsed / 1000.f;
                float timePersisted = sdkApi.getViewerCount() / 1000.f;
                timeLabelB.setText(getString(Strings.secondsValue, timeElapsed));
                timeLabelC.setText(getString(Strings.secondsValue, timePersisted));
                timeLabelA.setText(getString(Strings.totalSecondsValue, timeElapsed + timePersisted));
            }

            @Override
            public void onIfbChanged(boolean isActive) {
                Logger.verbose("MainActivity", "onIFBStatusUpdated() called with: isActive = [" + isActive + "]");
                ifbActive = !isActive;
            }

            @Override
            public void onChannelListChanged(Set channelKeys) {
                Logger.info("MainActivity", "ChannelListChanged " + channelKeys.size());
                // After updating the selection, this re-runs the active-channel update, so an
                // empty name is relabelled using the adapter's new item count.
                channelAdapter.setSelectedItems(channelKeys);
                onActiveChannelChanged(sdkApi.getConfig());
            }

            @Override
            public void onPersistedTimeChanged(int elapsed) {
                // Mirrors onElapsedTimeChanged with the roles swapped: this value fills
                // timeLabelC, and getBytesSent, divided by 1000, fills timeLabelB.
                float timePersisted = elapsed / 1000.f;
                float timeElapsed = sdkApi.getBytesSent() / 1000.f;
                timeLabelB.setText(getString(Strings.secondsValue, timeElapsed));
                timeLabelC.setText(getString(Strings.secondsValue, timePersisted));
                timeLabelA.setText(getString(Strings.totalSecondsValue, timeElapsed + timePersisted));
            }

            @Override
            public void onMetadataStateChanged() {
                // Once the dialog has been opened for the current requirement, state changes no
                // longer select the metadata button again.
                if (!metadataShown)
                    metadataView.setSelected(sdkApi.isMetadataRequired());
            }

            @Override
            public void onUploadItem(UploadItem fileInfo) {
                showItemDialog(fileInfo);
            }

            @Override
            public void onActiveChannelChanged(ChannelConfig config) {
                Logger.info("MainActivity", "Channel active changed: " + config.toString());

                // The label must be set before onChannelStatusUpdated runs. That method returns
                // early unless the channel name equals the label text.
                channelLabel.setText(config.getName());
                channelAdapter.setCurrentName(config.getName());
                onChannelStatusUpdated(config);
                if (config.getName().isEmpty()) {
                    // For an empty channel name, the label text depends on the adapter's item count. The
                    // status icon and spinner are also hidden, which overrides what
                    // onChannelStatusUpdated set just before.
                    int stringId = channelAdapter.getItemCount() == 0 ? Strings.noChannels : Strings.selectChannel;
                    String text = getString(stringId);
                    channelLabel.setText(text);
                    channelIcon.setVisibility(View.GONE);
                    channelProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onStreamStarted() {
                // Outside store-only mode the channel icon turns red (index 1) for the whole
                // stream; onChannelStatusUpdated keeps it red while recording.
                if (sdkApi.getRecordingMode() != RecordingMode.STORE_ONLY) {
                    channelIcon.setColorFilter(indicatorColors[1]);
                }
                // With orientation preference 3, the screen is locked for the stream so a rotation
                // cannot rebuild the views mid-stream. onStreamStopped returns it to sensor mode.
                if (previewOrientation == 3) {
                    MainActivity.this.setRequestedOrientation(ActivityInfo
                            .SCREEN_ORIENTATION_LOCKED);
                }
                if (sdkApi.getRecordingMode() != RecordingMode.STORE_ONLY) {
                    uploadIndicator.setVisibility(View.VISIBLE);
                }
                recordingIndicator.setVisibility(View.GONE);
                recordButton.setRecording(true, "On stream started");
                if (sdkApi.getRecordingMode().isLiveEnabled()) {
                    liveIndicator.setVisibility(View.VISIBLE);
                    offlineLabel.setVisibility(View.GONE);
                    recordingIndicator.setVisibility(View.VISIBLE);
                    // The timer reposts itself every second until onStreamStopped or onStop
                    // removes it. It only starts for live-enabled modes.
                    uiHandler.post(timerRunnable);
                } else {
                    liveIndicator.setVisibility(View.GONE);
                }
                // Disables settings, uploads, mode, channel, resolution and metadata controls and
                // closes all panels while streaming.
                setControlsEnabled(false);
                metadataView.setSelected(false);
                modeLabel.setBackgroundResource(android.R.color.holo_red_light);
                if (!LicenseStore.getInstance().isLicensed()) {
                    streamIndicator.setVisibility(View.VISIBLE);
                    sessionIndicator.setVisibility(View.VISIBLE);
                }
                // Skipped during restartStatusCheck, which replays an already running stream after
                // a configuration change.
                if (!refreshing)
                    Analytics.getInstance().trackStreamStart(sourceAdapter.getSelected()
                                    .toString(),
                            resolutionAdapter.getSelectedFormat().getMmhFormat(),
                            delayModeAdapter.getSelectedLabel(),
                            delayLabel.getText().toString(), micSource.toString(),
                            sdkApi.hasKey("Metadata"));
            }

            @Override
            public void onReset() {
                // A reset re-runs the full sync, as if the service had just been bound.
                onServiceBound();
            }

            @Override
            public void onQualityChanged(int index) {
                // delayLabel shows quality only when the mode has no store part. In store modes
                // the same label shows the delay, set through onDelayChanged.
                delayModeAdapter.setSelectedIndex(index);
                modeList.setVisibility(View.GONE);
                if (!sdkApi.getRecordingMode()
                        .isStoreEnabled()) {
                    delayLabel.setText(QualityAdapter.qualityLabels[index]);
                }
            }

            @Override
            public void updateStreamButton(boolean isReady, int position) {
                // A ready signal ends any pending state left by a record click.
                if (isReady) {
                    recordButton.cancelPending("RecordButton - Calling cancelPending from " +
                            "onStreamingReadinessChanged");
                }
                // Recording is allowed only when ready and either the active channel is READY or
                // the mode is store-only. For example, a ready signal while the channel is BUSY in
                // a live mode keeps the button disabled.
                recordButton.setEnabled(isReady && (sdkApi.getConfig().getState() ==
                        ChannelConfig.State.READY || sdkApi.getRecordingMode() == RecordingMode.STORE_ONLY));
                boolean isRecording = sdkApi.isActive();
                recordButton.setSelected(isRecording);
                // position 0 hides the recording indicator only when idle. Any other code shows it
                // and maps 1, 2, 3 and 6 to status strings. Other codes clear position to 0, which
                // leaves offlineLabel unchanged.
                switch (position) {
                    case 0:
                        if (!isRecording) {
                            recordingIndicator.setVisibility(View.GONE);
                        }
                        break;
                    default: {
                        recordingIndicator.setVisibility(View.VISIBLE);
                        switch (position) {
                            case 1:
                                position = Strings.statusPreflight;
                                break;
                            case 2:
                                position = Strings.statusCompleted;
                                break;
                            case 3:
                                position = Strings.statusFailed;
                                break;
                            case 6:
                                position = Strings.statusUploadFailed;
                                break;
                            default:
                                position = 0;
                                break;
                        }
                        if (position != 0) {
                            offlineLabel.setText(position);
                        }
                        // Every non-zero status code also re-applies the guest interview layout
                        // and camera choice.
                        refreshGuestUi();
                        break;
                    }
                }
                // Java binds && tighter than ||. The button is therefore disabled when forwarding
                // mode is on, or when idle, forwarding, and not store-only.
                if (!isRecording && sdkApi.isForwarding() &&
                        (sdkApi.getRecordingMode() != RecordingMode.STORE_ONLY) || sdkApi.isForwardingMode()) {
                    recordButton.setEnabled(false);
                }
            }

            @Override
            public void showPopup(boolean isError, String title, String subtitle) {
                Logger.debug("MainActivity", "Received messsage from MMH: Title: " + title
                        + " Message: " + subtitle + " Error? " + isError);
                // With a license, messages whose subtitle contains "remote control" are not shown.
                // Without one, every message is shown.
                if (!LicenseStore.getInstance().isLicensed() || !subtitle.contains("remote control")) {
                    showErrorDialog(title, subtitle);
                }
                // An error re-enables the controls that a record click disabled, so the user can
                // act again without a stop event.
                if (isError) setControlsEnabled(true);
            }

            @Override
            public void updateCount(int pendingCount) {
                Logger.info("MainActivity", "number of files " + pendingCount);
                // The badge shows the raw count, for example "3" for three pending files. The
                // upload indicator turns on only when no stream is active and forwarding is on.
                if (pendingCount > 0) {
                    uploadCountView.setVisibility(View.VISIBLE);
                    uploadCountView.setText("" + pendingCount);
                    if (sdkApi.isActive() == false && sdkApi.isForwarding()) {
                        uploadIndicator.setVisibility(View.VISIBLE);
                    }
                } else {
                    // While a stream is active, the upload indicator is left alone, because
                    // onStreamStarted controls it.
                    if (sdkApi.isActive() == false) {
                        Logger.verbose("MainActivity", "onUploadFilesNumChanged - sdkApi " +
                                "isRecording false");
                        uploadIndicator.setVisibility(View.GONE);
                    }
                    uploadCountView.setVisibility(View.GONE);
                    // With nothing pending, both per-part time labels go back to the no-duration
                    // text; the total label is left unchanged.
                    timeLabelC.setText(Strings.noDuration);
                    timeLabelB.setText(Strings.noDuration);
                }

            }

            @Override
            public void onSdkStatusChanged(Status status) {
                // Only the on-air, off-air and not-supported states change the views; any other
                // status leaves them unchanged.
                switch (status) {
                    case OFF_AIR:
                        setOnAirState(false);
                        break;
                    case ON_AIR:
                        setOnAirState(true);
                        break;
                    case NOT_SUPPORTED:
                        hideStatusViews();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onServiceInfoUpdated(RecordingMode service) {
                // Syncs the mode label and the shared delayLabel. Store modes show the delay and
                // duration; other modes show the quality label at getRecordQuality's index and
                // hide the duration.
                sourceAdapter.setSelected(service);
                boolean isStore = service.isStoreEnabled();
                modeLabel.setText(service.getProfileName());
                if (isStore) {
                    onDelayChanged(sdkApi.getVideoDelay());
                    durationLabel.setVisibility(View.VISIBLE);
                } else {
                    int index = sdkApi.getRecordQuality();
                    delayLabel.setText(QualityAdapter.qualityLabels[index]);
                    delayModeAdapter.setSelectedIndex(index);
                    durationLabel.setVisibility(View.GONE);
                }
                sourcePanel.setVisibility(View.GONE);
                // The guest badge is shown only for live-enabled modes while the more menu is
                // open.
                guestBadge.setVisibility(service.isLiveEnabled() && moreToggle.isSelected() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onMessage(String message) {
                showNotice(message);
            }

            @Override
            public void onBeFirstEvent(String title, String info) {
                showBeFirstDialog(title, info);
            }

            @Override
            public void onStreamStopped() {
                if (previewOrientation == 3)
                    MainActivity.this.setRequestedOrientation(ActivityInfo
                            .SCREEN_ORIENTATION_SENSOR);
                // While forwarding continues, the upload indicator stays on after the stream ends.
                if (!sdkApi.isForwarding()) {
                    uploadIndicator.setVisibility(View.GONE);
                }
                // Stops the elapsed timer; removeCallbacks drops every pending post of it.
                uiHandler.removeCallbacks(timerRunnable);
                liveIndicator.setVisibility(View.GONE);
                offlineLabel.setVisibility(View.VISIBLE);
                recordingIndicator.setVisibility(View.GONE);
                recordButton.setRecording(false, "On Stream Stopped");

                if (sdkApi.getRecordingMode() != null &&
                        sdkApi.getString("uploadLiveSessions") != null) {
                    // Forwarding mode is set only for LIVE_AND_STORE when the uploadLiveSessions
                    // string equals "2". The null checks above guard the getString call, so a
                    // missing setting skips this step.
                    if (sdkApi.getRecordingMode().equals(RecordingMode.LIVE_AND_STORE) &&
                            sdkApi.getString("uploadLiveSessions").equals("2")) {
                        sdkApi.setForwardingMode(true);
                        Logger.warn("MainActivity", "Record set LS Upload true - test: " + sdkApi
                                .isForwardingMode());
                    }
                }

                // Re-enables the controls and clears the on-air views; the green mode label marks
                // the idle state.
                setControlsEnabled(true);
                modeLabel.setBackgroundResource(android.R.color.holo_green_light);
                if (sdkApi.getRecordingMode().isLiveEnabled()) {
                    // For live-enabled modes, the guest badge takes the menu panel's visibility,
                    // so it returns only if the more menu is still open.
                    guestBadge.setVisibility(menuPanel.getVisibility());
                }
                streamIndicator.setVisibility(View.GONE);
                sessionIndicator.setVisibility(View.GONE);
                // Metadata still required after a stream selects the button again and clears
                // metadataShown, so the next record click prompts again.
                if (sdkApi.isMetadataRequired()) {
                    metadataView.setSelected(true);
                    metadataShown = false;
                }
                // The duration comes from the record button, which tracks its own start time.
                Analytics.getInstance().trackStreamStop(recordButton.getLatestStreamDuration());
            }

            @Override
            public void onChannelStatusUpdated(ChannelConfig channel) {
                // The list refreshes for any channel. The icon and button updates below apply only
                // to the channel whose name is shown in channelLabel.
                channelAdapter.notifyDataSetChanged();
                if (channel == null
                        || !(channel.getName().equals(channelLabel.getText().toString()))) {
                    return;
                }
                int colorIndex = 0;
                // Maps the state to a colour index: READY 0, BUSY 1, OFFLINE 2. UNKNOWN keeps
                // index 0 but hides the icon and shows the spinner.
                switch (channel.getState()) {
                    case UNKNOWN:
                        channelIcon.setVisibility(View.INVISIBLE);
                        channelProgress.setVisibility(View.VISIBLE);
                        break;
                    case OFFLINE:
                        colorIndex = 2;
                        channelIcon.setVisibility(View.VISIBLE);
                        channelProgress.setVisibility(View.GONE);
                        break;
                    case BUSY:
                        colorIndex = 1;
                        channelIcon.setVisibility(View.VISIBLE);
                        channelProgress.setVisibility(View.GONE);
                        break;
                    case READY:
                        colorIndex = 0;
                        channelIcon.setVisibility(View.VISIBLE);
                        channelProgress.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // During a recording outside store-only mode the icon stays red, whatever the
                // channel reports.
                if (recordButton.isRecording() && sdkApi.getRecordingMode() != RecordingMode.STORE_ONLY)
                    colorIndex = 1;
                Logger.verbose("MainActivity", "Channel state: " + channel.getState() +
                        "selected color index: " + colorIndex
                );
                channelIcon.setColorFilter(indicatorColors[colorIndex]);
                // The record button is changed only when idle, not pending, and not store-only;
                // otherwise it keeps its state. It is enabled only for a READY channel with
                // forwarding mode off.
                boolean canPrepareToRecord = !recordButton.isRecording() && !recordButton
                        .isPending() && sdkApi.getRecordingMode() != RecordingMode.STORE_ONLY;
                if (canPrepareToRecord)
                    if (channel.getState() == ChannelConfig.State.READY && !sdkApi.isForwardingMode())
                        recordButton.setEnabled(true);
                    else {
                        recordButton.setEnabled(false);
                    }
            }

            @Override
            public void onDelayChanged(int delay) {
                // Looks up the delay's slider position. A value missing from delayValues falls
                // back to position 0. For example, with {500, 1000, 2000}, a delay of 1000 gives
                // position 1. setProgress fires onProgressChanged when the position changes, and
                // that rewrites the label from delayValues at the new index.
                showDelayValue(delay);
                int delayIndex = 0;
                for (int i = 0; i < delayValues.length; i++) {
                    if (delay == delayValues[i]) {
                        delayIndex = i;
                        break;
                    }
                }
                delaySeek.setProgress(delayIndex);
            }
        };
    }

    /**
     * Polls sdkApi's service state every 5000 ms until it reaches a final answer. No license hands
     * off to the application, and a ready or recording state applies the license configuration.
     * Either outcome sets licenseChecked.
     */
    Runnable licenseCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (sdkApi == null) {
                // No sdkApi yet, so try again in five seconds.
                uiHandler.postDelayed(this, 5000);
                return;
            }

            switch (sdkApi.getService()) {
                case ONLINE_NO_LICENSE:
                    Logger.warn("MainActivity", "Device not licensed");
                    // After this call licenseChecked is set and the runnable stops reposting
                    // itself.
                    LUSmartApplication.handleUnlicensed();
                    licenseChecked = true;
                    return;
                case READY:
                case RECORDING:
                case RECORDING_STARTED:
                case RECORDING_STOPPED:
                    // A licensed device uses the "guest" alias; otherwise the alias is the user
                    // profile identifier from sdkApi.
                    String licence = LicenseStore.getInstance().isLicensed() ? "guest"
                            : sdkApi.getString("userProfileIdentifier");
                    LicenseType licenlock = LicenseType.fromAlias(licence);
                    // The configuration is applied only when licensed or when
                    // enableDefaultConfiguration is present. Either way, the check counts as done.
                    if (LicenseStore.getInstance().isLicensed() || sdkApi.hasKey
                            ("enableDefaultConfiguration")) {
                        LicenseUtils.setLicenseType(licenlock);
                        LicenseUtils.applyConfiguration(sdkApi, MainActivity.this, Boolean.FALSE);
                        refreshGuestUi();
                    }
                    licenseChecked = true;
                    return;
                default:
                    // Any other service state is not final yet, so the check is retried.
                    uiHandler.postDelayed(this, 5000);
                    return;
            }
        }
    };

    /**
     * Stops the service and finishes the activity. The progress dialog doubles as a guard: while
     * it exists, later calls do nothing.
     */
    private void exitApp() {
        // While sdkApi reports isRecording, the activity finishes at once without the stopping
        // dialog or the call to stopCore.
        if (sdkApi != null && sdkApi.isForwarding()) {
            finish();
            return;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(Strings.stoppingService));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // Keeps the current orientation while the dialog is up, so a rotation does not rebuild
            // the activity during shutdown.
            MainActivity.this.setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_LOCKED);
            Logger.debug("MainActivity", "stopping service");
            if (sdkApi != null) {
                sdkApi.stopCore();
            }
            // Finishes after 10000 ms whether or not stopCore has completed.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.finish();
                }
            }, 10000);
        }
    }


    /**
     * In licensed mode, uploads, metadata, mode, quality, resolution and overlay controls are
     * hidden; otherwise they are shown. The guest badge follows the more toggle.
     */
    public void applyRunningModeConfig() {
        Logger.debug("MainActivity", "Guest Interview - applyUIRunningModeConfig"
                + LicenseStore.getInstance().isLicensed());
        int visibility = LicenseStore.getInstance().isLicensed() ? View.GONE : View.VISIBLE;
        uploadsButton.setVisibility(visibility);
        metadataView.setVisibility(visibility);
        modePanel.setVisibility(visibility);
        hdPanel.setVisibility(visibility);
        resolutionItem.setVisibility(visibility);
        overlayButton.setVisibility(visibility);
        guestBadge.setVisibility(moreToggle.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs a connected sdkApi and either guest interview trigger. switchCamera is called only
     * from the back camera, so this leaves the front camera active.
     */
    public void ensureCameraMode() {
        if (sdkApi != null && sdkApi.isConnected() && (isCameraSwitchNeeded() ||
                isGuestInterviewMode())) {
            if (!sdkApi.isFrontCamera())
                sdkApi.switchCamera();
            // Clears the exiting flag that onBackPressed sets before exitApp.
            LicenseStore.getInstance().setExiting(false);
        }
    }

    /**
     * Formats sdkApi.getTimestamp as a clock once a second. A negative value shows an empty label.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The cast drops any fractional part before formatting.
            int totalSecs = (int) (sdkApi.getTimestamp());
            String s;
            if (totalSecs < 0)
                s = "";
            else {
                // For example, 3725 gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05";
                // 125 has no hours and shows "02:05".
                int seconds = totalSecs % 60;
                int minutes = (totalSecs % 3600) / 60;
                int hours = totalSecs / 3600;

                if (hours > 0) {
                    s = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    s = String.format("%02d:%02d", minutes, seconds);
                }
            }
            elapsedLabel.setText(s);
            // Reposts itself; onStreamStopped and onStop remove it.
            uiHandler.postDelayed(timerRunnable, 1000);
        }
    };

    /**
     * Runs after onCreate has built the views, so recordButton exists when its start time is
     * restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            recordButton.setRecordingStartTime(savedInstanceState.getLong("Recording started",
                    0));
            licenseChecked = savedInstanceState.getBoolean("Licence checked status");
            // Brings back the mic-gain position; onServiceBound reapplies it unless it is -1.
            micGain = savedInstanceState.getInt("audio_mic_gain");
        }
    }

    /**
     * Saves the record start time, the license-check flag and the mic-gain position so they
     * survive the activity being recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("Recording started", recordButton.getRecordingStartTime());
        outState.putBoolean("Licence checked status", licenseChecked);
        outState.putInt("audio_mic_gain", micGain);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs two presses within four seconds to exit.
     */
    @Override
    public void onBackPressed() {
        // For example, a press at t shows the toast. A second press at t+3000 exits, because t is
        // not before t+3000-4000. A press at t+5000 shows the toast again.
        if (backToastLastPressedMillis < System.currentTimeMillis() - 4000) {
            backToast = Toast.makeText(this, "Press back again to close this app", Toast
                    .LENGTH_LONG);
            backToast.show();
            backToastLastPressedMillis = System.currentTimeMillis();
        } else {
            if (backToast != null) {
                backToast.cancel();
                backToast = null;
            }
            // Sets the exiting flag before exitApp; ensureCameraMode clears it later.
            LicenseStore.getInstance().setExiting(true);
            exitApp();

        }
    }


    /**
     * Shows exactly one of the on-air and off-air views.
     */
    private void setOnAirState(boolean onAir) {
        if (onAir) {
            offAirView.setVisibility(View.GONE);
            onAirView.setVisibility(View.VISIBLE);
        } else {
            offAirView.setVisibility(View.VISIBLE);
            onAirView.setVisibility(View.GONE);
        }
    }

    /**
     * One handler for all controls, chosen by comparing the clicked view to each field.
     */
    @Override
    public void onClick(View v) {
        if (v == startButton) {
            // The start, focus and continuous buttons are disabled before the call to sdkApi, and
            // only setFrontCamera enables them again.
            startButton.setEnabled(false);
            focusButton.setEnabled(false);
            continuousButton.setEnabled(false);
            if (sdkApi != null) {
                // The toggle is tracked with the camera direction from before the switch.
                Analytics.getInstance().trackRecordToggle(!sdkApi.isFrontCamera());
                sdkApi.switchCamera();
                AspectMode nextMode;
                // After the switch: the front camera hides the camera-type overlay and clears
                // aspectMode. The back camera with the more menu closed returns without changing
                // aspectMode. The back camera with the menu open shows the overlay and resets to
                // REGULAR.
                if (sdkApi.isFrontCamera()) {
                    overlayLayout.setVisibility(View.GONE);
                    nextMode = null;
                } else if (sdkApi.isFrontCamera() || !moreToggle.isSelected()) {
                    return;
                } else {
                    overlayLayout.setVisibility(View.VISIBLE);
                    nextMode = AspectMode.REGULAR;
                }
                // A null mode here lets setFrontCamera select the regular button.
                aspectMode = nextMode;
            }
        } else if (v == focusButton) {
            // The button reflects isTorchOn as read after the toggle, not the requested state.
            if (sdkApi != null)
                sdkApi.toggleTorch();
            focusButton.setSelected(sdkApi.isTorchOn());
            Analytics.getInstance().trackFocusToggle(sdkApi.isTorchOn());
        } else if (v == settingsButton) {
            // Settings opens for a result; onActivityResult only passes the result to the
            // superclass.
            startActivityForResult(new Intent(this, SettingsActivity.class), 111);
        } else if (v == recordButton) {
            // When metadata is still needed, the click opens the metadata dialog. That deselects
            // metadataView, so the click replayed from onMetadataDismissed goes to the streaming
            // branch.
            if (metadataView.isSelected()) {
                Analytics.getInstance().trackCancelPreview();
                onClick(metadataView);
                pendingClick = true;
            } else {
                // Marks the button pending and locks the controls before asking sdkApi to toggle.
                // updateStreamButton later clears the pending state.
                recordButton.setPending("On button click");
                setControlsEnabled(false);
                if (sdkApi != null) sdkApi.toggleStreaming();
            }
        } else if (v == moreToggle) {
            // Closes the menu when it is open. Opening it first closes any panel, then resets all
            // three slider modes, so the slider starts hidden.
            if (moreToggle.isSelected()) {
                hideOverlayButtons();
            } else {
                hideAllPanels();
                moreToggle.setSelected(true);
                menuPanel.setVisibility(View.VISIBLE);
                // The guest badge opens with the menu only for live-enabled modes while settings
                // is enabled, meaning no stream is running.
                if (sdkApi != null && sdkApi.getRecordingMode().isLiveEnabled()
                        && settingsButton.isEnabled()) {
                    guestBadge.setVisibility(View.VISIBLE);
                }
                focusModeButton.setSelected(false);
                manualModeButton.setSelected(false);
                lockModeButton.setSelected(false);
                // Camera-type buttons appear only when there are at least two back cameras and the
                // back camera is active.
                if (sdkApi != null && sdkApi.getBackCameras().size() > 1 && !sdkApi.isFrontCamera()) {
                    overlayLayout.setVisibility(View.VISIBLE);
                }

                lockButton.setVisibility(View.VISIBLE);
            }
        } else if (v == modeLabel) {
            // Each panel label toggles its own panel. Opening one first closes the other panels
            // and the more menu.
            if (channelList.getVisibility() == View.VISIBLE) {
                channelList.setVisibility(View.GONE);
            } else {
                hideAllPanels();
                hideOverlayButtons();
                channelList.setVisibility(View.VISIBLE);
            }
        } else if (v == uploadsButton) {
            startActivity(new Intent(this, UploadsActivity.class));
        } else if (v == channelLabel) {
            if (channelPanel.getVisibility() == View.VISIBLE) {
                channelPanel.setVisibility(View.GONE);
            } else {
                hideAllPanels();
                hideOverlayButtons();
                channelPanel.setVisibility(View.VISIBLE);
            }
        } else if (v == hdPanel) {

            // Store modes open the delay slider panel; other modes open the quality list. This
            // matches what delayLabel shows for each mode.
            if (sdkApi == null) {
                return;
            }
            if (sourcePanel.getVisibility() == View.VISIBLE) {
                sourcePanel.setVisibility(View.GONE);
            } else {
                if (sdkApi.getRecordingMode().isStoreEnabled()) {
                    hideAllPanels();
                    hideOverlayButtons();
                    sourcePanel.setVisibility(View.VISIBLE);
                } else {
                    if (modeList.getVisibility() == View.VISIBLE) {
                        modeList.setVisibility(View.GONE);
                    } else {
                        hideAllPanels();
                        hideOverlayButtons();
                        modeList.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (v == resolutionItem) {

            if (delayList.getVisibility() == View.VISIBLE) {
                delayList.setVisibility(View.GONE);
            } else {
                hideAllPanels();
                hideOverlayButtons();
                delayList.setVisibility(View.VISIBLE);
            }
        } else if (v == overlayButton) {
            if (overlayPanel.getVisibility() == View.VISIBLE) {
                overlayPanel.setVisibility(View.GONE);
            } else {
                hideAllPanels();
                hideOverlayButtons();
                overlayPanel.setVisibility(View.VISIBLE);
            }
        } else if (v == metadataView) {
            // Opening the dialog deselects the button. metadataShown stays false unless sdkApi
            // requires metadata, so later state events can select the button again only when
            // metadata is optional.
            MetadataDialogFragment.newInstance().show(getFragmentManager(), "metadatadialog");
            metadataView.setSelected(false);
            if (sdkApi != null && sdkApi.isMetadataRequired()) {
                metadataShown = true;
            }
        } else if (v == micIcon) {
            // the audio source list, answered as choice 260 in onChoiceSelected
            ChoiceDialogFragment.newInstance(getString(Strings.audioSourceTitle), "", true, false, true,
                    getString(Strings.v0), "", 260, this).show(getFragmentManager(), "dialog");
        } else if (v == muteButton) {
            Logger.debug("MainActivity", "toggle muted");
            // The mute state is flipped locally first, so the button changes even when sdkApi is
            // null.
            muteButton.setSelected(!muteButton.isSelected());
            // The mute state is sent to sdkApi as setMicMuted.
            if (sdkApi != null) sdkApi.setMicMuted(muteButton.isSelected());
            Analytics.getInstance().trackMute(muteButton.isSelected());
        } else if (v == continuousButton) {
            // The label shows the mode just set.
            if (!continuousButton.isSelected()) {
                continuousButton.setSelected(true);
                Logger.debug("MainActivity", "SetContinuous focus");
                sdkApi.setContinuousFocus();
                Analytics.getInstance().trackContinuousFocus(true);
                continuousButton.setText(Strings.continuousFocus);
            } else {
                continuousButton.setSelected(false);
                // Deselecting goes through setSingleFocus and selecting through setContinuousFocus.
                // The label then shows the new mode.
                sdkApi.setSingleFocus();
                Analytics.getInstance().trackContinuousFocus(false);
                continuousButton.setText(Strings.singleFocus);
            }
        } else if (v == gridButton) {
            gridButton.setSelected(!gridButton.isSelected());
            // The grid state is sent with setGridVisible.
            sdkApi.setGridVisible(gridButton.isSelected());
        } else if (v == manualModeButton) {
            // Manual, lock and focus modes share the slider and are mutually exclusive. Choosing
            // one clears the other two, and choosing the selected one again hides the slider.
            boolean selected = !manualModeButton.isSelected();
            manualModeButton.setSelected(selected);
            focusModeButton.setSelected(false);
            lockModeButton.setSelected(false);
            zoomSeek.getThumb().setAlpha(255);
            if (selected) {
                manualMarker.setVisibility(View.VISIBLE);
                sliderPanel.setVisibility(View.VISIBLE);
                // The slider is restored from the current exposure. Exposure 50 is the value the
                // marker sets, so it shows as the marker selected with the thumb hidden.
                int repeatMode = sdkApi.getExposure();
                if (repeatMode == 50) {
                    manualMarker.setSelected(true);
                    zoomSeek.getThumb().setAlpha(0);
                } else {
                    manualMarker.setSelected(false);
                    zoomSeek.setProgress(repeatMode);
                    zoomSeek.getThumb().setAlpha(255);
                }
            } else {
                sliderPanel.setVisibility(View.GONE);
            }
        } else if (v == lockModeButton) {
            // Lock mode edits white balance on the same slider.
            boolean selected = !lockModeButton.isSelected();
            lockModeButton.setSelected(selected);
            manualModeButton.setSelected(false);
            focusModeButton.setSelected(false);
            if (selected) {
                manualMarker.setVisibility(View.VISIBLE);
                sliderPanel.setVisibility(View.VISIBLE);
                // A negative white balance is what the marker sets (-1), so it shows as the marker
                // selected. Any other value moves the thumb to that index.
                int index = sdkApi.getWhiteBalance();
                if (index < 0) {
                    manualMarker.setSelected(true);
                    zoomSeek.getThumb().setAlpha(0);
                } else {
                    manualMarker.setSelected(false);
                    zoomSeek.setProgress(index);
                    zoomSeek.getThumb().setAlpha(255);
                }
            } else {
                sliderPanel.setVisibility(View.GONE);
            }
        } else if (v == focusModeButton) {
            // Focus mode puts zoom on the slider. The marker is made INVISIBLE, not GONE, so the
            // slider layout keeps its size.
            boolean selected = !focusModeButton.isSelected();
            focusModeButton.setSelected(selected);
            manualModeButton.setSelected(false);
            lockModeButton.setSelected(false);
            zoomSeek.getThumb().setAlpha(255);
            if (selected) {
                manualMarker.setVisibility(View.INVISIBLE);
                sliderPanel.setVisibility(View.VISIBLE);
                zoomSeek.setProgress(sdkApi.getZoom());
            } else {
                sliderPanel.setVisibility(View.GONE);
            }
        } else if (v == manualMarker) {
            // The marker writes each mode's special value: exposure 50 in manual mode, otherwise
            // white balance -1. The restore branches above check for these same values.
            if (manualModeButton.isSelected()) {
                sdkApi.setExposure(50);
                Analytics.getInstance().trackManualFocus(true);
                zoomSeek.getThumb().setAlpha(0);
                manualMarker.setSelected(true);
            } else {
                manualMarker.setSelected(true);
                sdkApi.setWhiteBalance(-1);
                Analytics.getInstance().trackAutoFocus(true);
                zoomSeek.getThumb().setAlpha(0);

            }
        } else if (v == zoomModeButton) {
            // Zoom mode uses no separate camera. It selects its button and sets zoom to 50 on the
            // current camera.
            clearModeSelection();
            zoomModeButton.setSelected(true);
            sdkApi.setZoom(50);
            syncZoomSlider();
        } else if (v == regularModeButton) {
            clearModeSelection();
            regularModeButton.setSelected(true);
            selectAspectMode(AspectMode.REGULAR);
        } else if (v == wideModeButton) {
            clearModeSelection();
            wideModeButton.setSelected(true);
            selectAspectMode(AspectMode.WIDE);
        }
    }

    /**
     * The slider position becomes a gain of progress * 2 / 100: 0 gives 0.0, 50 gives 1.0 and 100
     * gives 2.0. Both gain bars are then set to the same position.
     */
    private void applyZoom(int progress) {
        float v = progress * 2;
        v = (v / 100);
        sdkApi.setMicGain(v);
        delaySeekBar.setProgress(progress);
        previewDelaySeek.setProgress(progress);
    }

    /**
     * Shows the delay divided by 1000 using the default locale. Values under 3000, except exactly
     * 1000 and 2000, show one decimal, so 500 shows "0.5". Others use integer division, so 2000
     * shows "2" and 3500 shows "3".
     */
    private void showDelayValue(int i) {
        Logger.verbose("MainActivity", "Updating delay to " + i);
        String textValue;
        if (i < 3000 && i != 2000 && i != 1000) {
            textValue = String.format("%.1f", i / 1000f);
            delayLabel.setText(textValue);
        } else {
            textValue = String.format("%d", i / 1000);
            delayLabel.setText(textValue);
        }
    }

    /**
     * Touches the slider only on the back camera in focus mode, where the slider stands for zoom.
     */
    private void syncZoomSlider() {
        if (!sdkApi.isFrontCamera() && focusModeButton.isSelected()) {
            zoomSeek.setProgress(sdkApi.getZoom());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    /**
     * Rebuilds the views for the new configuration, rewires them, applies the guest layout, and
     * replays sdkApi state into the new views when the activity is started and bound.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViews();
        bindListeners();
        Logger.debug("MainActivity", "Guest Interview - Change GUI called from cfgChanged.");
        applyRunningModeConfig();
        if (isStarted && sdkApi != null) {
            restartStatusCheck();
        }
        // Cleared once the rebuild is done.
        configPending = false;
    }

    /**
     * Both detectors see every touch that reaches the activity, and the event is always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("MainActivity", "onCreate");
        // Created on the main thread, so every runnable posted to it runs there and may touch
        // views.
        uiHandler = new Handler();
        // Keeps the screen on for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(Menu2.activityMain);

        rootContainer = (ViewGroup) findViewById(Id.rootContainer);
        previewContainer = (FrameLayout) findViewById(Id.previewContainer);

        // The colour order here is the index order used by onChannelStatusUpdated: 0 ready, 1 red,
        // 2 grey.
        indicatorColors = new int[]{
                getResources().getColor(Color2.channelReady),
                getResources().getColor(android.R.color.holo_red_light),
                getResources().getColor(android.R.color.darker_gray)
        };
        // Views must exist before the listeners that capture them, so initViews runs first.
        initViews();
        bindListeners();
        // Reads the start time without a default, so a missing key gives 0. onRestoreInstanceState
        // sets it again later.
        if (savedInstanceState != null) {
            recordButton.setRecordingStartTime(savedInstanceState.getLong("Recording started"));
            Logger.verbose("MainActivity", "onCreate: setting search query to: " +
                    savedInstanceState.getString("channel_search_query"));
        }

        logEncoders();
        // Initialises the license store with the application context; the license checks and
        // guest-mode tests read from it.
        LicenseStore.getInstance().init(LUSmartApplication.getAppContext());
    }

    /**
     * Dismisses the stop dialog before the window goes away.
     */
    @Override
    protected void onDestroy() {
        Logger.debug("MainActivity", "onDestroy");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("MainActivity", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("MainActivity", "onResume");
        // The container is made visible again on each resume. onServiceBound decides between
        // preview and placeholder.
        previewContainer.setVisibility(View.VISIBLE);
        Logger.debug("MainActivity", "Guest Interview - Change GUI called from onResume.");
        // Guest layout and camera choice are re-applied on every resume, because license state can
        // change while the activity is in the background.
        applyRunningModeConfig();
        ensureCameraMode();
    }

    /**
     * Hides both air-status views; used for the not-supported state and when controls are
     * re-enabled.
     */
    private void hideStatusViews() {
        offAirView.setVisibility(View.GONE);
        onAirView.setVisibility(View.GONE);
    }

    /**
     * Syncs the metadata flag with whether metadata is now present, then replays the record click
     * deferred by onClick.
     */
    @Override
    public void onMetadataDismissed() {
        if (sdkApi != null) {
            sdkApi.setMetadataEnabled(sdkApi.hasKey("Metadata"));
        }
        if (pendingClick) {
            pendingClick = false;
            onClick(recordButton);
        }
    }

    /**
     * Applies the saved orientation preference on each start, then handles launch extras.
     */
    @Override
    protected void onStart() {
        Logger.debug("MainActivity", "onStart");
        super.onStart();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both preferences are stored as strings and must hold decimal integers; Integer.parseInt
        // throws otherwise. A missing value defaults to 0, meaning landscape.
        previewOrientation = Integer.parseInt(prefs.getString("previewOrientation", "0"));
        previewMirroring = Integer.parseInt(prefs.getString("previewMirroring", "0"));
        Logger.debug("MainActivity", "onStart ===" + previewMirroring);
        switch (previewOrientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Without extras there is no deeplink to store and no deferred bind step.
        Intent intent = getIntent();
        if (intent.getExtras() == null) {
            return;
        }
        firebaseDeeplink = intent.getStringExtra("firebase_deeplink");
        onSdkServiceBound2Deferred();

    }

    /**
     * Re-applies the guest interview layout and then the camera choice, in that order.
     */
    private void refreshGuestUi() {

        Logger.debug("MainActivity", "Guest Interview - Change GUI called from all method.");
        applyRunningModeConfig();

        Logger.debug("MainActivity", "Guest Interview - camera switch called from all method.");
        ensureCameraMode();

    }

    /**
     * Pushes the whole current sdkApi state into the views by calling the same callbacks sdkApi
     * uses. It returns early, showing the loading view, while sdkApi is not connected yet.
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        Log.d("MainActivity", "onSdkServiceBound() called");
        if (!sdkApi.isConnected()) {
            Logger.debug("MainActivity", "liveuservice not initialized");
            loadingView.setVisibility(View.VISIBLE);
            return;
        }
        // The preview container is attached before the preview is enabled.
        sdkApi.setPreviewLayout(previewContainer);
        // Reapplies a mic gain chosen before a rebuild; -1 means none was chosen.
        if (micGain != -1) applyZoom(micGain);
        // The autoplay call runs only when getFlag returns false.
        if (!sdkApi.getFlag("disablePreview", true)) {
            sdkApi.setPreviewEnabled(true);
        }
        // The preview is shown only while sdkApi reports isPreviewEnabled.
        this.setPreviewVisible(sdkApi.isPreviewEnabled());
        loadingView.setVisibility(View.GONE);
        // Mode and quality come first, because the stream-start replay below reads the adapters'
        // selections for analytics.
        uiCallback.onServiceInfoUpdated(sdkApi.getRecordingMode());
        // An active stream counts as ready, so the record button is not disabled while it runs.
        // The status code chooses the offline label text.
        uiCallback.updateStreamButton(sdkApi.isActive() || sdkApi.isReadyToStream(), sdkApi.getStatusCode());
        // A running stream replays its start and on-air state. An idle one shows the upload
        // indicator only while forwarding.
        if (sdkApi.isActive()) {
            uiCallback.onStreamStarted();
            uiCallback.onSdkStatusChanged(sdkApi.getStatus());

        } else if (sdkApi.isForwarding()) {
            uploadIndicator.setVisibility(View.VISIBLE);
        } else {
            uploadIndicator.setVisibility(View.GONE);
        }
        uiCallback.updateCount(sdkApi.getCount());
        // Registers sdkListener, then calls it directly so the views do not wait for the next
        // camera event.
        sdkApi.setUiState(sdkListener);
        // The active channel is set first so channelLabel holds its name; the list update then
        // re-runs it with the adapter's new item count.
        uiCallback.onActiveChannelChanged(sdkApi.getConfig());
        if (sdkApi.getConfig() != null)
            sdkApi.setChannelId(sdkApi.getConfig().getChannelId());
        uiCallback.onChannelListChanged(sdkApi.getChannels());
        VideoFormat controller = sdkApi.getVideoFormat();
        resolutionItem.setVideoResolution(controller);
        resolutionAdapter.setSelectedFormat(controller);
        resolutionAdapter.notifyDataSetChanged();
        delayModeAdapter.setSelectedIndex(sdkApi.getRecordQuality());
        uiCallback.onAudioRouteChanged(sdkApi.getRouteState(), sdkApi.getAudioSource());
        muteButton.setSelected(sdkApi.isMicMuted());
        gridButton.setSelected(sdkApi.hasKey("gridOverlay"));
        focusButton.setSelected(sdkApi.isTorchOn());
        // The continuous button shows the inverse of isExposureLocked.
        continuousButton.setSelected(!sdkApi.isExposureLocked());
        lockButton.setSelected(sdkApi.isExposureLocked());
        sdkListener.setFrontCamera(sdkApi.isFrontCamera());
        // The tour opens only when consumeFirstRun reports a first run.
        if (sdkApi.consumeFirstRun()) {
            openTour();
        }
        Logger.debug("MainActivity", "Guest Interview - camera switch called from bound method.");
        ensureCameraMode();
        // Starts the license check only once per activity state; the saved licenseChecked flag
        // prevents a new check after recreation.
        if (!licenseChecked) {
            uiHandler.removeCallbacks(licenseCheckRunnable);
            uiHandler.post(licenseCheckRunnable);
        }
        // Launch extras are handled only once sdkApi is connected, because the notification path
        // calls sdkApi.
        handleLaunchIntent();
        // The metadata button is selected again only when the dialog was not already opened for
        // this requirement.
        if (!(metadataShown))
            metadataView.setSelected(sdkApi.isMetadataRequired());
        prefixEdit.setText(sdkApi.getStorePrefix());
        // The result of getFlag restores the favourites toggle and the adapter filter together, so
        // the two agree.
        boolean stage = sdkApi.getFlag("show_favs_only", false);
        favsButton.setSelected(stage);
        channelAdapter.setOnlyAvailable(stage);
        // Analytics receives the opposite of the KEY_STAGE flag.
        Analytics.getInstance()
                .trackStage(!sdkApi.getFlag("KEY_STAGE", false));

    }

    /**
     * Acts on launch extras: an upload marker of 1 opens the uploads screen, -1 shows an
     * invalid-file alert, and other values do nothing. A notification marker forwards its fields
     * to sdkApi.
     */
    public void handleLaunchIntent() {
        Intent intent2 = getIntent();
        if (intent2.getExtras() != null) {
            int uploadFile = intent2.getExtras().getInt("has_extra_file_key", 0);
            Logger.debug("MainActivity", "uploadFile " + uploadFile);
            if (uploadFile == 1) {
                startActivity(new Intent(MainActivity.this, UploadsActivity.class));
            } else if (uploadFile == -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Invalid file!").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            if (intent2.getBooleanExtra(GcmBroadcastReceiver.notificationReceivedKey, false)) {
                // The notification fields are passed to onBeFirstEvent unchanged, and any of them may be
                // null.
                Logger.debug("MainActivity", "has befirst");
                String showInfoTitle = intent2.getStringExtra("showInfoTitle");
                String showInfo2 = intent2.getStringExtra("showInfo2");
                String notificationCode = intent2.getStringExtra("notificationCode");
                sdkApi.onBeFirstEvent(showInfoTitle, showInfo2, notificationCode);
            }
            //Resetting the extras
            intent2.removeExtra("has_extra_file_key");
            // Both keys are removed from the activity's own Intent, so a later onServiceBound, for
            // example after onReset, does not open uploads or repeat the notification.
            intent2.removeExtra(GcmBroadcastReceiver.notificationReceivedKey);
        }
    }

    /**
     * Resets the stream views and detaches the preview while the activity is not visible. The next
     * onServiceBound rebuilds them from sdkApi.
     */
    @Override
    protected void onStop() {
        Logger.debug("MainActivity", "onStop");
        if (sdkApi != null) {
            if (sdkApi.isActive()) {
                // If a stream is still active, its stop is replayed so the views and orientation
                // are reset while hidden.
                uiCallback.onStreamStopped();
            }
            // Detaches the preview container, so the preview is not drawn into a hidden activity.
            sdkApi.setPreviewLayout(null);
            if (!sdkApi.isMetadataRequired()) {
                metadataShown = false;
            }
        }
        super.onStop();
        // Pending license checks and timer ticks are dropped after super.onStop; onServiceBound
        // and onStreamStarted post them again.
        uiHandler.removeCallbacks(licenseCheckRunnable);
        uiHandler.removeCallbacks(timerRunnable);
    }

}
