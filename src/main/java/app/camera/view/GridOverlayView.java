package app.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a rule-of-thirds grid over the preview; red while frames are being recorded or streamed.
 */
public class GridOverlayView extends View {

    private final Paint paint = new Paint();
    private boolean recording;

    public GridOverlayView(Context context) {
        super(context);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(recording ? Color.argb(160, 255, 0, 0) : Color.argb(160, 255, 255, 255));
        int w = getWidth();
        int h = getHeight();
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
        }
    }
}
