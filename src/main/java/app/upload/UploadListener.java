package app.upload;

/**
 * Callbacks for upload item state and network speed changes.
 */
public interface UploadListener {
	void onItemStarted(UploadItem item);
	void onItemProgress(UploadItem item);
	void onItemFailed(UploadItem item);
	void onNetworkChanged(boolean isFast);
	void onItemRemoved(UploadItem item);
}
