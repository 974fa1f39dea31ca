/*
 * Shows one upload item in a two-tab pager and acts on it from the action bar. onCreate reads the
 * item id from the intent and builds the pager, but the record itself arrives only in
 * onServiceReady. At that point every registered RecordObserver receives the record, and this
 * screen becomes the service's item listener. Observers that register later get the record at once
 * through addObserver, so the order of fragment start and service binding does not matter. Item
 * callbacks from the service keep the upload/cancel icon and the observers current, and removal of
 * the shown item closes the screen.
 */
package com.lu.smartHD.filesmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.lu.smartHD.customs.SlidingTabLayout;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import app.metadata.IntentFactory;
import app.player.FullPlayer;
import app.ui.Color2;
import app.ui.Id;
import app.ui.Menu2;
import app.ui.Dimen;
import app.ui.SmartBaseActivity;
import app.ui.Strings;
import app.ui.Style;
import app.upload.UploadItem;
import app.upload.UploadListener;
import app.analytics.Analytics;
import app.log.Logger;

/**
 * The service pushes item changes, removals and network state through UploadListener; only changes
 * and removals of the shown item have any effect here.
 */
public class FileDetailsActivity extends SmartBaseActivity implements UploadListener {

    /**
     * Item id from the "uploadId" extra; a missing extra gives 0, which is then looked up like any
     * other id.
     */
    private long fileId;
    FilePagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Null until onServiceReady finds the record.
     */
    UploadItem currentFile;
    /**
     * Upload/cancel action item; null until onCreateOptionsMenu runs, which may happen before or
     * after the record arrives.
     */
    MenuItem actionMenuItem;
    /**
     * Raw set of RecordObserver instances, so adding the same fragment twice keeps one entry. It
     * is created in onCreate, before any fragment's onStart can call addObserver.
     */
    HashSet observers;

