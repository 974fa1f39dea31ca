/*
 * Lists a fixed set of video formats in a RecyclerView, each row showing an icon, a title and a
 * subtitle, with the selected format tinted in the highlight color. A tap goes from the row's view
 * holder to innerListener and then to the listener set through setListener, if there is one. A tap
 * does not change the adapter's own selection, and setSelectedFormat only stores the value, so
 * callers must trigger a rebind for the colors to change.
 */
package adapters;

import app.camera.VideoFormat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.Color2;
import app.ui.Drawable2;
import app.ui.Id;

public class FormatAdapter extends RecyclerView.Adapter {
    /**
     * The array order is the row order, and getItemCount returns its length, which is ten.
     */
    private VideoFormat[] formats = {VideoFormat.FULL_HD_NTSC, VideoFormat.FULL_HD_PAL, VideoFormat.FULL_HD_I_NTSC, VideoFormat.FULL_HD_I_PAL, VideoFormat.HD_NTSC, VideoFormat.HD_PAL, VideoFormat.SD_NTSC, VideoFormat.HD_SD_NTSC, VideoFormat.SD_PAL, VideoFormat.HD_SD_PAL};
    int colorNormal;
    int colorSelected;
    /**
     * Every holder gets this forwarder instead of listener itself, and the forwarder reads
     * listener at tap time, so a listener set after rows were created still receives taps.
     */
    FormatListener innerListener;
    FormatListener listener;
    int layoutId;
    VideoFormat selectedFormat;

    public interface FormatListener {
        void onFormatSelected(VideoFormat videoFormat);
    }

    @Override
    public int getItemCount() {
        return this.formats.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((FormatViewHolder) holder, position);
    }

    public static class FormatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        VideoFormat format;
        ImageView imageView;
        FormatListener listener;
        TextView subtitleView;
        TextView titleView;

        public FormatViewHolder(View view, FormatListener listener2) {
            super(view);
            this.listener = listener2;
            this.imageView = (ImageView) view.findViewById(Id.formatIcon);
            this.titleView = (TextView) view.findViewById(Id.formatTitle);
            this.subtitleView = (TextView) view.findViewById(Id.formatSubtitle);
            // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE, and only then is a 10
            // pixel top padding added.
            if (view.getResources().getConfiguration().orientation == 2) {
                view.setPadding(0, 10, 0, 0);
            }
            view.setOnClickListener(this);
        }

        public void setFormat(VideoFormat videoFormat) {
            this.format = videoFormat;
        }

        @Override
        public void onClick(View view) {
            VideoFormat videoFormat = this.format;
            // A holder that has never been bound has no format, so its taps are ignored.
            if (videoFormat != null) {
                this.listener.onFormatSelected(videoFormat);
            }
        }
    }

    public VideoFormat getSelectedFormat() {
        return this.selectedFormat;
    }

    public void bind(FormatViewHolder formatViewHolder, int position) {
        VideoFormat format = this.formats[position];
        formatViewHolder.imageView.setImageResource(Drawable2.formatIcon);
        formatViewHolder.titleView.setText(format.getTitle());
        formatViewHolder.subtitleView.setText(format.getSubtitle());
        formatViewHolder.setFormat(format);
        // equals is called on the row's format, so a null selectedFormat matches no row.
        if (format.equals(this.selectedFormat)) {
            formatViewHolder.titleView.setTextColor(this.colorSelected);
            formatViewHolder.imageView.setImageTintList(ColorStateList.valueOf(this.colorSelected));
            formatViewHolder.subtitleView.setTextColor(this.colorSelected);
            return;
        }
        // Holders are recycled, so the tint and colors must be reset here; otherwise a row that
        // once showed the selected format would keep the highlight.
        formatViewHolder.imageView.setImageTintList(null);
        formatViewHolder.titleView.setTextColor(this.colorNormal);
        formatViewHolder.subtitleView.setTextColor(this.colorNormal);
    }

    @Override
    public FormatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder is created with the shared innerListener. onBindViewHolder later casts to
        // FormatViewHolder, and that cast holds because this is the only holder type created.
        return new FormatViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false), this.innerListener);
    }

    public void setSelectedFormat(VideoFormat format) {
        this.selectedFormat = format;
    }

    public void setListener(FormatListener listener2) {
        this.listener = listener2;
    }

    public FormatAdapter(Context context, int layoutId2) {
        this.layoutId = layoutId2;
        Resources resources = context.getResources();
        this.colorSelected = resources.getColor(Color2.highlight);
        this.colorNormal = resources.getColor(android.R.color.white);
        this.innerListener = new FormatListener() {
            @Override
            public void onFormatSelected(VideoFormat format) {
                if (FormatAdapter.this.listener != null) {
                    FormatAdapter.this.listener.onFormatSelected(format);
                }
            }
        };
    }
}
