package util;

import android.os.Build;

/**
 * Android version checks.
 */
public final class VersionUtil {

    private VersionUtil() {}

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
