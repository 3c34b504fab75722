/*
 * Fills the app-wide statics that the screens read and starts the process-wide services, once,
 * when Android creates the process and before any screen. The installed package's versionName
 * replaces the BuildConfig value before isUpgraded compares it with the stored one, so the
 * comparison sees the version that is running now. After the statics are set, it sets the storage
 * root from the package name, creates the QA configuration, starts the Umeng and Kepler SDKs, and
 * binds the download service.
 */
package com.lorvotor.trial;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lorvotor.trial.download.DownloadNotifier;
import com.lorvotor.trial.kepler.KeplerHelper;
import com.lorvotor.trial.qa.QaConfig;
import com.lorvotor.trial.umeng.UmengInitializer;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.PreferenceUtils;

/**
 * The Application named in the manifest: keeps the app-wide statics the code reads
 * (context, version, channel, screen size) and starts the SDKs and services once per process.
 */
public class ApplicationInit extends Application {

    public static Context context;
    public static String packageName;
    /**
     * Only a default: onCreate overwrites it with the installed versionName whenever the package
     * manager returns a non-null one.
     */
    public static String versionName = BuildConfig.VERSION_NAME;
    public static String channel = BuildConfig.CHANNEL;
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /** "宽*高" in pixels, sent as the resolution on login. */
    public static String screenSize;
    /** True on the first start after an install or upgrade; HomeActivity clears it. */
    public static boolean isUpgraded;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        packageName = getPackageName();
        // If the lookup throws, the error is logged and the BuildConfig version stays in use.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenSize = dm.widthPixels + "*" + dm.heightPixels;
        // The version that ran last is stored by PreferenceUtils.init on the splash screen.
        isUpgraded = !versionName.equals(PreferenceUtils.getVersionName());

        // Internal storage then resolves to /data/data/<package>/trial.
        StoragePaths.setDataRoot(packageName);
        // Called only to create the instance now; its return value is discarded.
        QaConfig.getInstance();
        UmengInitializer.init(this);
        KeplerHelper.initSdk(this);
        // Picks up the downloads an earlier run left unfinished.
        DownloadNotifier.getInstance().bindDownloadService();
    }
}
