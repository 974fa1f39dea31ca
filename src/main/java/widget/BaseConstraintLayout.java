package widget;

import layout.LayoutListener;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements LayoutListener {
    public static boolean debugEnabled;

    protected BaseConstraintLayout() {
        // Passes null context and attrs; subclasses get no inflation attributes.
        super(null, null);
    }
}
