/*
 * Stores promotion data in three SQLite tables in one database: a resource cache of blobs under a
 * URL-encoded key with a text expiry, a promotion JSON cache, and a per-ad-space visibility table.
 * Each data method opens the database through the SQLiteOpenHelper, runs one insert, delete or
 * query, and closes the handle in finally, so callers need no setup and no connection stays open
 * between calls. Errors are logged through Tracer and turned into a default return value instead
 * of being thrown. Resource expiry is checked by comparing stored text with the current UTC time,
 * formatted by the shared formatter.
 */
package com.pridalio.android.analytics.promotion.model.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridalio.android.analytics.common.utils.Tracer;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PromotionSQLHelper extends SQLiteOpenHelper {

    private static final String TAG = "PromotionSQLHelper";

    private static final String DATABASE_NAME = "PROMOTION_DATA.db";
    private static final int DATABASE_VERSION = 1;

    private static final String KEY_ID = "key";
    private static final String KEY_RESOURCE = "resource";
    private static final String KEY_EXPIRE = "expire";

    /**
     * Produces the cutoff for cleanupExpiredResourceCache; its fields are zero-padded and run from
     * year down to seconds, so text order equals time order, which holds only if callers store
     * expire strings in this same layout.
     */
    SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    @SuppressLint("SimpleDateFormat")
    public PromotionSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Puts the cleanup cutoff in UTC, so expire values passed to setResource must also be UTC
        // to be compared correctly.
        mFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // 광고관련파일 (이미지, 애니메이션)
        String CREATE_RESOURCE_TABLE = "CREATE TABLE IF NOT EXISTS ResourceCache(" + "seq_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ID + " TEXT NOT NULL, "
                + KEY_RESOURCE + " BLOB, " + KEY_EXPIRE + " DATE)";
        db.execSQL(CREATE_RESOURCE_TABLE);

        String CREATE_PROMOTION_TABLE = "CREATE TABLE IF NOT EXISTS PromotionCache(" + "seq_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "promotion_id"
                + " INTEGER NOT NULL, " + "json TEXT NOT NULL, " + KEY_EXPIRE + " DATE)";
        db.execSQL(CREATE_PROMOTION_TABLE);

        // regdate defaults to SQLite's CURRENT_TIMESTAMP, which is UTC text, so it can be compared
        // directly with datetime('now', ...) in isPromotionVisible; adspace_name as primary key
        // allows one row per ad space.
        StringBuffer sb = new StringBuffer();
        sb.append(" create table if not exists promotion_visivility  ");
        sb.append(" ( adspace_name text not null primary key, ");
        sb.append("   visible_type text not null, ");
        sb.append("   regdate      datetime not null default CURRENT_TIMESTAMP ");
        sb.append(" )");

        db.execSQL(sb.toString());

    }

    /**
     * Drops and recreates all three tables, so any version bump discards cached resources, cached
     * promotions and visibility settings.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int OldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS ResourceCache");
        db.execSQL("DROP TABLE IF EXISTS PromotionCache");
        db.execSQL("DROP TABLE IF EXISTS promotion_visivility");
        onCreate(db);
    }

    /**
     * 비주얼롸이징
     * 
     * @param adspace_name 광고위치명
     * @param visible_type 비주얼롸이징 옵션 값
     */
    public long addPromotionVisivility(String adspace_name, String visible_type) {
        SQLiteDatabase db = null;
        long result = -1L;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("adspace_name", adspace_name);
            values.put("visible_type", visible_type);

            // Returns the new row id, or -1 if the insert fails, for example when adspace_name
            // already has a row; changing the visible_type needs deletePromotionVisivility first.
            return db.insert("promotion_visivility", null, values);
        } catch (Exception e) {
            Tracer.error(TAG, "@addPromotionVisivility" + e.getMessage());
            return result;
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void deletePromotionVisivility(String adspace_name) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            String whereClause = "adspace_name" + " = ?";
            String[] whereArgs = new String[]{adspace_name};

            // With the row gone, isPromotionVisible counts nothing for this ad space and reports
            // it visible again.
            db.delete("promotion_visivility", whereClause, whereArgs);
        } catch (Exception e) {
            Tracer.error(TAG, "@deletePromotionVisivility" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public boolean isPromotionVisible(String adspace_name) {

        SQLiteDatabase db = null;
        // Counts rows that hide the ad space: INVISIBLE_FOREVER always hides, INVISIBLE_24HR hides
        // only while regdate is within the last day; a 24HR row registered 25 hours ago fails the
        // regdate test and gives a count of 0.
        String selectQuery = " select count(1) FROM promotion_visivility  ";
        selectQuery += " where adspace_name = ? ";
        selectQuery += " and ( visible_type = 'INVISIBLE_FOREVER' or ";
        selectQuery += "       (visible_type = 'INVISIBLE_24HR' and regdate > datetime('now', '-1 day'))";
        selectQuery += "      )";

        int result = 0;
        try {
            db = getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{adspace_name});

            if (cursor != null && cursor.moveToFirst()) {

                result = cursor.getInt(0);
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            result = 0;
            Tracer.error(TAG, "@isPromotionVisible" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // A count of 0 means visible (true) and any positive count means hidden (false); an
        // exception also leaves result at 0 and so returns true.
        return ((result <= 0) ? true : false);
    }

    public List<String> getBlockedPromotionList(String adspace_name) {

        SQLiteDatabase db = null;
        StringBuffer selectQuery = new StringBuffer();
        // No WHERE clause, so every row is returned, including INVISIBLE_24HR rows older than a
        // day that no longer hide anything.
        selectQuery.append(" select adspace_name, visible_type, regdate ");
        selectQuery.append(" FROM promotion_visivility ");

        List<String> blockedList = new ArrayList<String>();
        try {
            db = getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery.toString(), null);

            while (cursor.moveToNext()) {
                StringBuffer sb = new StringBuffer();
                // Each row is flattened to "name+type+regdate", e.g. "banner+INVISIBLE_24HR+"
                // followed by the regdate text.
                sb.append(cursor.getString(0)).append("+")
                .append(cursor.getString(1)).append("+") 
                .append(cursor.getString(2));

                blockedList.add(sb.toString());
            }
            cursor.close();
        } catch (Exception e) {
            Tracer.error(TAG, "@getBlockedPromotionList" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return blockedList;
    }


    /**
     * @param key data itentifier(i.e 주소값, id)
     */
    public long setResource(byte[] data, String key, String expire) {

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            ContentValues values = new ContentValues();
            // The key is stored URL-encoded and getResource encodes its argument the same way so
            // lookups match; key is not unique, so repeated calls with one key add separate rows.
            values.put(KEY_ID, URLEncoder.encode(key, "UTF-8"));
            values.put(KEY_RESOURCE, data);
            values.put(KEY_EXPIRE, expire);

            return db.insert("ResourceCache", null, values);

        } catch (SQLException e) {
            Tracer.error(TAG, "@setResource" + e.getMessage());
        } catch (Exception e) {
            Tracer.error(TAG, "@setResource" + e.getMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        // Reached only when an exception was caught, since the try block returns the insert result
        // directly.
        return -1L;
    }

    public byte[] getResource(String key) {

        SQLiteDatabase db = null;
        String selectQuery = "SELECT * FROM ResourceCache WHERE key='";

        byte[] bt = null;
        try {
            // The encoded key is placed inside the quoted literal of the query; with duplicate
            // keys, whichever row the cursor yields first is used.
            selectQuery += URLEncoder.encode(key, "UTF-8") + "'";

            db = getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Index 2 is the resource column, because SELECT * returns seq_id, key, resource,
                // expire in table order; a missing key leaves bt null.
                bt = cursor.getBlob(2);
            }
            if (cursor != null) cursor.close();

        } catch (Exception e) {
            Tracer.error(TAG, "@getResource" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return bt;
    }

    /**
     * Public entry point that delegates to the private cleanup routine.
     */
    public void cleanupExpiredResource() {
        cleanupExpiredResourceCache();
    }

    private void cleanupExpiredResourceCache() {
        SQLiteDatabase db = null;
        final Date date = Calendar.getInstance().getTime();
        try {
            db = this.getWritableDatabase();

            // Deletes rows whose expire text sorts before the formatted current time; rows with a
            // NULL expire never match, because NULL < ? is not true, so they are kept.
            String whereClause = KEY_EXPIRE + " < ?";
            String[] whereArgs = new String[]{String.valueOf(mFormatter.format(date))};

            db.delete("ResourceCache", whereClause, whereArgs);

        } catch (SQLException e) {
            Tracer.error(TAG, e.getMessage());
        } catch (Exception e) {
            Tracer.error(TAG, e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
