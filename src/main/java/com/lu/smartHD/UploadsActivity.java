/*
 * Shows the upload list, with a filter and sort panel, and lets the user select, delete, remove
 * and import media items. Item data comes from playlistEditor, which is inherited and may be null
 * until the service is bound. onServiceBound, and later reloads, build a fresh UploadsAdapter from
 * the items that match the FilterStore state map and register itemListener for change events.
 * Chips and buttons write to the singleton FilterStore and re-read their checked state from it.
 * The per-item checked flag carries the selection and is read back by countSelected and
 * updateSelectionState. initViews must run before any handler that touches the view fields.
 */
package com.lu.smartHD;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.events.Callback;

import app.config.ChannelConfig;

import app.analytics.Analytics;
import app.log.Logger;

import filter.FilterStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.Drawable2;
import app.ui.Id;
import app.ui.Menu2;
import app.ui.Dimen;
import app.ui.Strings;

import adapters.UploadsAdapter;

import app.upload.UploadItem;
import app.upload.UploadListener;

public class UploadsActivity extends BaseActivity
{
    /**
     * Holds the toolbar and list area; it is hidden whenever the filter panel is shown, and the
     * reverse.
     */
    ConstraintLayout contentLayout;
    ScrollView filterPanel;
    private ListView listView;
    private UploadsAdapter mAdapter;

    Button closeFilterButton;
    Button resetFilterButton;
    Chip sortAlphaAscChip;
    Chip sortAlphaDescChip;
    Chip sortDateAscChip;
    Chip sortDateDescChip;
    Chip filterQueuedChip;
    Chip filterUploadedChip;
    Chip filterUploadingChip;
    Chip filterNoStatusChip;
    Chip filterVideoChip;
    Chip filterPhotoChip;
    Chip filterNativeChip;
    Chip filterImportedChip;
    MenuItem countMenuItem;
    MenuItem filterMenuItem;

    private CheckBox selectAll;
    private ImageView delete;
    private ImageView remove;
    private TextView countText;
    /**
     * Process-wide singleton, so its state outlives this activity; onCreate resets it for that
     * reason. Its state map is read with string keys and cast to boolean, so a key missing from
     * the map would make the unboxing cast throw NullPointerException.
     */
    private FilterStore filterStore = FilterStore.getInstance();

    /**
     * Counts the items in the current filter state whose checked flag is set. On this screen that
     * flag is the selection marker: the select-all box and the dialogs below set and clear it. The
     * result is taken from a fresh copy of the editor's list, so it is always recomputed and never
     * cached.
     */
    private int countSelected(HashMap items)
    {
        int count = 0;
        List<UploadItem> itemList = new ArrayList<>(playlistEditor.findItemsByTags(items));
        for (UploadItem item : itemList)
        {
            if(item.isChecked())
                count++;
        }
        return count;
    }

