/*
 * Describes a download task as pairs of getters and setters that DownloadData fills. CallbackStub
 * does no parcel unpacking: its asInterface recovers a task only by checking the binder's type.
 */
package com.lorvotor.trial.download;

import android.os.IBinder;
import android.os.IInterface;

/**
 * A download task as it is handed to IDownloadService.registerCallback: DownloadData implements it
 * and is itself the Binder that travels in the parcel.
 */
public interface DownloadInfo extends IInterface {

	int getProgress();

	void setProgress(int progress);

	String getMimeType();

	void setMimeType(String mimeType);

	int getSize();

	void setSize(int size);

	String getApkPath();

	void setApkPath(String apkPath);

	String getUrl();

	void setUrl(String url);

	int getStatus();

	void setStatus(int status);

	String getAction();

	void setAction(String action);

	String getTitle();

	void setTitle(String title);

	String getFileName();

	void setFileName(String fileName);

	String getChecksum();

	void setChecksum(String checksum);

	String getCoverUrl();

	void setCoverUrl(String coverUrl);

	int getTaskId();

	void setTaskId(int taskId);

	String getPackageName();

	void setPackageName(String packageName);

	int getErrorCode();

	void setErrorCode(int value);

	int getRetryCount();

	void setRetryCount(int count);

	/**
	 * Turns a received binder back into the task. The task object is its own binder, so this works
	 * within the process (where the service runs); any other binder gives null.
	 */
	public static abstract class CallbackStub {
		/**
		 * A binder from another process arrives as a proxy, not a DownloadInfo, and yields null,
		 * so callers must check the result.
		 */
		public static DownloadInfo asInterface(IBinder binder) {
			if (binder instanceof DownloadInfo) {
				return (DownloadInfo) binder;
			}
			return null;
		}
	}
}
