/*
 * Draws a vertical level meter: the view's background is painted only over the bottom part of the
 * view. The size of that part follows a level from 0 to 100, which setLevel stores before it asks
 * for a redraw.
 */
package com.lu.smartHD.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class AudioBar extends View {

	int level = 0;
	
	public AudioBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void draw(Canvas canvas) {
		
	    Rect clip = canvas.getClipBounds();
	    Drawable bg = getBackground();
	    bg.setBounds(clip);
	    // Keeps only the lower level percent of the clip; e.g. height 200 and level 30 gives top =
	    // 200 * 70 / 100 = 140, so the bottom 60 pixels are painted.
	    clip.top = (clip.height() * (100 - level)) / 100;
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		    canvas.clipRect(clip, Region.Op.INTERSECT);
	    }
	    else {
		    canvas.clipRect(clip);
	    }
	    bg.draw(canvas);	    
	}
	
	public void setLevel(int value) {
		level = value;
		invalidate();
	}
	
}
