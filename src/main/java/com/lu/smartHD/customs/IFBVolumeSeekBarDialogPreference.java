/*
 * A gain setting edited in a dialog with a seek bar from 0 to 20 whose position is the gain
 * itself. The dialog reads the current gain from the default shared preferences under "ifbGain",
 * with 10 when nothing is stored. A label follows the slider, and on OK the slider position is
 * persisted as an int.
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

import app.ui.Id;
import app.ui.Menu2;

/**
 * IFBVolumeSeekBarDialogPreference provides a dialog based UI to change the IFB gain
 *
 */
public class IFBVolumeSeekBarDialogPreference extends DialogPreference {

	private int gain;
    private SeekBar seekBar;
    /**
     * Used when nothing is persisted and when the attributes give no default.
     */
    private static int DEFAULT_GAIN  = 10;
    private TextView valueText;
    
    /**
     * Unlike the constructor taking attributes, this one sets no dialog layout or button texts.
     */
    public IFBVolumeSeekBarDialogPreference(Context context) {
        super(context);
    }


	public IFBVolumeSeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(Menu2.seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

	@Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        // The end labels match the 0 to 20 range given to setMax below.
        TextView text = (TextView) view.findViewById(Id.seekbar_min);
        text.setText("0");
        TextView text2 = (TextView) view.findViewById(Id.seekbar_max);
        text2.setText("20");
        
        
        valueText = (TextView) view.findViewById(Id.seekbar_value);
        seekBar = (SeekBar) view.findViewById(Id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows the raw position, which is the gain.
				valueText.setText(Integer.toString(progress));
		   }
			
		   @Override
		   public void onStartTrackingTouch(SeekBar seekBar){
		   }
		
		   @Override
		   public void onStopTrackingTouch(SeekBar seekBar) {
		   }
		});
    
        gain = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("ifbGain", DEFAULT_GAIN);	
        // A stored gain above 20 is clamped by the seek bar to 20 when shown.
        seekBar.setMax(20);
        seekBar.setProgress(gain);
    }
    

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The slider position is persisted as the gain; the change listener can veto it.
            int newGain = seekBar.getProgress();
            if (callChangeListener(newGain)) {
                persistInt(newGain);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default given in the preference's XML is read as an int, falling back to 10.
        return a.getInt(index, DEFAULT_GAIN);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
            // State of any other class goes straight to the superclass.
            if( state == null || !state.getClass().equals(VolumeSavedState.class) ) {
                    super.onRestoreInstanceState(state);
                    return;
            }

            VolumeSavedState vss = (VolumeSavedState) state;
            super.onRestoreInstanceState(vss.getSuperState());

            return;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
            Parcelable superState = super.onSaveInstanceState();
            // The gain field of the wrapped state is not filled here, so only the superclass state
            // is carried.
            final VolumeSavedState vss = new VolumeSavedState(superState);
            return vss;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
            // 10 is used when nothing is persisted.
            int newGain = DEFAULT_GAIN;
            if (restoreValue) 
                    newGain = getPersistedInt(newGain);
            else
                    newGain = (Integer) defaultValue;

            setGain(newGain);
    }

    public void setGain(int gain)
    {
            // Before the dialog view is bound there is no seek bar, so the call does nothing.
            if (seekBar == null) return;
            // An equal gain skips persisting, notifying and updating the views.
            if (gain != this.gain) {
                   this.gain = gain;
                   persistInt(gain);
                   notifyChanged();
                   seekBar.setProgress(gain);
                   valueText.setText(Integer.toString(gain));                
            }
    }

    private static class VolumeSavedState extends BaseSavedState {
            int gain;

            public VolumeSavedState(Parcel source) {
                    super(source);
                    // Must read the fields in the same order writeToParcel writes them.
                    gain = source.readInt();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                    super.writeToParcel(dest, flags);
                    dest.writeInt(gain);
            }

            public VolumeSavedState(Parcelable superState) {
                    super(superState);
            }

            public static final Parcelable.Creator<VolumeSavedState> CREATOR = new Parcelable.Creator<VolumeSavedState>() {
                    public VolumeSavedState createFromParcel(Parcel in) {
                            return new VolumeSavedState(in);
                    }

                    public VolumeSavedState[] newArray(int size) {
                            return new VolumeSavedState[size];
                    }
            };
    }

}
