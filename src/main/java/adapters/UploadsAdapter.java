/*
 * Lists UploadItem entries with name, size, status, progress and thumbnail, and lets the user
 * start, cancel, delete, open or play each one. Row buttons call into the FullPlayer controller or
 * start activities. Every change goes through the overridden notifyDataSetChanged, which sorts
 * items by ascending status before redrawing. Row views are reused through a RowHolder kept as the
 * view's tag; click handlers are attached once per new view and look up the item by the holder's
 * position, which getView refreshes on each bind.
 */
package adapters;

import app.player.FullPlayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.metadata.IntentFactory;
import app.ui.Id;
import app.ui.Menu2;
import app.ui.Strings;
import app.upload.UploadItem;

import app.analytics.Analytics;
import app.log.Logger;

import com.lu.smartHD.PlayVideoActivity;
import com.lu.smartHD.UploadsActivity;
import com.lu.smartHD.customs.CustomProgressBar;
import com.lu.smartHD.filesmanager.FileDetailsActivity;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

public class UploadsAdapter extends ArrayAdapter {
    private Context context;
    FullPlayer controller;
    /**
     * Passed to controller.findItemsByTags when a row's checkbox is bound; the adapter does not
     * read it anywhere else.
     */
    HashMap sizeMap;
    StatusComparator sorter = new StatusComparator();

    /**
     * Caches a row's child views. position is rewritten on each bind so that the handlers attached
     * at creation act on the row's current item.
     */
    static class RowHolder {
        CheckBox checkBox;
        ImageView deleteButton;
        LinearLayout rowLayout;
        TextView nameView;
        ImageView playButton;
        int position;
        ProgressBar progressBar;
        TextView progressText;
        TextView sizeView;
        TextView statusView;
        ImageView thumbnailView;
        ImageView uploadButton;
        ImageView cancelButton;

        RowHolder() {
        }
    }

    public UploadsAdapter(Context context2, int resource, FullPlayer controller2, HashMap sizeMap2) {
        super(context2, resource);
        this.context = context2;
        this.controller = controller2;
        this.sizeMap = sizeMap2;
    }

    /**
     * Splits the seconds into hours, minutes and seconds, dropping the hour field when it is zero.
     * For example, 3725 gives 01:02:05, 125 gives 02:05, and a negative value gives an empty
     * string.
     */
    private String formatDuration(int seconds) {
        String format;
        if (seconds < 0) {
            return "";
        }
        int min = (seconds % 3600) / 60;
        int hr = seconds / 3600;
        int sec = seconds % 60;
        if (hr > 0) {
            format = String.format("%02d:%02d:%02d", Integer.valueOf(hr), Integer.valueOf(min), Integer.valueOf(sec));
        } else {
            format = String.format("%02d:%02d", Integer.valueOf(min), Integer.valueOf(sec));
        }
        return format;
    }

    /**
     * Only rows whose index is below the controller's selection count get the checked flag applied
     * to checkbox and item.
     */
    private void updateCheck(HashMap states, int idx, RowHolder rowHolder, boolean isChecked) {
        if (this.controller.findItemsByTags(states).size() > idx) {
            rowHolder.checkBox.setChecked(isChecked);
            ((UploadItem) getItem(idx)).setChecked(isChecked);
        }
        // Binding only updates this row's state; no change notification is sent from getView.
    }

    @Override
    public void add(Object object) {
        addItem((UploadItem) object);
    }

    public void addItem(UploadItem item) {
        // Auto-notify is turned off so that super.add does not notify by itself. The call below
        // then goes through the overridden method, which sorts before redrawing.
        setNotifyOnChange(false);
        super.add((Object) item);
        notifyDataSetChanged();
    }

