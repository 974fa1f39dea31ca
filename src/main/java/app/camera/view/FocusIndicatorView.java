package app.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import app.camera.AutoFocusCaller;

/**
 * Tap-to-focus: while enabled and the camera can autofocus, a tap asks the camera to focus and
 * shows a square at the tap, white while focusing, then green or red by the result for a second.
 */
public class FocusIndicatorView extends View {

    private static final int NONE = 0;
    private static final int FOCUSING = 1;
    private static final int FOCUSED = 2;
    private static final int FAILED = 3;

    private final Paint paint = new Paint();
    private final float halfSize;
    private AutoFocusCaller autoFocusCaller;
    private boolean autoFocusSupported;
    private int state = NONE;
    private float focusX;
    private float focusY;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            state = NONE;
            invalidate();
        }
    };

    public FocusIndicatorView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        halfSize = 36 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
    }

    public void setAutoFocusCaller(AutoFocusCaller autoFocusCaller) {
        this.autoFocusCaller = autoFocusCaller;
    }

    public void setAutoFocusSupported(boolean supported) {
        this.autoFocusSupported = supported;
    }

    /** May come from a camera thread. */
    public void showFocusResult(final boolean success) {
        post(new Runnable() {
            @Override
            public void run() {
                state = success ? FOCUSED : FAILED;
                invalidate();
                removeCallbacks(hide);
                postDelayed(hide, 1000);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !autoFocusSupported || autoFocusCaller == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            focusX = event.getX();
            focusY = event.getY();
            removeCallbacks(hide);
            state = autoFocusCaller.autoFocus() ? FOCUSING : FAILED;
            if (state == FAILED) {
                postDelayed(hide, 1000);
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == NONE) {
            return;
        }
        paint.setColor(state == FOCUSING ? Color.WHITE : state == FOCUSED ? Color.GREEN : Color.RED);
        canvas.drawRect(focusX - halfSize, focusY - halfSize, focusX + halfSize, focusY + halfSize, paint);
    }
}