    /**
     * Inflates the layout, then sets the adapter with two titles from string resources on the
     * pager and attaches the sliding tab strip to that pager.
     */
    private void setupViews() {
        setContentView(Menu2.c);

        pagerAdapter = new FilePagerAdapter(getSupportFragmentManager(), getString(Strings.b0), getString(Strings.r0));
        viewPager = (ViewPager) findViewById(Id.U0);
        viewPager.setAdapter(pagerAdapter);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(Id.M1);


        slidingTabLayout.setViewPager(viewPager);

        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(Color2.b));
    }

    /**
     * Shows the cancel icon while the item is pending and the upload icon otherwise. It reads
     * currentFile, so callers either check it first or are on a path where the record is already
     * loaded.
     */
    private void updateMenuIcon() {
        if (actionMenuItem != null) {
            actionMenuItem.setIcon(currentFile.isPending() ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.ic_menu_upload);
        }
    }


    @Override
    protected void onServiceReady() {
        Logger.info("FileDetails", "sdk bound ");
        currentFile = service.findItemById(fileId);
        if (currentFile == null) {
            Logger.info("FileDetails", "file not found in db " + fileId);
            Toast.makeText(this, "File not found", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Logger.debug("FileDetails", currentFile.getPath());
            Iterator iterator = this.observers.iterator();

            while(iterator.hasNext()) {
                FileDetailsActivity.RecordObserver observer = (FileDetailsActivity.RecordObserver)iterator.next();
                Logger.info("FileDetails", "observer onrecord available:" + observer.hashCode());
                observer.onRecordAvailable(this.currentFile, this.service);
            }

            // Subscribing only after the observers received the record means no change event
            // reaches an observer before its onRecordAvailable.
            service.setItemListener(this);

            // Covers the case where the menu was created before the record arrived.
            if (actionMenuItem != null) {
                updateMenuIcon();
            }
        }
    }

    /**
     * If the record is already loaded, it is delivered right away, so a fragment that starts after
     * onServiceReady still gets it.
     */
    public void addObserver(FileDetailsActivity.RecordObserver observer) {
        Logger.info("FileDetails", "set observer:" + observer.hashCode());
        this.observers.add(observer);
        if (this.currentFile != null) {
            observer.onRecordAvailable(this.currentFile, this.service);
        }

    }

    @Override
    public void onNetworkChanged(boolean available) {

    }

    @Override
    public void onItemChanged(UploadItem upload) {
        if (upload.equals(currentFile)) {
            updateMenuIcon();

            Iterator iterator = this.observers.iterator();

            while(iterator.hasNext()) {
                FileDetailsActivity.RecordObserver observer = (FileDetailsActivity.RecordObserver)iterator.next();
                observer.onRecordRefresh();
            }
        }

    }

    /**
     * A pending item gets only a notice whose single button dismisses. Any other item gets a
     * confirmation: the positive button deletes the item through the service and closes the
     * screen, and the negative button only dismisses.
     */
    public void showDeleteDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this, Style.a);



        if (currentFile.isPending()) {
            // 2. Chain together various setter methods to set the dialog characteristics
            builder
                    .setTitle(Strings.T)
                    .setMessage(Strings.S);

            builder.setPositiveButton(Strings.v0, null);
        } else {
            builder
                    .setTitle(Strings.R)
                    .setMessage(getString(Strings.O,  currentFile.getFileName()));
            // Set up the buttons
            builder.setPositiveButton(Strings.S0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes only while a service reference exists; the screen closes either way.
                    if (service != null) service.deleteItem(currentFile);
                    FileDetailsActivity.this.finish();
                }
            });

            builder.setNegativeButton(Strings.t0, null);
        }



        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onItemRemoved(UploadItem upload) {
        // The upload manager reports a removed file here. Closes the screen when the shown file is
        // removed by any path, not only by the dialog.
        if (currentFile.equals(upload)) {
            // dismiss current activity
            finish();
        }
    }

    @Override
    public void onItemAdded(UploadItem upload) {
    }

    @Override
    public void onThumbnailLoaded(UploadItem upload) {
    }

    public void removeObserver(FileDetailsActivity.RecordObserver observer) {
        Logger.info("FileDetails", "delete observer:" + observer.hashCode());
        this.observers.remove(observer);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String name = getIntent().getStringExtra("uploadname");
        fileId = getIntent().getLongExtra("uploadId", 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(name);

        this.observers = new HashSet();

        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug("FileDetails", "on create option Menu");
        getMenuInflater().inflate(Dimen.c, menu);

        actionMenuItem = menu.findItem(Id.f);

        if (currentFile != null) {
            updateMenuIcon();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // The same item cancels a pending file or starts its upload; the icon follows the
        // resulting state.
        if (item.getItemId() == Id.f) {
            if (service != null) {
                if (currentFile.isPending()) {
                    service.cancelItem(currentFile);
                    // Cancelling puts the upload icon back at once.
                    actionMenuItem.setIcon(android.R.drawable.ic_menu_upload);
                } else {
                    // The icon changes to cancel only when the service reports the upload as
                    // started.
                    if (service.startUpload(currentFile)) {
                        Analytics.getInstance().startTracking();
                        actionMenuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                    } else {
                        actionMenuItem.setIcon(android.R.drawable.ic_menu_upload);
                    }

                }

            }
            return true;
        }

        if (item.getItemId() == Id.e) {
            if (service != null) {

                // Builds a content URI through FileProvider for the item's file path and asks
                // IntentFactory for an intent to open it. Nothing is started when no intent is
                // returned, but tracking is stopped in both cases.
                Uri mediaURI = FileProvider.getUriForFile(this, "com.lu.fileprovider", new File(currentFile.getPath()));

                Logger.info("FileDetails", "contentURI:" + mediaURI);

                Intent intent = IntentFactory.createIntent(this, mediaURI);
                if (intent != null) {
                    startActivity(intent);
                }
                Analytics.getInstance().stopTracking();
            }

            return true;
        }

        if (item.getItemId() == Id.d) {
            if (service != null) {
                showDeleteDialog();
            }

            return true;
        }

        return true;
    }

    /**
     * Callbacks for the tab fragments: onRecordAvailable hands over the record and the service,
     * and onRecordRefresh signals that the shown record changed.
     */
    public interface RecordObserver {
        void onRecordRefresh();

        void onRecordAvailable(UploadItem file, FullPlayer service);
    }
}
