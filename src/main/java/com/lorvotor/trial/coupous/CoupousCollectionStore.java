/*
 * Persists collected coupon entities in a private SQLite database, one row per shop_type and
 * goods_id pair. openDatabase opens the file, creates the table if needed and upgrades version-0
 * databases; every public method opens its own connection through it and closes it before
 * returning. save inserts a new row or, for a pair already stored, only refreshes lastTime, which
 * loadAll uses to list newest first. Failures are swallowed: writes return false, reads fall back
 * to false or to the rows read so far.
 */
package com.lorvotor.trial.coupous;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.style.form.StyleForm;
import com.solmevo.trial.util.Logger;

import java.util.ArrayList;

public class CoupousCollectionStore {
    /**
     * Also used as the database file name passed to openOrCreateDatabase.
     */
    private final String tableName = "coupous_collection_info";

    /**
     * Returns the open database, or null if opening fails; if a later statement fails the handle
     * is still returned, so callers must close it.
     */
    private SQLiteDatabase openDatabase() {
        SQLiteDatabase db = null;

        try {
            db = ApplicationInit.context.openOrCreateDatabase(tableName, Context.MODE_PRIVATE, null);
            // Column order matters: loadAll reads by index, so lastTime is index 20 and the
            // later-added alliance_client_rate lands at index 21; new columns must be appended,
            // not inserted.
            String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (tag VARCHAR, shop_type integer,"
                    + " goods_id VARCHAR, goods_name VARCHAR, goods_thumbnail_url VARCHAR, goods_image_url VARCHAR,"
                    + " sold_quantity integer, min_group_price integer, min_normal_price integer, mall_name VARCHAR,"
                    + " has_coupon integer, coupon_min_order_amount integer, coupon_discount integer,"
                    + " coupon_total_quantity integer, coupon_remain_quantity integer, coupon_start_time VARCHAR,"
                    + " coupon_end_time VARCHAR, client_rate VARCHAR, coupon_link VARCHAR, isjdsale integer,"
                    + " lastTime long);";
            db.execSQL(sql);

            // databases at version 0 lack the alliance_client_rate column
            if (db.getVersion() == 0)
            {
                sql = "alter table "+tableName+" add alliance_client_rate VARCHAR";
                db.execSQL(sql);

                // Copies client_rate into the new column so older rows get an alliance rate equal
                // to their client rate.
                sql = "UPDATE "+tableName+" set alliance_client_rate = client_rate";
                db.execSQL(sql);

                db.setVersion(1);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return db;
    }

    /**
     * Synchronized so two concurrent saves on the same instance cannot both see no row and insert
     * the same pair twice.
     */
    public synchronized boolean save(StyleForm.CoupousEntity entity) {
        if (entity == null)
            return false;

        boolean saved = false;
        SQLiteDatabase db = openDatabase();

        try {
            String sql = "SELECT * FROM " + tableName + " WHERE shop_type=" + entity.shop_type + " and goods_id=?;";

            // shop_type is an int spliced into the text while goods_id goes through a placeholder,
            // matching the other queries.
            Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(entity.goods_id) });

            // A pair already stored keeps its saved fields; only lastTime moves, which brings it
            // to the front of loadAll.
            if (cursor.moveToNext()) {
                sql = "UPDATE " + tableName + " SET lastTime=" + System.currentTimeMillis() + " WHERE shop_type="
                        + entity.shop_type + " and goods_id=?;";
                db.execSQL(sql, new Object[] { String.valueOf(entity.goods_id) });
            } else {
                // Numeric and boolean fields are spliced into the SQL text, booleans as 1 or 0;
                // text fields are bound through ? placeholders in the order of the array below.
                sql = "INSERT INTO "
                        + tableName
                        + " (tag, shop_type, goods_id, goods_name, goods_thumbnail_url, goods_image_url,"
                        + " sold_quantity, min_group_price, min_normal_price, mall_name,"
                        + " has_coupon, coupon_min_order_amount, coupon_discount,"
                        + " coupon_total_quantity, coupon_remain_quantity, coupon_start_time,"
                        + " coupon_end_time, client_rate, coupon_link, isjdsale,"
                        + " lastTime, alliance_client_rate) VALUES (?," + entity.shop_type
                        + ",?,?,?,?,"
                        + entity.sold_quantity + "," + entity.min_group_price + "," + entity.min_normal_price
                        + ",?," + (entity.has_coupon ? 1 : 0) + ","
                        + entity.coupon_min_order_amount + "," + entity.coupon_discount + ","
                        + entity.coupon_total_quantity + "," + entity.coupon_remain_quantity
                        + ",?,?,?,?," + (entity.isjdsale ? 1 : 0) + ","
                        + System.currentTimeMillis() + ",?);";
                // String.valueOf turns a null field into the text "null", which is what gets
                // stored.
                db.execSQL(sql, new Object[] { String.valueOf(entity.Tag), String.valueOf(entity.goods_id),
                        String.valueOf(entity.goods_name), String.valueOf(entity.goods_thumbnail_url),
                        String.valueOf(entity.goods_image_url), String.valueOf(entity.mall_name),
                        String.valueOf(entity.coupon_start_time), String.valueOf(entity.coupon_end_time),
                        String.valueOf(entity.client_rate), String.valueOf(entity.coupon_link),
                        String.valueOf(entity.alliance_client_rate) });
            }
            cursor.close();
            db.close();
            saved = true;
        } catch (Exception e) {
            // failures are reported through the return value
        }
        if (db != null)
            db.close();
        return saved;
    }

    /**
     * Returns true whenever the statement runs, including when no row matched.
     */
    public boolean deleteEntity(int shop_type, String goods_id) {
        SQLiteDatabase db = openDatabase();
        boolean deleted = false;
        try {
            String sql = "delete from " + tableName + " WHERE shop_type=" + shop_type + " and goods_id=?;";
            db.execSQL(sql, new Object[] { String.valueOf(goods_id) });
            deleted = true;
        } catch (Exception e) {
            // failures are reported through the return value
        }
        if (db != null)
            db.close();
        return deleted;
    }

    /**
     * Deletes every row in the table and returns true if the statement ran.
     */
    public boolean clearAll(int shop_type) {
        SQLiteDatabase db = openDatabase();
        boolean cleared = false;
        try {
            String sql = "delete from " + tableName + ";";
            db.execSQL(sql);
            cleared = true;
        } catch (Exception e) {
            // failures are reported through the return value
        }
        if (db != null)
            db.close();
        return cleared;
    }

    /**
     * Builds entities newest save first; on a failure part-way the rows already read are still
     * returned after logging.
     */
    public ArrayList<StyleForm.CoupousEntity> loadAll() {
        ArrayList<StyleForm.CoupousEntity> list = new ArrayList<StyleForm.CoupousEntity>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase();
            String sql = "SELECT * FROM " + tableName + " order by lastTime desc";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                StyleForm.CoupousEntity data = new StyleForm.CoupousEntity();
                data.Tag = cursor.getString(0);
                data.shop_type = cursor.getInt(1);
                data.goods_id = cursor.getString(2);
                data.goods_name = cursor.getString(3);
                data.goods_thumbnail_url = cursor.getString(4);
                data.goods_image_url = cursor.getString(5);
                data.sold_quantity = cursor.getInt(6);
                data.min_group_price = cursor.getInt(7);
                data.min_normal_price = cursor.getInt(8);
                data.mall_name = cursor.getString(9);
                // Booleans are stored as 1 or 0, so any other stored value reads as false.
                data.has_coupon = (cursor.getInt(10) == 1 ? true : false);
                data.coupon_min_order_amount = cursor.getInt(11);
                data.coupon_discount = cursor.getInt(12);
                data.coupon_total_quantity = cursor.getInt(13);
                data.coupon_remain_quantity = cursor.getInt(14);
                data.coupon_start_time = cursor.getString(15);
                data.coupon_end_time = cursor.getString(16);
                data.client_rate = cursor.getString(17);
                data.coupon_link = cursor.getString(18);

                data.isjdsale = (cursor.getInt(19) == 1 ? true : false);
                // Index 20 holds lastTime, which the entity does not receive.
                data.alliance_client_rate = cursor.getString(21);
                list.add(data);
            }
            // The finally block still closes cursor and database before this return completes.
            return list;
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // Each close is wrapped separately so a failing cursor close still lets the database
            // close.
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
        return list;
    }

    /**
     * True when at least one row matches the pair; false when none does or any step fails.
     */
    public boolean exists(int shop_type, String goods_id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase();
            String sql = "SELECT * FROM " + tableName + " WHERE shop_type=" + shop_type + " and goods_id=?;";
            cursor = db.rawQuery(sql, new String[] { String.valueOf(goods_id) });
            if (cursor.moveToNext())
                return true;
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
        return false;
    }
}
