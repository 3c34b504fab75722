/*
 * A lazily created singleton whose blocking download methods each build a fresh HttpDownloader on
 * the application context, plus static helpers that need no instance. All of them read
 * ApplicationInit.context, so they expect Application.onCreate to have run first. startDownload
 * does not download anything itself: it binds the download service and, once the connection is
 * ready, passes the task to registerCallback.
 */
package com.lorvotor.trial.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ServiceHelper;

/**
 * The app's entry to its HTTP engine (com.lorvotor.trial.network.download.DownloadManager):
 * blocking GETs into memory or a file (through HttpDownloader, which keeps the read timeout and
 * the path it is given), downloaders for GET (UrlDownloader) and POST (HttpDownloader), the
 * network check, and handing an app download to DownloadManagerService.
 */
public final class DownloadManager {

    /**
     * volatile lets the double check in getInstance work across threads: a thread that reads a
     * non-null value also sees a fully built object.
     */
    private static volatile DownloadManager instance;

    private DownloadManager() {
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
     * GET into memory, blocking until the transfer ends; null or empty on failure. A read timeout
     * of 0 or less means the downloader's default.
     */
    public byte[] downloadBytes(String url, int readTimeout, DownloadFactory.ProgressListener listener) {
        return new HttpDownloader(ApplicationInit.context).downloadBytes(url, readTimeout, listener);
    }

    /**
     * GET into the file at path (replaced), blocking until the transfer ends; code 0 on success.
     */
    public ResultMessage download(String url, String path, int readTimeout) {
        return new HttpDownloader(ApplicationInit.context).sendRequest(url, path, readTimeout);
    }

    /**
     * A new downloader: UrlDownloader for GET, HttpDownloader (which sends the body set on it)
     * for POST.
     */
    public static DownloadFactory.HttpDownloader createDownloader(DownloadFactory.HttpType type) {
        // Any type other than post, null included, gets a UrlDownloader.
        if (type == DownloadFactory.HttpType.post) {
            return new HttpDownloader(ApplicationInit.context);
        }
        return new UrlDownloader(ApplicationInit.context);
    }

    public static boolean isNetworkAvailable() {
        Context context = ApplicationInit.context;
        // Before Application.onCreate has run there is no context, so the check reports no
        // network.
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // A missing ConnectivityManager and no active network both count as offline.
            return info != null && info.isConnected();
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * The extension (with its dot) of the file a URL names, e.g. ".apk"; for a URL without one,
     * ".apk" for an app download (type 1), else "".
     */
    public static String getFileExtension(String url, int type) {
        if (!TextUtils.isEmpty(url)) {
            String path = url;
            int end = path.indexOf('?');
            if (end >= 0) {
                path = path.substring(0, end);
            }
            end = path.indexOf('#');
            if (end >= 0) {
                path = path.substring(0, end);
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            // A name that starts with its only dot or ends in a dot, such as ".apk" or "file.",
            // counts as having no extension and falls through.
            if (dot > 0 && dot < name.length() - 1) {
                return name.substring(dot);
            }
        }
        return type == 1 ? ".apk" : "";
    }

    /**
     * Hands a download to DownloadManagerService, which adds it (or restarts it when it knows it
     * already) and shows its progress notification.
     */
    public static void startDownload(Context context, final DownloadData data) {
        if (data == null) {
            return;
        }
        // Binds with the application context so the binding does not depend on the calling screen;
        // a null context falls back to ApplicationInit.context.
        Context app = (context != null ? context : ApplicationInit.context).getApplicationContext();
        ServiceHelper.getInstance().bindService(app, DownloadManagerService.class, null, new DownloadServiceConnection() {
            @Override
            public void onServiceReady() {
                try {
                    // Runs once the service is connected; a failed hand-over is logged rather than
                    // thrown to the caller.
                    getService().registerCallback(data);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }, Context.BIND_AUTO_CREATE, true);
    }
}
