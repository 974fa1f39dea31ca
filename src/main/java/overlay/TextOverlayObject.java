package overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A line of white text, its height a twentieth of the canvas height.
 */
public class TextOverlayObject extends OverlayItem {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextOverlayObject(String text) {
        super(text);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected RectF drawContent(Canvas canvas, float left, float top, int alpha) {
        paint.setTextSize(canvas.getHeight() / 20f);
        paint.setAlpha(alpha);
        paint.setShadowLayer(2, 1, 1, Color.argb(alpha, 0, 0, 0));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, left, top - metrics.ascent, paint);
        return new RectF(left, top, left + paint.measureText(text), top + metrics.descent - metrics.ascent);
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
