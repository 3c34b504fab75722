/*
 * Downloads JSON over HTTP GET or POST, parses it into a caller-chosen class, keeps successful raw
 * responses in per-request cache files, and hands results to DataCallback listeners on this
 * Handler's looper thread. Blocking work runs on the data or cache thread pools as PullTask
 * instances tagged with this instance's groupId, so cancel() can ask both pools to drop this
 * group's tasks. Pool threads post message 2101 carrying data, or 2102 carrying an error code or a
 * null result, and handleMessage calls the listener unless cancelled is set. A cache file is
 * reused until its age reaches a window set per protocol: NextUpdateTimeSpan seconds for ACT, ten
 * minutes for QT, and zero for DOM. buildCachePath must run first to give the file path that the
 * fetch, post and cache methods read and write.
 */
package com.lorvotor.trial.pullover;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.download.DownloadFactory;
import com.lorvotor.trial.download.DownloadManager;
import com.lorvotor.trial.download.HttpDownloader;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.login2.UserSession;
import com.lorvotor.trial.netprotocol.BaseData;
import com.lorvotor.trial.netprotocol.BaseDataDeserializer;
import com.lorvotor.trial.netprotocol.BaseNdData;
import com.lorvotor.trial.netprotocol.SuperByteNdData;
import com.lorvotor.trial.style.form.FormEntity;
import com.lorvotor.trial.style.form.StyleFormDeserializer;
import com.lorvotor.trial.threadpool.PoolConstants;
import com.lorvotor.trial.threadpool.PriorityCallable;
import com.lorvotor.trial.threadpool.SequenceCounter;
import com.lorvotor.trial.threadpool.ThreadPools;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * Extends Handler so that results posted from pool threads are handled on the looper given to the
 * constructor, or on the current thread's looper for the no-argument constructor.
 */
public class DataPullover extends Handler implements PoolConstants, PulloverConstants {
    public static final String TEMP_DIR = "temp/";
    /**
     * The %1$s slot takes the MD5 hex of the key built in buildCachePath, giving a relative name
     * such as "temp/<hash>.dat" that StoragePaths then resolves.
     */
    public static final String DATA_FILE_PATTERN = TEMP_DIR + "%1$s.dat";

    /**
     * Drawn once from SequenceCounter and passed to every PullTask this instance submits, which
     * lets cancel() target them as one group.
     */
    private final int groupId;

    /**
     * Written by cancel() and read in handleMessage; once true, no listener is called again, and
     * nothing after construction sets it back to false.
     */
    private boolean cancelled;
    /**
     * Written from pool threads by the progress listeners with the running download's task id, and
     * set to -1 in handleMessage after each result; cancelPending uses it to abort the running
     * download.
     */
    private int downloadId;

    public DataPullover() {
        super();
        groupId = SequenceCounter.getInstance().nextFirst();
        clearCancelled();
    }

    public DataPullover(Looper looper) {
        super(looper);
        groupId = SequenceCounter.getInstance().nextFirst();
        clearCancelled();
    }

    private void clearCancelled() {
        cancelled = false;
    }

    /**
     * Posted results are not removed here, but the cancelled flag keeps handleMessage from passing
     * them on; cancelPending is the method that removes queued messages.
     */
    public void cancel() {
        cancelled = true;
        ThreadPools.getInstance().cancelCachePrimary(groupId);
        ThreadPools.getInstance().cancelDataPrimary(groupId);
    }

    /**
     * Blocking GET with no options, cache file or task, so the posted result carries a null
     * listener and only the return value reaches the caller.
     */
    public final <T> T fetch(Protocol protocol, String url, Class<T> dataClazz) {
        return fetchAndDeliver(protocol, url, dataClazz, null, null, null);
    }

