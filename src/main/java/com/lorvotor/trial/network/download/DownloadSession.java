/*
 * Moves download events from whatever thread calls the post methods onto one Handler's looper.
 * Each post method wraps its arguments in a Runnable. The Runnable reads the matching listener
 * field only when it runs, so a listener set or cleared between posting and running decides
 * whether the event is delivered. All events go through the same Handler, so they run in the order
 * they were posted. The HTTP status event goes through HttpStatusListener.dispatch, which may copy
 * response cookies before the app's onHttpStatus runs.
 */
package com.lorvotor.trial.network.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvotor.trial.download.DownloadFactory;
import com.solmevo.trial.util.Logger;

/**
 * The listeners of one or more download tasks. The engine reports every event through the
 * session, and the session runs the listener on its looper (the looper given, else the creating
 * thread's, else the main looper). Events of one task arrive in this order: build connect,
 * redirects, HTTP status, progress and speed, then one of complete, error or cancel.
 */
public class DownloadSession {

    /**
     * Bound to one looper for the life of the session. Every listener call runs on that looper's
     * thread, never on the thread that posted the event.
     */
    private final Handler handler;

    /**
     * The listener fields are volatile because setters may run on any thread while the Runnables
     * read them on the handler's thread. A null field means that event is dropped.
     */
    private volatile BuildConnectListener buildConnectListener;
    private volatile HttpStatusListener httpStatusListener;
    private volatile RedirectListener redirectListener;
    private volatile ProcessUpdateListener processUpdateListener;
    private volatile ProcessCompleteListener processCompleteListener;
    private volatile ProcessErrorListener processErrorListener;
    private volatile ProcessCancelListener processCancelListener;
    private volatile SpeedListener speedListener;

    public DownloadSession() {
        // Looper.myLooper() returns null on a thread that has no looper, such as a plain worker
        // thread. The next constructor then falls back to the main looper.
        this(Looper.myLooper());
    }

