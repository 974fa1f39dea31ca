/*
 * Holds one upload entry: its local file path, remote name and URL, transfer progress and the
 * paths of two files derived from it. The constructor builds the local path and derives an
 * "_active.xml" path and a ".png" thumbnail path from it. moveToFolder and moveToStorage rename
 * the file on disk, then call renameDerivedFiles so the derived files follow it. updateProgress
 * and reset track transfer state.
 */
package app.upload;

import app.camera.VideoFormat;

import app.db.ReportInfo;

import app.log.Logger;

import app.metadata.FileUtils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class UploadItem {
	private String title;
	private String remoteId;
	private String fileName;
	private String uploadUrl;
	private String folder;
	private long 	lastUpdated;
	private boolean active;
	private boolean checked;
	private int progress;
	private int secondsLeft;
	private long totalBytes;
	private long id;
	private int status;
	private String path;
	private boolean image;
	private String activeXmlPath;
	private String thumbnailPath;
	private int typeIndex;
	private VideoFormat storage;

	private ReportInfo request;
	
	/**
	 * Transient, so the loaded bitmap and its request flag are left out of Java serialization.
	 */
	private transient Bitmap thumbnail;
	private transient boolean thumbnailRequested;
	

	public UploadItem(Context context, String fileName, String uploadUrl, String folder, String remoteId, int status, VideoFormat storage,
			long totalBytes, int typeIndex, long created, String title) {
		this.fileName = fileName;
		this.uploadUrl = uploadUrl;
		this.folder = folder;
		this.remoteId = remoteId;
		this.status = status;
		this.storage = storage;
		this.totalBytes = totalBytes;
		this.typeIndex = typeIndex;
		this.lastUpdated = created;
		this.title = title;
		// The local path is the directory from FileUtils plus the file name, e.g. ".../clip.mp4".
		path = FileUtils.getLiveUPath(context)+File.separator+fileName;
		int extensionPosition = path.lastIndexOf('.');
		// Without a '.', the constructor stops here, leaving activeXmlPath, thumbnailPath and
		// request null and image false.
		if (extensionPosition == -1) {
			return;
		}
		// For ".../clip.mp4" this gives ".../clip_active.xml", and the next line gives
		// ".../clip.png".
		activeXmlPath = path.substring(0, extensionPosition)+"_active.xml";
		thumbnailPath = path.substring(0, extensionPosition)+".png";
		active = false;
		request = new ReportInfo();
		image = hasImageExtension(extensionPosition);
	}

	private boolean hasImageExtension(int extensionPosition) {
		// The extension keeps its dot and is compared case-sensitively, so ".PNG" does not count
		// as an image.
		String extension = path.substring(extensionPosition);
		return (extension.equals(".png") || extension.equals(".jpg") || extension.equals(".jpeg"));
	}
	/**
	 * Call only after path is updated: new names come from the current path, and files still at
	 * the old derived paths are renamed to them.
	 */
	private void renameDerivedFiles() {
		int extensionPosition = path.lastIndexOf('.');
		if (extensionPosition == -1 || activeXmlPath == null || thumbnailPath == null) {
			return;
		}
		File xmlFile = new File(activeXmlPath);
		activeXmlPath = path.substring(0, extensionPosition)+"_active.xml";
		if (xmlFile.exists() && extensionPosition!=-1) {
			xmlFile.renameTo(new File(activeXmlPath));
		}
		File thumbnailFile = new File(thumbnailPath);
		thumbnailPath = path.substring(0, extensionPosition)+".png";
		if(thumbnailFile.exists() && extensionPosition!=-1) {
			thumbnailFile.renameTo(new File(thumbnailPath));
		}
	}

	private String baseDir() {
		// When the path ends with the file name, the trailing separator is kept, e.g.
		// "/d/clip.mp4" gives "/d/".
		return path.endsWith(fileName) ? path.substring(0, path.length()-fileName.length()) : new File(path).getParent();
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setThumbnailRequested(boolean requested) {
		this.thumbnailRequested = requested;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPath(String path) {
		this.path = path;

	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setRequest(ReportInfo request) {
		this.request = request;
	}

	public void moveToFolder(String folder) {
		File file = new File(path);
		// The base directory must be read before fileName changes, because baseDir matches against
		// the current name.
		String basePath = baseDir();
		// Assumes fileName starts with the current folder prefix: folder "A_" and "A_x.mp4" moved
		// to "B_" give "B_x.mp4".
		this.fileName = folder+fileName.substring(this.folder.length());
		this.folder = folder;
		// The upload URL is rebuilt from the new folder, the remote id and the suffix chosen by
		// typeIndex.
		this.uploadUrl = folder+remoteId+FileUtils.fileSuffixes[typeIndex];
		File newFile = new File(basePath, fileName);
		path = newFile.getAbsolutePath();
		file.renameTo(newFile);
		renameDerivedFiles();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTypeIndex(int typeIndex) {
		this.typeIndex = typeIndex;
	}

	public void moveToStorage(VideoFormat storage) {
		File file = new File(path);
		Logger.e("FILE RECORD", "replace "+this.storage.getLabel()+" change to "+storage.getLabel());
		String basePath = baseDir();
		// replaceAll treats the old label as a regular expression and replaces every occurrence in
		// the name.
		this.fileName = fileName.replaceAll(this.storage.getLabel(), storage.getLabel());
		this.storage = storage;
		File newFile = new File(basePath, fileName);
		Logger.e("FILE RECORD", file.getName()+" change to "+newFile.getName());
		Logger.e("FILE RECORD", "File exists"+file.exists());
		path = newFile.getAbsolutePath();
		file.renameTo(newFile);
		renameDerivedFiles();
	}

	public void updateProgress(String responce, long totalBytesSent, long totalBytesExpectedToSend, long duration) {
		// A response containing "uploadComplete" resets the item, but the progress fields below
		// are still recomputed afterwards.
		if (responce.contains("uploadComplete")) {
			reset();
		}
		// Integer percentage, e.g. 512 of 2048 bytes sent gives 25.
		progress = (int)(100*totalBytesSent/totalBytesExpectedToSend);
		// Integer divisions in order: 2560 bytes remaining over a duration of 10 gives 256, then
		// 256/128 = 2.
		secondsLeft = (int)((totalBytesExpectedToSend-totalBytesSent)/duration/128);
		totalBytes = totalBytesExpectedToSend;
	}
	
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public String getTitle() {
		return title;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public long getId() {
		return id;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public ReportInfo getRequest() {
		return request;
	}

	public String getActiveXmlPath() {
		return activeXmlPath;
	}

	public String getFolder() {
		return folder;
	}

	public int getProgress() {
		return progress;
	}

	public int getSecondsLeft() {
		return secondsLeft;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public int getStatus() {
		return status;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public int getTypeIndex() {
		return typeIndex;
	}

	public VideoFormat getStorage() {
		return storage;
	}

	public boolean isPending() {
		// Only status 0 counts as pending; reset sets status 2.
		return status == 0;
	}

	public boolean isThumbnailRequested() {
		return thumbnailRequested;
	}

	public boolean isImage() {
		return image;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Stamps the current time and clears the active flag, progress and remaining seconds.
	 */
	public void reset() {
			setLastUpdated(System.currentTimeMillis());
			status = 2;
			active = false;
			progress = 0;
			secondsLeft = 0;
	}

}
