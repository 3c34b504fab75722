// Stand-in for Glide 3's request builders (the app never names this type; it only chains calls on it).
// It really loads: a File or a local path is decoded with BitmapFactory on the calling thread; an
// http/https String is downloaded with java.net.URL on a background thread, decoded there, and handed
// over on the main thread. Bitmaps are sampled down towards the view's (or the target's) size.
// Short names: d(int) = placeholder, j(int) = error, d() = centerCrop (done with ScaleType.CENTER_CROP),
// f() = crossFade and g() = dontAnimate (there are no animations), a(float) = thumbnail (ignored: the
// full image is loaded), a(DiskCacheStrategy) (no disk cache), j() = asBitmap, a(ImageView)/into(ImageView)
// = into a view, b(j) = into a SimpleTarget. There is no memory or disk cache.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.b.j;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class RequestBuilder {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "glide-stand-in");
            t.setDaemon(true);
            return t;
        }
    });
    /** The last request started for each view, so a late download never overwrites a newer image. */
    private static final Map<ImageView, RequestBuilder> CURRENT = new WeakHashMap<ImageView, RequestBuilder>();

    private final Context context;
    private final File file;
    private final String source;
    private int placeholderId;
    private int errorId;
    private boolean centerCrop;

    RequestBuilder(Context context, File file) {
        this.context = context;
        this.file = file;
        this.source = null;
    }

    RequestBuilder(Context context, String source) {
        this.context = context;
        this.file = null;
        this.source = source;
    }

    public RequestBuilder d(int placeholderResId) {
        placeholderId = placeholderResId;
        return this;
    }

    public RequestBuilder j(int errorResId) {
        errorId = errorResId;
        return this;
    }

    public RequestBuilder d() {
        centerCrop = true;
        return this;
    }

    public RequestBuilder f() {
        return this;
    }

    public RequestBuilder g() {
        return this;
    }

    public RequestBuilder a(float sizeMultiplier) {
        return this;
    }

    public RequestBuilder a(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestBuilder j() {
        return this;
    }

    public void into(ImageView view) {
        a(view);
    }

    public void a(final ImageView view) {
        // A null view is silently ignored here, while Glide's into(ImageView) throws
        // IllegalArgumentException for it; Glide also checks that the call is made on the main
        // thread, which this method does not.
        if (view == null) {
            return;
        }
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        CURRENT.put(view, this);
        if (placeholderId != 0) {
            view.setImageResource(placeholderId);
        }
        final int width = view.getWidth() > 0 ? view.getWidth() : screen().widthPixels;
        final int height = view.getHeight() > 0 ? view.getHeight() : screen().heightPixels;
        if (!isRemote()) {
            show(view, decodeLocal(width, height));
            return;
        }
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(width, height);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CURRENT.get(view) == RequestBuilder.this) {
                            show(view, bitmap);
                        }
                    }
                });
            }
        });
    }

    public void b(final j<Bitmap> target) {
        // A null target is ignored here, where Glide throws IllegalArgumentException.
        if (target == null) {
            return;
        }
        if (!isRemote()) {
            Bitmap bitmap = decodeLocal(target.getWidth(), target.getHeight());
            if (bitmap != null) {
                target.a(bitmap, null);
            }
            return;
        }
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(target.getWidth(), target.getHeight());
                if (bitmap != null) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            target.a(bitmap, null);
                        }
                    });
                }
            }
        });
    }

    private void show(ImageView view, Bitmap bitmap) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (errorId != 0) {
            view.setImageResource(errorId);
        }
    }

    private boolean isRemote() {
        return file == null && source != null
                && (source.startsWith("http://") || source.startsWith("https://"));
    }

    private DisplayMetrics screen() {
        return context.getResources().getDisplayMetrics();
    }

    private Bitmap decodeLocal(int width, int height) {
        String path = file != null ? file.getPath() : source;
        if (path == null || path.length() == 0) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, width, height);
        return BitmapFactory.decodeFile(path, options);
    }

    private Bitmap download(int width, int height) {
        InputStream in = null;
        try {
            in = new URL(com.lorvotor.trial.network.download.DownloadManager.resolveHost(source)).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds, width, height);
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** The largest power of two that keeps the decoded image at least as large as the requested size. */
    private static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
        int sample = 1;
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0 || height <= 0) {
            return sample;
        }
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }
}
