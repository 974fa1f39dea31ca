/*
 * Abstract ConstraintLayout base for views that also implement LayoutListener, with one static
 * debug flag shared by every subclass.
 */
package widget;

import layout.LayoutListener;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements LayoutListener {
    /**
     * Static and unassigned here, so it starts false and one setting applies to all instances.
     */
    public static boolean debugEnabled;

    protected BaseConstraintLayout(Context context, AttributeSet attrs) {
        // Passes the subclass's context and inflation attributes on.
        super(context, attrs);
    }
}
