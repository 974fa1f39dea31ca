/*
 * Callbacks for item additions, changes, removals, loaded thumbnails and network speed changes.
 */
package app.upload;

public interface UploadListener {
	void onItemChanged(UploadItem item);
	void onItemRemoved(UploadItem item);
	void onThumbnailLoaded(UploadItem item);
	void onNetworkChanged(boolean isFast);
	void onItemAdded(UploadItem item);
}
