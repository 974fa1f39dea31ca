package app.ui;

/**
 * Theme resource ids as int constants.
 */
public abstract class Theme {
    public static int theme_2131951620 = 2131951620;
    public static int theme_2131951622 = 2131951622;

    public static int theme_2131951624 = 2131951624;

    public static int theme_2131951625 = 2131951625;

    public static int theme_2131951627 = 2131951627;

    public static int theme_2131951628 = 2131951628;

    public static int theme_2131951629 = 2131951629;

    public static int theme_2131951630 = 2131951630;

    public static int theme_2131951631 = 2131951631;

}
