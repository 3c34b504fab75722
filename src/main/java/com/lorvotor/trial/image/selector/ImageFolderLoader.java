/*
 * Queries the MediaStore through a support-library CursorLoader for either JPEG and PNG images or
 * all videos, newest first, and groups the rows by parent directory into LocalMediaFolder entries.
 * load registers the loader under an id equal to the loader type, and onCreateLoader picks the
 * query from that id. When the cursor arrives, buildFolders walks it and uses findOrCreateFolder
 * to file each row. It then appends one extra folder that holds every row, and
 * sortFoldersByImageCount orders the list before it goes to the listener.
 */
package com.lorvotor.trial.image.selector;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageFolderLoader {
	private static final String[] IMAGE_PROJECTION = {
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATE_ADDED,
			MediaStore.Images.Media._ID
	};
	private static final String[] VIDEO_PROJECTION = {
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.DATE_ADDED,
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DURATION
	};

	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;

	/**
	 * Doubles as the loader id passed to initLoader, so an image loader and a video loader on the
	 * same activity keep separate ids.
	 */
	private int loaderType = TYPE_IMAGE;

	private FragmentActivity activity;

	public ImageFolderLoader(FragmentActivity activity, int loaderType) {
		this.activity = activity;
		this.loaderType = loaderType;
	}

	public void load(final FolderLoadListener folderAsyncCallback) {

		activity.getSupportLoaderManager().initLoader(loaderType, null, new LoaderManager.LoaderCallbacks() {
			@Override
			public Loader onCreateLoader(int id, Bundle data) {
				if (id == TYPE_IMAGE) {
					return new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							IMAGE_PROJECTION,
							MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
							new String[]{"image/jpeg", "image/png"}, IMAGE_PROJECTION[2] + " DESC");
				} else if (id == TYPE_VIDEO) {
					return new CursorLoader(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							VIDEO_PROJECTION, null, null, VIDEO_PROJECTION[2] + " DESC");
				}
				// Any id other than the two types gets no loader.
				return null;
			}

			@Override
			public void onLoadFinished(Loader loader, Object data) {
				buildFolders(loader, (Cursor) data);
			}

			@Override
			public void onLoaderReset(Loader loader) {

			}

			public void buildFolders(Loader<Cursor> loader, Cursor cursor) {
				ArrayList<LocalMediaFolder> folders = new ArrayList<LocalMediaFolder>();
				LocalMediaFolder folder = new LocalMediaFolder();
				List<LocalMedia> images = new ArrayList<LocalMedia>();
				// The listener is called only when the cursor has at least one row; a null or
				// empty cursor produces no callback at all.
				if (null != cursor && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {

						// 图片路径
						String path = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));

						// The image column names serve the video query too, since both Media
						// classes take DATA, DISPLAY_NAME and DATE_ADDED from
						// MediaStore.MediaColumns. In a do-while, continue jumps to the moveToNext
						// test, so a row whose path is empty or no longer on disk is skipped
						// without ending the loop.
						if (TextUtils.isEmpty(path) || !new File(path).exists()) {
							continue;
						}
						// 图片名称
						String name = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
						// 添加时间
						long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));

						int duration = 0;
						// Only the video projection has a DURATION column; images keep 0.
						if (loaderType == TYPE_VIDEO) {
							duration = cursor.getInt(cursor.getColumnIndexOrThrow(VIDEO_PROJECTION[4]));
						}

						LocalMedia l = new LocalMedia(path, dateAdded, duration);
						LocalMediaFolder f = findOrCreateFolder(path, folders);
						Log.i("FolderName", f.getName());
						f.getImages().add(l);
						f.setImageNum(f.getImageNum() + 1);
						images.add(l);
						// The all-media folder counts every kept row, so its total equals the sum
						// of the per-directory totals.
						folder.setImageNum(folder.getImageNum() + 1);

					} while (cursor.moveToNext());

					if (!images.isEmpty()) {
						// Rows arrive sorted by DATE_ADDED descending, so index 0 is the newest
						// file and becomes the cover.
						folder.setFirstImagePath(images.get(0).getPath());
					}
					folder.setName("所有图片");
					folder.setImages(images);
					folders.add(folder);
					sortFoldersByImageCount(folders);
					folderAsyncCallback.onFoldersLoaded(folders);
				}
			}
		});
	}


	private void sortFoldersByImageCount(List<LocalMediaFolder> imageFolders) {
		Collections.sort(imageFolders, new Comparator<LocalMediaFolder>() {
			@Override
			public int compare(LocalMediaFolder lhs, LocalMediaFolder rhs) {
				if (lhs.getImages() == null || rhs.getImages() == null) {
					return 0;
				}
				int lsize = lhs.getImageNum();
				int rsize = rhs.getImageNum();
				// Sorts in descending count order: directories of 3 and 5 items plus the all-media
				// folder of 8 come out as 8, 5, 3. Collections.sort is stable, so on a tie the
				// directory added earlier stays ahead of the all-media folder.
				return lsize == rsize ? 0 : (lsize < rsize ? 1 : -1);
			}
		});
	}

	private LocalMediaFolder findOrCreateFolder(String imagePath, List<LocalMediaFolder> imageFolders) {
		//文件夹路径
		File imageFile = new File(imagePath);
		File folderFile = imageFile.getParentFile();

		for (LocalMediaFolder folder : imageFolders) {
			// Directories are matched by their last name component only, so same-named directories
			// in different places share one entry, whose path and cover come from the first row
			// seen.
			if (folder.getName().equals(folderFile.getName())) {
				return folder;
			}
		}
		// 新建文件夹
		LocalMediaFolder newFolder = new LocalMediaFolder();
		newFolder.setName(folderFile.getName());
		newFolder.setPath(folderFile.getAbsolutePath());
		// A new directory's cover is the first, and therefore newest, file found in it.
		newFolder.setFirstImagePath(imagePath);
		imageFolders.add(newFolder);

		return newFolder;
	}

	public interface FolderLoadListener {
		void onFoldersLoaded(List<LocalMediaFolder> folders);
	}
}
