/*
 * Adds an extension to a downloaded file, taken first from the saved name and otherwise from the
 * task's checksum field. It renames the file on disk and returns the path the caller should use
 * from then on.
 */
package com.lorvotor.trial.download;

import android.text.TextUtils;

import java.io.File;

/**
 * Gives a finished download whose stored path has no file extension (UpdateChecker stores
 * "download/<name>") the extension of the file the server sent, renaming the file on disk.
 */
public class FileNameResolver {

	/**
	 * @param task      the finished task; its apk path names the downloaded file
	 * @param savedName the file name the engine saved the response under (may be null)
	 * @return the path the file now has
	 */
	public static String resolveFileName(DownloadData task, String savedName) {
		String path = task.getApkPath();
		String ext = extensionOf(savedName);
		if (TextUtils.isEmpty(ext)) {
			ext = extensionOf(task.getChecksum());
		}
		// When there is no path or no extension is found, the file is left as it is.
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(ext)) {
			return path;
		}
		File file = new File(path);
		File named = new File(path + ext);
		// A file already at the target is deleted first so the rename can take its place; if the
		// rename still fails, the old path is returned.
		if (named.exists()) {
			named.delete();
		}
		return file.renameTo(named) ? named.getPath() : path;
	}

	/** ".apk" for "a/b.apk?x=1", "" when the last path segment has no dot. */
	private static String extensionOf(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		int dot = name.lastIndexOf('.');
		int sep = name.lastIndexOf('/');
		// The dot > sep check ignores a dot in a directory name: "dl/v1.2/file" gives "".
		return dot > sep && dot < name.length() - 1 ? name.substring(dot) : "";
	}
}
