/*
 * Runs HTTP downloads through DownloadManager sessions and offers each result type in both a
 * blocking and a callback form. Each async path builds a DownloadSession. Its listeners turn
 * connect, HTTP status, redirect, completion and error events into TaskCallback calls, and the
 * session is then handed to DownloadManager. Blocking methods wrap the async ones: a ResultMessage
 * starts at the pending code -90, a callback overwrites it, and waitWhileStatus holds the caller
 * until that happens. String, stream and Document results are all built from the byte path in
 * sendRequestAsync, while files go through sendFileAsyncWithFlag.
 */
package com.lorvotor.trial.download;

import android.content.Context;
import android.text.TextUtils;

import com.lorvotor.trial.download.DownloadFactory.HttpDownloader;
import com.lorvotor.trial.download.DownloadFactory.ProgressListener;
import com.lorvotor.trial.download.DownloadFactory.TaskCallback;
import com.lorvotor.trial.network.download.DownloadManager;
import com.lorvotor.trial.network.download.DownloadResponse;
import com.lorvotor.trial.network.download.DownloadSession;
import com.lorvotor.trial.network.download.DownloadSession.BuildConnectListener;
import com.lorvotor.trial.network.download.DownloadSession.HttpStatusListener;
import com.lorvotor.trial.network.download.DownloadSession.ProcessCompleteListener;
import com.lorvotor.trial.network.download.DownloadSession.ProcessErrorListener;
import com.lorvotor.trial.network.download.DownloadSession.ProcessUpdateListener;
import com.lorvotor.trial.network.download.DownloadSession.RedirectListener;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * http下载
 * 
 */
public final class UrlDownloader extends HttpDownloader {

	/**
	 * Kept so the HTTP status listeners and the DownloadManager task calls can be given the same
	 * context the superclass received.
	 */
	private Context context;

	protected UrlDownloader(Context paramContext) {
		super(paramContext);
		this.context = paramContext;
	}

	@Override
	public ResultMessage sendRequest(final String url, String filePath,
			final int maxNumRetries) {
		// The boolean flag, logged later as isOverWrite and forwarded to createTask, is false
		// here.
		return sendRequestOrRetry(url, filePath, false, -1);
	}

	@Override
	public ResultMessage sendRequestOrRetry(final String url, String filePath,
			boolean bool, final int maxNumRetries) {
		return downloadFile(url, filePath, bool, maxNumRetries,
				null);
	}

	/**
	 * Blocking file download. onSuccess stores the result code and the joined redirect URLs, and
	 * onError always stores -9, so the caller sees 0 or -9 once the pending -90 is replaced.
	 */
	public ResultMessage downloadFile(final String url, String filePath,
			boolean bool, final int maxNumRetries,
			final ProgressListener listener) {
		final ResultMessage resultMsg = new ResultMessage(-90);
		// Attempts are zeroed before the request because sendFileAsyncWithFlag passes
		// getAttempts() to setMaxRetries.
		this.setAttempts(0);
		TaskCallback<Integer> callback = new TaskCallback<Integer>() {
			public void onStart(int sessionId) {
				super.onStart(sessionId);
				if (listener != null) {
					// The session id, not a byte count, is what the listener receives as progress.
					listener.onProgress(sessionId);
				}
			}

			public void onSuccess(Integer result, String url) {
				resultMsg.setCode(result);
				resultMsg.setDefaultUrl(url);
			}

			public void onError(int statusCode, Exception e) {
				resultMsg.setCode(-9);
			}
		};
		this.sendFileAsyncWithFlag(url, filePath, bool, callback, -1);
		// blocks until the callback has replaced the pending code
		this.waitWhileStatus(resultMsg, -90);
		// Zeroed again so later calls on this downloader start from the same retry setting.
		this.setAttempts(0);
		return resultMsg;
	}

	@Override
	public void sendFileAsync(String url, String filePath,
			final TaskCallback<Integer> callback, final int maxNumRetries) {
		this.sendFileAsyncWithFlag(url, filePath, false, callback,
				-1);
	}

