package com.lu.smartHD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * What a phone has and the tests need: a battery, a back and a front camera; and the engine
 * stand-in seen from outside (its log, and a datagram as the engine would send it).
 */
public final class TestDevice {

    private TestDevice() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Battery and cameras, as a device has them. */
    public static void prepare() {
        if (System.getenv("SHOW_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        Application app = app();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        CameraManager cameras = app.getSystemService(CameraManager.class);
        addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK, 4.2f);
        addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT, 2.5f);
    }

    private static void addCamera(CameraManager cameras, String id, int facing, float focalLength) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalLength});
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
