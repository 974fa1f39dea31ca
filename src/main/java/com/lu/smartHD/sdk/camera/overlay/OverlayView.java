/*
 * Draws a list of overlay items and lets the user select one with a tap and drag it. Touches are
 * scaled to 0..1000 of the view size recorded at the last draw. Items are hit-tested from last to
 * first, so the item drawn on top wins, and a listener hears of each selection and each move. The
 * list is supplied and read by reference through setObjectList and getObjectList, and addObject
 * and removeObject change it directly and redraw.
 */
package com.lu.smartHD.sdk.camera.overlay;

import overlay.OverlayItem;

import app.log.Logger;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.ListIterator;

public class OverlayView extends View  {

    /**
     * Null until setObjectList is called; addObject and removeObject require it to be set.
     */
    List objectList;

    OverlayItem selectedObject;

    int viewWidth;
    int viewHeight;

    OverlaySelectionListener listener;

    boolean touchEnabled = true;

    public interface OverlaySelectionListener {
        public void onObjectSelected(OverlayItem object);
        public void onObjectMoved(OverlayItem object);
    }

    public void addObject(OverlayItem obj) {
        this.objectList.add(obj);
        invalidate();
    }

    public void removeObject(OverlayItem obj) {
        objectList.remove(obj);
        invalidate();
    }

    public OverlayView(Context context) {
        super(context);
        // This constructor turns touch handling off, while the one taking attributes keeps it on.
        touchEnabled = false;
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public List<OverlayItem> getObjectList() {
        return objectList;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (objectList == null) return;


        for (OverlayItem item : (List<OverlayItem>) objectList) {
            item.draw(canvas);
        }

        // Until the first draw both sizes are zero, and onTouchEvent ignores touches, which also
        // avoids a division by zero.
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if ((viewWidth==0)||(viewHeight==0)||!touchEnabled)
            return false;

        boolean handledTouch = false;

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            OverlayItem oldSelectedObject = selectedObject;
            if (selectedObject != null) {
                selectedObject.setSelected(false);
                selectedObject = null;
            }

            // Normalized to 0..1000 of the view: a tap at x=540 in a 1080-wide view gives 500.
            int x = (int)(ev.getX() * 1000 / viewWidth);
            int y = (int)(ev.getY() * 1000 / viewHeight);

            // Starts past the last element and walks backwards, so the item drawn last is tested
            // first.
            ListIterator iter = objectList.listIterator(objectList.size());
            while(iter.hasPrevious()) {
                OverlayItem item = (OverlayItem) iter.previous();
                if (item.contains(x, y)) {
                    item.setSelected(true);
                    selectedObject = item;
                    Logger.info("View", "selected obj:"+selectedObject);
                    break;
                }
            }


            // Called on every press, with null when no item was hit, after the old selection was
            // cleared.
            if (listener != null) listener.onObjectSelected(selectedObject);
            invalidate();

            // The touch counts as handled when an item is now selected or the selection did not
            // change, including when nothing was hit before or after.
            if (oldSelectedObject == selectedObject || selectedObject != null)
                handledTouch = true;

            return handledTouch;

        } else if (selectedObject != null && ev.getAction() == MotionEvent.ACTION_MOVE) {

            int x = (int)(ev.getX() * 1000 / viewWidth);
            int y = (int)(ev.getY() * 1000 / viewHeight);

            // Clamped to 0..950 of the scale, so a drag past the edge keeps the item's position
            // inside that range.
            x = Math.min(950, Math.max(x, 0));
            y = Math.min(950, Math.max(y, 0));

            selectedObject.moveTo(x, y);
            if (listener != null) listener.onObjectMoved(selectedObject);

            invalidate();

        }
        // Move events without a selection, and all other actions, are reported as handled.
        return true;
    }

    public void setObjectList(List<OverlayItem> objectList) {
        this.objectList = objectList;
        invalidate();
    }

    public void setOverlaySmartObjectListener(OverlaySelectionListener listener) {
        this.listener = listener;
    }


}
