/*
 * Holds static int arrays of attribute IDs, with index constants for two of them.
 * GradientAttrsFirst, Second and Third select positions 0, 1 and 2 of the three-element
 * GradientAttrs array. SliderAttrsFirst and Second select positions 0 and 1 of SliderAttrs. The
 * remaining arrays have no index constants. All fields are non-final statics.
 */
package app.resources;

/**
 * Styleable attribute constant arrays and their index constants.
 */
public abstract class StyleableIds {

    public static int[] StyleAttrs = {
            16843173,
            16843551,
            2130968620
    };

    public static int[] LayoutAttrs = {
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969022,
            2130969023,
            2130969024
    };

    public static int[] ViewAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969016,
            2130969025,
            2130969026,
            2130969027,
            2130969657
    };

    public static int[] GradientAttrs = {
            16842755,
            16842960,
            16842961
    };

    /**
     * Has no initializer, so Java gives it 0, the first index of GradientAttrs.
     */
    public static int GradientAttrsFirst;
    public static int GradientAttrsSecond = 1;
    public static int GradientAttrsThird = 2;

    public static int[] SliderAttrs = {
            16842755,
            16842961
    };

    /**
     * Defaults to 0, so with SliderAttrsSecond at 1 it covers both elements of SliderAttrs.
     */
    public static int SliderAttrsFirst;
    public static int SliderAttrsSecond = 1;

    public static int[] TextAttrs = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    public static int[] ShadowAttrs = {
            16843173,
            16844052
    };

}
