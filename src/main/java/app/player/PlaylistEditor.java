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
    void addItem(UploadItem item);

    boolean isUriSupported(Uri uri);

    void setTitle(String title);

    /**
     * The index is a position in the list; how out-of-range values are handled is left to the
     * implementation.
     */
    void insertItem(UploadItem item, int index);

    String getTitle();

    void cancelItem(UploadItem item);

    int getCount();

    void setItemListener(UploadListener listener);

    /**
     * The lookup key is a long ID, not a position in the list.
     */
    UploadItem findItemById(long id);

    boolean deleteItem(UploadItem item);

    /** Stores the item's changed state and metadata. */
    void saveRecord(UploadItem item);

    /**
     * Uses a raw HashMap and returns a raw List, so the types of keys and values are unchecked.
     */
    List findItemsByTags(HashMap tags);

    int getIndex();

    void setItemName(UploadItem item, String name);

    boolean isForwarding();

    boolean startUpload(UploadItem item);

}
