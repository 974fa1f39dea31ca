/*
 * Drawable ids as public static ints: fourteen literals named after their own values, then
 * fourteen ids read from R.drawable. The literal block has no link to the generated table. The
 * R-based block is resolved against R when this class compiles, so removing a drawable resource
 * breaks compilation at its field.
 */
package app.ui;

import com.lu.smartHD.R;

public abstract class Drawable2 {

    /**
     * A literal is fixed here rather than read from R, so it does not follow any change the
     * generated table makes; the field name and value must be kept equal by hand.
     */
    public static int drawable_2131230885 = 2131230885;

    public static int drawable_2131230892 = 2131230892;
    public static int drawable_2131230900 = 2131230900;
    public static int drawable_2131230901 = 2131230901;
    public static int drawable_2131230907 = 2131230907;
    public static int drawable_2131230913 = 2131230913;
    public static int drawable_2131231005 = 2131231005;
    public static int drawable_2131231013 = 2131231013;
    public static int drawable_2131231014 = 2131231014;
    public static int drawable_2131231015 = 2131231015;
    public static int drawable_2131231016 = 2131231016;
    public static int drawable_2131231017 = 2131231017;
    public static int drawable_2131231018 = 2131231018;
    public static int drawable_2131231019 = 2131231019;

    /**
     * The three mic fields each read their own R.drawable entry; a caller picks an icon by
     * choosing a field, because nothing here maps a number to one of them.
     */
    public static int micInternal = R.drawable.mic_internal;
    public static int micHeadphones = R.drawable.mic_headphones;
    public static int micBluetooth = R.drawable.mic_bluetooth;
    public static int formatIcon = R.drawable.format_icon;
    /**
     * ic_filter and ic_filter_active read two distinct drawables, so switching between them means
     * swapping which id is used.
     */
    public static int ic_filter = R.drawable.ic_filter;
    public static int ic_filter_active = R.drawable.ic_filter_active;
    public static int g = R.drawable.g;
    public static int h = R.drawable.h;
    public static int i = R.drawable.i;
    public static int j = R.drawable.j;
    public static int k = R.drawable.k;
    public static int l = R.drawable.l;
    public static int m = R.drawable.m;
    public static int n = R.drawable.n;
}
