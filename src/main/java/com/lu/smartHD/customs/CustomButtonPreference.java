/*
 * A settings row that holds one bold button, built in code and captioned with the preference
 * title. Pressing the button calls the ClickListener given through setClickListener, if one has
 * been set.
 */
package com.lu.smartHD.customs;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.ui.Id;
import app.ui.Menu2;

public class CustomButtonPreference extends Preference {
	
	private View view;
	Button button;
	private LinearLayout layout;
	private ClickListener listener;
	
	public void setClickListener(ClickListener listener) {
		this.listener = listener;
	}

	public CustomButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomButtonPreference(Context context) {
		super(context);
	}

	public CustomButtonPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated row must contain the container looked up next, because the button is added
		// to it.
		view = inflater.inflate(Menu2.button_preference, parent, false);
		
		layout = view.findViewById(Id.button_container);
		
		button = new Button(getContext());
		// The width is a fixed 500 pixels and the height wraps the text; LinearLayout params are
		// used because the container field is a LinearLayout.
		ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(5, 5, 5, 5);
		button.setLayoutParams(lp);
		button.setTextSize(14);
		button.setPadding(15, 15, 15, 15);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so a listener set after the view is built
				// still takes effect.
				if (listener != null)
					listener.onButtonClick();
			}
		});
		
		button.setTypeface(null, Typeface.BOLD);
		button.setText(getTitle());
		layout.addView(button);
		return view;	
	}
	
	/**
	 * Receives the button press with no arguments.
	 */
	public interface ClickListener
	{
		void onButtonClick();
	}
	

}
