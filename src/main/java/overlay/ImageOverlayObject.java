package overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * An image from a file, a quarter of the canvas wide. Its text is the file's path.
 */
public class ImageOverlayObject extends OverlayItem {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;

    public ImageOverlayObject(String path) throws InstantiationException {
        super(path);
        bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new InstantiationException("Not an image: " + path);
        }
    }

    @Override
    protected RectF drawContent(Canvas canvas, float left, float top, int alpha) {
        float width = canvas.getWidth() / 4f;
        RectF bounds = new RectF(left, top, left + width, top + width * bitmap.getHeight() / bitmap.getWidth());
        if (!bitmap.isRecycled()) {
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
        return bounds;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void release() {
        bitmap.recycle();
    }
}
