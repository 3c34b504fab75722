/*
 * Maps app-relative file paths onto three storage roots, the external primary directory, an
 * optional secondary volume found by detectStorage and the internal data directory, and picks the
 * first with enough free space and write access. All state is static: callers set appDir and
 * dataRoot, the getters derive dataDir, relativeDataDir and cleanUpAction from them once and keep
 * them, and every detectStorage call recomputes secondaryStorage. selectStorage is the core, and
 * getExistingPath, getWritablePath, resolvePath, hasSpaceFor and isStored all route through it.
 * setAppDir and setDataRoot should run before the first derived getter.
 */
package com.lorvotor.trial.util.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;
import com.solmevo.trial.util.Logger;

import java.io.File;
import java.lang.reflect.Method;

public class StoragePaths {
    private static final String defaultAppDir = "/trial";
    /**
     * Starts with the file separator once set through setAppDir, so it can be appended straight to
     * a storage root.
     */
    private static String appDir = defaultAppDir;
    private static String dataRoot = "";
    /**
     * dataDir, cleanUpAction and relativeDataDir are filled on first use by their getters and then
     * kept, so a later setDataRoot or setAppDir does not refresh them.
     */
    private static String dataDir;
    private static String cleanUpAction;
    private static String relativeDataDir;

    /**
     * Prefers the primary root when external storage is mounted and writable, then the secondary
     * root from the last detectStorage run; if neither qualifies it still returns the primary
     * root, not the internal one.
     */
    public static String getStorageRoot() {
        if (isExternalMounted() && isWritableDir(primaryStorage)) {
            return primaryStorage;
        } else if (!TextUtils.isEmpty(secondaryStorage) && isWritableDir(secondaryStorage)) {
            return secondaryStorage;
        } else
            return primaryStorage;
    }

    public static String getDataPath() {
        // Example: dataRoot "app.pkg" with appDir "/trial" yields "/data/app.pkg/trial", which
        // callers append to internalStorage.
        if (TextUtils.isEmpty(dataDir)) {
            dataDir = "/data/" + getDataRoot() + getAppDir();
        }

        return dataDir;
    }

    public static String getRelativeDataDir() {
        if (TextUtils.isEmpty(relativeDataDir)) {
            // Drops one leading separator so "/trial" becomes "trial", the form searched for
            // inside full paths by stripStoragePrefix and the fast paths.
            String relative = getAppDir();
            if (relative.startsWith(File.separator))
                relative = relative.substring(1);
            relativeDataDir = relative;
        }

        return relativeDataDir;
    }

    public static String getCleanUpAction() {
        if (TextUtils.isEmpty(cleanUpAction)) {
            // Example: dataRoot "app.pkg" gives the action "app.pkg.broadcast.startCleanUp" that
            // scheduleCleanUp broadcasts.
            cleanUpAction = getDataRoot() + ".broadcast.startCleanUp";
        }

        return cleanUpAction;
    }

    public static String getAppDir() {
        return appDir;
    }

    public static void setAppDir(String appPath) {
        // Null or empty input leaves appDir unchanged; "cache" is stored as "/cache".
        if (!TextUtils.isEmpty(appPath)) {
            if (!appPath.startsWith(File.separator))
                appPath = File.separator + appPath;

            appDir = appPath;

            // Creates the folder at once; canWritePrimary and canWriteSecondary test this folder,
            // so without it selectStorage would skip the external roots.
            getOrCreateAppDir();
        }
    }

    public static String getDataRoot() {
        return dataRoot;
    }

    public static void setDataRoot(String root) {
        // A null or empty root is ignored and the previous value kept.
        if (!TextUtils.isEmpty(root))
            dataRoot = root;
    }