    /**
     * Blocks the calling thread for the download and returns the parsed object or null. It posts
     * exactly one message: 2101 with the data, or 2102 with -104 for an empty url or null class,
     * the checkNetwork code, -102 for an empty body, -101 when parsing gives null, or -108 when
     * parsing or writing throws.
     */
    public <T> T fetchAndDeliver(Protocol protocol, String url, Class<T> dataClazz, PullOptions options, String dataFilePath, PullTask<T> task) {
        int networkCode = !TextUtils.isEmpty(url) && dataClazz != null ? checkNetwork(protocol) : -104;
        T data = null;
        if (0 == networkCode) {
            // The progress callback stores the task id so that cancelPending can abort this
            // download while it runs.
            byte[] body = DownloadManager.getInstance().downloadBytes(url, -1, new DownloadFactory.ProgressListener() {
                @Override
                public void onProgress(int taskId) {
                    downloadId = taskId;
                }
            });
            if (body != null && body.length > 0) {
                try {
                    data = parseBody(body, dataClazz);
                    if (data != null) {
                        if (!TextUtils.isEmpty(dataFilePath)) {
                            // only successful responses are written to the cache file
                            boolean flushing;
                            // The cache file is written only when the result is a BaseNdData with
                            // BaseStatusCode 10000. For ACT with SuperByteNdData,
                            // NextUpdateTimeSpan must also be positive, so a span of 0 leaves any
                            // older cache file unchanged. Other types are never written.
                            if (data instanceof BaseNdData) {
                                BaseNdData bnd = (BaseNdData) data;
                                if (bnd.BaseStatusCode != 10000) {
                                    flushing = false;
                                } else {
                                    if (protocol == Protocol.ACT && data instanceof SuperByteNdData) {
                                        SuperByteNdData superBnd = (SuperByteNdData) bnd;
                                        if (superBnd.NextUpdateTimeSpan <= 0) {
                                            flushing = false;
                                        } else {
                                            flushing = true;
                                        }
                                    } else {
                                        flushing = true;
                                    }
                                }
                            } else {
                                flushing = false;
                            }
                            if (flushing) {
                                FileUtils.writeFile(body, dataFilePath);
                            }
                        }

                        // Marks this result as coming from the network; submitFetch sets the flag
                        // to true before posting cached data.
                        if (null != options) {
                            options.delivered = false;
                        }
                        obtainMessage(2101,
                                new PullResult<T>(protocol, data, options,
                                        null != task ? task.getListener() : null))
                                .sendToTarget();
                    } else {
                        // Parsing returned null, for example when the envelope's output is empty,
                        // so the caller gets -101 instead of data.
                        networkCode = -101;
                    }
                } catch (Exception e) {
                    networkCode = -108;
                    Logger.error(e);
                }
            } else {
                networkCode = -102;
            }
        }

        if (0 != networkCode) {
            obtainMessage(2102,
                    new PullResult<T>(protocol, networkCode, options,
                            null != task ? task.getListener() : null))
                    .sendToTarget();
        }
        return data;
    }

    /**
     * Works like fetchAndDeliver, but sends body with FileUtils headers through a new POST
     * downloader. The cache write needs only status 10000, with no ACT time-span check, and
     * options.delivered is left unchanged.
     */
    public <T> T postAndDeliver(Protocol protocol, String url, Class<T> dataClazz, PullOptions options, String dataFilePath, PullTask<T> task, byte[] body) {
        int networkCode = !TextUtils.isEmpty(url) && dataClazz != null ? checkNetwork(protocol) : -104;
        T data = null;
        if (0 == networkCode) {
            // createDownloader returns a fresh POST-type downloader per call, so setting a body
            // and headers here does not affect the shared GET path through
            // DownloadManager.getInstance().
            HttpDownloader downloader = (HttpDownloader) DownloadManager.createDownloader(DownloadFactory.HttpType.post);
            downloader.setBody(body);
            downloader.setHeaders(FileUtils.createHeaders());
            byte[] response = downloader.downloadBytes(url, -1, new DownloadFactory.ProgressListener() {
                @Override
                public void onProgress(int taskId) {
                    downloadId = taskId;
                }
            });
            if (response != null && response.length > 0) {
                try {
                    data = parseBody(response, dataClazz);
                    if (data != null) {
                        if (!TextUtils.isEmpty(dataFilePath)) {
                            boolean flushing;
                            if (data instanceof BaseNdData) {
                                BaseNdData bnd = (BaseNdData) data;
                                if (bnd.BaseStatusCode != 10000) {
                                    flushing = false;
                                } else {
                                    flushing = true;
                                }
                            } else {
                                flushing = false;
                            }
                            if (flushing) {
                                FileUtils.writeFile(response, dataFilePath);
                            }
                        }
                        obtainMessage(2101,
                                new PullResult<T>(protocol, data, options,
                                        null != task ? task.getListener() : null))
                                .sendToTarget();
                    } else {
                        networkCode = -101;
                    }
                } catch (Exception e) {
                    networkCode = -108;
                    Logger.error(e);
                }
            } else {
                networkCode = -102;
            }
        }

        if (0 != networkCode) {
            obtainMessage(2102,
                    new PullResult<T>(protocol, networkCode, options,
                            null != task ? task.getListener() : null))
                    .sendToTarget();
        }
        return data;
    }