    /**
     * Walks every item and adds its getTotalBytes into a long.
     */
    public float getTotalSizeMb() {
        long totalSize = 0;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            totalSize += ((UploadItem) getItem(i)).getTotalBytes();
        }
        // Shifting by 20 keeps whole mebibytes and drops any remainder, and dividing by 1024 then
        // gives gibibytes. For example, 3221225472 bytes gives 3072 and then 3.0.
        return ((float) (totalSize >> 20)) / 1024.0f;
    }

    @Override
    public void remove(Object object) {
        removeItem((UploadItem) object);
    }

    public void removeItem(UploadItem item) {
        // Same pattern as addItem: no notify inside remove, then one sorted redraw.
        setNotifyOnChange(false);
        super.remove((Object) item);
        notifyDataSetChanged();
    }

    public void confirmDelete(final int position) {
        final UploadItem item = (UploadItem) getItem(position);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.context);
        // For a pending item the dialog only informs, and its OK button does nothing. Other items
        // get a confirm button that asks the controller to delete the item and then sorts and
        // redraws the list.
        if (item.isPending()) {
            alertBuilder.setTitle(Strings.deletePendingTitle);
            alertBuilder.setMessage(getContext().getString(Strings.deletePendingMessage));
            alertBuilder.setPositiveButton(Strings.dialogOk, (DialogInterface.OnClickListener) null);
        } else {
            alertBuilder.setTitle(Strings.deleteTitle);
            alertBuilder.setMessage(getContext().getString(Strings.deleteMessage, item.getFileName()));
            alertBuilder.setPositiveButton(Strings.deleteConfirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    UploadsAdapter.this.controller.deleteItem(item);
                    UploadsAdapter.this.notifyDataSetChanged();
                }
            });
            alertBuilder.setNegativeButton(Strings.dialogCancel, (DialogInterface.OnClickListener) null);
        }
        alertBuilder.create().show();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RowHolder rowHolder;
        if (convertView == null) {
            // The string is the value of Context.LAYOUT_INFLATER_SERVICE, and the row is inflated
            // without a parent.
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(Menu2.uploadItem, (ViewGroup) null);
            rowHolder = new RowHolder();
            rowHolder.nameView = (TextView) convertView.findViewById(Id.uploadName);
            rowHolder.sizeView = (TextView) convertView.findViewById(Id.uploadSize);
            rowHolder.statusView = (TextView) convertView.findViewById(Id.uploadStatus);
            // Set here for the first bind and overwritten below on every bind.
            rowHolder.position = position;
            rowHolder.progressBar = (CustomProgressBar) convertView.findViewById(Id.uploadProgress);
            rowHolder.progressText = (TextView) convertView.findViewById(Id.uploadProgressText);
            rowHolder.deleteButton = (ImageView) convertView.findViewById(Id.uploadDelete);
            rowHolder.cancelButton = (ImageView) convertView.findViewById(Id.uploadCancel);
            rowHolder.uploadButton = (ImageView) convertView.findViewById(Id.uploadStart);
            rowHolder.playButton = (ImageView) convertView.findViewById(Id.uploadPlay);
            rowHolder.thumbnailView = (ImageView) convertView.findViewById(Id.uploadThumbnail);
            convertView.setTag(rowHolder);
            // Tapping the row opens the details screen, passing the item's id and upload URL as
            // extras.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadItem item = (UploadItem) UploadsAdapter.this.getItem(rowHolder.position);
                    Intent intent = new Intent(UploadsAdapter.this.getContext(), FileDetailsActivity.class);
                    intent.putExtra("uploadId", item.getId());
                    intent.putExtra("uploadname", item.getUploadUrl());
                    UploadsAdapter.this.getContext().startActivity(intent);
                }
            });
            rowHolder.uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start and cancel both pass the row's current item to the controller.
                    UploadsAdapter.this.controller.startUpload((UploadItem) UploadsAdapter.this.getItem(rowHolder.position));
                }
            });
            rowHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadsAdapter.this.controller.cancelItem((UploadItem) UploadsAdapter.this.getItem(rowHolder.position));
                    Analytics.getInstance().trackCancel();
                    // The buttons are swapped right away rather than waiting for the next bind to
                    // show the cancel.
                    rowHolder.cancelButton.setVisibility(View.GONE);
                    rowHolder.uploadButton.setVisibility(View.VISIBLE);
                }
            });
            rowHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A video plays in the app's player; other files open in a viewer.
                    UploadItem item = (UploadItem) UploadsAdapter.this.getItem(rowHolder.position);
                    if (!item.isImage()) {
                        UploadsAdapter.this.getContext().startActivity(new Intent(UploadsAdapter.this.getContext(), PlayVideoActivity.class)
                                .putExtra("key_extra_play_video_path", item.getPath()));
                        return;
                    }
                    // Non-video files are shared through a FileProvider content Uri. When
                    // IntentFactory returns null nothing opens, but the share is still tracked.
                    Uri contentUri = FileProvider.getUriForFile(UploadsAdapter.this.context, "com.lu.fileprovider", new File(((UploadItem) UploadsAdapter.this.getItem(rowHolder.position)).getPath()));
                    Logger.debug("StoreAndForward adapter", "contentURI:" + contentUri);
                    Intent intent = IntentFactory.createIntent(UploadsAdapter.this.getContext(), contentUri);
                    if (intent != null) {
                        UploadsAdapter.this.getContext().startActivity(intent);
                    }
                    Analytics.getInstance().trackShare();
                }
            });
            rowHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadsAdapter.this.confirmDelete(rowHolder.position);
                }
            });
            rowHolder.checkBox = (CheckBox) convertView.findViewById(Id.uploadCheck);
            rowHolder.rowLayout = (LinearLayout) convertView.findViewById(Id.uploadCheckArea);
            // The empty listener makes the check area clickable, so taps around the checkbox are
            // consumed here and do not open the details screen.
            rowHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((UploadItem) UploadsAdapter.this.getItem(rowHolder.position)).setChecked(((CheckBox) v).isChecked());
                    UploadsAdapter.this.notifyDataSetChanged();
                    if (UploadsAdapter.this.context instanceof UploadsActivity) {
                        ((UploadsActivity) UploadsAdapter.this.context).updateSelectionState();
                    }
                }
            });
        } else {
            // A reused row takes its holder from the tag, so it keeps the handlers attached when
            // it was created.
            rowHolder = (RowHolder) convertView.getTag();
            rowHolder.checkBox = (CheckBox) convertView.findViewById(Id.uploadCheck);
        }
        // Binding is skipped for a position past the end or for a null item, which leaves the
        // reused row's old content in place.
        if (position < getCount()) {
            UploadItem item = (UploadItem) getItem(position);
            if (item != null) {
                // The position is updated first so that the row's handlers and updateCheck work on
                // this item.
                rowHolder.position = position;
                rowHolder.checkBox = (CheckBox) convertView.findViewById(Id.uploadCheck);
                updateCheck(this.sizeMap, position, rowHolder, item.isChecked());
                if (rowHolder.nameView != null) {
                    rowHolder.nameView.setText(item.getUploadUrl());
                }
                // fs is the size in KiB. Above 100000, the gigabyte string gets fs/1024/1024:
                // 200,000,000 bytes gives 195312 and about 0.186. Above 1000, the megabyte string
                // gets whole MiB: 2,000,000 bytes gives 1953 and then 1. Otherwise the decimal
                // form gets fs/1024: 500,000 bytes gives 488 and about 0.477.
                long fs = item.getTotalBytes() >> 10;
                if (fs > 100000) {
                    rowHolder.sizeView.setText(getContext().getString(Strings.sizeGigabytes, new Object[]{Float.valueOf(((float) fs) / 1024.0f / 1024.0f)}));
                } else if (fs > 1000) {
                    rowHolder.sizeView.setText(getContext().getString(Strings.sizeMegabytes, new Object[]{Long.valueOf(fs >> 10)}));
                } else {
                    rowHolder.sizeView.setText(getContext().getString(Strings.sizeMegabytesDecimal, new Object[]{Float.valueOf(((float) fs) / 1024.0f)}));
                }
                // Status 0 shows progress, 1 queued, 2 uploaded; other values hide the status text
                // but keep its space (visibility 4). An uploading or queued file offers cancel,
                // the others upload.
                switch (item.getStatus()) {
                    case 0:
                        // Only status 0 fills the percentage and remaining-time text from the
                        // item.
                        rowHolder.statusView.setText(getContext().getResources().getString(Strings.progressPercent, new Object[]{Integer.valueOf(item.getProgress())}));
                        rowHolder.statusView.setVisibility(View.VISIBLE);
                        rowHolder.progressBar.setProgress(item.getProgress());
                        rowHolder.progressBar.setVisibility(View.VISIBLE);
                        rowHolder.progressText.setText(getContext().getResources().getString(Strings.progressTime, formatDuration(item.getSecondsLeft())));
                        rowHolder.progressText.setVisibility(View.VISIBLE);
                        rowHolder.cancelButton.setVisibility(View.VISIBLE);
                        rowHolder.uploadButton.setVisibility(View.GONE);
                        break;
                    case 1:
                        rowHolder.statusView.setText(Strings.statusQueued);
                        rowHolder.statusView.setVisibility(View.VISIBLE);
                        rowHolder.progressBar.setProgress(0);
                        rowHolder.progressBar.setVisibility(View.VISIBLE);
                        rowHolder.progressText.setVisibility(View.VISIBLE);
                        rowHolder.cancelButton.setVisibility(View.VISIBLE);
                        rowHolder.uploadButton.setVisibility(View.GONE);
                        break;
                    case 2:
                        rowHolder.statusView.setText(Strings.statusStopped);
                        rowHolder.statusView.setVisibility(View.VISIBLE);
                        rowHolder.progressBar.setVisibility(View.GONE);
                        rowHolder.progressText.setVisibility(View.GONE);
                        rowHolder.cancelButton.setVisibility(View.GONE);
                        rowHolder.uploadButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        rowHolder.statusView.setVisibility(View.INVISIBLE);
                        rowHolder.progressBar.setVisibility(View.GONE);
                        rowHolder.progressText.setVisibility(View.GONE);
                        rowHolder.cancelButton.setVisibility(View.GONE);
                        rowHolder.uploadButton.setVisibility(View.VISIBLE);
                        break;
                }
                // A missing thumbnail is requested from the controller, and this bind leaves the
                // image view unchanged.
                if (item.getThumbnail() == null) {
                    this.controller.loadThumbnail(item);
                } else {
                    rowHolder.thumbnailView.setImageBitmap(item.getThumbnail());
                }
            }
        }
        return convertView;
    }

    /**
     * Orders items by ascending status value. Comparing an item with status 2 to one with status 0
     * returns 2, so the status 0 item sorts first; equal statuses return 0.
     */
    public static class StatusComparator implements Comparator {
        public int compareByStatus(UploadItem item1, UploadItem item2) {
            return item1.getStatus() - item2.getStatus();
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByStatus((UploadItem) object1, (UploadItem) object2);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Auto-notify must be off before sort, because ArrayAdapter.sort notifies by itself when
        // the flag is on, and that would call this method again without end.
        // super.notifyDataSetChanged turns the flag back on, which is why addItem and removeItem
        // clear it each time.
        setNotifyOnChange(false);
        sort(this.sorter);
        super.notifyDataSetChanged();
    }
}
