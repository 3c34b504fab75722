/*
 * Lists, reads, extracts and builds zip archives with java.util.zip streams. listEntries and unzip
 * walk the entries in stream order. unzip places each entry under an output directory through
 * resolveEntry, which rejects names whose canonical path leaves that directory. zip walks a file
 * or directory tree recursively through addToZip, naming entries relative to the source's parent
 * so the top-level name is kept. readEntry returns a stream that closes its ZipFile when closed.
 */
package com.solmevo.trial.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * Returns bare File objects made from entry names, relative and not tied to any directory,
	 * with the trailing separator removed from folder names. The flags choose which kinds are
	 * kept.
	 */
	public static List<File> listEntries(String zipFileString, boolean inclueDirection, boolean includeFile) throws Exception {
		List<File> listFiles = new ArrayList<File>();
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		ZipEntry zipEntry;
		String szName = "";

		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();

			if (zipEntry.isDirectory()) {
				// drop the trailing separator of the folder name
				szName = szName.substring(0, szName.length() - 1);
				File folder = new File(szName);
				if (inclueDirection == true) {
					listFiles.add(folder);
				}
			} else {
				File file = new File(szName);
				if (includeFile == true) {
					listFiles.add(file);
				}
			}
		}
		inZip.close();

		return listFiles;

	}

	/**
	 * The caller must close the returned stream; closing it also closes the ZipFile it was opened
	 * from.
	 */
	public static InputStream readEntry(String zipFilePath, String entryName) throws Exception {
		final ZipFile zipFile = new ZipFile(zipFilePath);
		return new FilterInputStream(zipFile.getInputStream(zipFile.getEntry(entryName))) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					zipFile.close();
				}
			}
		};
	}

	public static void unzip(String zipFileString, String outPathString) throws Exception {
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		ZipEntry zipEntry;
		String szName = "";

		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();

			if (zipEntry.isDirectory()) {
				// drop the trailing separator of the folder name
				szName = szName.substring(0, szName.length() - 1);
				File folder = resolveEntry(outPathString, szName);
				folder.mkdirs();
			} else {
				File file = resolveEntry(outPathString, szName);
				// Parent folders are created here because an archive may hold file entries without
				// separate folder entries.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
				// get the output stream of the file
				FileOutputStream out = new FileOutputStream(file);
				int len;
				byte[] buffer = new byte[1024];
				// read (len) bytes into buffer
				while ((len = inZip.read(buffer)) != -1) {
					// write (len) byte from buffer at the position 0
					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();
			}
		}
		inZip.close();
	}

	/**
	 * Example: with out "/data/out", the entry "../x" resolves to "/data/x", which is not under
	 * "/data/out/", so an IOException is thrown. unzip then stops and leaves what it has already
	 * written. The trailing separator on the prefix stops "/data/outside" from passing for
	 * "/data/out".
	 */
	private static File resolveEntry(String outPathString, String szName) throws IOException {
		String base = new File(outPathString + File.separator).getCanonicalPath();
		File file = new File(outPathString + File.separator + szName);
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + szName);
		}
		return file;
	}

	public static void zip(String srcPath, String dstZipFile) throws Exception {
		Log.v("XZip", "ZipFolder(String, String)");
		ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(dstZipFile));
		File file = new File(srcPath);
		// Entries are named relative to the source's parent: for srcPath "/s/dir" containing
		// a.txt, the entry is "dir/a.txt".
		addToZip(file.getParent() + File.separator, file.getName(), zipOutputStream);
		// finish writes the archive's central directory; without it the file cannot be read as a
		// zip.
		zipOutputStream.finish();
		zipOutputStream.close();
	}

	private static void addToZip(String folderString, String fileString, ZipOutputStream zipOutputSteam) throws Exception {
		if (zipOutputSteam == null)
			return;

		File file = new File(folderString + fileString);
		if (file.isFile()) {
			ZipEntry zipEntry = new ZipEntry(fileString);
			FileInputStream inputStream = new FileInputStream(file);
			zipOutputSteam.putNextEntry(zipEntry);
			int len;
			byte[] buffer = new byte[4096];

			while ((len = inputStream.read(buffer)) != -1) {
				zipOutputSteam.write(buffer, 0, len);
			}
			inputStream.close();

			zipOutputSteam.closeEntry();
		} else {
			// A non-empty folder gets no entry of its own, only its files. An empty folder gets an
			// entry ending in a separator so that it is kept in the archive.
			String fileList[] = file.list();
			// no subfile, add the empty directory
			if (fileList.length <= 0) {
				ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
				zipOutputSteam.putNextEntry(zipEntry);
				zipOutputSteam.closeEntry();
			}

			// add each file / folder
			for (int i = 0; i < fileList.length; i++) {
				addToZip(folderString, fileString + File.separator + fileList[i], zipOutputSteam);
			}
		}
	}

}
