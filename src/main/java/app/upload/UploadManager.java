/*
 * Keeps the list of local recordings and imported files, queues them for upload through the core's
 * python control, and reports each change to a listener. The constructor loads every record from
 * FilesDbHelper once. It rebuilds the waiting queue from the stored statuses. The forwarding flag
 * marks a transfer in progress: startUpload either starts a transfer at once or appends to the
 * queue. When a transfer finishes, onUpdateCommand or finishUpload leads to completeUpload, which
 * schedules processQueue to pop the next item. A single worker thread runs transfers, thumbnail
 * loading and imports, while listener callbacks are posted to the core's handler. findItemsByTags
 * filters and sorts the records for display.
 */
package app.upload;

import app.db.FilesDbHelper;

import app.camera.VideoFormat;
import app.metadata.IntentFactory;
import app.metadata.MetadataCreator;
import app.metadata.FileUtils;
import app.player.PlaylistEditor;
import app.log.Logger;

import com.lu.smartHD.sdk.service.LiveUSdkService;
import com.lu.smartHD.sdk.service.RecordingMode;
import com.lu.smartHD.sdk.service.SmartManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UploadManager implements PlaylistEditor {
    private final String tag = "UploadManager";
    /**
     * Waiting items, with the head taken next by processQueue. pop, add and remove run under a
     * lock on this list; size and iteration in getCount are not locked.
     */
    LinkedList queue;

    /**
     * Default filter set for findItemsByTags when the caller passes null. Every key read there
     * must exist, because each value is unboxed from Boolean.
     */
    private HashMap filters;
    private String folder = VideoFormat.DEFAULT;
    /**
     * Prefix passed to FileUtils.createImportFile for imported files; it starts empty until
     * setStorePrefix is called.
     */
    private String destinationPath = "";
    private int storageSizeGb = 0;
    private int totalSize = 0;
    private SmartManager core;
    private FilesDbHelper recordStore;
    /**
     * Records loaded from the database in the constructor, then kept in step by addRecord and
     * deleteItem. Lookups by path or id scan this list linearly.
     */
    private List records;
    /**
     * Record of the transfer in progress or the active item registered by addRecord; finishUpload
     * and cancelItem clear it.
     */
    private UploadItem currentRecord = null;
    private WorkerThread backgroundThread = null;
    private UploadListener listener;
    private MetadataCreator metadataWriter;
    private LiveUSdkService sdkService;
    /**
     * True while a transfer is running; startUpload queues new items instead of starting them
     * while it is set.
     */
    private boolean forwarding;

    public UploadManager(SmartManager core, LiveUSdkService sdkService) {
        this.backgroundThread = new WorkerThread();

        this.core = core;
        this.sdkService = sdkService;

        metadataWriter = new MetadataCreator(sdkService.getBaseContext(), sdkService);
        recordStore = new FilesDbHelper(sdkService);
        // Read once; later database changes made outside this class are not seen here.
        records = recordStore.getFiles();

        queue = new LinkedList();
        // Fill upload queue: queued items at the end, uploading items in front
        for (Object o : records){
            UploadItem record = (UploadItem) o;
            totalSize += record.getTotalBytes();
            // Status 1 goes to the tail and status 0 to the head, so stored records A(1), B(0),
            // C(1) give the queue order B, A, C: after add A it is [A], push B gives [B, A], and
            // add C gives [B, A, C]. Other statuses are not queued.
            if (record.getStatus() == 1){
                queue.add(record);
            } else if (record.getStatus() == 0){
                queue.push(record);
            }
        }

        // Storage size is sampled once at construction and returned unchanged by getStorageSizeGb.
        storageSizeGb = FileUtils.getTotalStorageGb();

        // filling initial filters
        initFilters();
    }

    /**
     * The match is case-sensitive, so a path ending in ".3GP" is not converted.
     */
    private boolean needsConversion(UploadItem record, File file) {
        // an existing .3gp file gets renamed to .mp4
        return file.exists() && record.getPath().endsWith(".3gp");
    }

    /**
     * The queue is sent as one comma-joined string of file names, and nothing is sent while the
     * python control is null.
     */
    private void sendQueueUpdate() {
        if (core.getPythonControl() != null) {
            final String queue = joinQueueIds();
            core.getPythonControl().setFilesUploadQueue(queue);
        }
    }

    /**
     * Listener callbacks run on the core handler's thread, never on the caller's; with no listener
     * the call does nothing.
     */
    private void notifyThumbnailLoaded(final UploadItem item) {
        if (listener != null) {
            core.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onThumbnailLoaded(item);
                }
            });
        }
    }

    /**
     * Unlike the listener callback, the count update runs directly on the calling thread and even
     * when no listener is set.
     */
    private void notifyRecordAdded(final UploadItem record) {
        if (listener != null) {
            core.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemAdded(record);
                }
            });
        }
        core.getHandler().updateCount(getCount());
    }

    private void notifyRecordChanged(final UploadItem record) {
        if (listener != null) {
            core.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemChanged(record);
                }
            });
        }
        core.getHandler().updateCount(getCount());
    }

    private void notifyRecordRemoved(final UploadItem record) {
        if (listener != null) {
            core.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemRemoved(record);
                }
            });
        }
        core.getHandler().updateCount(getCount());
    }

    /**
     * Same callback as notifyRecordChanged, plus a log line carrying the new status.
     */
    private void notifyStateChanged(final UploadItem record) {
        Logger.info(tag, "Notifying UI about state change for file: " + record.getFileName() + " with state: " + record.getStatus());
        if (listener != null) {
            core.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemChanged(record);
                }
            });
        }
        core.getHandler().updateCount(getCount());
    }

    private void notifyCountChanged(){
        core.getHandler().updateCount(getCount());
    }

    /**
     * Reports the forwarding flag as read when the posted job runs, not when it was posted.
     */
    private void notifyNetworkChanged(){
        if (listener != null) {
            core.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onNetworkChanged(forwarding);
                }
            });
        }
    }

    /**
     * Ends a transfer: it clears forwarding, schedules the next queue item, then converts and
     * persists the finished record.
     */
    private void completeUpload(final UploadItem record) {
        setForwarding(false);

        // The next queue check is scheduled before the bookkeeping below and runs 800 ms later on
        // the worker thread.
        backgroundThread.postDelayed(new Runnable() {
            public void run() {
                processQueue();
            }
        }, 800);

        notifyRecordChanged(record);

        File file = new File(record.getPath());

        // set upload item: inactive
        record.setActive(false);
        // Only a .3gp file that still exists is renamed, and only then does the status change to
        // 2, the value findItemsByTags treats as uploaded.
        boolean converted = needsConversion(record, file);
        if (converted) {
            finalizeFile(record, file);
            record.setStatus(2);
        }

        // Every completed record takes its title from the core config name, whether it was
        // converted or not.
        record.setTitle(core.getConfig().getName());

        recordStore.updateFile(record);

        // The extra state notification is sent only when conversion changed the path and status.
        if (converted) {
            notifyStateChanged(record);
        }
    }

    /**
     * The media scanner is told about the .3gp path before the rename.
     */
    private void finalizeFile(UploadItem record, File file) {
        MediaScannerConnection.scanFile(core.getContext(), new String[]{record.getPath()}, null, null);
        // If the rename fails, the record keeps its .3gp path and name, so it still points at the
        // file on disk.
        if (!file.renameTo(new File(toMp4Path(record.getPath())))) {
            Logger.warning(tag, "Could not rename file: " + record.getPath());
            return;
        }
        record.setPath(toMp4Path(record.getPath()));
        record.setFileName(toMp4Path(record.getFileName()));
    }

    /**
     * Cuts at the last ".3gp" and drops everything after it, so "/x/clip.3gp" becomes
     * "/x/clip.mp4". A path without ".3gp" is returned as is.
     */
    private String toMp4Path(String path) {
        int atExt = path.lastIndexOf(".3gp");
        if (atExt == -1) {
            // no .3gp extension, keep the path
            return path;
        }
        String justPath = path.substring(0, atExt);
        return justPath + ".mp4";
    }

    private void startTransfer(final UploadItem item){
        // currentRecord and the forwarding flag are set at once on the calling thread, so an
        // item selected next is queued; the metadata writing happens later on the worker thread.
        currentRecord = item;
        setForwarding(true);
        backgroundThread.post(new Runnable() {
            public void run() {
                Logger.debug(tag, "request transfer file:" + item.getPath());
                // Metadata is written only when the service has a "Metadata" key, and the writer
                // is active just for the write.
                if (sdkService.hasKey("Metadata")) {
                    metadataWriter.setItem(item);
                    metadataWriter.setActive(true);
                    // The quality setting defaults to "1" and is parsed as an int, so a
                    // non-numeric value throws NumberFormatException on the worker thread before
                    // the transfer is requested.
                    int bitrate = item.getStorage().getBitrateFor(Integer.parseInt(sdkService.getSettingOrDefault("recordquality", "1")));
                    metadataWriter.setBitrate(bitrate);
                    metadataWriter.write(sdkService, item.getRequest());
                    metadataWriter.setActive(false);
                }
                // With no python control, no transfer is requested, but forwarding stays true and
                // the notifications still go out.
                if (core.getPythonControl() != null) {
                    core.getPythonControl().requestFileTransfer(item.getPath());
                }
                notifyNetworkChanged();
                notifyCountChanged();
                sendQueueUpdate();
            }
        });
    }

    /**
     * With these defaults, findItemsByTags returns all records newest first, because every status
     * and type flag is false.
     */
    private void initFilters(){
        // filling initial filters
        filters = new HashMap();


        // sort
        filters.put("sortAlphabeticallyAsc", false);
        filters.put("sortAlphabeticallyDesc", false);
        filters.put("sortByDateAsc", false);
        filters.put("sortByDateDesc", true);

        // filter by
        filters.put("filterByStatusQueued",false);
        filters.put("filterByStatusUploaded", false);
        filters.put("filterByStatusUploading", false);
        filters.put("filterByStatusNoStatus", false);

        // filter by type
        // source
        filters.put("filterByTypeVideo", false);
        filters.put("filterByTypePhoto", false);

        // upload forwarding type
        filters.put("filterByTypeNative", false);
        filters.put("filterByTypeImported", false);
    }

    /**
     * Writes a lossless PNG; the quality argument has no effect for PNG. Errors are only logged,
     * so the caller still keeps the bitmap in memory.
     */
    private void saveThumbnail(Bitmap bitmap, String path) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(path);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            Logger.warning("TAG", "Error saving image file: " + e.getMessage());
        } catch (IOException e) {
            Logger.warning("TAG", "Error saving image file: " + e.getMessage());
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    Logger.warning("TAG", "Error closing image file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Joins file names in queue order, so a queue holding b.mp4 then a.mp4 gives "b.mp4,a.mp4" and
     * an empty queue gives "". The lock keeps the list stable while it is iterated.
     */
    private String joinQueueIds() {
        boolean first = true;
        String queue = "";
        synchronized (this.queue) {
            for (Object item : this.queue){
                queue += (first ? "" : ",") + ((UploadItem) item).getFileName();
                first = false;
            }
        }
        return queue;
    }

    /**
     * Turns off the service's forwarding mode only in LIVE_AND_STORE mode when the
     * "uploadLiveSessions" setting is exactly "2"; otherwise it does nothing.
     */
    private void updateLiveSessionStatus() {
        if (sdkService.getRecordingMode().
                equals(RecordingMode.LIVE_AND_STORE) && sdkService.getString("uploadLiveSessions").
                equals("2")){
            sdkService.setForwardingMode(false);
            Logger.error(tag,"changeLsStatus: " + core.isForwardingMode());
        }
    }

    /**
     * Takes the next waiting item and either starts its transfer or, for an active item, only
     * marks forwarding.
     */
    private void processQueue(){
        Logger.debug(tag,"Check queue for upload");
        final UploadItem item;
        synchronized (queue) {
            // The empty check and pop run under one lock so two callers cannot pop the same item.
            item = queue.isEmpty() ? null : (UploadItem) queue.pop();
        }
        // An empty queue ends forwarding, so new uploads start at once instead of queueing.
        if (item == null) {
            setForwarding(false);
            notifyNetworkChanged();
            return;
        }
        Logger.info(tag, "Popped new element " +
                "from queue: " + item.getPath());
        // Status 0 is the value findItemsByTags treats as uploading.
        item.setStatus(0);
        if (item.isActive()){
            // active item: only mark as forwarding, no transfer is started here
            item.setActive(false);
            this.setForwarding(true);
        } else {
            startTransfer(item);
        }
    }

    // PlaylistEditor Interface

    @Override
    public void loadThumbnail(final UploadItem item) {
        // The thumbnail-requested flag keeps a second call from posting another thumbnail job for the same
        // item.
        if (item.isThumbnailRequested()) {
            return;
        }
        item.setThumbnailRequested(true);
        backgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // A thumbnail file left by an earlier run is decoded instead of being generated
                // again.
                String thumbnail = item.getThumbnailPath();
                if (new File(thumbnail).exists()) {
                    item.setThumbnail(BitmapFactory.decodeFile(thumbnail));
                } else {
                    String props = item.getPath();
                    Bitmap bitmap = null;
                    // Images are scaled to 80 by 80, and videos use the mini thumbnail kind from
                    // the media framework.
                    if (item.isImage()) {
                        Bitmap img = BitmapFactory.decodeFile(props);
                        bitmap = ThumbnailUtils.extractThumbnail(img, 80, 80);
                    } else {
                        bitmap = ThumbnailUtils.createVideoThumbnail(props,
                                MediaStore.Images.Thumbnails.MINI_KIND);
                    }
                    // If no bitmap could be made, nothing is saved and the item keeps no
                    // thumbnail. The requested flag stays set, so no retry happens.
                    if (bitmap != null) {
                        saveThumbnail(bitmap, thumbnail);
                        item.setThumbnail(bitmap);
                    }
                }
                // The listener is told in every case, including when no thumbnail was produced.
                notifyThumbnailLoaded(item);
            }
        });
    }

    /**
     * The result of copyFromUri is not consulted, so true means only that a file path could be
     * resolved from the URI.
     */
    @Override
    public boolean importUri(Uri extraUri) {
        Logger.debug(tag, " extraUri  " + extraUri);
        String selectedImagePath = IntentFactory.getPathFromUri(core.getContext(),extraUri);
        Logger.debug(tag, " selectedImagePath  " + selectedImagePath);
        if (selectedImagePath != null) {
            copyFromUri(extraUri, selectedImagePath);
            return true;
        }
        return false;
    }

    /**
     * Returns the first record whose path equals filePath exactly, or null; used by
     * onUpdateCommand, finishUpload and deleteByPath.
     */
    public UploadItem getRecordByPath(final String filePath) {
        for(int i=0;i<records.size();i++){
            if(((UploadItem) records.get(i)).getPath().equals(filePath)){
                return (UploadItem) records.get(i);
            }
        }
        return null;
    }

    /**
     * Only stores the prefix; items imported earlier keep the paths they were given.
     */
    @Override
    public void setStorePrefix(String title) {
        destinationPath = title;
    }

    /**
     * Same lookup as getRecordByPath: the first exact path match in records, or null.
     */
    public UploadItem findRecordByPath(final String filePath) {
        for (Object mObject : records) {
            if (((UploadItem) mObject).getPath().equals(filePath)) {
                return (UploadItem) mObject;
            }
        }
        return null;
    }

    /**
     * pos indexes VideoFormat.values(), so a value outside that range throws
     * ArrayIndexOutOfBoundsException. If the storage does not change, nothing is moved, scanned or
     * saved.
     */
    @Override
    public void setItemStorage(UploadItem item, int pos) {
        VideoFormat newStorage = VideoFormat.values()[pos];
        if (item.getStorage() == newStorage) {
            return;
        }
        String oldPath = item.getPath();
        item.moveToStorage(newStorage);
        // rescan both the old and the new location
        MediaScannerConnection.scanFile(core.getContext(), new String[] {
                oldPath,
                item.getPath()
        }, null, null);
        recordStore.updateFile(item);
    }

    @Override
    public String getStorePrefix() {
        return destinationPath;
    }

    /**
     * Runs processQueue at once on the calling thread, not after the 800 ms worker delay.
     */
    public void triggerQueueCheck() {
        processQueue();
    }


    /**
     * Stops or dequeues one item and records it as finished or never uploaded.
     */
    @Override
    public void cancelItem(UploadItem item) {
            Logger.info(tag, "Canceling transfer for file: " + item.getFileName());
            // A pending item is the one being transferred, so the upload is cancelled and the next
            // queue item is picked 800 ms later. A waiting item is just taken out of the queue.
            if (item.isPending()) {
                // cancel the current transfer
                core.getPythonControl().cancelUpload();
                currentRecord = null;

                backgroundThread.postDelayed(new Runnable() {
                    public void run() {
                        processQueue();
                    }
                }, 800);
            } else {
                synchronized (queue) {
                    queue.remove(item);
                }
            }
            // An item updated at least once gets status 2 (uploaded); otherwise it gets 3, which
            // findItemsByTags treats as no status.
            item.setStatus(
                    item.getLastUpdated() != 0 ? 2 : 3);
            item.setActive(false);
            File file = new File(item.getPath());
            // A cancelled .3gp file is renamed to .mp4 like a completed one, but its status stays
            // as set above.
            if (needsConversion(item, file)) {
                finalizeFile(item, file);
            }
            recordStore.updateFile(item);
            notifyStateChanged(item);
            sendQueueUpdate();
            updateLiveSessionStatus();
    }

    /**
     * The transfer in progress is treated as finished, which also schedules the next queue item.
     */
    public void onCoreStateChanged() {
        Logger.debug(tag, "UploadManager notified of Core state change");
        if (currentRecord != null) {
            finishUpload(currentRecord.getPath());
            Logger.debug(tag, "UploadManager stopped file transfer " +
                    "because Core state changed");
        }
    }

    /**
     * quitSafely runs messages already due and drops future ones, so an 800 ms queue check posted
     * just before is lost. A failing release is rethrown unchecked.
     */
    public void shutdown() {
        backgroundThread.quitSafely();
        try{
            metadataWriter.release();
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks every pending or queued record as 2 or 3 by the same last-updated rule as cancelItem.
     * It changes only statuses; the queue list keeps its entries.
     */
    public void stopAll() {
        if (forwarding) {
            setForwarding(false);
        }
        for (Object mObject : records) {
            UploadItem item = (UploadItem) mObject;
            if (item.isPending() || item.getStatus() == 1) {
                item.setStatus(
                        item.getLastUpdated() != 0 ? 2 : 3);
            }
        }
        notifyNetworkChanged();
        notifyCountChanged();
        sendQueueUpdate();
    }

    /**
     * Pending records plus waiting items; with one pending record and two queued, the count is 3.
     */
    @Override
    public int getCount() {
        int pending = 0;
        for(Object o: records){
            UploadItem record = (UploadItem) o;
            if (record.isPending()) {
                pending++;
            }
        }
        return pending + queue.size();
    }

    @Override
    public void setItemListener(UploadListener stateListener) {
        listener = stateListener;
    }

    @Override
    public void saveRecord(UploadItem record){
        recordStore.updateFile(record);
    }

    /**
     * Linear scan by id; null if no record matches.
     */
    @Override
    public UploadItem findItemById(long id) {
        for (Object o : records) {
            UploadItem item = (UploadItem) o;
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Parses a space-separated progress line and finishes the upload when the state reports
     * completion.
     */
    public void onUpdateCommand(String echo) {
        Logger.debug(tag, "on Update cmd Recv "+echo);
        // Token 0 is ignored, then come path, state, progress and total. For example, "cmd
        // /p/a.mp4 uploading 5000 10000" gives progress 5000 of 10000. Fewer than five tokens
        // throws ArrayIndexOutOfBoundsException, and non-numeric numbers throw
        // NumberFormatException.
        String[] args = echo.split(" ");
        String filepath = args[1];
        String state = args[2];
        long progress = Long.parseLong(args[3]);
        long total = Long.parseLong(args[4]);
        UploadItem current = getRecordByPath(filepath);
        if (current != null) {
            // Progress of 1000 or less, and progress for a record that is not pending, is dropped.
            // The last argument is the viewer count plus bytes sent.
            if (current.isPending() && progress > 1000) {
                current.updateProgress(state, progress, total, sdkService.getViewerCount()
                        + sdkService.getBytesSent());
                notifyStateChanged(current);
            }
        }
        // Completion is matched as a substring of the state and is handled even when no record has
        // that path.
        if (state.contains("uploadComplete")) {
            finishUpload(filepath);
        }
    }

    /**
     * Resets the record, completes it and saves it again, then clears currentRecord.
     */
    public void finishUpload(String filePath) {
        UploadItem current = getRecordByPath(filePath);
        if (current != null) {
            current.reset();
            completeUpload(current);
            recordStore.updateFile(current);
            currentRecord = null;
        }

        // Runs even when no record matched the path.
        updateLiveSessionStatus();
    }

    /**
     * remove Item from records and remove file if necessary
     * @param item element to be removed
     * @return bool success of failure
     */
    @Override
    public boolean deleteItem(UploadItem item){
        Logger.debug(tag,"delete File "+item.getPath());
        // A pending item cannot be deleted; the caller gets false and nothing changes.
        if (!item.isPending()) {
            synchronized (queue) {
                queue.remove(item);
            }

            File video = new File(item.getPath());
            // The media file is deleted without an existence check. A failed delete is ignored,
            // and the record is removed anyway.
            video.delete();
            File frames = new File(item.getThumbnailPath());
            if (frames.exists()) {
                frames.delete();
            }
            File xml = new File(item.getActiveXmlPath());
            if (xml.exists()) {
                xml.delete();
            }

            records.remove(item);
            recordStore.removeFile(item);

            // Rescanning the deleted paths lets the media store drop its entries for them.
            MediaScannerConnection.scanFile(core.getContext(), new String[] {
                    item.getPath(),
                    item.getThumbnailPath()
            }, null, null);

            notifyRecordRemoved(item);
            notifyCountChanged();
            sendQueueUpdate();

            if (item.isPending()) {
                processQueue();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a filtered, sorted read-only view built from records, using the default flags when
     * filters is null.
     */
    @Override
    public List findItemsByTags(HashMap filters) {
        /*
        if filters null we use defaults
         */
        if(filters==null){
            filters = this.filters;
        }

        /*
          filter:
           - status
           - type 
         */
        List tmpRecords = new ArrayList();
        List statuses = new ArrayList();

        // Status flags map to codes: uploading 0, uploaded 2, queued 1, no status 3. Several set
        // flags are combined, so any matching status passes.
        if((boolean)filters.get("filterByStatusUploading")){
            statuses.add(0);
        }
        if((boolean)filters.get("filterByStatusUploaded")){
            statuses.add(2);
        }
        if((boolean)filters.get("filterByStatusQueued")){
            statuses.add(1);
        }
        if((boolean)filters.get("filterByStatusNoStatus")){
            statuses.add(3);
        }

        for(int i=0;i<records.size();i++){
            UploadItem tmpRecord = (UploadItem) records.get(i);

            // if statuses is empty assume all statuses apply
            if(statuses.size()==0 || statuses.contains(tmpRecord.getStatus())){
                tmpRecords.add(tmpRecord);
            }
        }
             List tmpRecords2 = new ArrayList();
        // filter by type:

        for(int i=0;i<tmpRecords.size();i++){
            // When any type flag is set, a record passes if it matches at least one set flag:
            // imported when its upload URL ends in "importedFile", native otherwise, photo when
            // isImage, video when not. With only the photo flag set, a video is skipped at the
            // video check below.
            UploadItem tmpRecord = (UploadItem) tmpRecords.get(i);

            // if all false that means no filter
            if((boolean)filters.get("filterByTypeImported")
                    || (boolean)filters.get("filterByTypeNative")
                    || (boolean)filters.get("filterByTypePhoto")
                    || (boolean)filters.get("filterByTypeVideo")
                    ){

                // filter by type source:
                if((boolean)filters.get("filterByTypeImported")){
                    if(tmpRecord.getUploadUrl().endsWith("importedFile") && !tmpRecords2.contains(tmpRecord)){
                        tmpRecords2.add(tmpRecord);
                    }

                }
                if((boolean)filters.get("filterByTypeNative")){
                    if(!tmpRecord.getUploadUrl().endsWith("importedFile") && !tmpRecords2.contains(tmpRecord)){
                        tmpRecords2.add(tmpRecord);
                    }
                }

                // filter by type (video/image)
                if((boolean)filters.get("filterByTypePhoto")){
                    if(tmpRecord.isImage() && !tmpRecords2.contains(tmpRecord)){
                        tmpRecords2.add(tmpRecord);
                    }
                }
                // A video that passes the video flag is the only case that falls through to the
                // shared add below; the contains checks keep a record from being added twice.
                if(!(boolean)filters.get("filterByTypeVideo")
                        || tmpRecord.isImage() || tmpRecords2.contains(tmpRecord)){
                    continue;
                }

            }
            // Reached directly when no type flag is set, so every status-matched record is kept.
            tmpRecords2.add(tmpRecord);
        }
            // sort:
        if ((boolean) filters.get("sortAlphabeticallyAsc")) {
            // Only the first true sort flag applies, in the order name ascending, name descending,
            // date ascending, date descending. With none set, records keep their stored order.
            Collections.sort(tmpRecords2, new Comparator() {
                public int compareByName(UploadItem a, UploadItem b) {
                    return a.getFileName().compareTo(b.getFileName());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName((UploadItem) o1, (UploadItem) o2);
                }
            });
        } else if ((boolean) filters.get("sortAlphabeticallyDesc")) {

            Collections.sort(tmpRecords2, new Comparator() {
                public int compareByName(UploadItem a, UploadItem b) {
                    return b.getFileName().compareTo(a.getFileName());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName((UploadItem) o1, (UploadItem) o2);
                }
            });
        } else if ((boolean) filters.get("sortByDateAsc")) {
            // sort by date ASC
            Collections.sort(tmpRecords2, new Comparator() {
                public int compareByDate(UploadItem a, UploadItem b) {
                    try {
                        long first, second;
                        // Dates come from the remote id in the form "yyyy-MM-dd'T'HH-mm-ss" that
                        // file names use. An id that cannot be parsed compares as equal to the
                        // other one.
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");

                        first = f.parse(a.getRemoteId()).getTime();
                        second = f.parse(b.getRemoteId()).getTime();

                        if (first < second)
                            return -1;
                        if (first > second)
                            return 1;
                        return 0;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByDate((UploadItem) o1, (UploadItem) o2);
                }
            });
        } else if ((boolean) filters.get("sortByDateDesc")) {
            // Newest first: the larger parsed time sorts earlier. Unparsable ids compare as equal,
            // as in the ascending case.
            Collections.sort(tmpRecords2, new Comparator() {
                public int compareByDate(UploadItem a, UploadItem b) {
                    try {
                        long first, second;

                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");

                        first = f.parse(a.getRemoteId()).getTime();
                        second = f.parse(b.getRemoteId()).getTime();

                        if (first > second)
                            return -1;
                        if (first < second)
                            return 1;
                        return 0;
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByDate((UploadItem) o1, (UploadItem) o2);
                }
            });
        }
        // The view cannot be changed, but its items are the same objects held in records.
        return Collections.unmodifiableList(tmpRecords2);
    }

    @Override
    public int getStorageSizeGb() {
        return storageSizeGb;
    }

    /**
     * Moves an item to a folder whose name ends in "_" and rescans both paths.
     */
    @Override
    public void setItemFolder(UploadItem item, String name) {
        // "trip" becomes "trip_", while "trip_" and the empty name are kept as they are.
        if (!name.isEmpty() && !name.endsWith("_")) {
            name += "_";
        }
        if (item.getFolder().equals(name)) {
            return;
        }

        String oldPath = item.getPath();
        item.moveToFolder(name);
        // rescan both the old and the new location
        MediaScannerConnection.scanFile(core.getContext(), new String[] {
                oldPath,
                item.getPath()
        }, null, null);
        recordStore.updateFile(item);
    }

    /**
     * The core streaming state is refreshed on every call, even when the value does not change.
     */
    public void setForwarding(boolean value){
        Logger.verbose(tag,"setForwarding: " +
                "changed status to: "+ value);
        forwarding = value;
        core.updateStreamingState();
    }

    public void setFolder(String value){
        folder = value;
    }

    /**
     * Clears the flag before stopAll, so stopAll's own forwarding check finds it already false.
     */
    public void stopForwarding() {
        this.setForwarding(false);
        core.getPythonControl().cancelUpload();
        stopAll();
    }

    @Override
    public boolean isForwarding(){
        return forwarding;
    }

    /**
     * Saves a new record and notifies the listener. An item that is not active is not queued until
     * startUpload is called.
     */
    public void addRecord(UploadItem item){
        /*
        Registers a new file that is available locally but not yet uploaded.
         */

        // attach the stored profile
        item.setRequest(sdkService.getStoredProfile());

        // save the entry to the db
        recordStore.addFile(item);
        // add the entry to records
        records.add(item);


        notifyRecordAdded(item);

        if (item.isActive()) {
            // active items are only tracked, not uploaded
            Logger.info(tag,"Added new SF file to queue: "+item.getPath());
            // The active item becomes currentRecord without a transfer, so a later
            // onCoreStateChanged or finishUpload completes it.
            this.currentRecord = item;
            // update queue
            notifyCountChanged();
            sendQueueUpdate();
        }
    }

    /**
     * Starts a transfer at once when idle, otherwise queues the item with status 1. It always
     * persists the item and returns true.
     */
    @Override
    public boolean startUpload(UploadItem item) {
        if (this.isForwarding()) {
            item.setStatus(1);
            synchronized (queue) {
                queue.add(item);
            }
            notifyCountChanged();
            sendQueueUpdate();
        } else {
            item.setStatus(0);
            startTransfer(item);
        }

        // save the entry to records
        recordStore.updateFile(item);
        return true;
    }

    /**
     * Does nothing when no record has that path, and a pending record is left in place by
     * deleteItem.
     */
    public void deleteByPath(String filePath){
        UploadItem item = getRecordByPath(filePath);
        if(item != null){
            deleteItem(item);
        }
    }

    /**
     * The record is created and announced first, and the file contents are copied later on the
     * worker thread. Listeners can therefore see the item before its file is complete. A null item
     * from createImportFile stops the import.
     */
    private Boolean copyFromUri(Uri imageUri, String destinationFilePath) {
        Logger.debug(tag, "Copying from Uri: " + imageUri + "" +
                "to destination: " + destinationFilePath);

        File thumbnailExport = new File(destinationFilePath);
        UploadItem item = FileUtils.createImportFile(sdkService.getBaseContext(),
                                thumbnailExport, destinationPath, sdkService.getVideoFormat());
        if(item == null){
            return false;
        }

        Logger.info(tag,"Adding new file Record: "+item.getFileName());
        addRecord(item);

        // Uses imageUri from the enclosing method.
        backgroundThread.post(new Runnable() {
            public void run() {
                FileUtils.importFile(sdkService, imageUri, item.getPath());
            }
        });
        return true;
    }

    /**
     * One background thread, so every posted job runs one at a time: transfers, thumbnails,
     * imports and delayed queue checks. Delayed jobs run in order of due time.
     */
    static class WorkerThread extends HandlerThread {

        Handler mHandler = null;

        WorkerThread() {
            super("BackgroundSandFThread");
            // The thread must be started before getLooper, which returns null for a thread that is
            // not alive and otherwise waits until the looper is ready.
            start();
            mHandler = new Handler(getLooper());
        }

        void post(Runnable r) {
            mHandler.post(r);
        }

        /**
         * The delay is in milliseconds from the time of posting.
         */
        void postDelayed(Runnable r, int millis) {
            mHandler.postDelayed(r, millis);
        }
    }
}
