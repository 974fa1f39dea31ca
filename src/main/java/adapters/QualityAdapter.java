/*
 * Shows the three quality labels in a RecyclerView and highlights the one at selectedIndex, which
 * starts at 0. A tap goes from the view holder to innerListener, which stores the tapped index,
 * tells the outer listener and redraws every row. setSelectedIndex sets the index from code and
 * also redraws.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.Color2;

public class QualityAdapter extends RecyclerView.Adapter {
    /**
     * The array is public, static and not final, so all instances share it and any code may
     * replace it. getItemCount, bind and getSelectedLabel all read it at call time.
     */
    public static String[] qualityLabels = {"HQ", "MQ", "LQ"};
    int colorNormal;
    int colorSelected;
    SelectionListener innerListener;
    SelectionListener listener;
    int layoutId;
    int selectedIndex;

    public interface SelectionListener {
        void onSelected(int i);
    }

    @Override
    public int getItemCount() {
        return qualityLabels.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((QualityViewHolder) holder, position);
    }

    public QualityAdapter(Context context, int layoutId2) {
        this.layoutId = layoutId2;
        this.colorSelected = context.getResources().getColor(Color2.highlight);
        this.colorNormal = context.getResources().getColor(android.R.color.white);
        this.innerListener = new SelectionListener() {
            @Override
            public void onSelected(int position) {
                // The index is stored before the outer listener runs, so a listener that calls
                // getSelectedLabel already sees the tapped label.
                QualityAdapter.this.selectedIndex = position;
                if (QualityAdapter.this.listener != null) {
                    QualityAdapter.this.listener.onSelected(position);
                }
                QualityAdapter.this.notifyDataSetChanged();
            }
        };
    }

    public static class QualityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SelectionListener listener;
        int position;
        TextView quality;

        public QualityViewHolder(View view, SelectionListener listener2) {
            super(view);
            this.listener = listener2;
            // The inflated layout's root must be a TextView for this cast.
            this.quality = (TextView) view;
            view.setOnClickListener(this);
        }

        public void setPosition(int position2) {
            this.position = position2;
        }

        @Override
        public void onClick(View view) {
            this.listener.onSelected(this.position);
        }
    }

    public String getSelectedLabel() {
        int selected = this.selectedIndex;
        // An index outside the array gives N/A. For example, setSelectedIndex(3) or
        // setSelectedIndex(-1) highlights no row and yields N/A.
        return (selected < 0 || selected >= qualityLabels.length) ? "N/A" : qualityLabels[selected];
    }

    public void bind(QualityViewHolder viewHolder, int position) {
        String label = qualityLabels[position];
        viewHolder.quality.setText(label);
        // The stored position is what a later tap reports, so it is refreshed on every bind of a
        // recycled holder.
        viewHolder.setPosition(position);
        viewHolder.quality.setTextColor(position == this.selectedIndex ? this.colorSelected : this.colorNormal);
    }

    @Override
    public QualityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QualityViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false), this.innerListener);
    }

    public void setSelectedIndex(int selectedIndex2) {
        this.selectedIndex = selectedIndex2;
        notifyDataSetChanged();
    }

    public void setListener(SelectionListener listener2) {
        this.listener = listener2;
    }
}
