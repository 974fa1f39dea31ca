package app.ifb;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lu.smartHD.AppRunner;
import com.lu.smartHD.TestDevice;
import com.lu.smartHD.sdk.service.ConnectionState;
import com.lu.smartHD.sdk.service.LiveUSdkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import audio.AudioRouter;

/**
 * The service as the app starts it (created, core started with the engine stand-in), with the
 * engine's side of the command socket played by the test: commands go as the engine sends them,
 * by UDP to 127.0.0.1:49556.
 */
final class IfbService {
    final Context app = RuntimeEnvironment.getApplication();
    ServiceController<LiveUSdkService> service;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
        if (format.getSampleRate() == 8000 && format.getChannelCount() == 1) {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        }
    };

    /** Started and bound as the app starts it; online (without licence) with the engine stand-in. */
    void start() throws Exception {
        ShadowAudioTrack.addAudioDataListener(player);
        TestDevice.prepare();
        Intent start = new Intent(app, LiveUSdkService.class).putExtra("extra_bundle_id", "com.lu.smartHD");
        service = Robolectric.buildService(LiveUSdkService.class, start).create().startCommand(0, 1);
        service.get().onBind(start);
        service.get().resumeSession();
        await("core online", () -> service.get().getService() == ConnectionState.ONLINE_NO_LICENSE, 20000);
    }

    void stop() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(player);
        if (service != null) {
            service.destroy();
            AppRunner.awaitTeardown(service.get());
        }
        service = null;
        // the command socket is free again once the core has let go of it
        await("command socket closed", () -> {
            try (DatagramSocket free = new DatagramSocket(49556)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 15000);
    }

    /** The samples written to 8 kHz mono AudioTracks (the IFB's) so far. */
    short[] played() {
        synchronized (played) {
            short[] pcm = new short[played.size() / 2];
            ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            return pcm;
        }
    }

    /** The AudioRouter that the service's SmartManager made. */
    AudioRouter router() throws Exception {
        return (AudioRouter) field(field(service.get(), "smartManager"), "audioRouter");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** One engine command to the app's command socket. */
    void engine(String command) throws Exception {
        TestDevice.engineSays(command);
    }

    void preference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    void preference(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, value).commit();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.shadowMainLooper().idle();
    }

    /** ifb_v2_config as the engine sends it. */
    static String ifbConfig(String account, String secret, int port, String transport) {
        return "{\"audioInterfaces\":[{\"account\":\"" + account + "\",\"secret\":\"" + secret + "\",\"name\":\"Studio A\"}],"
                + "\"common\":{\"port\":" + port + ",\"transport\":\"" + transport + "\","
                + "\"codec\":{\"name\":\"opus\",\"channels\":1,\"sampleRate\":8000,\"bitrate\":12000}}}";
    }

    /** A STATUS line that SipNotifier took from the engine. */
    static boolean notified(String line) {
        return logged("IfbManager_SIPN", "--- not array: " + line);
    }

    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(message)) return true;
        }
        return false;
    }

    static void await(String what, BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no " + what + " within " + ms + " ms");
            if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(20);
        }
    }
}
