/*
 * A list row that inflates a layout with a title and a subtitle into itself and fills both lines
 * from a video format's title and subtitle text.
 */
package com.lu.smartHD.customs;

import app.camera.VideoFormat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.Id;
import app.ui.Menu2;

public class CustomResolutionItem extends LinearLayout {
	
	TextView title;
	TextView subtitle;
	
	void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(Menu2.resolution_item, this);
		
		title = findViewById(Id.resolution_title);
		subtitle = findViewById(Id.resolution_subtitle);		
	}
	
	/**
	 * init runs in the constructor, so both text views exist before this is called.
	 */
	public void setVideoResolution(VideoFormat vd)
	{
		title.setText(vd.getTitleText());
		subtitle.setText(vd.getSubtitleText());
	}
	
	public CustomResolutionItem(Context context, AttributeSet attr) {
		super(context, attr);				
		init(context);
	}		
}
