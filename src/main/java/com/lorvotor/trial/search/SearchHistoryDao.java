/*
 * Stores search history in an SQLite database that is opened on each call and closed afterward;
 * the database file and its one table share the name in tableName. Each row holds the text, a
 * millisecond timestamp and an integer type, and every operation is limited to one type.
 * insertOrUpdate refreshes the timestamp of an existing text or adds a new row, query returns
 * texts newest first, and the delete methods remove one text or a whole type. Exceptions are
 * caught and reported as false or a null result.
 */
package com.lorvotor.trial.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;
import com.solmevo.trial.util.Logger;

public class SearchHistoryDao {

    private final String tableName = "search_history_info";
    
    /**
     * Creates the table on first use; on failure it logs and returns whatever handle was obtained,
     * possibly null, which callers then hit inside their own try blocks.
     */
    private SQLiteDatabase openDatabase() {
        SQLiteDatabase DB = null;
        try {
            DB = ApplicationInit.context.openOrCreateDatabase(tableName, Context.MODE_PRIVATE, null);
            DB.execSQL("CREATE TABLE IF NOT EXISTS " + tableName 
                    + " (id integer primary key, content VARCHAR" + ", date long, searchtype int);");
            return DB;
        } catch (Exception e) {
        	Logger.error(e);
        }
        return DB;
    }
    
    /**
     * Synchronized on this DAO instance, so two saves through the same instance cannot both miss
     * the SELECT and insert the same text twice; the other methods are not synchronized.
     */
    public synchronized boolean insertOrUpdate(String content, int searchtype) {
    	if (TextUtils.isEmpty(content)) 
    		return false;
    	
    	boolean result = false;
        SQLiteDatabase db = openDatabase();
        try {
        	// content is bound as a query argument, while the int searchtype is concatenated into
        	// the SQL text.
        	String sql = "SELECT id FROM " + tableName + " WHERE content=? and searchtype=" + searchtype + ";";
            Cursor cursor = db.rawQuery(sql, new String[] { content });
            // If a row exists for this text and type, only its date changes, which moves it to the
            // top of query's date-descending order.
            if (cursor.moveToNext()) {// 更新
                sql = "UPDATE " + tableName + " SET date=" + System.currentTimeMillis()
                        + " WHERE id=" + cursor.getInt(0) + ";";
                db.execSQL(sql);
            } else {// 插入
                sql = "INSERT INTO " + tableName + " (content,date,searchtype) VALUES (?,"
                        + System.currentTimeMillis() + "," + searchtype + ");";
                db.execSQL(sql, new Object[] { content });
            }
            cursor.close();
            db.close();
            result = true;
        } catch (Exception e) {
    	}
        // Also reached when the try threw, so the handle is closed on failure as well.
        if (db != null)
            db.close();
        return result;
    }
    
    /**
     * Removes every row with exactly this text and type; true means the statement ran, even if no
     * row matched.
     */
    public boolean delete(String content, int searchtype) {
        SQLiteDatabase db = openDatabase();
        boolean result = false;
        try {
            db.execSQL("delete from " + tableName + " WHERE content=? and searchtype=" + searchtype + ";",
                    new Object[] { content });
            result = true;
        } catch (Exception e) {
        }
        if (db != null)
            db.close();
        return result;
    }
    
    /**
     * Clears the whole history for one type; true means the statement ran, not that rows existed.
     */
    public boolean deleteByType(int searchtype) {
        SQLiteDatabase db = openDatabase();
        boolean result = false;
        try {
            db.execSQL("delete from " + tableName + " WHERE searchtype=" + searchtype + ";");
            result = true;
        } catch (Exception e) {
        }
        if (db != null)
            db.close();
        return result;
    }
    
    /**
     * A null or empty keyword lists all texts of the type; otherwise content LIKE keyword is used
     * as given, so only wildcards the caller supplies widen the match. Example: "ab%" matches
     * "abc", while "ab" matches only "ab".
     */
    public String[] query(String keyword, int searchtype) {
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	String[] result = null;
        try {
            String where = "";
            String[] args = null;
            if (!TextUtils.isEmpty(keyword)) {
                where += " where content like ? and searchtype=" + searchtype;
                args = new String[] { keyword };
            } else {
            	where += " where searchtype=" + searchtype;
            }
            db = openDatabase();
            String sql = "SELECT content FROM " + tableName + where + " order by date desc";
            cursor = db.rawQuery(sql, args);
            // Sized from the cursor count so it holds exactly the returned rows; an exception
            // before this line leaves result null.
            result = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                result[i++] = cursor.getString(0);
            }
        } catch (Exception e) {
        	Logger.error(e);
        } finally {
        	if (cursor != null && !cursor.isClosed()) {
        		try {
        			cursor.close();
				} catch (Exception e) {
					Logger.verbose(e);
				}
        	}
        	if (db != null && db.isOpen()) { 
        		try {
        			db.close();
				} catch (Exception e) {
					Logger.verbose(e);
				}
        	}
        }
        return result;
    }
}
