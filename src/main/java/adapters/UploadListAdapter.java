/*
 * Shows ChannelConfig entries as rows with a name, a state indicator and a toggle for the entry's
 * selected flag. The source set comes from setSelectedItems. applyFilter copies that set into
 * items, dropping entries whose name lacks filterText (ignoring case) and, when onlyAvailable is
 * set, entries that are not selected. It runs again whenever the set, the filter text or that flag
 * changes. The name matching currentName is drawn in the highlight color, and the UploadListener
 * hears when a row is bound, when its toggle is pressed and when the row is tapped.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.Color2;
import app.ui.Id;
import app.ui.Menu2;

import app.config.ChannelConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UploadListAdapter extends RecyclerView.Adapter {
    private final int colorCurrent;
    private final int colorDefault;
    private String currentName = "";
    private String filterText = "";
    private UploadListener listener;
    private boolean onlyAvailable = false;
    /**
     * Until setSelectedItems is called, applyFilter does nothing, items stays null and
     * getItemCount reports 0.
     */
    private Set selectedItems;
    /**
     * Indexed by the statusStyle chosen in bind: 0 is the highlight color, 1 is light red and 2 is
     * dark gray.
     */
    private final int[] statusColors;
    private List items;
    private final Context context;

    public interface UploadListener {
        void onItemBound(ChannelConfig channel);

        void onItemChecked(ChannelConfig channel);

        void onItemTapped(ChannelConfig channel);
    }

    public UploadListAdapter(Context context2) {
        this.context = context2;
        Resources resources = context2.getResources();
        this.colorCurrent = resources.getColor(Color2.highlight);
        this.colorDefault = resources.getColor(android.R.color.white);
        this.statusColors = new int[]{this.colorCurrent, resources.getColor(android.R.color.holo_red_light), resources.getColor(android.R.color.darker_gray)};
    }

    private void applyFilter() {
        if (this.selectedItems != null) {
            // Filtering works on a fresh list, so removing entries never changes the caller's set;
            // row order follows the set's iteration order.
            List<ChannelConfig> filteredList = new ArrayList(this.selectedItems);
            Iterator<ChannelConfig> iterator = filteredList.iterator();
            while (iterator.hasNext()) {
                ChannelConfig item = iterator.next();
                String lowerCase = item.getName().toLowerCase();
                String str = this.filterText;
                // Both sides are lowercased, so the filter text cam keeps a channel named Camera
                // 1; setFilterText therefore needs a non-null string.
                if (!lowerCase.contains(str.toLowerCase()) || (this.onlyAvailable && !item.isSelected())) {
                    iterator.remove();
                }
            }
            this.items = filteredList;
            notifyDataSetChanged();
        }
    }

    public void setFilterText(String text) {
        this.filterText = text;
        applyFilter();
    }

    public void bindItem(UploadViewHolder viewHolder, int position) {
        if (this.listener != null) {
            // The listener hears about the item before the row's views are filled.
            this.listener.onItemBound((ChannelConfig) this.items.get(position));
        }
        viewHolder.bind((ChannelConfig) this.items.get(position));
    }

    class UploadViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton checkButton;
        private final ProgressBar progressView;
        private final ImageView statusIcon;
        private final TextView titleView;

        private UploadViewHolder(LayoutInflater inflater, ViewGroup rooView) {
            super(inflater.inflate(Menu2.channelItem, rooView, false));
            this.titleView = (TextView) this.itemView.findViewById(Id.channelName);
            this.progressView = (ProgressBar) this.itemView.findViewById(Id.channelProgress);
            this.statusIcon = (ImageView) this.itemView.findViewById(Id.channelStatus);
            this.checkButton = (ImageButton) this.itemView.findViewById(Id.channelSelect);
        }

        private void bind(final ChannelConfig item) {
            this.titleView.setText(item.getName());
            int statusStyle = 0;
            // setCurrentName does not redraw, so a new name shows only as rows are bound again.
            this.titleView.setTextColor(item.getName().equals(UploadListAdapter.this.currentName) ? UploadListAdapter.this.colorCurrent : UploadListAdapter.this.colorDefault);
            // UNKNOWN shows the spinner and hides the icon. The other states hide the spinner and
            // color the icon: OFFLINE gray, BUSY red, and READY in the highlight color, which
            // UNKNOWN also applies to its hidden icon.
            switch (item.getState()) {
                case UNKNOWN:
                    this.progressView.setVisibility(View.VISIBLE);
                    this.statusIcon.setVisibility(View.GONE);
                    break;
                case OFFLINE:
                    statusStyle = 2;
                    this.progressView.setVisibility(View.GONE);
                    this.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case BUSY:
                    statusStyle = 0 + 1;
                    this.progressView.setVisibility(View.GONE);
                    this.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case READY:
                    this.progressView.setVisibility(View.GONE);
                    this.statusIcon.setVisibility(View.VISIBLE);
                    break;
            }
            this.statusIcon.setColorFilter(UploadListAdapter.this.statusColors[statusStyle]);
            this.checkButton.setSelected(item.isSelected());
            // Both click listeners are replaced on each bind and capture that bind's item, so a
            // recycled row acts on the entry it now shows.
            this.checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag flips before the listener is told. The list is not filtered again,
                    // so with onlyAvailable set an unselected entry stays visible until
                    // applyFilter runs again.
                    item.setSelected(!item.isSelected());
                    if (UploadListAdapter.this.listener != null) {
                        UploadListAdapter.this.listener.onItemChecked(item);
                    }
                    UploadViewHolder.this.checkButton.setSelected(item.isSelected());
                }
            });
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UploadListAdapter.this.listener != null) {
                        UploadListAdapter.this.listener.onItemTapped(item);
                    }
                }
            });
        }
    }

    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the adapter's context, not the parent's.
        return new UploadViewHolder(LayoutInflater.from(this.context), parent);
    }

    public void setSelectedItems(Set items2) {
        this.selectedItems = items2;
        applyFilter();
    }

    public void setListener(UploadListener listener2) {
        this.listener = listener2;
    }

    public void setCurrentName(String currentName2) {
        this.currentName = currentName2;
    }

    public void setOnlyAvailable(boolean onlyAvailable2) {
        this.onlyAvailable = onlyAvailable2;
        applyFilter();
    }

    @Override
    public int getItemCount() {
        List list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((UploadViewHolder) holder, position);
    }
}