    /**
     * Inflates the layout and rebinds every view field and listener. It runs again on each
     * configuration change, so all fields then point at the new views.
     */
    private void initViews ()
    {
        setContentView(Menu2.activity_uploads);
        contentLayout = findViewById(Id.content_layout);
        filterPanel = findViewById(Id.filter_panel);
        listView  = findViewById(Id.uploads_list);
        countText = findViewById(Id.count_text);
        selectAll = (CheckBox) findViewById(Id.select_all);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // If the list was never loaded but the service is ready, the list is built first,
                // so the box can act on a click that arrives before onServiceBound.
                if(mAdapter == null && attached && playlistEditor != null)
                {
                    loadItems();
                }

                if(mAdapter == null)
                    return;

                // Only the adapter's current rows get the box's new state. Items the filter hides
                // keep their own flag.
                for(int i = 0 ; i < mAdapter.getCount() ; i++)
                {
                    ((UploadItem) mAdapter.getItem(i)).setChecked(selectAll.isChecked());
                }
                mAdapter.notifyDataSetChanged();
                updateSelectionState();
            }
        });
        delete = (ImageView)findViewById(Id.delete_button);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same lazy load as the select-all box; the dialog below then counts from the
                // editor rather than the adapter.
                if(mAdapter == null && attached && playlistEditor != null)
                {
                    loadItems();
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(UploadsActivity.this);
                // A count of zero gets an information dialog with one OK button; any other count
                // gets a confirmation that shows the number, for example "3" when three matching
                // items are checked.
                if(countSelected(filterStore.getState()) == 0)
                {
                    builder.setTitle(Strings.nothing_selected_title);
                    builder.setMessage(getString(Strings.nothing_selected_message));
                    builder.setPositiveButton(Strings.ok, null);
                }
                else
                {
                    builder.setTitle(Strings.delete_title);
                    String alertMsg = getString(Strings.delete_message, countSelected(filterStore.getState()));
                    builder.setMessage(alertMsg);
                    builder.setPositiveButton(Strings.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A fresh snapshot is taken when Yes is pressed, so the checked set is
                            // the one at confirm time, not at the time the dialog opened.
                            List<UploadItem> items = new ArrayList<>(playlistEditor.findItemsByTags(filterStore.getState()));
                            for (UploadItem item : items)
                            {
                                if(item.isChecked())
                                {
                                    Analytics.getInstance().trackItemDeleted();
                                    playlistEditor.startUpload(item);
                                    item.setChecked(false);
                                }
                            }
                            // After the loop no item is checked, so the select-all box is cleared
                            // to match.
                            selectAll.setChecked(false);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton(Strings.cancel, null);
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        remove = (ImageView) findViewById(Id.remove_button);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAdapter == null && attached && playlistEditor != null)
                {
                    loadItems();
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(UploadsActivity.this);
                // Unlike the delete handler, this snapshot is taken before the dialog and reused
                // by the Yes handler below.
                final List<UploadItem> items = new ArrayList<>(playlistEditor.findItemsByTags(filterStore.getState()));

                // With no matching items the click does nothing and shows no dialog.
                if(items.size() == 0)
                    return;

                for (UploadItem item : items)
                {
                    // A single checked item that is still pending blocks the whole removal. Only
                    // the pending dialog is shown, and nothing is deleted.
                    if(item.isChecked() && item.isPending())
                    {
                        // stop if a selected item is still pending
                        builder.setTitle(Strings.item_pending_title);
                        builder.setMessage(getString(Strings.item_pending_message));
                        builder.setPositiveButton(Strings.ok, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }

                }
                if(countSelected(filterStore.getState()) == 0)
                {
                    builder.setTitle(Strings.nothing_selected_title);
                    builder.setMessage(getString(Strings.nothing_selected_message));
                    builder.setPositiveButton(Strings.ok, null);
                }
                else
                {
                    builder.setTitle(Strings.remove_title);
                    String alertMsg = getString(Strings.remove_message, countSelected(filterStore.getState()));
                    builder.setMessage(alertMsg);
                    builder.setPositiveButton(Strings.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Iterates the earlier snapshot rather than the live list, so each
                            // removal reported back through onItemRemoved cannot disturb this
                            // loop.
                            for (UploadItem item : items)
                            {
                                if(item.isChecked())
                                    playlistEditor.deleteItem(item);
                            }

                            selectAll.setChecked(false);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton(Strings.cancel, null);
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        closeFilterButton = findViewById(Id.close_filter_button);
        closeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel in the store first, then rebuilds the adapter so the list
                // reflects any filter or sort change made while the panel was open.
                filterStore.setPanelVisible(false);
                if(attached && playlistEditor != null)
                {
                    loadItems();
                }
                filterPanel.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
            }
        });

        resetFilterButton = findViewById(Id.reset_filter_button);
        resetFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every chip is re-read from the store after the reset. The chip fields are
                // assigned further down this method, and this listener only runs on a click, after
                // they are set.
                filterStore.reset();
                sortAlphaAscChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyAsc"));
                sortAlphaDescChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyDesc"));
                sortDateAscChip.setChecked((boolean) filterStore.getState().get("sortByDateAsc"));
                sortDateDescChip.setChecked((boolean) filterStore.getState().get("sortByDateDesc"));
                filterQueuedChip.setChecked((boolean) filterStore.getState().get("filterByStatusQueued"));
                filterUploadedChip.setChecked((boolean) filterStore.getState().get("filterByStatusUploaded"));
                filterUploadingChip.setChecked((boolean) filterStore.getState().get("filterByStatusUploading"));
                filterNoStatusChip.setChecked((boolean) filterStore.getState().get("filterByStatusNoStatus"));
                filterVideoChip.setChecked((boolean) filterStore.getState().get("filterByTypeVideo"));
                filterPhotoChip.setChecked((boolean) filterStore.getState().get("filterByTypePhoto"));
                filterNativeChip.setChecked((boolean) filterStore.getState().get("filterByTypeNative"));
                filterImportedChip.setChecked((boolean) filterStore.getState().get("filterByTypeImported"));
                updateFilterIcon();
            }
        });

        // sorting categories
        sortAlphaAscChip = findViewById(Id.chip_sort_alpha_asc);
        sortAlphaAscChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyAsc"));
        sortAlphaAscChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The store decides which sort keys are on. All four sort chips are then
                    // re-read, so when the store turns the others off, the chips show one choice
                    // at a time.
                    filterStore.selectAlphaAsc();
                    sortAlphaAscChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyAsc"));
                    sortAlphaDescChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyDesc"));
                    sortDateAscChip.setChecked((boolean) filterStore.getState().get("sortByDateAsc"));
                    sortDateDescChip.setChecked((boolean) filterStore.getState().get("sortByDateDesc"));
                    updateFilterIcon();
            }
        });

        sortAlphaDescChip = findViewById(Id.chip_sort_alpha_desc);
        sortAlphaDescChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyDesc"));
        sortAlphaDescChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Same pattern as the ascending-alphabetical chip; the store's reply sets all
                    // four sort chips.
                    filterStore.selectAlphaDesc();
                    sortAlphaAscChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyAsc"));
                    sortAlphaDescChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyDesc"));
                    sortDateAscChip.setChecked((boolean) filterStore.getState().get("sortByDateAsc"));
                    sortDateDescChip.setChecked((boolean) filterStore.getState().get("sortByDateDesc"));
                    updateFilterIcon();
            }
        });

        sortDateAscChip = findViewById(Id.chip_sort_date_asc);
        sortDateAscChip.setChecked((boolean) filterStore.getState().get("sortByDateAsc"));
        sortDateAscChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Same pattern; the store's reply sets all four sort chips.
                    filterStore.selectDateAsc();
                    sortAlphaAscChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyAsc"));
                    sortAlphaDescChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyDesc"));
                    sortDateAscChip.setChecked((boolean) filterStore.getState().get("sortByDateAsc"));
                    sortDateDescChip.setChecked((boolean) filterStore.getState().get("sortByDateDesc"));
                    updateFilterIcon();
            }
        });

        sortDateDescChip = findViewById(Id.chip_sort_date_desc);
        sortDateDescChip.setChecked((boolean) filterStore.getState().get("sortByDateDesc"));
        sortDateDescChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Same pattern; the store's reply sets all four sort chips.
                    filterStore.selectDateDesc();
                    sortAlphaAscChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyAsc"));
                    sortAlphaDescChip.setChecked((boolean) filterStore.getState().get("sortAlphabeticallyDesc"));
                    sortDateAscChip.setChecked((boolean) filterStore.getState().get("sortByDateAsc"));
                    sortDateDescChip.setChecked((boolean) filterStore.getState().get("sortByDateDesc"));
                    updateFilterIcon();
            }
        });


        // filtering categories
        filterQueuedChip = findViewById(Id.chip_status_queued);
        filterQueuedChip.setChecked((boolean) filterStore.getState().get("filterByStatusQueued"));
        filterQueuedChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the chip has already toggled its checked state.
                // Selected is set to the inverse of that state, and the checked value is written
                // to the store.
                filterQueuedChip.setSelected(!filterQueuedChip.isChecked());
                filterStore.setQueuedFilter(filterQueuedChip.isChecked());
                updateFilterIcon();
            }
        });

        filterUploadedChip = findViewById(Id.chip_status_uploaded);
        filterUploadedChip.setChecked((boolean) filterStore.getState().get("filterByStatusUploaded"));
        filterUploadedChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern as the queued chip, for the uploaded status.
                filterUploadedChip.setSelected(!filterUploadedChip.isChecked());
                filterStore.setUploadedFilter(filterUploadedChip.isChecked());
                updateFilterIcon();
            }
        });

        filterUploadingChip = findViewById(Id.chip_status_uploading);
        filterUploadingChip.setChecked((boolean) filterStore.getState().get("filterByStatusUploading"));
        filterUploadingChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the uploading status.
                filterUploadingChip.setSelected(!filterUploadingChip.isChecked());
                filterStore.setUploadingFilter(filterUploadingChip.isChecked());
                updateFilterIcon();
            }
        });

        filterNoStatusChip = findViewById(Id.chip_status_none);
        filterNoStatusChip.setChecked((boolean) filterStore.getState().get("filterByStatusNoStatus"));
        filterNoStatusChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the no-status filter.
                filterNoStatusChip.setSelected(!filterNoStatusChip.isChecked());
                filterStore.setNoStatusFilter(filterNoStatusChip.isChecked());
                updateFilterIcon();
            }
        });

        filterVideoChip = findViewById(Id.chip_type_video);
        filterVideoChip.setChecked((boolean) filterStore.getState().get("filterByTypeVideo"));
        filterVideoChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the video type.
                filterVideoChip.setSelected(!filterVideoChip.isChecked());
                filterStore.setVideoFilter(filterVideoChip.isChecked());
                updateFilterIcon();
            }
        });

        filterPhotoChip = findViewById(Id.chip_type_photo);
        filterPhotoChip.setChecked((boolean) filterStore.getState().get("filterByTypePhoto"));
        filterPhotoChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the photo type.
                filterPhotoChip.setSelected(!filterPhotoChip.isChecked());
                filterStore.setPhotoFilter(filterPhotoChip.isChecked());
                updateFilterIcon();
            }
        });

        filterNativeChip = findViewById(Id.chip_type_native);
        filterNativeChip.setChecked((boolean) filterStore.getState().get("filterByTypeNative"));
        filterNativeChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the native type.
                filterNativeChip.setSelected(!filterNativeChip.isChecked());
                filterStore.setNativeFilter(filterNativeChip.isChecked());
                updateFilterIcon();
            }
        });

        filterImportedChip = findViewById(Id.chip_type_imported);
        filterImportedChip.setChecked((boolean) filterStore.getState().get("filterByTypeImported"));
        filterImportedChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the imported type.
                filterImportedChip.setSelected(!filterImportedChip.isChecked());
                filterStore.setImportedFilter(filterImportedChip.isChecked());
                updateFilterIcon();
            }
        });

        // Restores the panel and list visibility from the store, so a layout rebuilt after a
        // configuration change keeps the panel open or closed as before.
        filterPanel.setVisibility(filterStore.isPanelVisible() ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(filterStore.isPanelVisible() ? View.GONE : View.VISIBLE);
        listView.setVisibility(filterStore.isPanelVisible() ? View.GONE : View.VISIBLE);
    }




    /**
     * Pads the root view by the system bars' top and bottom insets, leaving left and right at
     * zero. It returns the insets as received, so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View rootView, WindowInsetsCompat windowInsets) {
        Insets insets =
                windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

        // Apply the insets paddings to the view.
        rootView.setPadding(0, insets.top, 0, insets.bottom);

        return windowInsets;
    }

    /**
     * Passes the tapped popup entry's title text to playlistEditor.setStorePrefix and reports the
     * click as handled.
     */
    PopupMenu.OnMenuItemClickListener popupMenuListener  = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            String title = item.getTitle().toString();
            playlistEditor.setStorePrefix(title);
            return true;
        }
    };

    /**
     * Needs filterMenuItem, which is only set in onCreateOptionsMenu; the icon marks whether any
     * filter is active in the store.
     */
    private void updateFilterIcon() {
        filterMenuItem.setIcon(filterStore.isFilterActive() ? Drawable2.ic_filter_active : Drawable2.ic_filter);
    }


    /**
     * Registered on playlistEditor by loadItems. Every callback except onNetworkChanged uses
     * mAdapter directly, so that adapter must exist when these events arrive.
     */
    UploadListener itemListener = new UploadListener()
    {
        @Override
        public void onItemChanged(final UploadItem item)
        {
            // Redraws the rows so a status or progress change on the item becomes visible.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRemoved(final UploadItem item)
        {
            // A removed record is taken out of the adapter. Selection text and storage title are
            // then refreshed to match the shorter list.
            mAdapter.removeItem(item);
            updateSelectionState();
            updateCountTitle();
        }

        @Override
        public void onThumbnailLoaded(final UploadItem item)
        {
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNetworkChanged(boolean connected)
        {
            // A connectivity change rebuilds the whole list, but only when the service is attached
            // and the editor is available.
            if(attached && playlistEditor != null)
            {
                loadItems();
            }
        }

        @Override
        public void onItemAdded(UploadItem item)
        {
            // An added record is added to the adapter and the storage title is refreshed.
            mAdapter.addItem(item);
            updateCountTitle();
        }
    };

    @Override
    protected Callback getDefaultCallbacks()
    {
        // Supplies the activity's callback set to the base class. Messages open a confirmation
        // dialog with the given URL, popups show the error and response texts and ignore
        // requestInProgress, and channel status updates have no effect here.
        return new Callback()
        {
            @Override
            public String getKey()
            {
                return "LuSmartStore";
            }
            @Override
            public void onMessage(String url)
            {
               showConfirmDialog(url);
            }

            @Override
            public void showPopup(boolean requestInProgress, String errorMessage, String responseMessage)
            {
              showErrorDialog(errorMessage, responseMessage);
            }

            @Override
            public void onChannelStatusUpdated(ChannelConfig config)
            {

            }
        };
    }

    @Override
    protected void onServiceBound()
    {
        // The base class runs first; loadItems then relies on playlistEditor being available.
        super.onServiceBound();
        loadItems();
    }

    /**
     * Builds a new adapter each time rather than refreshing the old one. Because mAdapter is
     * replaced, every handler that reads it sees the new list. It also re-registers itemListener,
     * then updates the storage title and the selection text. It calls playlistEditor without a
     * null check, so callers must make sure it is set.
     */
    protected void loadItems()
    {

        mAdapter = new UploadsAdapter(this, Menu2.item_upload, playlistEditor, filterStore.getState());
        mAdapter.addAll(playlistEditor.findItemsByTags(filterStore.getState()));
        listView.setAdapter(mAdapter);
        playlistEditor.setItemListener(itemListener);
        updateCountTitle();
        updateSelectionState();
    }

    public void checkIncomingIntent()
    {
        // The Handler is bound to the calling thread's looper, and the body runs 500 ms later. If
        // playlistEditor is still null then, or the share carries no stream URI, the shared file
        // is ignored.
        new android.os.Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                Intent intent = getIntent();
                String action = intent.getAction();
                String type = intent.getType();
                Logger.d("LuSmartStore", " action  " +action +" type " +type);
                if (Intent.ACTION_SEND.equals(action))
                {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    Logger.d("LuSmartStore", " extraUri  " +uri);
                    // An import that returns false shows the invalid-file dialog.
                    if(playlistEditor != null && uri != null && !playlistEditor.importUri(uri))
                    {
                        showInvalidFileDialog();
                    }
                }
            }
        }, 500);
    }

    /**
     * Needs both the menu item and the adapter. The menu and the service binding can finish in
     * either order, so onCreateOptionsMenu and loadItems both call this, and the second of them
     * fills in the title. The title shows the adapter's total size in MB and the editor's storage
     * size in GB.
     */
    public void updateCountTitle()
    {
        Logger.d("LuSmartStore", "check storage");
        if(countMenuItem != null && mAdapter != null)
            countMenuItem.setTitle(getString(Strings.storage_usage, mAdapter.getTotalSizeMb(), playlistEditor.getStorageSizeGb()));
    }

    /**
     * Non-cancelable, so the user must press OK; the button handler only dismisses the dialog.
     */
    public void showInvalidFileDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadsActivity.this);
        builder.setMessage("Invalid file!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {}
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses countSelected, which counts from the editor's matching items, and mAdapter.getCount()
     * for the total. For example, 2 of 5 gives the selected text and leaves the box unchecked. 5
     * of 5 checks the box and returns early. 0 shows the plain item count in the other colour.
     * mAdapter must not be null.
     */
    public void updateSelectionState()
    {
        if(countSelected(filterStore.getState()) > 0)
        {
            countText.setTextColor(Color.parseColor("#CC6900"));
            countText.setText(getString(Strings.selected_count, countSelected(filterStore.getState()), mAdapter.getCount()));

            if(mAdapter.getCount() == countSelected(filterStore.getState()))
            {
                selectAll.setChecked(true);
                return;
            }
        }
        else
        {
            countText.setTextColor(Color.parseColor("#BABABA"));
            countText.setText(getString(Strings.item_count, mAdapter.getCount()));
        }
        // Reached whenever the selection is not complete, including no selection at all.
        selectAll.setChecked(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the file picker started from the add menu item.
        if (requestCode == 1)
        {
            Analytics.getInstance().trackFilePickerResult();
            if(playlistEditor != null)
            {
                // The session opened with resumeSession when the picker launched is closed whether
                // the user picked files or cancelled.
                playlistEditor.closeSession();
                if (resultCode == Activity.RESULT_OK)
                {
                    ClipData clipData = data.getClipData();
                    // Multiple picks arrive as ClipData and a single pick as getData. Each URI
                    // that fails to import opens its own invalid-file dialog, so several bad files
                    // give several dialogs.
                    if (clipData != null)
                    {
                        for (int i = 0; i < clipData.getItemCount(); i++)
                        {
                            Uri extraUri = clipData.getItemAt(i).getUri();
                            if (extraUri != null && !playlistEditor.importUri(extraUri))
                            {
                                showInvalidFileDialog();
                            }

                            Logger.d("LuSmartStore", " extraUri  " +extraUri);
                        }
                    }
                    else
                    {
                        Uri uris=data.getData();
                        Logger.d("LuSmartStore", " extraUri  " +uris);
                        if(uris != null && !playlistEditor.importUri(uris))
                        {
                            showInvalidFileDialog();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the filter panel is open, Back closes it through the close button's handler, which
        // also reloads the list, instead of leaving the activity.
        if (filterPanel.getVisibility() == View.VISIBLE) {
            closeFilterButton.callOnClick();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
         super.onConfigurationChanged(newConfig);
        // Re-inflating replaces all views, so the insets listener is attached again to the new
        // root, and the new ListView gets an adapter through loadItems.
        initViews();
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(Id.root_layout),
                (rootView, windowInsets) -> applyWindowInsets(rootView, windowInsets));

        if(attached && playlistEditor != null)
        {
            loadItems();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The store is shared, so both the panel flag and the filters are cleared before initViews
        // reads them; each launch opens with the list shown and default filters.
        filterStore.setPanelVisible(false);
        filterStore.reset();
        initViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Strings.uploads_title);
        checkIncomingIntent();

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(Id.root_layout),
                (rootView, windowInsets) -> applyWindowInsets(rootView, windowInsets));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.d("LuSmartStore", "on create option Menu");
        // Picks the landscape or portrait menu from the current orientation.
        getMenuInflater().inflate(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Dimen.menu_uploads_land : Dimen.menu_uploads, menu);
        countMenuItem = menu.findItem(Id.menu_storage);
        filterMenuItem = menu.findItem(Id.menu_filter);
        super.onCreateOptionsMenu(menu);
        // When the editor is already available, the storage title is filled in at once; otherwise
        // loadItems fills it in later.
        if (playlistEditor != null)
        {
            updateCountTitle();
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(playlistEditor == null)
            return;

        // Clears the checked flag on each item the current filter state matches. Items the filter
        // excludes keep whatever flag they had.
        List<UploadItem> items = new ArrayList<>(playlistEditor.findItemsByTags(filterStore.getState()));
        for (UploadItem item : items)
        {
            if (item != null)
            {
                item.setChecked(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.d("LuSmartStore", "menu click= " +item.getItemId());

        if (item.getItemId() == android.R.id.home)
        {
            // Up resets the shared store before going back, so it discards filters and closes the
            // panel instead of only closing the panel as Back does.
            filterStore.setPanelVisible(false);
            filterStore.reset();
            onBackPressed();
            return true;
        }
        else if (item.getItemId() == Id.menu_add )
        {
            // Opens the system content picker with multiple selection allowed, local content only,
            // and image or video MIME types; the result returns to onActivityResult with code 1.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);

            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});

            startActivityForResult(i, 1);
            // Called right after launching the picker; onActivityResult closes this session when
            // the result arrives.
            if(playlistEditor != null)
            {
                playlistEditor.resumeSession();
            }
            return true;
        }
        else if (item.getItemId() == Id.menu_filter )
        {
            // Toggles the panel in the store, then sets the three views and the menu check mark
            // from the new value, so the views stay opposite to the panel.
            filterStore.setPanelVisible(!filterStore.isPanelVisible());
            contentLayout.setVisibility(filterStore.isPanelVisible() ? View.GONE : View.VISIBLE);
            listView.setVisibility(filterStore.isPanelVisible() ? View.GONE : View.VISIBLE);
            filterPanel.setVisibility(filterStore.isPanelVisible() ? View.VISIBLE : View.GONE);
            filterMenuItem.setChecked(filterStore.isPanelVisible());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Redraws rows on return to the foreground, for example after the picker, if a list was
        // already loaded.
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override protected void onStop() {
        super.onStop();
    }
}
