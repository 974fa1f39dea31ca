/*
 * A record control made of an icon and an elapsed-time label. It has three states: idle; pending,
 * which is selected and disabled while waiting; and recording. setRecording(true) posts a timer
 * task that reposts itself every second, updates the label from startTime and keeps the elapsed
 * seconds. setPending and setRecording(false) stop the task and reset startTime. The tag arguments
 * go only to the debug log.
 */
package com.lu.smartHD.customs;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.Logger;
import app.ui.Id;
import app.ui.Menu2;

public class CustomRecordButton extends FrameLayout
{	
	
	private int duration;
	private long startTime;
	
	ImageView icon;
	TextView timerText;
	private boolean recording;
	private boolean pending;
	/**
	 * The method parameters named tag hide this field, which is why the log calls use this.tag.
	 */
	private final String tag = "RecordButton";
	
	public void cancelPending(String tag)
	{
		Logger.debug(this.tag, "Cancel Pending called by: " + tag);
		pending = false;
	}
	
	@Override
	public void setEnabled(boolean value)
	{
		Logger.debug(tag, "Enabled called with " + value);
		super.setEnabled(value);
		icon.setEnabled(value);
		this.setClickable(value);
	}
	
	@Override
	public void setSelected(boolean value)
	{
		Logger.debug(tag, "setSelected called with " + value);
		// Only the icon is marked selected; the frame's own selected state is left unchanged.
		icon.setSelected(value);
	}
	
	void initViews(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(Menu2.record_button, this);
		
		icon = findViewById(Id.record_icon);
		timerText = findViewById(Id.record_timer);
		timerText.setVisibility(View.GONE);				
	}
	
	public boolean isPending()
	{
		return pending;
	}
	
	public boolean isRecording()
	{
		return recording;
	}
	
	public void setRecording(boolean value, String tag)
	{
		Logger.debug(this.tag, "Set recording called with " + value + " by: " + tag);
		pending = false;
		recording = value;
		this.setEnabled(true);
		icon.setEnabled(true);
		this.setSelected(value);
		if (value)
		{
			// A start time set earlier, e.g. through setRecordingStartTime, is kept, so the timer
			// continues from it instead of from zero.
			if (startTime == 0)
				startTime = SystemClock.uptimeMillis();
			post(timerTask);
			timerText.setVisibility(VISIBLE);
		}
		else
		{
			timerText.setVisibility(View.GONE);
			startTime = 0;
			removeCallbacks(timerTask);
		}
	}
	
	public void setPending(String tag)
	{
		Logger.debug(this.tag, "Set Pending called by: " + tag);
		pending = true;
		this.setSelected(true);
		this.setEnabled(false);
		removeCallbacks(timerTask);
		timerText.setVisibility(View.GONE);				
		startTime = 0;
	}

	public CustomRecordButton(Context context, AttributeSet attr) {
		super(context, attr);
		initViews(context);
		
	}		
		
	public int getLatestStreamDuration() {
		return duration;
	}
	
	public long getRecordingStartTime()
	{
		return startTime;
	}
	
	public void setRecordingStartTime(long value)
	{
		startTime = value;
	}
	
	
	Runnable timerTask = new Runnable(){
		
		@Override
		public void run() {
			// Counts whole seconds since the start; e.g. 3725 s gives hour 1, min 2, sec 5, shown
			// as 01:02:05 at the smaller size, while anything under an hour shows only minutes and
			// seconds.
			int elapsed = (int) ((SystemClock.uptimeMillis() - startTime) / 1000);			
			
			duration = elapsed;
			int min = (elapsed % 3600) / 60;
			int hour = elapsed / 3600;
			int sec = elapsed % 60;
			
			String value;
			if (hour > 0)
			{
				value = String.format("%02d:%02d:%02d", hour, min, sec);
				timerText.setTextSize(12);
			} else
			{
				value = String.format("%02d:%02d", min, sec);
				timerText.setTextSize(16);
			}
			timerText.setText(value);			
			postDelayed(timerTask, 1000);
		}
	};
}
