/*
 * Loads drawables on a thread pool and hands them back through this Handler, so callbacks run on
 * the thread whose Looper the loader was built on. A lookup tries the memory cache, then a disk
 * file named by a hashed nickname-plus-URL key under Images/, then a download to a temporary file
 * renamed into place, then a streamed bitmap, and finally a placeholder. display() coalesces
 * requests: the first view for a key starts one load, and later views join a pending set that the
 * single result fills. cacheLock guards the memory cache and the key map, which setMemoryCache()
 * and recycle() can swap, clear or drop.
 */
package com.lorvotor.trial.pullover;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.bitmap.BitmapUtils;
import com.lorvotor.trial.bitmap.ImageTask;
import com.lorvotor.trial.bitmap.SafeBitmapDrawable;
import com.lorvotor.trial.download.DownloadManager;
import com.lorvotor.trial.download.ResultMessage;
import com.lorvotor.trial.threadpool.PoolConstants;
import com.lorvotor.trial.threadpool.PriorityCallable;
import com.lorvotor.trial.threadpool.SequenceCounter;
import com.lorvotor.trial.threadpool.ThreadPools;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ScreenSize;
import com.solmevo.trial.util.StringUtils;
import com.lorvotor.trial.util.cache.StoragePaths;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * 异步加载图片
 *
 */
public class ImageLoader extends Handler implements PoolConstants {
    /**
     * Soft references let the VM reclaim bitmaps under memory pressure; a cleared reference reads
     * as null and the entry is treated as a miss.
     */
    private HashMap<String, SoftReference<Drawable>> memoryCache = new HashMap();
    /**
     * Maps a cache key to the image tasks waiting on its in-flight load. A key is present from the
     * start of a load in display() until its callback removes it.
     */
    private HashMap<String, HashSet<ImageTask>> pendingViews = new HashMap();
    /**
     * Maps the raw nickname-plus-URL string to its hashed key, so each distinct string is hashed
     * once until the map is cleared.
     */
    private HashMap<String, String> cacheKeys = new HashMap();
    private final Object cacheLock = new Object();
    /**
     * Tags every task this loader submits, so cancelTasks() can cancel only this loader's work in
     * the shared drawable pool.
     */
    private final int poolId = SequenceCounter.getInstance().nextSecond();

    /**
     * Becomes true once an outside map has been installed with setMemoryCache; from then on
     * recycle() drops the reference instead of recycling drawables that another owner still uses.
     */
    private boolean cacheReplaced;

    /**
     * Handler's no-argument constructor binds to the current thread's Looper. The loader must
     * therefore be built on a thread that has one, and handleMessage and every LoadCallback then
     * run there.
     */
    public ImageLoader() {
        super();
        resetState();
    }

    private void resetState() {
        cacheReplaced = false;
    }

    /**
     * A null argument is ignored. Otherwise the loader's own cache has its drawables recycled
     * before the swap, and the flag stops recycle() from recycling a map this loader no longer owns.
     */
    public void setMemoryCache(HashMap<String, SoftReference<Drawable>> memoryCache) {
        if (memoryCache != null) {
            synchronized (cacheLock) {
                // 清除已经回收
                if (!cacheReplaced) {
                    recycleDrawables(this.memoryCache);
                }
                cacheReplaced = true;
                this.memoryCache = memoryCache;
            }
        }
    }

    /**
     * Cancels tasks tagged with poolId. A cancelled LoadTask loses its callback, so any result it
     * still posts is ignored by handleMessage.
     */
    public void cancelTasks() {
        ThreadPools.getInstance().cancelDrawablePrimary(poolId);
    }

    /**
     * Drops results that were posted but not yet handled. Keys those results would have removed
     * stay in pendingViews, and until clearPendingViews() runs, display() for such a key only
     * joins the waiting set.
     */
    public void cancelPendingMessages() {
        // 释放资源
        removeMessages(PulloverConstants.MSG_LOAD_DONE);
    }

    public void recycle() {
        synchronized (cacheLock) {
            if (!cacheReplaced) {
                recycleDrawables(memoryCache);
            } else {
                // After a swap the shared map is only unreferenced. With memoryCache null, later
                // loads skip memory caching, because every access checks for null.
                memoryCache = null;
            }
            // Clearing the key map only costs rehashing later; keys are recomputed from the same
            // strings and come out the same.
            if (cacheKeys != null) {
                cacheKeys.clear();
            }
        }
    }

