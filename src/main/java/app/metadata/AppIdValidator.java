package app.metadata;

import android.content.Context;

/**
 * Checks the bundle id that a start of the service names. Only this app may start it; its id
 * becomes the unit id prefix.
 */
public abstract class AppIdValidator {

    /** The id itself for this app's own id, null for any other. */
    public static String getBossId(String bundleId, Context context) {
        if (bundleId == null || !bundleId.equals(context.getPackageName())) {
            return null;
        }
        return bundleId;
    }
}