    /**
     * Reruns detectStorage, builds the same relative path under the primary, secondary and
     * internal roots, and takes the first writable root whose free space plus any existing file
     * there is strictly greater than required. The entry's first slot is the primary or secondary
     * copy and its second slot the internal copy, except when the secondary root wins.
     */
    public static synchronized StorageEntry selectStorage(String path, long required) {
        detectStorage();

        // A missing leading slash is added, so "img/a.png" and "/img/a.png" map to the same three
        // paths.
        String primaryPath = primaryStorage + getAppDir() + (path.startsWith("/") ? path : "/" + path);
        String secondaryPath = secondaryStorage + getAppDir() + (path.startsWith("/") ? path : "/" + path);
        String internalPath = internalStorage + getDataPath() + (path.startsWith("/") ? path : "/" + path);

        File primaryFile = new File(primaryPath);
        File secondaryFile = new File(secondaryPath);
        File internalFile = new File(internalPath);

        StorageEntry res;

        boolean existsPrimary = primaryFile.exists();
        boolean existsSecondary = secondaryFile.exists();
        boolean existsInternal = internalFile.exists();

        // File.length() is 0 for a missing file, so only free space counts then. Example: 100 MB
        // free, an existing 5 MB file and required 104 MB give 105 > 104, so primary is chosen.
        if (getPrimaryFreeSpace() + primaryFile.length() > required
                && canWritePrimary())
            res = new StorageEntry(primaryPath,
                    existsPrimary ? primaryPath : null,
                    existsInternal ? internalPath : null,
                    existsPrimary, existsInternal, true);
        else if (!TextUtils.isEmpty(secondaryStorage) && getSecondaryFreeSpace() + secondaryFile.length() > required
                && canWriteSecondary())
            res = new StorageEntry(secondaryPath,
                    existsSecondary ? secondaryPath : null,
                    existsInternal ? internalPath : null,
                    existsSecondary, existsInternal, true);
        else if (getInternalFreeSpace() + internalFile.length() > required)
            res = new StorageEntry(internalPath,
                    existsPrimary ? primaryPath : null,
                    existsInternal ? internalPath : null,
                    existsPrimary, existsInternal, true);
        else {
            // No root has room: the entry gets a null path and writable false, which resolvePath
            // and hasSpaceFor read as failure.
            StorageCheck.clearState();
            res = new StorageEntry(null,
                    existsPrimary ? primaryPath : null,
                    existsInternal ? internalPath : null,
                    existsPrimary, existsInternal, false);
        }

        return res;
    }

    /**
     * Casting the block count to long before multiplying avoids int overflow: 2^20 blocks of 4096
     * bytes is 2^32 bytes. StatFs throws for a path it cannot stat.
     */
    public static long getTotalSize(String path) {
        StatFs stat = new StatFs(path);
        long total = (long) stat.getBlockCount() * stat.getBlockSize();
        return total;
    }

    /**
     * Lists volume paths through reflection on StorageManager.getVolumePaths and returns the one
     * with the largest total size; ties keep the earlier path. Gives null when the call is
     * unavailable, no volume reports a size above zero, or any step throws.
     */
    public static String findLargestVolume(Context context) {
        String res = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                final Class<?> storage_cls = Class.forName("android.os.storage.StorageManager");
                final Method method = storage_cls.getMethod("getVolumePaths");
                method.setAccessible(true);
                // A null context throws here and ends in the catch, so the result is null.
                Object files = method.invoke(context.getSystemService("storage"));
                if (files != null && files instanceof String[]) {
                    String largest = null;
                    long maxsize = 0;

                    for (String path: (String[])files) {
                        if (!TextUtils.isEmpty(path)) {
                            long size = getTotalSize(path);
                            if (size > maxsize) {
                                largest = path;
                                maxsize = size;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(largest) && maxsize != 0)
                        res = largest;
                }
            }
        } catch (NoSuchMethodException ex) {
            Logger.debug("$$$ No Such Method.");
        } catch (Exception ex) {
        }

        return res;
    }

    /**
     * Same root order as getStorageRoot, but the last fallback is the internal data path rather
     * than primary, and the folder is created when missing.
     */
    public static synchronized String getOrCreateAppDir() {
        if (isExternalMounted() && isWritableDir(primaryStorage)) {
            File file = new File(primaryStorage + getAppDir());
            if (!file.exists()) {
                file.mkdirs();
            }
            return primaryStorage + getAppDir();

        } else if (!TextUtils.isEmpty(secondaryStorage) && isWritableDir(secondaryStorage)) {
            File file = new File(secondaryStorage + getAppDir());
            if (!file.exists()) {
                file.mkdirs();
            }
            return secondaryStorage + getAppDir();
        } else {
            File file = new File(internalStorage + getDataPath());
            if (!file.exists())
                file.mkdirs();
            return internalStorage + getDataPath();
        }

    }

    /**
     * Creates nothing and, when no external root is writable, falls back to the primary path, not
     * the internal one as getOrCreateAppDir does.
     */
    public static String getAppDirPath() {
        if (isExternalMounted() && isWritableDir(primaryStorage))
            return primaryStorage + getAppDir();
        else if (!TextUtils.isEmpty(secondaryStorage) && isWritableDir(secondaryStorage))
            return secondaryStorage + getAppDir();
        else
            return primaryStorage + getAppDir();
    }

    public static String getInternalDataPath() {
        return internalStorage + getDataPath();
    }

