/*
 * Keeps nine literal ints named after their own values and eleven array resource ids read from
 * R.array, all public static and non-final. Two pairs of fields read the same array under
 * different names.
 */
package app.ui;

import com.lu.smartHD.R;

public abstract class Layout {
    public static int layout_2130903040 = 2130903040;
    public static int layout_2130903042 = 2130903042;
    public static int layout_2130903043 = 2130903043;
    public static int layout_2130903046 = 2130903046;
    public static int layout_2130903048 = 2130903048;
    public static int layout_2130903050 = 2130903050;
    public static int layout_2130903056 = 2130903056;
    public static int layout_2130903060 = 2130903060;
    public static int layout_2130903062 = 2130903062;

    /**
     * delayValues and video_delay_values both read R.array.delayValues; they are separate
     * non-final fields, so assigning one leaves the other unchanged.
     */
    public static int delayValues = R.array.delayValues;
    public static int video_delay_values = R.array.delayValues;
    public static int locationServiceEntries = R.array.locationServiceEntries;
    public static int previewOrientationEntries = R.array.previewOrientationEntries;
    public static int previewMirroringEntries = R.array.previewMirroringEntries;
    public static int filenameDateEntries = R.array.filenameDateEntries;
    /**
     * severityLevels and SEVERITY_LABELS likewise both read R.array.severityLevels; the upper-case
     * name is not final either.
     */
    public static int severityLevels = R.array.severityLevels;
    public static int SEVERITY_LABELS = R.array.severityLevels;
    public static int videoFormats = R.array.videoFormats;
    public static int defaultChoices = R.array.defaultChoices;
    public static int audioSources = R.array.audioSources;
}
