package overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One item drawn over the video. Position and size are in view units, 0..1000 of the canvas
 * width and height, so an item looks the same on the preview and in the encoded frames. x and y
 * are the top left corner; opacity is 0..100.
 */
public abstract class OverlayItem {

    protected String text;
    private int x = 50;
    private int y = 50;
    private int opacity = 100;
    private boolean selected;
    /** Size in view units at the last draw; contains() uses it. */
    private int unitWidth;
    private int unitHeight;

    protected OverlayItem(String text) {
        this.text = text;
    }

    /** Draws the content with its top left corner at (left, top); returns its size in pixels. */
    protected abstract RectF drawContent(Canvas canvas, float left, float top, int alpha);

    public void draw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        float left = x * width / 1000f;
        float top = y * height / 1000f;
        RectF bounds = drawContent(canvas, left, top, opacity * 255 / 100);
        unitWidth = (int) (bounds.width() * 1000 / width);
        unitHeight = (int) (bounds.height() * 1000 / height);
        if (selected) {
            Paint frame = new Paint();
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(3);
            frame.setColor(Color.YELLOW);
            canvas.drawRect(bounds, frame);
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** (x, y) in view units. */
    public boolean contains(int x, int y) {
        return x >= this.x && x <= this.x + unitWidth && y >= this.y && y <= this.y + unitHeight;
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (isEditable()) {
            this.text = text;
        }
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public abstract boolean isEditable();

    /** Frees what the item holds; it is not drawn afterwards. */
    public void release() {
    }
}
