/*
 * Builds an alert dialog from values that newInstance packs into the fragment arguments: a title,
 * an optional message, optional positive and negative buttons, and optionally a single-choice
 * list. Every button press or list selection goes to a shared static DialogChoiceListener along
 * with the caller's type code, so one listener can tell several dialogs apart.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.ui.Layout;

public class ChoiceDialogFragment extends DialogFragment {

    /**
     * Static, so each newInstance call replaces the listener for every instance; it is not kept in
     * the arguments and may be null.
     */
    protected static DialogChoiceListener listener;

    public ChoiceDialogFragment() {
    }

    /**
     * Only the listener is set outside the Bundle; everything else goes into the arguments so
     * onCreateDialog can read it back under the same keys.
     */
    public static ChoiceDialogFragment newInstance(String title, String message, boolean isPositiveButton, boolean isNegativeButton, boolean isSingleChoiceItem, String textPositiveButton, String textNegativeButton, int type, DialogChoiceListener l) {

        ChoiceDialogFragment f = new ChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("positiveButton", isPositiveButton);
        args.putBoolean("negativeButton", isNegativeButton);
        args.putBoolean("singleChoiceItem", isSingleChoiceItem);
        args.putString("textPositiveButton", textPositiveButton);
        args.putString("textNegativeButton", textNegativeButton);
        args.putInt("type", type);
        f.setArguments(args);
        listener = l;
        return f;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        final String textPositiveButton = getArguments().getString("textPositiveButton");
        final String textNegativeButton = getArguments().getString("textNegativeButton");
        final boolean isPositiveButton = getArguments().getBoolean("positiveButton");
        final boolean isNegativeButton = getArguments().getBoolean("negativeButton");
        final boolean isSingleChoiceItem = getArguments().getBoolean("singleChoiceItem");

        final int type = getArguments().getInt("type");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(title);

        // An empty message is not set, leaving only the title, buttons and list.
        if (message.length() > 0)
            alertDialogBuilder.setMessage(message);

        if (isPositiveButton) {
            alertDialogBuilder.setPositiveButton(textPositiveButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null)
                        listener.onPositiveClicked(type);
                }
            });
        }

        if (isNegativeButton) {
            alertDialogBuilder.setNegativeButton(textNegativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null)
                        listener.onNegativeClicked(type);
                    // Cancels after notifying, so the listener sees the click before the dialog
                    // closes.
                    dialog.cancel();
                }
            });
        }

        if (isSingleChoiceItem) {
            // Both the builder and the fragment are made non-cancelable, so back presses and
            // outside taps do not close a list dialog.
            alertDialogBuilder.setCancelable(false);
            setCancelable(false);

            int checkedItem = 0;
            int items = Layout.defaultChoices;

            // type 260 selects the audio source list, preselected from the stored preference
            if (type == 260) {
                items = Layout.audioSources;

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The preference holds an index as a string; a stored "2" preselects the third
                // source, and an unset preference gives "0", the first.
                checkedItem = Integer.parseInt(sharedPref.getString("audioSource", "0"));
            }
            // A selection reports the index of the tapped item without closing the dialog.
            alertDialogBuilder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onChoiceSelected(type, which);
                    }
                }
            });
        }

        return alertDialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
