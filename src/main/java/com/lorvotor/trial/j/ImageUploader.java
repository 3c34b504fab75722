/*
 * Uploads one bitmap, one file or a list of files to OSS in order, with each step run as a message
 * on a Handler. Every upload* call resets state, queues the paths and sends MSG_FETCH_TOKEN.
 * fetchUploadToken then asks the server for credentials and one object key per file, and
 * uploadNext and uploadCurrent send each file in turn and append its URL. After the last file the
 * listener gets all URLs, and any failure ends the batch with onFailure. batchId ties each
 * asynchronous callback to the batch that started it, so replies from an abandoned batch are
 * ignored.
 */
package com.lorvotor.trial.j;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSS;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.netprotocol.OssData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.UrlUtils;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class ImageUploader {
	private static final int MSG_FETCH_TOKEN = 0;
	private static final int MSG_UPLOAD = 1;
	private Activity activity;
	public static final int TYPE_PICTURE = 0;
	public static final int TYPE_VIDEO	= 1;
	private int uploadType = TYPE_PICTURE;
	/**
	 * Number of object keys asked for with the token, one per queued path.
	 */
	private int fileCount = 1;
	private String currentPath = "";
	private OssData ossData;
	private OSS ossClient;
	private int currentIndex;
	private int batchId;
	// 文件上传完成后回调URL地址，以英文逗号分隔
	private String uploadedUrls = "";
	private ArrayList<String> pendingPaths = new ArrayList<>();
	private OssUploader uploader;
	private ImageUploadListener callback;
	private boolean deleteAfterUpload = false;
	private DataPullover pullover;
	/**
	 * Created without a Looper argument, the Handler runs on the thread that builds the uploader,
	 * so every step and every listener call happen on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_FETCH_TOKEN: {
					fetchUploadToken();
				}
				break;
				case MSG_UPLOAD: {
					uploadCurrent();
				}
				break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	public ImageUploader(Activity activity, DataPullover pullover, ImageUploadListener listener, int type) {
		this.activity = activity;
		this.callback = listener;
		this.pullover = pullover;
		this.uploadType = type;
		uploader = new OssUploader(activity);
	}

	public interface ImageUploadListener {
		void onSuccess(String urls);
		void onFailure();
	}

	public void uploadBitmap(Bitmap bitmap) {
		reset();
		uploadedUrls = "";
		// The bitmap goes to a temp JPEG with a random name, which is deleted once its upload
		// succeeds.
		deleteAfterUpload = true;
		String upload_tmp_dir = StoragePaths.resolvePath("/temp/", 20971520L);
		File dirFile = new File(upload_tmp_dir);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		String uploadFilePath= upload_tmp_dir+"pic_upload_"+UUID.randomUUID().toString()+".jpg";
		if(FileUtil.saveBitmap(uploadFilePath, bitmap)) {
			pendingPaths.add(uploadFilePath);
			fileCount = 1;
			startUpload();
		}else {
			// A failed save reports failure at once, with no token request.
			if(null != callback){
				callback.onFailure();
			}
		}
	}

	public void uploadPath(String filePath) {
		reset();
		uploadedUrls = "";
		deleteAfterUpload = false;
		pendingPaths.add(filePath);
		fileCount = 1;
		startUpload();
	}

	public void uploadPaths(ArrayList<String>filePaths, boolean deleteAfterSucc) {
		reset();
		uploadedUrls = "";
		deleteAfterUpload = deleteAfterSucc;
		pendingPaths.addAll(filePaths);
		fileCount = filePaths.size();
		startUpload();
	}

	private void reset() {
		// Bumping batchId makes every callback still in flight from an earlier batch return
		// without effect.
		batchId++;
		cancelPendingMessages();
		currentPath = "";
		currentIndex = 0;
		pendingPaths.clear();
	}

	public void startUpload() {
		if( null != pendingPaths && !pendingPaths.isEmpty() ) {
			handler.sendEmptyMessage(MSG_FETCH_TOKEN);
		}else {
			reset();
		}
	}

	private void uploadNext() {
		int count = pendingPaths.size();
		if(currentIndex < count) {
			currentPath = pendingPaths.get(currentIndex);
			handler.sendEmptyMessage(MSG_UPLOAD);
		}else {
			reset();
		}
	}

	private boolean isLastItem() {
		return (currentIndex == pendingPaths.size() -1);
	}

	private void cancelPendingMessages() {
		handler.removeMessages(MSG_FETCH_TOKEN);
		handler.removeMessages(MSG_UPLOAD);
	}

	private void fetchUploadToken() {
		if(null != pullover) {
			StringBuffer buffer = new StringBuffer(ApiUrls.API_9001_URL);
			buffer.append("&gettype=")
					.append(uploadType)
					.append("&getnum=")
					.append(fileCount);

			final int batch = batchId;
			DataCallback callback = new DataCallback<OssData>() {
				@Override
				public void onResult(OssData data, DataPullover.PullOptions options) {
					if(batch != batchId) {
						return;
					}
					// Only status 10000 counts as success. ossClient is cleared so ensureOssClient
					// builds a client from the new credentials.
					if(data != null && data.BaseStatusCode == 10000) {
						ossData = data;
						ossClient = null;
						uploadNext();
					}else {
						notifyFailure();
					}
				}

				@Override
				public void onResult(int errorCode, DataPullover.PullOptions options) {
					if(batch != batchId) {
						return;
					}
					notifyFailure();
				}
			};


			String url = buffer.toString();
			pullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, UrlUtils.addSessionId(url), OssData.class, null, null, callback, true);
		}
	}

	private void uploadCurrent() {
		if(null!= uploader && null != ossData) {
			final String objectKey = buildObjectKey();
			// With no key for this index, the file is passed over without being uploaded and the
			// next one starts.
			if(TextUtils.isEmpty(objectKey)) {
				currentIndex++;
				uploadNext();
				return;
			}

			final int batch = batchId;
			uploader.uploadFile(ensureOssClient(), ossData.BucketName, objectKey, currentPath, new OssUploader.UploadCallback() {
				@Override
				public void onProgress2(int progress) {

				}

				@Override
				public void onSuccess2() {
					// The OSS SDK calls back on its own thread; the steps and the listener run on
					// the handler's thread.
					handler.post(new Runnable() {
						public void run() {
							if(batch != batchId) {
								return;
							}
							onUploaded(objectKey);
						}
					});
				}

				private void onUploaded(String objectKey) {
					// 下一个文件开始前先记下已上传文件的路径
					String uploadedPath = currentPath;
					if(isLastItem()) {
						uploadedUrls += buildOssUrl(objectKey);
						if( null != callback) {
							// With keys k0 and k1, a URL base U and .jpg files, the listener gets
							// ["Uk0.jpg","Uk1.jpg"], each URL quoted and comma separated.
							callback.onSuccess("["+uploadedUrls+"]");
						}
						reset();
					}else {
						uploadedUrls += (buildOssUrl(objectKey) + ",");
						currentIndex++;
						uploadNext();
					}

					if(deleteAfterUpload){
						FileUtil.deleteFile(uploadedPath);
					}
				}

				@Override
				public void onFailure2() {
					handler.post(new Runnable() {
						public void run() {
							if(batch != batchId) {
								return;
							}
							notifyFailure();
						}
					});
				}
			});
		}else {
			notifyFailure();
		}
	}

	private String buildObjectKey() {
		// Object keys come from ResRows by position, so the nth queued path takes the nth key,
		// plus the file's own extension.
		if (null != ossData && null != ossData && null != ossData.ResRows && currentIndex < ossData.ResRows.size()) {
			String objectKey = (String) ossData.ResRows.get(currentIndex);
			return objectKey + getFileExtension();
		}
		return "";
	}

	private void notifyFailure() {
		// Stops queued steps but leaves paths, index and collected URLs in place; the next upload*
		// call resets them.
		cancelPendingMessages();
		if(null != callback){
			callback.onFailure();
		}
	}

	/**
	 * The client is built from the current token and reused until a new token arrives.
	 */
	private OSS ensureOssClient() {
		if(ossClient == null && null != uploader  && null != ossData) {
			ossClient = uploader.createClient(ossData.EndPoint, ossData.AccessKeyId, ossData.AccessKeySecret, ossData.SecurityToken);
		}
		return ossClient;
	}

	private String buildOssUrl(String objectKey) {
		if((null != ossData &&  !TextUtils.isEmpty(ossData.OssUrl)) && !TextUtils.isEmpty(objectKey)) {
			// Returns an empty string when the base URL or key is missing, so that file adds
			// nothing but its separator, if any, to the list.
			return "\""+ossData.OssUrl + objectKey + "\"";
		}
		return "";
	}

	private String getFileExtension(){
		if (!TextUtils.isEmpty(currentPath)) {
			File file = new File(currentPath);
			if(null != file){
				String fileName = file.getName();
				// "clip.mp4" gives ".mp4"; a name without a dot makes lastIndexOf return -1, so
				// the result is "." plus the whole name.
				int idx = fileName.lastIndexOf(".");

				return "."+fileName.substring(idx +1);
			}

		}
		return "";
	}
}