	@Override
	public void sendFileAsyncWithFlag(final String url, String filePath,
			boolean bool, final TaskCallback<Integer> callback,
			final int maxNumRetries) {
		// Shared by the redirect and completion listeners; each redirect appends without a
		// separator, and with no redirect onSuccess receives an empty string.
		final StringBuilder redirectUrl = new StringBuilder();

		// A null or empty URL fails here, before any directory or session is created.
		if (TextUtils.isEmpty(url))
			throw new NullPointerException("URL is null");
		String savePath = AppUtils.removeIllegalFileChars(filePath);
		// The size argument 20971520 is 20 × 1024 × 1024 bytes; the resolved path is what
		// createTask writes to.
		savePath = StoragePaths.resolvePath(savePath, 20971520L);
		File file = new File(savePath);
		// Parent directories are created only when the target file is not there yet, so the
		// download has a folder to write into.
		if (file != null && !file.exists())
			file.getParentFile().mkdirs();

		Logger.debug("url: " + url);
		Logger.debug("FilePath: " + filePath);
		Logger.debug("isOverWrite " + bool);

		DownloadSession session = new DownloadSession(getLooper());

		session.setOnBuildConnectListener(new BuildConnectListener() {

			@Override
			public void onBuildConnect(int sessionId, int statusCode) {
				// A connect status of 0 means the connection was built and the callback starts;
				// any other value goes to onError with no exception.
				if (statusCode == 0) {
					if (callback != null) {
						callback.onStart(sessionId);
					}

				} else {
					Logger.debug("sessionId = " + sessionId
							+ ", connectStatus = " + statusCode);
					if (callback != null) {
						callback.onError(statusCode, null);
					}
				}
			}
		});
		session.setOnHTTPStatusListener(new HttpStatusListener(context, url) {
			public void onHttpStatus(int sessionId, int httpStatus) {
				Logger.debug("sessionId=" + sessionId + ",httpStatus="
						+ httpStatus);
				// Integer division groups codes by hundreds, e.g. 404 / 100 = 4 and 503 / 100 = 5
				// both report -9. A 2xx code reaches onPause only when a callback exists, and 1xx
				// or 3xx codes are only logged.
				if (httpStatus >= 200 && httpStatus < 300 && callback != null) {
					callback.onPause(httpStatus);
				} else if (httpStatus / 100 == 4 || httpStatus / 100 == 5) {
					if (callback != null) {
						callback.onError(-9, null);
					}
				} else {
					Logger.debug("sessionId = " + sessionId + ", httpStatus = "
							+ httpStatus);
				}
			}
		});

		session.setOnReDirectListener(new RedirectListener() {
			@Override
			public void onRedirect(int sessionId, String url) {
				// Each redirect target is appended in the order the session reports it.
				redirectUrl.append(url);
			}
		});

		session.setOnProcessCompleteListener(new ProcessCompleteListener() {
			public void onProcessComplete(int sessionId, int resultCode) {
				if (callback != null) {
					// A resultCode of 0 becomes onSuccess with value 0; any other code is passed
					// to onError unchanged.
					if (resultCode == 0) {
						callback.onSuccess(0, redirectUrl.toString());
					} else {
						callback.onError(resultCode, null);
					}
				}
				// Reset and task removal run even without a callback, so the factory does not keep
				// finished sessions.
				UrlDownloader.this.reset();
				DownloadFactory.removeTask(sessionId);
			}
		});
		session.setOnProcessErrorListener(new ProcessErrorListener() {
			public void onProcessError(int sessionId, int errorCode,
					Exception e) {
				// An errorCode of 0 skips the callback and logging, but the downloader is still
				// reset and the task removed.
				if (errorCode != 0) {
					if (callback != null) {
						callback.onError(errorCode, e);
					}
					Logger.debug("sessionId = " + sessionId + ", errorCode = "
							+ errorCode);
					Logger.error(e);
				}
				UrlDownloader.this.reset();
				DownloadFactory.removeTask(sessionId);
			}
		});
		session.setOnProcessUpdateListener(new ProcessUpdateListener() {
			@Override
			public void onProcessUpdate(int sessionId, int totalBytes) {
				if (callback != null) {
					// Byte-count updates are delivered through onCancel, carrying totalBytes.
					callback.onCancel(totalBytes);
				}
			}
		});
		// Retries and timeouts are copied from this downloader onto the shared DownloadManager
		// instance right before the task is created.
		DownloadManager.getInstance().setMaxRetries(this.getAttempts());
		DownloadManager.getInstance().setConnectTimeout(this.getConnectTimeout());
		DownloadManager.getInstance().setReadTimeout(this.getReadTimeout());
		DownloadManager.getInstance().createTask(url, savePath,
				bool, this.getHeaders(), session, context);
	}

	@Override
	public byte[] downloadBytes(String url,
			int maxNumRetries) {
		return this.downloadBytes(url, maxNumRetries,
				null);
	}

