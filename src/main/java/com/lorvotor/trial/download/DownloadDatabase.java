/*
 * Keeps a record of downloads in a SQLite database opened from the given Context under
 * databaseName. The Download table holds one row per item, keyed by Type and Id, and a second
 * table, DownloadState, is read and cleared by magazine name and number. Every query or update
 * opens the database, runs one statement built by concatenating values quoted through escapeSql,
 * and closes it again, so callers need no connection handling. createTable must already have
 * created the tables in that database. DownloadData objects are mapped to and from Download
 * columns by fixed column positions, and the state constants below are stored as decimal text in
 * the DownloadState column.
 */
package com.lorvotor.trial.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.trial.ApplicationInit;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static; the only mutable class state is the running flag.
 */
public class DownloadDatabase {

    /**
     * Name passed to openOrCreateDatabase by every method; the mode argument 0 used with it is
     * Context.MODE_PRIVATE.
     */
    public final static String databaseName = "KUQI";

    /**
     * Returned by queryStateByIdOrPath when no row matches or when a finished row's file is
     * missing.
     */
    public final static int STATE_NONE = -1;

    public final static int STATE_WAITING = 0;

    public final static int STATE_DOWNLOADING = 1;

    /**
     * insertDownload stores each new row with this state. listFinishedByType and listUnfinished
     * compare the stored text "2" against it.
     */
    public final static int STATE_FINISHED = 2;

    public final static int STATE_PAUSED = 3;

    /**
     * Process-wide flag with no other use in this class; getRunning and setRunning are its only
     * access.
     */
    private static boolean running = false;

    /**
     * Creates both tables if they are absent, and returns false after logging if either statement
     * throws; the context argument is not used. Column order in the Download statement matters,
     * because the readers below use select * and fetch by index: 0 Type, 1 Id, 2 Path, 3
     * DownloadURL, 4 Size, 5 DownloadState, 6 DownloadSize, 10 Name, 11 type_name, 12 bookID, 13
     * mode, 14 showNotification, 15 apkPkg.
     */
    public static boolean createTable(Context context, SQLiteDatabase sqliteDataBase) {

        boolean retVal;

        try {
            sqliteDataBase.execSQL("CREATE TABLE IF NOT EXISTS Download("
                    + "Type INTEGER,"
                    + "Id VARCHAR,"
                    + "Path VARCHAR," + // path is the location in local media disk.
                    "DownloadURL VARCHAR,"
                    + "Size VARCHAR,"
                    + "DownloadState VARCHAR,"
                    + "DownloadSize VARCHAR,"
                    + "PostFileName VARCHAR,"
                    + "CreateTime VARCHAR,"
                    + "LocalName VARCHAR,"
                    + "Name VARCHAR,"
                    + " type_name VARCHAR,"
                    + " bookID VARCHAR,"
                    + " mode int,"
                    + " showNotification int,"
                    + " apkPkg VARCHAR"
                    + ");");
            // getDownloadState and deleteStateByMagazine read this table.
            sqliteDataBase.execSQL("CREATE TABLE IF NOT EXISTS DownloadState("
                    + "MagazineName VARCHAR,"
                    + "MagazineNumber VARCHAR,"
                    + "Path VARCHAR,"
                    + "DownloadUrl VARCHAR,"
                    + "TotalSize VARCHAR,"
                    + "State VARCHAR,"
                    + "DownloadedSize VARCHAR,"
                    + "FileName VARCHAR,"
                    + "CreateTime VARCHAR"
                    + ");");

            retVal = true;
        } catch (Exception e) {

            Logger.error(e);
            retVal = false;
        }

        return retVal;
    }

    /**
     * Stores a download as already finished, with Size "0" and the current time in milliseconds as
     * CreateTime. Fields map to columns as follows: status to Type, title to Id, apkPath to Path,
     * checksum to DownloadURL, fileName to Name, action to type_name, packageName to bookID,
     * errorCode to mode, extraFlags to showNotification and extraData to apkPkg. A null download
     * returns false without opening the database.
     */
    public static boolean insertDownload(Context context, DownloadData download) {
        if (download != null) {
            return insertRecord(context, download.getStatus(),
                    download.getTitle(), download.getApkPath(),
                    download.getChecksum(), "0",
                    DownloadDatabase.STATE_FINISHED + "", null,
                    System.currentTimeMillis() + "", download.getFileName(),
                    download.getAction(), download.getPackageName(),
                    download.getErrorCode(), download.getExtraFlags(),
                    download.getExtraData());
        }
        return false;
    }

