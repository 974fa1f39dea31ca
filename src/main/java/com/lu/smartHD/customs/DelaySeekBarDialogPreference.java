/*
 * A delay setting edited in a dialog whose seek bar steps through a fixed list of millisecond
 * values from a resource array, not a continuous range. The seek bar position is an index into
 * that array, and a label shows the chosen value in seconds. On OK the chosen value is persisted
 * as an int. The current value is read from the default shared preferences under "videodelay",
 * with 2000 when nothing is stored.
 */
package com.lu.smartHD.customs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.Layout;
import app.ui.Id;
import app.ui.Menu2;

/**
 * DelaySeekBarDialogPreference provides a dialog based UI to change value Default (2 seconds)
 */
public class DelaySeekBarDialogPreference extends DialogPreference {
	
	/**
	 * setDelay compares against this value to skip values that have not changed.
	 */
	private int delayMs; //set/get in millisec.
	private SeekBar seekBar;
	private int[] delayOptions;
	private TextView valueText;
	private Context context;

	/**
	 * Delegates to the two-argument constructor with no attributes, so the layout, buttons and
	 * delay options are set up the same way.
	 */
	public DelaySeekBarDialogPreference(Context context) {
        this(context, null);
        this.context = context;
    }
	
	private void updateValueText(int value)
	{
		// Values under three seconds, except 1000 and 2000, show one decimal, e.g. 1500 shows
		// "1.5"; all others show whole seconds by integer division, e.g. 2000 shows "2" and 4500
		// shows "4".
		if ((value < 3000) && (value != 2000) && (value != 1000))
			   valueText.setText(String.format("%.1f", value / 1000f));
			   else
			   valueText.setText(String.format("%d", value / 1000));
	}

	public DelaySeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
        setDialogLayoutResource(Menu2.seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
        delayMs = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("videodelay", 2000);	
        
        // Seek bar index i stands for delayOptions[i], so the order of the array sets the order of
        // the slider.
        delayOptions = context.getResources().getIntArray(Layout.video_delay_values);
        
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		valueText = (TextView) view.findViewById(Id.seekbar_value);
		seekBar = (SeekBar) view.findViewById(Id.seekbar);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			   // The progress is a valid index because the maximum is set to the last index of the
			   // options.
			   updateValueText(delayOptions[progress]);	   
		   }
			
		   @Override
		   public void onStartTrackingTouch(SeekBar seekBar){
		   }
		
		   @Override
		   public void onStopTrackingTouch(SeekBar seekBar) {
		   }
		});
				
		// Read again each time the dialog opens, so the slider starts at the latest stored value.
		delayMs = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("videodelay", 2000);
		seekBar.setMax(delayOptions.length - 1);
		syncSeekBar(delayMs);
	}
	
	private void syncSeekBar(int value)
	{
		// A value not found among the options falls back to index 0, the first option.
		int selected = 0;
		for (int index = 0; index < delayOptions.length; index++)
		{
			if (value == delayOptions[index]){
				selected = index;		
				break;
			}
		}
		
		seekBar.setProgress(selected);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
            // The persisted value is the option at the slider index, not the index itself; the
            // change listener can veto it.
            int newDelay = delayOptions[seekBar.getProgress()];
            if (callChangeListener(newDelay)) {
                persistInt(newDelay);
            }
        }
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 2000);
	}
	
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
            // State of any other class goes straight to the superclass.
            if( state == null || !state.getClass().equals(DelaySavedState.class) ) {
                    super.onRestoreInstanceState(state);
                    return;
            }

            DelaySavedState dss = (DelaySavedState) state;
            super.onRestoreInstanceState(dss.getSuperState());
            return;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
            Parcelable superState = super.onSaveInstanceState();
            // Only the superclass state is wrapped; the saved-state fields are not filled here.
            final DelaySavedState dss = new DelaySavedState(superState);
            return dss;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
            // 2000 ms is used when nothing is persisted.
            int newDelay = 2000;
            if (restoreValue) 
                    newDelay = getPersistedInt(newDelay);
            else
                    newDelay = (Integer) defaultValue;

            setDelay(newDelay);
    }

    public void setDelay(int delay)
    {
            // Before the dialog view is bound there is no seek bar, so the call does nothing and
            // nothing is persisted.
            if (seekBar == null) return;
            if (delay != delayMs) {
                   delayMs = delay;
                   persistInt(delay);
                   notifyChanged();
                   syncSeekBar(delay);
                   updateValueText(delay);
            }
    }

    private static class DelaySavedState extends BaseSavedState {
            int seekProgress;
            int delayMs;
            int defaultDelay;

            public DelaySavedState(Parcel source) {
                    super(source);
                    // Must read the fields in the order writeToParcel writes them: delay,
                    // progress, then default.
                    delayMs = source.readInt();
                    seekProgress = source.readInt();
                    defaultDelay = source.readInt();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                    super.writeToParcel(dest, flags);
                    dest.writeInt(delayMs);
                    dest.writeInt(seekProgress);
                    dest.writeInt(defaultDelay);
            }

            public DelaySavedState(Parcelable superState) {
                    super(superState);
            }

            public static final Parcelable.Creator<DelaySavedState> CREATOR = new Parcelable.Creator<DelaySavedState>() {
                    public DelaySavedState createFromParcel(Parcel in) {
                            return new DelaySavedState(in);
                    }

                    public DelaySavedState[] newArray(int size) {
                            return new DelaySavedState[size];
                    }
            };
    }

}
