package app.ui;

/**
 * Style resource id constant.
 */
public abstract class Style {
    public static int style_2131820820 = 2131820820;
}
