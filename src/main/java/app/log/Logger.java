package app.log;

import android.util.Log;

/**
 * The app's log: every message goes to android.util.Log under its tag, at its level.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "LuSmart";

    /**
     * Values that go with a crash report: backend (luc), hub list, unit id and carrier.
     */
    private static String luc, hub, bossId, carrier;

    private Logger() {}

    public static void init() {
        Log.i(DEFAULT_TAG, "logging started");
    }

    public static void setupCrashlytics(String luc, String hub, String bossId, String carrier) {
        Logger.luc = luc;
        Logger.hub = hub;
        Logger.bossId = bossId;
        Logger.carrier = carrier;
        Log.i(DEFAULT_TAG, "crash report keys: luc=" + luc + " hub=" + hub + " bossId=" + bossId + " carrier=" + carrier);
    }

    public static void log(String msg) {
        Log.i(DEFAULT_TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