    /**
     * Because of this fallback, a session always has a looper, even when null is passed in.
     */
    public DownloadSession(Looper looper) {
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setOnBuildConnectListener(BuildConnectListener listener) {
        buildConnectListener = listener;
    }

    public void setOnHTTPStatusListener(HttpStatusListener listener) {
        httpStatusListener = listener;
    }

    public void setOnReDirectListener(RedirectListener listener) {
        redirectListener = listener;
    }

    public void setOnProcessUpdateListener(ProcessUpdateListener listener) {
        processUpdateListener = listener;
    }

    public void setOnProcessCompleteListener(ProcessCompleteListener listener) {
        processCompleteListener = listener;
    }

    public void setOnProcessErrorListener(ProcessErrorListener listener) {
        processErrorListener = listener;
    }

    public void setOnProcessCancelListener(ProcessCancelListener listener) {
        processCancelListener = listener;
    }

    public void setOnSpeedListener(SpeedListener listener) {
        speedListener = listener;
    }

    /**
     * Package-private check of whether a cancel listener is set at this moment. Under the error
     * listener's contract, a cancelled task is reported through postError when this returns false.
     */
    boolean hasCancelListener() {
        return processCancelListener != null;
    }

    void postBuildConnect(final int sessionId, final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is copied into a local once, so the null check and the call use the
                // same listener even if a setter runs at the same time.
                BuildConnectListener l = buildConnectListener;
                if (l != null) {
                    l.onBuildConnect(sessionId, errorCode);
                }
            }
        });
    }

    void postHttpStatus(final int sessionId, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                HttpStatusListener l = httpStatusListener;
                if (l != null) {
                    // This calls dispatch rather than onHttpStatus, so the cookie step in
                    // HttpStatusListener runs first.
                    l.dispatch(sessionId, status);
                }
            }
        });
    }

    void postRedirect(final int sessionId, final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RedirectListener l = redirectListener;
                if (l != null) {
                    l.onRedirect(sessionId, url);
                }
            }
        });
    }

    /**
     * progress is in tenths of a percent, so 1000 means the download is done.
     */
    void postUpdate(final int sessionId, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProcessUpdateListener l = processUpdateListener;
                if (l != null) {
                    l.onProcessUpdate(sessionId, progress);
                }
            }
        });
    }

    /**
     * Both values pass through unchanged; totalSize is -1 when the length is unknown.
     */
    void postSpeed(final int sessionId, final long currentSize, final long totalSize) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpeedListener l = speedListener;
                if (l != null) {
                    l.onSpeed(sessionId, currentSize, totalSize);
                }
            }
        });
    }

    void postComplete(final int sessionId, final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProcessCompleteListener l = processCompleteListener;
                if (l != null) {
                    l.onProcessComplete(sessionId, errorCode);
                }
            }
        });
    }

    /**
     * The exception object is captured as it is and handed to the listener on the looper thread.
     */
    void postError(final int sessionId, final int errorCode, final Exception exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProcessErrorListener l = processErrorListener;
                if (l != null) {
                    l.onProcessError(sessionId, errorCode, exception);
                }
            }
        });
    }

    void postCancel(final int sessionId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProcessCancelListener l = processCancelListener;
                if (l != null) {
                    l.onProcessCancel(sessionId);
                }
            }
        });
    }

    /**
     * errorCode 0: the connection was built; otherwise one of DownloadManager's ERROR_* codes and
     * the task has ended.
     */
    public interface BuildConnectListener {
        void onBuildConnect(int sessionId, int errorCode);
    }

    /**
     * Each redirect target, in the order the hops were followed.
     */
    public interface RedirectListener {
        void onRedirect(int sessionId, String url);
    }

    /**
     * Progress in tenths of a percent, 0..1000, reported when the length is known and at the end.
     */
    public interface ProcessUpdateListener {
        void onProcessUpdate(int sessionId, int progress);
    }

    /**
     * errorCode 0: the whole body was received.
     */
    public interface ProcessCompleteListener {
        void onProcessComplete(int sessionId, int errorCode);
    }

    /**
     * The transfer broke off after the connection was built (or the task was cancelled and the
     * session has no cancel listener).
     */
    public interface ProcessErrorListener {
        void onProcessError(int sessionId, int errorCode, Exception exception);
    }

    public interface ProcessCancelListener {
        void onProcessCancel(int sessionId);
    }

    /**
     * Bytes received so far (counting a resumed file's existing part) and the total, -1 if the
     * server did not say.
     */
    public interface SpeedListener {
        void onSpeed(int sessionId, long currentSize, long totalSize);
    }

    /**
     * The final HTTP status of a task (after redirects). A 4xx or 5xx status ends the task: no
     * complete or error event follows it.
     */
    public static abstract class HttpStatusListener {
        /**
         * Both are null after the no-argument constructor, which turns the cookie step off.
         */
        private final Context context;
        private final String url;

        public HttpStatusListener() {
            this(null, null);
        }

        /**
         * With a context and the request's URL, the response's Set-Cookie headers are applied to
         * the web view cookie store for that URL before onHttpStatus runs, so that a page loaded
         * afterwards shares the session of the request.
         */
        public HttpStatusListener(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        public abstract void onHttpStatus(int sessionId, int httpStatus);

        /**
         * Final and package-private, so every status event goes through the cookie step and
         * subclasses only implement onHttpStatus.
         */
        final void dispatch(int sessionId, int httpStatus) {
            // TextUtils.isEmpty treats null and an empty URL alike, so either one skips the cookie
            // step.
            if (context != null && !TextUtils.isEmpty(url)) {
                try {
                    DownloadFactory.applyResponseCookies(context, url, sessionId);
                } catch (Throwable t) {
                    // Any failure while applying cookies, even an Error, is logged and swallowed,
                    // so onHttpStatus still runs.
                    Logger.error(t);
                }
            }
            onHttpStatus(sessionId, httpStatus);
        }
    }
}
