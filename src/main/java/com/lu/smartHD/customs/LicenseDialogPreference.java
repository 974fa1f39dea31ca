/*
 * A license dialog that takes a key and a name and checks them before it closes. Its OK button
 * gets its own listener: on bad input it shows an error and keeps the dialog open. On good input
 * it runs the normal positive handling, dismisses the dialog, then passes the key and name to the
 * submit listener.
 */
package com.lu.smartHD.customs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import app.log.Logger;
import app.ui.Id;
import app.ui.Menu2;
import app.ui.Strings;
import app.ui.Styleable;

public class LicenseDialogPreference extends DialogPreference {
	
	boolean defaultMode;	
	LicenseSubmitListener listener;
	
	

	public LicenseDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.LicenseDialogPreference);
		
		// A mode of 0, or no mode attribute at all, means default mode; any other value clears it.
		defaultMode = a.getInt(Styleable.LicenseDialogPreference_mode, 0) == 0;
		
		setDialogLayoutResource(Menu2.license_dialog);
		
	}
	
	
	/**
	 * This constructor reads no mode attribute and sets no dialog layout.
	 */
	public LicenseDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	EditText keyEditText;
	EditText nameEditText;
	TextView errorText;
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		Logger.info("SettingsActivity", "on dialog closed " + positiveResult);
		super.onDialogClosed(positiveResult);		
	}
	
	/**
	 * A key is valid when it has 1 to 32 characters, each a letter, digit, underscore or hyphen;
	 * e.g. "AB-12_x" passes and "AB 12" fails on the space.
	 */
	private boolean isValidKey(String key) {
		if (key == null)
			return false;
		
		if (key.length() > 32)
			return false;
		
		if (key.isEmpty())
			return false;
		
		if (Pattern.compile("[^a-zA-Z0-9_-]").matcher(key).find())
			return false;
		
		return true;
	}
	
	@Override
	protected void showDialog(Bundle state) {
		
		super.showDialog(state);
		// The views are looked up only after super.showDialog has built the dialog; there is
		// nothing to search before that.
		Dialog dialog = getDialog();
		
		keyEditText = dialog.findViewById(Id.license_key);
		nameEditText = dialog.findViewById(Id.license_name);
		errorText = dialog.findViewById(Id.license_error);
	    dialog.setCancelable(false);
		
		if (dialog instanceof AlertDialog) {
		
			  AlertDialog alertDialog = (AlertDialog) dialog;
			  Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			  
			  // Replacing the button's click listener stops the dialog from closing itself on OK,
			  // so a failed check can keep it open.
			  b.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
				
					// Hides the error from an earlier attempt before checking again.
					errorText.setVisibility(View.GONE);
					if (!isValidKey(keyEditText.getText().toString())) {
						errorText.setText(Strings.invalid_license_key);
						errorText.setVisibility(View.VISIBLE);
						return;
					}
					
					if (nameEditText.getText().toString().isEmpty()) {
						errorText.setText(Strings.missing_license_name);
						errorText.setVisibility(View.VISIBLE);
						return;
					}				
		
					// Runs DialogPreference's click handling so that onDialogClosed reports a
					// positive result once the dialog is dismissed.
					LicenseDialogPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					dialog.dismiss();
					if (listener != null)
						listener.onSubmit(keyEditText.getText().toString(), nameEditText.getText().toString());
				  }
			  });
		}
	}
	
	public interface LicenseSubmitListener
	{
		void onSubmit(String key, String name);
	}
	
	public void setListener(LicenseSubmitListener l)
	{
		listener = l;
	}
	
	
	
}
