package resources;

import com.lu.smartHD.R;

/**
 * String resource ids of the recording modes' labels, which the mode list shows.
 */
public abstract class BitrateConstants {
    public static int LIVE_BITRATE = R.string.LIVE_BITRATE;
    public static int STORE_AND_FORWARD_PRIMARY_BITRATE = R.string.STORE_AND_FORWARD_PRIMARY_BITRATE;
    public static int STORE_AND_FORWARD_SECONDARY_BITRATE = R.string.STORE_AND_FORWARD_SECONDARY_BITRATE;
    public static int LIVE_AND_STORE_PRIMARY_BITRATE = R.string.LIVE_AND_STORE_PRIMARY_BITRATE;
    public static int LIVE_AND_STORE_SECONDARY_BITRATE = R.string.LIVE_AND_STORE_SECONDARY_BITRATE;
    public static int STORE_ONLY_BITRATE = R.string.STORE_ONLY_BITRATE;
}
