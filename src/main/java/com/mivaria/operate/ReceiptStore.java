/*
 * Keeps protobuf events in a single SQLite table, stored as Base64 text under an autoincrement id.
 * save inserts one event, and loadReceipts reads a page back in id order as EventRecord pairs.
 * deleteReceipts and deleteById remove rows by those ids, count reports the row total, and clear
 * empties the table. Most methods swallow every error, so failures show up only as missing rows or
 * a -1 count.
 */
package com.mivaria.operate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;

import java.util.ArrayList;
import java.util.List;

public class ReceiptStore {
    public static final String TABLE_NAME = "receipt";

    /**
     * The id column gives insertion order; loadReceipts sorts by it and the deletes key on it.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            "(" +
            "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "message TEXT" +
            ")";

    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static void save(SQLiteOpenHelper db, EventRecord holder) {
        if (db == null)
            return;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = db.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            final ContentValues values = new ContentValues();
            final byte[] messageBytes = holder.getEvent().toByteArray();
            // The same flag value 10 must be passed to Base64.decode in loadReceipts, or stored
            // rows cannot be read back.
            final String message = new String(Base64.encode(messageBytes, 10));
            values.put("message", message);
            sqLiteDatabase.insert(TABLE_NAME, null, values);

            // Without this mark, endTransaction rolls the insert back, which is what happens after
            // any exception above.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Throwable ignored) {

        } finally {
            try {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                }
            }catch (Throwable ignored){

            }
        }
    }

    public static List<EventRecord> loadReceipts(SQLiteOpenHelper db, int start, int limit) {
        String limitStr = null;
        List<EventRecord> holders = new ArrayList<EventRecord>();
        if (db == null)
            return holders;

        Cursor cursor = null;
        try {
            // A negative limit leaves limitStr null and returns all rows; start 20 with limit 50
            // gives "20,50", which skips 20 rows and takes the next 50.
            if (limit >= 0) {
                limitStr = (start) + "," + limit;
            }

            final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
            cursor = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null, "_id" + " asc", limitStr);
            final int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; ++i) {
                    final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    final String messageStr = cursor.getString(cursor.getColumnIndex("message"));
                    final byte[] messageBytes = Base64.decode(messageStr.getBytes(), 10);

                    // A row that fails to decode or parse ends the loop, and the records read so
                    // far are still returned.
                    final PBThee.Event event = PBThee.Event.parseFrom(messageBytes);
                    holders.add(new EventRecord(id, event));
                    cursor.moveToNext();
                }
            }
        } catch (Throwable ignored) {

        } finally {
            MiscUtils.closeQuietly(cursor);
        }
        return holders;
    }

    public static void deleteById(SQLiteOpenHelper db, String id) {
        // Unlike the other methods, this one neither checks for a null helper nor catches errors.
        db.getWritableDatabase().delete(TABLE_NAME, "_id=?", new String[]{id});
    }

    public static void deleteReceipts(SQLiteOpenHelper db, List<EventRecord> holders) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = db.getWritableDatabase();
            sqLiteDatabase.beginTransaction();

            for (int i = 0; i < holders.size(); ++i) {
                final EventRecord holder = holders.get(i);
                // Each delete goes through the helper's writable database, the same one holding
                // the open transaction, so all the deletes commit or roll back together.
                deleteById(db, String.valueOf(holder.getId()));
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Throwable ignored) {

        } finally {
            try {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                }
            }catch (Throwable ignored){
            }
        }
    }

    public static long count(SQLiteOpenHelper db) {
        if (db == null)
            return 0;
        final String databaseQuery = "SELECT COUNT(*) FROM " + TABLE_NAME;
        Cursor cursor = null;
        try {
            // Reads the first column of the single result row; getInt limits the total to the int
            // range before it is widened to long.
            cursor = db.getReadableDatabase().rawQuery(databaseQuery, null);
            cursor.moveToFirst();
            final long count = cursor.getInt(0);
            return count;
        } catch (Throwable ignored) {
            // -1 marks a failed query, distinct from the 0 returned for a null helper or an empty
            // table.
            return -1;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }

    public static void clear(SQLiteOpenHelper db) {
        if (db == null)
            return;

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = db.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            // A null where clause deletes every row.
            sqLiteDatabase.delete(TABLE_NAME, null, null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Throwable ignored) {

        } finally {
            try {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.endTransaction();
                }
            }catch (Throwable ignored){

            }
        }
    }
}
