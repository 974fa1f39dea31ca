/*
 * Static int ids for colors: two literal ints named after their own values, and four ids read from
 * the generated R.color table.
 */
package app.ui;

import com.lu.smartHD.R;

public abstract class Color2 {
    public static int color_2131099768 = 2131099768;
    public static int color_2131100264 = 2131100264;

    public static int channelReady = R.color.channelReady;
    public static int highlight = R.color.highlight;
    public static int selectedBackground = R.color.selectedBackground;
    public static int b = R.color.b;
}
