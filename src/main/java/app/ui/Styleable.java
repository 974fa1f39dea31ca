/*
 * Attribute arrays and index fields for reading styled attributes: three literal int arrays, each
 * paired with index fields into it, and one R.styleable array with its attribute index.
 */
package app.ui;

import com.lu.smartHD.R;

public abstract class Styleable {

    public static int[] styleable_16843062 = {16843062, 2130969277, 2130969380};

    public static int[] styleable_2130969196 = {2130969196};
    /**
     * Left without an initializer, so it is 0, which is the only valid index into the one-element
     * array above.
     */
    public static int styleable_2130969196_0;

    public static int[] styleable_2130969270 = {2130969270, 2130969282, 2130969420, 2130969474};
    /**
     * Also defaults to 0. Together with the three fields below, it gives indexes 0 to 3 for the
     * four entries of the array above, in order.
     */
    public static int styleable_2130969270_0;
    public static int styleable_2130969270_1 = 1;
    public static int styleable_2130969270_2 = 2;
    public static int styleable_2130969270_3 = 3;

    public static int[] LicenseDialogPreference = R.styleable.LicenseDialogPreference;
    public static int LicenseDialogPreference_mode = R.styleable.LicenseDialogPreference_mode;
}
