/*
 * Runs HTTP downloads through the shared DownloadManager and reports each one through
 * DownloadFactory callbacks, with blocking wrappers layered over asynchronous cores. Each core
 * method builds a DownloadSession on the base class's looper, registers listeners for connect,
 * HTTP status, redirect, completion, error and progress events, applies retry and timeout settings
 * to the manager, then starts the task. File downloads write to a path derived from the module
 * name, while byte downloads fill an in-memory DownloadResponse. The synchronous methods start the
 * matching async core with a ResultMessage whose code begins at -90, wait on that code, then read
 * the outcome the callbacks left behind. String, InputStream and Document results are all built
 * from the downloaded bytes.
 */
package com.lorvotor.trial.download;

import android.content.Context;
import android.text.TextUtils;

import com.lorvotor.trial.network.download.DownloadManager;
import com.lorvotor.trial.network.download.DownloadResponse;
import com.lorvotor.trial.network.download.DownloadSession;
import com.lorvotor.trial.network.download.DownloadSession.HttpStatusListener;
import com.lorvotor.trial.network.download.ProgressCallback;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Concrete downloader whose retry count, timeouts, body, headers, looper, reset and parseDocument
 * are called unqualified and not declared here, so they come from DownloadFactory.HttpDownloader.
 */
public final class HttpDownloader extends DownloadFactory.HttpDownloader {

    /**
     * Held so every HttpStatusListener and every startTask call receives the same context that was
     * given to the constructor.
     */
    private Context context;

    protected HttpDownloader(Context context) {
        super(context);
        this.context = context;
    }

    /*******************************************************************************************************
     * 返回结果为ResultMessage类型
     ********************************************************************************************************/
    /**
     * 同步发起主URL请求
     *
     * @param url String
     * @param module String
     * @return ResultMessage
     */
    @Override
    public ResultMessage sendRequest(String url, String module, final int toolReadTimeOut) {
        // A plain request is the retrying variant with retry fixed to false.
        return sendRequestOrRetry(url, module, false, toolReadTimeOut);
    }

    @Override
    public ResultMessage sendRequestOrRetry(String url, String tag, boolean retry, final int toolReadTimeOut) {
        // Delegates to the blocking file download with no progress listener.
        return downloadToResult(url, tag, retry, toolReadTimeOut, null);
    }

    /**
     * Blocking file download: starts sendFileAsyncWithFlag, then waits until a callback has
     * replaced the -90 code. On success the result carries the callback's code and, as its default
     * URL, the redirect URLs the session reported.
     */
    public ResultMessage downloadToResult(String url, String module, boolean reConnect,
                                          final int toolReadTimeOut, final DownloadFactory.ProgressListener listener) {
        // -90 is the pending marker. onSuccess and onError both overwrite it, and waitWhileStatus
        // is handed the same value to wait on.
        final ResultMessage result = new ResultMessage(-90);
        sendFileAsyncWithFlag(url, module, reConnect, new DownloadFactory.TaskCallback<Integer>() {
            @Override
            public void onStart(int sessionId) {
                // The base onStart still runs before the session id is passed on to the optional
                // listener.
                super.onStart(sessionId);
                if (listener != null) {
                    listener.onProgress(sessionId);
                }
            }

            @Override
            public void onSuccess(Integer result1, String response) {
                // sendFileAsyncWithFlag always reports 0 here, so a completed download leaves code
                // 0 and the joined redirect URLs, or an empty string when no redirect happened.
                result.setCode(result1);
                result.setDefaultUrl(response);
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                // Every failure collapses to -9. The original errorCode and exception are dropped,
                // so callers only see 0 or -9.
                result.setCode(-9);
            }
        }, toolReadTimeOut);
        // Returns only after a callback has changed the code away from -90. A session that never
        // calls onSuccess or onError therefore leaves this call waiting.
        waitWhileStatus(result, -90);
        return result;
    }

    /**
     * Same blocking pattern as the listener variant, but over sendFileAsyncWithProgress so the
     * ProgressCallback also receives progress, completion, error and cancel events.
     */
    public ResultMessage downloadToResult(String url, String module, boolean reConnect,
                                          final ProgressCallback callback, final int toolReadTimeOut) {
        final ResultMessage result = new ResultMessage(-90);
        sendFileAsyncWithProgress(url, module, reConnect, new DownloadFactory.TaskCallback<Integer>() {
            @Override
            public void onSuccess(Integer result1, String response) {
                result.setCode(result1);
                result.setDefaultUrl(response);
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                // A cancel reaches this method as onError(0, null), so a cancelled download also
                // ends with code -9 rather than 0.
                result.setCode(-9);
            }
        }, callback, toolReadTimeOut);
        waitWhileStatus(result, -90);
        return result;
    }

