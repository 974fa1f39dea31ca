package app.ui;

/**
 * Color resource ids as int constants.
 */
public abstract class Color2 {
    public static int color_2131099768 = 2131099768;
    public static int color_2131100264 = 2131100264;

}