    /**
     * Registers a repeating broadcast carrying getCleanUpAction(); with ELAPSED_REALTIME the first
     * trigger is 600000 ms (10 × 60 × 1000) after boot, firing at once if that time has passed,
     * then once a day, without waking the device.
     */
    public static synchronized void scheduleCleanUp(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent startCleanUp = new Intent();
        startCleanUp.setAction(getCleanUpAction());
        // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier pending intent for the same
        // action, so only the newest registration can deliver.
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, 10 * 60 * 1000, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(context, 0, startCleanUp, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Starts each runnable on its own new thread; the lock covers only the starting, and nothing
     * tracks or joins the threads.
     */
    public static synchronized void startThreads(Runnable... actions) {
        for (int i = 0; i < actions.length; i++) {
            new Thread(actions[i]).start();
        }
    }

    /**
     * Turns a full path inside the app folder back into an app-relative one. Example: primary
     * "/storage/emulated/0", appDir "/trial", path "/storage/emulated/0/trial/img/a.png": "/trial"
     * starts at index 19, plus 6 characters gives 25, returning "/img/a.png". Null or empty gives
     * ""; other paths come back unchanged.
     */
    public static synchronized String stripStoragePrefix(String path) {
        if (path == null || path.length() == 0)
            return "";

        // Case-insensitive match against primary, the fixed "/sdcard" alias, the secondary root if
        // set and internal; the trailing "/" stops "/sdcard2" from matching "/sdcard".
        if ((path.toLowerCase().startsWith(primaryStorage.toLowerCase() + "/")) ||
                (path.toLowerCase().startsWith(sdcardPath.toLowerCase() + "/")) ||
                ((!TextUtils.isEmpty(secondaryStorage)) && (path.toLowerCase().startsWith(secondaryStorage.toLowerCase() + "/"))) ||
                (path.toLowerCase().startsWith(internalStorage.toLowerCase() + "/"))) {

            if (path.toLowerCase().indexOf(getRelativeDataDir().toLowerCase() + "/") >= 0) {
                // Offsets come from the lower-cased copy but the cut is made on the given path, so
                // the result keeps its case.
                CharSequence sbPath = path.subSequence(path.toLowerCase().indexOf("/" + getRelativeDataDir().toLowerCase()) + ("/" + getRelativeDataDir()).length(), path.length());
                return sbPath.toString();
            }
        }

        return path;
    }


    /**
     * Free bytes are available blocks times block size; boxing the count as Long makes the
     * multiply 64-bit. The secondary variant returns 0 when no secondary root is set.
     */
    private static long getPrimaryFreeSpace() {
        StatFs stat = new StatFs(primaryStorage);
        long availSize = new Long(stat.getAvailableBlocks()) * stat.getBlockSize();
        return availSize;
    }

    private static long getSecondaryFreeSpace() {
        if (!TextUtils.isEmpty(secondaryStorage)) {
            StatFs stat = new StatFs(secondaryStorage);
            long availSize = new Long(stat.getAvailableBlocks()) * stat.getBlockSize();
            return availSize;
        }
        return 0;
    }

    private static long getInternalFreeSpace() {
        StatFs stat = new StatFs(internalStorage);
        long availSize = new Long(stat.getAvailableBlocks()) * stat.getBlockSize();
        return availSize;
    }

    /**
     * Deletes depth first because File.delete cannot remove a non-empty directory. listFiles gives
     * null for a plain file or unreadable folder and an empty array for an empty folder, and both
     * go straight to delete.
     */
    public static synchronized void deleteRecursively(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children == null || children.length == 0) {
            fileOrDirectory.delete();
            return;
        }

        for (File child : children)
            deleteRecursively(child);

        fileOrDirectory.delete();
    }

    /**
     * Null or empty gives ""; a full path already under a root and inside the app folder is
     * returned as is, without checking that it exists.
     */
    public static synchronized String getExistingPath(String path) {
        if (path == null || path.equals(""))
            return "";

        if ((path.toLowerCase().startsWith(primaryStorage.toLowerCase() + "/")) ||
                ((!TextUtils.isEmpty(secondaryStorage)) && (path.toLowerCase().startsWith(secondaryStorage.toLowerCase() + "/"))) ||
                (path.toLowerCase().startsWith(internalStorage.toLowerCase() + "/"))) {

            if (path.toLowerCase().indexOf(getRelativeDataDir().toLowerCase() + "/") >= 0) {
                return path;
            }
        }

        String res = null;

        // Required 0 means space rarely decides the root, and the existence flags are filled
        // either way; the primary copy wins, then the second slot.
        StorageEntry result = selectStorage(path, 0);
        if (result.isExistsPrimary()) {
            res = result.getPrimaryPath();
        } else if (result.isExistsSecondary()) {
            res = result.getSecondaryPath();
        } else if (path.toLowerCase().startsWith(primaryStorage.toLowerCase() + "/") ||
                ((!TextUtils.isEmpty(secondaryStorage)) && path.toLowerCase().startsWith(secondaryStorage.toLowerCase() + "/")) ||
                path.toLowerCase().startsWith(internalStorage.toLowerCase() + "/")) {
            // A full path under a known root but outside the app folder passes through; anything
            // else with no copy gives null.
            return path;
        }

        return res;
    }

    /**
     * Like getExistingPath, but with no copy it returns a path under the folder from
     * getOrCreateAppDir, which creates that folder but not the file's own subfolders. Null gives
     * null.
     */
    public static synchronized String getWritablePath(String path) {
        if (path == null)
            return null;

        if ((path.toLowerCase().startsWith(primaryStorage.toLowerCase() + "/")) ||
                ((!TextUtils.isEmpty(secondaryStorage)) && (path.toLowerCase().startsWith(secondaryStorage.toLowerCase() + "/"))) ||
                (path.toLowerCase().startsWith(internalStorage.toLowerCase() + "/"))) {

            if (path.toLowerCase().indexOf(getRelativeDataDir().toLowerCase() + "/") >= 0) {
                return path;
            }
        }

        String res = getExistingPath(path);
        // Example: "img/a.png" with no copy and a writable primary becomes primary + appDir +
        // "/img/a.png".
        if (res == null)
            return getOrCreateAppDir() + (path.startsWith("/") ? path : "/" + path);

        return res;
    }

    /** The writable path of a file, with its folders created. */
    public static synchronized String getFullPath(String path) {
        // The path must be non-null: null comes back from getWritablePath, and new File(null)
        // throws NullPointerException.
        String res = getWritablePath(path);
        File parent = new File(res).getParentFile();
        // Only the parent folders are made, never the file; getParentFile is null for a bare name
        // with no separator.
        if (parent != null && !parent.exists())
            parent.mkdirs();
        return res;
    }

    /**
     * Returns the primary copy if it exists, else the entry's second slot, which may be null. In
     * that case it creates the whole path as a directory under the first writable root and still
     * returns null.
     */
    public static synchronized String getPathCreatingDirs(String path) {
        StorageEntry result = selectStorage(path, 0);

        String res = result.isExistsPrimary() ? result.getPrimaryPath() : result.getSecondaryPath();

        if (res == null) {
            // Checks that the primary root exists, not that external storage is mounted as
            // getOrCreateAppDir does.
            if (new File(primaryStorage).exists() && isWritableDir(primaryStorage))
                new File(primaryStorage + getAppDir() + (path.startsWith("/") ? path : "/" + path)).mkdirs();
            else if (!TextUtils.isEmpty(secondaryStorage) && new File(secondaryStorage).exists() && isWritableDir(secondaryStorage))
                new File(secondaryStorage + getAppDir() + (path.startsWith("/") ? path : "/" + path)).mkdirs();
            else
                new File(internalStorage + getDataPath() + (path.startsWith("/") ? path : "/" + path)).mkdirs();
        }

        return res;
    }

    /**
     * Accepts full or relative paths: the prefix is stripped, then a root with more than required
     * free bytes is used; if none has room, getWritablePath answers without regard to space.
     */
    public static synchronized String resolvePath(String path, long required) {
        String temp = stripStoragePrefix(path);
        StorageEntry result = selectStorage(temp, required);
        if (!TextUtils.isEmpty(result.getPath()))
            return result.getPath();

        return getWritablePath(temp);
    }

    public static synchronized boolean hasSpaceFor(long required) {
        // stripStoragePrefix("/") returns "/" unchanged, so this asks whether the app folder on
        // any root has more than required bytes free.
        StorageEntry result = selectStorage(stripStoragePrefix("/"), required);
        return !TextUtils.isEmpty(result.getPath());
    }

    public static synchronized boolean isStored(String path) {
        // True when the primary copy or the second-slot copy exists, which is the internal copy
        // unless the secondary root was chosen.
        StorageEntry result = selectStorage(path, 0);
        return result.isExistsPrimary() || result.isExistsSecondary();
    }

    /**
     * Tests the app folder, not the root: File.canWrite is false for a missing folder, so primary
     * stays unusable until setAppDir or getOrCreateAppDir creates it.
     */
    public static synchronized boolean canWritePrimary() {
        File checkFile = new File(primaryStorage + getAppDir());
        if (!checkFile.canWrite())
            return false;

        return true;
    }

    public static synchronized boolean canWriteSecondary() {
        if (TextUtils.isEmpty(secondaryStorage))
            return false;

        File checkFile = new File(secondaryStorage + getAppDir());
        if (!checkFile.canWrite())
            return false;

        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as unmounted.
     */
    public static synchronized boolean isExternalMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static synchronized boolean isWritableDir(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return (file != null && file.exists() && file.canWrite());
        }
        return false;
    }

    // picks a writable storage other than the primary one, based on the environment
    public static synchronized boolean detectStorage() {
        boolean internalWritable;
        boolean externalWritable;
        boolean external2Writable;
        boolean flashWritable;
        boolean secondaryWritable;
        boolean volumeWritable;

        // Reset first so a volume that disappeared since the last call is dropped; if no branch
        // below assigns, it stays null.
        secondaryStorage = null;

        String internalPath = System.getenv("INTERNAL_STORAGE");
        String externalPath = System.getenv("EXTERNAL_STORAGE");
        String external2Path = System.getenv("EXTERNAL_STORAGE2");
        String flashPath = System.getenv("EXTERNAL_FLASH_STORAGE");
        String secondaryPath = System.getenv("SECONDARY_STORAGE");
        // Needs ApplicationInit.context; without it findLargestVolume returns null and this
        // candidate drops out.
        String volumePath = findLargestVolume(ApplicationInit.context);

        internalWritable = isWritableDir(internalPath);
        externalWritable = isWritableDir(externalPath);
        external2Writable = isWritableDir(external2Path);
        flashWritable = isWritableDir(flashPath);
        secondaryWritable = isWritableDir(secondaryPath);
        volumeWritable = isWritableDir(volumePath);

        // The environment variable equal to the primary root, compared ignoring case, picks the
        // branch; the other candidates are then tried in fixed order, largest volume last.
        // Example: primary equals EXTERNAL_STORAGE and INTERNAL_STORAGE is unset, so
        // EXTERNAL_STORAGE2 is tried next.
        if (primaryStorage.equalsIgnoreCase(internalPath)) {
            if (externalWritable)
                secondaryStorage = externalPath;
            else if (external2Writable)
                secondaryStorage = external2Path;
            else if (flashWritable)
                secondaryStorage = flashPath;
            else if (secondaryWritable)
                secondaryStorage = secondaryPath;
            else if (volumeWritable)
                secondaryStorage = volumePath;
        } else if (primaryStorage.equalsIgnoreCase(externalPath)) {
            if (internalWritable)
                secondaryStorage = internalPath;
            else if (external2Writable)
                secondaryStorage = external2Path;
            else if (flashWritable)
                secondaryStorage = flashPath;
            else if (secondaryWritable)
                secondaryStorage = secondaryPath;
            else if (volumeWritable)
                secondaryStorage = volumePath;
        } else if (primaryStorage.equalsIgnoreCase(external2Path)) {
            if (internalWritable)
                secondaryStorage = internalPath;
            else if (externalWritable)
                secondaryStorage = externalPath;
            else if (flashWritable)
                secondaryStorage = flashPath;
            else if (secondaryWritable)
                secondaryStorage = secondaryPath;
            else if (volumeWritable)
                secondaryStorage = volumePath;
        } else if (primaryStorage.equalsIgnoreCase(flashPath)) {
            if (internalWritable)
                secondaryStorage = internalPath;
            else if (externalWritable)
                secondaryStorage = externalPath;
            else if (external2Writable)
                secondaryStorage = external2Path;
            else if (secondaryWritable)
                secondaryStorage = secondaryPath;
            else if (volumeWritable)
                secondaryStorage = volumePath;
        } else if (primaryStorage.equalsIgnoreCase(secondaryPath)) {
            if (internalWritable)
                secondaryStorage = internalPath;
            else if (externalWritable)
                secondaryStorage = externalPath;
            else if (external2Writable)
                secondaryStorage = external2Path;
            else if (flashWritable)
                secondaryStorage = flashPath;
            else if (volumeWritable)
                secondaryStorage = volumePath;
        }

        return !TextUtils.isEmpty(secondaryStorage);
    }

    /**
     * Evaluated once at class load as absolute paths; internalStorage prefixes the getDataPath
     * paths.
     */
    public static final String internalStorage = Environment.getDataDirectory().getAbsolutePath();
    public static final String primaryStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Assigned by detectStorage, which selectStorage runs on each call; null before the first run,
     * which the isEmpty checks treat as absent.
     */
    public static String secondaryStorage;
    /**
     * Alias matched by stripStoragePrefix alongside the real roots.
     */
    public static final String sdcardPath = "/sdcard";

    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    public static final long minFreeSpace = 20 * 1024 * 1024;

}
