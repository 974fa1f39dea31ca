package com.lu.smartHD.customs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A whole number typed in a dialog, such as a bandwidth limit. The change listener gets it as an
 * Integer and it is kept as an int under the preference's key.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	public String getText() {
		return String.valueOf(getPersistedInt(0));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (!restoreValue && defaultValue != null) {
			persistInt(Integer.parseInt(defaultValue.toString()));
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			return;
		}
		int value;
		try {
			value = Integer.parseInt(getEditText().getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		if (callChangeListener(value)) {
			persistInt(value);
		}
	}
}
