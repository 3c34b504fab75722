/*
 * Runs a bound Android service that keeps a list of download tasks, saves their state through
 * DownloadDatabase and drives transfers through the DownloadManager singleton. Clients call the
 * binder stub to add, start, pause or remove tasks. They register a DownloadClient to receive
 * state and progress callbacks. All transfers share one DownloadSession whose listeners, set in
 * onCreate, look up the task by session id in the static activeTasks map, then update its state,
 * the database, notifications and the client. Starting and cancelling transfers are linked through
 * pendingOperation and startAfterCancel, so the cancel handler decides which task runs next.
 */
package com.lorvotor.trial.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.lorvotor.trial.network.download.DownloadManager;
import com.lorvotor.trial.network.download.DownloadSession;
import com.lorvotor.trial.network.download.DownloadSession.BuildConnectListener;
import com.lorvotor.trial.network.download.DownloadSession.HttpStatusListener;
import com.lorvotor.trial.network.download.DownloadSession.ProcessCancelListener;
import com.lorvotor.trial.network.download.DownloadSession.ProcessCompleteListener;
import com.lorvotor.trial.network.download.DownloadSession.ProcessErrorListener;
import com.lorvotor.trial.network.download.DownloadSession.ProcessUpdateListener;
import com.lorvotor.trial.network.download.DownloadSession.RedirectListener;
import com.lorvotor.trial.network.download.DownloadSession.SpeedListener;
import com.solmevo.trial.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManagerService extends Service {

	/**
	 * Intent extra key under which NewDownloadPanel reads the DownloadData it shows.
	 */
	public static final String KEY_DOWNLOAD_DATA = "download_data";
	
	public static final String KEY_CODE_DOWNLOAD_DATA = "code_download_data";

	/**
	 * 未知/等待/暂停/完成/取消/下载/失败
	 */
	public static final int STATE_UNKNOWN = -1;
	/**
	 * State codes are stored with setSize, read with getSize, and written to the database as
	 * decimal strings, so STATE_PAUSED is saved as "1".
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_PAUSED = 1;
	public static final int STATE_COMPLETED = 2;
	public static final int STATE_CANCELLED = 3;
	public static final int STATE_DOWNLOADING = 4;
	public static final int STATE_FAILED = 5;

	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = 1;
	
	/**
	 * Values for pendingOperation; only OP_START and OP_STOP have their own branches in
	 * onProcessCancel, and every other value falls to its default branch.
	 */
	private static final int OP_NONE = -1;
	
	private static final int OP_PAUSE = 1;
	
	private static final int OP_START = 2;
	
	private static final int OP_STOP = 3;
	
	private static final int OP_RESUME = 4;
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, DownloadData> activeTasks = new HashMap<Integer, DownloadData>();
	/**
	 * The single registered client: set by registerListener, cleared in onUnbind, and checked for
	 * null before each callback.
	 */
	private DownloadClient callback;
	/**
	 * Tasks not yet finished, loaded from the database in onCreate; completed tasks and tasks
	 * removed through resumeDownload leave it.
	 */
	private ArrayList<DownloadData> downloadList;
	/**
	 * One flag shared by all sessions. onProcessCancel reads it to decide what a cancel means:
	 * OP_START marks the task cancelled and starts the task recorded by startTask, OP_STOP marks it
	 * paused and starts the next queued task. The flag is then reset to OP_NONE, so two
	 * overlapping cancels read the same value.
	 */
	private int pendingOperation = OP_NONE;
	/**
	 * Task that onProcessCancel starts after an OP_START cancel; it is cleared as soon as it has
	 * been read.
	 */
	private DownloadData startAfterCancel;
	private DownloadSession downloadEvents = new DownloadSession();
	/**
	 * Session id of the last error that showed a toast, so repeated errors from one session show
	 * the toast only once.
	 */
	private int lastErrorId = -1;
	/**
	 * Binder returned to clients by onBind; its methods find tasks by comparing getTitle with the
	 * id they receive.
	 */
	IDownloadService.DownloadServiceStub binder = new IDownloadService.DownloadServiceStub() {
		
		@Override
		public void startDownload(int type, String id, String title, String packageName) throws RemoteException {
			// An id that matches no listed task gives null, and startTask then does nothing.
			DownloadData task = findTaskById(id, downloadList);
			startTask(ApplicationInit.context, callback, downloadList,
					downloadEvents, task,false);
			
		}
		
		@Override
		public boolean isDownloading(String url) throws RemoteException {
			// True only when a task in the waiting, downloading, paused or cancelled state has
			// getAction equal to url; completed and failed tasks do not count, and a null list
			// gives false.
			boolean isDownloading  = false;
			if(downloadList != null)
			for (int i = 0; i < downloadList.size(); i++) {
				if((downloadList.get(i).getSize()  == STATE_WAITING ||
						downloadList.get(i).getSize() == STATE_DOWNLOADING ||
								downloadList.get(i).getSize() == STATE_PAUSED ||
								downloadList.get(i).getSize() == STATE_CANCELLED
						) && downloadList.get(i).getAction().equals(url) )
				{
					isDownloading = true;
					break;
				}
			}
			return isDownloading;
			
		}

		@Override
		public void cancelDownload(int type, String id) throws RemoteException {
			Logger.debug();
			Logger.error("notifyWaitTask");
			DownloadData task = findTaskById(id, downloadList);
			startTask(ApplicationInit.context, callback, downloadList,
					downloadEvents, task,false);
			
		}

		@Override
		public void pauseDownload(int type, String id) throws RemoteException {
			DownloadData task = findTaskById(id, downloadList);
			if (task != null) {
				// Set before cancel so the cancel handler takes its OP_STOP branch, which marks
				// the task paused and starts the next STATE_CANCELLED task.
				pendingOperation = OP_STOP;
				DownloadManager.getInstance().cancel(task.getTaskId(),
						downloadEvents);
				// State and database are also updated here directly, not only in the cancel
				// handler.
				task.setSize(DownloadManagerService.STATE_PAUSED);
				DownloadDatabase.updateProgress(ApplicationInit.context, task);
				
				if(callback != null){
					callback.resume(task.getStatus(), task.getTitle());
				}
			}
			
		}

		// Either starts task at once or, when some listed task is in STATE_WAITING, cancels that
		// session and leaves the start to onProcessCancel. In both cases task is marked
		// STATE_DOWNLOADING.
		private void startTask(Context context,DownloadClient browserActivity,
				ArrayList<DownloadData> listener, DownloadSession downloadEvents, DownloadData task,boolean isAdd) {

			if (task != null) {
				
				Logger.info("startTask where type=" + task.getStatus() + ",id=" + task.getTitle()); 
				// When another task already sits in STATE_WAITING, its session is cancelled with
				// OP_START pending. The cancel handler then starts the task marked just below.
				DownloadData back = findTaskByState(STATE_WAITING, listener);
				task.setSize(STATE_DOWNLOADING);
				if (back != null) {
					pendingOperation = OP_START;
					startAfterCancel = task;
					DownloadManager.getInstance().cancel(back.getTaskId(),
							downloadEvents);
				} else {
					// Tasks without an apk path fall back to getFilePath; the transfer writes to
					// that path plus ".temp", which onProcessComplete renames to the final path.
					if(TextUtils.isEmpty(task.getApkPath())){
						task.setApkPath(task.getFilePath());
					}
					DownloadManager.getInstance().setRetryDelay(0);
					int ret = DownloadManager.getInstance().createTask(
							task.getChecksum(), task.getApkPath() + ".temp",
							false, null, downloadEvents, context);
					// The session id from createTask becomes the task id and the key in
					// activeTasks, which is how every listener finds this task.
					task.setTaskId(ret);
					activeTasks.put(task.getTaskId(), task);
					Logger.info("startTask path=" + task.getApkPath() + ".temp");
					Logger.info("url=" + task.getChecksum());
				}
				
			}
		
		}
		@Override
		public void resumeDownload(int type, String id)
				throws RemoteException {
			
			// Removes the task: stops its session if it is waiting or downloading, drops it from
			// the list and database, deletes its .temp file and notifies the client through pause.
			final DownloadData task = findTaskById(id, downloadList);
			if (task != null) {
				// A queued or connecting task has its session cancelled off the main thread with OP_PAUSE, which
				// the cancel handler ignores apart from cleanup. The next queued task is then
				// started.
				if (task.getSize() == STATE_WAITING || task.getSize() == STATE_DOWNLOADING) {
					pendingOperation = OP_PAUSE;
					// The cancel runs on a new thread, so the removal below can happen before the
					// cancel event arrives; with OP_PAUSE pending, the handler only removes the
					// session from activeTasks.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							DownloadManager.getInstance().cancel(
									task.getTaskId(), downloadEvents);
							
						}
					}).start();
					
				// The next STATE_CANCELLED task starts at once, without waiting for the cancel to
				// finish.
				startNextWaitingTask(ApplicationInit.context, callback,
						downloadList, downloadEvents);
				}
				
				downloadList.remove(task);
				DownloadDatabase.deleteByIdOrPath(ApplicationInit.context, task.getStatus(), task.getTitle(), task.getApkPath());
				
				// Deletes the partial download; File.delete returns false without throwing when
				// the file does not exist.
				new File(task.getApkPath() + ".temp").delete();
				if(callback != null){
					callback.pause(task.getStatus(), task.getTitle());
				}
			}
			
		}

		@Override
		public void registerCallback(DownloadInfo data) throws RemoteException {

			// The check and the add below run under the list lock, so two concurrent calls of this
			// method cannot both add the same id.
			synchronized (downloadList) {

				// An id already in the list is restarted through startTask and not added a second
				// time.
				if(data != null && findTaskById(((DownloadData)data).getTitle(), downloadList) != null){
					startTask(ApplicationInit.context, callback, downloadList,
							downloadEvents, (DownloadData) data,true);
					return;
				}
				if (data != null) {
					String path = ((DownloadData) data).getApkPath();
					if(TextUtils.isEmpty(path)){
						path = ((DownloadData) data).getFilePath();
						((DownloadData) data).setApkPath(path);
					}
					// State -1 (STATE_UNKNOWN) marks a task new to the database: any old row with
					// the same id or path is deleted, and a fresh row is inserted with the current
					// time in milliseconds.
					if (((DownloadData) data).getSize() == -1) {
						Logger.info("addTask where type=" + ((DownloadData) data).getStatus() + ",id=" + ((DownloadData) data).getTitle()); 
						DownloadDatabase.deleteByIdOrPath(ApplicationInit.context, ((DownloadData) data).getStatus(), ((DownloadData) data).getTitle(), ((DownloadData) data).getApkPath());
						DownloadDatabase.insertRecord(ApplicationInit.context,
								((DownloadData) data).getStatus(),
								((DownloadData) data).getTitle(),
								path,
								((DownloadData) data).getChecksum(), "0", "3",
								null, "" + System.currentTimeMillis(),
								((DownloadData) data).getFileName(),
								((DownloadData) data).getAction(),
								((DownloadData) data).getPackageName(),
								((DownloadData) data).getErrorCode(),
								((DownloadData) data).getExtraFlags(),
								((DownloadData) data).getExtraData());
					}
					startTask(ApplicationInit.context, callback, downloadList,
							downloadEvents, (DownloadData) data,true);
					// Added after startTask, so the STATE_WAITING search inside startTask does not
					// find this task itself.
					DownloadManagerService.this.downloadList.add(((DownloadData) data));
				}
			}
			
		}

		@Override
		public void registerListener(DownloadClient client)
				throws RemoteException {
			// Only one client is kept; a later registration replaces the earlier one.
			callback = client;
		}
		
	};

	
	
	@Override
	public void onCreate() {
		Logger.info();
		 // Configures the shared DownloadManager each time the service is created: poll interval
		 // 1000, retry delay 0 and automatic retry on.
		 DownloadManager.getInstance().setPollInterval(1000);
		 DownloadManager.getInstance().setRetryDelay(0);
		 DownloadManager.getInstance().setAutoRetry(true);
		 // A null result from the database becomes an empty list, so later loops and lookups can
		 // run without null checks.
		 downloadList = DownloadDatabase.listUnfinished(ApplicationInit.context);
		if(downloadList == null){
			downloadList = new ArrayList<DownloadData>();
		}
	
		// Same apk-path fallback as startTask, applied to every loaded task before any of them can
		// be started or removed.
		for(int i = 0; i < downloadList.size(); i++){
			if(TextUtils.isEmpty(downloadList.get(i).getApkPath())){
				String path = downloadList.get(i).getFilePath();
				downloadList.get(i).setApkPath(path);
			}
		}
		 // Every listener below looks up the task by session id in activeTasks and ignores the
		 // event when no task is found, directly or through onDownloadError's null check.
		 downloadEvents.setOnBuildConnectListener(new BuildConnectListener() {
			
			@Override
			public void onBuildConnect(int sessionId, int connectStatus) {
				Logger.info("sessionId=" + sessionId + ",connectStatus=" + connectStatus);
				DownloadData task = activeTasks.get(sessionId);
				 if(task != null){
					 // connectStatus 0 moves the task to STATE_WAITING, saves it, calls the
					 // client's cancel and shows a notification. Any other value marks it paused
					 // and shows a connection-failure toast.
					 if(connectStatus == 0){
						 task.setSize(STATE_WAITING);
						 DownloadDatabase.updateState(ApplicationInit.context,
									task.getStatus(), task.getTitle(),
									task.getSize() + "");
							if (callback != null) {
								try {
									callback.cancel(task.getStatus(), task.getTitle());
								} catch (Exception e) {
									Logger.error(e);
								}
							}
						DownloadNotifier.getInstance().showNotification(task);
					 } else {
						 task.setSize(STATE_PAUSED);
						 DownloadDatabase.updateState(ApplicationInit.context,
									task.getStatus(), task.getTitle(),
									task.getSize() + "");
						 Toast.makeText(getBaseContext(), getText(R.string.common_message_netConnectFail),
									Toast.LENGTH_SHORT).show();
					 }
				 }
			}
		});
		 
		 downloadEvents.setOnHTTPStatusListener(new HttpStatusListener() {
			
			@Override
			public void onHttpStatus(int sessionId, int httpStatus) {
				Logger.error("sessionId" + sessionId + ", httpStatus=" + httpStatus);
				// Integer division keeps only the status class: 404 becomes 4 and 503 becomes 5,
				// both treated as failure, while 200 or 302 become 2 or 3 and are ignored.
				httpStatus = httpStatus/100;
				if(httpStatus == 4 || httpStatus == 5){
					DownloadData task = activeTasks.get(sessionId);
					onDownloadError(task, DownloadManagerService.STATE_FAILED, sessionId);
				}
			}
		});
		 
		 downloadEvents.setOnReDirectListener(new RedirectListener() {
			
			@Override
			public void onRedirect(int sessionId, String urlRedirect) {
				Logger.info(urlRedirect);
				DownloadData task = activeTasks.get(sessionId);
				if(task != null){
					task.setCoverUrl(urlRedirect);
				}
			}
		});
		 
		downloadEvents.setOnProcessCompleteListener(new ProcessCompleteListener() {

			@Override
			public void onProcessComplete(final int sessionId, int errCode) {
				final DownloadData task = activeTasks.get(sessionId);
				if (task != null) {
					// errCode 0 means success: the rename and path fix run in doInBackground, and
					// the state, list and client updates run in onPostExecute on the main thread.
					if (errCode == 0) {
						new AsyncTask() {

							@Override
							protected Integer doInBackground(Object... arg0) {
								if(task != null)
								{
									String oldPath = task.getApkPath();
									File apkFile = new File(task.getApkPath());
									File tempFile = new File(task.getApkPath() + ".temp");
									// The .temp file written by the transfer is renamed to the
									// task's current apk path.
									tempFile.renameTo(apkFile);
									// Example: for /sdcard/dl/app.apk the last dot follows the
									// last separator, so the path is kept. For /sdcard/dl/
									// lastIndexOf(".") is -1, so the name comes from
									// FileNameResolver and the saved file name.
									int pse = oldPath.lastIndexOf(".");
									int sps = oldPath.lastIndexOf(File.separator);
									//如果不是以文件结尾，即 为目录，则以本地生成的文件名为准
									if(!(pse > 0 && sps <= pse)){
										String path = FileNameResolver.resolveFileName(task,
												DownloadManager.getInstance().getSavedFileName(sessionId));
										DownloadDatabase.updatePath(ApplicationInit.context, task.getStatus(),
												task.getTitle(), path);
										task.setApkPath(path);
									}
								}
								return null;
							}

							@Override
							protected void onPostExecute(Object result) {
								super.onPostExecute(result);
								if(task != null)
								{
								task.setSize(DownloadManagerService.STATE_COMPLETED);
								DownloadDatabase.updateProgress(ApplicationInit.context, task);
								if(downloadList != null && downloadList.contains(task)){
									downloadList.remove(task);
								}
									if (callback != null && task!=null) {
										try {
											callback.pause(task.getStatus(),
													task.getTitle());
										} catch (Exception e) {
											Logger.error(e);
										}
									}
								}

								// After completion the notification is removed, installIfReady is
								// called, and the next STATE_CANCELLED task is started.
								DownloadNotifier.getInstance().cancelNotification(task.getTitle());
								
								task.installIfReady();
								if(downloadList != null && downloadEvents != null){
									startNextWaitingTask(ApplicationInit.context, callback,
											downloadList, downloadEvents);
								}
							}
							
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
							}
						}.execute();
						
						
					} else {
						onDownloadError(task, errCode, sessionId);
					}
					
				}
				// The session is removed from DownloadManager on every completion event, success
				// or failure, even when no task matched.
				DownloadManager.getInstance().removeTask(sessionId);
			};
		});
		
		
		
		downloadEvents.setOnProcessUpdateListener(new ProcessUpdateListener() {

			@Override
			public void onProcessUpdate(int sessionId, int errCode) {
				DownloadData task = activeTasks.get(sessionId);
				if (task != null) {
					// Progress is capped at 1000; NewDownloadPanel divides it by 10 for a
					// percentage, so 456 is shown as 45.6%.
					if (errCode > 1000) {
						errCode = 1000;
					}
					try {
						if (callback != null) {
							callback.setPriority(task.getStatus(),
									task.getTitle(), errCode);
						}
						
						DownloadNotifier.getInstance().updateProgress(task.getTitle(), errCode);
					} catch (Exception e) {
						Logger.error(e);
					}
				}

			};
		});
		
		downloadEvents.setOnProcessErrorListener(new ProcessErrorListener() {
			
			@Override
			public void onProcessError(int sessionId, int errCode, Exception e) {
				DownloadData task = activeTasks.get(sessionId);
				onDownloadError(task, errCode, sessionId);
				Logger.error(e);
			}
		});
		
		downloadEvents.setOnProcessCancelListener(new ProcessCancelListener() {

			@Override
			public void onProcessCancel(int sessionId) {
				DownloadData task = activeTasks.get(sessionId);
				
				if (task != null) {
					try {
						switch (pendingOperation) {
						case OP_START: {
							task.setSize(DownloadManagerService.STATE_CANCELLED);
							DownloadDatabase.updateProgress(ApplicationInit.context, task);
							if (callback != null) {
								callback.remove(task.getStatus(),
										task.getTitle());
							}
							// The task recorded by startTask is used first; without one, the first
							// STATE_DOWNLOADING task in the list is started.
							DownloadData temp1 = startAfterCancel != null ? startAfterCancel : findTaskByState(
									DownloadManagerService.STATE_DOWNLOADING,
									downloadList);
							// Cleared before the new start, so a later OP_START cancel cannot
							// reuse it.
							startAfterCancel = null;
							if (temp1 != null) {
								DownloadManager.getInstance().setRetryDelay(0);
								int ret = DownloadManager.getInstance()
										.createTask(temp1.getChecksum(),
												temp1.getApkPath() + ".temp",
												false, null,
												downloadEvents,ApplicationInit.context);
								temp1.setTaskId(ret);
								activeTasks.put(temp1.getTaskId(), temp1);
							}

							break;
						}
						case OP_STOP: {
							task.setSize(DownloadManagerService.STATE_PAUSED);
							DownloadDatabase.updateProgress(ApplicationInit.context, task);
							if (callback != null) {
								callback.resume(task.getStatus(),
										task.getTitle());
							}
							
							startNextWaitingTask(ApplicationInit.context, callback, downloadList,
									downloadEvents);
							break;
						}
						default:
							break;
						}

					} catch (Exception e) {
						Logger.error(e);
					}
					// The removal and the reset still run when a branch throws, because the catch
					// above swallows the exception.
					activeTasks.remove(sessionId);
					pendingOperation = OP_NONE;
				}
			}
		});
		
		downloadEvents.setOnSpeedListener(new SpeedListener() {

			@Override
			public void onSpeed(int sessionId, long currentSize, long count) {
				DownloadData task = activeTasks.get(sessionId);
				if (task != null) {
					// Both counts are stored as strings on the task through setMimeType and
					// setUrl, and forwarded to the client unchanged.
					task.setMimeType(Long.toString(currentSize));
					task.setUrl(Long.toString(count));
					
					if (callback != null) {
						try {
							callback.setRange(task.getStatus(),
									task.getTitle(), currentSize, count);
						} catch (Exception e) {
							Logger.error(e);
						}
					}
				}
				
				
			}
		});
		
		// Every loaded task not already paused is forced to STATE_PAUSED and saved, because this
		// instance has not created a session for any of them.
		for(DownloadData data : downloadList){
			if(data != null && data.getSize() != STATE_PAUSED){
				data.setSize(DownloadManagerService.STATE_PAUSED);
				DownloadDatabase.updateProgress(ApplicationInit.context, data);
			}
		}
		
	
	
	
	}
	
	/**
	 * Marks the task failed, saves it and calls the client's retry; a null task is ignored. Error
	 * -7 shows a storage toast, using the external-storage message when external storage is
	 * mounted. Any other code shows a failure toast with the file name and starts the next
	 * STATE_CANCELLED task.
	 */
	private void onDownloadError(DownloadData task, int errCode, int sessionId) {
		if (task != null) {
			DownloadNotifier.getInstance().cancelNotification(task.getTitle());
			Logger.info("Error download url=" + task.getChecksum());
			task.setSize(STATE_FAILED);
			DownloadDatabase.updateProgress(ApplicationInit.context, task);
			if (callback != null) {
				try {
					callback.retry(task.getStatus(),
					task.getTitle());
				} catch (Exception e) {
					Logger.error(e);
				}
			}
			
			// -7: not enough storage space
			if(errCode == -7 ){
				 if(lastErrorId != sessionId){
					 lastErrorId = sessionId;
					int id = R.string.space_insufficient_mem;
						if (com.lorvotor.trial.util.cache.StoragePaths.isExternalMounted()) {
							 id = R.string.space_insufficient_sdcard;
						}
					Toast.makeText(getBaseContext(), id ,
							Toast.LENGTH_SHORT).show();
				}
			} else {
			if(lastErrorId != sessionId){
				lastErrorId = sessionId;
			Toast.makeText(getBaseContext(), task.getFileName() + ":" + getText(R.string.toast_msg_download_index_fail),
					Toast.LENGTH_SHORT).show();
			}
			startNextWaitingTask(ApplicationInit.context, callback, downloadList,
					downloadEvents);
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}


	/**
	 * Starts only the first task in STATE_CANCELLED, the state queued tasks are held in. It marks
	 * that task STATE_DOWNLOADING and registers its session in activeTasks, and does nothing when
	 * no such task exists.
	 */
	private void startNextWaitingTask(Context context,DownloadClient browserActivity,
			ArrayList<DownloadData> listener, DownloadSession downloadEvents) {
		
		DownloadData back = findTaskByState(DownloadManagerService.STATE_CANCELLED, listener);
		if (back != null) {
			DownloadManager.getInstance().setRetryDelay(0);
			int ret = DownloadManager.getInstance().createTask(
					back.getChecksum(), back.getApkPath() + ".temp",
					false, null, downloadEvents, context);
			back.setSize(DownloadManagerService.STATE_DOWNLOADING);
			back.setTaskId(ret);
			activeTasks.put(back.getTaskId(), back);
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.info();
		return binder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		Logger.info();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.info();
		// Dropping the client stops all callbacks; returning false means onRebind is not called
		// when a client binds again.
		if (callback != null) {
			callback = null;
		}
		return false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Waiting or downloading tasks are cancelled with OP_STOP and marked paused.
		// STATE_CANCELLED tasks are also marked paused, saved, and reported to the client through
		// resume.
		for (DownloadData data : downloadList) {
			if(data != null){
				int temp = data.getSize();
			if (temp == STATE_WAITING
					|| temp == STATE_DOWNLOADING) {
				pendingOperation = OP_STOP;
				DownloadManager.getInstance().cancel(data.getTaskId(),
						downloadEvents);
				data.setSize(STATE_PAUSED);
				DownloadDatabase.updateProgress(ApplicationInit.context, data);
			}
			
			if(temp == STATE_CANCELLED){
				data.setSize(STATE_PAUSED);
				DownloadDatabase.updateState(ApplicationInit.context, data.getStatus(), data.getTitle(), STATE_PAUSED + "");
				DownloadDatabase.updateProgress(ApplicationInit.context, data);
				
				if(callback != null){
					try {
						callback.resume(data.getStatus(), data.getTitle());
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			}
			}
		}
		
		// Released only after every waiting or downloading session has been cancelled above.
		DownloadManager.getInstance().release();

		// The list is set to null only when it held tasks; an empty list is kept.
		if (downloadList != null && downloadList.size() > 0) {
			downloadList.clear();
			downloadList = null;
		}

		activeTasks.clear();
	}
	
	/**
	 * Linear search that returns the first task whose getTitle equals title, or null when the list
	 * is null or nothing matches.
	 */
	private DownloadData findTaskById(String title, ArrayList<DownloadData> tasks) {
		DownloadData back = null;
		if (tasks != null) {
			for (DownloadData temp : tasks) {
				if (temp != null && temp.getTitle().equals(title)) {
					back = temp;
					break;
				}
			}
		}
		return back;
	}
	/**
	 * Returns the first task in list order with the given state, or null; list order therefore
	 * decides which queued task starts next.
	 */
	private DownloadData findTaskByState(int state, ArrayList<DownloadData> tasks) {
		DownloadData back = null;
		if (tasks != null) {
			for (DownloadData temp : tasks) {
				if (temp != null && temp.getSize() == state) {
					back = temp;
					break;
				}
			}
		}
		return back;
	}
	

}
