/*
 * Queues each request as a Task on a four-thread pool. Each Task copies the current settings,
 * opens HttpURLConnections hop by hop, streams the body to a file or a byte buffer, and reports
 * every step to its DownloadSession. The manager keeps queued and running tasks in tasks and moves
 * them, once they end, into a bounded finished map, with saved file names in a second bounded map,
 * all guarded by the manager's lock. Each task ends exactly once through an AtomicBoolean, so a
 * cancel racing a failure or completion yields one final report. Callers start a task, listen on
 * the session, read headers or the file name by id, then call removeTask.
 */
package com.lorvotor.trial.network.download;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.solmevo.trial.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's HTTP engine. Every task runs on HttpURLConnection in a small pool: GET, or POST when
 * a body is given (the headers say what the body is, e.g. MultipartBody's multipart form), with
 * redirects followed here so each hop is reported, timeouts and retries as last set, the body
 * written to memory (DownloadResponse) or to a file (resumed with a Range request when the file
 * is not to be overwritten), progress, the response headers kept per task, and cancel.
 * <p>
 * The settings (retries, timeouts, ...) are read when a task is started, so each task keeps the
 * values that were set last before it.
 * <p>
 * Server hosts: when the system property {@value #SERVER_PROPERTY} is set (e.g.
 * "http://127.0.0.1:8080"), URLs on the hosts the app names (aa.shop.example, api.example,
 * update.example) are opened on that server instead; unset, every URL is opened as given.
 */
public final class DownloadManager {

    /**
     * Zero is both the success code sent with postComplete and the code postBuildConnect gets once
     * a response arrives.
     */
    public static final int ERROR_NONE = 0;
    /** No connection could be made. */
    public static final int ERROR_CONNECT = -1;
    /** Connecting or reading took longer than the timeout, or the task waited too long to start. */
    public static final int ERROR_TIMEOUT = -2;
    /** The transfer broke off. */
    public static final int ERROR_IO = -3;
    /** Reported to a session that has no cancel listener when its task is cancelled. */
    public static final int ERROR_CANCELLED = -4;
    /** The URL can't be opened (malformed, or too many redirects). */
    public static final int ERROR_URL = -5;
    /** Writing the file failed. */
    public static final int ERROR_WRITE = -6;
    /** No space left for the file (DownloadManagerService tells the user so). */
    public static final int ERROR_NO_SPACE = -7;

    public static final String SERVER_PROPERTY = "trial.server";
    /**
     * Prefixes matched case-insensitively against the start of a URL; the first match is cut off
     * and replaced by the server base.
     */
    private static final String[] SERVER_HOSTS = {
            "https://aa.shop.example/", "https://api.example/", "http://update.example/"};

    /**
     * Up to this many redirects are followed; one more throws RedirectException, reported as
     * ERROR_URL.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Four workers; the unbounded queue holds further tasks until one is free, and that wait is
     * what waitTimeout measures.
     */
    private static final int POOL_SIZE = 4;
    /**
     * Cap of the two history maps; inserting the 65th entry drops the oldest inserted one through
     * removeEldestEntry.
     */
    private static final int KEEP_FINISHED = 64;
    /**
     * Read buffer size, and the starting size of the memory buffer when the length is unknown.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built manager
     * to other threads.
     */
    private static volatile DownloadManager instance;

    private final ThreadPoolExecutor executor;
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Tasks not yet ended, keyed by id and guarded by this; onTaskDone moves a task out of here
     * when it ends.
     */
    private final Map<Integer, Task> tasks = new HashMap<Integer, Task>();
    /**
     * Ended tasks, kept so getResponseHeaders still answers by id after the end; insertion order
     * decides which entry is dropped first.
     */
    private final Map<Integer, Task> finished = new LinkedHashMap<Integer, Task>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Task> eldest) {
            return size() > KEEP_FINISHED;
        }
    };
    /**
     * File names by task id, kept apart from finished so that removeTask does not drop them; the
     * same 64-entry cap applies.
     */
    private final Map<Integer, String> savedFileNames = new LinkedHashMap<Integer, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
            return size() > KEEP_FINISHED;
        }
    };

    /**
     * volatile because setters may run on any thread while Task constructors read them; 0 retries
     * means a single attempt.
     */
    private volatile int maxRetries = 0;
    private volatile int connectTimeout = 30000;
    private volatile int readTimeout = 30000;
    private volatile long waitTimeout = 0;
    private volatile int retryDelay = 0;
    private volatile boolean autoRetry = false;
    private volatile int pollInterval = 500;
    /**
     * Copied into each new Task as sendCookies.
     */
    private volatile boolean enabled = false;

    private DownloadManager() {
        // Core and maximum size are both 4, so there are never more than four workers; idle ones
        // end after 30 seconds because allowCoreThreadTimeOut is on.
        executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // Daemon threads do not keep the JVM alive for pending downloads; the counter only
                // numbers the thread names.
                Thread t = new Thread(r, "download-engine-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Rewrites scheme and host of the app's server URLs to the server named by the system
     * property {@value #SERVER_PROPERTY}; any other URL, or every URL while it is unset, stays.
     */
    public static String resolveHost(String url) {
        // Read on every call, so a change to the property affects URLs opened after it. A base
        // without a trailing slash gets one, and a URL starting with one of the host prefixes
        // keeps only the part after that prefix, appended to the base.
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(server)) {
            return url;
        }
        String base = server.endsWith("/") ? server : server + "/";
        for (String host : SERVER_HOSTS) {
            if (url.regionMatches(true, 0, host, 0, host.length())) {
                return base + url.substring(host.length());
            }
        }
        return url;
    }

    // ------ settings, read when a task starts ------ //

    /** Extra attempts after a failed connection or a broken transfer. */
    public void setMaxRetries(int value) {
        // Example: 2 gives up to three attempts; negative values count as 0.
        maxRetries = Math.max(0, value);
    }

    public void setConnectTimeout(int millis) {
        // A value of 0 or less means no connect timeout, because open then passes 0 to the
        // connection.
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    /** Longest time a task may wait in the queue before it starts; 0 = no limit. */
    public void setWaitTimeout(long millis) {
        // Checked once, when a worker picks the task up; a task that waited longer ends with
        // postBuildConnect and ERROR_TIMEOUT without connecting.
        waitTimeout = millis;
    }

    /** Pause between two attempts of one task. */
    public void setRetryDelay(int millis) {
        // Slept only between retryable failures; 0 or a negative value starts the next attempt at
        // once.
        retryDelay = Math.max(0, millis);
    }

    /** When on, a task is tried once more after a failure even if no retries are set. */
    public void setAutoRetry(boolean value) {
        autoRetry = value;
    }

    /** Shortest time between two progress (and speed) reports of a task. */
    public void setPollInterval(int millis) {
        // Example: with 500 ms, at most about two progress reports a second reach the session,
        // plus the final one.
        pollInterval = Math.max(0, millis);
    }

    /** When on, requests carry the web view's cookies for their URL. */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    // ------ tasks ------ //

    /**
     * Sends the request (POST with body, GET without) and writes the response body to destPath,
     * replacing the file.
     *
     * @return the task id the session's events carry
     */
    public int startTask(String url, byte[] body, String destPath, HashMap<String, Object> headers,
                         DownloadSession session, Context context) {
        // Passes overwrite true, so an existing file at destPath is truncated rather than resumed,
        // except when a retry continues a file this task already began.
        return submit(new Task(this, url, body, destPath, true, null, headers, session, context));
    }

    /**
     * Sends the request (POST with body, GET without) and puts the response body into response.
     */
    public int startTask(String url, byte[] body, DownloadResponse response, HashMap<String, Object> headers,
                         DownloadSession session, Context context) {
        // No destPath, so the body collects in memory and goes to response.setBytes when the task
        // completes.
        return submit(new Task(this, url, body, null, false, response, headers, session, context));
    }

    /**
     * As the byte[] form, with a text body sent as UTF-8.
     */
    public int startTask(String url, String body, DownloadResponse response, HashMap<String, Object> headers,
                         DownloadSession session, Context context) {
        // If encoding fails, the body stays null and the request goes out as a GET.
        byte[] data = null;
        if (body != null) {
            try {
                data = body.getBytes("UTF-8");
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return startTask(url, data, response, headers, session, context);
    }

    /**
     * Downloads url into destPath with GET. Unless overwrite is set, an existing file is resumed:
     * only the missing part is asked for (Range), and appended if the server sends just that.
     */
    public int createTask(String url, String destPath, boolean overwrite, HashMap<String, Object> headers,
                          DownloadSession session, Context context) {
        // Always GET, since the body is null.
        return submit(new Task(this, url, null, destPath, overwrite, null, headers, session, context));
    }

    /**
     * Cancels a queued or running task. The cancel is reported to the given session, or to the
     * task's own one when none is given: onProcessCancel if it has a cancel listener, else
     * onProcessError with ERROR_CANCELLED. A given session hears the cancel of a task the engine
     * no longer runs, too.
     */
    public void cancel(int taskId, DownloadSession session) {
        Task task;
        // The lock is held only for the lookup, so the disconnect and session posting inside
        // Task.cancel run without blocking other callers of the manager.
        synchronized (this) {
            task = tasks.get(taskId);
        }
        if (task != null) {
            task.cancel(session);
        } else if (session != null) {
            // A task that already ended is no longer in tasks, so only a given session hears about
            // the cancel.
            reportCancel(taskId, session);
        }
    }

    /**
     * Cancels every task that is still waiting to start.
     */
    public void clearTasks() {
        // Collected under the lock and cancelled afterwards, because cancelling a queued task ends
        // it at once and onTaskDone removes it from tasks, which would break the iteration.
        List<Task> waiting = new ArrayList<Task>();
        synchronized (this) {
            for (Task task : tasks.values()) {
                // run sets running as its first step, so a task a worker has just picked up is
                // left alone.
                if (!task.running) {
                    waiting.add(task);
                }
            }
        }
        for (Task task : waiting) {
            task.cancel(null);
        }
    }

    /**
     * Forgets a task (its headers) once its caller is done with it; a running task keeps running.
     */
    public synchronized void removeTask(int taskId) {
        Task task = tasks.get(taskId);
        // Only an ended task is removed, so a running one keeps its entry and its later end still
        // moves it into finished.
        if (task != null && task.isDone()) {
            tasks.remove(taskId);
        }
        finished.remove(taskId);
    }

    /**
     * The response headers of a task (of its last response), or null before it has one.
     */
    public synchronized Map<String, List<String>> getResponseHeaders(int taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            task = finished.get(taskId);
        }
        // Falls back to finished, so headers stay readable after the end until removeTask or the
        // 64-entry cap drops them; they are null while redirects are still being followed.
        return task != null ? task.responseHeaders : null;
    }

    /**
     * The file name the server gave the download (Content-Disposition), else the last part of its
     * final URL's path. Kept after removeTask.
     */
    public synchronized String getSavedFileName(int taskId) {
        return savedFileNames.get(taskId);
    }

    /**
     * Cancels every task still queued or running and forgets the finished ones; new tasks can be
     * started afterwards.
     */
    public void release() {
        List<Task> all;
        synchronized (this) {
            // Copied under the lock and cancelled outside it, for the same reason as in
            // clearTasks.
            all = new ArrayList<Task>(tasks.values());
        }
        for (Task task : all) {
            task.cancel(null);
        }
        synchronized (this) {
            // Cleared after the cancels, so a running task that ends later finds no entry and
            // onTaskDone keeps it out of finished, though its file name may still be stored.
            tasks.clear();
            finished.clear();
            savedFileNames.clear();
        }
    }

    private int submit(Task task) {
        // The id is set before the task enters the map and the pool, so cancel can find it as soon
        // as this returns; ids start at 1 and only grow.
        task.id = nextId.getAndIncrement();
        synchronized (this) {
            tasks.put(task.id, task);
        }
        // future is stored after submission; a cancel that comes before then still marks the task,
        // and run ends it as cancelled.
        task.future = executor.submit(task);
        return task.id;
    }

    private synchronized void onTaskDone(Task task) {
        // The identity check keeps a task that release already dropped from coming back into
        // finished.
        if (tasks.get(task.id) == task) {
            tasks.remove(task.id);
            finished.put(task.id, task);
        }
        if (task.savedFileName != null) {
            savedFileNames.put(task.id, task.savedFileName);
        }
    }

    /**
     * Picks one of the two cancel reports, depending on whether the session has a cancel listener.
     */
    private static void reportCancel(int taskId, DownloadSession session) {
        if (session.hasCancelListener()) {
            session.postCancel(taskId);
        } else {
            session.postError(taskId, ERROR_CANCELLED, null);
        }
    }

    /**
     * run uses the code to decide whether a retry makes sense. Example: a WriteException whose
     * cause message contains "ENOSPC" gives ERROR_NO_SPACE, one with any other message gives
     * ERROR_WRITE, and a plain IOException gives ERROR_IO.
     */
    private static int errorCodeOf(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        }
        if (e instanceof MalformedURLException || e instanceof RedirectException) {
            return ERROR_URL;
        }
        if (e instanceof WriteException) {
            // The cause's message is checked first because it carries the underlying error;
            // String.valueOf turns a missing message into "null", so contains is never called on
            // null.
            String msg = String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            return msg.contains("ENOSPC") || msg.toLowerCase().contains("no space") ? ERROR_NO_SPACE : ERROR_WRITE;
        }
        return ERROR_IO;
    }

    /** A failure while writing the output file, told apart from a failure of the transfer. */
    private static final class WriteException extends IOException {
        WriteException(IOException cause) {
            // Keeps the cause's message so that logs show the underlying error.
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Thrown when the redirect limit is passed; errorCodeOf maps it to ERROR_URL, which is never
     * retried.
     */
    private static final class RedirectException extends IOException {
        RedirectException(String message) {
            super(message);
        }
    }

    /**
     * Thrown from transfer when the cancelled flag is seen, so run ends the task through
     * endCancelled rather than as a failure.
     */
    private static final class CancelledException extends IOException {
    }

    /**
     * One request and its response, with the settings in force when it was started.
     */
    private static final class Task implements Runnable {
        final DownloadManager manager;
        final String url;
        final byte[] body;
        final String destPath;
        final boolean overwrite;
        final DownloadResponse response;
        final HashMap<String, Object> headers;
        final DownloadSession session;
        final Context context;
        /**
         * Settings are copied from the manager at construction, so later setter calls do not
         * affect this task.
         */
        final int retries;
        final int connectTimeout;
        final int readTimeout;
        final long waitTimeout;
        final int retryDelay;
        final int pollInterval;
        final boolean sendCookies;
        /**
         * Creation time, compared with waitTimeout when a worker starts the task.
         */
        final long queuedAt = System.currentTimeMillis();

        int id;
        Future<?> future;
        /**
         * Written by the worker and read by cancel and clearTasks from other threads.
         */
        volatile boolean running;
        volatile boolean cancelled;
        /**
         * Session named by the latest cancel that gave one; endCancelled prefers it over the
         * task's own session.
         */
        volatile DownloadSession cancelSession;
        /**
         * The connection of the current hop, so cancel can disconnect it to break a blocking read.
         */
        volatile HttpURLConnection connection;
        volatile Map<String, List<String>> responseHeaders;
        volatile String savedFileName;
        /**
         * Flipped once by end or endCancelled; whichever wins sends the only final report.
         */
        private final AtomicBoolean ended = new AtomicBoolean();
        /**
         * Task-wide rather than per attempt: once any response has arrived, later failures,
         * retries included, go to postError instead of postBuildConnect.
         */
        private boolean connectReported;
        /**
         * Set once the output file is opened in this task, so a retry resumes it even when
         * overwrite is on.
         */
        private boolean fileStarted;

        Task(DownloadManager manager, String url, byte[] body, String destPath, boolean overwrite,
             DownloadResponse response, HashMap<String, Object> headers, DownloadSession session, Context context) {
            this.manager = manager;
            this.url = url;
            this.body = body;
            this.destPath = destPath;
            this.overwrite = overwrite;
            this.response = response;
            this.headers = headers;
            // A missing session is replaced with a fresh one, so posting never needs a null check.
            this.session = session != null ? session : new DownloadSession();
            this.context = context;
            // autoRetry raises the retry count to at least 1. Example: maxRetries 0 with autoRetry
            // gives two attempts, while maxRetries 3 stays 3.
            this.retries = manager.autoRetry ? Math.max(1, manager.maxRetries) : manager.maxRetries;
            this.connectTimeout = manager.connectTimeout;
            this.readTimeout = manager.readTimeout;
            this.waitTimeout = manager.waitTimeout;
            this.retryDelay = manager.retryDelay;
            this.pollInterval = manager.pollInterval;
            this.sendCookies = manager.enabled;
        }

        boolean isDone() {
            return ended.get();
        }

        void cancel(DownloadSession target) {
            if (target != null) {
                cancelSession = target;
            }
            cancelled = true;
            // cancel(false) succeeds only for a task still in the queue and never interrupts a
            // running worker; the disconnect below covers those.
            if (!running && future != null && future.cancel(false)) {
                // never started: nothing else will report it
                endCancelled();
                return;
            }
            // For a running task, disconnecting makes a blocked read or write throw; run then sees
            // cancelled and reports the cancel.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        private void endCancelled() {
            if (ended.compareAndSet(false, true)) {
                // Reports to the session passed to cancel if there was one, else to the task's own
                // session.
                reportCancel(id, cancelSession != null ? cancelSession : session);
                manager.onTaskDone(this);
            }
        }

        private boolean end() {
            if (ended.compareAndSet(false, true)) {
                manager.onTaskDone(this);
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            // Marks the task as picked up, so clearTasks skips it; a cancel that came earlier is
            // caught by the check below.
            running = true;
            if (cancelled) {
                endCancelled();
                return;
            }
            // Example: with waitTimeout 5000, a task queued 6000 ms ago ends without connecting
            // and reports ERROR_TIMEOUT as a connect failure.
            if (waitTimeout > 0 && System.currentTimeMillis() - queuedAt > waitTimeout) {
                if (end()) {
                    session.postBuildConnect(id, ERROR_TIMEOUT);
                }
                return;
            }
            // attempt counts from 0; with retries 2, a retryable failure is tried again up to
            // attempt 2, three tries in all.
            for (int attempt = 0; ; attempt++) {
                try {
                    transfer(attempt);
                    return;
                } catch (IOException e) {
                    // A failure caused by disconnecting for a cancel is reported as a cancel,
                    // never as an error.
                    if (cancelled || e instanceof CancelledException) {
                        endCancelled();
                        return;
                    }
                    int code = errorCodeOf(e);
                    // URL, no-space and write failures would fail the same way again, so they end
                    // the task at once.
                    boolean retryable = code != ERROR_URL && code != ERROR_NO_SPACE && code != ERROR_WRITE;
                    if (retryable && attempt < retries) {
                        Logger.debug("task " + id + " attempt " + (attempt + 1) + " failed: " + e);
                        if (retryDelay > 0) {
                            try {
                                Thread.sleep(retryDelay);
                            } catch (InterruptedException ie) {
                                // Restores the interrupt flag and goes on to the next attempt
                                // without the rest of the pause.
                                Thread.currentThread().interrupt();
                            }
                        }
                        continue;
                    }
                    Logger.debug("task " + id + " failed: " + e);
                    // end() guards against a cancel that already ended the task; the failure goes
                    // to postBuildConnect if no response had arrived, else to postError.
                    if (end()) {
                        if (connectReported) {
                            session.postError(id, code, e);
                        } else {
                            session.postBuildConnect(id, code);
                        }
                    }
                    return;
                } catch (RuntimeException e) {
                    // e.g. an unsupported URL scheme
                    Logger.error(e);
                    if (end()) {
                        if (connectReported) {
                            session.postError(id, ERROR_IO, e);
                        } else {
                            // Before any response a runtime failure counts as a bad URL; after
                            // one, it counts as a broken transfer.
                            session.postBuildConnect(id, ERROR_URL);
                        }
                    }
                    return;
                } finally {
                    // Runs after every attempt, success or failure, so no connection outlives its
                    // attempt and cancel finds no stale one to disconnect.
                    HttpURLConnection c = connection;
                    connection = null;
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        }

        private HttpURLConnection open(String target) throws IOException {
            // The host is rewritten here for every hop, redirects included.
            HttpURLConnection c = (HttpURLConnection) new URL(resolveHost(target)).openConnection();
            // transfer handles redirects itself so that each hop can be counted and reported.
            c.setInstanceFollowRedirects(false);
            // Non-positive settings become 0, which HttpURLConnection takes as no timeout.
            c.setConnectTimeout(connectTimeout > 0 ? connectTimeout : 0);
            c.setReadTimeout(readTimeout > 0 ? readTimeout : 0);
            c.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    // Null keys and null values are skipped; other values are sent as their
                    // toString.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        c.setRequestProperty(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
            if (sendCookies) {
                try {
                    // Cookies are looked up for the URL before host rewriting; any failure is
                    // logged and the request goes without them.
                    String cookie = CookieManager.getInstance().getCookie(target);
                    if (!TextUtils.isEmpty(cookie)) {
                        c.setRequestProperty("Cookie", cookie);
                    }
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }
            return c;
        }

        private void transfer(int attempt) throws IOException {
            File file = destPath != null ? new File(destPath) : null;
            // A file is resumed when it is not to be overwritten, and on a retry once this task has started writing it.
            long resumeFrom = 0;
            // Example: overwrite false and an existing 400-byte file give resumeFrom 400 and the
            // header "Range: bytes=400-".
            if (file != null && (!overwrite || (attempt > 0 && fileStarted)) && file.isFile()) {
                resumeFrom = file.length();
            }

            String current = url;
            byte[] sendBody = body;
            HttpURLConnection c;
            int status;
            for (int hop = 0; ; hop++) {
                if (cancelled) {
                    throw new CancelledException();
                }
                c = open(current);
                connection = c;
                // The Range header goes on every hop, so a redirected download still asks only for
                // the missing part.
                if (resumeFrom > 0) {
                    c.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                }
                if (sendBody != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    // Fixed-length streaming sends the body with a Content-Length and without
                    // buffering it in the connection.
                    c.setFixedLengthStreamingMode(sendBody.length);
                    OutputStream out = c.getOutputStream();
                    try {
                        out.write(sendBody);
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
                status = c.getResponseCode();
                // Sent once per task, on the first response of any hop or attempt.
                if (!connectReported) {
                    connectReported = true;
                    session.postBuildConnect(id, 0);
                }
                String location = c.getHeaderField("Location");
                // A 3xx with a Location is followed, except 304, which is treated as a final
                // response.
                if (status >= 300 && status < 400 && status != 304 && !TextUtils.isEmpty(location)) {
                    if (hop >= MAX_REDIRECTS) {
                        throw new RedirectException("too many redirects: " + url);
                    }
                    // A relative Location is resolved against the current hop's URL.
                    String next = new URL(new URL(current), location).toString();
                    // The redirect's own body is read off and discarded before the connection is
                    // dropped.
                    drain(c);
                    c.disconnect();
                    // 307/308 repeat the request as it was; the others continue with a GET.
                    if (status != 307 && status != 308) {
                        sendBody = null;
                    }
                    session.postRedirect(id, next);
                    current = next;
                    continue;
                }
                break;
            }

            // Headers and file name describe the final response, after all redirects.
            responseHeaders = copyHeaders(c.getHeaderFields());
            savedFileName = fileNameOf(c, current);
            session.postHttpStatus(id, status);
            // Example: a 404 ends the task after the status report, with no postComplete and no
            // postError.
            if (status >= 400) {
                // The status listener reports it; the task ends here.
                drain(c);
                end();
                return;
            }

            // Appending needs a 206; a 200 answer to the Range request carries the whole file,
            // which then overwrites from the start. Example: resumeFrom 400 and a 206 with
            // Content-Length 600 give total 1000 and done 400.
            boolean append = file != null && resumeFrom > 0 && status == 206;
            long length = c.getContentLength();
            // An unknown length (-1) leaves total at -1, so no progress is reported before the
            // end.
            long total = length >= 0 ? length + (append ? resumeFrom : 0) : -1;
            long done = append ? resumeFrom : 0;

            InputStream in = c.getInputStream();
            OutputStream out;
            ByteArrayOutputStream memory = null;
            if (file != null) {
                File parent = file.getParentFile();
                // Missing parent directories are created; a failure to open the file becomes a
                // WriteException, which is not retried.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try {
                    out = new FileOutputStream(file, append);
                    fileStarted = true;
                } catch (IOException e) {
                    in.close();
                    throw new WriteException(e);
                }
            } else {
                // Sized to the Content-Length when it is known and fits an int, else to the buffer
                // size.
                memory = new ByteArrayOutputStream(length > 0 && length < Integer.MAX_VALUE ? (int) length : BUFFER_SIZE);
                out = memory;
            }

            int lastProgress = -1;
            long lastReport = 0;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while (true) {
                    n = in.read(buffer);
                    if (n == -1) {
                        break;
                    }
                    // Checked after each read, so a cancel stops the copy within one buffer.
                    if (cancelled) {
                        throw new CancelledException();
                    }
                    try {
                        // Write failures are wrapped so that errorCodeOf can tell them apart from
                        // network failures.
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        throw new WriteException(e);
                    }
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is per mille. Example: 512000 of 1024000 bytes gives 500; a report
                    // waits at least pollInterval after the last one and goes out only when the
                    // value changed.
                    if (total > 0 && now - lastReport >= pollInterval) {
                        int progress = (int) Math.min(1000, done * 1000 / total);
                        // 1000 is held back for the completion report, so listeners see it once,
                        // at the end.
                        if (progress != lastProgress && progress < 1000) {
                            lastProgress = progress;
                            lastReport = now;
                            session.postUpdate(id, progress);
                            session.postSpeed(id, done, total);
                        }
                    }
                }
                try {
                    out.flush();
                } catch (IOException e) {
                    throw new WriteException(e);
                }
            } finally {
                // Both streams are closed whatever happened; close failures are ignored so they
                // cannot replace the original exception.
                try {
                    in.close();
                } catch (IOException ignore) {
                }
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
            if (cancelled) {
                throw new CancelledException();
            }
            // A body shorter than its Content-Length counts as a broken transfer and can be
            // retried; on a resume, total includes the earlier bytes.
            if (length >= 0 && done < total) {
                throw new IOException("connection closed after " + done + " of " + total + " bytes");
            }
            if (response != null) {
                // For memory tasks the bytes are handed over only after the length check has
                // passed.
                response.setBytes(memory != null ? memory.toByteArray() : null);
            }
            // The final progress, speed and complete reports go out only if no cancel ended the
            // task first.
            if (end()) {
                session.postUpdate(id, 1000);
                session.postSpeed(id, done, total);
                session.postComplete(id, ERROR_NONE);
            }
        }

        private static void drain(HttpURLConnection c) {
            try {
                // The error stream is used for error statuses and the input stream otherwise; read
                // failures are ignored because the body is unwanted.
                InputStream in = c.getErrorStream();
                if (in == null) {
                    in = c.getInputStream();
                }
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // discard
                }
                in.close();
            } catch (IOException ignore) {
            }
        }

        private static Map<String, List<String>> copyHeaders(Map<String, List<String>> fields) {
            Map<String, List<String>> copy = new HashMap<String, List<String>>();
            if (fields != null) {
                Iterator<Map.Entry<String, List<String>>> it = fields.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, List<String>> entry = it.next();
                    // HttpURLConnection keeps the status line under a null key, which is skipped;
                    // each value list is copied.
                    if (entry.getKey() != null) {
                        copy.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
                    }
                }
            }
            return copy;
        }

        private static String fileNameOf(HttpURLConnection c, String finalUrl) {
            // Example: attachment; filename="a b.txt"; size=3 yields a b.txt. Without the header,
            // a final path ending in r%20a.pdf yields "r a.pdf", and a path ending in "/" gives
            // null.
            String disposition = c.getHeaderField("Content-Disposition");
            if (!TextUtils.isEmpty(disposition)) {
                // The parameter name is matched case-insensitively, and the value runs up to the
                // next ';'.
                int idx = disposition.toLowerCase().indexOf("filename=");
                if (idx >= 0) {
                    String name = disposition.substring(idx + 9).trim();
                    int semi = name.indexOf(';');
                    if (semi >= 0) {
                        name = name.substring(0, semi).trim();
                    }
                    if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                        name = name.substring(1, name.length() - 1);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            }
            try {
                String path = new URL(finalUrl).getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                return TextUtils.isEmpty(name) ? null : URLDecoder.decode(name, "UTF-8");
            } catch (Exception e) {
                return null;
            }
        }
    }
}