    /**
     * Cache first, then network, on the data pool at priority 1. Any cached object is posted at
     * once with delivered set to true. A network fetch follows when the cache is missing or
     * expired, or whenever keepExpired is true, so the listener can receive two results.
     */
    public <T> Future<?> submitFetch(final Protocol protocol, final String url,
                                     final Class<T> dataClazz, final PullOptions options, final String dataFilePath,
                                     final DataCallback<T> callback, final boolean keepExpired) {
        return ThreadPools.getInstance().getDataPool().submit(new PullTask<T>(groupId, 1, callback) {
            @Override
            public T call() throws Exception {
                T data = fetchCached(protocol, dataClazz, dataFilePath);
                boolean nextFetch = true;
                if (data != null) {
                    if (null != options) {
                        options.delivered = true;
                    }
                    obtainMessage(2101,
                            new PullResult<T>(protocol, data, options, getListener()))
                            .sendToTarget();
                    long expiredMs = 0;
                    if (protocol == Protocol.ACT && data instanceof SuperByteNdData) {
                        SuperByteNdData sbnd = (SuperByteNdData) data;
                        // For example, NextUpdateTimeSpan 30 gives a 30000 ms window, while 0 or
                        // less gives 0, which makes isExpired report true.
                        expiredMs = sbnd.NextUpdateTimeSpan <= 0 ? 0 : 1000 * sbnd.NextUpdateTimeSpan;
                    } else if (protocol == Protocol.QT) {
                        // QT uses a fixed 600000 ms window. DOM keeps 0, and parseByProtocol gives
                        // no data for DOM anyway.
                        expiredMs = 10 * 60 * 1000;
                    }

                    nextFetch = keepExpired || isExpired(dataFilePath, expiredMs);
                }

                if (nextFetch) {
                    return fetchAndDeliver(protocol, url,
                            dataClazz, options, dataFilePath, this);
                }
                return data;
            }
        });
    }

    /**
     * Same as submitFetchAfter with no latch, so the task starts without waiting.
     */
    public <T> Future<?> submitFetchWithoutLatch(Protocol protocol, String url, Class<T> dataClazz, PullOptions options, String dataFilePath, DataCallback<T> callback, boolean keepExpired) {
        return submitFetchAfter(protocol, url, dataClazz, options, dataFilePath, callback, keepExpired, null);
    }

    /**
     * Waits on the latch first, then gives the listener either the cached object or the network
     * result, never both: cached data is posted only when it is fresh with a nonzero window and no
     * fetch follows. options.delivered is not changed on this path.
     */
    public <T> Future<?> submitFetchAfter(final Protocol protocol, final String url,
                                          final Class<T> dataClazz, final PullOptions options, final String dataFilePath,
                                          final DataCallback<T> callback, final boolean keepExpired, final CountDownLatch latch) {
        Logger.debug("url: " + url + "; dataFilePath: " + dataFilePath);
        return ThreadPools.getInstance().getDataPool().submit(new PullTask<T>(groupId, 1, callback) {
            @Override
            public T call() throws Exception {
                if (latch != null) {
                    // Holds a data-pool thread until the latch reaches zero; if the thread is
                    // interrupted, await throws out of call() and nothing is posted.
                    latch.await();
                }
                T data = fetchCached(protocol, dataClazz, dataFilePath);
                boolean nextFetch = true;
                if (data != null) {
                    long expiredMs = 0;
                    if (protocol == Protocol.ACT && data instanceof SuperByteNdData) {
                        SuperByteNdData sbnd = (SuperByteNdData) data;
                        expiredMs = sbnd.NextUpdateTimeSpan <= 0 ? 0 : 1000 * sbnd.NextUpdateTimeSpan;
                    } else if (protocol == Protocol.QT) {
                        expiredMs = 10 * 60 * 1000;
                    }
                    nextFetch = keepExpired || isExpired(dataFilePath, expiredMs);
                    // Posting cached data is skipped when a network fetch follows, because
                    // fetchAndDeliver will post that result instead.
                    if (expiredMs != 0 && !nextFetch) {
                        obtainMessage(2101,
                                new PullResult<T>(protocol, data, options, getListener()))
                                .sendToTarget();
                    }
                }

                if (nextFetch) {
                    return fetchAndDeliver(protocol, url,
                            dataClazz, options, dataFilePath, this);
                }
                return data;
            }
        });
    }

