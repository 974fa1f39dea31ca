/*
 * A list setting shown as a single-choice dialog. Picking a different row saves that row's index
 * as a string under the preference key and closes the dialog; picking the current row only closes
 * it. The adapter is built when the dialog is prepared, and updateAdapter can refill it from the
 * current entries.
 */
package com.lu.smartHD.customs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

public class CustomListPreference extends ListPreference {
	
	private int selectedIndex;
    private ArrayAdapter adapter;
    Context context;
    
    public void updateAdapter()
    {
    	// Before the dialog has been prepared there is no adapter, so this does nothing.
    	if (adapter != null)
    	{
    		adapter.clear();
    		adapter.addAll(getEntries());
    		adapter.notifyDataSetChanged();
    	}
    }
    
    public void saveIndex(int ix)
    {
		     		
		 // Stores the index, e.g. "2", not the entry value; the change listener can veto the
		 // write, but the dialog is dismissed either way.
		 if (callChangeListener("" + ix)) {
	            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	            editor.putString(this.getKey(), "" + ix);
	            editor.commit();
	        }
		 getDialog().dismiss();
    }

 
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
 
    }
 
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	CharSequence[] values = getEntryValues();
        // A selected index of -1, which comes from a stored value not found among the entry
        // values, is skipped, so nothing is persisted.
        if (positiveResult && this.selectedIndex >= 0 && values != null) {
            String value = values[this.selectedIndex].toString();
            if (this.callChangeListener(value)) {
                this.setValue(value);
            }
        }
    }
 
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	 super.onPrepareDialogBuilder(builder);
         // The stored string is matched against the entry values; when nothing is stored, "0" is
         // looked up.
         this.selectedIndex = this.findIndexOfValue(this.getSharedPreferences().getString(this.getKey(), "0"));
         adapter = new ArrayAdapter(getContext(), android.R.layout.select_dialog_singlechoice);
         adapter.addAll(getEntries());
         builder.setAdapter(adapter, this);
         builder.setSingleChoiceItems(adapter, this.selectedIndex, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                        if (CustomListPreference.this.selectedIndex != which) {
                        	CustomListPreference.this.selectedIndex = which;
                        	CustomListPreference.this.notifyChanged(); 
                            saveIndex(which);
                        }
                        dialog.dismiss();
                    }}); 
         
         builder.setNegativeButton("Cancel",
         new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.cancel();
               }
         });
 
    };
}