    /**
     * Writes one row with every value quoted as text, so integers such as type arrive as strings
     * like '3', and visibility lands in the mode column. LocalName and DownloadSize are left out
     * and start as NULL, while any null String argument becomes an empty string through escapeSql.
     * There is no uniqueness check, so inserting the same Type and Id twice gives two rows.
     */
    public static boolean insertRecord(Context context, int type, String Id,
                                       String path, String downloadURL, String size,
                                       String downloadState, String postFileName,
                                       String createTime, String name, String bookType,
                                       String bookId, int visibility, int showNotification, String apkPkg) {
        boolean retVal = false;
        // The database is opened outside the try, so a failure to open propagates to the caller
        // instead of producing false.
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0, null);
        try {
            dataBase.execSQL("insert into Download(Type,Id,Path,DownloadURL,Size,"
                    + "DownloadState,PostFileName,CreateTime,Name,type_name,bookID,mode,showNotification,apkPkg) values('"
                    + type
                    + "'"
                    + ",'"
                    + escapeSql(Id)
                    + "'"
                    + ",'"
                    + escapeSql(path)
                    + "'"
                    + ",'"
                    + escapeSql(downloadURL)
                    + "'"
                    + ",'"
                    + escapeSql(size)
                    + "'"
                    + ",'"
                    + escapeSql(downloadState)
                    + "'"
                    + ",'"
                    + escapeSql(postFileName)
                    + "'"
                    + ",'"
                    + escapeSql(createTime)
                    + "'"
                    + ",'"
                    + escapeSql(name)
                    + "'"
                    + ",'"
                    + escapeSql(bookType)
                    + "'"
                    + ",'"
                    + escapeSql(bookId)
                    + "'"
                    + ",'"
                    + visibility
                    + "'"
                    + ",'"
                    + showNotification
                    + "'"
                    + ",'"
                    + escapeSql(apkPkg)
                    + "');");

            retVal = true;
        } catch (Exception e) {
            Logger.error(e);
        }
        dataBase.close();

