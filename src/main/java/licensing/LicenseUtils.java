package licensing;

import android.content.Context;

import app.player.FullPlayer;

/**
 * Applies a licence type and the engine's default configuration.
 */
public final class LicenseUtils {

    private LicenseUtils() {
    }

    /** GUEST_INTERVIEW turns guest interview mode on and REGULAR turns it off; UNDEFINED leaves it. */
    public static void setLicenseType(LicenseType type) {
        if (type != LicenseType.UNDEFINED) {
            LicenseStore.getInstance().setGuestInterviewMode(type == LicenseType.GUEST_INTERVIEW);
        }
    }

    public static void setDefaultConfiguration(FullPlayer player, boolean enabled) {
        if (player != null) {
            player.setFlag("enableDefaultConfiguration", enabled);
        }
    }

    /**
     * Asks the engine for its default configuration (and unit details) when the default
     * configuration is enabled, or always when force is set, as after a new licence.
     */
    public static void applyConfiguration(FullPlayer player, Context context, boolean force) {
        if (player != null && (force || player.hasKey("enableDefaultConfiguration"))) {
            player.disconnect();
        }
    }
}
