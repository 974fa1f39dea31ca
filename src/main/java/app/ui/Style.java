/*
 * Holds one literal style int named after its own value and one style id read from R.style.
 */
package app.ui;

import com.lu.smartHD.R;

public abstract class Style {
    public static int style_2131820820 = 2131820820;

    public static int a = R.style.a;
}
