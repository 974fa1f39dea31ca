/*
 * A progress bar whose layered drawable is resized before each draw, so the progress layer spans
 * only the filled fraction of the bar's width. An inner layer is placed one pixel inside that
 * layer, or sized the same way when there is no progress layer. setProgress forces a redraw so the
 * layers follow the new value.
 */
package com.lu.smartHD.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.ui.Id;

public class CustomProgressBar extends ProgressBar {
	
	private float toFraction(int progress) {
		// A maximum of zero or less yields 0 instead of a division by zero.
		return getMax() > 0 ? (float) progress / getMax() : 0f;
	}


	private void clipProgressLayers() {
		final Drawable d = getProgressDrawable();
		if (d != null && d instanceof LayerDrawable) {
			LayerDrawable l = (LayerDrawable) d;
			final float progressFrac = toFraction(this.getProgress());
			Drawable layer = null;
		
			// update progress layer
			layer = l.findDrawableByLayerId(Id.progress_layer);
			final int inactiveWidth = l.getBounds().right - l.getBounds().left;
			if (layer != null) {
				final Rect bounds = layer.copyBounds();
				// Rounded to the nearest pixel; e.g. width 300 and progress 25 of 100 gives right
				// = left + 75.
				bounds.right = bounds.left + (int) ((inactiveWidth * progressFrac) + 0.5f);
				layer.setBounds(bounds);
			}
			// update inner layer, inset by one pixel inside the progress layer when present
			Drawable innerLayer = l.findDrawableByLayerId(Id.inner_layer);
			if (innerLayer != null) {
				if (layer != null) {
					final Rect bounds = layer.copyBounds();
					int offset = bounds.left;
					int right = bounds.right;
					// Each side moves in by one pixel only when that keeps left no further than
					// right and right not below zero.
					bounds.left = (offset + 1) <= right ? offset + 1 : offset;
					bounds.right =  right > 0 ? right - 1 : right;
					innerLayer.setBounds(bounds);
				} else {
					final Rect bounds = innerLayer.copyBounds();
					bounds.right = bounds.left + (int) ((inactiveWidth * progressFrac) + 0.5f);
					innerLayer.setBounds(bounds);
				}
			}
		}
	}
	
	
	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		
		clipProgressLayers();
	    super.onDraw(canvas);	    
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		invalidate();
	}

}