    /**
     * Recycles each drawable still reachable through its soft reference, then empties the map.
     * Calling this while already holding cacheLock works because Java monitors are reentrant.
     */
    private void recycleDrawables(HashMap<String, SoftReference<Drawable>> cache) {
        synchronized (cacheLock) {
            if (cache != null && !cache.isEmpty()) {
                Drawable drawable;
                for (Map.Entry<String, SoftReference<Drawable>> entry : cache.entrySet()) {
                    if(entry != null && entry.getValue() != null) {
                        drawable = entry.getValue().get();
                        BitmapUtils.recycleDrawable(drawable);
                    }
                }

                cache.clear();
            }
        }
    }

    /**
     * Abandons all waiting views; a result that arrives later finds no set and updates nothing.
     */
    public void clearPendingViews() {
        if (pendingViews != null && !pendingViews.isEmpty()) {
            pendingViews.clear();
        }
    }

    // Drawable已经加载，在UI线程可以使用
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == PulloverConstants.MSG_LOAD_DONE) {
            // Only LoadResult payloads are handled. The callback is null when the task was
            // cancelled before its result was built.
            if (msg.obj != null && msg.obj instanceof LoadResult) {
                LoadResult result = (LoadResult) msg.obj;
                if (result.callback != null) {
                    result.callback.onLoaded(result.position, result.drawable, result.url);
                }
            }
        }
    }

    /**
     * 加载资源图片
     *
     * @param resourceName       资源名称
     * @param defaultDrawableRes 加载失败的默认图片ID
     * @return
     */
    public Drawable loadDrawableResource(String resourceName, int defaultDrawableRes) {
        int resId = 0;
        if (!TextUtils.isEmpty(resourceName)) {
            // getIdentifier returns 0 when no drawable of that name exists in the app package, and
            // 0 selects defaultDrawableRes.
            resId = ApplicationInit.context.getResources().getIdentifier(resourceName,
                    "drawable", ApplicationInit.context.getPackageName());
        }
        return ApplicationInit.context.getResources().getDrawable(resId == 0 ?
                defaultDrawableRes : resId);
    }

    public Future<Drawable> loadImage(String nickname, String url, int placeHolder,
                                      LoadCallback callback) {
        return this.loadImage(-1, nickname, url, placeHolder, callback);
    }

    public Future<Drawable> loadImageAsync(String nickname, String url, int placeHolder,
                                           LoadCallback callback) {
        return this.loadImageAsync(-1, nickname, url, placeHolder, callback);
    }

    public Future<Drawable> loadImage(final int position, final String nickname, String url,
                                      int placeHolder, LoadCallback callback) {
        // The loadImage and loadImageAsync overloads differ only in the priority handed to the
        // pool, 1 here and 2 in loadImageAsync. The shorter overloads pass position -1.
        return this.submitLoad(position, nickname, url, placeHolder,
                1, callback);
    }

    public Future<Drawable> loadImageAsync(final int position, final String nickname, String url,
                                           int placeHolder, LoadCallback callback) {
        return this.submitLoad(position, nickname, url, placeHolder,
                2, callback);
    }

    public Future<Drawable> submitLoad(final int position, final String nickname, final String url,
                                       final int placeHolder, int priority, LoadCallback callback) {
        // The task runs fetchDrawable on a pool thread and then posts MSG_LOAD_DONE to this
        // Handler, so the callback runs on the Handler's thread. The returned Future also yields
        // the drawable directly.
        return ThreadPools.getInstance().getDrawablePool().submit(new LoadTask(poolId, priority,
                callback) {

            @Override
            public Drawable call() throws Exception {
                return loadDrawable();
            }

            public Drawable loadDrawable() throws Exception {
                Drawable drawable = fetchDrawable(position, nickname, url, placeHolder);
                // getCallback() is read only after loading finishes, so a cancel() that lands
                // during the load still suppresses the callback.
                ImageLoader.this.obtainMessage(PulloverConstants.MSG_LOAD_DONE, new LoadResult(position, drawable,
                        nickname, url, getCallback())).sendToTarget();

                return drawable;
            }
        });
    }

    /**
     * 加载资源图片
     *  @param position    图片在列表视图中的位置；含义与ImageTask的position相同
     * @param nickname    昵称，用来同一个用户多个帐号的情况
     * @param url         图片URL
     * @param placeHolder 加载失败的默认图片ID
     * @return
     */
    public Drawable fetchDrawable(int position, String nickname, String url, int placeHolder) {
        // A memory or disk hit is returned at once. When url is empty and nothing is cached, the
        // method returns null with no placeholder.
        Drawable drawable = getCachedDrawable(nickname, url);

        if (BitmapUtils.isDrawableEmpty(drawable) && !TextUtils.isEmpty(url)) {
            // 从缓存目录加载
            String path = getCachePath(nickname, url);
            BitmapDrawable bd;
            drawable = loadFromFile(path);
            // On a disk miss the final path is registered for deletion at normal VM exit before
            // downloading, so files cached by this route last only until the process ends.
            if (BitmapUtils.isDrawableEmpty(drawable)) {
                // 采用stream下载
                scheduleDelete(path);

                // Downloading under a unique temporary name keeps a half-written file off the
                // cache path that loadFromFile and getCachedDrawable read; for example,
                // .../Images/k becomes .../Images/k.12345.tmp.
                String tempPath = path + "." + System.currentTimeMillis() + ".tmp";
                File file = new File(tempPath);
                DownloadManager downloader = DownloadManager.getInstance();
                ResultMessage downloadResult = downloader.download(url, tempPath, -1);
                // Code 0 counts as success. The result is used only if the temp file exists and is
                // non-empty; it is then renamed onto the cache path and decoded from there with
                // screen density applied.
                if (downloadResult != null && downloadResult.getCode() == 0) {
                    if (file.exists() && file.length() > 0) {
                        // 更名
                        try {
                            file.renameTo(new File(path));
                            bd = new SafeBitmapDrawable(path);
                            bd.setTargetDensity(ApplicationInit.context.getResources().getDisplayMetrics());
                            drawable = bd;
                        } catch (Throwable thr) {
                            Logger.error(thr);
                        }
                    }
                } else {
                    // 网络原因，这是采用流的方式
                    Bitmap bitmap;
                    // Any other outcome, including a null result, falls back to streaming the
                    // bitmap straight from the URL. The result is kept only in memory and is not
                    // written to disk.
                    bitmap = AppUtils.downloadScaledBitmap(url, -1, -1);
                    if (!BitmapUtils.isRecycledOrNull(bitmap)) {
                        drawable = new SafeBitmapDrawable(bitmap);
                    }
                }
            }

            // memoryCache is checked again under the lock because recycle() may set it to null
            // between the two checks.
            if (!BitmapUtils.isDrawableEmpty(drawable) && memoryCache != null) {
                String cacheKey = getCacheKey(nickname, url);
                synchronized (cacheLock) {
                    if (memoryCache != null) {
                        memoryCache.put(cacheKey, new SoftReference(drawable));
                    }
                }
            } else {
                // When nothing usable was obtained, a non-zero placeHolder resource is returned,
                // otherwise a plain grey ColorDrawable. These fallbacks are not put in the memory
                // cache.
                if (placeHolder != 0) {
                    drawable = ApplicationInit.context.getResources().getDrawable(placeHolder);
                } else {
                    drawable = new ColorDrawable(Color.rgb(167, 167, 167));
                }
            }
        }

        return drawable;
    }

    /**
     * Returns null for an empty path or a missing or zero-length file. Otherwise it decodes
     * through SafeBitmapDrawable without setting a target density, unlike the other disk reads
     * here.
     */
    public Drawable loadFromFile(String path) {
        Drawable drawable = null;

        if (!StringUtils.isEmpty(path)) {
            File file = new File(path);

            if (file.exists() && file.length() > 0) {
                BitmapDrawable bd = new SafeBitmapDrawable(path);
                drawable = bd;
            }
        }

        return drawable;
    }

    /**
     * 在应用目录退出的时候删除文件
     *
     * @param path
     */
    public void scheduleDelete(String path) {
        if (!StringUtils.isEmpty(path)) {
            File file = new File(path);
            if (file != null) {
                // deleteOnExit only registers the path: nothing is deleted until the VM exits, and
                // the file need not exist yet.
                file.deleteOnExit();
            }
        }
    }

    public void display(String nickname, ImageTask task) {
        this.display(nickname, task, 0, false);
    }

    @SuppressWarnings("deprecation")
    public void display(final String nickname, ImageTask task, int placeholder, boolean background) {
        if (task == null || pendingViews == null) {
            // 参数错误直接返回
            return;
        }
        // Tasks already showing an image (animate is set by applyDrawable), tasks without a view
        // and tasks without a URL are ignored.
        if (!task.animate && task.imageView != null && !TextUtils.isEmpty(task.url)) {
            final String cacheKey = getCacheKey(nickname, task.url);
            // If a load for this key is already running, the task skips straight to joining the
            // waiting set below.
            if (!pendingViews.containsKey(cacheKey)) {
                Drawable drawable = getCachedDrawable(nickname, task.url);
                if (BitmapUtils.isDrawableEmpty(drawable)) {
                    try {
                        // Only a positive placeholder resource is shown while loading. The load
                        // itself is started with placeHolder 0, so a failed load delivers
                        // fetchDrawable's grey fallback.
                        if (placeholder > 0) {
                            if (task != null && task.imageView != null) {
                                if (background) {
                                    task.imageView.setBackgroundResource(placeholder);
                                } else {
                                    task.imageView.setImageResource(placeholder);
                                }
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        Logger.error(e);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The empty set is registered before the load starts, so both the current task
                    // and any later display() for the same key are added to it and all receive the
                    // one result.
                    pendingViews.put(cacheKey, new HashSet<>());
                    loadImage(task.position, nickname, task.url, 0, new LoadCallback() {
                        @Override
                        public void onLoaded(int position, Drawable drawable, String url) {
                            // Runs on the Handler's thread. The set is removed first, so a view
                            // that asks for this key afterwards starts a fresh lookup, which the
                            // memory cache can normally answer.
                            if (drawable != null && !TextUtils.isEmpty(url)) {
                                String cacheKey = getCacheKey(nickname, url);
                                HashSet<ImageTask> tasks = pendingViews.remove(cacheKey);
                                if (tasks != null && !tasks.isEmpty()) {
                                    int firstVisible;
                                    int lastVisible;
                                    for (ImageTask task1 : tasks) {
                                        if (task1 == null || task1.imageView == null) {
                                            continue;
                                        }
                                        // A list row's ImageView may have been rebound to another
                                        // URL during the load; such tasks are skipped so a stale
                                        // image is not drawn into them.
                                        if (!url.equals(task1.url)) {
                                            continue;
                                        }
                                        if (task1.listView != null) {
                                            firstVisible = task1.listView.getFirstVisiblePosition();
                                            lastVisible = task1.listView.getLastVisiblePosition();
                                            // In a list, only rows still inside the visible range
                                            // are painted. For example, with rows 10 to 18 on
                                            // screen, a task at position 7 is not painted.
                                            if (task1.position >= firstVisible &&
                                                    task1.position <= lastVisible) {
                                                applyDrawable(task1, drawable, background);
                                            }
                                        } else {
                                            applyDrawable(task1, drawable, background);
                                        }

                                        // The listener fires for every task whose URL still
                                        // matches, whether or not its row is visible, and also
                                        // when the task has no list view.
                                        if (task1.listener != null) {
                                            // 回调
                                            task1.listener.onLoaded(task1.position, drawable.mutate(),
                                                    task1.url);
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // 内存或者缓存有该图片
                    applyDrawable(task, drawable, background);
                }
            }

            // 等待
            HashSet<ImageTask> tasks = pendingViews.get(cacheKey);
            // A cache hit creates no set, so that task is not recorded. A task that reaches here
            // either started the load above or joins one already pending.
            if (tasks != null) {
                tasks.add(task);
            }
        }
    }

    /**
     * Paints a loaded drawable into the task's view. When placeholderId is 1001 and a size is set,
     * the drawable is cast to BitmapDrawable so its bitmap can be scaled and cropped.
     */
    private static void applyDrawable(ImageTask task, Drawable drawable, boolean background) {
        if (task == null || BitmapUtils.isDrawableEmpty(drawable) || task.imageView == null) {
            return;
        }
        try {
            // 占位图ID为1001且有尺寸时，缩放后裁剪为圆形
            if (task.placeholderId == 1001 && task.size != null) {
                // For example, with a size of 96x96 the bitmap is scaled to 96x96, and
                // cropToCircle then receives the same 96x96 bounds.
                Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(),
                        task.size.width, task.size.height, true);
                Bitmap circle = BitmapUtils.cropToCircle(bitmap, task.size.width, task.size.height);
                if (background) {
                    task.imageView.setBackgroundDrawable(new BitmapDrawable(circle));
                } else {
                    task.imageView.setImageBitmap(circle);
                }
            } else {
                if (background) {
                    task.imageView.setBackgroundDrawable(drawable.mutate());
                } else {
                    task.imageView.setImageDrawable(drawable.mutate());
                }
            }
            // Marks the task as shown, so display() ignores the same task object afterwards.
            task.animate = true;
        } catch (OutOfMemoryError e) {
            Logger.error(e);
        }
    }

    /**
     * 显示到list：部分更新子项即可
     *  @param listView 更新的AbsListView
     * @param position item位置
     * @param view     ImageView
     * @param greyLoad 未使用
     * @param nickname 用户昵称
     * @param imageUrl 图片URL
     * @param listener 回调
     */
    public void display(AbsListView listView, int position, ImageView view, boolean greyLoad,
                        String nickname, String imageUrl, LoadCallback listener) {
        // greyLoad is not passed on. This overload and the next one give display() no placeholder,
        // so the view keeps its current image until the load completes.
        ImageTask task = new ImageTask(listView, position, view, false, imageUrl);
        task.listener = listener;
        this.display(nickname, task);
    }

    public void display(AbsListView listView, int position, ImageView view, boolean greyLoad,
                        String nickname, String imageUrl, int placeholder,
                        ScreenSize size, LoadCallback listener) {
        ImageTask task = new ImageTask(listView, position, view, false, imageUrl,
                placeholder, size);
        task.listener = listener;
        this.display(nickname, task);
    }

    public void display(AbsListView listView, int position, ImageView view, boolean greyLoad,
                        String nickname, String imageUrl, int placeholder, ScreenSize size,
                        LoadCallback listener, boolean background) {
        // placeholder goes only into the ImageTask. display() receives 0, so no placeholder
        // resource is set while loading.
        ImageTask task = new ImageTask(listView, position, view, false, imageUrl,
                placeholder, size);
        task.listener = listener;
        this.display(nickname, task, 0, background);
    }

    /**
     * 显示到list：部分更新子项即可
     *
     * @param position
     * @param view     ImageView
     * @param nickname 用户昵称
     * @param imageUrl 图片URL
     * @param listener 回调
     */
    public void display(int position, ImageView view, String nickname, String imageUrl,
                        LoadCallback listener) {
        // A null list view means the drawable is applied without any visibility check on position.
        ImageTask task = new ImageTask(null, position, view, false, imageUrl);
        task.listener = listener;
        this.display(nickname, task);
    }

    /**
     * 显示到View
     *
     * @param view     ImageView
     * @param nickname 用户昵称
     * @param imageUrl 图片URL
     * @param listener 回调
     */
    public void display(ImageView view, String nickname, String imageUrl, LoadCallback listener) {
        // Builds a task with no list and no position, for a single view outside any list.
        ImageTask task = new ImageTask(view, false, imageUrl);
        task.listener = listener;
        this.display(nickname, task);
    }

    /**
     * 获取缓存路径
     *
     * @param nickname
     * @param url
     * @return
     */
    public String getCachePath(String nickname, String url) {
        return getCachePath(nickname, url, false);
    }

    /**
     * 获取缓存路径：当前用户有多个帐号会有不同的名字
     *
     * @param nickname
     * @param url
     * @param ext      扩展名
     * @return
     */
    public String getCachePath(String nickname, String url, boolean ext) {
        if (!TextUtils.isEmpty(url)) {
            // The cache file is named only by the hashed key: key k is formatted to Images/k and
            // then passed to StoragePaths.getWritablePath. An empty URL returns null.
            return StoragePaths.getWritablePath(String.format(PulloverConstants.IMAGE_PATH_FORMAT,
                    getCacheKey(nickname, url, ext)));
        }
        return null;
    }

    /**
     * 获取缓存Key
     *
     * @param nickname
     * @param url
     * @return
     */
    public String getCacheKey(final String nickname, String url) {
        return getCacheKey(nickname, url, false);
    }

    /**
     * 获取缓存Key
     *  @param nickname
     * @param url
     * @param ext
     */
    public String getCacheKey(final String nickname, String url, boolean ext) {
        String key = null;
        String origin = null;
        try {
            // Builds nickname_ plus url; for example, nickname n1 and url u give n1_u, while an
            // empty nickname gives just u, so the same URL is cached separately for each nickname.
            // With ext set, the current millisecond time is appended, so keys from separate calls
            // differ unless both calls fall in the same millisecond.
            String prefix = TextUtils.isEmpty(nickname) ? "" : nickname + "_";
            String end = (ext) ? System.currentTimeMillis() + "" : "";
            origin = new StringBuilder(prefix).append(url).append(end).toString();
            if (cacheKeys != null) {
                synchronized (cacheLock) {
                    key = cacheKeys.get(origin);
                }
            }
            if (TextUtils.isEmpty(key)) {
                // The hash input is lower-cased, so URLs that differ only in case share one key
                // and one cache file, while the key map still stores each spelling separately.
                key = AppUtils.md5(origin.toLowerCase(Locale.getDefault()));
                if (cacheKeys != null) {
                    synchronized (cacheLock) {
                        cacheKeys.put(origin, key);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the method returns null.
            Logger.error(e);
        }
        return key;
    }

    /**
     * 获取缓存Drawable
     *
     * @param url 不带用户昵称
     */
    public Drawable getCachedDrawable(String url) {
        return this.getCachedDrawable(null, url);
    }

    /**
     * 获取缓存Drawable
     *
     * @param nickname 用户昵称
     * @param url
     */
    public Drawable getCachedDrawable(String nickname, String url) {
        // Checks the memory cache, then the disk file at getCachePath. A disk hit is decoded with
        // screen density and stored back in memory, so the next call is a memory hit. Returns null
        // for an empty URL or a miss at both levels.
        Drawable drawable = null;
        if (!TextUtils.isEmpty(url)) {
            String key = getCacheKey(nickname, url);
            SoftReference cache = null;
            synchronized (cacheLock) {
                if (memoryCache != null) {
                    cache = memoryCache.get(key);
                }
            }

            Drawable found = null;
            if (cache != null) {
                found = (Drawable) cache.get();
            }

            if (!BitmapUtils.isDrawableEmpty(found)) {
                drawable = found.mutate(); // 内存
            }
            if (BitmapUtils.isDrawableEmpty(drawable)) {
                String path = getCachePath(nickname, url);
                if (new File(path).exists()) {
                    try {
                        BitmapDrawable bd = new SafeBitmapDrawable(path);
                        bd.setTargetDensity(ApplicationInit.context.getResources().getDisplayMetrics());
                        drawable = bd.mutate();
                        synchronized (cacheLock) {
                            if (memoryCache != null) {
                                memoryCache.put(getCacheKey(nickname, url), new SoftReference(drawable));
                            }
                        }
                    } catch (Throwable thr) {
                        Logger.error(thr);
                    }
                }
            }
        }
        return drawable;
    }

    /**
     * Payload sent as msg.obj from a pool thread to handleMessage, carrying one finished load.
     */
    public static class LoadResult {
        public int position;
        public Drawable drawable;
        public String path;
        public String url;
        public LoadCallback callback;

        public LoadResult() {
            super();
        }

        public LoadResult(int position, Drawable drawable, String path, String url,
                          LoadCallback callback) {
            this.position = position;
            this.drawable = drawable;
            this.path = path;
            this.url = url;
            this.callback = callback;
        }
    }

    /**
     * Pool task that holds the caller's callback until cancel(); submitLoad reads it only after
     * loading finishes.
     */
    public static abstract class LoadTask extends PriorityCallable<Drawable> {
        private LoadCallback callback;

        public LoadTask(int poolId, int priority, LoadCallback callback) {
            super(poolId, priority);
            this.callback = callback;
        }

        public LoadCallback getCallback() {
            return callback;
        }

        @Override
        public void cancel() {
            super.cancel();
            // Nulling the callback is how a cancellation reaches handleMessage, which skips
            // results that have no callback.
            this.callback = null;
        }
    }

    /**
     * Called on the Handler's thread with the row position, the loaded or fallback drawable, and
     * the requested URL.
     */
    public interface LoadCallback {
        void onLoaded(int position, Drawable drawable, String url);
    }
}
