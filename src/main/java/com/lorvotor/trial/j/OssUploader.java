/*
 * Wraps the Alibaba Cloud OSS Android SDK. createClient builds a client that authenticates with
 * one set of temporary credentials, and the two upload methods send a local file or a bitmap as
 * one object to a bucket. Both upload methods check their inputs first, attach a progress hook and
 * start an asynchronous put. They translate the SDK's completion into the UploadCallback methods,
 * and the callback may be null. uploadBitmap also writes the bitmap to a temp JPEG first and
 * deletes that file whichever way the put ends.
 */
package com.lorvotor.trial.j;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.File;
import java.util.UUID;

public class OssUploader {
	public static final int UPLOAD_STATE_0 = 0;
	public static final int UPLOAD_STATE_1 = 1;
	public static final int UPLOAD_STATE_2 = 2;
	public static final int UPLOAD_STATE_3 = 3;
	public static final int UPLOAD_STATE_4 = 4;
	public static final int UPLOAD_STATE_5 = 5;
	private Context context;

	public OssUploader(Context context) {
		this.context = context;
	}

	/**
	 * Progress is reported as a whole percentage of bytes sent.
	 */
	public interface UploadCallback {
		void onProgress2(int progress);
		void onSuccess2();
		void onFailure2();
	}

	public OSS createClient(final String endpoint, final String accessKeyId, final String accessKeySecret, final String securityToken) {
		OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
			// Returns a token built from the captured strings each time it is asked, so the client
			// keeps using these credentials for its lifetime.
			public OSSFederationToken getFederationToken() {
				OSSFederationToken token = new OSSFederationToken(accessKeyId, accessKeySecret, securityToken, "");
				return token;
			}
		};
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
		conf.setMaxErrorRetry(1); // 失败后最大重试1次

		OSS oss = new OSSClient(context, endpoint, credentialProvider);
		return oss;
	}

	public void uploadFile( final OSS oss, final String bucket_name, final String bucket_file, final String uploadFilePath, final UploadCallback callback )
	{
		// Invalid input fails at once, on the caller's thread, before any request is made.
		if (null == oss || TextUtils.isEmpty(bucket_name) || TextUtils.isEmpty(bucket_file) || TextUtils.isEmpty(uploadFilePath)) {
			if (null != callback) {
				callback.onFailure2();
			}
			return;
		}

		PutObjectRequest put = new PutObjectRequest(bucket_name, bucket_file, uploadFilePath);
		// 异步上传时可以设置进度回调
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
				if(null != callback){
					// Multiplies before dividing in long arithmetic, so 512 of 2048 bytes gives 25
					// rather than 0.
					int progress = (int)(100 * currentSize / totalSize);
					callback.onProgress2(progress);
				}
			}
		});

		oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				if(null != callback) {
					// Only a result with HTTP status 200 counts as success; anything else is
					// reported as failure.
					if(null != result && result.getStatusCode() == 200){
						callback.onSuccess2();
					}else {
						callback.onFailure2();
					}
				}
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					Logger.error(clientExcepion);
				}
				// Either exception may be null; service details are logged field by field before
				// the failure is passed on.
				if (serviceException != null) {
					// 服务异常
					Logger.error("ErrorCode:"+serviceException.getErrorCode());
					Logger.error("RequestId:"+serviceException.getRequestId());
					Logger.error("HostId:"+serviceException.getHostId());
					Logger.error("RawMessage:"+serviceException.getRawMessage());
				}
				if(null != callback){
					callback.onFailure2();
				}
			}
		});
	}

	/**
	 * Unlike uploadFile, takes a Bitmap and handles its own temp file, so the caller has nothing
	 * to clean up.
	 */
	public void uploadBitmap(final OSS oss, final String bucket_name, final String bucket_file, final Bitmap bitmap, final UploadCallback callback)
	{
		// A null bitmap or a missing target fails before anything is written to disk.
		if (null == oss || TextUtils.isEmpty(bucket_name) || TextUtils.isEmpty(bucket_file) || bitmap == null) {
			if(null != callback) {
				callback.onFailure2();
			}
			return;
		}

		String upload_tmp_dir = StoragePaths.resolvePath("/temp/", 20971520L);
		File dirFile = new File(upload_tmp_dir);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		// Every call writes to its own temp file name, so uploads in flight do not share a file.
		final String uploadFilePath= upload_tmp_dir+"pic_upload_"+UUID.randomUUID().toString()+".jpg";
		// If saving fails, the upload is not attempted and failure is reported at once.
		if(!FileUtil.saveBitmap(uploadFilePath, bitmap)){
			if(null != callback) {
				callback.onFailure2();
			}
			return;
		}

		PutObjectRequest put = new PutObjectRequest(bucket_name, bucket_file, uploadFilePath);
		// 异步上传时可以设置进度回调
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
				if(null != callback){
					int progress = (int)(100 * currentSize / totalSize);
					callback.onProgress2(progress);
				}
			}
		});

		oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				if(null != callback) {
					if(null != result && result.getStatusCode() == 200){
						callback.onSuccess2();
					}else {
						callback.onFailure2();
					}
				}
				// The temp file is deleted after the callback runs, here and in onFailure, so it
				// goes whether the put succeeded or not.
				FileUtil.deleteFile(uploadFilePath);
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					clientExcepion.printStackTrace();
				}
				if (serviceException != null) {
					// 服务异常
					Logger.error("ErrorCode:"+serviceException.getErrorCode());
					Logger.error("RequestId:"+serviceException.getRequestId());
					Logger.error("HostId:"+serviceException.getHostId());
					Logger.error("RawMessage:"+serviceException.getRawMessage());
				}
				if(null != callback){
					callback.onFailure2();
				}
				FileUtil.deleteFile(uploadFilePath);
			}
		});
	}
}