	/**
	 * Blocking byte download. On error the bytes are never copied, so the return is whatever a new
	 * DownloadResponse holds.
	 */
	public byte[] downloadBytes(final String url,
			final int maxNumRetries, final ProgressListener listener) {

		final DownloadResponse responser = new DownloadResponse();
		final ResultMessage resultMsg = new ResultMessage(-90);

		this.sendRequestAsync(url, new TaskCallback<DownloadResponse>() {
			public void onStart(int sessionId) {
				super.onStart(sessionId);
				if (listener != null) {
					listener.onProgress(sessionId);
				}
			}

			public void onSuccess(DownloadResponse result, String url) {
				responser.setBytes(result.getBytes());
				resultMsg.setCode(0);
			}

			public void onError(int statusCode, Exception e) {
				resultMsg.setCode(-9);
			}
		}, -1);
		this.waitWhileStatus(resultMsg, -90);
		return responser.getBytes();
	}

	@Override
	public void sendRequestAsync(final String url,
			final TaskCallback<DownloadResponse> callback,
			final int maxNumRetries) {

		if (TextUtils.isEmpty(url))
			throw new NullPointerException("URL is null");
		Logger.debug("url: " + url);

		// The same object given to startTask is later passed to onSuccess, so whatever body the
		// task stores in it reaches the callback.
		final DownloadResponse downResp = new DownloadResponse();
		final StringBuilder redirectUrl = new StringBuilder();
		DownloadSession session = new DownloadSession(getLooper());

		session.setOnBuildConnectListener(new BuildConnectListener() {

			@Override
			public void onBuildConnect(int sessionId, int statusCode) {
				if (statusCode == 0) {
					if (callback != null) {
						callback.onStart(sessionId);
					}
				} else {
					Logger.debug("sessionId = " + sessionId
							+ ", connectStatus = " + statusCode);
					if (callback != null) {
						callback.onError(statusCode, (Exception) null);
					}
				}
			}
		});
		session.setOnHTTPStatusListener(new HttpStatusListener(context, url) {
			public void onHttpStatus(int sessionId, int httpStatus) {
				if (httpStatus >= 200 && httpStatus < 300 && callback != null) {
					callback.onPause(httpStatus);
				} else if (httpStatus / 100 == 4 || httpStatus / 100 == 5) {
					if (callback != null) {
						callback.onError(-9, null);
					}
				} else {
					Logger.debug("sessionId = " + sessionId + ", httpStatus = "
							+ httpStatus);
				}
			}
		});

		session.setOnReDirectListener(new RedirectListener() {
			@Override
			public void onRedirect(int sessionId, String url) {
				redirectUrl.append(url);
			}
		});

		session.setOnProcessCompleteListener(new ProcessCompleteListener() {
			public void onProcessComplete(int sessionId, int resultCode) {
				if (callback != null) {
					if (resultCode == 0) {
						callback.onSuccess(downResp, redirectUrl.toString());
					} else {
						callback.onError(resultCode, null);
					}
				}
				UrlDownloader.this.reset();
				DownloadFactory.removeTask(sessionId);
			}
		});
		session.setOnProcessErrorListener(new ProcessErrorListener() {
			public void onProcessError(int sessionId, int errorCode,
					Exception e) {
				if (errorCode != 0) {
					if (callback != null) {
						callback.onError(errorCode, e);
					}
					Logger.debug("sessionId = " + sessionId + ", errorCode = "
							+ errorCode);
					Logger.error(e);
				}
				UrlDownloader.this.reset();
				DownloadFactory.removeTask(sessionId);
			}
		});

		DownloadManager.getInstance().setMaxRetries(this.getAttempts());
		DownloadManager.getInstance().setConnectTimeout(this.getConnectTimeout());
		DownloadManager.getInstance().setReadTimeout(this.getReadTimeout());
		// Unlike the file path, this request sends this downloader's body along with its headers.
		DownloadManager.getInstance().startTask(url, this.getBody(), downResp, this.getHeaders(),
				session, context);
	}

	@Override
	public String downloadString(String url, int connAttempts) {
		// Chain: downloadString, then postString with UTF-8, then the blocking downloadString,
		// then postStringAsync, and finally sendRequestAsync.
		return this.postString(url, "UTF-8", -1);
	}

	@Override
	public String postString(String url, String encoding, int connAttempts) {
		return this.downloadString(url, encoding, connAttempts, null);
	}

	/**
	 * Returns an empty string on error, since result is only appended in onSuccess.
	 */
	public String downloadString(String url, String encoding,
			int maxNumRetries, final ProgressListener listener) {

		final StringBuilder result = new StringBuilder();
		final ResultMessage resultMsg = new ResultMessage(-90);

		this.postStringAsync(url, encoding, new TaskCallback<String>() {

			public void onStart(int sessionId) {
				super.onStart(sessionId);
				if (listener != null) {
					listener.onProgress(sessionId);
				}
			}

			public void onSuccess(String response, String redirectUrl) {
				// A null response, from an empty body or a bad encoding, leaves the result empty.
				if (response != null) {
					result.append(response);
				}
				resultMsg.setCode(0);
			}

			public void onError(int statusCode, Exception e) {
				resultMsg.setCode(-9);
			}
		}, -1);
		this.waitWhileStatus(resultMsg, -90);
		return result.toString();
	}

