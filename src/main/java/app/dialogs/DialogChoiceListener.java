/*
 * Callbacks for button presses and list selections, each tagged with the dialog's type.
 */
package app.dialogs;

public interface DialogChoiceListener {
    void onPositiveClicked(int type);

    void onNegativeClicked(int type);

    void onChoiceSelected(int type, int item);
}
