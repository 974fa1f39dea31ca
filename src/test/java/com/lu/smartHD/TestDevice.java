package com.lu.smartHD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Range;
import android.util.Size;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.db.BackendAddress;
import app.encoder.StreamSessionTest;
import app.metadata.FileUtils;

import backend.BackendServer;

import com.google.firebase.FirebaseApp;

import com.lu.smartHD.sdk.python.PythonControl;
import com.lu.smartHD.sdk.service.PreferenceSettings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * What a phone has and the tests need: an ANDROID_ID, a battery, a back, a wide back and a front camera (their
 * frames come from CameraHardware), H.264 and AAC encoders, a microphone, storage; and the engine
 * stand-in seen from outside (its log, and a datagram as the engine would send it). The backend
 * the app uses is the stand-in on this machine, chosen as the user would choose an address.
 */
public final class TestDevice {

    /** The level the microphone hears: 16-bit samples of this size, alternating in sign. */
    public static volatile short micLevel;
    /** The audio source of each recorder the app made, in order. */
    public static final List<Integer> micSources = new CopyOnWriteArrayList<>();

    /** The phone's ANDROID_ID (Settings.Secure), which the app takes as its unique id. */
    public static final String ANDROID_ID = "a3f29c71e04b58d6";

    /** The backend stand-in, one for the whole run. */
    public static BackendServer backend;

    private TestDevice() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Battery, cameras and media types, as a device has them. */
    public static void prepare() {
        if (System.getenv("SHOW_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        Application app = app();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        CameraManager cameras = app.getSystemService(CameraManager.class);
        try {
            if (cameras.getCameraIdList().length == 0) {
                addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK, 4.2f);
                addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT, 2.5f);
                addCamera(cameras, "2", CameraCharacteristics.LENS_FACING_BACK, 1.8f);
            }
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        StreamSessionTest.addAvcEncoder();
        // The AAC encoder gives an eighth of its input.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            in.limit(in.position() + in.remaining() / 8);
            out.put(in);
        }));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (new StatFs(Environment.getExternalStorageDirectory().getPath()).getBlockCountLong() == 0) {
            // unless the test gave the phone another size
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        }
        micLevel = 1000;
        micSources.clear();
        ShadowAudioRecord.setSourceProvider(record -> {
            micSources.add(record.getAudioSource());
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // as fast as 48 kHz 16-bit stereo comes in
                    try {
                        Thread.sleep(size / 192);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    for (int i = 0; i + 1 < size; i += 2) {
                        short sample = (short) (i % 4 == 0 ? micLevel : -micLevel);
                        data[offset + i] = (byte) sample;
                        data[offset + i + 1] = (byte) (sample >> 8);
                    }
                    return size;
                }
            };
        });
        // and knows the usual media types
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        useBackend(app);
        // a new process: the statics that Robolectric keeps from the last test start afresh (no
        // FileProvider roots, no media folder worked out, no engine control)
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field media = FileUtils.class.getDeclaredField("cachedPath");
            media.setAccessible(true);
            media.set(null, "");
            Field engine = PythonControl.class.getDeclaredField("instance");
            engine.setAccessible(true);
            engine.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // what the FirebaseInitProvider of the manifest does when the app's process starts
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
    }

    /**
     * Unless a test chose another, the backend address in use is the stand-in's; its host is one
     * of the app's relaxed-TLS hosts.
     */
    private static void useBackend(Application app) {
        try {
            if (backend == null) {
                backend = new BackendServer("target/backend.p12", "backend");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (PreferenceManager.getDefaultSharedPreferences(app).contains("KEY_currentUrl")) {
            return; // a backend the test chose stays
        }
        BackendAddress local = new BackendAddress();
        local.setTitle("This machine");
        local.setLuc(backend.getUrl());
        local.setHub("ws://localhost:10020");
        PreferenceSettings settings = new PreferenceSettings(app);
        settings.ensureAddress(local);
        settings.activateAddress(local);
        settings.closeChannelDatabase();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("luc_list_disabled_ssl", "localhost").commit();
    }

    private static void addCamera(CameraManager cameras, String id, int facing, float focalLength) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalLength});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] {0});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_CROPPING_TYPE, CameraCharacteristics.SCALER_CROPPING_TYPE_CENTER_ONLY);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(720, 576)).addOutputSize(new Size(720, 480)).build());
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /**
     * Lets time pass (the looper clock and real time together, so both the loopers' delayed work
     * and the app's threads move on) until the condition holds, at most 15 s.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** What the engine stand-in has been told since it started (its log). */
    public static String engineLog() {
        File log = new File(app().getExternalFilesDir(null), "logs/lu40ios.log");
        try {
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A command as the engine sends it to the app. */
    public static void engineSays(String command) throws IOException {
        byte[] data = command.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 49556));
        }
    }
}