    @Override
    public void sendFileAsync(String url, String mTag,
                              final DownloadFactory.TaskCallback<Integer> callback, final int toolReadTimeOut) {
        // The asynchronous entry point never asks for re-resolution and passes false for the flag.
        sendFileAsyncWithFlag(url, mTag, false, callback, toolReadTimeOut);
    }

    @Override
    public void sendFileAsyncWithFlag(String url, String module, boolean reDNS, final DownloadFactory.TaskCallback<Integer> callback, final int toolReadTimeOut) {
        // Collects every URL the redirect listener reports; it is shared with the completion
        // listener, which hands its contents to onSuccess.
        final StringBuilder sb = new StringBuilder();

        // A null or empty URL throws at once on the caller's thread, before any session is created
        // or callback fires.
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("URL is null");
        }

        Logger.debug("url: " + url);

        // Illegal file characters are stripped from the module name before it is turned into the
        // writable destination path, so the module doubles as the file name source.
        final String destPath = StoragePaths.getWritablePath(AppUtils.removeIllegalFileChars(module));

        // All listeners below are attached to this session before startTask hands it to the
        // manager.
        DownloadSession session = new DownloadSession(getLooper());
        session.setOnBuildConnectListener(new DownloadSession.BuildConnectListener() {
            @Override
            public void onBuildConnect(int sessionId, int errorCode) {
                // A connect code of 0 counts as a started session and reaches onStart; any other
                // code is logged and reported as an error with no exception.
                if (errorCode == 0) {
                    if (callback != null) {
                        callback.onStart(sessionId);
                    }
                } else {
                    Logger.debug("sessionId = " + sessionId + ", connectStatus = " + errorCode);
                    if (callback != null) {
                        callback.onError(errorCode, null);
                    }
                }
            }
        });

        session.setOnHTTPStatusListener(new HttpStatusListener(context, url) {
            @Override
            public void onHttpStatus(int sessionId, int status) {

                // Any 2xx status goes to onPause with the status value. Example: 200 calls
                // onPause(200); 404 gives 404/100 = 4 and calls onError(-9); 302 gives 3 and is
                // only logged. A 2xx with a null callback falls into the else branch, where its
                // class 2 is only logged.
                if (status >= 200 && status < 300 && callback != null) {
                    callback.onPause(status);
                } else {
                    // Integer division keeps only the hundreds digit. For example, 503/100 is 5,
                    // so 400–599 are the only statuses treated as errors here.
                    int statusClass = status / 100;
                    if (statusClass != 4 && statusClass != 5) {
                        Logger.debug("sessionId = " + sessionId + ", httpStatus = " + status);
                    } else if (callback != null) {
                        callback.onError(-9, null);
                    }
                }
            }
        });

        session.setOnReDirectListener(new DownloadSession.RedirectListener() {
            @Override
            public void onRedirect(int sessionId, String url) {
                // URLs are appended with no separator, so two redirects produce both URLs joined
                // end to end in the string passed to onSuccess.
                sb.append(url);
            }
        });

        session.setOnProcessCompleteListener(new DownloadSession.ProcessCompleteListener() {
            @Override
            public void onProcessComplete(int sessionId, int errorCode) {
                Logger.debug("sessionId = " + sessionId + ", errorCode = " + errorCode);
                if ( callback != null ) {
                    // A zero completion code maps to onSuccess(0, redirects). Any other completion
                    // code goes to onError with a null exception.
                    if ( errorCode == 0 ) {
                        callback.onSuccess(0, sb.toString());
                    } else {
                        callback.onError(errorCode, null);
                    }
                }

                // After the callback has run, reset() is called on the base state, then the task
                // is removed from DownloadFactory's registry under this session id.
                reset();
                DownloadFactory.removeTask(sessionId);
            }
        });

        session.setOnProcessErrorListener(new DownloadSession.ProcessErrorListener() {
            @Override
            public void onProcessError(int sessionId, int errorCode, Exception exception) {
                // A zero code is ignored entirely. Only non-zero errors notify, log, reset and
                // remove the task, mirroring the completion path.
                if (errorCode != 0) {
                    if ( callback != null ) {
                        callback.onError(errorCode, exception);
                    }

                    Logger.debug("sessionId = " + sessionId + ", errorCode = " + errorCode);
                    Logger.error(exception);

                    reset();
                    DownloadFactory.removeTask(sessionId);
                }
            }
        });

        // Progress updates are received but discarded for plain file downloads.
        session.setOnProcessUpdateListener(new DownloadSession.ProcessUpdateListener() {
            @Override
            public void onProcessUpdate(int sessionId, int process) {

            }
        });

