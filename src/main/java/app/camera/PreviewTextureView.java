package app.camera;

import android.content.Context;
import android.view.TextureView;

/**
 * A TextureView that measures itself to the aspect ratio of the camera frames, as large as fits.
 */
public class PreviewTextureView extends TextureView {

    private int ratioWidth;
    private int ratioHeight;

    public PreviewTextureView(Context context) {
        super(context);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth <= 0 || ratioHeight <= 0) {
            setMeasuredDimension(width, height);
        } else if (width * ratioHeight < height * ratioWidth) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
