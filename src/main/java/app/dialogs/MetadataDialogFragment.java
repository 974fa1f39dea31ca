/*
 * Shows a form for media metadata: an on/off switch plus nine text fields. Each one is loaded from
 * default shared preferences when the view is created and written back when the dialog is
 * dismissed. The cancel button first checks every field for backslashes and dismisses only if none
 * has one. After saving, it logs an analytics event and, if the hosting activity implements
 * DismissListener, tells it the metadata was dismissed.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import app.ui.Id;
import app.ui.Menu2;
import app.ui.Strings;
import app.analytics.Analytics;

public class MetadataDialogFragment extends DialogFragment {

    /**
     * Set in onCreateView and reused by onDismiss, so the view must exist before the dialog is
     * dismissed.
     */
    SharedPreferences preferences;
    Switch metadataSwitch;
    EditText eventField, storyIdField, photographerField, reporterField, phoneNumberField, keywordsField, commentsField, providerField, restrictionsField;

    /**
     * Implemented by the hosting activity to learn when the stored metadata has been updated.
     */
    public interface DismissListener {
        void onMetadataDismissed();
    }

    public static MetadataDialogFragment newInstance() {

        return new MetadataDialogFragment();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A transparent window background leaves only the inflated layout visible.
        ColorDrawable back = new ColorDrawable();
        back.setColor(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(back);

        // Outside taps do not close the form; the back key still can, and that path also reaches
        // onDismiss.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(Menu2.metadataDialog, container, true);

        metadataSwitch = (Switch) view.findViewById(Id.metadataSwitch);

        eventField = (EditText) view.findViewById(Id.metadataEvent);
        storyIdField = (EditText) view.findViewById(Id.metadataStoryId);
        photographerField = (EditText) view.findViewById(Id.metadataPhotographer);
        reporterField = (EditText) view.findViewById(Id.metadataReporter);
        phoneNumberField = (EditText) view.findViewById(Id.metadataPhoneNumber);
        keywordsField = (EditText) view.findViewById(Id.metadataKeywords);
        commentsField = (EditText) view.findViewById(Id.metadataComments);
        providerField = (EditText) view.findViewById(Id.metadataProvider);
        restrictionsField = (EditText) view.findViewById(Id.metadataRestrictions);

        preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        // Each widget starts from its stored value; unset keys give false for the switch, empty
        // text for most fields and a fixed default for the provider.
        metadataSwitch.setChecked(preferences.getBoolean("Metadata", false));

        eventField.setText(preferences.getString("metadata_event", ""));
        storyIdField.setText(preferences.getString("metadata_story_id", ""));
        photographerField.setText(preferences.getString("metadata_photographer", ""));
        reporterField.setText(preferences.getString("metadata_reporter", ""));
        phoneNumberField.setText(preferences.getString("metadata_phonenumber", ""));
        keywordsField.setText(preferences.getString("metadata_keywords", ""));
        commentsField.setText(preferences.getString("metadata_comments", ""));
        providerField.setText(preferences.getString("metadata_provider", "MediaCo"));
        restrictionsField.setText(preferences.getString("metadata_restrictions", ""));


        final View metadataCancel = view.findViewById(Id.metadataCancel);
        metadataCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order and stop at the first field that fails, so only that field
                // gets focus and an error; a backslash in the photographer field leaves the
                // reporter and later fields unchecked and the dialog open.
                if (validateField(eventField))
                    if (validateField(storyIdField))
                        if (validateField(photographerField))
                            if (validateField(reporterField))
                                if (validateField(phoneNumberField))
                                    if (validateField(keywordsField))
                                        if (validateField(commentsField))
                                            if (validateField(providerField))
                                                if (validateField(restrictionsField))
                                                    MetadataDialogFragment.this.dismiss();
            }
        });

        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The switch and all nine fields are saved under the same keys read in onCreateView, so
        // whatever text the fields hold when the dialog closes becomes the next starting value.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Metadata", metadataSwitch.isChecked());
        editor.putString("metadata_event", eventField.getText().toString());
        editor.putString("metadata_story_id", storyIdField.getText().toString());
        editor.putString("metadata_photographer", photographerField.getText().toString());
        editor.putString("metadata_reporter", reporterField.getText().toString());
        editor.putString("metadata_phonenumber", phoneNumberField.getText().toString());
        editor.putString("metadata_keywords", keywordsField.getText().toString());
        editor.putString("metadata_comments", commentsField.getText().toString());
        editor.putString("metadata_provider", providerField.getText().toString());
        editor.putString("metadata_restrictions", restrictionsField.getText().toString());

        // commit writes synchronously, so the values are stored before the analytics call and the
        // activity callback run.
        editor.commit();

        Analytics.getInstance().onMetadataSaved();

        // The activity is notified only when it implements DismissListener; other hosts get no
        // callback.
        if (getActivity() instanceof DismissListener) {
            ((DismissListener) getActivity()).onMetadataDismissed();
        }
    }

    /**
     * Returns false for any text containing a backslash, focusing the field and showing the
     * invalid-character error on it; all other text, including empty, passes.
     */
    private boolean validateField(EditText editText) {
        String text = editText.getText().toString();

        // backslashes are rejected
        if (text.contains("\\")) {
            editText.requestFocus();
            editText.setError(getResources().getString(Strings.invalidCharacter));
            return false;
        }
        return true;
    }
}
