/*
 * Static helpers for device storage: recursive copy and delete, copying an asset out to a file,
 * reading and writing text, saving bitmaps, formatting byte counts and registering images with the
 * media store. Where a method catches I/O errors, it logs or prints them and signals failure
 * through a false, null or empty result instead of throwing. copy, deleteFile, deleteFiltered and
 * calculateSize recurse through directories, and deleteFiltered checks the shared static cancelled
 * flag on every call. The gallery methods put a file named from the current milliseconds under
 * DCIM/Camera, insert a MediaStore row for it and broadcast a media-scan request.
 */
package com.solmevo.trial.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.view.Gravity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class FileUtil {
	/**
	 * Static stop flag for deleteFiltered: while it is true, each call returns false at once, and
	 * that includes every recursive call. Nothing in this class resets it, so it stays set until
	 * something outside clears it.
	 */
	public static boolean cancelled;
	
	
	/**
	 * Copies with no filter, so every file under src is taken.
	 */
	public static void copy(String src, String dest) {
		copy(src, dest, null);
	}
	/**
	 * 复制文件
	 * 
	 * @param src
	 * @param dest
	 */
	public static void copy(String src, String dest, FileFilter filter) {
		// A missing source is ignored silently, and the method gives no sign of whether anything
		// was copied.
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			return;
		}
		
		// An existing destination file is never overwritten: this check skips it, and
		// createNewFile below would also refuse it.
		File destFile = new File(dest);
		if (destFile.isFile() && destFile.exists()) {
			return;
		}
		
		// The filter is asked about files only. Directories are always descended, so a directory
		// whose files are all rejected is still created at dest, empty.
		if (filter != null && srcFile.isFile()) {
			FileFilter.FileFilterTypes types = filter.getFilterType(srcFile);
			if (types != FileFilter.FileFilterTypes.NeedDisplay) {
				return;
			}
		}			

		/* 如果是文件,就copy,否则就建新的文件夹 */
		if (srcFile.isFile()) {
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				// Parent directories are created first, so createNewFile does not fail on a
				// missing path.
				File file = destFile.getParentFile();
				if (!file.exists()) {
					file.mkdirs();
				}
				// createNewFile returns false when the file already exists, and then no bytes are
				// written.
				if(destFile.createNewFile()) {
					in = new FileInputStream(srcFile);
					out = new FileOutputStream(destFile);
					
					int byteread = 0; /* 读取的字节数 */
					// Copies in 8 KB chunks. read returns -1 at end of stream, and a short final
					// read writes only byteread bytes.
					byte[] buffer = new byte[8192];
					while ((byteread = in.read(buffer)) != -1) {
						out.write(buffer, 0, byteread);
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				// Each stream is closed in its own try, so a failure closing in still lets out be
				// closed.
				if(in!=null){
					try {
						in.close();
					} catch (Exception e) {
						Logger.verbose(e);
					}
				}
				if(out!=null){
					try {
						out.close();
					} catch (Exception e) {
						Logger.verbose(e);
					}
				}
			}
			
		} else if (srcFile.isDirectory()) { /* 如果src文件转存在目标文件中 */
			if (!destFile.exists()) {
				destFile.mkdirs();
			}
			
			// Children are joined with '/'. For example, src "a" with child "x.txt" is copied to
			// dest + "/x.txt", so both paths are expected without a trailing separator.
			String files[] = srcFile.list(); /* 遍历文件夹中的文件 */
			for (int i = 0; i < files.length; i++) {
				/* 递归调用 */
				copy(src + "/" + files[i], dest + "/" + files[i], filter);
			}
		}
	}
	
	
	/**
	 * 将assets里面的文件copy到sd卡里
	 * 
	 * @param context
	 * @param assetsPath
	 * @param writePath
	 */
	public static void copyAsset(Context context, String assetsPath, String writePath, boolean forceUpdate) {
		InputStream in;
		try {
			// 如果未强制刷新, 且该文件有效，就不复制了.
			if (!forceUpdate && FileUtil.isValidFile(writePath)) {
				return;
			}

			in = context.getAssets().open(assetsPath);
			// Reaching here means the asset opened. A missing asset throws IOException at open,
			// which is printed, and no file is created.
			File apath = new File(writePath);
			if (!apath.exists()) {
				try {
					// mkdirs reports failure by returning false, not by throwing. This catch
					// handles cases such as a null parent when writePath has no directory part.
					apath.getParentFile().mkdirs();
				} catch (Exception e) {
					return;
				}
			}

			// 创建文件
			if (!apath.exists()) {
				try {
					apath.createNewFile();
				} catch (Exception e) {
					Logger.debug(e);
					return;
				}
			}

			// FileOutputStream truncates an existing file, so with forceUpdate the old contents
			// are replaced.
			FileOutputStream out = new FileOutputStream(writePath);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 */
	public static void deleteFile(String path) {
		if (StringUtils.isEmpty(path)) {
			return;
		}

		deleteFile(new File(path));
	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 */
	public static void deleteFile(File file) {
		if (file == null)
			return;

		// Deletes depth first: children go before the directory itself, because File.delete fails
		// on a non-empty directory. Failures are not reported.
		if (file.exists()) {
			if (file.isDirectory()) {

				String[] children = file.list();
				for (int i = 0; i < children.length; i++) {
					deleteFile(new File(file, children[i]));
				}
			}
			file.delete();
		}
	}
	
	/** Decides per file whether copy() takes it: only NeedDisplay files are copied. */
	public interface FileFilter {
		/**
		 * NoDisplay makes copy skip the file, while NeedDisplay lets it be copied.
		 */
		enum FileFilterTypes { NeedDisplay, NoDisplay }

		FileFilterTypes getFilterType(File file);
	}

	/**
	 * Only onFileDeleted is invoked within this class, once for each deleted file or directory.
	 */
	public interface FileDeleteCallback {
		public void onStart();
		
		public void onFileDeleted(String path, long size);
		
		public void onFinish();
	}
	
	 /**
     * 格式化大小
     *
     * @param size
     * @return
     */
    public static String formatSize(long size) {
        // Sizes below 1 MB are shown in KB. For example, 500 bytes gives "0.5 KB", 1536 gives "1.5
        // KB" and 5242880 gives "5.0 MB". The default locale decides the decimal separator, so
        // some locales print "1,5 KB".
        if (size < 1024 * 1024) {
            // 以kb为单位
        	return String.format(Locale.getDefault(), "%.1f KB", (float)size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            // 以M为单位
        	return String.format(Locale.getDefault(), "%.1f MB", (float)size / (1024 * 1024));
        } else {
            // 以G为单位
        	return String.format(Locale.getDefault(), "%.1f GB", (float)size / (1024 * 1024 * 1024));
        }
    }

	    /**
	     * 删除符合某些条件的文件。同时以回调方法返回每个删除的文件。用来统计结果。
	     *
	     * @param filter
	     * @param callback
	     * @return
	     */
	    public static boolean deleteFiltered(File target, java.io.FileFilter filter, FileDeleteCallback callback) {
	        // Returns true only when target itself was deleted. Results of the recursive calls are
	        // not combined, so a directory whose children were removed but which could not itself
	        // be deleted still yields false.
	        if (cancelled) {
	            return false;
	        }

	        if (!target.exists()) {
	            return false;
	        }

	        // A file is renamed to its absolute path plus the current milliseconds and then
	        // deleted. The callback gets the original path and the size read before renaming. If
	        // the rename fails, temp does not exist, delete returns false and the file counts as
	        // not deleted.
	        if (target != null && target.isFile() && filter.accept(target)) {
	            long size = target.length();
	            File temp = new File(target.getAbsolutePath() + System.currentTimeMillis());
	            target.renameTo(temp);

	            if (temp.delete()) {
	                if (callback != null) {
	                    callback.onFileDeleted(target.getAbsolutePath(), size);
	                }
	                return true;
	            }
	        }

	        // A directory must itself be accepted by the filter to be descended into, and each
	        // child is then filtered on its own.
	        if (target != null && target.isDirectory() && filter.accept(target)) {
	            File[] files = target.listFiles();
	            if (files != null) {
	                // 遍历子文件或者子文件夹
	                for (int i = 0; i < files.length; i++) {
	                    FileUtil.deleteFiltered(files[i], filter, callback);
	                }
	            }

	            long size = target.length();
	            File temp = new File(target.getAbsolutePath() + System.currentTimeMillis());
	            target.renameTo(temp);

	            // Deletion fails while any child remains, such as one the filter rejected. The
	            // directory is then renamed back so it keeps its original path.
	            boolean result = temp.delete();
	            if (!result) {
	                temp.renameTo(target);
	            }

	            // 删除目录
	            if (result) {
	                if (callback != null) {
	                    callback.onFileDeleted(target.getAbsolutePath(), size);
	                }
	                return true;
	            }
	        }

	        return false;

	    }

    /**
     * 计算符合某些条件的文件总大小。如果file为文件或文件夹，但是filter为空，就计算所有内容。如果file为文件或文件夹，但是
     * filter不为空，计算filter要求的文件或文件夹。
     * 
     * @param file
     * @param filter
     * @return
     */
    public static long calculateSize(File file, java.io.FileFilter filter) {
        if (file == null) {
            return 0;
        }

        // Example: a directory the filter accepts holds files of 100 and 200 bytes, and only the
        // first is accepted, so the result is 100. With a null filter, every file below is counted
        // and null is passed down.
        long size = 0;
        if (file.isFile() && filter == null) {
            size += file.length();
        } else if (file.isFile() && filter.accept(file)) {
            size += file.length();
        }

        // A directory's own length is never added, only the lengths of the files below it.
        if (file.isDirectory() && filter == null) {
            File[] files = file.listFiles();
            if (files != null) {
                // 遍历所有子文件或子文件夹
                for (int i = 0; i < files.length; i++) {
                    size += calculateSize(files[i], null);
                }
            }
        } else if (file.isDirectory() && filter.accept(file)) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    size += calculateSize(files[i], filter);
                }
            }
        }

        return size;
    }

    /**
     * 获取字符串的最后一个分隔符separator后面的字符串
     *
     * @param str
     * @param separator
     * @return 比如串为abc/adb/aa.png，如果separator为/，就返回aa.png, 如果separator为.，就返回png.
     */
    public static String substringAfter(String str, String separator) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(separator)) {
            return null;
        }
        // Only one character after the match is skipped, so the separator is expected to be a
        // single character. When the separator is absent or sits only at index 0, str comes back
        // whole: "abc" gives "abc" and "/aa.png" gives "/aa.png".
        int idx = str.lastIndexOf(separator);
        if(idx>0) {
            return str.substring(idx + 1);
        }
        return str;
    }

	/**
	 * 文件是否有效，文件不存在或为0字节，或不可读.
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isValidFile(File file) {
		// A directory counts as valid whatever it holds, while a file needs read permission and at
		// least one byte.
		return (file != null && file.exists() && file.canRead() && ((file.isDirectory()) || (file.isFile() && file.length() > 0)));
	}

	/**
	 * 文件是否有效，文件不存在或为0字节，或不可读.
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isValidFile(String file) {
		if (!StringUtils.isEmpty(file)) {
			File f = new File(file);
			return (f != null && f.exists() && f.canRead() && ((f.isDirectory()) || (f.isFile() && f.length() > 0)));
		}
		return false;
	}
	
	public static String readText(String path, String charset) {
		// Returns "" when path is a directory, missing or unreadable, so an empty file and a
		// failure look the same.
		String res="";
		File file = new File(path);
		if(file.isDirectory()){
			Logger.debug("The File doesn't not exist.");
		}else{
		    try {
		        InputStream instream = new FileInputStream(file); 
		        if (instream != null) {
		            InputStreamReader inputreader;
		            // An empty charset falls back to the platform default. An unknown name throws
		            // UnsupportedEncodingException, which is an IOException, so the result is "".
		            if(!TextUtils.isEmpty(charset)){
		            	inputreader = new InputStreamReader(instream,charset);
		            } else {
		            	inputreader = new InputStreamReader(instream);
		            }
		            BufferedReader buffreader = new BufferedReader(inputreader);
		            String line = "";
		            //分行读取
		            while(( line = buffreader.readLine()) != null) {
		                // Every line, the last included, gets "\n". So "a\nb" reads back as
		                // "a\nb\n", and "\r\n" line endings become "\n".
		                res+=(line+"\n");
		            }
		            
		            instream.close();
		        }
		    } catch (FileNotFoundException e) {
				Logger.debug("The File doesn't not exist.");
		    } catch (IOException e) {
				Logger.debug(e.getMessage());
		    }
		}
		
		return res;
	}

	public static void writeToFile(String res, String path, String filename) {
		// Empty content, path or name writes nothing.
		if (TextUtils.isEmpty(res) || TextUtils.isEmpty(path) || TextUtils.isEmpty(filename)) {
			return;
		}
		
		try {
			File directory = new File(path);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			
			// Path and name are joined with no separator, so path must end with one: "/data/x/"
			// with "a.txt" gives "/data/x/a.txt", while "/data/x" gives "/data/xa.txt". getBytes
			// uses the platform default charset.
			FileOutputStream out = new FileOutputStream(path + filename);
			out.write(res.getBytes());
			out.close();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * 保存图片
	 * 
	 * @param path
	 * @param pic
	 * @return
	 */
	public static boolean saveBitmap(String path, Bitmap pic) {
		boolean result = false;
		if (!TextUtils.isEmpty(path) && pic != null) {
			try {
				File file = new File(path);
				try {
					if (!file.exists()) {
						file.createNewFile();
					}
				} catch (Exception e) {
					Logger.error(e);
				}
				FileOutputStream fos = new FileOutputStream(path);
				
				// The suffix picks the format. ".png" or ".PNG" gives PNG, and any other suffix,
				// "a.Png" included, gives JPEG. Quality 80 applies to JPEG, while PNG is lossless
				// and ignores it.
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				if(path.endsWith(".png") || path.endsWith(".PNG")) {
					format = Bitmap.CompressFormat.PNG;
				}
				
				boolean compressed = pic.compress(format, 80, fos);
				try {
					fos.flush();
					fos.close();
					// The result is true only when compress succeeded and the stream also flushed
					// and closed without error.
					result = compressed;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
		
		return result;
	}

	/**
	 * 保存图片
	 * 
	 * @param path
	 * @param resId
	 * @return
	 */
	public static boolean saveResourceBitmap(Context context, String path, int resId) {
		boolean result = false;
		// resId must be positive, so 0 and negative ids return false without decoding.
		if (context != null && !TextUtils.isEmpty(path) && resId > 0) {
			try {
				// decodeResource returns null for a resource that cannot be decoded; nothing is
				// written then.
				Bitmap pic = BitmapFactory.decodeResource(context.getResources(), resId);
				if (pic == null) {
					return false;
				}
				FileOutputStream fos = new FileOutputStream(path);
				
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				if(path.endsWith(".png") || path.endsWith(".PNG")) {
					format = Bitmap.CompressFormat.PNG;
				}
				
				// Full quality here, unlike the 80 used by saveBitmap.
				boolean compressed = pic.compress(format, 100, fos);
				try {
					fos.flush();
					fos.close();
					result = compressed;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * 列举符合规则的文件夹下的所有文件
	 * 
	 * @param path
	 *            文件夹路径
	 * @param filter
	 *            过滤规则。只有符合规则的文件才会列出
	 * @return
	 */
	public static File[] listFiles(String path, java.io.FileFilter filter) {
		File f = new File(path);
		// Returns null for a missing path or a regular file. A null filter lists every entry.
		if (!f.isDirectory()) {
			Logger.error("文件夹不存在");
			return null;
		}

		return f.listFiles(filter);
	}
	
	/**
	 * 将图片复制到相册
	 * @param context
	 * @param path
	 * @return
	 */
	public static boolean addToGallery(Context context, String path) {
		if(context == null || TextUtils.isEmpty(path)){
			return false;
		}

		try{
			// The same millisecond value names the file, titles the row and sets DATE_TAKEN.
			String rootDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
			long current = System.currentTimeMillis();
			String title = current + "_pic";
			File picFile = new File(rootDir, title + ".jpg");

			// copy returns nothing, so the result below depends only on the media store insert and
			// broadcast raising no exception.
			copy(	path, picFile.getPath());

			ContentValues values = new ContentValues();
			values.put(Images.Media.TITLE, title);
			values.put(Images.Media.DISPLAY_NAME, title);
			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			values.put(Images.Media.DATA, picFile.getPath());
			values.put(Images.Media.DATE_TAKEN, current);
			context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, AppUtils.getFileUri(context, picFile)));
			return true;

		}catch (Exception e){
			e.printStackTrace();
		}
		// Reached only when an exception was thrown on the way.
		return false;
	}
	
	
	/**
	 * 保存图片到相册
	 * 
	 * @param pic
	 * @param showToast
	 * @return
	 */
	public static boolean saveBitmapToGallery(Context context, Bitmap pic, boolean showToast) {
		boolean result = false;
		if (pic != null) {
			try{
			String rootDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;

			String title = System.currentTimeMillis() + "_pic";
			File picFile = new File(rootDir, title + ".jpg");

			// Unlike addToGallery, the bitmap is encoded straight into the DCIM/Camera file as
			// JPEG at quality 100.
			FileOutputStream fos = new FileOutputStream(picFile.toString());
			
			boolean compressed = pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed flush or close clears the result, but the media store row is still
				// inserted.
				compressed = false;
			}

			ContentValues values = new ContentValues();
			values.put(Images.Media.TITLE, title);
			values.put(Images.Media.DISPLAY_NAME, title);
			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			values.put(Images.Media.DATA, picFile.getPath());
			// The clock is read again here, so DATE_TAKEN can differ slightly from the
			// milliseconds in the title.
			values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
			context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, AppUtils.getFileUri(context, picFile)));
			
			// The centered toast appears whether or not compression succeeded.
			if(showToast) {
				ToastUtils.showTextWithGravity("已保存到相册",
						Gravity.CENTER, 0);
			}
			result = compressed;
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return result;

	}
}