	@Override
	public void downloadStringAsync(String url,
			TaskCallback<String> stringCallback, int maxNumRetries) {
		this.postStringAsync(url, "UTF-8", stringCallback, -1);
	}

	@Override
	public void postStringAsync(String url, final String encoding,
			final TaskCallback<String> stringCallback, int maxNumRetries) {
		TaskCallback<DownloadResponse> responseCallback = new TaskCallback<DownloadResponse>() {
			public void onSuccess(DownloadResponse downResp, String redictUrl) {
				// An empty encoding falls back to UTF-8. An unknown charset name throws, is
				// logged, and leaves response null, yet onSuccess is still called.
				String response = null;
				byte[] bytes = downResp.getBytes();
				if (bytes != null) {
					try {
						response = new String(bytes,
								TextUtils.isEmpty(encoding) ? "UTF-8"
										: encoding);
					} catch (Exception e) {
						Logger.error(e);
					}
				}
				if (stringCallback != null) {
					stringCallback.onSuccess(response, redictUrl);
				}
			}

			public void onError(int statusCode, Exception e) {
				if (stringCallback != null) {
					stringCallback.onError(statusCode, e);
				}
			}
		};
		this.sendRequestAsync(url, responseCallback, -1);
	}

	@Override
	public InputStream downloadStream(String url, int maxNumRetries) {
		return this.downloadStream(url, maxNumRetries, null);
	}

	public InputStream downloadStream(String url, int maxNumRetries,
			final ProgressListener listener) {
		InputStream inStream = null;
		// A null byte result gives a null stream, not an empty one.
		byte[] bytes = this.downloadBytes(url, -1, listener);
		if (bytes != null) {
			inStream = new BufferedInputStream(new ByteArrayInputStream(bytes));
		}
		return inStream;
	}

	@Override
	public void downloadStreamAsync(String url,
			TaskCallback<InputStream> callback, int maxNumRetries) {
		this.downloadStreamAsync(url, callback, maxNumRetries, null);
	}

	public void downloadStreamAsync(String url,
			final TaskCallback<InputStream> callback, int maxNumRetries,
			final ProgressListener listener) {
		this.sendRequestAsync(url,
				new TaskCallback<DownloadResponse>() {
					public void onStart(int sessionId) {
						super.onStart(sessionId);
					}

					public void onSuccess(DownloadResponse downResp, String url) {
						// With no callback or no response object, nothing is reported.
						if (callback != null && downResp != null) {
							byte[] bytes = downResp.getBytes();
							// A null or empty body is reported through onError.
							if (bytes != null && bytes.length > 0) {
								InputStream inStream = new BufferedInputStream(
										new ByteArrayInputStream(bytes));
								callback.onSuccess(inStream, url);
							} else {
								callback.onError(-9, null);
							}
						}
					}

					public void onError(int statusCode, Exception e) {
						if (callback != null) {
							callback.onError(statusCode, e);
						}
					}
				}, -1);
	}

	@Override
	public Document downloadDocument(String url, int maxNumRetries) {
		return downloadDocument(url, maxNumRetries, null);
	}

	public Document downloadDocument(String url, int maxNumRetries,
			final ProgressListener listener) {
		InputStream inStream = null;
		// The stream may be null when the byte download fails, and it is passed to parseDocument
		// as is.
		inStream = this.downloadStream(url, -1, listener);
		return this.parseDocument(inStream);
	}

	@Override
	public void downloadDocumentAsync(String url,
			final TaskCallback<Document> callback, int maxNumRetries)
			throws Exception {
		this.sendRequestAsync(url,
				new TaskCallback<DownloadResponse>() {
					public void onStart(int sessionId) {
						super.onStart(sessionId);
					}

					// A parse failure is logged and reported as onSuccess with a null document;
					// null bytes produce no callback at all.
					public void onSuccess(DownloadResponse downResp, String url) {
						Document document = null;
						byte[] bytes = downResp.getBytes();
						if (bytes != null) {
							InputStream inStream = new BufferedInputStream(
									new ByteArrayInputStream(bytes));
							if (inStream != null) {
								try {
									document = HttpDownloader
											.parseDocument(inStream);
								} catch (Throwable e) {
									Logger.error(e);
								}
								callback.onSuccess(document, url);
							}
						}
					}

					public void onError(int statusCode, Exception e) {
						// Errors pass straight through with the original status code and
						// exception.
						callback.onError(statusCode, e);
					}

				}, -1);
	}
}