    /**
     * Does no cache read; postAndDeliver runs on the data pool at priority 1 with the body array
     * captured as given.
     */
    public <T> Future<?> submitPost(final Protocol protocol, final String url,
                                    final Class<T> dataClazz, final PullOptions options, final String dataFilePath,
                                    DataCallback<T> callback, final byte[] body) {
        return ThreadPools.getInstance().getDataPool().submit(new PullTask<T>(groupId, 1, callback) {
            @Override
            public T call() throws Exception {
                return postAndDeliver(protocol, url,
                        dataClazz, options, dataFilePath, this, body);
            }
        });
    }

    /**
     * Builds a key from the user id, protocol, url, SDK version, table version for the class,
     * requestId, then every public field of options by reflection (requestId again, expired,
     * delivered and any subclass fields), then the content values. Changing any of these flags
     * gives a different path. Returns null if any step throws.
     */
    public String buildCachePath(Protocol protocol, String url, PullOptions options, ContentValues values, Class<?> dataClazz) {
        String path = null;

        try {
            StringBuilder baseBuilder = new StringBuilder();
            UserSession session = SessionManager.getSession();
            // When no session exists, "__" takes the place of the user id, so every logged-out
            // request shares one key prefix.
            baseBuilder.append(session == null ? "__" : session.getUserId()).append("https://data.example/")
                    .append(protocol.name()).append(url)
                    .append("ver").append("=").append(ApplicationInit.sdkVersion)
                    .append("superver").append("=").append(FileUtils.getTableVersion(dataClazz));

            if (null != options) {
                baseBuilder.append(options.requestId);
                Field[] optionsFields = options.getClass().getFields();
                if (null != optionsFields && optionsFields.length > 0) {
                    for (Field field : optionsFields) {
                        baseBuilder.append(field.getName()).append("=");
                        Class<?> fieldType = field.getType();
                        if (fieldType == int.class) {
                            baseBuilder.append(field.getInt(options));
                        } else if (fieldType == long.class) {
                            baseBuilder.append(field.getLong(options));
                        } else if (fieldType == float.class) {
                            baseBuilder.append(field.getFloat(options));
                        } else if (fieldType == char.class) {
                            baseBuilder.append(field.getChar(options));
                        } else if (fieldType == boolean.class) {
                            baseBuilder.append(field.getBoolean(options));
                        } else {
                            baseBuilder.append(field.get(options));
                        }
                    }
                }
            }

            if (null != values && values.size() > 0) {
                Set<Entry<String, Object>> entries = values.valueSet();
                for (Entry<String, Object> entry : entries) {
                    if (entry != null) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Entries with an empty key, the key "nickname" or a null value stay out
                        // of the key; each kept entry adds "key=value, ".
                        if (TextUtils.isEmpty(key) || key.equals("nickname") || value == null) {
                            continue;
                        }
                        baseBuilder.append(key);
                        baseBuilder.append("=");
                        baseBuilder.append(value);
                        baseBuilder.append(", ");
                    }
                }
            }
            Logger.debug("$$ NdData Name: " + baseBuilder);
            // The hash keeps the file name at a fixed length whatever the key holds: key text K
            // becomes "temp/" + md5(K) + ".dat" under writable storage.
            path = StoragePaths.getWritablePath(String.format(DATA_FILE_PATTERN, AppUtils.md5(baseBuilder.toString())));
        } catch (Exception e) {
            Logger.error(e);
        }
        return path;
    }

    /**
     * Reads and parses the file without checking its age. Returns null for a null protocol or
     * class, a missing or empty file, a DOM protocol, or a parse failure.
     */
    public <T> T fetchCached(Protocol protocol, Class<T> dataClazz, String dataFilePath) {
        if (protocol != null && dataClazz != null) {
            T data = null;
            byte[] body = FileUtils.readFile(dataFilePath);
            if (body != null && body.length > 0) {
                data = parseByProtocol(protocol, dataClazz, body);
            }
            return data;
        }
        return null;
    }

    /**
     * Cache only, on the cache pool at priority 2. options.expired records whether the file is
     * past its window. Data that is expired with keepExpired false, or missing, is reported as
     * 2102 through the data constructor, so errorCode stays 0 and the listener receives
     * onResult(0, options).
     */
    public <T> Future<?> submitCached(final Protocol protocol, final Class<T> dataClazz,
                                      final PullOptions options, final String dataFilePath,
                                      final boolean keepExpired, DataCallback<T> callback) {
        return ThreadPools.getInstance().getCachePool().submit(new PullTask<T>(groupId, 2, callback) {
            @Override
            public T call() throws Exception {
                T data = fetchCached(protocol, dataClazz, dataFilePath);
                boolean noData = true;
                if (data != null) {
                    long expiredMs = 0;
                    if (protocol == Protocol.ACT && data instanceof SuperByteNdData) {
                        SuperByteNdData sbnd = (SuperByteNdData) data;
                        expiredMs = sbnd.NextUpdateTimeSpan <= 0 ? 0 : 1000 * sbnd.NextUpdateTimeSpan;
                    } else if (protocol == Protocol.QT) {
                        expiredMs = 10 * 60 * 1000;
                    }

                    boolean expired = isExpired(dataFilePath, expiredMs);
                    if (null != options) {
                        options.expired = expired;
                    }
                    if (expired && !keepExpired) {
                        obtainMessage(2102,
                                new PullResult<T>(protocol, null, options, getListener()))
                                .sendToTarget();
                    } else {
                        noData = false;
                        obtainMessage(2101,
                                new PullResult<T>(protocol, data, options, getListener()))
                                .sendToTarget();
                    }
                } else {
                    obtainMessage(2102,
                            new PullResult<T>(protocol, null, options, getListener()))
                            .sendToTarget();
                }

                // Returns the object only when it was posted as 2101; otherwise it returns null,
                // because when no data exists, data is already null.
                return noData && !keepExpired ? null : data;
            }
        });
    }

    /**
     * QT and ACT are parsed as JSON. DOM falls through with null. Exceptions are logged and turned
     * into null instead of being thrown.
     */
    private <T> T parseByProtocol(Protocol protocol, Class<T> dataClazz, byte[] body) {
        T data = null;
        try {
            if (protocol != null && dataClazz != null) {
                switch (protocol) {
                    case QT:
                    case ACT:
                        data = parseBody(body, dataClazz);
                        break;
                    case DOM:
                        break;
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2101:
                if (msg.obj != null && msg.obj instanceof PullResult) {
                    PullResult<Object> pr = (PullResult<Object>) msg.obj;
                    if (null != pr.listener && !cancelled) {
                        pr.listener.onResult(pr.data, pr.options);
                    }
                }
                downloadId = -1;
                break;
            case 2102:
                if (msg.obj != null && msg.obj instanceof PullResult) {
                    PullResult<Object> pr = (PullResult<Object>) msg.obj;
                    if (null != pr.listener && !cancelled) {
                        pr.listener.onResult(pr.errorCode, pr.options);
                    }
                }
                downloadId = -1;
                break;
        }
    }

    /**
     * Does not set cancelled, so tasks still running can post results that will be delivered
     * later.
     */
    public void stop() {
        cancelPending();
    }

    /**
     * Aborts the running download, if any, and removes queued result messages; tasks already
     * running in the pools keep running.
     */
    public void cancelPending() {
        if (downloadId != -1) {
            DownloadFactory.cancelTask(downloadId);
        }
        removeMessages(2100);
        removeMessages(2101);
        removeMessages(2102);
    }

    /**
     * Same as stop(): the pools and the cancelled flag are left unchanged.
     */
    public void destroy() {
        cancelPending();
    }

    public final boolean isExpired(final String filePath) {
        // 600000 ms, which is the same ten-minute window used for QT.
        return isExpired(filePath, 600000L);
    }

    /**
     * Returns true for an empty path, a missing file, or an age at or beyond the window. For
     * example, a file modified 300000 ms ago with a window of 600000 is fresh, so the result is
     * false; a window of 0 marks any file with a past time as expired.
     */
    public boolean isExpired(final String filePath, long expiredTime) {
        boolean needFetch = true;

        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && System.currentTimeMillis() - file.lastModified() < expiredTime) {
                needFetch = false;
            }
        }
        return needFetch;
    }

    public static int checkNetwork(Protocol protocol) {
        // The login check comes first and applies to every protocol but ACT (-103); after it, a
        // lack of network gives -100, and 0 means the request may go ahead.
        return !SessionManager.isLoggedIn() && protocol != Protocol.ACT ? -103
                : !DownloadManager.isNetworkAvailable() ? -100 : 0;
    }

    /**
     * 透过BaseData到达NdData
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private <T> T parseBody(byte[] body, Class<T> dataClazz) throws Exception {
        // Parses twice: a Gson with BaseDataDeserializer reads the envelope, then its Output is
        // parsed into dataClazz by a second Gson that decodes FormEntity values with
        // StyleFormDeserializer. The body is decoded with the platform's default charset.
        GsonBuilder bdFactory = new GsonBuilder();
        bdFactory.registerTypeAdapter((Type) BaseData.class, (Object) new BaseDataDeserializer());
        bdFactory.disableHtmlEscaping();
        String jsonText = new String(body);
        Gson bdGson = bdFactory.create();
        BaseData baseData = bdGson.fromJson(jsonText, BaseData.class);
        GsonBuilder dataFactory = new GsonBuilder();
        dataFactory.registerTypeAdapter((Type) FormEntity.class, (Object) new StyleFormDeserializer());
        dataFactory.disableHtmlEscaping();
        Gson dataGson = dataFactory.create();
        // If the envelope parses to null, reading Output throws; callers then report -108, or log
        // it and return null.
        T data = dataGson.fromJson(baseData.Output, dataClazz);
        // The envelope status is copied onto the object because the cache-write checks in
        // fetchAndDeliver and postAndDeliver read BaseStatusCode.
        if (data instanceof BaseNdData) {
            BaseNdData bnd = (BaseNdData) data;
            bnd.BaseStatus = baseData.Status;
            bnd.BaseStatusCode = baseData.StatusCode;
            bnd.BaseStatusDescription = baseData.StatusDescription;
        }
        return data;
    }

    /**
     * Passes the group id and priority to PriorityCallable (1 for network tasks, 2 for cache tasks
     * here) and holds the listener that posted results take from getListener().
     */
    public static abstract class PullTask<O> extends PriorityCallable<O> {
        private DataCallback<O> listener;

        public PullTask(int groupId, int priority, DataCallback<O> listener) {
            super(groupId, priority);
            this.listener = listener;
        }

        public DataCallback<O> getListener() {
            return listener;
        }

        @Override
        public void cancel() {
            super.cancel();
            // Drops the callback reference when the pool cancels the task. Results already posted keep their own
            // listener reference in PullResult.
            listener = null;
        }
    }

    /**
     * Message payload: the data constructor leaves errorCode at 0, and the error-code constructor
     * leaves data null.
     */
    public static class PullResult<O> {
        public Protocol protocol;
        public O data;
        public PullOptions options;
        public DataCallback<O> listener;
        public int errorCode;

        public PullResult(Protocol protocol, O data,
                          PullOptions options, DataCallback<O> listener) {
            super();
            this.protocol = protocol;
            this.data = data;
            this.options = options;
            this.listener = listener;
        }

        public PullResult(Protocol protocol, int errorCode,
                          PullOptions options, DataCallback<O> listener) {
            super();
            this.protocol = protocol;
            this.errorCode = errorCode;
            this.options = options;
            this.listener = listener;
        }
    }

    /**
     * Per-request state shared between the caller and the tasks: submitCached writes expired and
     * the fetch paths write delivered, and all public fields also feed the cache key.
     */
    public static class PullOptions {
        public int requestId;
        public boolean expired = false;
        public boolean delivered = false;

        public PullOptions(int requestId) {
            this.requestId = requestId;
        }
    }

    /**
     * ACT is the only protocol allowed without a login and the only one with a server-given cache
     * window; QT uses ten minutes, and DOM yields no parsed cache data.
     */
    public enum Protocol {
        QT, ACT, DOM
    }
}