        return retVal;
    }

    // 查询期刊数据
    public static DownloadData2 getDownloadState(Context context, String mname,
                                                 String mnumber) {
        // Returns the first DownloadState row for the given magazine name and number as a
        // DownloadData2, or null when none matches; columns are read by position in their created
        // order. TotalSize and CreateTime go to Long.parseLong with no null check, so they must
        // hold numeric text, while a NULL DownloadedSize is simply left unset.
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        Cursor cursor = dataBase.rawQuery(
                "select * from DownloadState where MagazineName='"
                        + escapeSql(mname) + "' and MagazineNumber='"
                        + escapeSql(mnumber) + "';", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DownloadData2 data = new DownloadData2();
                data.setTitle(cursor.getString(0));
                data.setIdString(cursor.getString(1));
                data.setPath(cursor.getString(2));
                data.setUrl(cursor.getString(3));
                data.setTotalSize(Long.parseLong(cursor.getString(4)));
                data.setState(cursor.getString(5));
                if (cursor.getString(6) != null) {
                    data.setDownloadedSize(Long.parseLong(cursor.getString(6)));
                }
                data.setFileName(cursor.getString(7));
                data.setLastModified(Long.parseLong(cursor.getString(8)));
                cursor.moveToNext();
                cursor.close();
                dataBase.close();
                return data;
            }
            cursor.close();
        }
        dataBase.close();
        return null;
    }

    /**
     * Lists every row of the given type whose state text is "2", or null rather than an empty list
     * when there are none. Fields are filled in the reverse of insertDownload's mapping: Id into
     * title, Path into apkPath, DownloadURL into checksum, Name into fileName and showNotification
     * into extraFlags. Size additionally goes into url.
     */
    public static ArrayList<DownloadData> listFinishedByType(int type,
                                                            Context context) {
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        // Both values are compared as quoted text; under SQLite's comparison rules the INTEGER
        // affinity of Type converts a literal like '3' to a number, so stored types still match.
        Cursor cursor = dataBase
                .rawQuery("select * from Download where Type='" + type
                        + "' and DownloadState='" + STATE_FINISHED + "';",
                        null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                dataBase.close();
                return null;
            }

            int count = cursor.getCount();
            ArrayList<DownloadData> resultList = new ArrayList<DownloadData>();
            // Starting from the row that moveToFirst selected, each pass reads one row and then
            // advances, for exactly getCount passes.
            for (int i = 0; i < count; i++) {
                DownloadData data = new DownloadData();
                data.setStatus(cursor.getInt(0));
                data.setAction(cursor.getString(11));
                data.setPackageName(cursor.getString(12));
                data.setTitle(cursor.getString(1));
                data.setChecksum(cursor.getString(3));
                data.setUrl(cursor.getString(4));
                data.setFileName(cursor.getString(10));
                data.setApkPath(cursor.getString(2));
                data.setErrorCode(cursor.getInt(13));
                data.setExtraFlags(cursor.getInt(14));
                data.setExtraData(cursor.getString(15));

                resultList.add(data);
                cursor.moveToNext();
            }
            cursor.close();
            dataBase.close();
            return resultList;
        }
        return null;
    }

    /**
     * Counts the rows listFinishedByType would return, giving 0 both when nothing matches and when
     * the cursor is null; only getCount is used, no column is read.
     */
    public static int countFinishedByType(int type,
                                          Context context) {
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        Cursor cursor = dataBase
                .rawQuery("select * from Download where Type='" + type
                        + "' and DownloadState='" + STATE_FINISHED + "';",
                        null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                dataBase.close();
                return 0;
            }

            int count = cursor.getCount();
            cursor.close();
            dataBase.close();
            return count;
        } else {
            dataBase.close();
            return 0;
        }

    }


    /**
     * Returns every row whose state is not "2", with progress filled in. Unlike listFinishedByType
     * it never returns null: with no rows it returns an empty list, and on any exception it logs
     * and returns the rows gathered up to that point.
     */
    public static ArrayList<DownloadData> listUnfinished(Context context) {
        ArrayList<DownloadData> resultList = new ArrayList<DownloadData>(0);

        SQLiteDatabase dataBase = null;
        try {
            dataBase = context.openOrCreateDatabase(databaseName, 0,
                    null);
            Cursor cursor = dataBase.rawQuery("select * from Download;", null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    dataBase.close();
                    return resultList;
                }

                int count = cursor.getCount();
                resultList = new ArrayList<DownloadData>(count);
                for (int i = 0; i < count; i++) {
                    // Finished rows are skipped, but the cursor must still advance or the next
                    // pass would test the same row again. A NULL state throws NullPointerException
                    // here, which lands in the catch below.
                    if (cursor.getString(5).equals(Integer.toString(STATE_FINISHED))) {
                        cursor.moveToNext();
                        continue;
                    }
                    DownloadData data = new DownloadData();
                    // In this mapping the DownloadData size field holds the state code from
                    // DownloadState, mimeType holds DownloadSize and url holds Size.
                    // updateProgress writes them back the same way, and hasPendingDownloads tests
                    // size against the state constants.
                    data.setStatus(cursor.getInt(0));
                    data.setAction(cursor.getString(11));
                    data.setPackageName(cursor.getString(12));
                    data.setTitle(cursor.getString(1));
                    data.setChecksum(cursor.getString(3));
                    data.setUrl(cursor.getString(4));
                    data.setSize(Integer.parseInt(cursor.getString(5)));
                    data.setFileName(cursor.getString(10));
                    data.setMimeType(cursor.getString(6));
                    data.setApkPath(cursor.getString(2));
                    data.setErrorCode(cursor.getInt(13));
                    data.setExtraFlags(cursor.getInt(14));
                    data.setExtraData(cursor.getString(15));

                    // Progress is the downloaded share of the total in percent. For example,
                    // DownloadSize 512 and Size 2048 give 51200 / 2048 = 25. csize is a long, so
                    // the multiplication by 100 is done in long arithmetic, and a total of zero
                    // skips the division and leaves progress unset.
                    long csize = StringUtils.parseIntOrZero(data.getMimeType());
                    long fsize = StringUtils.parseIntOrZero(data.getUrl());

                    if (fsize != 0) {
                        data.setProgress((int) ((csize * 100) / fsize));
                    }

                    resultList.add(data);
                    cursor.moveToNext();
                }

                cursor.close();
                dataBase.close();
                return resultList;
            } else {
                return resultList;
            }

        } catch (Exception e) {
            if (dataBase != null) {
                dataBase.close();
            }
            Logger.error(e);
            return resultList;
        }

    }

    /**
     * Looks up the first row with the given Type and Id and maps it as listUnfinished does,
     * including progress. If that row is marked finished but no file exists at its Path, it
     * deletes the rows of that type whose Name equals the id and returns null. A finished download
     * whose file is gone is thus reported as absent.
     */
    public static DownloadData queryById(Context context, int type, String id) {
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        Cursor cursor = dataBase.rawQuery("select * from Download where Type='"
                + type + "' and Id='" + escapeSql(id) + "';", null);
        DownloadData data = new DownloadData();
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                dataBase.close();
                return null;
            }
            data.setStatus(cursor.getInt(0));
            data.setAction(cursor.getString(11));
            data.setPackageName(cursor.getString(12));
            data.setTitle(cursor.getString(1));
            data.setChecksum(cursor.getString(3));
            data.setUrl(cursor.getString(4));
            // The state text must be numeric, since Integer.parseInt throws on NULL or non-digits
            // and this method has no catch.
            int stat = Integer.parseInt(cursor.getString(5));
            data.setSize(stat);
            data.setFileName(cursor.getString(10));
            data.setMimeType(cursor.getString(6));
            data.setApkPath(cursor.getString(2));
            data.setErrorCode(cursor.getInt(13));
            data.setExtraFlags(cursor.getInt(14));
            data.setExtraData(cursor.getString(15));

            long csize = StringUtils.parseIntOrZero(data.getMimeType());
            long fsize = StringUtils.parseIntOrZero(data.getUrl());

            if (fsize != 0) {
                data.setProgress((int) ((csize * 100) / fsize));
            }

            File f = new File(cursor.getString(2));
            if (!f.exists() && stat == STATE_FINISHED) {
                dataBase.execSQL("Delete From Download Where Type='" + type
                        + "' and Name='" + escapeSql(id) + "';");
                cursor.close();
                dataBase.close();
                return null;
            }

            cursor.close();
            dataBase.close();
            return data;
        } else {
            dataBase.close();
            return null;
        }

    }

    public static boolean getRunning() {
        return running;
    }

    public static void setRunning(boolean running) {
        DownloadDatabase.running = running;
    }

    /**
     * Sets the state text on all rows matching Type and Id. Returns true whenever the statement
     * ran, even if no row matched, and false with the exception discarded otherwise.
     */
    public static boolean updateState(Context context, int type, String id,
                                      String state) {
        boolean retVal = false;
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        try {
            dataBase.execSQL("update  Download set DownloadState='" + escapeSql(state)
                    + "' where Type='" + type + "' and Id='" + escapeSql(id)
                    + "';");
            retVal = true;
        } catch (Exception e) {

        }
        dataBase.close();

        return retVal;

    }

    /**
     * Same pattern as updateState, applied to the Path column.
     */
    public static boolean updatePath(Context context, int type, String id,
                                     String path) {
        boolean retVal = false;
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        try {
            dataBase.execSQL("update  Download set Path='" + escapeSql(path)
                    + "' where Type='" + type + "' and Id='" + escapeSql(id)
                    + "';");
            retVal = true;
        } catch (Exception e) {

        }
        dataBase.close();

        return retVal;

    }

    /**
     * Same pattern for DownloadSize, the column getDownloadSize returns and listUnfinished treats
     * as the bytes done.
     */
    public static boolean updateDownloadSize(Context context, int type,
                                             String id, String csize) {
        boolean retVal = false;
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        try {
            dataBase.execSQL("update  Download set DownloadSize='" + escapeSql(csize)
                    + "' where Type='" + type + "' and Id='" + escapeSql(id) + "';");
            retVal = true;
        } catch (Exception e) {

        }
        dataBase.close();

        return retVal;

    }

    /**
     * Writes a download's progress fields back with the mapping listUnfinished reads: mimeType to
     * DownloadSize, url to Size and size, the state code, to DownloadState. The row is matched on
     * status as Type and title as Id, passed as bound arguments, so quotes in the title need no
     * escapeSql. A true result means no exception was thrown, because the update itself runs only
     * when the database reports open. A null aData returns false without opening anything.
     */
    public static boolean updateProgress(Context aContext, DownloadData aData) {
        if (aData != null) {
            SQLiteDatabase dataBase = aContext.openOrCreateDatabase(databaseName, 0, null);
            try {
                ContentValues settings = new ContentValues();
                settings.put("DownloadSize", aData.getMimeType());
                settings.put("Size", aData.getUrl());
                settings.put("DownloadState", Integer.toString(aData.getSize()));
                if (dataBase != null && dataBase.isOpen()) {
                    dataBase.update("Download", settings, "Type=? and Id=?",
                            new String[] { Integer.toString(aData.getStatus()),
                                    aData.getTitle() });
                }
                return true;
            } catch (Exception exp) {
                Logger.error(exp);
            } finally {
                // The close is guarded and a failure is only logged at verbose level, so it cannot
                // change the result already chosen.
                if (dataBase != null && dataBase.isOpen()) {
                    try {
                        dataBase.close();
                    } catch (Exception e) {
                        Logger.verbose(e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same pattern for Size, the total that getSize returns and that listUnfinished divides by for
     * progress.
     */
    public static boolean updateSize(Context context, int type, String id,
                                     String csize) {
        boolean retVal = false;
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        try {
            dataBase.execSQL("update  Download set Size='" + escapeSql(csize)
                    + "' where Type='" + type + "' and Id='" + escapeSql(id) + "';");
            retVal = true;
        } catch (Exception e) {

        }
        dataBase.close();

        return retVal;

    }

    /**
     * Same pattern for showNotification, the column read back into DownloadData's extraFlags.
     */
    public static boolean updateShowNotification(Context context, int type, String id,
                                                 int showNotification) {
        boolean retVal = false;
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        try {
            dataBase.execSQL("update  Download set showNotification='"
                    + showNotification + "' where Type='" + type + "' and Id='"
                    + escapeSql(id) + "';");
            retVal = true;
        } catch (Exception e) {

        }
        dataBase.close();

        return retVal;

    }

    /**
     * Returns the numeric state of the first row of the given type matching either the Id or the
     * Path, and STATE_NONE when nothing matches. A NULL state yields 0, which is STATE_WAITING. As
     * in queryById, a finished row whose file no longer exists counts as gone: rows with that type
     * and Id are deleted and STATE_NONE is returned, with the delete matching on Id only, not
     * Path.
     */
    public static int queryStateByIdOrPath(Context context, int type, String id,
                                           String path) {

        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        Cursor cursor = dataBase.rawQuery(
                "select * from Download where Type='" + type
                        + "' and (Id='" + escapeSql(id)
                        + "' Or Path = '" + escapeSql(path) + "');", null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                dataBase.close();
                return STATE_NONE;
            }
            String s = cursor.getString(5);
            int stat = 0;
            if (s != null) {
                stat = Integer.parseInt(s);
            }
            File f = new File(cursor.getString(2));
            if (!f.exists() && stat == STATE_FINISHED) {
                dataBase.execSQL("Delete From Download Where Type='" + type
                        + "' and Id='" + escapeSql(id) + "';");
                cursor.close();
                dataBase.close();
                return STATE_NONE;
            }
            cursor.close();
            dataBase.close();
            return stat;
        } else {
            dataBase.close();
            return STATE_NONE;
        }

    }

    /**
     * 根据id和type查询下载路径
     */
    public static String queryPathById(Context context, int type, String Id) {

        // Returns the Path of the first row with the given Type and Id, or null when none matches
        // or anything throws. The finally block runs on every exit, including the early return
        // that already closed both objects, which is why it checks isOpen and isClosed first. The
        // path string is read before the finally runs, so closing the cursor does not affect it.
        SQLiteDatabase dataBase = null;
        Cursor cursor = null;
        try{
            dataBase = context.openOrCreateDatabase(databaseName, 0,
                    null);
            cursor = dataBase.rawQuery(
                    "select * from Download where Type='" + type
                            + "' and Id='" + escapeSql(Id)
                            + "';", null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    dataBase.close();
                    return null;
                }
                String path = cursor.getString(2);
                return path;
            } else {
                dataBase.close();
                return null;
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if(dataBase != null && dataBase.isOpen()){
                try{
                    dataBase.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if(cursor != null && !cursor.isClosed()){
                try{
                    cursor.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Removes every row of the given type matching either the Id or the Path. Returns true
     * whenever the statement ran, whether or not anything was deleted.
     */
    public static boolean deleteByIdOrPath(Context context, int type, String id,
                                           String path) {
        boolean retVal = false;
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        try {
            dataBase.execSQL("delete  from Download where Type='" + type
                    + "' and (Id='" + escapeSql(id) + "' Or Path = '"
                    + escapeSql(path) + "');");
            retVal = true;
        } catch (Exception e) {

        }
        dataBase.close();

        return retVal;

    }

    /**
     * Clears all rows of one type, with the same true-if-it-ran result as the other deletes.
     */
    public static boolean deleteByType(Context context, int type) {
        boolean retVal = false;
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        try {
            dataBase.execSQL("delete  from Download where Type='" + type
                    + "';");
            retVal = true;
        } catch (Exception e) {

        }
        dataBase.close();

        return retVal;

    }

    /**
     * Deletes every DownloadState row whose name equals the trimmed argument; only the argument is
     * trimmed, not the stored names. A null name throws inside the try and yields false.
     */
    public static boolean deleteStateByMagazine(Context context, String MagazineName) {
        boolean retVal = false;
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        try {
            dataBase
                    .execSQL("delete  from DownloadState where MagazineName='"
                            + escapeSql(MagazineName.trim()) + "';");
            retVal = true;
        } catch (Exception e) {

        }
        dataBase.close();

        return retVal;

    }

    /**
     * Returns DownloadSize of the first row with Type and Id, or 0 when no row matches or the
     * column is NULL. The column stays NULL after insertRecord until updateDownloadSize or
     * updateProgress sets it.
     */
    public static long getDownloadSize(Context context, int type, String id) {
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        Cursor cursor = dataBase.rawQuery("select * from Download where Type='"
                + type + "' and Id='" + escapeSql(id) + "';", null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                dataBase.close();
                return 0;
            }

            String size = cursor.getString(6);
            cursor.close();
            dataBase.close();
            return size == null ? 0 : Long.parseLong(size);
        } else {
            dataBase.close();
            return 0;
        }

    }

    /**
     * Returns the Size column the same way; rows from insertDownload hold "0" there.
     */
    public static long getSize(Context context, int type, String id) {
        SQLiteDatabase dataBase = context.openOrCreateDatabase(databaseName, 0,
                null);
        Cursor cursor = dataBase.rawQuery("select * from Download where Type='"
                + type + "' and Id='" + escapeSql(id) + "';", null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                dataBase.close();
                return 0;
            }

            String size = cursor.getString(4);
            cursor.close();
            dataBase.close();
            return size == null ? 0 : Long.parseLong(size);
        } else {
            dataBase.close();
            return 0;
        }

    }

    /**
     * Prepares a value for a single-quoted SQL literal by doubling each quote, so it's becomes
     * it''s. Null becomes an empty string, so a null argument is stored as '' rather than NULL and
     * matches only rows holding ''.
     */
    public static String escapeSql(String strVal) {
        if (null == strVal) {
            return "";
        } else {
            if (strVal.indexOf("\'") >= 0) {
                return strVal.replaceAll("\'", "\'\'");
            } else {
                return strVal;
            }
        }
    }


    /**
     * Reports whether any unfinished row is waiting, paused or in state 4, which has no named
     * constant here. The state travels in DownloadData's size field as set by listUnfinished, and
     * rows in STATE_DOWNLOADING do not count. With a null ApplicationInit.context, listUnfinished
     * fails inside its try and this returns false.
     */
    public static boolean hasPendingDownloads() {
        List<DownloadData> list = DownloadDatabase.listUnfinished(ApplicationInit.context);
        if (list != null && !list.isEmpty()) {
            for (DownloadData entity : list) {
                if (entity.getSize() == DownloadDatabase.STATE_WAITING
                        || entity.getSize() == DownloadDatabase.STATE_PAUSED || entity.getSize() == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets extraFlags to 0 and stores it in the showNotification column of the row matched by
     * status as Type and title as Id. It then asks the DownloadNotifier singleton to show a
     * notification for the entity. A null entity does nothing.
     */
    public static void restartDownload(DownloadData entity) {
        if (entity != null) {
            entity.setExtraFlags(0);
            updateShowNotification(ApplicationInit.context, entity.getStatus(), entity.getTitle(), entity.getExtraFlags());
            DownloadNotifier.getInstance().showNotification(entity);
        }
    }
}
