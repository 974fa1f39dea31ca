/*
 * Backs a spinner with every RecordingMode value, drawing each row as white text on a green
 * background, and the row equal to the chosen mode on the selected background color; setSelected
 * stores the mode and redraws the list.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.Color2;

import com.lu.smartHD.sdk.service.RecordingMode;

public class EnumSpinnerAdapter extends ArrayAdapter {
    private int backgroundColor;
    private int selectedBackgroundColor;
    private RecordingMode selected;
    private int textColor;

    public EnumSpinnerAdapter(Context context, int resource) {
        super(context, resource);
        Resources resources = context.getResources();
        this.backgroundColor = resources.getColor(android.R.color.holo_green_light);
        this.textColor = resources.getColor(android.R.color.white);
        this.selectedBackgroundColor = resources.getColor(Color2.selectedBackground);
        // Rows follow the declaration order of RecordingMode.values().
        addAll(RecordingMode.values());
    }

    public RecordingMode getSelected() {
        return this.selected;
    }

    public void setSelected(RecordingMode selected2) {
        this.selected = selected2;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row layout passed as resource to have a TextView as its root.
        TextView view = (TextView) super.getView(position, convertView, parent);
        RecordingMode mode = (RecordingMode) getItem(position);
        view.setTextColor(this.textColor);
        // A null selection or a null item never matches, so in either case no row is highlighted.
        view.setBackgroundColor((mode == null || !mode.equals(this.selected)) ? this.backgroundColor : this.selectedBackgroundColor);
        view.setText(mode != null ? mode.getTitle() : "");
        return view;
    }
}
