/*
 * Declares the upload item store, which lets callers import a Uri and look up items by id or by a
 * tag map. It also lets them start, cancel, delete and save items, set storage slot and folder,
 * and load thumbnails. A store prefix, item count and storage size in gigabytes are also exposed.
 */
package app.player;

import app.upload.UploadItem;
import app.upload.UploadListener;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;

/**
 * Playlist editor interface.
 */
public interface PlaylistEditor
{
    void loadThumbnail(UploadItem item);

    boolean importUri(Uri uri);

    void setStorePrefix(String title);

    void setItemStorage(UploadItem item, int index);

    String getStorePrefix();

    void cancelItem(UploadItem item);

    int getCount();

    void setItemListener(UploadListener listener);

    /**
     * Looks items up by a long id, separate from the tag-based search below.
     */
    UploadItem findItemById(long id);

    boolean deleteItem(UploadItem item);

    /** Stores the item's changed state and metadata. */
    void saveRecord(UploadItem item);

    /**
     * Takes a raw HashMap of tags and returns a raw List, so neither key, value nor result element
     * types are checked.
     */
    List findItemsByTags(HashMap tags);

    int getStorageSizeGb();

    void setItemFolder(UploadItem item, String name);

    boolean isForwarding();

    boolean startUpload(UploadItem item);

}
