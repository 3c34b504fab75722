/*
 * Static helpers that read a whole file into a byte array, write a byte array to a file either
 * inline or on a new thread, build headers for a multipart request, and read a table version from
 * the SuperTable annotation. Exceptions are logged and become a null result or a skipped write, so
 * callers must check for null.
 */
package com.lorvotor.trial.pullover;

import android.text.TextUtils;

import com.lorvotor.trial.netprotocol.SuperTable;
import com.solmevo.trial.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class FileUtils {

    /**
     * 分隔符
     */
    private static final String MULTIPART_BOUNDARY ="AxKhTmLbOuNdArY12aX";

    /**
     * Headers for a multipart/form-data request. The Content-Type carries MULTIPART_BOUNDARY, so
     * any body sent with these headers must separate its parts with that same boundary string.
     */
    public static HashMap<String, Object> createHeaders() {
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "multipart/form-data;boundary=" + MULTIPART_BOUNDARY);
        return headers;
    }

    public static byte[] readFile(String path) {
        // A null or empty path yields null without touching the file system.
        return !TextUtils.isEmpty(path) ? readFile(new File(path)) : null;
    }

    public static byte[] readFile(File file) {
        // A null or missing file returns null. So does any read error, because the catch falls
        // through to the final return.
        if (file != null && file.exists()) {
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;

            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bos = new BufferedOutputStream(bytes);
                byte[] buffer = new byte[2048];
                int length;

                // Copies in 2048-byte chunks until read returns -1; a 5000-byte file takes three
                // reads of 2048, 2048 and 904 bytes.
                while((length = bis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, length);
                }

                // The flush must come before toByteArray, or bytes still held in the
                // BufferedOutputStream would be missing from the result.
                bos.flush();
                byte[] result = bytes.toByteArray();
                return result;
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                        Logger.verbose(e);
                    }
                }

                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                        Logger.verbose(e);
                    }
                }

            }
        }

        return null;
    }

    /**
     * Starts a new unpooled thread on each call and gives no completion signal, so a caller that
     * reads the file right afterwards may find it old, partial or absent.
     */
    public static void writeFileAsync(final byte[] data, final File file) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.writeFile(data, file);
            }
        })).start();
    }

    public static void writeFile(byte[] data, File file) {
        if (data != null && file != null) {
            // An existing file is deleted first; for a new file the parent directories are
            // created.
            if (file.exists()) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
            }

            BufferedOutputStream bos = null;

            try {
                file.createNewFile();
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(data, 0, data.length);
                bos.flush();
            } catch (Exception e) {
                Logger.error(e);
                // A failed write deletes whatever partial file it left behind.
                if (file.exists()) {
                    file.delete();
                }
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                        Logger.verbose(e);
                    }
                }

            }

        }
    }

    /**
     * 获取表格版本
     *
     * @param clazz
     * @return
     */
    public static int getTableVersion(Class<?> clazz) {
        // A null class, or one without the SuperTable annotation, reports version 1.
        int version = 1;
        if (clazz != null && clazz.isAnnotationPresent(SuperTable.class)) {
            SuperTable table = (SuperTable) clazz.getAnnotation(SuperTable.class);
            version = table.version();
        }
        return version;
    }

    /**
     * 异步写文件
     *
     * @param data
     * @param path
     */
    public static void writeFile(byte[] data, String path) {
        // Null data, empty data and an empty path are ignored. Otherwise the write runs in the
        // background through writeFileAsync.
        if (data != null && data.length > 0 && !TextUtils.isEmpty(path)) {
            File file = new File(path);
            writeFileAsync(data, file);
        }
    }
}