        // Retries and timeouts are set on the shared manager instance immediately before the task
        // is started, so the values used are the ones current at this call.
        DownloadManager.getInstance().setMaxRetries(getAttempts());
        DownloadManager.getInstance().setConnectTimeout(getConnectTimeout());
        // A non-positive per-call timeout falls back to the base default. For example, 0 or -1
        // uses getReadTimeout(), while 15000 is passed through as 15000.
        DownloadManager.getInstance().setReadTimeout( toolReadTimeOut <= 0 ? getReadTimeout() : toolReadTimeOut);
        // The file overload of startTask receives the request body, destination path and headers
        // from the base class.
        DownloadManager.getInstance().startTask(url, getBody(), destPath, getHeaders(), session, context);
    }

    /**
     * File download like sendFileAsyncWithFlag, plus forwarding of progress, completion, error and
     * cancel events to an optional ProgressCallback. It also reports the manager's task id once
     * the task has been started.
     */
    public void sendFileAsyncWithProgress(String url, String module, boolean reDNS,
                                          final DownloadFactory.TaskCallback<Integer> callback, final ProgressCallback progress,
                                          final int toolReadTimeOut) {

        // Redirect URLs are gathered here and passed to onSuccess on completion.
        final StringBuilder sb = new StringBuilder();

        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("URL is null");
        }

        Logger.debug("url: " + url);

        final String destPath = StoragePaths.getWritablePath(AppUtils.removeIllegalFileChars(module));

        DownloadSession session = new DownloadSession(getLooper());
        session.setOnBuildConnectListener(new DownloadSession.BuildConnectListener() {
            @Override
            public void onBuildConnect(int sessionId, int errorCode) {
                if (errorCode == 0) {
                    if (callback != null) {
                        callback.onStart(sessionId);
                    }
                } else {
                    Logger.debug("sessionId = " + sessionId + ", connectStatus = " + errorCode);
                    if (callback != null) {
                        callback.onError(errorCode, (Exception) null);
                    }
                }
            }
        });

        session.setOnHTTPStatusListener(new HttpStatusListener(context, url) {
            @Override
            public void onHttpStatus(int sessionId, int status) {

                if (status >= 200 && status < 300 && callback != null) {
                    callback.onPause(status);
                } else {
                    int statusClass = status / 100;
                    if (statusClass != 4 && statusClass != 5) {
                        Logger.debug("sessionId = " + sessionId + ", httpStatus = " + status);
                    } else if (callback != null) {
                        callback.onError(-9, null);
                    }
                }
            }
        });

        session.setOnReDirectListener(new DownloadSession.RedirectListener() {
            @Override
            public void onRedirect(int sessionId, String url) {
                sb.append(url);
            }
        });

        session.setOnProcessCompleteListener(new DownloadSession.ProcessCompleteListener() {
            @Override
            public void onProcessComplete(int sessionId, int errorCode) {
                Logger.debug("sessionId = " + sessionId + ", errorCode = " + errorCode);
                // progress.onComplete runs before the TaskCallback and regardless of the
                // completion code, so it also fires for a non-zero completion that callback sees
                // as an error.
                if (progress != null) {
                    progress.onComplete();
                }

                if ( callback != null ) {
                    if ( errorCode == 0 ) {
                        callback.onSuccess(0, sb.toString());
                    } else {
                        callback.onError(errorCode, null);
                    }
                }

                reset();
                DownloadFactory.removeTask(sessionId);
            }
        });

        session.setOnProcessErrorListener(new DownloadSession.ProcessErrorListener() {
            @Override
            public void onProcessError(int id, int errorCode, Exception exception) {
                if (errorCode != 0) {
                    // On a non-zero error the ProgressCallback is told first, then the
                    // TaskCallback. This path resets but, unlike completion, does not remove the
                    // task from DownloadFactory.
                    if (progress != null) {
                        progress.onError();
                    }
                    if ( callback != null ) {
                        callback.onError(errorCode, exception);
                    }

                    Logger.debug("sessionId = " + id + ", errorCode = " + errorCode);
                    Logger.error(exception);

                    reset();
                }
            }
        });

        // Each update value from the session is forwarded unchanged to progress.onProgress.
        session.setOnProcessUpdateListener(new DownloadSession.ProcessUpdateListener() {
            @Override
            public void onProcessUpdate(int sessionId, int process) {
                if (progress != null) {
                    progress.onProgress(process);
                }
            }
        });

        // A cancel is reported to the TaskCallback as onError with code 0 and no exception, then
        // to progress.onCancel, and then the base state is reset.
        session.setOnProcessCancelListener(new DownloadSession.ProcessCancelListener() {
            @Override
            public void onProcessCancel(int sessionId) {
                if ( callback != null ) {
                    callback.onError(0, null);
                }

                if (progress != null) {
                    progress.onCancel();
                }

                reset();
            }
        });

        DownloadManager.getInstance().setMaxRetries(getAttempts());
        DownloadManager.getInstance().setConnectTimeout(getConnectTimeout());
        DownloadManager.getInstance().setReadTimeout( toolReadTimeOut <= 0 ? getReadTimeout() : toolReadTimeOut );
        // startTask returns the id used to identify this task. It is captured so it can be handed
        // back to the caller.
        int taskId = DownloadManager.getInstance().startTask(url, getBody(), destPath, getHeaders(), session, context);

        // Runs after startTask returns, on the calling thread, giving the ProgressCallback both
        // the task id and the session it was built from.
        if (progress != null) {
            progress.onStarted(taskId, session);
        }
    }

    @Override
    public byte[] downloadBytes(String url, final int toolReadTimeOut) {
        // Blocking byte download without a listener.
        return downloadBytes(url, toolReadTimeOut, null);
    }

    /**
     * Blocking in-memory download over sendRequestAsync. The bytes are copied into a local
     * DownloadResponse that the method returns from.
     */
    public byte[] downloadBytes(String url, final int toolReadTimeOut, final DownloadFactory.ProgressListener listener) {
        // This holder is separate from the one sendRequestAsync fills. It only receives bytes in
        // onSuccess, so on failure the caller gets whatever a freshly constructed DownloadResponse
        // returns from getBytes().
        final DownloadResponse response = new DownloadResponse();
        final ResultMessage result = new ResultMessage(-90);
        sendRequestAsync(url, new DownloadFactory.TaskCallback<DownloadResponse>() {
            @Override
            public void onStart(int sessionId) {
                super.onStart(sessionId);
                if (listener != null) {
                    listener.onProgress(sessionId);
                }
            }

            @Override
            public void onSuccess(DownloadResponse response1, String redirectUrl) {
                // Copies the array reference out of the session's response before flipping the
                // code to 0, so the bytes are in place when the wait ends.
                response.setBytes(response1.getBytes());
                result.setCode(0);
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                // Any failure sets -9. The returned bytes then stay as they were at construction.
                result.setCode(-9);
            }
        }, toolReadTimeOut);
        waitWhileStatus(result, -90);
        // The code itself is not examined. Success and failure are told apart only by what
        // getBytes() returns.
        return response.getBytes();
    }

    /**
     * Blocking variant over downloadAsync, which passes the module to startTask in place of the
     * request body.
     */
    public byte[] downloadBytes(String url, String module, final int toolReadTimeOut) {
        final DownloadResponse response = new DownloadResponse();
        final ResultMessage result = new ResultMessage(-90);
        downloadAsync(url, module, new DownloadFactory.TaskCallback<DownloadResponse>() {
            @Override
            public void onSuccess(DownloadResponse response1, String redirectUrl) {
                response.setBytes(response1.getBytes());
                result.setCode(0);
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                result.setCode(-9);
            }
        }, toolReadTimeOut);
        waitWhileStatus(result, -90);
        return response.getBytes();
    }

    /**
     * Blocking variant over the downloadAsync overload that also drives a ProgressCallback. A
     * cancel arrives as onError and therefore also ends the wait.
     */
    public byte[] downloadBytes(String url, String module, final ProgressCallback progress, final int toolReadTimeOut) {
        final DownloadResponse response = new DownloadResponse();
        final ResultMessage result = new ResultMessage(-90);
        downloadAsync(url, module, new DownloadFactory.TaskCallback<DownloadResponse>() {
            @Override
            public void onSuccess(DownloadResponse response1, String redirectUrl) {
                response.setBytes(response1.getBytes());
                result.setCode(0);
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                result.setCode(-9);
            }
        }, progress, toolReadTimeOut);
        waitWhileStatus(result, -90);
        return response.getBytes();
    }

    @Override
    public void sendRequestAsync(String url, final DownloadFactory.TaskCallback<DownloadResponse> callback, final int toolReadTimeOut) {
        // An empty or null URL throws before any session exists.
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("URL is null");
        }

        Logger.debug("url: " + url);

        // Passed to startTask as the sink for the downloaded bytes, and later delivered to the
        // callback as the success value.
        final DownloadResponse mDownloadResult = new DownloadResponse();
        final StringBuilder sb = new StringBuilder();

        DownloadSession session = new DownloadSession(getLooper());
        session.setOnBuildConnectListener(new DownloadSession.BuildConnectListener() {
            @Override
            public void onBuildConnect(int sessionId, int errorCode) {
                if (errorCode == 0) {
                    if (callback != null) {
                        callback.onStart(sessionId);
                    }
                } else {
                    Logger.debug("sessionId = " + sessionId + ", connectStatus = " + errorCode);
                    if (callback != null) {
                        callback.onError(errorCode, (Exception) null);
                    }
                }
            }
        });

        // Applies the same status rules as the file download: 2xx goes to onPause, 4xx and 5xx go
        // to onError(-9), and other classes are only logged.
        session.setOnHTTPStatusListener(new HttpStatusListener(context, url) {
            @Override
            public void onHttpStatus(int sessionId, int status) {

                if (status >= 200 && status < 300 && callback != null) {
                    callback.onPause(status);
                } else {
                    int statusClass = status / 100;
                    if (statusClass != 4 && statusClass != 5) {
                        Logger.debug("sessionId = " + sessionId + ", httpStatus = " + status);
                    } else if (callback != null) {
                        callback.onError(-9, null);
                    }
                }
            }
        });

        session.setOnReDirectListener(new DownloadSession.RedirectListener() {
            @Override
            public void onRedirect(int sessionId, String url) {
                sb.append(url);
            }
        });

        session.setOnProcessCompleteListener(new DownloadSession.ProcessCompleteListener() {
            @Override
            public void onProcessComplete(int sessionId, int errorCode) {
                // A zero completion delivers the filled response; a non-zero completion reports
                // the code with no exception. Reset and task removal follow in both cases.
                if ( callback != null ) {
                    if ( errorCode == 0 ) {
                        callback.onSuccess(mDownloadResult, sb.toString());
                    } else {
                        callback.onError(errorCode, null);
                    }
                }

                reset();
                DownloadFactory.removeTask(sessionId);
            }
        });

        session.setOnProcessErrorListener(new DownloadSession.ProcessErrorListener() {
            @Override
            public void onProcessError(int sessionId, int errorCode, Exception exception) {
                // Only a non-zero code notifies the callback and is logged.
                if (errorCode != 0) {
                    if ( callback != null ) {
                        callback.onError(errorCode, exception);
                    }

                    Logger.debug("sessionId = " + sessionId + ", errorCode = " + errorCode);
                    Logger.error(exception);
                }

                // reset() here sits outside the errorCode check, so it runs even for a zero error
                // code. Unlike completion, this path does not remove the task.
                reset();
            }
        });

        session.setOnProcessUpdateListener(new DownloadSession.ProcessUpdateListener() {
            @Override
            public void onProcessUpdate(int sessionId, int process) {

            }
        });

        // Shared manager settings are applied just before starting, with the same rule that a
        // non-positive timeout falls back to the default.
        DownloadManager.getInstance().setMaxRetries(getAttempts());
        DownloadManager.getInstance().setConnectTimeout(getConnectTimeout());
        DownloadManager.getInstance().setReadTimeout( toolReadTimeOut <= 0 ? getReadTimeout() : toolReadTimeOut );
        // The in-memory overload of startTask: the body comes from getBody() and the bytes land in
        // mDownloadResult instead of a file.
        DownloadManager.getInstance().startTask(url, getBody(), mDownloadResult, getHeaders(), session, context);
    }

    /**
     * In-memory download like sendRequestAsync, except the module string goes to startTask where
     * sendRequestAsync passes getBody().
     */
    public void downloadAsync(String url, String module,
                              final DownloadFactory.TaskCallback<DownloadResponse> callback,
                              final int toolReadTimeOut) {

        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("URL is null");
        }

        Logger.debug("url: " + url);

        final DownloadResponse mDownloadResult = new DownloadResponse();
        final StringBuilder sb = new StringBuilder();

        DownloadSession session = new DownloadSession(getLooper());
        session.setOnBuildConnectListener(new DownloadSession.BuildConnectListener() {
            @Override
            public void onBuildConnect(int sessionId, int errorCode) {
                if (errorCode == 0) {
                    if (callback != null) {
                        callback.onStart(sessionId);
                    }
                } else {
                    Logger.debug("sessionId = " + sessionId + ", connectStatus = " + errorCode);
                    if (callback != null) {
                        callback.onError(errorCode, (Exception) null);
                    }
                }
            }
        });

        // Same status classification as the other sessions, with 4xx and 5xx reported as
        // onError(-9).
        session.setOnHTTPStatusListener(new HttpStatusListener(context, url) {
            @Override
            public void onHttpStatus(int sessionId, int status) {

                if (status >= 200 && status < 300 && callback != null) {
                    callback.onPause(status);
                } else {
                    int statusClass = status / 100;
                    if (statusClass != 4 && statusClass != 5) {
                        Logger.debug("sessionId = " + sessionId + ", httpStatus = " + status);
                    } else if (callback != null) {
                        callback.onError(-9, null);
                    }
                }
            }
        });

        session.setOnReDirectListener(new DownloadSession.RedirectListener() {
            @Override
            public void onRedirect(int sessionId, String url) {
                sb.append(url);
            }
        });

        // On completion, a zero code hands over the filled response and redirect URLs, then the
        // base state is reset and the task removed.
        session.setOnProcessCompleteListener(new DownloadSession.ProcessCompleteListener() {
            @Override
            public void onProcessComplete(int sessionId, int errorCode) {
                if ( callback != null ) {
                    if ( errorCode == 0 ) {
                        callback.onSuccess(mDownloadResult, sb.toString());
                    } else {
                        callback.onError(errorCode, null);
                    }
                }

                reset();
                DownloadFactory.removeTask(sessionId);
            }
        });

        session.setOnProcessErrorListener(new DownloadSession.ProcessErrorListener() {
            @Override
            public void onProcessError(int sessionId, int errorCode, Exception exception) {
                if (errorCode != 0) {
                    if ( callback != null ) {
                        callback.onError(errorCode, exception);
                    }

                    Logger.debug("sessionId = " + sessionId + ", errorCode = " + errorCode);
                    Logger.error(exception);
                }

                // reset() runs for every error event, including a zero code, and the task is not
                // removed from DownloadFactory here.
                reset();
            }
        });

        session.setOnProcessUpdateListener(new DownloadSession.ProcessUpdateListener() {
            @Override
            public void onProcessUpdate(int sessionId, int process) {

            }
        });

        DownloadManager.getInstance().setMaxRetries(getAttempts());
        DownloadManager.getInstance().setConnectTimeout(getConnectTimeout());
        DownloadManager.getInstance().setReadTimeout( toolReadTimeOut <= 0 ? getReadTimeout() : toolReadTimeOut );
        // The second argument is the module rather than the request body.
        DownloadManager.getInstance().startTask(url, module, mDownloadResult, getHeaders(), session, context);
    }

    /**
     * Module-based in-memory download that also forwards progress, completion, error and cancel to
     * an optional ProgressCallback, and reports the started task id.
     */
    public void downloadAsync(String url, String module,
                              final DownloadFactory.TaskCallback<DownloadResponse> callback,
                              final ProgressCallback progress,
                              final int toolReadTimeOut) {

        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("URL is null");
        }

        Logger.debug("url: " + url);

        final DownloadResponse mDownloadResult = new DownloadResponse();
        final StringBuilder sb = new StringBuilder();

        DownloadSession session = new DownloadSession(getLooper());
        session.setOnBuildConnectListener(new DownloadSession.BuildConnectListener() {
            @Override
            public void onBuildConnect(int sessionId, int errorCode) {
                // Logs with no message as a trace that the connect event arrived.
                Logger.debug();
                if (errorCode == 0) {
                    if (callback != null) {
                        callback.onStart(sessionId);
                    }
                } else {
                    Logger.debug("sessionId = " + sessionId + ", connectStatus = " + errorCode);
                    if (callback != null) {
                        callback.onError(errorCode, (Exception) null);
                    }
                }
            }
        });

        session.setOnHTTPStatusListener(new HttpStatusListener(context, url) {
            @Override
            public void onHttpStatus(int sessionId, int status) {
                Logger.debug();

                if (status >= 200 && status < 300 && callback != null) {
                    callback.onPause(status);
                } else {
                    int statusClass = status / 100;
                    if (statusClass != 4 && statusClass != 5) {
                        Logger.debug("sessionId = " + sessionId + ", httpStatus = " + status);
                    } else if (callback != null) {
                        callback.onError(-9, null);
                    }
                }
            }
        });

        session.setOnReDirectListener(new DownloadSession.RedirectListener() {
            @Override
            public void onRedirect(int sessionId, String url) {
                sb.append(url);
            }
        });

        session.setOnProcessCompleteListener(new DownloadSession.ProcessCompleteListener() {
            @Override
            public void onProcessComplete(int sessionId, int errorCode) {
                // progress.onComplete fires before the TaskCallback for every completion code.
                if (progress != null) {
                    progress.onComplete();
                }

                if ( callback != null ) {
                    if ( errorCode == 0 ) {
                        callback.onSuccess(mDownloadResult, sb.toString());
                    } else {
                        callback.onError(errorCode, null);
                    }
                }

                reset();
                DownloadFactory.removeTask(sessionId);
            }
        });

        session.setOnProcessErrorListener(new DownloadSession.ProcessErrorListener() {
            @Override
            public void onProcessError(int sessionId, int errorCode, Exception exception) {
                Logger.debug();
                if (errorCode != 0) {
                    // The ProgressCallback hears about a non-zero error before the TaskCallback.
                    // reset() below still runs for a zero code.
                    if (progress != null) {
                        progress.onError();
                    }

                    if ( callback != null ) {
                        callback.onError(errorCode, exception);
                    }

                    Logger.debug("sessionId = " + sessionId + ", errorCode = " + errorCode);
                    Logger.error(exception);
                }

                reset();
            }
        });

        session.setOnProcessUpdateListener(new DownloadSession.ProcessUpdateListener() {
            @Override
            public void onProcessUpdate(int sessionId, int process) {
                if (progress != null) {
                    progress.onProgress(process);
                }
            }
        });

        // A cancel is reported to the TaskCallback as onError(0, null); a blocking wrapper built
        // on this method therefore sees -9.
        session.setOnProcessCancelListener(new DownloadSession.ProcessCancelListener() {
            @Override
            public void onProcessCancel(int sessionId) {
                if ( callback != null ) {
                    callback.onError(0, null);
                }

                if (progress != null) {
                    progress.onCancel();
                }

                reset();
            }
        });

        DownloadManager.getInstance().setMaxRetries(getAttempts());
        DownloadManager.getInstance().setConnectTimeout(getConnectTimeout());
        DownloadManager.getInstance().setReadTimeout( toolReadTimeOut <= 0 ? getReadTimeout() : toolReadTimeOut );
        // The returned id is kept so the ProgressCallback can identify the task and its session.
        int taskId = DownloadManager.getInstance().startTask(url, module, mDownloadResult, getHeaders(), session, context);

        if (progress != null) {
            progress.onStarted(taskId, session);
        }
    }

    @Override
    public String downloadString(String url, int toolReadTimeOut) {
        // Reads text with the fixed charset "UTF-8" by routing through postString.
        return postString(url, "UTF-8", toolReadTimeOut);
    }

    @Override
    public String postString(String url, String charset, int toolReadTimeOut) {
        // Delegates to the blocking string download with no listener.
        return downloadString(url, charset, toolReadTimeOut, null);
    }

    /**
     * Blocking text download: starts postStringAsync, waits for the -90 code to change, and
     * returns whatever text was appended.
     */
    public String downloadString(String url, String charset, final int toolReadTimeOut,
                                 final DownloadFactory.ProgressListener listener) {

        final StringBuilder strResponse = new StringBuilder();
        final ResultMessage result = new ResultMessage(-90);
        postStringAsync(url, charset, new DownloadFactory.TaskCallback<String>() {
            @Override
            public void onStart(int sessionId) {
                super.onStart(sessionId);
                if (listener != null) {
                    listener.onProgress(sessionId);
                }
            }

            @Override
            public void onSuccess(String result1, String response) {
                // A body that could not be decoded arrives as null and is skipped, leaving the
                // builder empty.
                if (result1 != null) {
                    strResponse.append(result1);
                }
                // Success is recorded even when no text was appended, so a null decode still
                // counts as code 0.
                result.setCode(0);
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                result.setCode(-9);
            }
        }, toolReadTimeOut);
        waitWhileStatus(result, -90);
        // Both a failed request and a missing or undecodable body return an empty string, so the
        // returned text cannot tell them apart.
        return strResponse.toString();
    }

    @Override
    public void downloadStringAsync(String url, DownloadFactory.TaskCallback<String> callback, int toolReadTimeOut) {
        // Asynchronous text download with the charset fixed to "UTF-8".
        postStringAsync(url, "UTF-8", callback, toolReadTimeOut);
    }

    @Override
    public void postStringAsync(String url, final String charset, final DownloadFactory.TaskCallback<String> callback, int
            toolReadTimeOut) {

        // Reuses sendRequestAsync and converts its DownloadResponse bytes to a String before
        // calling the caller's callback.
        sendRequestAsync(url, new DownloadFactory.TaskCallback<DownloadResponse>() {

            @Override
            public void onSuccess(DownloadResponse result, String response) {
                String out = null;
                byte[] data = result.getBytes();
                if (data != null) {
                    try {
                        // An empty or null charset falls back to UTF-8. For example, charset ""
                        // decodes the body as UTF-8, while "GBK" decodes it with GBK.
                        if (TextUtils.isEmpty(charset))
                            out = new String(data, "UTF-8");
                        else
                            out = new String(data, charset);
                    } catch (Exception e) {
                        // An unsupported charset name is logged, and out stays null.
                        Logger.error(e);
                    }
                }
                if (callback != null) {
                    // onSuccess is still called when the bytes were null or decoding failed, in
                    // which case the text is null.
                    callback.onSuccess(out, response);
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                if (callback != null) {
                    callback.onError(errorCode, exception);
                }
            }
        }, toolReadTimeOut);
    }

    /*******************************************************************************************************
     * 返回结果为InputStream类型
     ********************************************************************************************************/

    /**
     * 根据Url获得InputStream
     * @param url
     * @param toolReadTimeOut
     * @return InputStream
     */
    @Override
    public InputStream downloadStream(String url, final int toolReadTimeOut) {
        // Blocking stream download with no listener.
        return openStream(url, toolReadTimeOut, null);
    }

    /**
     * Downloads the whole body into memory first, then wraps the array. No bytes are read from the
     * network through the returned stream.
     */
    public InputStream openStream(String url, final int toolReadTimeOut, final DownloadFactory.ProgressListener listener) {
        byte[] data = downloadBytes(url, toolReadTimeOut, listener);
        // A null byte array yields a null stream rather than an empty one.
        return data != null ? new BufferedInputStream(new ByteArrayInputStream(data)) : null;
    }

    /**
     * Same wrapping over the module-based byte download.
     */
    public InputStream openStream(String url, String module, final int toolReadTimeOut) {
        byte[] data = downloadBytes(url, module, toolReadTimeOut);
        return data != null ? new BufferedInputStream(new ByteArrayInputStream(data)) : null;
    }

    /**
     * Same wrapping over the module-based byte download that reports progress.
     */
    public InputStream openStream(String url, String module, ProgressCallback progress, final int toolReadTimeOut ) {
        byte[] data = downloadBytes(url, module, progress, toolReadTimeOut);
        return data != null ? new BufferedInputStream(new ByteArrayInputStream(data)) : null;
    }

    @Override
    public void downloadStreamAsync(String url, final DownloadFactory.TaskCallback<InputStream> callback, int toolReadTimeOut) {
        sendRequestAsync(url, new DownloadFactory.TaskCallback<DownloadResponse>() {

            @Override
            public void onStart(int sessionId) {
                super.onStart(sessionId);
            }

            // Calls nothing when either the callback or the response is null. Otherwise it wraps a
            // non-empty body in a buffered in-memory stream.
            @Override
            public void onSuccess(DownloadResponse result, String response) {
                // A null or zero-length body is reported through onError.
                if (callback != null && result != null) {
                    byte[] data = result.getBytes();
                    if (data != null && data.length > 0) {
                        callback.onSuccess(new BufferedInputStream(new ByteArrayInputStream(data)), response);
                    } else {
                        callback.onError(-9, null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                // Errors from the session are forwarded unchanged.
                if (callback != null) {
                    callback.onError(errorCode, exception);
                }
            }
        }, toolReadTimeOut);
    }

    /*******************************************************************************************************
     * 返回结果为Document类型
     ********************************************************************************************************/

    @Override
    public Document downloadDocument(String url, int toolReadTimeOut) {
        // Blocking XML download with no listener.
        return parseXml(url, toolReadTimeOut, null);
    }

    public Document parseXml(String url, int toolReadTimeOut, final DownloadFactory.ProgressListener listener) {
        // Fetches the body into memory, wraps it as a stream, and parses that stream with the base
        // class's parseDocument.
        return parseDocument(openStream(url, toolReadTimeOut, listener));
    }

    public Document parseXml(String url, String module, int toolReadTimeOut) {
        // Module-based variant: the bytes come from downloadAsync and are then parsed.
        return parseDocument(openStream(url, module, toolReadTimeOut));
    }

    public Document parseXml(String url, String module, ProgressCallback progress, int toolReadTimeOut ) {
        // Module-based variant with a ProgressCallback; the stream it parses may be null when no
        // bytes were returned.
        return parseDocument(openStream(url, module, progress, toolReadTimeOut));
    }

    /**
     * Asynchronous XML download. Unlike the other async wrappers, this one calls the callback
     * without checking it for null.
     */
    @Override
    public void downloadDocumentAsync(String url, final DownloadFactory.TaskCallback<Document> callback, int toolReadTimeOut) throws Exception {
        sendRequestAsync(url, new DownloadFactory.TaskCallback<DownloadResponse>() {

            @Override
            public void onStart(int sessionId) {
                super.onStart(sessionId);
            }

            @Override
            public void onSuccess(DownloadResponse result, String response) {
                // When getBytes() is null, neither onSuccess nor onError is called.
                byte[] data = result.getBytes();
                if (data != null) {
                    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(
                            data));
                    if (in != null) {
                        Document doc = null;
                        try {
                            // Any Throwable from parsing is logged and swallowed, so onSuccess
                            // below receives a null Document.
                            doc = DownloadFactory.HttpDownloader.parseDocument(in);
                        } catch (Throwable throwable) {
                            Logger.error(throwable);
                        }
                        callback.onSuccess(doc, response);
                    }
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                // Session errors are forwarded with their original code and exception.
                callback.onError(errorCode, exception);
            }
        }, toolReadTimeOut);
    }
}
